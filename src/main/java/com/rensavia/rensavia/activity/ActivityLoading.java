/*
 * Hosts a LoadingView that starts a version check using the push_type int extra (0 when there is
 * no intent or extra). It releases the view in onPause and stops it in onDestroy.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.loading.LoadingView;
import com.rensavia.rensavia.utils.base.BaseActivity2;

/**
 * Loading screen activity.
 */
public class ActivityLoading extends BaseActivity2 {
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        loadingView = (LoadingView) findViewById(R.id.loading_view);

        int pushType = getIntent() != null ? getIntent().getIntExtra("push_type", 0) : 0;
        loadingView.startVersionCheck(pushType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingView.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loadingView.release();
    }
}
