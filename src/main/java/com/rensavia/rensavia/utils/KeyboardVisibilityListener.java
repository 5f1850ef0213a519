/*
 * Detects the soft keyboard by watching global layouts of a root view. On each layout it compares
 * the height of the visible window frame with the full root view height, and it calls onShown or
 * onHidden on each registered callback only when the state flips. The constructor registers with
 * the view tree observer at once, and keyboardVisible holds the last reported state, so repeated
 * layouts do not repeat callbacks.
 */
package com.rensavia.rensavia.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private boolean keyboardVisible;
    private final View rootView;
    private final List<VisibilityCallback> listeners = new LinkedList<>();

    public interface VisibilityCallback {
        void onShown(int keyboardHeight);

        void onHidden();
    }

    public KeyboardVisibilityListener(View rootView) {
        this(rootView, false);
    }

    public KeyboardVisibilityListener(View rootView, boolean keyboardVisible) {
        this.rootView = rootView;
        // The initial state must match reality: if it is wrong, the first real change looks like
        // no change and is not reported.
        this.keyboardVisible = keyboardVisible;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void notifyHidden() {
        for (VisibilityCallback listener : listeners)
            if (listener != null)
                listener.onHidden();
    }

    private void notifyShown(int keyboardHeight) {
        for (VisibilityCallback listener : listeners)
            if (listener != null)
                listener.onShown(keyboardHeight);
    }

    public void addListener(VisibilityCallback callback) {
        // Duplicates are allowed and get notified twice; null entries are skipped when notifying.
        listeners.add(callback);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();
        // With a root height of 2000 px and a visible frame 1200 px tall, the reported keyboard
        // height is 800.
        int keyboardHeight = screenHeight - (r.bottom - r.top);

        // A visible frame under 80% of the root height counts as shown: 1200/2000 = 0.6 is shown,
        // and 1900/2000 = 0.95 is hidden.
        boolean nowVisible = (double) (r.bottom - r.top) / (double) rootView.getRootView().getHeight() < 0.8;
        if (!keyboardVisible && nowVisible) {
            keyboardVisible = true;
            notifyShown(keyboardHeight);
        } else if (keyboardVisible && !nowVisible) {
            keyboardVisible = false;
            notifyHidden();
        }
    }
}
