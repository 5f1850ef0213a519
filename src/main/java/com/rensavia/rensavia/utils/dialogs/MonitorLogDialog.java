package com.rensavia.rensavia.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.rensavia.rensavia.R;

/**
 * Process-wide single dialog that hosts the shared MonitorLogLayout.
 */
public class MonitorLogDialog extends Dialog{
    public static MonitorLogDialog instance;

    private MonitorLogDialog(Context context) {
        super(context, R.style.dialogBgStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        MonitorLogLayout layout = MonitorLogLayout.getInstance(context);
        addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Only the first call's context is used; later calls return the same dialog and ignore their
     * argument.
     */
    public static synchronized MonitorLogDialog getInstance(Context context) {
        if (instance == null) {
            instance = new MonitorLogDialog(context);
        }
        return instance;
    }
}
