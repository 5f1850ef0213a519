package com.project.object.PopListView.SpinnerListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.ui.prefs.PreferenceKeys;

public class SpinnerListBuilder {

   public void setupListView(SpinnerController.SpinnerViews spinnerViews) {
        spinnerViews.container.setVisibility(View.GONE);
        spinnerViews.listView = new ListView(spinnerViews.context);
        // The multiply applies before the cast, so the scale keeps its fraction: 1.5 gives 480 px, and a
        // missing key gives a zero-height list.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, (int) (spinnerViews.prefs.getFloat(PreferenceKeys.KEY_SCALE, 0.0f) * 320));
        spinnerViews.listView.setLayoutParams(layoutParams);
        spinnerViews.listView.setDivider(null);
        spinnerViews.container.addView(spinnerViews.listView);
    }
}
