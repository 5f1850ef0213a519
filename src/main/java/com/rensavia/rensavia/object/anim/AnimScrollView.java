/*
 * Gives a scroll view a rubber-band pull at its edges: when a drag starts at, or scrolls into, the
 * top or bottom, the first child is shifted by half the finger's travel, and on release it slides
 * back. onFinishInflate captures that child, onLayout records its resting bounds in contentRect,
 * and dispatchTouchEvent moves and restores it from those bounds. Every event still reaches
 * ScrollView, so normal scrolling runs alongside the pull.
 */
package com.rensavia.rensavia.object.anim;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class AnimScrollView extends ScrollView {
    private Rect contentRect = new Rect();
    private View contentView;

    private float touchStartY;
    private boolean wasAtTop = false;
    private boolean wasAtBottom = false;

    private boolean pulling = false;

    public AnimScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isAtTop() {
        // Also true whenever the content height is less than the viewport height plus the scroll
        // offset, so short content counts as both top and bottom.
        return getScrollY() == 0 || contentView.getHeight() < getHeight() + getScrollY();
    }

    private boolean isAtBottom() {
        return contentView.getHeight() <= getHeight() + getScrollY();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (contentView == null) {
            return super.dispatchTouchEvent(event);
        }

        int touchAction = event.getAction();
        switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
                wasAtTop = isAtTop();
                wasAtBottom = isAtBottom();

                touchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (wasAtTop || wasAtBottom) {
                    int delY = (int) (event.getY() - touchStartY);

                    // Only a pull away from the edge moves the child: down at the top, up at the
                    // bottom, or either way when both flags hold, as with short content.
                    boolean needDoDelta = (wasAtTop && delY > 0) || (wasAtBottom && delY < 0) || (wasAtTop && wasAtBottom);

                    if (needDoDelta) {
                        // the content follows the finger at half speed
                        delY *= 0.5f;

                        // delY is an int, so the half is truncated: a 41 px drag moves the child
                        // 20 px from its resting top.
                        contentView.layout(contentRect.left, contentRect.top + delY, contentRect.right, contentRect.bottom + delY);

                        pulling = true;
                    }
                } else {
                    // Not at an edge yet: the start point keeps moving and the edges are
                    // rechecked, so once scrolling reaches an edge the pull is measured from that
                    // moment.
                    touchStartY = event.getY();

                    wasAtTop = isAtTop();
                    wasAtBottom = isAtBottom();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    // Animates from the current top toward the resting top over 100 ms while the
                    // layout is put back at once; the edge flags are then cleared.
                    TranslateAnimation anim = new TranslateAnimation(0, 0, contentView.getTop(), contentRect.top);

                    anim.setDuration(100);

                    contentView.startAnimation(anim);

                    contentView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);

                    wasAtTop = false;
                    wasAtBottom = false;
                    pulling = false;
                }
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (contentView == null) {
            return;
        }

        contentRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
    }
}
