/*
 * Base for horizontal tab bars that show a list as TextView tabs and highlight one focused index.
 * setItems stores the list and listener, builds a TouchGestureListener that turns touches into
 * focus changes and callbacks, and posts a TabAdapter. Each bind tags the label with its position
 * and asks the subclass to style it as focused or unfocused and to bind any extra content.
 * focusIndex is shared by binding and touch handling, and each focus change rebinds all tabs on
 * the next UI loop.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.TouchGestureListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.project.object.textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class FocusTabRecyclerView extends BaseRecyclerView {
    /**
     * Shared with subclasses, which may replace it; refreshAdapter and notifyDataChanged use
     * whatever it holds when they run.
     */
    protected RecyclerView.Adapter adapter;
    protected List<?> items;
    /**
     * Not checked against the item count; a value past the end leaves no tab styled as focused.
     */
    protected int focusIndex = 0;//首次选中的位置
    /**
     * 2 gives equal-width tabs; any other value keeps each tab's own width.
     */
    private int showType = 0;
    /**
     * When true, tabs are AutoResizeTextViews 80dp wide and full height; when false, they are
     * plain wrap-content TextViews.
     */
    protected boolean autoResize = true;
    public TouchGestureListener touchListener;
    public OnTabEventListener clickListener;
    /**
     * When false, touches still reach clickListener but do not move focusIndex.
     */
    public boolean focusEnabled = true;

    /**
     * Re-applies the current focus and fires the listener again, as a selection made from code.
     */
    public void reselectFocus() {
        selectTab(focusIndex);
    }

    public abstract void bindTab(TabAdapter.TabViewHolder holder, int position, Object item);

    public abstract void styleFocusedTab(TextView label);

    public void setItems(List<?> list, OnTabEventListener clickListener, int horizontalMargin) {
            this.items = list;
            this.clickListener = clickListener;
            // A new gesture listener is made only when a listener is given; with null, any earlier
            // touchListener stays in place. Holders read touchListener when they are created, so
            // it is set before the adapter builds any.
            if (null != clickListener)
                touchListener = new TouchGestureListener(context2, horizontalMargin) {
                    @Override
                    public void onGestureEvent(View v, MotionEvent event, int position) {
                        try {
                            // The plain tag holds the row position written in onBindViewHolder.
                            Integer myPosition = Integer.valueOf(v.getTag().toString());
                            if (focusEnabled)
                                setFocusIndex(myPosition);

                            // 读取当前的监听器，而不是创建时的参数
                            OnTabEventListener listener = FocusTabRecyclerView.this.clickListener;
                            if (null != listener) {
                                listener.onItemEvent((TextView) v, myPosition, event, position);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            // An empty or null list clears the adapter at once; otherwise the new adapter is
            // installed by a posted call.
            if (LearnerUtils.isEmptyValue(this.items)) {
                setAdapterKeepingPosition(null, true);
            } else {
                adapter = null;
                adapter = new TabAdapter();
                post(() -> refreshAdapter());
            }
    }

    private void refreshAdapter() {
        setAdapterKeepingPosition(adapter, true);
    }

    public void selectTab(int tabPosition) {
        setFocusIndex(tabPosition);
        // A call from code rather than a touch, so the listener gets a null label and event and -1
        // as eventPosition.
        if (null != clickListener) {
            clickListener.onItemEvent(null, tabPosition, null, -1);
        }
    }

    /**
     * Fills the bar with count dash labels; a count of 0 gives an empty list, which clears the
     * adapter.
     */
    public void fillPlaceholders(int count, OnTabEventListener clickListener) {
        List<String> placeholders = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            placeholders.add("—");
        }
        setItems(placeholders, clickListener, 0);
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
        // The rebind is posted, so styles change on the next UI loop, and each call queues its own
        // full refresh.
        post(new Runnable() {
            @Override
            public void run() {
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    protected int[] getPaddingMargin() {
        // Index 0 is left plus right padding; index 1 is top plus bottom padding.
        int[] paddingMargin = new int[]{
                getPaddingLeft() + getPaddingRight(),
                getPaddingTop() + getPaddingBottom()
        };
        return paddingMargin;
    }

    /**
     * set showType
     * 2:平分宽度
     *
     * @param showType
     */
    public void setShowType(int showType) {
        // Rebinds at once so the new width rule applies to existing tabs.
        this.showType = showType;
        if (null != adapter)
            adapter.notifyDataSetChanged();
    }

    public void setDataCount(int count) {
        // Placeholder tabs with no listener, so no new gesture listener is made.
        this.fillPlaceholders(count, null);
    }

    public abstract void styleUnfocusedTab(TextView label);

    public FocusTabRecyclerView(Context context) {
        super(context);
        initLayout();
    }

    public FocusTabRecyclerView(Context context, boolean autoResize) {
        super(context);
        this.autoResize = autoResize;
        initLayout();
    }

    public FocusTabRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        // The horizontal layout manager makes the list a tab bar; every constructor sets it.
        setLayoutManager(new BaseLinearLayoutManager(context2, LinearLayoutManager.HORIZONTAL, false));
    }

    public void notifyDataChanged() {
        if (null != adapter)
            adapter.notifyDataSetChanged();
    }

    public class TabAdapter extends RecyclerView.Adapter {
        protected RecyclerView.LayoutParams createItemLayoutParams() {
            // -1 is MATCH_PARENT, so auto-resize tabs fill the bar's height.
            return new RecyclerView.LayoutParams(autoResize ? helper2.dpToPx(80) : ViewGroup.LayoutParams.WRAP_CONTENT, autoResize ? -1 : ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TabViewHolder(autoResize ? new AutoResizeTextView(context2) : new TextView(context2));
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives zero rows.
            return LearnerUtils.isEmptyValue(items) ? 0 : items.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TabViewHolder h = (TabViewHolder) holder;
            // Equal width: with a measured width of 1000, 40px of horizontal padding and 4 items,
            // each tab gets (1000 - 40) / 4 = 240px.
            if (2 == showType) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) h.label.getLayoutParams();
                lp.width = (getMeasuredWidth() - getPaddingMargin()[0]) / items.size();
            }
            Object item = items.get(position);
            // The keyed tag carries this bar's own tag and the plain tag carries the position. The
            // gesture listener parses the plain tag, and holders are reused, so both are set on
            // every bind.
            h.label.setTag(R.id.tabbar_tag, getTag());
            h.label.setTag(position);
            if (focusIndex == position)
                styleFocusedTab(h.label);
            else
                styleUnfocusedTab(h.label);
            // Only String items get text here; other item types rely on bindTab.
            if (item instanceof String)
                h.label.setText((String) item);
            bindTab(h, position, item);
        }

        public class TabViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public TabViewHolder(@NonNull View itemView) {
                super(itemView);
                // itemView must be a TextView, or this cast throws.
                label = (TextView) itemView;
                label.setLayoutParams(createItemLayoutParams());
                label.setGravity(Gravity.CENTER);
                // Uses touchListener as it is when the holder is created; later changes to the
                // field do not reach existing holders.
                label.setOnTouchListener(touchListener);
            }
        }
    }


    public interface OnTabEventListener {
        /**
         * label and event are null and eventPosition is -1 when the call comes from selectTab.
         */
        void onItemEvent(TextView label, int position, MotionEvent event, int eventPosition);
    }
}
