/*
 * Receives one finished log line with its priority and tag for output.
 */
package app.log;

public interface LogSink {

	void emit(int priority, String tag, String line);

}
