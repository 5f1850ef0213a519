/*
 * A RelativeLayout that creates its own LoadingController when inflated and passes stop, release
 * and startVersionCheck on to it.
 */
package com.rensavia.rensavia.object.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LoadingView extends RelativeLayout {
    private LoadingController controller;

    /**
     * The controller is built and the screen drawn during construction, so startVersionCheck can
     * be called as soon as the view exists.
     */
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initController(context);
    }

    private void initController(Context context) {
        controller = new LoadingController();
        controller.setup(context, this);
    }

    public void stop() {
        controller.stop();
    }

    public void release() {
        controller.release();
    }

    public void startVersionCheck(int pushType) {
        controller.startVersionCheck(pushType);
    }
}
