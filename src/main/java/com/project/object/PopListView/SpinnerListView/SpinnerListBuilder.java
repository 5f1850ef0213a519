package com.project.object.PopListView.SpinnerListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.ui.prefs.PreferenceKeys;

public class SpinnerListBuilder {

   public void setupListView(SpinnerController.SpinnerViews spinnerViews) {
        spinnerViews.container.setVisibility(View.GONE);
        spinnerViews.listView = new ListView(spinnerViews.context);
        // The cast applies before the multiply, so the scale is truncated: 1.5 gives 320 px, and a
        // missing key gives a zero-height list.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, (int) spinnerViews.prefs.getFloat(PreferenceKeys.KEY_SCALE, 0.0f) * 320);
        spinnerViews.listView.setLayoutParams(layoutParams);
        spinnerViews.listView.setDivider(null);
        spinnerViews.container.addView(spinnerViews.listView);
    }
}
