/*
 * Extends AppCompatTextView with with* setters that call the matching TextView setter and then
 * return this. A view can therefore be configured in one chained expression, such as new
 * ChainableTextView(ctx).withText(t).withTextColor(c).withGravity(g). Both constructors run
 * initialize, which keeps the context for subclasses and constructs a ScreenHelper with it.
 */
package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.rensavia.rensavia.utils.ScreenHelper;
import com.talrevex.graphview.metrics.ViewMetrics;

public class ChainableTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Set in every constructor through initialize, so it is already filled before any with* call
     * can run.
     */
    protected Context context;

    public ChainableTextView(Context context) {
        super(context);
        initialize(context);
    }

    public ChainableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        new ScreenHelper(context);
    }

    public ChainableTextView withBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        return this;
    }

    public ChainableTextView withBackgroundResource(int resourceId) {
        super.setBackgroundResource(resourceId);
        return this;
    }

    public ChainableTextView withTextColor(int textColor) {
        super.setTextColor(textColor);
        return this;
    }

    public ChainableTextView withGravity(int gravity) {
        super.setGravity(gravity);
        return this;
    }

    public ChainableTextView withLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        return this;
    }

    /**
     * setLines fixes the height to exactly this many lines, while withMinLines below only sets a
     * lower bound.
     */
    public ChainableTextView withLines(int numberOfLines) {
        super.setLines(numberOfLines);
        return this;
    }

    public ChainableTextView withMinLines(int numberOfLines) {
        super.setMinLines(numberOfLines);
        return this;
    }

    public ChainableTextView withPadding(int left, int top, int right, int bottom) {
        // The four values are raw pixels, not dp, and they replace all existing paddings at once.
        super.setPadding(left, top, right, bottom);
        return this;
    }

    public ChainableTextView withTextSize(float size) {
        // setTextSize(float) reads the value in scaled pixels (sp), so 14f means 14sp and not 14
        // raw pixels.
        super.setTextSize(size);
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measure must run first because it records the measured width and height
        // that layout uses.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewMetrics.resolveMeasureSpec(widthMeasureSpec);
        ViewMetrics.resolveMeasureSize(heightMeasureSpec);
    }

    public ChainableTextView withLetterSpacing(float letterSpacing) {
        // setLetterSpacing exists only from API 21 (Lollipop). On older devices the call is
        // skipped and the default spacing stays, but the chain still continues.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            super.setLetterSpacing(letterSpacing);
        }
        return this;
    }

    public ChainableTextView withText(CharSequence text) {
        super.setText(text);
        return this;
    }

    public ChainableTextView withTypeface(Typeface tf) {
        super.setTypeface(tf);
        return this;
    }

}
