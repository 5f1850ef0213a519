/*
 * A LinearLayout that, when built from XML attributes, creates a SettingPresenter and passes
 * itself to it; the presenter then fills this view with the settings list.
 */
package com.rensavia.rensavia.object.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SettingView extends LinearLayout {
    private SettingPresenter presenter;

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter(context);
    }

    private void initPresenter(Context context) {
        this.presenter = new SettingPresenter();
        this.presenter.init(context, this);
    }

    /**
     * Delegates to the presenter's push-status comparison.
     */
    public void refresh() {
        this.presenter.checkPushStatusChanged();
    }
}
