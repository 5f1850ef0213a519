/*
 * Shows favourite stock groups in a RecyclerView whose rows are group headers, stock rows in one
 * of four display modes, or trading-pause cards, and keeps them current from a MarketDataHub.
 * refreshData takes a list of ItemGroupPool, optionally deep-copies it and sorts the first group's
 * stocks by live rate, then hands the result to PoolAdapter, which flattens the groups into one
 * items list with a parallel groupIndexes list. Stock binds in modes 1 to 4 register the adapter
 * and row position with the hub and read its cached quote and chart data. In mode 4, partial
 * payload updates (live data objects or a "clear" string) redraw only the charts. In edit mode,
 * headers can be renamed or deleted and rows deleted or dragged; a drop writes the first shown
 * group back into AppApplication.groupPoolList.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.object.IndustryView;
import com.rensavia.rensavia.object.ShowTabBar;
import com.rensavia.rensavia.object.SignView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.common.BatteryView;
import com.rensavia.rensavia.object.common.StopWatchView;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.object.pool.PoolManager;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.FuturesView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.TradingSession;
import com.talrevex.graphview.CrossLayoutManager;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.chart3.PercentBarGraph;
import com.talrevex.graphview.k_line.KLineView;
import com.talrevex.graphview.chart.trend.TrendView;
import com.talrevex.graphview.list.TransactionListView;
import com.talrevex.graphview.trend.TradeVolumeGraph;
import com.project.object.textview.AutoResizeTextView;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiRecyclerView extends FavouriteListView implements TradingSession {

    // Adapters and Socket
    public PoolAdapter adapter;
    /**
     * Source of live quotes, chart data and adapter registration; while it is null, stock rows
     * show only names and codes, and sorting falls back to stock numbers.
     */
    private MarketDataHub socketManager;
    /**
     * Drag-only touch helper; it is started by hand from a row's long-press in edit mode, not by
     * the helper's own long-press detection.
     */
    ItemTouchHelper dragHelper;

    // View types
    private int groupViewType = 123456789;
    private int stockViewType = 987654321;
    private int stockDataViewType = 0;
    /**
     * Output pattern used to re-format the pause and resume times parsed in the pause-row bind.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    // Data
    private List<ItemGroupPool> sourcePools;
    /**
     * Rows the adapter flattens: either the same list object as sourcePools, its sorted deep copy,
     * or, after a drag, the groups rebuilt by collectGroups.
     */
    private List<ItemGroupPool> displayPools;
    /**
     * Gson deep copy of the input, so sorting its stocks never reorders the caller's lists.
     */
    private List<ItemGroupPool> sortedPools;
    /**
     * Adapter positions collected from non-touch chart events; the next touch event sends each one
     * a "clear" payload and empties the list.
     */
    private List<Integer> pendingClearIndices = new ArrayList<>();

    // Functions
    private PoolManager noticeTag;
    /**
     * When true, rebuildItems puts a header row before each group's stocks; when false, all groups
     * are flattened into bare stock rows.
     */
    private boolean groupMode = false;
    /**
     * When false, a stock click also passes the index and the JSON list of its group's stocks to
     * the detail screen.
     */
    private boolean singleStock = true;

    // Misc
    private String sortType = " ";
    /**
     * Stock numbers that get a red dot (multiPool) or a green dot (emptyPool) after their name;
     * multiPool is checked first, so a number in both lists shows red.
     */
    private List<String> multiPool = new CopyOnWriteArrayList<>();
    private List<String> emptyPool = new CopyOnWriteArrayList<>();

    /**
     * Inflation constructor; it keeps the default modes, so there are no headers and single-stock
     * clicks.
     */
    public MultiRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Programmatic constructor that sets both mode flags before running the same setup as
     * inflation.
     */
    public MultiRecyclerView(Context context, boolean groupMode, boolean singleStock) {
        super(context);
        this.groupMode = groupMode;
        this.singleStock = singleStock;
        initView();
    }

    private void initExtras() {
    }

    /**
     * Builds the ItemTouchHelper that reorders rows in edit mode and attaches it to recyclerView.
     */
    private void initDragHelper() {
        dragHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewholder) {
                // Drag is allowed in all four directions and the swipe flags are 0, so onSwiped is
                // not triggered.
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // In a grid, a drag can jump several cells, so the item is bubbled one step at a
                // time; moving from 1 to 4 swaps (1,2), (2,3), (3,4), which leaves the dragged
                // item at 4 and shifts the old 2 to 4 back by one.
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {

                    int startPosition = viewHolder.getAdapterPosition();
                    int endPosition = target.getAdapterPosition();

                    if (startPosition < endPosition) {

                        while (startPosition < endPosition) {
                            Collections.swap(adapter.items, startPosition, startPosition + 1);
                            startPosition++;
                        }

                    } else if (startPosition > endPosition) {

                        while (startPosition > endPosition) {
                            Collections.swap(adapter.items, startPosition, startPosition - 1);
                            startPosition--;
                        }

                    }
                } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    // In a linear list, the two positions are swapped directly.
                    Collections.swap(adapter.items, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                }
                // The holders' positions are read again here, after the swap; notifyItemMoved
                // moves the views without rebinding them.
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                // Rebuilds the group lists from the new flat order so displayPools matches what is
                // on screen while the drag continues.
                displayPools = adapter.collectGroups();
                return true;

            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Turned off so a long-press cannot start a drag outside edit mode; onLongClick
                // starts it only while editing.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            // Runs when the drop ends; displayPools[0] replaces every entry in the global group
            // list whose groupName matches, then reload rebuilds items and groupIndexes so row
            // positions used by later clicks match the new order.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                for (int i = 0; i < AppApplication.groupPoolList.size(); i++) {
                    if (AppApplication.groupPoolList.get(i).groupName.equals(displayPools.get(0).groupName)) {
                        AppApplication.groupPoolList.set(i, displayPools.get(0));
                    }
                }

                if (adapter != null) {
                    adapter.reload();
                }
            }
        });
        dragHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Does nothing while editing, so live updates cannot reorder rows under the user; with a sort
     * active, rates may have changed, so the whole list is re-sorted; otherwise the rows are only
     * redrawn.
     */
    private void refreshList() {
        if (!editingmode) {
            if (adapter != null) {
                if (!" ".equals(sortType)) {
                    refreshData(sourcePools, false);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the new sort and rebuilds from sourcePools, the unsorted input, instead of from the
     * rows already shown.
     */
    public void applySortType(String type) {
        setSortType(type);
        setListData(sourcePools);
    }

    /**
     * spanCount selects the row layouts, the StockHolder view wiring and the layout manager;
     * holders built for the previous mode cannot be reused.
     */
    public void setDisplayMode(int MODE_NAME) {
        spanCount = MODE_NAME;
        if (!editingmode) {
            // setList true puts the adapter on recyclerView again, which drops the cached holders
            // so onCreateViewHolder rebuilds them for the new spanCount.
            refreshData(sourcePools, true);
        } else {
            // While editing, the data is not re-sorted; detaching and reattaching the adapter
            // alone forces new holders, keeping the edited order.
            if(adapter == null) {
                adapter = new PoolAdapter(displayPools);
            }
            recyclerView.setAdapter(null);
            adapter.reload();
            recyclerView.setAdapter(adapter);
        }
        // Only mode 2 uses gridLayoutManager, where the span lookup from rebuildItems makes
        // headers fill a row; every other mode uses crossLayoutManager, which the chart touch
        // listener later relies on.
        recyclerView.setLayoutManager(spanCount == 2 ? gridLayoutManager : crossLayoutManager);
    }

    /**
     * Flips edit mode and rebinds every row, because delete buttons, industry enabling and the
     * click actions all read editingmode at bind time; it returns the new state.
     */
    public boolean toggleEditMode() {
        editingmode = !editingmode;
        if (adapter != null) {
            adapter.reload();
        }
        return editingmode;
    }

    /**
     * Sets both lists to the given one, then, if a sort is active, replaces displayPools with a
     * sorted deep copy; finally it rebinds the adapter and switches between the list and the empty
     * placeholder.
     */
    public void refreshData(List<ItemGroupPool> poolList, boolean setList) {
        sourcePools = poolList;
        displayPools = poolList;

        if (socketManager != null) {
            // Clears what the hub has recorded before the rebinds below register each row again at
            // its current position.
            socketManager.clearCalls();
        }

        if (!" ".equals(sortType)) {
            // The Gson round-trip makes an independent copy, so sorting it leaves poolList, kept
            // as sourcePools, in its original order.
            sortedPools = new Gson().fromJson(new Gson().toJson(poolList), new TypeToken<ArrayList<ItemGroupPool>>() {
            }.getType());

            // With "⬇" the multiplier is 1 and the comparator below puts higher rates first; any
            // other sort value gives -1 and lower rates first.
            final int multipleAssc = "⬇".equals(sortType) ? 1 : -1;

            try {
                // Only the first group's stocks are sorted; the other groups keep their order.
                for (StockItem item : sortedPools.get(0).stocks) {
                    Collections.sort(sortedPools.get(0).stocks, new Comparator<StockItem>() {
                        @Override
                        public int compare(StockItem lhs, StockItem rhs) {
                            // Each comparison reads the current quote of both stocks from the hub;
                            // a lookup that throws leaves that side null, which sends the pair to
                            // the stock-number fallback.
                            ItemSocket socketLhs = null;
                            ItemSocket socketRhs = null;
                            if (socketManager != null) {
                                try {
                                    socketLhs = socketManager.getSocket(lhs.stockNo);
                                } catch (Exception e) {
                                }
                                try {
                                    socketRhs = socketManager.getSocket(rhs.stockNo);
                                } catch (Exception e) {
                                }
                            }
                            try {
                                if (socketLhs != null && socketRhs != null) {
                                    // Rates are first compared as strings, so equal text skips the
                                    // numeric step; e.g. with "⬇", lhs "1.5" and rhs "-0.3" give
                                    // Float(-0.3).compareTo(1.5) = -1, times 1, so lhs comes
                                    // first.
                                    if (!socketLhs.rate.equals(socketRhs.rate)) {
                                        int mResult = Float.valueOf(socketRhs.rate).compareTo(Float.valueOf(socketLhs.rate)) * multipleAssc;

                                        return mResult;
                                    }
                                }
                            } catch (Exception e) {

                            }
                            // Ties, missing quotes and unparsable rates order the stocks by stock
                            // number as text.
                            return lhs.stockNo.compareTo(rhs.stockNo);
                        }
                    });
                }
            } catch (Exception e) {
                // A failure while sorting is printed; the copy, in whatever order it reached, is
                // still shown.
                e.printStackTrace();
            }

            displayPools = sortedPools;
        }

        // The first call creates the adapter; its constructor also assigns displayPools, which is
        // already the list chosen above.
        if (adapter == null) {
            adapter = new PoolAdapter(displayPools);
            adapter.reload();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.reload();
            // Only setDisplayMode passes true, so its mode change gets freshly created holders;
            // plain data updates keep the current ones.
            if (setList) {
                recyclerView.setAdapter(adapter);
            }
        }

        // Emptiness is judged by the first group alone: a null or empty list, or a first group
        // with no stocks, shows the placeholder.
        ItemGroupPool group_ = (displayPools != null && displayPools.size() > 0) ? displayPools.get(0) : null;

        if (displayPools == null || displayPools.size() <= 0 || group_ == null || group_.stocks.size() <= 0) {
            // The scrollView from the parent view serves as the empty-state view, shown in place
            // of the list.
            recyclerView.setVisibility(GONE);
            scrollView.setVisibility(VISIBLE);
        } else {
            recyclerView.setVisibility(VISIBLE);
            scrollView.setVisibility(GONE);
        }

    }

    /**
     * Casts the current layout manager to LinearLayoutManager, so it needs one of that type
     * (GridLayoutManager is a subclass) and makes the list fill from the bottom.
     */
    public void setReverseStack() {
        if (recyclerView != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).setReverseLayout(true);
            ((LinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(true);
        }
    }

    public boolean getEditMode() {
        return editingmode;
    }

    /**
     * Replaces the green-dot list; rows pick it up the next time they are bound.
     */
    public void setEmptyPool(List<String> pool) {
        emptyPool = pool;
    }

    /**
     * Synchronized on this view; it wraps one group in a new list and runs the normal refresh path
     * with setList false.
     */
    public synchronized void setGroupItem(ItemGroupPool item) {
        List<ItemGroupPool> list = new ArrayList<ItemGroupPool>();
        list.add(item);
        setListData(list);
    }

    public void setListData(List<ItemGroupPool> groupList) {
        refreshData(groupList, false);
    }

    public void setMultiPool(List<String> pool) {
        multiPool = pool;
    }

    public void setNoticeTag(PoolManager tag) {
        noticeTag = tag;
    }

    public void setSingleStock(boolean mode) {
        singleStock = mode;
    }

    /**
     * A null hub is stored without redrawing; a non-null one triggers a full rebind so every stock
     * row registers with it and reads its quotes.
     */
    public void setSocket(MarketDataHub manager) {
        this.socketManager = manager;
        if (manager == null) {
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSortType(String type) {
        sortType = type;
    }

    // CUSTOM -----------------------------------------------------------------------------------------CUSTOM

    // Collects touched rows while a chart is dragged and clears their frames on release
    OnTouchEventListener touchListener = new OnTouchEventListener() {
        // A touch event (isTouch true) first re-enables scrolling on the layout manager as a
        // CrossLayoutManager; these listeners are attached only by mode-4 holders, and
        // setDisplayMode gives that mode the cross layout.
        @Override
        public void onEvent(boolean isTouch, int index, MotionEvent event) {
            if (isTouch) {
                CrossLayoutManager layoutManager = ((CrossLayoutManager) recyclerView.getLayoutManager());
                layoutManager.setScrollEnabled(true);
            }

            if (adapter != null) {
                if (isTouch) {
                    // When nothing is pending, the touch ends here, after scrolling is re-enabled.
                    if (pendingClearIndices.size() == 0) {
                        return;
                    }
                    for (int i = 0; i < pendingClearIndices.size(); i++) {
                        // The "clear" payload reaches the partial bind, whose String case hides
                        // that row's list-chart frame without a full rebind; e.g. pending [2, 5]
                        // sends two payloads, then the list is emptied.
                        adapter.notifyItemChanged(pendingClearIndices.get(i), "clear");
                    }
                    pendingClearIndices.clear();
                } else {
                    // A non-touch event records its row so the next touch clears it; index -1 is
                    // not recorded.
                    if (index != -1) {
                        pendingClearIndices.add(index);
                    }
                }
            }
        }
    };

    /**
     * Casts context to Activity and posts refreshList to its UI thread, so a data thread can ask
     * for a redraw; the context must be an Activity.
     */
    public void refreshOnUiThread() {
        ((Activity) context).runOnUiThread(() -> refreshList());
    }

    /**
     * index is a position in displayPools, which the header delete gets from groupIndexes; reload
     * then rebuilds the flat rows.
     */
    public void removeGroup(int index) {
        displayPools.remove(index);
        adapter.reload();
    }

    /**
     * index is used as a position in the first group's stock list; the row click passes the row's
     * adapter position.
     */
    public void removeStock(int index) {
        displayPools.get(0).stocks.remove(index);
        adapter.reload();
    }

    /**
     * initViews runs before initDragHelper, which attaches the helper to recyclerView; initExtras
     * runs last.
     */
    public void initView() {
        initViews();
        initDragHelper();
        initExtras();
    }

    /**
     * Flattens displayPools into header, stock and pause rows, creates the holder for each row
     * type and current spanCount, binds quotes and charts, and handles rename, delete, drag start
     * and navigation clicks.
     */
    public class PoolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The flat row list in display order, holding ItemGroupPool headers and StockItem rows;
         * reload rebuilds it from displayPools.
         */
        private List<Object> items = new ArrayList<>();
        // Per item: the group index for group headers, the position of the owning header for stocks
        private List<Integer> groupIndexes = new ArrayList<>();

        /**
         * Image getters for the inline red and green dot; the larger one is used in stock-name
         * text, the smaller one in the mode-3 stock-code text.
         */
        private Html.ImageGetter nameImageGetter = HtmlUtils.imageGetter(context, helper.toPx(7.0F), 0, helper.toPx(14.0F), helper.toPx(23.0F));
        private Html.ImageGetter pointImageGetter = HtmlUtils.imageGetter(context, helper.toPx(5.0F), 0, helper.toPx(10.0F), helper.toPx(15.0F));

        /**
         * Stores the list in the outer displayPools field; the adapter reads that shared field, so
         * later assignments to it change what reload shows.
         */
        public PoolAdapter(List<ItemGroupPool> poolList) {
            displayPools = poolList;
        }

        /**
         * Rebuilds items and groupIndexes from displayPools, then rebinds every row; each change
         * to displayPools must be followed by this.
         */
        public void reload() {
            rebuildItems();
            notifyDataSetChanged();
        }

        /**
         * Walks the flat rows in their current (dragged) order: a header starts a new group and
         * the stocks after it are appended to that group.
         */
        public List<ItemGroupPool> collectGroups() {
            List<ItemGroupPool> groups = new ArrayList<>();
            ItemGroupPool currentGroup = null;

            for (Object item : items) {
                if (item instanceof ItemGroupPool) {
                    currentGroup = (ItemGroupPool) item;
                    // The header is the same object as in displayPools, so its stock list is
                    // emptied in place and refilled in the new on-screen order.
                    currentGroup.stocks.clear();
                    groups.add(currentGroup);
                } else if (item instanceof StockItem) {
                    // Stocks before any header occur only outside group mode; they go into a new
                    // group carrying the first shown group's name, which clearView then matches in
                    // the global list.
                    if (currentGroup == null) {
                        currentGroup = new ItemGroupPool();
                        currentGroup.groupName = displayPools.get(0).groupName;
                        groups.add(currentGroup);
                    }
                    currentGroup.stocks.add((StockItem) item);
                }
            }

            return groups;
        }

        /**
         * With groups A (a1, a2) and B (b1) in group mode, items become [A, a1, a2, B, b1] and
         * groupIndexes [0, 0, 0, 1, 3]; outside group mode, items are [a1, a2, b1] and
         * groupIndexes [0, 0, 0].
         */
        public void rebuildItems() {
            items.clear();
            groupIndexes.clear();

            // Starts at -1 so the first header added gets index 0.
            int groupIndex = -1;
            int groupPosition = 0;

            for (ItemGroupPool group : displayPools) {
                if (group != null) {
                    if (groupMode) {
                        groupPosition = items.size();
                        groupIndexes.add(++groupIndex);
                        items.add(group);
                    }

                    int count = group.stocks.size();
                    for (StockItem stockItem : group.stocks) {
                        groupIndexes.add(groupPosition);
                        items.add(stockItem);
                    }
                }
            }

            // Resets the parent view's sort lock after each rebuild.
            sortLocked = false;
            // In the two-column grid, a header takes 2 spans (a full row) and a stock takes 1; the
            // lookup reads items, so it must be replaced whenever items changes.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // group headers take the whole row
                    if (items.get(position) instanceof ItemGroupPool) {
                        return 2;
                    }
                    return 1;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports no rows when there are no groups, even if items still holds rows from an
            // earlier rebuild.
            return (displayPools == null || displayPools.size() == 0) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Headers map to groupViewType, ItemStockData with non-empty information to the pause
            // view type, and everything else to the stock view type.
            Object o = items.get(position);
            if (o instanceof ItemGroupPool) {
                return groupViewType;
            } else if (o instanceof ItemStockData && !LearnerUtils.isEmptyValue(((ItemStockData) o).information)) {
                return stockDataViewType;
            } else {
                return stockViewType;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == groupViewType) {
                // Inflated without a parent, so the layout's root layout parameters are not
                // applied from XML.
                View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_item, null);
                viewHolder = new GroupHolder(layoutView);
            } else if (viewType == stockDataViewType) {
                // Pause cards are built in code from a bare LinearLayout; see PausedHolder.
                viewHolder = new PausedHolder(new LinearLayout(context));
            } else {
                // Layout choice follows spanCount, plus the parent view's scrolling flag in mode
                // 1; the StockHolder constructor reads the same spanCount to find its views, so
                // both must agree.
                if (spanCount == 1) {
                    if (scrolling) {
                        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_awp_list_view, null);
                        viewHolder = new StockHolder(layoutView);
                    } else {
                        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_list_view, null);
                        viewHolder = new StockHolder(layoutView);
                    }
                } else if (spanCount == 2) {
                    View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_grid_view, null);
                    viewHolder = new StockHolder(layoutView);
                } else if (spanCount == 3) {
                    View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_show_item, null);
                    viewHolder = new StockHolder(layoutView);
                } else if (spanCount == 4) {
                    View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_four_view, null);
                    viewHolder = new StockHolder(layoutView);
                } else {
                    View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_list_view, null);
                    viewHolder = new StockHolder(layoutView);
                }
            }
            return viewHolder;
        }

        /**
         * Handles partial updates only in mode 4 and only when payloads are present; every other
         * case goes to super, which runs the full bind below.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            if(spanCount == 4) {
                if (!payloads.isEmpty()) {
                    ItemStockData item = (ItemStockData) items.get(position);
                    StockHolder stockHolder = (StockHolder) holder;

                    // Holders are reused at different positions, so the list chart is told its
                    // current row before any payload is applied.
                    stockHolder.listChart.setPosition(position);

                    if (socketManager != null) {
                        for (int i = 0; i < payloads.size(); i++) {
                            // Payloads are dispatched by simple class name; unknown types fall
                            // through, and the whole loop is skipped when there is no hub.
                            String type = payloads.get(i).getClass().getSimpleName();

                            switch (type) {
                                case "ItemSocket":

                                    ItemSocket socket = (ItemSocket) payloads.get(i);

                                    if (socket != null) {

                                        // The reference, max and min prices are strings parsed to
                                        // floats for the chart ranges; a parse failure skips the
                                        // remaining range updates in this block.
                                        try {
                                            if (socket != null) {
                                                stockHolder.priceLadder.setOpenPrice(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                            }
                                            if (stockHolder.trendChart != null) {
                                                stockHolder.trendChart.updateViewport(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                            }
                                            if (stockHolder.klineChart != null) {
                                                stockHolder.klineChart.setOpenPrice(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                            }
                                        } catch (Exception e) {

                                        }

                                        if (stockHolder.price != null) {
                                            // Shows the price with the change after it in three
                                            // steps of smaller text.
                                            stockHolder.price.setText(Html.fromHtml(socket.stockPrice + "  <small><small><small>" + socket.diffPrice + "</small></small></small>"));
                                        }


                                        // resBG 1 colours the price red, 2 green and any other
                                        // value white.
                                        if (socket.resBG == 1) {
                                            stockHolder.price.setTextColor(ContextCompat.getColor(context, R.color.red));
                                        } else if (socket.resBG == 2) {
                                            stockHolder.price.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                        } else {
                                            stockHolder.price.setTextColor(ContextCompat.getColor(context, R.color.white));
                                        }

                                        // The black cell is the default; when both bull and bear
                                        // prices are non-zero and the current price equals one of
                                        // them, the cell turns red (sell) or green (buy) with
                                        // white text; an unparsable price keeps the default.
                                        try {
                                            stockHolder.price.setBackgroundResource(R.drawable.bg_round_cell_black);
                                            if (!(socket.bullBearBuy == 0 || socket.bullBearSell == 0)) {
                                                if (Float.valueOf(socket.price).floatValue() == socket.bullBearSell) {
                                                    stockHolder.price.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                                    stockHolder.price.setTextColor(Color.WHITE);
                                                } else if (Float.valueOf(socket.price).floatValue() == socket.bullBearBuy) {
                                                    stockHolder.price.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                                    stockHolder.price.setTextColor(Color.WHITE);
                                                }
                                            }
                                        } catch (Exception e) {

                                        }


                                        // The row's root view is tagged with the stock number from
                                        // the quote.
                                        stockHolder.itemView.setTag(socket.stockNum);

                                        // A price of 0 hides the trend, K-line, list and depth
                                        // charts and keeps only the price ladder visible.
                                        if (Float.valueOf(socket.price).floatValue() == 0) {
                                            stockHolder.trendChart.setVisibility(View.INVISIBLE);
                                            stockHolder.klineChart.setVisibility(View.INVISIBLE);
                                            stockHolder.listChart.setVisibility(View.INVISIBLE);
                                            stockHolder.depthChart.setVisibility(View.INVISIBLE);
                                            stockHolder.priceLadder.setVisibility(View.VISIBLE);
                                        } else {
                                            stockHolder.trendChart.setVisibility(View.VISIBLE);
                                            stockHolder.klineChart.setVisibility(View.VISIBLE);
                                            stockHolder.listChart.setVisibility(View.VISIBLE);
                                            stockHolder.depthChart.setVisibility(View.VISIBLE);
                                            stockHolder.priceLadder.setVisibility(View.VISIBLE);

                                            stockHolder.listChart.setReference(socket.reference);

                                        }
                                    }

                                    // The depth chart's reference price is set in a separate try
                                    // block, so a null quote or a bad number leaves the chart's
                                    // previous reference.
                                    try {
                                        stockHolder.depthChart.setPriceStock(Float.valueOf(socket.reference));
                                    } catch (Exception e) {

                                    }

                                    break;
                                case "ItemOwlData":
                                    ItemOwlData itemData = (ItemOwlData) payloads.get(i);
                                    // Chart data with at least one point feeds both the trend and
                                    // K-line charts; null or empty data clears both.
                                    if (itemData != null && itemData.getCount() > 0) {
                                        stockHolder.trendChart.setItemOwlData(itemData);
                                        stockHolder.klineChart.setItemOwlData(itemData);
                                    } else {
                                        stockHolder.trendChart.clearData();
                                        stockHolder.klineChart.clearDraw();
                                    }
                                    break;
                                case "ItemPriceDepth":
                                    ItemPriceDepth depthData = (ItemPriceDepth) payloads.get(i);
                                    // Order-book data fills the depth chart and price ladder from
                                    // the same buy and sell price and amount lists; null clears
                                    // both.
                                    if (depthData != null) {

                                        stockHolder.depthChart.setVisibility(View.VISIBLE);
                                        stockHolder.priceLadder.setVisibility(View.VISIBLE);

                                        stockHolder.depthChart.setData(depthData.pricesBuy, depthData.amountsBuy, depthData.pricesSell, depthData.amountsSell);
                                        stockHolder.priceLadder.setAmountLists(depthData.pricesBuy, depthData.amountsBuy, depthData.pricesSell, depthData.amountsSell);
                                    } else {
                                        stockHolder.depthChart.clearDraw();
                                        stockHolder.priceLadder.clearDraw();
                                    }
                                    break;
                                case "ItemPriceMatch":
                                    ItemPriceMatch itemPriceMatch = (ItemPriceMatch) payloads.get(i);
                                    // Trade-match data refills the list chart; null hides it but
                                    // keeps its space.
                                    if (itemPriceMatch != null) {
                                        stockHolder.listChart.setItemData(itemPriceMatch);
                                        stockHolder.listChart.setVisibility(View.GONE);
                                        stockHolder.listChart.setVisibility(View.VISIBLE);
                                    } else {
                                        stockHolder.listChart.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                                case "String":
                                    String txt = (String) payloads.get(i);
                                    // "clear" is the payload sent by the chart touch listener; it
                                    // hides the list chart's frame.
                                    if ("clear".equals(txt)) {
                                        if (stockHolder.listChart != null) {
                                            stockHolder.listChart.hideFrame();
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    // Returning here skips the full bind, so a live update does not reset the
                    // charts or click listeners of the row.
                    return;
                }
            }
            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * Full bind: the row type is chosen by holder class, and a stock row's content by
         * spanCount.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GroupHolder) {
                GroupHolder itemHolder = (GroupHolder) holder;
                ItemGroupPool item = (ItemGroupPool) items.get(position);

                // The row is tagged with its position, and the name view and delete button with
                // the holder itself.
                itemHolder.itemView.setTag(position);
                itemHolder.textView.setTag(itemHolder);
                itemHolder.deleteButton.setTag(itemHolder);

                itemHolder.textView.setText(item.groupName);

                // A header with no name gets a transparent background.
                if(item.groupName == null) {
                    itemHolder.layoutView.setBackgroundColor(Color.TRANSPARENT);
                }

                // Tapping a header only does something in edit mode, where it opens an input
                // dialog filled with the current name.
                itemHolder.itemView.setOnClickListener(new ThrottledClickListener(1500) {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (!editingmode) return;

                        new DialogHelper().showInputLimited(context, context.getString(R.string.alert_button_ok), new DialogHelper.InputCallback() {
                            @Override
                            public void onInput(Dialog dialog, String value) {
                                dialog.cancel();

                                // Blank input, after trimming, is refused with a notice and the
                                // name stays unchanged.
                                if ("".equals(value.trim())) {
                                    new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "群組名稱不得為空 !");
                                    return;
                                }

                                // The trimmed input is compared with every shown group's name; a
                                // match is refused, otherwise the value is stored as typed on the
                                // header object and shown at once.
                                Boolean isDuplicate = false;
                                if (displayPools != null) {
                                    for (int i = 0; i < displayPools.size(); i++) {
                                        if (displayPools.get(i).groupName.equals(value.trim())) {
                                            isDuplicate = true;
                                        }
                                    }
                                }

                                if (isDuplicate) {
                                    new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "已經有相同群組名稱 !");
                                    return;
                                }

                                ((ItemGroupPool) items.get(position)).groupName = value;
                                itemHolder.textView.setText(value);
                            }
                        }, context.getString(R.string.alert_button_cancel), null, "修改群組名稱", "請輸入群組名稱", itemHolder.textView.getText().toString(), LearnerUtils.defaultPageSize);
                    }
                });

                // After confirmation, groupIndexes at a header's position gives its index in
                // displayPools, which removeGroup deletes before the rows are rebuilt.
                itemHolder.deleteButton.setOnClickListener(new ThrottledClickListener(1500) {
                    @Override
                    public void onDebouncedClick(View v) {
                        new DialogHelper()
                            .showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                                @Override
                                public void onPressed(Dialog dialog) {
                                    dialog.dismiss();
                                    removeGroup(groupIndexes.get(position));
                                }
                            }, context.getString(R.string.alert_button_cancel), null, "是否確定刪除此群組 ?");
                    }
                });

                // The delete button is shown only in edit mode; toggleEditMode rebinds every row
                // so this stays in step.
                if (editingmode) {
                    itemHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.deleteButton.setVisibility(View.GONE);
                }
            } else if (holder instanceof StockHolder) {
                StockHolder itemHolder = (StockHolder) holder;
                StockItem item = (StockItem) items.get(position);

                // Dot image HTML added after the name; it is empty when the stock is in neither
                // list.
                String pointImage_HTML = "";
                if(multiPool.contains(item.stockNo)) {
                    pointImage_HTML = HtmlUtils.imageTag(R.mipmap.red_point);
                } else if(emptyPool.contains(item.stockNo)) {
                    pointImage_HTML = HtmlUtils.imageTag(R.mipmap.green_point);
                }

                // The hash-tag view gets this row's sign view as its outside warning target.
                if(itemHolder.hashTag != null) {
                    itemHolder.hashTag.setOutsideWarn(itemHolder.signView);
                }

                if (itemHolder.futuresView != null) {
                    itemHolder.futuresView.setStockNo(item.stockNo);
                }

                // Mode 1, the single-column list.
                if (spanCount == 1) {
                    // While the parent is scrolling, the name is drawn larger on two lines,
                    // without the dot or the industry view.
                    if (scrolling) {
                        itemHolder.stockName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                        itemHolder.stockName.setText(Html.fromHtml(item.stockName + "<br><small>" + item.stockNo + "</small>"));
                    } else {
                        itemHolder.stockName.setText(Html.fromHtml(item.stockName + "<small><small>" + item.stockNo + "</small></small>" + pointImage_HTML + HtmlUtils.space(), nameImageGetter, null));

                        if(itemHolder.industry != null) {
                            itemHolder.industry.setStockNo(item.stockNo);
                            itemHolder.industry.setEnabled(!editingmode);
                        }
                    }


                    //Draw kbar
                    itemHolder.hashTag.setStockNo(item.stockNo);

                    itemHolder.warnIcon.setTag(item.stockNo);
                    // Icon and listener come from noticeTag for this stock number; an icon id of 0
                    // hides the icon.
                    itemHolder.warnIcon.setOnClickListener(noticeTag != null ? noticeTag.createClickListener(PoolManager.PoolType.Pool3214) : null);

                    int imgResId = noticeTag != null ? noticeTag.getWarningIcon(PoolManager.PoolType.Pool3214, item.stockNo) : 0;

                    itemHolder.warnIcon.setImageResource(imgResId);
                    itemHolder.warnIcon.setVisibility(imgResId == 0 ? View.GONE : View.VISIBLE);

                    if (socketManager != null) {
                        try {
                            // Registers this adapter and row position with the hub for the stock;
                            // a failure here is ignored and the bind continues.
                            socketManager.registerAdapter(item.stockNo, adapter, position);
                        } catch(Exception e) {

                        }


                        ItemSocket socket = socketManager.getSocket(item.stockNo);

                        if (socket != null) {
                            if(itemHolder.amountText != null) {
                                // Builds the volume text from the parts that are not empty; e.g.
                                // totalAmount "120" and singleVolume "5" give "120張 (5) ", and two
                                // empty values give "".
                                itemHolder.amountText.setText(
                                    (LearnerUtils.isEmptyValue(socket.totalAmount) ? "" : socket.totalAmount + "張")
                                    + (LearnerUtils.isEmptyValue(socket.singleVolume) ? "" : " (" + socket.singleVolume + ") ")
                                );
                            }

                            if(itemHolder.stopWatch != null) {
                                itemHolder.stopWatch.setStopWatchValue(socket.codeTable);
                            }

                            if (itemHolder.price != null) {
                                itemHolder.price.setText(socket.stockPrice);
                            }
                            if (itemHolder.diffPriceText != null) {
                                itemHolder.diffPriceText.setText(socket.diffPrice);
                            }

                            if (socket.resBG == 1) {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.red));
                                itemHolder.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            } else if (socket.resBG == 2) {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                itemHolder.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            } else {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.white));
                                itemHolder.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            }

                            // The bull/bear highlight goes on the price's parent view; it is
                            // cleared to transparent first so a reused row drops an old highlight.
                            try {
                                ((View) (itemHolder.price.getParent())).setBackgroundResource(R.color.transparent);

                                if (!(socket.bullBearBuy == 0 || socket.bullBearSell == 0)) {
                                    if (Float.valueOf(socket.price).floatValue() == socket.bullBearSell) {
                                        ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_red2);
                                        itemHolder.price.setTextColor(Color.WHITE);
                                        itemHolder.diffPriceText.setTextColor(Color.WHITE);
                                    } else if (Float.valueOf(socket.price).floatValue() == socket.bullBearBuy) {
                                        ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_green2);
                                        itemHolder.price.setTextColor(Color.WHITE);
                                        itemHolder.diffPriceText.setTextColor(Color.WHITE);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            itemHolder.battery.setBatteryValue(socket.battery);

                            // When TradingSession reports the quote's itemPC as settled or
                            // outdated, the price becomes "  --", the change is cleared and the
                            // volume is taken from itemPC instead.
                            boolean notTrade = isSettled(socket.itemPC) || isOutdated(socket.itemPC);
                            if (notTrade) {
                                ((View) (itemHolder.price.getParent())).setBackgroundResource(R.color.transparent);
                                itemHolder.price.setTextColor(Color.WHITE);
                                itemHolder.diffPriceText.setTextColor(Color.WHITE);

                                itemHolder.price.setText("  --");
                                itemHolder.diffPriceText.setText("");
                                itemHolder.amountText.setText(socket.itemPC.totalAmount + "張 (" + socket.itemPC.singleVolume + ")");
                            }
                        }

                        // The K-bar gets the quote even when it is null, as long as a hub is set.
                        itemHolder.kBar.setItemStockData(socket);
                    }
                } else if (spanCount == 2) {
                    // Mode 2, the two-column grid: name with dot and code in separate views.
                    itemHolder.stockName.setText(Html.fromHtml(item.stockName + pointImage_HTML, nameImageGetter, null));
                    itemHolder.codeText.setText(item.stockNo);

                    if (socketManager != null) {
                        socketManager.registerAdapter(item.stockNo, adapter, position);

                        ItemSocket socket = socketManager.getSocket(item.stockNo);

                        if (socket != null) {
                            if (itemHolder.price != null) {
                                itemHolder.price.setText(socket.stockPrice);
                            }

                            if (itemHolder.diffPriceText != null) {
                                itemHolder.diffPriceText.setText(socket.diffPrice);
                            }

                            // The face icon follows the same resBG mapping as the price colour.
                            if (socket.resBG == 1) {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.red));
                                itemHolder.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                itemHolder.faceIcon.setBackgroundResource(R.mipmap.ico_mood_2);
                            } else if (socket.resBG == 2) {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                itemHolder.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                itemHolder.faceIcon.setBackgroundResource(R.mipmap.ico_mood_1);
                            } else {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.white));
                                itemHolder.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                itemHolder.faceIcon.setBackgroundResource(R.mipmap.ico_mood_3);
                            }

                            try {
                                ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_black);

                                if (!(socket.bullBearBuy == 0 || socket.bullBearSell == 0)) {
                                    if (Float.valueOf(socket.price).floatValue() == socket.bullBearSell) {
                                        ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_red2);
                                        itemHolder.price.setTextColor(Color.WHITE);
                                        itemHolder.diffPriceText.setTextColor(Color.WHITE);
                                    } else if (Float.valueOf(socket.price).floatValue() == socket.bullBearBuy) {
                                        ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_green2);
                                        itemHolder.price.setTextColor(Color.WHITE);
                                        itemHolder.diffPriceText.setTextColor(Color.WHITE);
                                    }
                                }
                            } catch (Exception e) {

                            }

                            // In the grid, the non-trading state keeps the black cell and shows
                            // "--" with no change.
                            boolean notTrade = isSettled(socket.itemPC) || isOutdated(socket.itemPC);

                            if (notTrade) {
                                ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_black);
                                itemHolder.price.setTextColor(Color.WHITE);
                                itemHolder.diffPriceText.setTextColor(Color.WHITE);
                                itemHolder.price.setText("--");
                                itemHolder.diffPriceText.setText("");
                            }

                        }
                    }


                } else if (spanCount == 3) {
                    // Mode 3 clears the holder's views first, so a reused holder shows no old
                    // values when the quote is missing.
                    itemHolder.resetViews();

                    if (item != null) {
                        if (socketManager != null) {
                            // Registers this adapter, the same object that the outer field refers
                            // to in the other modes.
                            socketManager.registerAdapter(item.stockNo, this, position);

                            ItemSocket socket = socketManager.getSocket(item.stockNo);
                            ItemOwlData itemOwlData = socketManager.getOwlData(item.stockNo);


                            if (socket != null) {
                                itemHolder.amountText.setText(
                                    (LearnerUtils.isEmptyValue(socket.totalAmount) ? "" : socket.totalAmount + "張")
                                    + (LearnerUtils.isEmptyValue(socket.singleVolume) ? "" : " (" + socket.singleVolume + ") ")
                                );
                                itemHolder.battery.setBatteryValue(socket.battery);
                                itemHolder.stopWatch.setStopWatchValue(socket.codeTable);

                                // The trend chart is updated from the quote first, then the hub's
                                // cached chart data is applied on top when there is any.
                                LearnerUtils.updateSocketTrend(socket, itemHolder.trendChart, false);
                                if (itemOwlData != null) {
                                    itemHolder.trendChart.setItemOwlData(itemOwlData);
                                }

                                itemHolder.maTable.setItemSocket(socket);


                                if (socket != null) {
                                    if (itemHolder.price != null) {
                                        itemHolder.price.setText(socket.stockPrice);
                                    }
                                    // Each up or down arrow in the change text is wrapped in
                                    // smaller HTML text with a space in front before being
                                    // rendered.
                                    String diffText = socket.diffPrice.replace("▲", " " + HtmlUtils.wrapSmall("▲", 2)).replace("▼", " " + HtmlUtils.wrapSmall("▼", 2));

                                    if (itemHolder.showDiffText != null) {
                                        itemHolder.showDiffText.setText(Html.fromHtml(diffText));
                                    }

                                    if (socket.resBG == 1) {
                                        itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.red));
                                        itemHolder.showDiffText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                    } else if (socket.resBG == 2) {
                                        itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                        itemHolder.showDiffText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                    } else {
                                        itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.white));
                                        itemHolder.showDiffText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    }

                                    try {
                                        ((View) (itemHolder.price.getParent())).setBackgroundResource(0);

                                        if (!(socket.bullBearBuy == 0 || socket.bullBearSell == 0)) {
                                            if (Float.valueOf(socket.price).floatValue() == socket.bullBearSell) {
                                                ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_red2);
                                                itemHolder.price.setTextColor(Color.WHITE);
                                                itemHolder.showDiffText.setTextColor(Color.WHITE);
                                            } else if (Float.valueOf(socket.price).floatValue() == socket.bullBearBuy) {
                                                ((View) (itemHolder.price.getParent())).setBackgroundResource(R.drawable.bg_round_cell_green2);
                                                itemHolder.price.setTextColor(Color.WHITE);
                                                itemHolder.showDiffText.setTextColor(Color.WHITE);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                // The quote is non-null here, so the non-trading check reads its
                                // itemPC directly.
                                boolean notTrade = isSettled(socket.itemPC) || isOutdated(socket.itemPC);
                                if (notTrade) {
                                    ((View) (itemHolder.price.getParent())).setBackgroundResource(R.color.transparent);
                                    itemHolder.price.setTextColor(Color.WHITE);
                                    itemHolder.showDiffText.setTextColor(Color.WHITE);

                                    itemHolder.price.setText("  --");
                                    itemHolder.showDiffText.setText("");
                                }
                            }

                            // The K-bar is set for every mode-3 row when a hub exists, with a null
                            // quote if none is cached.
                            itemHolder.kBar.setItemStockData(socket);
                        }

                        // In mode 3, the root view is tagged with the StockItem itself, unlike the
                        // stock-number tag set in mode 4.
                        itemHolder.itemView.setTag(item);
                        itemHolder.stockName.setText(item.stockName);
                        // The stock code carries the dot image, sized by the smaller point image
                        // getter.
                        itemHolder.codeText.setText(Html.fromHtml(item.stockNo + pointImage_HTML, pointImageGetter, null));

                        itemHolder.industry.setStockNo(item.stockNo);
                        itemHolder.industry.setEnabled(!editingmode);

                        //Draw kbar
                        itemHolder.hashTag.setStockNo(item.stockNo);
                    }


                } else if (spanCount == 4) {
                    // Mode 4 clears every chart first, so a reused holder shows nothing from its
                    // previous stock until the data below arrives.
                    if (itemHolder.trendChart != null) {
                        itemHolder.trendChart.clearData();
                    }
                    if (itemHolder.klineChart != null) {
                        itemHolder.klineChart.clearDraw();
                    }
                    if (itemHolder.depthChart != null) {
                        itemHolder.depthChart.clearDraw();
                    }
                    if (itemHolder.priceLadder != null) {
                        itemHolder.priceLadder.clearDraw();
                    }
                    if (itemHolder.listChart != null) {
                        itemHolder.listChart.setVisibility(View.INVISIBLE);
                    }

                    itemHolder.stockNameView.setText(Html.fromHtml(item.stockName + "<small><small>" + item.stockNo + "</small></small>"));
                    // The list chart is told its row, matching the position the touch listener
                    // later reports.
                    itemHolder.listChart.setPosition(position);

                    if (socketManager != null) {
                        socketManager.registerAdapter(item.stockNo, adapter, position);

                        ItemSocket socket = socketManager.getSocket(item.stockNo);

                        if (socket != null) {
                            if (itemHolder.price != null) {
                                itemHolder.price.setText(Html.fromHtml(socket.stockPrice + "  <small><small><small>" + socket.diffPrice + "</small></small></small>"));
                            }

                            if (socket.resBG == 1) {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.red));
                            } else if (socket.resBG == 2) {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            } else {
                                itemHolder.price.setTextColor(ContextCompat.getColor(context, R.color.white));
                            }

                            try {
                                itemHolder.price.setBackgroundResource(R.color.transparent);

                                if (!(socket.bullBearBuy == 0 || socket.bullBearSell == 0)) {
                                    if (Float.valueOf(socket.price).floatValue() == socket.bullBearSell) {
                                        itemHolder.price.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                        itemHolder.price.setTextColor(Color.WHITE);
                                    } else if (Float.valueOf(socket.price).floatValue() == socket.bullBearBuy) {
                                        itemHolder.price.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                        itemHolder.price.setTextColor(Color.WHITE);
                                    }
                                }
                            } catch (Exception e) {

                            }

                            try {
                                // The whole chart fill sits in one try block; a bad price string
                                // stops it, and the charts stay cleared.
                                if (Float.valueOf(socket.price).floatValue() == 0) {
                                    itemHolder.trendChart.setVisibility(View.INVISIBLE);
                                    itemHolder.klineChart.setVisibility(View.INVISIBLE);
                                    itemHolder.listChart.setVisibility(View.INVISIBLE);
                                    itemHolder.depthChart.setVisibility(View.INVISIBLE);
                                    itemHolder.priceLadder.setVisibility(View.VISIBLE);
                                } else {
                                    itemHolder.trendChart.setVisibility(View.VISIBLE);
                                    itemHolder.klineChart.setVisibility(View.VISIBLE);
                                    itemHolder.listChart.setVisibility(View.VISIBLE);
                                    itemHolder.depthChart.setVisibility(View.VISIBLE);
                                    itemHolder.priceLadder.setVisibility(View.VISIBLE);

                                    // Chart ranges come from the quote's reference, max and min
                                    // before the points are set; with no points, both charts stay
                                    // cleared.
                                    ItemOwlData itemOwlData = socketManager.getOwlData(item.stockNo);
                                    if(itemOwlData != null && itemOwlData.getCount() > 0) {

                                        try {
                                            if (socket != null) {
                                                itemHolder.trendChart.updateViewport(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                            }
                                            if (socket != null) {
                                                itemHolder.klineChart.setOpenPrice(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                            }
                                        } catch (Exception e) {

                                        }

                                        itemHolder.trendChart.setItemOwlData(itemOwlData);

                                        itemHolder.klineChart.setItemOwlData(itemOwlData);
                                    } else {
                                        itemHolder.trendChart.clearData();
                                        itemHolder.klineChart.clearDraw();
                                    }

                                    // Order-book data sets the ladder and depth ranges from the
                                    // quote, then fills both from the same buy and sell lists.
                                    ItemPriceDepth itemDepthData = socketManager.getPriceDepth(item.stockNo);
                                    if (itemDepthData != null) {

                                        try {
                                            if (socket != null) {
                                                itemHolder.priceLadder.setOpenPrice(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                            }
                                            if (socket != null) {
                                                itemHolder.depthChart.setPriceStock(Float.valueOf(socket.reference));
                                            }
                                        } catch (Exception e) {

                                        }

                                        itemHolder.depthChart.setData(itemDepthData.pricesBuy, itemDepthData.amountsBuy, itemDepthData.pricesSell, itemDepthData.amountsSell);
                                        itemHolder.priceLadder.setAmountLists(itemDepthData.pricesBuy, itemDepthData.amountsBuy, itemDepthData.pricesSell, itemDepthData.amountsSell);

                                        itemHolder.depthChart.setVisibility(View.VISIBLE);
                                        itemHolder.priceLadder.setVisibility(View.VISIBLE);

                                    } else {
                                        itemHolder.depthChart.clearDraw();
                                        itemHolder.priceLadder.clearDraw();
                                    }

                                    // Trade-match data gets the quote's reference price first;
                                    // without data, the list chart stays hidden.
                                    ItemPriceMatch itemTransaction = socketManager.getPriceMatch(item.stockNo);
                                    if (itemTransaction != null) {
                                        if (socket != null) {
                                            itemHolder.listChart.setReference(socket.reference);
                                        }
                                        itemHolder.listChart.setItemData(itemTransaction);
                                        itemHolder.listChart.setVisibility(View.GONE);
                                        itemHolder.listChart.setVisibility(View.VISIBLE);
                                    } else {
                                        itemHolder.listChart.setVisibility(View.INVISIBLE);
                                    }


                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }

                // Applies to every stock mode; the view must exist in each mode's layout.
                itemHolder.deleteButton.setVisibility(editingmode ? View.VISIBLE : View.GONE);

                // In edit mode a tap deletes the row; outside it, modes other than 4 report an
                // event and open the stock's detail screen.
                itemHolder.itemView.setOnClickListener(new ThrottledClickListener(1500) {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (editingmode) {
                            removeStock(position);
                        } else if (spanCount != 4) {

                            // Only the grid (2) and the mode-3 rows send an analytics event; mode
                            // 1 opens the screen without one.
                            if (spanCount == 2) {
                                new AnalyticsReporter(context).sendEvent("click", "optionalBlockStock", "自選雙排頁個股", item.stockName + " " + item.stockNo);
                            } else if (spanCount == 3) {
                                new AnalyticsReporter(context).sendEvent("click", "optionalExtentStock", "自選漲跌幅頁個股", item.stockName + " " + item.stockNo);
                            }

                            Intent intent = new Intent(context, ActivityStockInfo.class);
                            intent.putExtra("Stock_Info", item.stockName + " " + item.stockNo);

                            // Two lookups find the group: a stock's entry gives its header's
                            // position, and the header's entry gives the group index; for [A, a1,
                            // a2, B, b1] with [0, 0, 0, 1, 3], b1 at 4 gives 3, then 1, so group
                            // B; outside group mode both give 0.
                            if (!singleStock && displayPools != null) {
                                ItemGroupPool group = displayPools.get(groupIndexes.get(groupIndexes.get(position)));
                                if (group != null) {
                                    intent.putExtra("page_id", String.valueOf(group.stocks.indexOf(item)));
                                    intent.putExtra("page_category", new Gson().toJson(group.stocks));
                                }
                            }

                            // addFlags keeps any flags already on the intent; the mode-4 handler
                            // uses setFlags, which replaces them.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    }
                });

                // Long-press starts a drag only in edit mode, and it is reported as handled in
                // every case.
                itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (editingmode) {
                            dragHelper.startDrag(itemHolder);
                        }
                        return true;
                    }

                });

                // In mode 4 the whole row is a delete target, so opening the detail screen is
                // bound to the name view's grandparent instead, and ignored while editing.
                if (spanCount == 4) {
                    ((View) (itemHolder.stockNameView.getParent().getParent())).setOnClickListener(new ThrottledClickListener(1500) {
                        @Override
                        public void onDebouncedClick(View v) {
                            if (editingmode) {
                                return;
                            }

                            Intent intent = new Intent(context, ActivityStockInfo.class);
                            intent.putExtra("Stock_Info", item.stockName + " " + item.stockNo);

                            if (!singleStock && displayPools != null) {
                                ItemGroupPool group = displayPools.get(groupIndexes.get(groupIndexes.get(position)));
                                if (group != null) {
                                    intent.putExtra("page_id", String.valueOf(group.stocks.indexOf(item)));
                                    intent.putExtra("page_category", new Gson().toJson(group.stocks));
                                }
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    });
                }

            } else if (holder instanceof PausedHolder) {
                // Binds a pause card from the JSON chart data stored on the row, using the entry
                // at the row's infoPosition.
                PausedHolder pausedHolder = ((PausedHolder) holder);

                ItemStockData itemData = (ItemStockData) items.get(position);
                ItemOwlData sd = new Gson().fromJson(itemData.information, ItemOwlData.class);

                int index = itemData.infoPosition;
                String sDate = "";
                try {
                    // Pause date and time are joined with ":00" and parsed as yyyyMMdd kk:mm:ss,
                    // then re-formatted; if parsing fails, the joined text is shown as it is.
                    SimpleDateFormat temp = new SimpleDateFormat("yyyyMMdd kk:mm:ss");
                    Date parsedDate = temp.parse(
                        sd.getValue(index,"暫停交易日期") + " "
                            + sd.getValue(index,"暫停交易時間") + ":00"
                    );

                    sDate = dateFormat.format(parsedDate);
                } catch (Exception e) {
                    e.printStackTrace();
                    sDate = sd.getValue(index,"暫停交易日期") + " " + sd.getValue(index,"暫停交易時間") + ":00";
                }
                String rTxt = "";
                try {
                    rTxt = sd.getValue(index, "恢復交易日期") + " " + sd.getValue(index, "恢復交易時間") + ":00";
                    // This exact text is replaced by a fixed label padded with non-breaking spaces
                    // instead of a formatted date.
                    if ("99991231 00:00:00".equals(rTxt)) {
                        rTxt = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;未定";
                    } else {
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat temp = new SimpleDateFormat("yyyyMMdd kk:mm:ss");
                        Date parsedDate = temp.parse(rTxt);
                        // When the resume time has already passed, the bind returns before any
                        // view of the card is set.
                        if(now.getTimeInMillis() >= parsedDate.getTime()) {
                            return;
                        }
                        rTxt = dateFormat.format(parsedDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Name and symbol are read from the same entry and used both for display and for
                // the detail-screen extra.
                final String name = sd.getName(index);
                final String symbol = sd.getSymbol(index);

                pausedHolder.container.setTag(name + " " + symbol);
                pausedHolder.nameText.setText(Html.fromHtml(name + "<BR><small><small>" + symbol + "</small></small>"));
                // Only the date part of the pause time is shown, taken before the first space; the
                // resume time is shown whole.
                pausedHolder.pauseText.setText(Html.fromHtml("暫停時間：" + "&nbsp;" + sDate.split(" ")[0] + "<BR><BR>恢復時間：&nbsp;" + rTxt));

                pausedHolder.container.setOnClickListener(new ThrottledClickListener(1500) {
                    @Override
                    public void onDebouncedClick(View v) {
                        Intent intent = new Intent(context, ActivityStockInfo.class);
                        intent.putExtra("Stock_Info", name + " " + symbol);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    }
                });
            }
        }

        /**
         * Header row holder: the group name and a delete button.
         */
        public class GroupHolder extends RecyclerView.ViewHolder {

            View itemView;
            LinearLayout layoutView;
            TextView textView;
            ImageView deleteButton;

            GroupHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                layoutView = itemView.findViewById(R.id.adapter_like_item_layout);
                textView = itemView.findViewById(R.id.adapter_like_text_view);
                deleteButton = this.itemView.findViewById(R.id.adapter_like_item_btn_delete);

                // Hidden until the bind shows it for edit mode.
                deleteButton.setVisibility(View.GONE);

                // Top and bottom padding are 5 times the stored display scale, e.g. scale 2 gives
                // 10 px; a missing preference reads 0 and gives no padding.
                textView.setPadding((int)(0 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)), (int)(5 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)), (int)(0 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)), (int)(5 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)));
            }
        }

        /**
         * One holder class for all four stock modes; the constructor sets only the fields that
         * exist in the current mode's layout, and the others stay null.
         */
        public class StockHolder extends RecyclerView.ViewHolder {

            TextView stockName, codeText;
            TextView price, diffPriceText;
            ImageView deleteButton;
            View faceIcon;
            IndustryView industry;

            BatteryView battery;
            StopWatchView stopWatch;
            AutoResizeTextView showDiffText;
            TrendView trendChart;

            KLineView klineChart;

            TradeVolumeGraph depthChart;

            ShowTabBar maTable;

            AutoResizeTextView amountText;
            KBarView kBar;

            HashTag hashTag;

            // Full screen
            AutoResizeTextView stockNameView;
            PercentBarGraph priceLadder;
            TransactionListView listChart;

            View itemView;

            ImageView warnIcon;

            FuturesView futuresView;

            SignView signView;

            private StockHolder(View itemView) {
                super(itemView);

                // spanCount is read when the holder is created, so a holder keeps the wiring of
                // the mode it was built for.
                switch (spanCount) {
                    case 1: // list
                        industry = itemView.findViewById(R.id.adapter_like_list_view_industry_view);
                        stockName = itemView.findViewById(R.id.adapter_like_list_view_stockname);
                        price = itemView.findViewById(R.id.adapter_like_list_view_price);
                        diffPriceText = itemView.findViewById(R.id.adapter_like_list_view_diffprice);
                        battery = itemView.findViewById(R.id.adapter_like_list_view_battery);
                        stopWatch = itemView.findViewById(R.id.adapter_like_list_view_stopwatch);
                        deleteButton = itemView.findViewById(R.id.adapter_like_view_delete);
                        signView = itemView.findViewById(R.id.adapter_like_list_view_sign_view);
                        amountText = itemView.findViewById(R.id.adapter_like_list_view_amount_view);
                        warnIcon = itemView.findViewById(R.id.adapter_like_list_view_warn);
                        hashTag = itemView.findViewById(R.id.adapter_like_list_view_hash_tag);
                        // The hash tag's own futures text is blanked; the row's separate futures
                        // view shows the stock number instead.
                        hashTag.futuresView.setText("");

                        kBar = itemView.findViewById(R.id.adapter_like_list_view_kbar);
                        futuresView = itemView.findViewById(R.id.adapter_like_view_futures_view);

                        // Battery and stopwatch sizes go through the helper's scaling so they
                        // follow the display scale.
                        battery.setLayoutParams(new LinearLayout.LayoutParams(helper.scaled(34), helper.scaled(68)));
                        stopWatch.setLayoutParams(new LinearLayout.LayoutParams(helper.scaled(68), helper.scaled(68)));

                        // color style for each
                        stockName.setTextColor(Color.WHITE);
                        stockName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);

                        price.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);

                        diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                        diffPriceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

                        itemView.setBackgroundColor(Color.parseColor("#FF12161A"));
                        break;

                    case 2: // grid
                        codeText = itemView.findViewById(R.id.adapter_like_grid_view_stockid);
                        stockName = itemView.findViewById(R.id.adapter_like_grid_view_stockname);
                        price = itemView.findViewById(R.id.adapter_like_grid_view_price);
                        diffPriceText = itemView.findViewById(R.id.adapter_like_grid_view_diffprice);
                        deleteButton = itemView.findViewById(R.id.adapter_like_view_delete);
                        faceIcon = (ImageView) itemView.findViewById(R.id.adapter_like_grid_view_face);

                        RelativeLayout container = itemView.findViewById(R.id.adapter_like_grid_view_layout);
                        signView = itemView.findViewById(R.id.adapter_like_grid_view_sign_view);

                        break;

                    case 3:
                        // In mode 3, the inflated root must be a RelativeLayout.
                        this.itemView = (RelativeLayout) itemView;
                        this.itemView.setBackgroundColor(Color.BLACK);

                        battery = itemView.findViewById(R.id.adapter_show_battery);
                        stopWatch = itemView.findViewById(R.id.adapter_show_stopwatch);
                        stockName = itemView.findViewById(R.id.adpater_show_stock_name);
                        codeText = itemView.findViewById(R.id.adpater_show_stock_no);
                        price = itemView.findViewById(R.id.adapter_show_price);
                        showDiffText = itemView.findViewById(R.id.adapter_show_diff);
                        TextView timeText = itemView.findViewById(R.id.adapter_show_time);
                        amountText = itemView.findViewById(R.id.adapter_show_amount);
                        industry = itemView.findViewById(R.id.adapter_show_industry);
                        trendChart = itemView.findViewById(R.id.adapter_show_trend_chart);
                        maTable = itemView.findViewById(R.id.adapter_show_ma_table);
                        ImageView addButton = itemView.findViewById(R.id.adapter_show_add);
                        deleteButton = itemView.findViewById(R.id.adapter_show_delete);
                        hashTag = itemView.findViewById(R.id.adapter_show_hash_tag);
                        hashTag.setOrientation(LinearLayout.HORIZONTAL);
                        hashTag.futuresView.setText("");

                        kBar = itemView.findViewById(R.id.adapter_show_kbar);
                        futuresView = itemView.findViewById(R.id.adapter_show_futures_view);

                        // The hash tag's parent must be a RelativeLayout for this cast; its top
                        // margin is set to 0.
                        RelativeLayout.LayoutParams  round_bar_params = (RelativeLayout.LayoutParams) hashTag.getLayoutParams();
                        round_bar_params.setMargins(0, helper.toPx(0.0F), 0, 0);
                        timeText.setVisibility(View.GONE);

                        ((ViewGroup) itemView.findViewById(R.id.adapter_show_item_view)).setPadding(0, 0, 0, helper.toPx(8.0F));
                        LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams) ((ViewGroup) (timeText.getParent())).getLayoutParams();
                        timeParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        timeParams.setMargins(0, 0, 0, helper.toPx(11.0F));

                        addButton.setVisibility(View.GONE);

                        battery.setLayoutParams(new LinearLayout.LayoutParams(helper.scaled(28), helper.scaled(46)));
                        stopWatch.setLayoutParams(new LinearLayout.LayoutParams(helper.scaled(46), helper.scaled(46)));
                        ((ViewGroup.MarginLayoutParams) ((ViewGroup) (stockName.getParent())).getLayoutParams()).setMargins(helper.scaled(5), helper.scaled(5), helper.scaled(5), helper.scaled(5));
                        ((ViewGroup.MarginLayoutParams) (industry.getLayoutParams())).setMargins(helper.scaled(5), 0, 0, 0);
                        stockName.getLayoutParams().height = helper.scaled(21);
                        codeText.getLayoutParams().height = helper.scaled(15);

                        ((ViewGroup.MarginLayoutParams) (trendChart.getLayoutParams())).setMargins(0, 0, helper.scaled(5), 0);
                        trendChart.getLayoutParams().width = helper.scaled(110);
                        trendChart.getLayoutParams().height = helper.scaled(45);

                        price.getLayoutParams().width = helper.scaled(75);
                        price.getLayoutParams().height = helper.scaled(25);

                        showDiffText.getLayoutParams().width = helper.scaled(75);
                        showDiffText.getLayoutParams().height = helper.scaled(20);

                        maTable.getLayoutParams().width = helper.scaled(190) + helper.toPx(15.0F);
                        maTable.getLayoutParams().height = helper.toPx(25.0F);
                        // Shifts the table left by a twenty-fifth of its width using integer
                        // division; e.g. width 250 gives 250/5 = 50, then 50/5 = 10, so a
                        // translation of -10.
                        maTable.setTranslationX(-(maTable.getLayoutParams().width / 5) / 5);

                        // color style for each
                        trendChart.setBackgroundColor(Color.TRANSPARENT);
                        trendChart.setRiseLineColor(Color.parseColor("#FFFF0000"));
                        trendChart.setFallenLineColor(Color.parseColor("#FF00FF00"));
                        trendChart.setRiseGradientColors(Color.parseColor("#50FF0000"), Color.parseColor("#50FF0000"));
                        trendChart.setFallGradientColors(Color.parseColor("#5000FF00"), Color.parseColor("#5000FF00"));
                        trendChart.setMode(1);
                        trendChart.setAnimated(false);
                        trendChart.setTimeAxisVisible(false);
                        trendChart.setTextSize(8);
                        trendChart.setThreeLine(true);
                        trendChart.showGuide = true;
                        trendChart.setAmountMode(1);
                        trendChart.setTrendBGLine(Color.GRAY);
                        trendChart.setHaveScroll(false);
                        trendChart.setShowMaxMin(false);
                        trendChart.setHightLowOffset(false);
                        trendChart.setTrendMode(0);
                        trendChart.setPriceMode(0);
                        trendChart.setShowDividerValue(true);
                        break;

                    // Mode 4 creates the price ladder, trend, K-line, depth and list charts in
                    // code and adds each to its container from the layout.
                    case 4: // Full screen
                        price = itemView.findViewById(R.id.adapter_like_four_view_price);
                        stockNameView = itemView.findViewById(R.id.adapter_like_four_view_stockname);
                        deleteButton = itemView.findViewById(R.id.adapter_like_view_delete);

                        LinearLayout legendlistLayout = itemView.findViewById(R.id.adapter_like_four_view_timetable);
                        RelativeLayout legendLayout = itemView.findViewById(R.id.adapter_like_four_view_trend_view_layout);
                        RelativeLayout klineLayout = itemView.findViewById(R.id.adapter_like_four_view_kline_view_layout);
                        LinearLayout totalPercentLayout = itemView.findViewById(R.id.adapter_like_four_view_percent_layout);
                        LinearLayout fifthOderLayout = itemView.findViewById(R.id.adapter_like_four_view_fifthoder_view_layout);

                        signView = itemView.findViewById(R.id.adapter_like_four_view_sign_view);

                        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
                        price.setTextColor(Color.RED);

                        stockNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
                        stockNameView.setTextColor(Color.WHITE);

                        priceLadder = new PercentBarGraph(context);
                        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(2.0F, context));
                        priceLadder.setBackgroundColor(Color.WHITE);
                        totalPercentLayout.addView(priceLadder, percentParams);

                        trendChart = new TrendView(context);
                        LinearLayout.LayoutParams legendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        trendChart.setRiseLineColor(Color.WHITE);
                        trendChart.setFallenLineColor(Color.WHITE);
                        trendChart.setRiseGradientColors(ContextCompat.getColor(context, android.R.color.transparent), ContextCompat.getColor(context, android.R.color.transparent));
                        trendChart.setFallGradientColors(ContextCompat.getColor(context, android.R.color.transparent), ContextCompat.getColor(context, android.R.color.transparent));
                        trendChart.setMode(0);
                        trendChart.setAnimated(false);
                        trendChart.setTrendBGLine(Color.GRAY);
                        trendChart.setHaveScroll(false);
                        trendChart.setShowMaxMin(true);
                        trendChart.setHightLowOffset(false);
                        legendLayout.addView(trendChart, legendParams);

                        // The trend, K-line, depth and list charts all share touchListener, which
                        // collects rows to clear and re-enables scrolling on the cross layout.
                        trendChart.setOnTouchEventListener(touchListener);

                        klineChart = new KLineView(context);
                        LinearLayout.LayoutParams klineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        klineChart.setHaveScroll(false);
                        klineChart.setShowKType(false);
                        klineChart.setBackgroundColor(Color.BLACK);
                        klineChart.setOnTouchEventListener(touchListener);
                        klineChart.setStateType(2);
                        klineChart.setHightLowOffset(true);
                        klineChart.setVolumeVisible(true);
                        klineLayout.addView(klineChart, klineParams);

                        depthChart = new TradeVolumeGraph(context);
                        LinearLayout.LayoutParams fifthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        fifthParams.weight = 1.0f;
                        fifthOderLayout.addView(depthChart, fifthParams);
                        depthChart.setOnTouchEventListener(touchListener);

                        listChart = new TransactionListView(context);
                        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        listParams.weight = 1.0f;
                        legendlistLayout.addView(listChart, listParams);
                        listChart.setListMode(TransactionListView.MODE_COMPACT);
                        listChart.setOnTouchEventListener(touchListener);
                        // The list chart gets the RecyclerView itself.
                        listChart.setRecyclerView(recyclerView);

                        break;
                }
                // Set after the switch, so every mode ends with itemView pointing at the holder's
                // root.
                this.itemView = itemView;
            }

            /**
             * Uses fields set only in mode 3 and does not check for null, so it is called only
             * from the mode-3 bind.
             */
            public void resetViews() {
                this.stockName.setText("");
                this.codeText.setText("");
                this.industry.setText("");
                this.price.setText("");
                this.amountText.setText("");
                this.battery.reset();
                this.stopWatch.reset();
                this.trendChart.clearData();
                this.maTable.resetData();
            }
        }

        /**
         * Pause card holder: a horizontal container with the name on one half and the pause and
         * resume times on the other, both built in code.
         */
        private class PausedHolder extends RecyclerView.ViewHolder {

            LinearLayout container;
            TextView nameText;
            TextView pauseText;

            public PausedHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView;
                // Full width, height fitting the content, with a background colour that shows
                // through the 1 dp bottom margins left under each half.
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setBackgroundResource(R.color.list_wire2);
                container.setOrientation(LinearLayout.HORIZONTAL);

                nameText = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                params.setMargins(0, 0, 0, DeviceUtils.dpToPx(1.0F, context));
                // Vertical padding is 15 times the stored display scale, e.g. scale 2 gives 30 px;
                // a missing preference gives 0.
                nameText.setPadding(0, (int)(15 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)), 0, (int)(15 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)));
                nameText.setBackgroundColor(Color.BLACK);
                nameText.setTextColor(ContextCompat.getColor(context, R.color.text_white));
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
                nameText.setGravity(Gravity.CENTER);
                container.addView(nameText, params);

                pauseText = new TextView(context);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                params.setMargins(0, 0, 0, DeviceUtils.dpToPx(1.0F, context));
                pauseText.setPadding(0, (int)(15 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)), 0, (int)(15 * preferences.getFloat(PreferenceKeys.DISPLAY_SCALE, 0)));
                pauseText.setBackgroundColor(Color.BLACK);
                pauseText.setTextColor(ContextCompat.getColor(context, R.color.text_white));
                pauseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                container.addView(pauseText, params);
            }
        }

    }
}
