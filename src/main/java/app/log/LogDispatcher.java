/*
 * Formats messages, appends any throwable's stack trace, and fans the result out to each planted
 * tree whose isLoggable accepts it. The public info and error methods go through logWithLevel,
 * which consumes the per-thread tag and formats arguments before calling dispatch.
 */
package app.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class LogDispatcher implements LogBackend {

    /**
     * Read and cleared by consumeTag, so a tag set on a thread applies to one message only.
     */
    private final ThreadLocal<String> tag = new ThreadLocal<String>();
    private final List<LogTree> trees = new ArrayList<LogTree>();

    private String formatMessage(String message, Object... args) {
        // With no arguments the message is returned unchanged, so a literal '%' in it never
        // reaches String.format.
        return (args == null || args.length == 0) ? message : String.format(message, args);
    }

    private String consumeTag() {
        String currentTag = tag.get();
        if (currentTag != null) {
            tag.remove();
        }
        return currentTag;
    }

    private synchronized void logWithLevel(int priority, Throwable t, String message,
        Object... args) {
        LogUtils.requireNonNull(message);
        dispatch(priority, consumeTag(), formatMessage(message, args), t);
    }

    @Override
    public void info(String message, Object... args) {
        logWithLevel(Log.INFO, null, message, args);
    }

    @Override
    public void error(Throwable t, String message, Object... args) {
        logWithLevel(Log.ERROR, t, message, args);
    }

    @Override
    public void plant(LogTree logTree) {
        trees.add(LogUtils.requireNonNull(logTree));
    }

    public synchronized void dispatch(int priority, String tag, String message, Throwable throwable) {

        // Example: "save failed" with an exception becomes "save failed : " plus the trace; a
        // message still null or empty after this becomes the placeholder text.
        if (throwable != null && message != null) {
            message += " : " + LogUtils.getStackTraceString(throwable);
        }
        if (throwable != null && message == null) {
            message = LogUtils.getStackTraceString(throwable);
        }
        if (LogUtils.isEmpty(message)) {
            message = "Empty/NULL log message";
        }

        for (LogTree tree : trees) {
            if (tree.isLoggable(priority, tag)) {
                tree.log(priority, tag, message);
            }
        }
    }
}
