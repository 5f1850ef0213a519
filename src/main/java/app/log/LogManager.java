package app.log;

/**
 * Holds the writer that forwarded log lines go to: Android's log.
 */
public final class LogManager {

	private static final LogManager INSTANCE = new LogManager();

	private final LogSink sink = new AndroidLogSink();

	private LogManager() {
	}

	public static LogManager getInstance() {
		return INSTANCE;
	}

	public LogWriter getWriter() {
		return sink::emit;
	}

}
