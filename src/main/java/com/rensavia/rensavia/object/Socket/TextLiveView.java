/*
 * A text view that colors price and number strings by their sign and shows zero in white, using
 * the context it was built with to look up color resources.
 */
package com.rensavia.rensavia.object.Socket;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;

public class TextLiveView extends AppCompatTextView {
    Handler handler;
    private Context context;

    public TextLiveView(Context context) {
        super(context);
        handler = new Handler();
        this.context = context;
    }

    public TextLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        this.context = context;
    }

    /**
     * The color is chosen from the text rather than the value, so "-0.5" turns green and "0.5"
     * turns red. A value of exactly 0 then overrides either color with white.
     */
    public void setPriceText(String text, float value) {
        if (text.contains("-"))
            setTextColor(ContextCompat.getColor(context, R.color.line_green));
        else
            setTextColor(ContextCompat.getColor(context, R.color.red));

        if (value == 0f)
            setTextColor(Color.WHITE);

        super.setText(text);
    }

    /**
     * Text that is not a float is shown as-is and keeps its previous color. For numeric text,
     * positive values turn pink, negative values turn green, and zero turns white.
     */
    public void setNumText(String text) {
        if (text.toString() != null & text.toString() != "") {

            if (!LearnerUtils.isFloat(text)) {
                super.setText(text);
                return;
            }

            try {
                float value = Float.valueOf(text);
                if (value > 0f)
                    setTextColor(ContextCompat.getColor(context, R.color.positive_pink));
                else
                    setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));

                if (value == 0f)
                    setTextColor(Color.WHITE);
            } catch (Exception e) {
                super.setText("N/A");
            }
        }

        super.setText(text);
    }

}
