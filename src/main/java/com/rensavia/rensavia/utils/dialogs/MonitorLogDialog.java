/*
 * Shows the shared monitor log layout inside a cancelable dialog themed with dialogBgStyle.
 * getInstance keeps one dialog per context and builds a new one when the context changes, moving
 * the single layout view into it.
 */
package com.rensavia.rensavia.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.rensavia.rensavia.R;

public class MonitorLogDialog extends Dialog{
    public static MonitorLogDialog instance;
    private static Context instanceContext;

    private MonitorLogDialog(Context context) {
        super(context, R.style.dialogBgStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        MonitorLogLayout layout = MonitorLogLayout.getInstance(context);
        // The layout is one shared view, so it is first detached from any earlier dialog, because
        // adding a view that still has a parent throws.
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Later calls with the same context return the same dialog; a different context creates a new
     * dialog bound to it.
     */
    public static synchronized MonitorLogDialog getInstance(Context context) {
        if (instance == null || instanceContext != context) {
            instance = new MonitorLogDialog(context);
            instanceContext = context;
        }
        return instance;
    }
}
