/*
 * Custom layout that owns a MainPresenter. It creates and initialises the presenter when inflated
 * from XML, and forwards the host activity's onActivityResult, onResume and onDestroy calls to it,
 * so the host must call these forwarders itself.
 */
package com.rensavia.rensavia.object.main;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MainView extends RelativeLayout {
    private MainPresenter presenter;

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.presenter = new MainPresenter();
        this.presenter.init(context, this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.presenter.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        presenter.onResume();
    }

    public void onDestroy() {
        presenter.onDestroy();
    }
}
