/*
 * Accepts one log line with priority and tag for writing somewhere.
 */
package app.log;

public interface LogWriter {

	void write(int priority, String tag, String line);

}
