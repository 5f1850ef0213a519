/*
 * Builds the full-screen empty-data page and installs it as the content of the popup held in the
 * shared PopupState. The page is a page-coloured layout with a logo in the centre and a message
 * above it. Logo size and text padding are scaled by the KEY_SCALE float in preferences. That
 * value defaults to 0, so with no stored scale the logo is 0 by 0 and the padding is 0.
 */
package com.rensavia.rensavia.object.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ui.prefs.PreferenceKeys;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rensavia.rensavia.R;

public class EmptyStateBuilder {
    public RelativeLayout createEmptyView(Context com, SharedPreferences preferences) {
        RelativeLayout emptyViewLayout = new RelativeLayout(com);
        emptyViewLayout.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        emptyViewLayout.setBackgroundResource(R.color.bg_page);
        SimpleDraweeView logoView = new SimpleDraweeView(com);
        // Example: a scale of 1.5 gives a 180 by 156 px logo and 15 px of top and bottom padding
        // on the text.
        RelativeLayout.LayoutParams logoPara = new RelativeLayout.LayoutParams((int) (120 * preferences.getFloat(PreferenceKeys.KEY_SCALE, 0)),
                (int) (104 * preferences.getFloat(PreferenceKeys.KEY_SCALE, 0)));
        logoPara.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The id is needed by the ABOVE rule that places the text over the logo.
        logoView.setId(R.id.null_view_logo);
        logoView.setImageResource(R.mipmap.ico_nodate);
        emptyViewLayout.addView(logoView, logoPara);

        TextView tvView = new TextView(com);
        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        para.addRule(RelativeLayout.ABOVE, logoView.getId());
        tvView.setPadding(0, (int) (10 * preferences.getFloat(PreferenceKeys.KEY_SCALE, 0)), 0,
                (int) (10 * preferences.getFloat(PreferenceKeys.KEY_SCALE, 0)));
        tvView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvView.setTextColor(ContextCompat.getColor(com, R.color.white));
        tvView.setGravity(Gravity.CENTER);
        tvView.setText("查無相關資料");
        emptyViewLayout.addView(tvView, para);

        return emptyViewLayout;
    }

    public void configurePopup(PopupController.PopupState popupState) {
        popupState.popup.setWidth(popupState.width);
        // This height is provisional; showPopupBelowAnchor replaces it with one derived from the
        // screen height before showing.
        popupState.popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupState.popup.setOutsideTouchable(false);
        popupState.popup.setAnimationStyle(0);
        // A new content view is built on every call.
        popupState.popup.setContentView(createEmptyView(popupState.context, popupState.preferences));
    }

}
