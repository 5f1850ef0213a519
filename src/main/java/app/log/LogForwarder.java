/*
 * Tree that accepts every priority and tag and passes each line to the writer it took from
 * LogManager once, at construction.
 */
package app.log;

public class LogForwarder implements LogTree {

	private final LogWriter delegate;

	public LogForwarder() {
		delegate = LogManager.getInstance()
				.getWriter();
	}

	@Override
	public void log(int priority, String tag, String line) {
		delegate.write(priority, tag, line);
	}

	@Override
	public boolean isLoggable(int priority, String tag) {
		return true;
	}

}
