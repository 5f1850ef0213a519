/*
 * Implements the tab strip used by PoolLogView. Each tab is labeled from a PoolLogView.LogTab
 * item, the focused tab gets the page background, tag text color and bold type, and unfocused tabs
 * show plain white text with no background.
 */
package com.rensavia.rensavia.utils.stockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;

class RecordFilterBar extends FocusTabRecyclerView {
    public RecordFilterBar(Context context) {
        super(context, false);

        this.setBackgroundResource(R.color.bg_tag_FF);
    }

    @Override
    public void styleUnfocusedTab(TextView tab) {
        tab.setBackgroundResource(0);
        tab.setTextColor(Color.parseColor("#FFFFFFFF"));
        tab.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {

        holder.label.setPadding(0, screenUtil.heightToPx(7), 0, screenUtil.heightToPx(7));
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Items must be LogTab values, because this cast fails on any other type.
        holder.label.setText(((PoolLogView.LogTab)item).label);
    }

    @Override
    public void styleFocusedTab(TextView tab) {
        tab.setBackgroundResource(R.color.bg_page);
        tab.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
        tab.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
