/*
 * Runs Runnables on the main thread's Handler, either after a delay or at a wall-clock time.
 * postAtTimeOfDay turns an hour, minute and second into their next occurrence with
 * computeNextTimeOfDay. postAt then turns that Calendar into a delay from now and passes it to
 * postDelayed.
 */
package com.rensavia.rensavia.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

public class DelayedTaskScheduler {

    /**
     * Public and bound to the main Looper; if a caller sets it to null, postDelayed drops tasks
     * without error.
     */
    public Handler handler;

    public DelayedTaskScheduler() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static Calendar computeNextTimeOfDay(int hour, int minute, int second) {
        Calendar currentTime = Calendar.getInstance();
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
        scheduledTime.set(Calendar.MINUTE, minute);
        scheduledTime.set(Calendar.SECOND, second);
        scheduledTime.set(Calendar.MILLISECOND, 0);

        // If today's time has already passed, it moves to tomorrow: at 15:00, asking for 09:00
        // gives 09:00 the next day, while a time equal to now stays today with a zero delay.
        scheduledTime.add(Calendar.DATE, scheduledTime.getTimeInMillis() < currentTime.getTimeInMillis() ? 1 : 0);

        return scheduledTime;
    }

    public void postAtTimeOfDay(Runnable task, int hourOfDay, int minute, int second) {
        Calendar scheduledTime = computeNextTimeOfDay(hourOfDay, minute, second);
        postAt(task, scheduledTime);
    }

    public void postDelayed(Runnable task, long millisecondsDelayed) {
        if (handler != null)
            handler.postDelayed(task, millisecondsDelayed);
    }

    public void postAt(Runnable task, Calendar scheduledTime) {
        Calendar currentTime = Calendar.getInstance();
        long currentTimeInMilliseconds = currentTime.getTimeInMillis();
        long scheduledTimeInMilliseconds = scheduledTime.getTimeInMillis();
        // A Calendar in the past gives a negative delay, which Handler treats as zero, so the task
        // runs as soon as possible.
        postDelayed(task, scheduledTimeInMilliseconds - currentTimeInMilliseconds);
    }
}
