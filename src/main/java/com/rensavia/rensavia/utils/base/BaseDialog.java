/*
 * Dialog base that sets up the shared context, ScreenHelper and preferences at construction. It
 * skips show, dismiss and cancel whenever LearnerUtils.isActivityGone reports the owning context
 * gone, so those calls then do nothing.
 */
package com.rensavia.rensavia.utils.base;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ScreenHelper;

/**
 * 自定義的Dialog Class，所在Activity已結束時不執行show、dismiss與cancel。
 */
public class BaseDialog extends Dialog {

    /**
     * 指向本身
     */
    protected Dialog dialog;
    public Context context;
    protected ScreenHelper helper;
    /**
     * Alias of helper; both fields point to one ScreenHelper.
     */
    protected ScreenHelper screenUtil;
    public SharedPreferences prefs;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        initDialog(context);
    }

    /**
     * 初始化共用物件。
     *
     * @param context 所在的Activity
     */
    private void initDialog(final Context context) {
        this.context = context;
        helper = new ScreenHelper(context);
        screenUtil = helper;
        prefs = helper.getPreferences();
        dialog = this;
    }

    @Override
    public void cancel() {
        // Same guard as dismiss and show; the call is dropped, not deferred.
        if (!LearnerUtils.isActivityGone(context)) {
            super.cancel();
        }
    }

    @Override
    public void dismiss() {
        if (!LearnerUtils.isActivityGone(context)) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if (!LearnerUtils.isActivityGone(context)) {
            super.show();
        }
    }
}
