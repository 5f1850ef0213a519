/*
 * Builds the stock pool screen. onCreateView inflates the layout, finds the PoolView that holds
 * the pool data, and wires several controls to it: the long and short tab buttons, the log button,
 * a price range tab strip and four title bar actions. Each listener reads the current state from
 * PoolView (its list, mode, filter type or price range) and writes the user's choice back through
 * a PoolView setter. The touch history dialog and the price tab strip are built in code, and the
 * history dialog must exist before its listener can show anything. Resuming resets the pools and
 * pausing stops PoolView's loading.
 */
package com.rensavia.rensavia.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityPoolLog;
import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.filter.HistoryView;
import com.rensavia.rensavia.object.pool.PoolController;
import com.rensavia.rensavia.object.pool.PoolView;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.base.BaseFragment;
import com.rensavia.rensavia.utils.base.ListDividerDecoration;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;

public class PoolFragment extends BaseFragment {
    /**
     * Both labels are read from resources in onCreateView. The funnel dialog shows the first in
     * long mode and the second in short mode.
     */
    private String multiFilterLabel, shortFilterLabel;
    private PoolView poolView;
    private TextView multiBtn, shortBtn, logBtn;
    /**
     * Built once per created view by initHistoryDialog and then reused. historyListener shows it
     * and the close button cancels it.
     */
    private Dialog filterDialog;
    private HistoryView historyView;
    private FocusTabRecyclerView priceFilterView;

    public PoolFragment() {
    }

    /**
     * Takes no arguments; all state is built in onCreateView or read back from PoolView.
     */
    public static androidx.fragment.app.Fragment newInstance() {
        PoolFragment fragment = new PoolFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Every listener below uses this context for analytics, dialogs and intents, so they
        // depend on the fragment being attached.
        this.context = activity;
    }

