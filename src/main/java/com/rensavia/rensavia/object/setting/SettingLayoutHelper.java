/*
 * Builds the views for the settings screen. setupLayout makes the host view vertical and adds a
 * full-size ListView, which it stores in the shared state. inflateItemView creates one row, fills
 * the holder's four view fields and sizes them from the stored screen scale.
 */
package com.rensavia.rensavia.object.setting;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rensavia.rensavia.R;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

public class SettingLayoutHelper {
    /**
     * The list is added with MATCH_PARENT in both directions, so it fills the vertical host. Each
     * divider is a 1-pixel line.
     */
    private void setupListView(SettingPresenter.SettingState state) {
        state.listView = new ListView(state.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        state.view.addView(state.listView, params);
        state.listView.setSelection(0);
        state.listView.setDivider(new ColorDrawable(Color.parseColor("#7F93AA")));
        state.listView.setDividerHeight(1);
    }

    public View inflateItemView(SettingPresenter.SettingState state, SettingPresenter.SettingAdapter.SettingViewHolder holder) {
        View root = View.inflate(state.context, R.layout.adapter_setting_item, null);
        holder.titleText = root.findViewById(R.id.adapter_setting_text);
        holder.iconView = root.findViewById(R.id.adapter_setting_icon);
        holder.toggleButton = root.findViewById(R.id.adapter_setting_toggle);
        holder.versionText = root.findViewById(R.id.adapter_setting_version);
        // The icon is a fixed 20 dp converted to pixels, but the toggle below is sized from the
        // stored scale factor instead.
        holder.iconView.getLayoutParams().width = DeviceUtils.dpToPx(20.0f, state.context);
        holder.iconView.getLayoutParams().height = DeviceUtils.dpToPx(20.0f, state.context);
        // Toggle size and side padding are multiples of the SCREEN_SCALE preference. At 3.0 the
        // toggle is 120 by 72 pixels and the padding is 45. If the key is absent, the 0.0 default
        // makes all three values zero.
        holder.toggleButton.getLayoutParams().height = (int) (state.prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0.0f) * 24.0f);
        holder.toggleButton.getLayoutParams().width = (int) (state.prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0.0f) * 40.0f);
        root.setPadding((int) (state.prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0.0f) * 15.0f), 0, (int) (state.prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0.0f) * 15.0f), 0);
        return root;
    }

    /**
     * Must run after state.view and state.context are set, because setupListView reads both and
     * writes state.listView.
     */
    void setupLayout(SettingPresenter.SettingState state) {
        state.view.setOrientation(LinearLayout.VERTICAL);
        setupListView(state);
    }
}
