/*
 * Builds the research page views into the holder: a page background, an empty-state view and a
 * full-size list with 1dp dividers. Both views stay hidden until the response decides which one to
 * show.
 */
package com.rensavia.rensavia.object.research.vote;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;

import app.ui.DeviceUtils;

public class ResearchViewBuilder {
    void build(ResearchController.ResearchHolder holder) {
        holder.view.setBackgroundResource(R.color.bg_page);

        holder.emptyView = new EmptyStateBuilder().createEmptyView(holder.context,  holder.preferences);
        holder.emptyView.setVisibility(View.GONE);
        // Added before the list, so the list sits above it in the layout's drawing order.
        holder.view.addView(holder.emptyView);

        holder.listView = new ListView(holder.context);
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
        holder.listView.setDivider(new ColorDrawable(ContextCompat.getColor(holder.context, R.color.list_wire2)));
        holder.listView.setDividerHeight(DeviceUtils.dpToPx(1, holder.context));
        holder.view.addView(holder.listView, listViewParams);

        holder.listView.setVisibility(View.GONE);
    }
}
