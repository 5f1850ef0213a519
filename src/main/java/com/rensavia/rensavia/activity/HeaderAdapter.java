/*
 * Gives FocusTabRecyclerView a blue header style. The constructor adds a blue divider and a
 * gradient background. Focused tabs get blue4 text and unfocused tabs white. bindTab only styles
 * each label, with 7 dp vertical padding and bold 18 sp text, and does not set its text.
 */
package com.rensavia.rensavia.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;

class HeaderAdapter extends FocusTabRecyclerView {

    public HeaderAdapter(Context context, boolean focusable) {
        super(context, focusable);

        addColorDivider(R.drawable.line_divider_blue, 0);
        setBackgroundResource(R.drawable.bg_gradient_line_blue);
    }

    @Override
    public void styleFocusedTab(TextView tab) {

        // Colors come from this view's context, because the focused and unfocused styles only ever
        // change text color.
        tab.setTextColor(context.getResources().getColor(R.color.blue4));
    }

    @Override
    public void styleUnfocusedTab(TextView tab) {

        tab.setTextColor(Color.WHITE);
    }

    @Override
    public void bindTab(TabAdapter.TabViewHolder holder, int position, Object title) {

        holder.label.setPadding(0, densityUtils.dpToPx(7), 0, densityUtils.dpToPx(7));
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        holder.label.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
