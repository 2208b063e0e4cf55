package PelvaLix;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * No-op event dispatched on the AWT event thread.
 */
class DispatchEvent extends AWTEvent implements ActiveEvent {
	/**
	 * Constructor.
	 */
	DispatchEvent() {
		// AWTEvent rejects a null source, so a new Object is passed; the id is 0.
		super(new Object(), 0);
	}

	/**
	 * Dispatches the event.
	 */
	public void dispatch() {
	}
}
