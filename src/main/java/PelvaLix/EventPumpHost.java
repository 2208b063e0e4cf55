package PelvaLix;

/**
 * The component that EventPump pumps events for.
 */
interface EventPumpHost
{
	/**
	 * The pumping mode: 1 dispatches straight from the system event queue; any other value (0 here)
	 * pushes a FilteredEventQueue and pumps it on the event dispatch thread only.
	 */
	static int getEventPumpMode()
	{
		return 0;
	}

	void setEventsEnabled(boolean enabled);

	boolean requestsFilteredQueue();

	void onEventDispatched();
}
