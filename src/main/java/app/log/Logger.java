/*
 * Static entry point that forwards info and error calls and tree planting to one shared
 * LogDispatcher.
 */
package app.log;

public final class Logger {

    private static LogBackend backend = new LogDispatcher();

    private Logger() {
    }

    public static void plant(LogTree logTree) {
        backend.plant(LogUtils.requireNonNull(logTree));
    }

    public static void logError(String message, Object... args) {
        // No throwable is passed, so only the formatted message reaches the trees.
        backend.error(null, message, args);
    }

    public static void logInfo(String message, Object... args) {
        backend.info(message, args);
    }
}
