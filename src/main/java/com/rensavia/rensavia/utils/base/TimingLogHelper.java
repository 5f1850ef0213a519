/*
 * Wraps an Android TimingLogger with the tag "Task_Duration" and a label built as tag + " - " +
 * message. dumpTimings adds a final unnamed split and writes the timings to the log, and does
 * nothing when no logger exists.
 */
package com.rensavia.rensavia.utils.base;

import android.util.Log;
import android.util.TimingLogger;

/**
 *記時
 */
public class TimingLogHelper {
    TimingLogger timingLogger;
    boolean enabled = false;

    public TimingLogHelper(String tag, String message) {
        if (0 != 0) {
            String logName = tag + " - " + message;
            timingLogger = new TimingLogger("Task_Duration", logName);
        }
    }

    /**
     * Logs an error about a missing logger only when enabled is true. The return value alone
     * decides whether dumping happens.
     */
    private boolean hasLogger() {
        if (null == timingLogger && enabled) {
            Log.e("QZ", "『BaseTimingLogger』 has not been initialized ...");
        }
        return null != timingLogger;
    }

    public void dumpTimings() {
        if (hasLogger()) {
            timingLogger.addSplit("");
            timingLogger.dumpToLog();
        }
    }
}
