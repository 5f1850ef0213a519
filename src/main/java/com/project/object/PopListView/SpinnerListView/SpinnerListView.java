/*
 * Layout that hands setup and item handling to a SpinnerController created in its XML constructor;
 * the public setters forward to that controller, and setSpinnerItem takes one comma-separated
 * string.
 */
package com.project.object.PopListView.SpinnerListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

public class SpinnerListView extends RelativeLayout {

    private SpinnerController controller;

    public SpinnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        controller = new SpinnerController();
        controller.attach(context, this);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        controller.setOnItemClickListener(onItemClickListener);
    }

    public void setSpinnerItem(String items) {
        controller.setItems(items);
    }
}
