package PelvaLix;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

/**
 * Helper class that contains static members and methods that allow event
 * pumping while waiting.
 */
class EventPump
{
	/**
	 * Do an event-pump operation (GUI messages).
	 */
	public static void pump(EventPumpHost callback)
	{
		// The first call only sets up the queue and returns without dispatching anything.
		if (eventQueue == null)
		{
			EventQueue eventQueueToUse = null;
			try
			{
				// Get system EventQueue.
				eventQueueToUse = Toolkit.getDefaultToolkit()
						.getSystemEventQueue();
			}
			catch (Throwable t) { }

			// If failed to get system EventQueue, return.
			if (eventQueueToUse == null)
			{
				// eventQueue stays null here, so every later call retries the lookup.
				callback.setEventsEnabled(false);
				return;
			}
			// If mode is 1 (flat EventQueue), save off the EventQueue
			// just obtained.
			else if (mode == 1)
			{
				eventQueue = eventQueueToUse;
			}
			// Otherwise (narrow EventQueue), if this is the EDT...
			else
			{
				// The event dispatch thread is remembered so later calls can pump for it.
				if (EventQueue.isDispatchThread())
				{
					dispatchThread = Thread.currentThread();
				}

				// If the host requests it, or this is currently
				// running on the EDT, then create our filtered EventQueue
				// and push it on the queue.
				if (callback.requestsFilteredQueue()
						|| dispatchThread != null
						|| EventQueue.isDispatchThread())
				{
					// In this mode eventQueue stays null if no filtered queue is made, so the next
					// call repeats the setup.
					eventQueue = new FilteredEventQueue();
					// Pushing makes the filtered queue receive the events posted to the system
					// queue from now on.
					eventQueueToUse.push(eventQueue);
				}
			}

			return;
		}

		// If mode is 1 (flat EventQueue)...
		if (mode == 1)
		{
			// If there's an event in the system EventQueue.
			if (eventQueue.peekEvent() != null)
			{
				// At most one event is dispatched per call in mode 1. Sources that are neither
				// Component nor MenuComponent are dropped.
				try
				{
					// Get the pending event.
					AWTEvent e = eventQueue.getNextEvent();
					// Find out if it's a Component.
					Object source = e.getSource();
					if (source instanceof Component)
					{
						// If so, process it.
						Component comp = (Component) source;
						comp.dispatchEvent(e);
					}
					else if (source instanceof MenuComponent)
					{
						// Process a MenuComponent.
						MenuComponent comp = (MenuComponent) source;
						comp.dispatchEvent(e);
					}

					// Otherwise, just throw it away.
				}
				catch (Throwable t)
				{
				}
				finally
				{
					// Runs even when dispatch throws, but only if an event was pending.
					callback.onEventDispatched();
				}
			}
		}
		// Otherwise, use the "narrow EventQueue UI" mode.
		else
		{
			// Only pump on the EDT.
			if (dispatchThread == null && !EventQueue.isDispatchThread())
				return;

			// Unlike mode 1, this drains every pending event in one call.
			try
			{
				// If there's an event in our custom EventQueue.
				if (eventQueue.peekEvent() != null)
				{
					// Take all the events out of the queue and dispatch
					// them.
					while (eventQueue.peekEvent() != null)
					{
						((FilteredEventQueue) eventQueue)
								.dispatchEvent(eventQueue.getNextEvent());
					}
				}
				// Otherwise, if there are no events to process, post
				// a dummy.
				else
				{
					// An empty queue gets the idle event, so the next call has something to
					// dispatch.
					eventQueue.postEvent(idleEvent);
				}
			}
			catch (Throwable t)
			{
				// Swallow any errors here...
			}
		}
	}

	/** The EventQueue used for pumping. */
	public static EventQueue eventQueue = null;
	/**
	 * The AWT event dispatch thread, once it has been seen.
	 */
	public static Thread dispatchThread = null;

	/**
	 * Pumping mode: 1 dispatches from the system queue, any other value uses
	 * a filtered queue pushed on the system queue.
	 */
	public static int mode = EventPumpHost.getEventPumpMode();

	/** AWT event posted when the queue is empty. */
	private static final AWTEvent idleEvent = new DispatchEvent();
};
