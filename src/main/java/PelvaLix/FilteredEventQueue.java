package PelvaLix;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * The event queue that EventPump pushes on the system queue, so that it can dispatch the events it
 * takes from it.
 */
class FilteredEventQueue extends EventQueue
{
	@Override
	public void dispatchEvent(AWTEvent event)
	{
		super.dispatchEvent(event);
	}
}
