/*
 * Tab row with a white button background, a divider between items and 5dp padded 14sp labels.
 * Unfocused tabs show white text on translucent black, and focused tabs reverse this.
 */
package com.rensavia.rensavia.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.ListDividerDecoration;

class SectionHeaderItem extends FocusTabRecyclerView {

    public SectionHeaderItem(Context context, boolean hasBorder) {
        super(context, hasBorder);

        // The divider decoration is added once, in the constructor, so every later item shares it.
        setBackgroundResource(R.drawable.bg_button_white);
        addItemDecoration(new ListDividerDecoration(context2, 0,
                R.drawable.line_divider));
    }

    @Override
    public void styleUnfocusedTab(TextView tabView) {
        // #30000000 is black with an alpha of 0x30 out of 0xFF, which is about 19% opaque.
        tabView.setBackgroundColor(Color.parseColor("#30000000"));
        tabView.setTextColor(Color.WHITE);
    }

    @Override
    public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {
        // Every label gets 5dp padding on all four sides, converted to pixels for the current
        // screen density.
        holder.label.setPadding(densityUtils.dpToPx(5.0F),
                densityUtils.dpToPx(5.0F), densityUtils.dpToPx(5.0F),
                densityUtils.dpToPx(5.0F));

        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    @Override
    public void styleFocusedTab(TextView tabView) {
        tabView.setBackgroundColor(Color.WHITE);
        // The focused tab takes its text colour from the bg_page resource, so the label shows in
        // the page colour on white.
        tabView.setTextColor(context2.getResources().getColor(R.color.bg_page));
    }
}
