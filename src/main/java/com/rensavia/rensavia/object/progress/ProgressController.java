/*
 * Shows a loading overlay on a ProgressView. show builds the views through ProgressBuilder, then a
 * posted runnable tints the background and reveals the container.
 */
package com.rensavia.rensavia.object.progress;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;

public class ProgressController {
    class ProgressHolder {
        Context context;
        ProgressView progressView;
        RelativeLayout container;
    }

    private ProgressHolder holder;
    private ProgressBuilder builder;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the controller.
     */
    private Handler handler = new Handler();
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            holder.progressView.setBackgroundColor(ContextCompat.getColor(holder.context, R.color.bg_progress));
            holder.container.setVisibility(View.VISIBLE);
        }
    };

    void show(Context context, ProgressView progressView) {
        holder = new ProgressHolder();
        holder.context = context;
        holder.progressView = progressView;
        builder = new ProgressBuilder();
        builder.build2(holder);
        // Even with zero delay, the runnable runs on a later pass of the message loop, after
        // build2 has created holder.container.
        handler.postDelayed(showRunnable, 0);
    }
}
