/*
 * Lists every filter from a FilterData as a tappable label and, when one is chosen, replaces the
 * list with a page holding a HistoryView for that filter under a tab bar of all filter names.
 * Label taps (matched back to an index by text) and tab taps both lead to setFilterPage, which
 * reports the page, expands the app bar, closes any open page and builds the new one. historyView
 * and pageContainer exist only while a page is open; hideHistory releases and removes them. The
 * owner supplies the app bar and socket and forwards pause and resume.
 */
package com.rensavia.rensavia.object.filter;

import android.content.Context;
import android.graphics.Color;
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.FilterData;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.Favourite.FavouriteGroupListView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterPageView extends BaseRelativeLayout {
    private FilterAdapter adapter;
    private FilterData filterData = new FilterData();

    private RecyclerView recyclerView;
    private FavouriteGroupListView tabBar;

    private OnClickListener tabClickListener;

    private RelativeLayout pageContainer;
    private HistoryView historyView;

    private AppBarLayout appBarLayout;
    private MarketDataHub socket;

    public FilterPageView(Context context) {
        super(context);
        init(context);
    }


    private void initLists() {
        recyclerView = new RecyclerView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The top margin is 10 times the stored text scale, so a scale of 1.5 gives 15 px and an
        // unset preference (default 0) gives none.
        lp.setMargins(0, (int) (10 * preferences.getFloat(PreferenceKeys.textScale, 0f)), 0, 0);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        addView(recyclerView, lp);


        List<ItemGroupPool> filterNameList = new ArrayList<>();


        // One tab per filter in FilterData order, so a tab index is also the filter index.
        for (int i = 0; i < filterData.getCount(); i++) {
            String filterName = filterData.getValue(i, "漏斗名稱");
            filterNameList.add(new ItemGroupPool("none", filterName));
        }


        tabBar = new FavouriteGroupListView(context);
        int tH = helper.dpFloat(38);
        // Added after the list so it is drawn above it; pages opened later sit under it through a
        // matching 38 top margin.
        addView(tabBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, tH));

        tabBar.setItems(filterNameList, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView tabView, int index, MotionEvent event, int eventType) {
                tabBar.setFocusIndex(index);

                setFilterPage(index);
            }
        }, 250);

        tabBar.setVisibility(View.GONE);
    }

    private void init(Context context) {
        this.context = context;
        preferences = AppApplication.preferences;

        initLists();

        // Must run before the adapter is set, because each PageHolder reads tabClickListener once
        // when it is built.
        initClickListener();

        adapter = new FilterAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void initClickListener() {
        tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View tabView) {
                String tabName = ((TextView) tabView).getText().toString();

                try {
                    // Looks the index up by label text; a failed lookup is printed and no page
                    // opens.
                    setFilterPage(filterData.getNameIndex(tabName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void setFilterPage(final int index) {
        try {
            String key = "前往頁面";
            // The value is split on commas and its first three parts become the analytics event,
            // e.g. "a,b,c" sends a, b, c and an empty fourth field; fewer than three parts throws,
            // is caught, and the page still opens.
            String rawPageName = filterData.getValue(index, key);
            String[] pageNameList = rawPageName.split(",");

            new AnalyticsReporter(context).sendEvent(pageNameList[0], pageNameList[1], pageNameList[2], "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != appBarLayout) {
            appBarLayout.setExpanded(true, true);
        }

        // Closing the old page first keeps a single page container and releases its HistoryView
        // before a new one is made.
        hideHistory();

        setHistoryView(index);

        // Posted so focusing and scrolling run on a later UI-thread pass, after the tab bar was
        // just made visible.
        tabBar.post(() -> selectTab(index));
    }

    private void setHistoryView(final int index) {
        tabBar.setVisibility(View.VISIBLE);

        String groupName = filterData.getValue(index, "漏斗名稱");


        // View type 2 is the default and keeps the toggle button; the "會長AI" group starts at type
        // 1, which also hides the button.
        int defHistoryViewType = 2;

        //AI 會長的使用
        if ("會長AI".equals(groupName)) {
            defHistoryViewType = 1;
        }

        int historyViewType = defHistoryViewType;

        // The list stays hidden while a page is open; hideHistory does not show it again, only
        // setVisibility does.
        recyclerView.setVisibility(View.GONE);
        // Inflated without a parent, so pageLp supplies its size; its top margin matches the tab
        // bar height.
        pageContainer = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_filter_fuck_view, null);
        RelativeLayout.LayoutParams pageLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pageLp.setMargins(0, this.helper.dpFloat(38), 0, 0);

        final TextView groupNameTextView = pageContainer.findViewById(R.id.view_filter_fuck_view_group);
        groupNameTextView.setText(groupName);

        if ("交易所警示股".equals(groupName)) {
            // For this group the whole row holding the group name is hidden.
            LinearLayout rowLayout = (LinearLayout) groupNameTextView.getParent();
            rowLayout.setVisibility(View.GONE);
        }

        historyView = (HistoryView) pageContainer.findViewById(R.id.view_filter_fuck_view_history_view);

        if (!LearnerUtils.isEmptyValue(groupName)) {
            if ("可轉債清單".equals(groupName)) {
                RelativeLayout colLayout = pageContainer.findViewById(R.id.view_filter_fuck_view_col_layout);

                // A header strip of column titles; focus index -1 leaves no tab highlighted and no
                // tab listener is passed.
                FocusTabRecyclerView colTabs = new FocusTabRecyclerView(context) {
                    @Override
                    public void styleUnfocusedTab(TextView tabView) {
                        tabView.setPadding(0, 0, 0, 0);
                        tabView.setTextColor(ContextCompat.getColor(context2, R.color.text_hint));
                    }

                    @Override
                    public void styleFocusedTab(TextView tabView) {

                    }

                    @Override
                    public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder tabHolder, int index, Object tabItem) {
                        tabHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }
                };

                RelativeLayout.LayoutParams ctLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(40, context));

                colTabs.setBackgroundResource(R.color.bg_page);
                colTabs.setFocusIndex(-1);
                colTabs.setShowType(2);
                colTabs.setItems(new ArrayList<>(Arrays.asList("名稱", "剩餘\n天數", "CB\n收盤價", "標的股\n收盤價", "轉換(元)")), null, 0);


                colLayout.addView(colTabs, ctLp);

                colLayout.setVisibility(View.VISIBLE);
            }
        }

        addView(pageContainer, pageLp);

        // The socket stored by setSocket is handed over here, so a page opened after setSocket
        // still receives it.
        historyView.selectFilter(index, historyViewType);
        historyView.setSocket(socket);

        // Both special groups stop here, so their toggle button keeps what the layout defines.
        if ("交易所警示股".equals(groupName)) {
            return;
        }

        if ("可轉債清單".equals(groupName)) {
            return;
        }

        final ImageView btn = (ImageView) pageContainer.findViewById(R.id.view_filter_fuck_view_btn);

        // The tag holds the current view type and is the toggle's only state.
        btn.setTag(historyViewType);
        btn.setImageResource(R.mipmap.ico_trend_list3);

        btn.setOnClickListener(new ThrottledClickListener(0) {
            @Override
            public void onDebouncedClick(View v) {
                int viewType = (int) v.getTag();

                // Flips between 2 and 1 and swaps the icon; any other tag value is left as is and
                // sent unchanged.
                switch (viewType) {
                    case 2:
                        v.setTag(1);
                        btn.setImageResource(R.mipmap.ico_trend_list2);
                        break;
                    case 1:
                        v.setTag(2);
                        btn.setImageResource(R.mipmap.ico_trend_list3);
                        break;
                }

                historyView.setViewType((int) v.getTag());
            }
        });

        if (historyViewType != 2) {
            btn.setVisibility(View.GONE);
        }
    }

    private void selectTab(int index) {
        tabBar.setFocusIndex(index);
        tabBar.scrollToTab(index);
    }

    public void hideHistory() {
        tabBar.setVisibility(View.GONE);

        if (null != historyView) {
            // release runs before the container is removed, and both references are cleared so
            // later calls see no open page.
            historyView.release();

            removeView(pageContainer);

            historyView = null;
            pageContainer = null;
        }
    }

    public void setAppBarLayout(AppBarLayout appBarLayout) {
        this.appBarLayout = appBarLayout;
    }

    public void setSocket(MarketDataHub socket) {
        this.socket = socket;

        // Pushes the socket to an open page; pages opened later get it in setHistoryView.
        if (null != historyView) {
            historyView.setSocket(socket);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Any visibility change, showing included, closes an open page and shows or hides the list
        // to match, so the view returns to its list.
        hideHistory();

        recyclerView.setVisibility(visibility);
    }

    public void reset() {
        hideHistory();
    }

    /**
     * Releases the open page, if any; called when the owning view is destroyed.
     */
    public void destroy() {
        hideHistory();
    }

    public void pauseHistory() {
        if (null != historyView) {
            historyView.pause();
        }
    }

    public void resumeHistory() {
        if (null != historyView) {
            historyView.resume();
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new PageHolder(new RelativeLayout(context));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            ((PageHolder) holder).labelView.setText(filterData.getValue(pos, "漏斗名稱"));
        }

        @Override
        public int getItemCount() {
            return filterData.getCount();
        }

        private class PageHolder extends RecyclerView.ViewHolder {
            TextView labelView;

            RelativeLayout rowContainer;

            public PageHolder(View itemView) {
                super(itemView);

                rowContainer = (RelativeLayout) itemView;

                labelView = new TextView(context);

                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Margins are 20 sideways and 10 vertically per unit of stored text scale, and 0
                // when the preference is unset; padding uses fixed dp.
                lp.setMargins((int) (20 * preferences.getFloat(PreferenceKeys.textScale, 0f)), (int) (10 * preferences.getFloat(PreferenceKeys.textScale, 0f)), (int) (20 * preferences.getFloat(PreferenceKeys.textScale, 0f)), (int) (10 * preferences.getFloat(PreferenceKeys.textScale, 0f)));

                labelView.setPadding(DeviceUtils.dpToPx(20f, context), DeviceUtils.dpToPx(10f, context), DeviceUtils.dpToPx(20f, context), DeviceUtils.dpToPx(10f, context));
                labelView.setBackgroundResource(R.drawable.bg_frame_blue2);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                labelView.setTextColor(Color.WHITE);
                labelView.setGravity(Gravity.CENTER);
                // Clicks go to tabClickListener, which maps the label text back to a filter index.
                labelView.setOnClickListener(tabClickListener);

                rowContainer.addView(labelView, lp);
            }
        }
    }
}
