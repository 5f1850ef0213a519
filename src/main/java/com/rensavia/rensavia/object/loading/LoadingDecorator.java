/*
 * Builds the loading screen's visuals on the LoadingView held in the given state: a background
 * image, an app name label centered at the bottom and a small version label in the bottom-right
 * corner. show is the one non-private method and adds the labels in that order, so where they
 * overlap the version label is drawn above the name.
 */
package com.rensavia.rensavia.object.loading;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;

import app.core.ui.layout.ScreenScaler;

public class LoadingDecorator {
    private void addAppNameLabel(LoadingController.LoadingState state) {
        LinearLayout container = new LinearLayout(state.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        state.view.addView(container, params);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        TextView appTitle = new TextView(state.context);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin is the stored value times 60: a stored 0.5 gives 30 px, and a missing
        // key falls back to 0, which puts the label on the bottom edge.
        float margin = state.prefs.getFloat(ScreenScaler.bottomMarginKey, 0);
        params2.setMargins(0, 0, 0, (int) (margin * 60));
        container.addView(appTitle, params2);
        // The color is in ARGB form, so the leading D0 makes the white text partly transparent.
        appTitle.setTextColor(Color.parseColor("#D0FFFFFF"));
        appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        appTitle.setTypeface(Typeface.DEFAULT_BOLD);
        appTitle.setText(state.context.getString(R.string.app_name));
    }

    private void addVersionLabel(LoadingController.LoadingState state) {
        TextView versionLabel = new TextView(state.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        versionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        versionLabel.setTextColor(ContextCompat.getColor(state.context, R.color.text_hint));
        try {
            String title = state.context.getString(R.string.app_name);
            // The text joins a fixed prefix, the version literal and the app name with one fixed
            // substring and all newlines removed; if anything throws, the label is still added
            // below but has no text.
            String versionInfo = "版本編號" + ":" + "1.24.0" + " " + title.replace("台股大學堂", "").replace("\n", "");
            versionLabel.setText(versionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        state.view.addView(versionLabel, params);
    }

    void show(LoadingController.LoadingState state) {
        state.view.setBackgroundResource(R.mipmap.bg_ind);
        addAppNameLabel(state);
        addVersionLabel(state);
    }
}