    /**
     * Opens the touch history dialog with the pool list that PoolView holds at the moment of the
     * tap. It is built with 1500 as its throttle value.
     */
    private ThrottledClickListener historyListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            (new AnalyticsReporter(context)).sendEvent("page", "poolRecord", "觸及紀錄", "");
            List<ItemStockPool> list = poolView.getPoolList();
            // historyView exists only after initHistoryDialog has run from onCreateView; before that the tap
            // sends the analytics event and nothing else.
            if (historyView != null) {
                // The view is linked and refilled on every tap, so the dialog shows the list as it
                // is now rather than as it was when the dialog was built.
                poolView.setHistoryView(historyView);
                historyView.setPoolList(list);
                filterDialog.show();
            }
        }
    };

    private ThrottledClickListener addRecordListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            (new AnalyticsReporter(context)).sendEvent("click",  "poolAddRecord", "加入紀錄標的", "");
            List<ItemStockPool> list = poolView.getPoolList();
            // Stays false when PoolView has no list, which leads to the no-match prompt.
            boolean display = false;
            if (list != null) {
                // Collects each stockNo once, taking only items that PoolView reports as matching
                // the current pool. Only the count is used: any match opens the dialog through
                // setOKeyDialog.
                List<String> stockNoList = new ArrayList<>();
                for (ItemStockPool item : list) {
                    if (poolView.matchesPool(item) && !stockNoList.contains(item.stockNo)) {
                        stockNoList.add(item.stockNo);
                    }
                }
                if (stockNoList.size() > 0) {
                    display = true;
                    poolView.setOKeyDialog(100);
                }
            }

            // 提示沒有符合的股票
            if (!display) {
                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "沒有符合的標的");
            }

        }
    };

    private ThrottledClickListener viewTypeListener = new ThrottledClickListener(0) {
        @Override
        public void onDebouncedClick(View v) {
            // The view's tag must hold an Integer. Values 1 and 2 swap with each other and their
            // icons, and any other value is passed on unchanged.
            switch ((int) v.getTag()) {
                case 1 :
                    (new AnalyticsReporter(context)).sendEvent("click", "poolBlock", "股池觸及", "");
                    v.setTag(2);
                    ((ImageView) v).setImageResource(R.mipmap.ico_trend_list3);
                    break;
                case 2 :
                    (new AnalyticsReporter(context)).sendEvent("click", "poolBattery", "股池電池", "");
                    v.setTag(1);
                    ((ImageView) v).setImageResource(R.mipmap.ico_head_clock);
                    break;
            }
            // Runs on every tap with the toggled value. For example, tag 1 becomes 2 and
            // setViewType(2) follows.
            poolView.setViewType((int) v.getTag());
        }
    };

    private ThrottledClickListener funnelListener = new ThrottledClickListener(0) {
        @Override
        public void onDebouncedClick(View v) {
            // Kept in a final local so the dialog callback, which runs later, can change this icon
            // and its tag.
            final View view = v;

            (new AnalyticsReporter(context)).sendEvent("click", "poolFunnel", "股池漏斗", "");
            (new DialogHelper()).showList(context, context.getString(R.string.alert_button_ok),
                    new DialogHelper.ButtonCallback() {
                        @Override
                        public void onPressed(Dialog dialog) {
                            dialog.dismiss();
                            // The vote layout holds one child per filter option plus a final child
                            // that the loop skips. Each option child's tag must be a Boolean
                            // checked state.
                            LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.vote_alert_vote_layout);
                            int result = 0;
                            for (int i = 0; i < layout.getChildCount()-1; i++) {
                                if ((boolean) layout.getChildAt(i).getTag()) {
                                    // Option i sets bit i. With the first and third options
                                    // checked, the mask is 1 | 4 = 5, and with none checked it
                                    // stays 0.
                                    result |= (int) Math.pow(2, i);
                                }
                            }

                            // 設定 icon
                            if (result == 0) {
                                ((ImageView) view).setImageResource(R.mipmap.icon_filter_off);
                                (new AnalyticsReporter(context)).sendEvent("click", "poolFunnelUnlimited", "股池漏斗不限漲幅", "");
                            } else {
                                ((ImageView) view).setImageResource(R.mipmap.icon_filter_on);
                                // Bit 1 belongs to the second option. The up-range event is sent
                                // whenever that bit is set, whatever the other bits are.
                                if (2 == (result & 2)) {
                                    (new AnalyticsReporter(context)).sendEvent("click", "poolFunnelUp", "股池漏斗漲幅", "");
                                }
                            }

                            // The mask is stored on the icon as well as in PoolView. The next
                            // dialog opens with its checks taken from poolView.getFilterType().
                            view.setTag(result);
                            poolView.setFilterType(result);
                        }
                    },
                    context.getString(R.string.alert_button_cancel), null,
                    ((poolView.getMultiMode()) ? "多方" : "空方") + "股池過篩",
                    (poolView.getMultiMode()) ? multiFilterLabel : shortFilterLabel,
                    poolView.getFilterType());
        }
    };

    private ThrottledClickListener tabListener = new ThrottledClickListener(0) {
        @Override
        public void onDebouncedClick(View v) {
            // Views are compared by identity, so a click from any other view changes nothing. The
            // chosen tab gets the page background and bold tag-colour text, and the other tab is
            // reset to transparent with white text before PoolView's mode changes.
            if (multiBtn == v) {
                multiBtn.setBackgroundResource(R.color.bg_page);
                multiBtn.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
                multiBtn.setTypeface(Typeface.DEFAULT_BOLD);

                shortBtn.setBackgroundResource(R.color.transparent);
                shortBtn.setTextColor(Color.WHITE);
                shortBtn.setTypeface(Typeface.DEFAULT);

                poolView.setMultiMode(true);
            } else if (shortBtn == v) {
                multiBtn.setBackgroundResource(R.color.transparent);
                multiBtn.setTextColor(Color.WHITE);
                multiBtn.setTypeface(Typeface.DEFAULT);

                shortBtn.setBackgroundResource(R.color.bg_page);
                shortBtn.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
                shortBtn.setTypeface(Typeface.DEFAULT_BOLD);

                poolView.setMultiMode(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // preferences must be set before initHistoryDialog, which reads the screen scale from it.
        preferences = AppApplication.preferences;
        multiFilterLabel = context.getString(R.string.multi_filter_item);
        shortFilterLabel = context.getString(R.string.short_filter_item);
        View view = inflater.inflate(R.layout.activity_pool, container, false);
        TitleView titleView = (TitleView) view.findViewById(R.id.pool_title_view);
        // poolView must be assigned before initPriceFilter runs, because that method reads the
        // current price range from it.
        poolView = (PoolView) view.findViewById(R.id.pool_pool_view);
        multiBtn = (TextView) view.findViewById(R.id.pool_btn_multi);
        shortBtn = (TextView) view.findViewById(R.id.pool_btn_short);
        logBtn = (TextView) view.findViewById(R.id.pool_btn_log);

        multiBtn.setOnClickListener(tabListener);
        shortBtn.setOnClickListener(tabListener);

        logBtn.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                Intent intent = new Intent(context, ActivityPoolLog.class);
                context.startActivity(intent);
            }
        });

        // A fresh dialog and HistoryView are made each time the view is created.
        initHistoryDialog();

        // 價格過篩
        initPriceFilter((RelativeLayout) view.findViewById(R.id.pool_price_bar_layout));

        titleView.setTitle("股池");
        // The four actions are passed in this order: add record, view type, funnel, history.
        titleView.setBottomListeners(
            addRecordListener,
            viewTypeListener,
            funnelListener,
            historyListener
        );

        // 調整 title
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        (new AnalyticsReporter(context)).sendEvent("page", "pool", "股池", "");

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading started here is stopped again in onPause.
        poolView.startLoading();
    }

    @Override
    public void onPause() {
        // Clears app-wide state first, then lets the base class pause, then stops PoolView's
        // loading.
        AppApplication.resetState(context);
        super.onPause();
        poolView.stopLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pools are reset on every resume, including the first one after onCreateView.
        poolView.resetPools();
    }

    private void initHistoryDialog() {
        // Builds the history dialog's view tree in code. It has a translucent backdrop padded by
        // the preference screen scale, a vertical page with a title row and a right-aligned close
        // button, and a HistoryView that fills the rest.
        RelativeLayout alertBg = new RelativeLayout(context);
        alertBg.setPadding(DeviceUtils.dpToPx(10, context),
                (int) (20 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0)),
                DeviceUtils.dpToPx(10, context),
                (int) (50 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0))
        );
        alertBg.setBackgroundColor(Color.parseColor("#A0000000")); // #A0000000

        LinearLayout layout = new LinearLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the page fills the padded backdrop.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.bg_page);
        alertBg.addView(layout, layoutParams);

        // 標題
        RelativeLayout titleLayout = new RelativeLayout(context);
        layout.addView(titleLayout, new LinearLayout.LayoutParams(-1, -2));

        // 標題文字
        TitleView titleView = new TitleView(context);
        LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(-1, -2);
        titleView.setTitle("觸及紀錄");
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        titleLayout.addView(titleView, tvParam);

        // 關閉按鈕
        ImageView closeButton = new ImageView(context);
        // The close button is a square 45 times the screen scale, with padding of 15 times the
        // scale on each side. For example, a scale of 2 gives a 90 px button with 30 px padding.
        RelativeLayout.LayoutParams ctnParam = new RelativeLayout.LayoutParams(
                (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0) * 45)
        );
        ctnParam.addRule(RelativeLayout.CENTER_VERTICAL);
        ctnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setPadding((int) (15 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0)),
                (int) (15 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0)),
                (int) (15 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0)),
                (int) (15 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE,0)));
        closeButton.setImageResource(R.mipmap.icon_cross);
        // The close button cancels the dialog instead of dismissing it, which is the same path as
        // the back key that setCancelable(true) allows.
        closeButton.setOnClickListener((view) -> dismissDialog(view));
        titleLayout.addView(closeButton, ctnParam);

        // 觸及清單
        historyView = new HistoryView(context);
        LinearLayout.LayoutParams lyParam = new LinearLayout.LayoutParams(-1, -1);
        layout.addView(historyView, lyParam);

        filterDialog = new Dialog(context, R.style.dialogBgStyle);
        filterDialog.setCancelable(true);
        filterDialog.setContentView(alertBg);
    }

    private void dismissDialog(View v) {
        // 關閉
        filterDialog.cancel();
    }

    private void initPriceFilter(RelativeLayout relativeLayout) {

        // Tab labels follow the enum's declaration order, so a tab position maps back to the same
        // PriceRange constant in the listener below.
        List<String> tabs = new ArrayList<>();
        for (PoolController.PriceRange item : PoolController.PriceRange.values()) {
            tabs.add(item.getLabel());
        }

        priceFilterView = new FocusTabRecyclerView(context, false) {

            @Override
            public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {
                // Every tab gets 5 units of padding on each side and 14 sp text.
                holder.label.setPadding(densityHelper.toPx(5), densityHelper.toPx(5), densityHelper.toPx(5), densityHelper.toPx(5));
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            @Override
            public void styleFocusedTab(TextView label) {
                label.setBackgroundColor(Color.WHITE);
                label.setTextColor(context2.getResources().getColor(R.color.bg_page));
            }

            @Override
            public void styleUnfocusedTab(TextView label) {
                label.setBackgroundColor(Color.parseColor("#30000000"));
                label.setTextColor(Color.WHITE);
            }
        };

        priceFilterView.setBackgroundResource(R.drawable.bg_button_white);
        priceFilterView.setShowType(2);
        // Focuses the tab whose label matches PoolView's current range. If no label matches,
        // indexOf gives -1.
        priceFilterView.setFocusIndex(tabs.indexOf(poolView.getPriceFilter().getLabel()));

        priceFilterView.addItemDecoration(new ListDividerDecoration(context, 0, R.drawable.line_divider));
        priceFilterView.setItems(tabs, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView view, int position, MotionEvent event, int type) {
                // This relies on positions matching the values() order. For example, tapping the
                // third tab sets values()[2].
                PoolController.PriceRange[] list = PoolController.PriceRange.values();
                poolView.setPriceFilter(list[position]);
            }
        }, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The strip is centred in the bar, with margins of 10 on three sides and 5 at the bottom.
        params.setMargins(helper.toPx(10), helper.toPx(10), helper.toPx(10), helper.toPx(5));
        relativeLayout.addView(priceFilterView, params);
    }

}
