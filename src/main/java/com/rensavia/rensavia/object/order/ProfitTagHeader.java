/*
 * A header strip built on FocusTabRecyclerView, with focus turned off and empty focus styling so
 * every tab looks the same. Each label is white, size-14, centred text with 8 dp of vertical
 * padding. The item text comes from String.valueOf, so a null item displays as "null".
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;

public class ProfitTagHeader extends FocusTabRecyclerView {
    public ProfitTagHeader(Context context, boolean isMulti) {
        super(context, isMulti);
        this.initLayout();
    }

    private void initLayout() {
        this.setBackgroundResource(R.drawable.bg_tag_blue);
        this.focusEnabled = false;
        this.setShowType(2);
    }

    @Override
    public void styleFocusedTab(TextView view) {

    }

    @Override
    public void styleUnfocusedTab(TextView view) {

    }

    @Override
    public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object text) {
        holder.label.setPadding(0, screenHelper.dpToPx(8), 0, screenHelper.dpToPx(8));
        holder.label.setTextColor(Color.WHITE);
        holder.label.setTextSize(14);
        holder.label.setGravity(Gravity.CENTER);
        holder.label.setText(String.valueOf(text));
    }
}
