/*
 * A destination that filters by priority and tag, then receives messages.
 */
package app.log;

public interface LogTree {

	void log(int priority, String tag, String message);

	boolean isLoggable(int priority, String tag);

}
