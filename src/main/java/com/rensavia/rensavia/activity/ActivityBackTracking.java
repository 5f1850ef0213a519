/*
 * Shows a full-screen ChartView and relays activity lifecycle changes to its playback controls.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.rensavia.rensavia.object.x.ChartView;
import com.rensavia.rensavia.utils.base.BaseActivity2;

public class ActivityBackTracking extends BaseActivity2 {
  ChartView contentView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // context comes from BaseActivity2 and must already be set by super.onCreate.
    contentView = new ChartView(context);
    ViewGroup.LayoutParams params =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    contentView.setLayoutParams(params);
    setContentView(contentView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (contentView != null) {
      // Called after super.onDestroy, and only if the view was created.
      contentView.stopPlayback();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (contentView != null) {
      contentView.pausePlayback();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (contentView != null) {
      // Each resume calls release() on the chart, including the first one after onCreate.
      contentView.release();
    }
  }
}
