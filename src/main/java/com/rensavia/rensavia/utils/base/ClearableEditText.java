package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;

/**
 * Text field with a clear button at its right end. The button is shown only while it is switched
 * on with setDeleteButton and the field holds text; tapping it empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable clearIcon;
    private boolean deleteButton = false;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.mipmap.btn_close);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
    }

    /**
     * Switches the clear button on or off; callers switch it on while a field has focus.
     */
    public void setDeleteButton(boolean enabled) {
        deleteButton = enabled;
        updateClearIcon();
    }

    private boolean isClearIconShown() {
        return deleteButton && length() > 0;
    }

    /**
     * The icon is sized to the current text size each time, so a later setTextSize is followed.
     */
    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = null;
        if (isClearIconShown()) {
            int size = (int) getTextSize();
            clearIcon.setBounds(0, 0, size, size);
            right = clearIcon;
        }
        setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch released over the icon (the right padding plus the icon's width) clears the
        // text instead of moving the cursor.
        if (event.getAction() == MotionEvent.ACTION_UP && isClearIconShown()
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
