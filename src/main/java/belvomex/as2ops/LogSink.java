/*
 * Single-method callback that receives log message text.
 */
package belvomex.as2ops;

interface LogSink {
    void Log(String message);
}
