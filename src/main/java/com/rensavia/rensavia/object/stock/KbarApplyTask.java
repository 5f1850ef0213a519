/*
 * Runs on the UI thread, posted by KbarLoadTask, to hand a freshly parsed K-bar series to its
 * KbarDisplayer. A result is dropped when ActivityKLine reports that the stock changed since the
 * request. Otherwise the day flag, or failing that the week or month code in the request URL,
 * picks the series field to replace, and mergeKbarData then adds the live bar and redraws.
 */
package com.rensavia.rensavia.object.stock;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityKLine;
import com.rensavia.rensavia.utils.TechIndexView;

class KbarApplyTask implements Runnable {
    final KbarLoadTask task;
    final boolean isDay;
    final TechIndexView.TechData series;

    KbarApplyTask(KbarLoadTask task, boolean isDay, TechIndexView.TechData series) {
        this.task = task;
        this.isDay = isDay;
        this.series = series;
    }

    @Override
    public void run() {
        if (task.displayer.context instanceof ActivityKLine) {
            if (((ActivityKLine) task.displayer.context).isStockChanged(task.code, task.request.getCurrentUrl()))
                return;
        }
        if (this.isDay) {
            task.displayer.dayKbarSeries = series;
        } else if (task.request.getCurrentUrl().contains(task.displayer.context.getString(R.string.owl_app_week_code))) {
            task.displayer.weekKbarSeries = series;
        } else if (task.request.getCurrentUrl().contains(task.displayer.context.getString(R.string.owl_app_month_code))) {
            task.displayer.monthKbarSeries = series;
        }
        task.displayer.mergeKbarData();
    }
}
