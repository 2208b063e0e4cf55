/*
 * Accumulates logged messages by appending each one to a single public string.
 */
package belvomex.as2ops;

class LogBuffer implements LogSink {
	public String log = "";

	public void Log(String msg) {
		log += msg;
	}

}
