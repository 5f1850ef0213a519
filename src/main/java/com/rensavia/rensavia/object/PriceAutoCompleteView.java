/*
 * AutoCompleteView variant whose constructor, after the base setup, switches the inherited
 * autoCompleteEnabled flag off and clearOnFocus on.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.util.AttributeSet;

import com.rensavia.rensavia.utils.base.AutoCompleteView;

public class PriceAutoCompleteView extends AutoCompleteView {

    public PriceAutoCompleteView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setDefaultFlags();

    }

    public void setDefaultFlags() {

        this.autoCompleteEnabled = false;
        this.clearOnFocus = true;

    }

}
