/*
 * Tag row on a bg_tag_FF background with 18sp labels and 7dp top and bottom padding. Unfocused
 * tabs show plain white text on a clear background. A focused tab takes the page colour as its
 * background and turns bold.
 */
package com.rensavia.rensavia.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;

class TagItemView extends FocusTabRecyclerView {

    public TagItemView(Context context, boolean hasBorder) {
        super(context, hasBorder);
        setBackgroundResource(R.color.bg_tag_FF);
    }

    @Override
    public void styleUnfocusedTab(TextView tabView) {
        // The colour value 0 is fully transparent, so the row background shows through unfocused
        // tabs.
        tabView.setBackgroundColor(0);
        tabView.setTextColor(Color.WHITE);
        tabView.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {
        // Only top and bottom padding is set, so a label's width comes from its text.
        holder.label.setPadding(0,
                densityUtils.dpToPx(7.0F), 0,
                densityUtils.dpToPx(7.0F));
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    @Override
    public void styleFocusedTab(TextView tabView) {
        // Going from Typeface.DEFAULT to DEFAULT_BOLD can widen the focused label.
        tabView.setBackgroundResource(R.color.bg_page);
        tabView.setTextColor(context2.getResources().getColor(R.color.text_tag));
        tabView.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
