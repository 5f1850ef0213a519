/*
 * Holds the state of one LoadingStateView and either shows it below an anchor or dismisses it.
 * showPopup must run first, as the LoadingStateView constructor does, because the other two
 * methods dereference popupState.
 */
package com.rensavia.rensavia.object.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.ui.prefs.PreferenceKeys;

public class PopupController {

    class PopupState {
        LoadingStateView popup;
        Context context;
        View anchor;
        int width = 0;
        SharedPreferences preferences;
    }

    private PopupState popupState;
    private EmptyStateBuilder viewFactory;

    public void showPopup(Context context, LoadingStateView popup, View anchor, int width) {
        popupState = new PopupState();
        popupState.context = context;
        popupState.preferences = context.getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE);
        popupState.popup = popup;
        popupState.anchor = anchor;
        popupState.width = width;

        this.viewFactory = new EmptyStateBuilder();
        this.viewFactory.configurePopup(popupState);

        onPopupCreated();
    }

    void onPopupCreated() {
    }

    public void showPopupBelowAnchor() {
        // The context must be an Activity. Nothing is done while that Activity is finishing, and
        // showing an already shown popup, or dismissing a hidden one, does nothing.
        if (((Activity) popupState.context).isFinishing()) {
            return;
        }
        if (popupState.popup.isShowing()) {
            return;
        }
        // The height is the stored screen height minus the anchor's height, for example 1920 - 160
        // = 1760 px, so the popup fills the space below the anchor. The stored value defaults to
        // 0.
        int paddingY = (int) popupState.preferences.getFloat(PreferenceKeys.KEY_SCREEN_HEIGHT, 0)
                - popupState.anchor.getHeight();
        popupState.popup.setHeight(paddingY);
        popupState.popup.showAsDropDown(popupState.anchor);
    }

    public void dismissPopup() {
        if (((Activity) popupState.context).isFinishing()) {
            return;
        }
        if (!popupState.popup.isShowing()) {
            return;
        }
        popupState.popup.dismiss();
    }
}
