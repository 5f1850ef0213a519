/*
 * Shows favourite groups as a horizontal tab bar that can be reordered by dragging, built on
 * FocusTabRecyclerView. setItems lets the base class store the list and listener, then swaps in
 * GroupListAdapter. GroupListAdapter renders each ItemGroupPool name and, while editable is true,
 * appends a delete image. Long-press drag works only in edit mode. Each move swaps the bound items
 * list and AppApplication.groupPoolList at the same indexes, so the two lists must hold the same
 * groups in the same order.
 */
package com.rensavia.rensavia.object.Favourite;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavouriteGroupListView extends FocusTabRecyclerView {
    /**
     * Read by the drag callback and by each bind, so a change only shows in the labels after the
     * next rebind.
     */
    private boolean editable = false;
    /**
     * Pixel size of the delete icon, set to 18dp in initLayout and used for both its width and
     * height.
     */
    private int imageSize;
    public ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            // 判断是否可以拖动，如果编辑状态就允许拖动
            return editable;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder
                target) {
            // A holder with no adapter position (-1) is mid-layout or removed, so the move is
            // refused rather than swapping with an invalid index.
            if (source.getAdapterPosition() == -1 || target.getAdapterPosition() == -1)
                return false;
            // 拖动过程中修改数据列表的位置，保持列表位置和 item 位置一致跟着变化
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                // Both lists are swapped with the same indexes, which keeps each one in the
                // on-screen order.
                Collections.swap(items,
                        source.getAdapterPosition(),
                        target.getAdapterPosition());
                Collections.swap(AppApplication.groupPoolList,
                        source.getAdapterPosition(),
                        target.getAdapterPosition());
            }
            //拖动后重新定位focusIndex
            focusIndex = focusIndex == source.getAdapterPosition() ? target.getAdapterPosition() :
                    focusIndex == target.getAdapterPosition() ? source.getAdapterPosition() : focusIndex;

            // Before this, focusIndex was made to follow the dragged tab: with focus 2, a drag
            // from 2 to 3 makes it 3, and a drag from 3 to 2 makes it 3 as well. Only the moved
            // row is reported here, so the position tags that touches read stay stale until
            // clearView rebinds all rows.
            adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

            return true;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Dragging is allowed left and right; the swipe flags are 0, so no swipe starts and
            // onSwiped stays empty.
            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs when a drag ends; a full rebind refreshes each label's position tag and focus
            // style after the swaps.
            if (null != adapter)adapter.notifyDataSetChanged();
        }
    });

    public FavouriteGroupListView(Context context) {
        // false turns autoResize off, so tabs are plain TextViews sized to their content.
        super(context, false);
        initLayout();
    }

    private void initLayout() {
        // Icon size is set before any bind reads it; attaching the touch helper below is what
        // enables drag reordering.
        imageSize = helper2.dpToPx(18);
        // bind itemTouchHelper
        touchHelper.attachToRecyclerView(this);
        setBackgroundColor(Color.parseColor("#212121"));
    }

    @Override
    public void styleUnfocusedTab(TextView label) {
        // Unfocused tabs lose the underline background and use grey text.
        label.setBackgroundResource(0);
        label.setTextColor(Color.parseColor("#FF6A6A6A"));
    }

    @Override
    public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {

    }

    @Override
    public void setItems(List<?> list, OnTabEventListener clickListener, int horizontalMargin) {
        // The base call stores the list and listener and posts a refresh for a plain TabAdapter.
        // That posted refresh reads the adapter field when it runs, so it installs the
        // GroupListAdapter assigned below.
        super.setItems(list, clickListener, horizontalMargin);
        // Taps no longer move the focus highlight; focus then changes only through setFocusIndex,
        // selectTab or a drag.
        focusEnabled = false;
        // An empty or null list returns without installing GroupListAdapter.
        if (LearnerUtils.isEmptyValue(items)) {
            return;
        }

        adapter = null;
        adapter = new GroupListAdapter();
        setAdapterKeepingPosition(adapter, true, false);
    }

    @Override
    public void styleFocusedTab(TextView label) {
        // Focused tabs get the underline drawable and white text.
        label.setBackgroundResource(R.drawable.bg_tag_under_line);
        label.setTextColor(Color.WHITE);
    }


    public int getImageSize() {
        return imageSize;
    }

    /**
     * Scrolls the bar so the tab at index is shown; an index outside the items is ignored.
     */
    public void scrollToTab(int index) {
        scrollToPosition(index);
    }

    /**
     * Same as scrollToTab.
     */
    public void scrollToIndex(int index) {
        scrollToTab(index);
    }

    /**
     * Wraps each name in a new ItemGroupPool with only groupName set, in input order. A null or
     * empty input gives an empty list, and the result is not bound to the view.
     */
    public List<ItemGroupPool> createPools(List<String> groupNameList) {
        List<ItemGroupPool> lstGroup = new ArrayList<>();
        if (!LearnerUtils.isEmptyValue(groupNameList)) {
            for (int i = 0; i < groupNameList.size(); i++) {
                ItemGroupPool itemGroupPool = new ItemGroupPool();
                itemGroupPool.groupName = groupNameList.get(i);
                lstGroup.add(itemGroupPool);
            }
        }
        return lstGroup;
    }

    public void renameGroup(int groupIndex, String groupName) {
        // Does nothing when items is empty or the index is at or past its end; otherwise it
        // renames the group in place and rebinds every tab.
        if (!LearnerUtils.isEmptyValue(items) && items.size() > groupIndex) {
            ((ItemGroupPool) items.get(groupIndex)).groupName = groupName;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only stores the flag: the drag permission applies on the next long press, but labels change
     * only on the next rebind.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private class GroupListAdapter extends TabAdapter {

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The base bind sets the position tag and the focus style; its text step is skipped
            // because these items are ItemGroupPool, not String.
            super.onBindViewHolder(holder, position);
            TabAdapter.TabViewHolder h = (TabAdapter.TabViewHolder) holder;
            ItemGroupPool group = (ItemGroupPool) items.get(position);

            // Replaces the base layout params so each tab is as wide as its text and as tall as
            // the bar.
            h.label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            h.label.setPadding(helper2.dpToPx(20), 0, helper2.dpToPx(20), 0);

            h.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // In edit mode the name is HTML-escaped before the image tag is appended, so a name
            // containing < or & shows literally instead of being read as markup. Outside edit mode
            // the raw name is shown.
            h.label.setText(editable ? Html.fromHtml(TextUtils.htmlEncode(group.groupName) + HtmlUtils.imageTag(R.mipmap.btn_del),
                    HtmlUtils.imageGetter(context2,
                            helper2.dpToPx(5), 0,
                            helper2.dpToPx(5) + imageSize, imageSize),
                    null) : group.groupName);

        }
    }
}
