/*
 * Builds a horizontal stepper inside a rounded frame: a minus button, a centred single-line text
 * field that takes the remaining width, and a plus button. The constructor binds whole-number
 * stepping by 1, which never goes below 0. bindPriceStepListeners replaces those touch listeners
 * with tick-based price stepping through LearnerUtils.adjustPriceByTicks. That result is clamped
 * to the bullBearBuy to bullBearSell range of the RFStockPrice given to setRFStockPrice and shown
 * with two decimals. Price stepping and showStockPrice do nothing until a non-null RFStockPrice is
 * set.
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.graphics.Color;
import android.view.Gravity;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.TouchGestureListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.starwave_meta.params.RFStockPrice;

import java.util.Locale;

public class PriceStepperView extends BaseLinearLayout {
    public ImageView reduceButton;
    public EditText priceEdit;
    public ImageView increaseButton;
    /**
     * Supplies the clamp bounds and the fallback price for stepPrice. It stays null until
     * setRFStockPrice is called.
     */
    private RFStockPrice stockPrice;

    public PriceStepperView(Context context) {
        super(context);
        initViews();
    }

    /**
     * The current text is parsed as a float, moved by direction ticks and clamped. With bounds
     * 9.00 and 11.00, an adjusted 11.05 shows 11.00 and an adjusted 8.95 shows 9.00.
     */
    private void stepPrice(int direction) {
        if (stockPrice != null) {
            try {
                float newPrice = LearnerUtils.adjustPriceByTicks(Float.valueOf(priceEdit.getText().toString()), direction);
                if (stockPrice.bullBearBuy > newPrice) {
                    setStockPrice(stockPrice.bullBearBuy);
                } else if (stockPrice.bullBearSell < newPrice) {
                    setStockPrice(stockPrice.bullBearSell);
                } else {
                    setStockPrice(newPrice);
                }
            } catch (Exception ex) {
                // Unparseable text, such as an empty field, falls back to the quote's own price.
                setStockPrice(stockPrice.price);
            }
        }
    }

    private void initViews() {
        // The views must exist before listeners can be attached to them.
        createViews();
        bindStepListeners();
    }

    private void createViews() {
        reduceButton = new ImageView(context);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT, so each button is full height.
        // adjustViewBounds keeps the icon's aspect ratio.
        LinearLayout.LayoutParams reduceParams = new LinearLayout.LayoutParams(-2, -1);
        reduceButton.setPadding(helper.dpToPx(5.0f), helper.dpToPx(5.0f), helper.dpToPx(5.0f), helper.dpToPx(5.0f));
        reduceButton.setAdjustViewBounds(true);
        reduceButton.setImageResource(R.mipmap.ico_btn_reduce);
        reduceButton.setLayoutParams(reduceParams);
        increaseButton = new ImageView(context);
        LinearLayout.LayoutParams increaseParams = new LinearLayout.LayoutParams(-2, -1);
        increaseButton.setPadding(helper.dpToPx(5.0f), helper.dpToPx(5.0f), helper.dpToPx(5.0f), helper.dpToPx(5.0f));
        increaseButton.setAdjustViewBounds(true);
        increaseButton.setImageResource(R.mipmap.ico_btn_increase);
        increaseButton.setLayoutParams(increaseParams);
        priceEdit = new EditText(context);
        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-2, -1);
        priceParams.weight = 1.0f;
        // Removing the default EditText background lets the rounded frame show through.
        priceEdit.setBackgroundResource(0);
        priceEdit.setPadding(0, 0, 0, 0);
        priceEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        priceEdit.setTextColor(Color.WHITE);
        priceEdit.setGravity(Gravity.CENTER);
        priceEdit.setSingleLine();
        // A numeric start lets whole-number stepping parse from the first tap.
        priceEdit.setText("0");
        priceEdit.setLayoutParams(priceParams);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundResource(R.drawable.bg_frame_round_white);
        root.addViews(reduceButton, priceEdit, increaseButton);
    }

    public void bindStepListeners() {
        reduceButton.setAlpha(1.0f);
        increaseButton.setAlpha(1.0f);
        reduceButton.setOnTouchListener(new TouchGestureListener(context, 0, 200) {
            @Override
            public void onGestureEvent(View view, MotionEvent event, int gestureCode) {
                if (987 == gestureCode) {
                    onTouchDown(view, event);
                }
                try {
                    // The text is parsed as an int, so text like 10.50 throws and is left
                    // unchanged. A result below 0 is not written, so 0 stays 0.
                    int newPrice = Integer.valueOf(priceEdit.getText().toString()).intValue() - 1;
                    if (newPrice >= 0) {
                        priceEdit.setText(String.valueOf(newPrice));
                    }
                } catch (Exception ex) {
                }
                // Moving the cursor to the end after each step means further typing appends to the
                // number.
                moveCursorToEnd();
            }
        });
        increaseButton.setOnTouchListener(new TouchGestureListener(context, 0, 200) {
            @Override
            public void onGestureEvent(View view, MotionEvent event, int gestureCode) {
                if (987 == gestureCode) {
                    onTouchDown(view, event);
                }
                try {
                    int newPrice = Integer.valueOf(priceEdit.getText().toString()).intValue();
                    // The increment is skipped at Integer.MAX_VALUE, so the value never wraps to
                    // negative.
                    if (newPrice < Integer.MAX_VALUE) {
                        priceEdit.setText(String.valueOf(newPrice + 1));
                    }
                } catch (Exception ex) {
                }
                moveCursorToEnd();
            }
        });
    }

    public void showStockPrice() {
        if (this.stockPrice != null) {
            // Shows the quote's price as given, without the two-decimal formatting of
            // setStockPrice.
            this.priceEdit.setText(this.stockPrice.price);
        }
    }

    /**
     * Each view holds only one touch listener, so this replaces the whole-number stepping bound in
     * the constructor.
     */
    public void bindPriceStepListeners() {
        reduceButton.setAlpha(1.0f);
        increaseButton.setAlpha(1.0f);
        reduceButton.setOnTouchListener(new TouchGestureListener(context, 0, 200) {
            @Override
            public void onGestureEvent(View view, MotionEvent event, int gestureCode) {
                if (987 == gestureCode) {
                    onTouchDown(view, event);
                }
                stepPrice(-1);
                moveCursorToEnd();
            }
        });
        increaseButton.setOnTouchListener(new TouchGestureListener(context, 0, 200) {
            @Override
            public void onGestureEvent(View view, MotionEvent event, int gestureCode) {
                if (987 == gestureCode) {
                    onTouchDown(view, event);
                }
                stepPrice(1);
                moveCursorToEnd();
            }
        });
    }

    public void moveCursorToEnd() {
        if (this.priceEdit.getText() != null) {
            this.priceEdit.setSelection(this.priceEdit.getText().length());
        }
    }

    public void setEditText(String text) {
        this.priceEdit.setText(text);
    }

    public void setEnable(boolean enable) {
        // A disabled state also dims the views and the frame to 0.5 alpha.
        setViewsEnabled(enable, this.reduceButton, this.increaseButton, this.priceEdit, this.root);
    }

    public void setRFStockPrice(RFStockPrice stockPrice) {
        this.stockPrice = stockPrice;
    }

    public void setStockPrice(float price) {
        // Locale.US keeps a dot as the decimal separator, so Float.valueOf in stepPrice can parse
        // the text back. For example, 10.5 shows as 10.50.
        this.priceEdit.setText(String.format(Locale.US, "%.2f", Float.valueOf(price)));
    }

    public void setStockPrice(String priceText) {
        try {
            this.priceEdit.setText(String.format(Locale.US, "%.2f", Float.valueOf(priceText)));
        } catch (Exception e) {
            // Text that is not a number is shown as it is, without formatting.
            this.priceEdit.setText(priceText);
        }
    }

    /**
     * Null entries are skipped. Each view is set to the given state and to full or half opacity.
     */
    public void setViewsEnabled(boolean enable, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setEnabled(enable);
                view.setAlpha(enable ? 1.0f : 0.5f);
            }
        }
    }
}
