/*
 * A RelativeLayout that starts its loading overlay through its own ProgressController as soon as
 * it is constructed, whether built in code or inflated with attributes.
 */
package com.rensavia.rensavia.object.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ProgressView extends RelativeLayout {
    private ProgressController controller;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }
    
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        controller = new ProgressController();
        controller.show(context, this);
    }
}
