/*
 * Lets a RecyclerView row be hidden without removing it from the adapter: the view is set to GONE
 * and its size to zero, and it is restored to full width and wrap-content height.
 */
package com.rensavia.rensavia.utils.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 縮放的holder
 */
public class CollapsibleViewHolder extends RecyclerView.ViewHolder {

    public CollapsibleViewHolder(View itemView) {
        super(itemView);
    }

    public void setItemVisible(boolean visible) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        // A view that is not yet attached may have no layout params. New ones are created and set
        // first, so the fields below have an object to change in place.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            itemView.setLayoutParams(params);
        }
        if (visible) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
            params.height = 0;
            params.width = 0;
        }
    }
}
