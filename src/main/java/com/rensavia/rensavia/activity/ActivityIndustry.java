/*
 * Shows industries in a three-column grid split into rising and falling tabs, with a live
 * two-index quote bar above and a title-bar search. onResume starts a five-minute refresh:
 * listCallback stores the first-level list in allIndustries and sends one detail request per
 * industry, and each detailCallback files its second-level list in industrySortMap and rebuilds
 * IndustryAdapter from allIndustries for the selected tab. Search matches titles across both
 * levels into searchResults. A socket client feeds twseExchange and otcExchange from two index
 * topics and reconnects after a close unless paused. Tapping a cell opens one of two detail
 * screens.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemExchange;
import com.rensavia.rensavia.domain.ItemExchangeOTC;
import com.rensavia.rensavia.domain.ItemIndustry;
import com.rensavia.rensavia.domain.result.ItemResultIndustry;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.websocket.client.core.SocketClientFactory;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;
import com.project.object.textview.AutoResizeTextView;

import app.ui.DeviceUtils;
import app.network.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in outer fields shared by the adapter, the network callbacks and the socket
 * handlers. The adapter is created lazily by the first non-empty detail response, and the search
 * bar can only be opened once that adapter exists.
 */
public class ActivityIndustry extends Activity {
    /**
     * Rows live in items, which the grid reads for count, view type, span size and binding. The
     * rising and falling partitions are rebuilt from allIndustries on every non-search update.
     */
    private class IndustryAdapter extends RecyclerView.Adapter {
        /**
         * Rows are held as Object so a row can be an industry cell or another row kind; only
         * ItemIndustry rows get view type 2 and a single span.
         */
        private List<Object> items = new ArrayList();
        private List<ItemIndustry> risingItems = new ArrayList<>();
        private List<ItemIndustry> fallingItems = new ArrayList<>();
        /**
         * Reassigned in rebuildLists to risingItems or fallingItems itself rather than a copy, so
         * it shares that list and is emptied whenever that partition is cleared.
         */
        private List<ItemIndustry> visibleItems = new ArrayList();

        /**
         * A full-width row built in code: a label on the left, and on the right a group holding a
         * fixed label and an arrow icon.
         */
        private class AllHeaderViewHolder extends RecyclerView.ViewHolder {
            TextView allLabel = new TextView(ActivityIndustry.this.context);
            ImageView arrowIcon = new ImageView(ActivityIndustry.this.context);
            View itemView;
            LinearLayout arrowContainer;

            public AllHeaderViewHolder(View allView) {
                super(allView);
                this.itemView = allView;
                // This background only lasts until binding, which replaces it with the gray
                // rounded drawable.
                allView.setBackgroundResource(R.color.red2);
                // -2 is WRAP_CONTENT in both directions.
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
                this.allLabel.setPadding(DeviceUtils.dpToPx(15.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(15.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context));
                this.allLabel.setTextColor(Color.WHITE);
                this.allLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                ((RelativeLayout) allView).addView(this.allLabel, titleParams);
                this.arrowContainer = new LinearLayout(ActivityIndustry.this.context);
                RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(-2, -2);
                // Rules 11 and 15 are RelativeLayout.ALIGN_PARENT_RIGHT and CENTER_VERTICAL,
                // pinning the arrow group to the right edge and centring it vertically.
                arrowParams.addRule(11);
                arrowParams.addRule(15);
                this.arrowContainer.setOrientation(LinearLayout.HORIZONTAL);
                ((RelativeLayout) allView).addView(this.arrowContainer, arrowParams);
                TextView arrowTitle = new TextView(ActivityIndustry.this.context);
                LinearLayout.LayoutParams arrowTitleParams = new LinearLayout.LayoutParams(-2, -2);
                // 16 is Gravity.CENTER_VERTICAL, lining the label up with the icon beside it.
                arrowTitleParams.gravity = 16;
                arrowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                arrowTitle.setTextColor(Color.WHITE);
                arrowTitle.setText("全部");
                this.arrowContainer.addView(arrowTitle, arrowTitleParams);
                // The icon box is a fixed 30dp square; the padding below shrinks the drawn image
                // inside it.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(30.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(30.0f, ActivityIndustry.this.context));
                this.arrowIcon.setImageResource(R.mipmap.icon_arrow_close);
                this.arrowIcon.setPadding(0, DeviceUtils.dpToPx(7.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(7.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(7.0f, ActivityIndustry.this.context));
                this.arrowContainer.addView(this.arrowIcon, imageParams);
            }
        }

        /**
         * Recomputes the tab rows from allIndustries: index > 0 selects the rising list, anything
         * else the falling list, and callers pass 1 when riseButton's tag is TRUE. allIndustries
         * is set by listCallback before any detail response can create the adapter, so it is
         * non-null here.
         */
        private void rebuildLists(final int index) {
            // All four lists are cleared first; since visibleItems may still alias a partition
            // from the previous call, that alias is emptied as well.
            this.risingItems.clear();
            this.fallingItems.clear();
            this.items.clear();
            this.visibleItems.clear();
            for (ItemIndustry item : ActivityIndustry.this.allIndustries) {
                // The split is by diff, not rate: a diff of exactly 0 counts as rising, and a NaN
                // diff fails the test and lands in falling.
                if (item.diff >= 0.0f) {
                    this.risingItems.add(item);
                } else {
                    this.fallingItems.add(item);
                }
            }
            // Rising tab order is rate descending. NaN or infinite rates are treated as
            // Float.MIN_VALUE, the smallest positive float, so they fall after every positive rate
            // but ahead of zero and negative ones. Example: rates 2.5, NaN, 4.0, 0.0 sort to 4.0,
            // 2.5, NaN, 0.0.
            Collections.sort(this.risingItems, new Comparator<ItemIndustry>() {
                @Override
                public int compare(ItemIndustry x, ItemIndustry y) {
                    Float xRate;
                    Float yRate;
                    if (Float.isInfinite(x.rate) || Float.isNaN(x.rate)) {
                        xRate = Float.MIN_VALUE;
                    } else {
                        xRate = x.rate;
                    }
                    if (Float.isInfinite(y.rate) || Float.isNaN(y.rate)) {
                        yRate = Float.MIN_VALUE;
                    } else {
                        yRate = y.rate;
                    }
                    // Comparing y to x reverses the natural order, which gives descending.
                    return yRate.compareTo(xRate);
                }
            });
            // Falling tab order is rate ascending, so the largest drop comes first; NaN or
            // infinite rates become Float.MAX_VALUE and sink to the end. Example: -1.2, Infinity,
            // -3.0 sort to -3.0, -1.2, Infinity.
            Collections.sort(this.fallingItems, new Comparator<ItemIndustry>() {
                @Override
                public int compare(ItemIndustry x, ItemIndustry y) {
                    Float xRate;
                    Float yRate;
                    if (Float.isInfinite(x.rate) || Float.isNaN(x.rate)) {
                        xRate = Float.MAX_VALUE;
                    } else {
                        xRate = x.rate;
                    }
                    if (Float.isInfinite(y.rate) || Float.isNaN(y.rate)) {
                        yRate = Float.MAX_VALUE;
                    } else {
                        yRate = y.rate;
                    }
                    return xRate.compareTo(yRate);
                }
            });
            // Only the two tab indexes are used: 1 for rising and 0 for falling.
            if (index > 0) {
                this.visibleItems = this.risingItems;
            } else {
                this.visibleItems = this.fallingItems;
            }
            // items gets its own references to the selected rows, so its later clear() leaves the
            // partitions intact.
            this.items.addAll(this.visibleItems);
            // The rebuild path toggles the empty view by item count; search updates always show
            // the grid.
            if (this.items.size() > 0) {
                ActivityIndustry.this.emptyView.setVisibility(View.GONE);
                ActivityIndustry.this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                ActivityIndustry.this.emptyView.setVisibility(View.VISIBLE);
                ActivityIndustry.this.recyclerView.setVisibility(View.GONE);
            }
            // The lookup is reinstalled on each rebuild. Industry cells take 1 of the grid's 3
            // spans and any other row takes all 3. It indexes items by position, so it must read
            // the same list that getItemCount reports.
            ActivityIndustry.this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (IndustryAdapter.this.items.get(position) instanceof ItemIndustry) {
                        return 1;
                    }
                    return 3;
                }
            });
        }

        /**
         * Entry point for every list change. Non-search mode rebuilds from allIndustries for the
         * given tab index; search mode shows searchResults as they stand and ignores index. Either
         * way notifyDataSetChanged redraws the whole grid, because no finer change notification is
         * sent.
         */
        public void updateList(int index, Boolean isSearch) {
            if (!isSearch.booleanValue()) {
                rebuildLists(index);
            } else {
                // A search with no matches therefore shows an empty grid rather than the
                // empty-state view.
                this.items.clear();
                this.items.addAll(ActivityIndustry.this.searchResults);
                ActivityIndustry.this.emptyView.setVisibility(View.GONE);
                ActivityIndustry.this.recyclerView.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        /**
         * One grid cell: a rounded black card with a two-line title above a rate line, built in
         * code rather than inflated.
         */
        private class IndustryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout cellLayout = new LinearLayout(ActivityIndustry.this.context);
            AutoResizeTextView titleText;
            TextView rateText;

            public IndustryViewHolder(View v) {
                super(v);
                LinearLayout.LayoutParams itemWrapLayoutParams = new LinearLayout.LayoutParams(-1, -1);
                // Each card has a 5dp margin on every side, so neighbouring cards sit 10dp apart.
                itemWrapLayoutParams.setMargins(DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context));
                this.cellLayout.setPadding(DeviceUtils.dpToPx(0.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(8.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(0.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(8.0f, ActivityIndustry.this.context));
                this.cellLayout.setBackgroundResource(R.drawable.bg_round_cell_black);
                this.cellLayout.setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) v).addView(this.cellLayout, itemWrapLayoutParams);
                this.titleText = new AutoResizeTextView(ActivityIndustry.this.context);
                // The title has a fixed 40dp height, and its minimum and maximum line counts are
                // both 2, so every card has the same title height whether the name is short or
                // wrapped.
                LinearLayout.LayoutParams titleTextLayoutParams = new LinearLayout.LayoutParams(-1, DeviceUtils.dpToPx(40.0f, ActivityIndustry.this.context));
                titleTextLayoutParams.weight = 1.0f;
                this.titleText.setGravity(Gravity.CENTER);
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                this.titleText.setMaxLines(2);
                this.titleText.setMinLines(2);
                this.titleText.setTextColor(Color.WHITE);
                this.cellLayout.addView(this.titleText, titleTextLayoutParams);
                this.rateText = new TextView(ActivityIndustry.this.context);
                LinearLayout.LayoutParams rateTextLayoutParams = new LinearLayout.LayoutParams(-1, -2);
                this.rateText.setGravity(Gravity.CENTER);
                this.rateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                this.rateText.setTextColor(Color.WHITE);
                this.cellLayout.addView(this.rateText, rateTextLayoutParams);
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Each ItemIndustry row is type 2, which onCreateViewHolder turns into an
         * IndustryViewHolder; every other row is type 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (this.items.get(position) instanceof ItemIndustry) {
                return 2;
            }
            return 1;
        }

        /**
         * Dispatches on the holder class that onCreateViewHolder created for the position's view
         * type.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RecyclerView.ViewHolder viewHolder = holder;
            int i = position;
            if (viewHolder instanceof TaiexViewHolder) {
                ((TaiexViewHolder) viewHolder).twsePriceText.setText(ActivityIndustry.this.twseExchange.num);
                ((TaiexViewHolder) viewHolder).twseDiffText.setText(ActivityIndustry.this.twseExchange.diffPrice + " " + ActivityIndustry.this.twseExchange.diffPrice100);
                ((TaiexViewHolder) viewHolder).otcPriceText.setText(ActivityIndustry.this.otcExchange.num);
                ((TaiexViewHolder) viewHolder).otcDiffText.setText(ActivityIndustry.this.otcExchange.diffPrice + " " + ActivityIndustry.this.otcExchange.diffPrice100);
                // The box colour comes from the arrow marker the socket handlers put in
                // diffPrice100: ▲ gives red and ▼ gives green2. Anything else gives gray,
                // including the zero-change dash and the empty strings set in onCreate.
                if (ActivityIndustry.this.twseExchange.diffPrice100.contains("▲")) {
                    ((LinearLayout) ((TaiexViewHolder) viewHolder).twseDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_red);
                } else if (ActivityIndustry.this.twseExchange.diffPrice100.contains("▼")) {
                    ((LinearLayout) ((TaiexViewHolder) viewHolder).twseDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_green2);
                } else {
                    ((LinearLayout) ((TaiexViewHolder) viewHolder).twseDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_gray);
                }
                if (ActivityIndustry.this.otcExchange.diffPrice100.contains("▲")) {
                    ((LinearLayout) ((TaiexViewHolder) viewHolder).otcDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_red);
                } else if (ActivityIndustry.this.otcExchange.diffPrice100.contains("▼")) {
                    ((LinearLayout) ((TaiexViewHolder) viewHolder).otcDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_green2);
                } else {
                    ((LinearLayout) ((TaiexViewHolder) viewHolder).otcDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_gray);
                }
            } else if (viewHolder instanceof AllHeaderViewHolder) {
                // Header rows expect their items entry to be an Integer index into visibleItems
                // rather than an industry.
                ItemIndustry allItem = this.visibleItems.get(((Integer) this.items.get(i)).intValue());
                ((AllHeaderViewHolder) viewHolder).allLabel.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.blue4));
                ((AllHeaderViewHolder) viewHolder).allLabel.setText(allItem.title);
                ((AllHeaderViewHolder) viewHolder).itemView.setBackgroundResource(R.drawable.bg_round_cell_gray);
                ((AllHeaderViewHolder) viewHolder).arrowContainer.setTag(allItem);
                ((AllHeaderViewHolder) viewHolder).arrowContainer.setOnClickListener((View.OnClickListener) null);
            } else if (viewHolder instanceof IndustryViewHolder) {
                // Cell rows hold the ItemIndustry itself; it goes into the tag so the shared
                // itemClickListener can tell which industry was tapped.
                ItemIndustry objItem = (ItemIndustry) this.items.get(i);
                ((IndustryViewHolder) viewHolder).cellLayout.setTag(objItem);
                ((IndustryViewHolder) viewHolder).cellLayout.setOnClickListener(ActivityIndustry.this.itemClickListener);
                // Titles longer than 10 characters get an explicit break after the tenth
                // character. For example, a 14-character title becomes 10 characters, a newline,
                // then the last 4.
                if (objItem.title.length() > 10) {
                    ((IndustryViewHolder) viewHolder).titleText.setText(objItem.title.substring(0, 10) + "\n" + objItem.title.substring(10, objItem.title.length()));
                } else {
                    ((IndustryViewHolder) viewHolder).titleText.setText(objItem.title);
                }
                // NaN or infinite rates show "--". Other rates get two decimals and a percent
                // sign, e.g. 3.456 becomes "3.46%" and -0.5 becomes "-0.50%". String.format uses
                // the default locale here.
                if (Float.isNaN(objItem.rate) || Float.isInfinite(objItem.rate)) {
                    ((IndustryViewHolder) viewHolder).rateText.setText("--");
                } else {
                    ((IndustryViewHolder) viewHolder).rateText.setText(String.format("%.2f%%", new Object[]{objItem.rate}));
                }
                // The text just set is read back to detect the dash case, which is always white.
                // Otherwise the colour follows the sign of rate, not diff: positive is red,
                // negative is line_green, and exactly zero is white.
                if (!"--".equals(((IndustryViewHolder) viewHolder).rateText.getText().toString())) {
                    if (objItem.rate > 0.0f) {
                        ((IndustryViewHolder) viewHolder).rateText.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.red));
                    } else if (objItem.rate < 0.0f) {
                        ((IndustryViewHolder) viewHolder).rateText.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.line_green));
                    } else {
                        ((IndustryViewHolder) viewHolder).rateText.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.white));
                    }
                } else {
                    ((IndustryViewHolder) viewHolder).rateText.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.white));
                }
            }
        }

        /**
         * The base implementation calls the two-argument onBindViewHolder, so a payload update is
         * a full rebind.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
            super.onBindViewHolder(holder, position, payloads);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new TaiexViewHolder(new LinearLayout(ActivityIndustry.this.context));
            }
            if (viewType == 1) {
                return new AllHeaderViewHolder(new RelativeLayout(ActivityIndustry.this.context));
            }
            if (viewType != 2) {
                return null;
            }
            return new IndustryViewHolder(new LinearLayout(ActivityIndustry.this.context));
        }

        /**
         * Two copies of adapter_industry_taiex_view are laid side by side with equal weight, one
         * per index. Each copy exposes a price text and a change text.
         */
        private class TaiexViewHolder extends RecyclerView.ViewHolder {
            TextView otcDiffText;
            TextView otcPriceText;
            TextView twseDiffText;
            TextView twsePriceText;

            public TaiexViewHolder(View v) {
                super(v);
                LinearLayout mainLayout = (LinearLayout) v;
                mainLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout cellTwseLayout = (LinearLayout) LinearLayout.inflate(ActivityIndustry.this.context, R.layout.adapter_industry_taiex_view, (ViewGroup) null);
                LinearLayout.LayoutParams twseParams = new LinearLayout.LayoutParams(-1, -2);
                // The outer edges get 5dp and each side of the shared middle edge gets 3dp,
                // leaving 6dp between the two boxes.
                twseParams.setMargins(DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(3.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context));
                twseParams.weight = 1.0f;
                mainLayout.addView(cellTwseLayout, twseParams);
                LinearLayout cellOtcLayout = (LinearLayout) LinearLayout.inflate(ActivityIndustry.this.context, R.layout.adapter_industry_taiex_view, (ViewGroup) null);
                LinearLayout.LayoutParams otcParams = new LinearLayout.LayoutParams(-1, -2);
                otcParams.setMargins(DeviceUtils.dpToPx(3.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context), DeviceUtils.dpToPx(5.0f, ActivityIndustry.this.context));
                otcParams.weight = 1.0f;
                mainLayout.addView(cellOtcLayout, otcParams);
                ((TextView) cellTwseLayout.findViewById(R.id.adapter_industry_taiex_view_txt)).setText("大盤");
                ((TextView) cellOtcLayout.findViewById(R.id.adapter_industry_taiex_view_txt)).setText("櫃買");
                this.twsePriceText = (TextView) cellTwseLayout.findViewById(R.id.adapter_industry_taiex_view_txt_price);
                this.otcPriceText = (TextView) cellOtcLayout.findViewById(R.id.adapter_industry_taiex_view_txt_price);
                this.twseDiffText = (TextView) cellTwseLayout.findViewById(R.id.adapter_industry_taiex_view_txt_diff);
                this.otcDiffText = (TextView) cellOtcLayout.findViewById(R.id.adapter_industry_taiex_view_txt_diff);
                ((LinearLayout) this.twseDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_gray);
                ((LinearLayout) this.otcDiffText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_gray);
            }
        }
    }

    /**
     * The index bar's price views; the socket handlers are the only code that writes them, through
     * runOnUiThread.
     */
    private TextView twsePriceView;
    /**
     * Latest parsed quote for each index: the socket handlers write these, and TaiexViewHolder
     * reads them when bound. onCreate sets their strings to empty because binding calls contains()
     * on diffPrice100.
     */
    private ItemExchange twseExchange;
    private TextView otcPriceView;
    private ItemExchangeOTC otcExchange;
    private TitleView titleView;
    private RecyclerView recyclerView;
    /**
     * Its visibility doubles as the search-mode flag. detailCallback skips rebuilding while it is
     * shown, and the title search button toggles it.
     */
    private ViewGroup searchBar;
    private EditText searchEdit;
    private TextView cancelSearchButton;
    private ImageView clearSearchButton;
    private RelativeLayout emptyView;
    /**
     * Created with 3 spans in onCreate; rebuildLists replaces its span lookup on each rebuild.
     */
    private BaseGridLayoutManager gridLayoutManager;
    /**
     * Handles the first-level list response. It stores the list in allIndustries (an empty list
     * when parsing gives null), and for a non-empty list sends one detail request per industry.
     * Nothing is drawn here: the grid first appears when a detail response arrives.
     */
    private RequestDispatcher.ResultListener listCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String result, RequestManager requestManager) {
            List<ItemIndustry> industryList = new ApiResponseParser(ActivityIndustry.this.context, requestManager).parseIndustries(result, ActivityIndustry.this.context.getString(R.string.api_industry_list1));
            ActivityIndustry.this.allIndustries = industryList != null ? industryList : new ArrayList<ItemIndustry>();
            if (industryList == null || industryList.size() == 0) {
                // A "True"/"False" string recording whether the last list response had no
                // industries.
                ActivityIndustry.this.listEmpty = "True";
            } else {
                ActivityIndustry.this.listEmpty = "False";
                // The token is fetched once per list response and reused for every detail request
                // it triggers.
                String memberToken = LearnerUtils.getMemberTokenOrLogin(ActivityIndustry.this.context);
                for (ItemIndustry item : ActivityIndustry.this.allIndustries) {
                    ActivityIndustry.this.requestIndustryDetail(memberToken, item.first_id, false);
                }
            }
            requestManager.hideProgress();
        }
    };
    private SharedPreferences prefs;
    private Context context;
    private LinearLayout indexBar;
    private IndustryAdapter adapter;
    /**
     * Handles one industry's second-level list. The response is filed under the first_id of its
     * first element, so every element is taken to share that parent. An empty or unparsed response
     * is ignored and leaves the grid as it is. Each non-empty response rebuilds the whole tab
     * list, so N industries can cause N rebuilds per refresh.
     */
    private RequestDispatcher.ResultListener detailCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String result, RequestManager requestManager) {
            List<ItemIndustry> industrySortList = new ApiResponseParser(ActivityIndustry.this.context, requestManager).parseSecondIndustries(result, ActivityIndustry.this.context.getString(R.string.api_industry_list2));
            if (industrySortList != null && industrySortList.size() > 0) {
                ActivityIndustry.this.industrySortMap.put(((ItemIndustry) industrySortList.get(0)).first_id, industrySortList);
                // 0 is View.VISIBLE: during a search the results stay on screen, and the tab list
                // is rebuilt later by hideSearchBar.
                if (ActivityIndustry.this.searchBar.getVisibility() != 0) {
                    if (ActivityIndustry.this.adapter != null) {
                        // A TRUE tag on riseButton maps to index 1 (rising); anything else maps to
                        // 0 (falling).
                        ActivityIndustry.this.adapter.updateList(ActivityIndustry.this.riseButton.getTag().equals(Boolean.TRUE) ? 1 : 0, false);
                    } else {
                        // The first non-empty detail response creates and attaches the adapter.
                        // Until then the grid stays hidden from onCreate and the search button
                        // does nothing.
                        ActivityIndustry.this.adapter = new IndustryAdapter();
                        ActivityIndustry.this.adapter.updateList(ActivityIndustry.this.riseButton.getTag().equals(Boolean.TRUE) ? 1 : 0, false);
                        ActivityIndustry.this.recyclerView.setAdapter(ActivityIndustry.this.adapter);
                    }
                }
            }
            requestManager.hideProgress();
        }
    };
    /**
     * True between onPause and onResume; a socket close reported in that window schedules no
     * reconnect.
     */
    private boolean paused = false;
    /**
     * Replaced on each connectSocket call and nulled by disconnectSocket.
     */
    private SocketClient socket;
    /**
     * Posted 3000 ms after an unpaused close; onDestroy removes it before disconnecting.
     */
    private Runnable reconnectSocketTask = new Runnable() {
        @Override
        public void run() {
            ActivityIndustry.this.connectSocket();
        }
    };
    /**
     * The no-argument Handler binds to the thread that constructs the activity, which is the main
     * thread, so the refresh and reconnect tasks run there.
     */
    private Handler handler = new Handler();
    private Dialog loadingDialog;
    /**
     * Dismisses the loading dialog only if it exists and is still showing, so running it twice is
     * harmless.
     */
    private Runnable dismissLoadingTask = new Runnable() {
        @Override
        public void run() {
            if (ActivityIndustry.this.loadingDialog != null && ActivityIndustry.this.loadingDialog.isShowing()) {
                ActivityIndustry.this.loadingDialog.dismiss();
            }
        }
    };
    /**
     * True only for the first refresh run; the value is passed to requestIndustryList as isFirst.
     */
    private boolean firstLoad = true;
    /**
     * A refresh loop that reposts itself: it requests the list when a member token is available,
     * then posts itself again 300000 ms (five minutes) later. onResume posts it at once and
     * onPause removes it, so it runs only while the screen is in the foreground.
     */
    private Runnable refreshListRunnable = new Runnable() {
        @Override
        public void run() {
            String memberToken = LearnerUtils.getMemberTokenOrLogin(ActivityIndustry.this.context);
            // With an empty token this round sends nothing but is still rescheduled, and firstLoad
            // is still cleared, so a later successful request is not marked as first.
            if (!"".equals(memberToken)) {
                ActivityIndustry.this.requestIndustryList(memberToken, Boolean.valueOf(ActivityIndustry.this.firstLoad));
            }
            ActivityIndustry.this.firstLoad = false;
            ActivityIndustry.this.handler.postDelayed(ActivityIndustry.this.refreshListRunnable, 300000);
        }
    };
    private String listEmpty;
    /**
     * Null until the first list response arrives; filterIndustries checks for null, while
     * rebuildLists relies on it already being set.
     */
    private List<ItemIndustry> allIndustries;
    /**
     * Second-level lists keyed by first_id. The map is never cleared, so entries survive refreshes
     * until the same key is overwritten, and search covers every list received so far.
     */
    private Map<String, List<ItemIndustry>> industrySortMap = new HashMap();
    /**
     * Rebuilt by filterIndustries and shown by the adapter in search mode; the focus listener
     * swaps in a new empty list.
     */
    private List<ItemIndustry> searchResults = new ArrayList();
    private LinearLayout buttonBar;
    private TextView riseButton;
    private TextView fallenButton;
    /**
     * Makes the tapped tab the only selected one and then rebuilds. The tab choice exists only as
     * riseButton's Boolean tag, which every caller reads to choose index 1 or 0.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityIndustry.this.setTabSelected(ActivityIndustry.this.fallenButton, false);
            ActivityIndustry.this.setTabSelected(ActivityIndustry.this.riseButton, false);
            ActivityIndustry.this.setTabSelected(view, true);
            if (ActivityIndustry.this.adapter != null) {
                ActivityIndustry.this.adapter.updateList(ActivityIndustry.this.riseButton.getTag().equals(Boolean.TRUE) ? 1 : 0, false);
            }
        }
    };
    /**
     * Items with a second_id open ActivityIndustryThird with Sort_ extras; the rest open
     * ActivityIndustrySort keyed by first_id with Industry_ extras. Both pass real_time, history
     * and diff joined by commas in that order, e.g. values 101.5, 100.0 and 1.5 give
     * "101.5,100.0,1.5".
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View itemView) {
            Intent intent;
            String priceExtra;
            String priceExtraKey;
            ItemIndustry item = (ItemIndustry) itemView.getTag();
            // A view without an item tag is ignored.
            if (item != null) {
                if (item.second_id != null) {
                    intent = new Intent(ActivityIndustry.this.context, ActivityIndustryThird.class);
                    intent.putExtra("Sort_Id", item.second_id);
                    intent.putExtra("Sort_Title", item.title);
                    priceExtra = item.real_time + "," + item.history + "," + item.diff;
                    priceExtraKey = "Sort_Price";
                } else {
                    intent = new Intent(ActivityIndustry.this.context, ActivityIndustrySort.class);
                    intent.putExtra("Industry_Id", item.first_id);
                    intent.putExtra("Industry_Title", item.title);
                    priceExtra = item.real_time + "," + item.history + "," + item.diff;
                    priceExtraKey = "Industry_Price";
                }
                intent.putExtra(priceExtraKey, priceExtra);
                ActivityIndustry.this.context.startActivity(intent);
            }
        }
    };

    /**
     * Builds the screen, and the order of steps matters. context is assigned before any view code
     * uses it, both tabs are tagged before anything reads riseButton's tag, and the exchange
     * strings are emptied before connectSocket can deliver updates. Loading the list starts in
     * onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry);
        this.context = this;
        this.prefs = AppApplication.preferences;
        this.titleView = (TitleView) findViewById(R.id.industry_title_view);
        this.recyclerView = (RecyclerView) findViewById(R.id.industry_recycler_view);
        // A 3-column grid; the span lookup installed by rebuildLists decides how wide each row is.
        this.gridLayoutManager = new BaseGridLayoutManager(this.context, 3);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.loadingDialog = LearnerUtils.showLoadingDialog(this.context, 1500);
        this.indexBar = (LinearLayout) findViewById(R.id.industry_taxei_layout);
        this.indexBar.setBackgroundColor(Color.parseColor("#70000000"));
        // The index bar is built in code: two equal-weight halves, each a title over a
        // right-aligned price, separated by a 2dp divider.
        RelativeLayout twseLayout = new RelativeLayout(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.weight = 1.0f;
        twseLayout.setPadding(DeviceUtils.dpToPx(10.0f, this.context), DeviceUtils.dpToPx(15.0f, this.context), DeviceUtils.dpToPx(10.0f, this.context), DeviceUtils.dpToPx(15.0f, this.context));
        this.indexBar.addView(twseLayout, layoutParams);
        TextView twseTitle = new TextView(this.context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        twseTitle.setGravity(Gravity.TOP);
        twseTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        twseTitle.setTextColor(Color.WHITE);
        twseTitle.setText("加權");
        twseLayout.addView(twseTitle, titleParams);
        this.twsePriceView = new TextView(this.context);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(-1, -2);
        viewParams.weight = 1.0f;
        this.twsePriceView.setGravity(Gravity.RIGHT);
        this.twsePriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        this.twsePriceView.setTextColor(Color.WHITE);
        // Starting with a newline makes the view two lines tall before the first quote arrives,
        // matching the two-line price and change text the socket handlers write later.
        this.twsePriceView.setText("\n");
        this.twsePriceView.setLineSpacing(1.2f, 1.2f);
        twseLayout.addView(this.twsePriceView, viewParams);
        View centerLine = new View(this.context);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(2.0f, this.context), -1);
        lineParams.setMargins(0, DeviceUtils.dpToPx(15.0f, this.context), 0, DeviceUtils.dpToPx(15.0f, this.context));
        centerLine.setBackgroundColor(ContextCompat.getColor(this.context, R.color.list_wire));
        this.indexBar.addView(centerLine, lineParams);
        RelativeLayout otcLayout = new RelativeLayout(this.context);
        LinearLayout.LayoutParams otcParams = new LinearLayout.LayoutParams(-1, -2);
        otcParams.weight = 1.0f;
        otcLayout.setPadding(DeviceUtils.dpToPx(10.0f, this.context), DeviceUtils.dpToPx(15.0f, this.context), DeviceUtils.dpToPx(10.0f, this.context), DeviceUtils.dpToPx(15.0f, this.context));
        this.indexBar.addView(otcLayout, otcParams);
        TextView otcTitle = new TextView(this.context);
        LinearLayout.LayoutParams otcTitleParams = new LinearLayout.LayoutParams(-2, -2);
        otcTitle.setGravity(Gravity.TOP);
        otcTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        otcTitle.setTextColor(Color.WHITE);
        otcTitle.setText("櫃買");
        otcLayout.addView(otcTitle, otcTitleParams);
        this.otcPriceView = new TextView(this.context);
        LinearLayout.LayoutParams otcParams2 = new LinearLayout.LayoutParams(-1, -2);
        otcParams2.weight = 1.0f;
        this.otcPriceView.setGravity(Gravity.RIGHT);
        this.otcPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        this.otcPriceView.setTextColor(Color.WHITE);
        this.otcPriceView.setText("\n");
        this.otcPriceView.setLineSpacing(1.2f, 1.2f);
        otcLayout.addView(this.otcPriceView, otcParams2);
        this.buttonBar = (LinearLayout) findViewById(R.id.industry_button_bar);
        this.searchBar = (ViewGroup) findViewById(R.id.industry_search_bar);
        this.searchEdit = (EditText) findViewById(R.id.search_bar_edt_search);
        this.cancelSearchButton = (TextView) this.searchBar.findViewById(R.id.search_bar_btn_cancel);
        this.clearSearchButton = (ImageView) this.searchBar.findViewById(R.id.search_bar_btn_del);
        this.clearSearchButton.setRotation(45.0f);
        // Search mode is off at start; the title search button opens it once the adapter exists.
        this.searchBar.setVisibility(View.GONE);
        // Setting "." and then "" runs onTextChanged twice: first it filters by ".", then the
        // empty text clears searchResults and shows the blank search grid. The end state is an
        // empty field with no results.
        this.clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityIndustry.this.searchEdit.setText(".");
                ActivityIndustry.this.searchEdit.setText("");
            }
        });
        this.cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityIndustry.this.hideSearchBar();
            }
        });
        // Gaining focus enters search mode with a fresh empty result list, so the grid goes blank
        // until text is typed. hideSearchBar drops the focus, so the next tap runs this again.
        this.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ActivityIndustry.this.clearSearchButton.setVisibility(View.VISIBLE);
                    ActivityIndustry.this.cancelSearchButton.setVisibility(View.VISIBLE);
                    ActivityIndustry.this.searchResults = new ArrayList<>();
                    if (ActivityIndustry.this.adapter != null) {
                        ActivityIndustry.this.adapter.updateList(1, true);
                    }
                }
            }
        });
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the field itself, trimmed. Empty or whitespace-only text empties the
                // results and shows the blank search grid. This listener only runs once the search
                // bar has been opened, which requires the adapter.
                if ("".equals(ActivityIndustry.this.searchEdit.getText().toString().trim())) {
                    ActivityIndustry.this.searchResults.clear();
                    ActivityIndustry.this.adapter.updateList(1, true);
                }
                // Non-blank text is filtered with the untrimmed string, so leading or trailing
                // spaces become part of the match.
                if (!"".equals(charSequence.toString().trim())) {
                    ActivityIndustry.this.filterIndustries(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.riseButton = (TextView) findViewById(R.id.industry_rise_view);
        this.fallenButton = (TextView) findViewById(R.id.industry_fallen_view);
        this.riseButton.setOnClickListener(this.tabClickListener);
        this.fallenButton.setOnClickListener(this.tabClickListener);
        // Rising is selected at start, so the first rebuild shows the rising list.
        setTabSelected(this.riseButton, true);
        setTabSelected(this.fallenButton, false);
        // The empty-state view's second child is used as its message TextView. The view is added
        // to the title view's parent, and it and the grid both start hidden until rebuildLists
        // shows one of them.
        this.emptyView = new EmptyStateBuilder().createEmptyView(this.context, this.prefs);
        ((TextView) this.emptyView.getChildAt(1)).setText("沒有符合的產業");
        ((LinearLayout) this.titleView.getParent()).addView(this.emptyView);
        this.emptyView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        // Fresh quote holders; the empty strings keep binds and string concatenation from meeting
        // null before the first socket message.
        this.twseExchange = new ItemExchange();
        this.otcExchange = new ItemExchangeOTC();
        this.twseExchange.num = "";
        this.twseExchange.diffPrice = "";
        this.twseExchange.diffPrice100 = "";
        this.otcExchange.num = "";
        this.otcExchange.diffPrice = "";
        this.otcExchange.diffPrice100 = "";
        this.titleView.setTitle("細產業");
        // The socket starts here, once, and afterwards is only recreated by the reconnect task.
        connectSocket();
        setupTitleButton();
    }

    /**
     * The pending reconnect is cancelled before disconnecting, so a queued task cannot open a new
     * socket after the screen is gone. The refresh task was already removed in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacks(this.reconnectSocketTask);
        disconnectSocket();
    }

    /**
     * paused is set first, so a socket close during pause schedules no reconnect; then the refresh
     * loop is stopped.
     */
    @Override
    protected void onPause() {
        this.paused = true;
        super.onPause();
        this.handler.removeCallbacks(this.refreshListRunnable);
    }

    /**
     * The refresh task is posted at once, so each return to the screen reloads the list and
     * restarts the five-minute cycle.
     */
    @Override
    protected void onResume() {
        this.paused = false;
        super.onResume();
        this.handler.post(this.refreshListRunnable);
    }

    /**
     * The title search button toggles search mode, but only once the adapter exists. Opening hides
     * the tab bar and shows the search bar; closing goes through hideSearchBar.
     */
    private void setupTitleButton() {
        this.titleView.setSearchListener(new ThrottledClickListener(0) {
            @Override
            public void onDebouncedClick(View v) {
                if (ActivityIndustry.this.adapter != null) {
                    // 0 is View.VISIBLE, so a second tap closes the search bar.
                    if (ActivityIndustry.this.searchBar.getVisibility() == 0) {
                        ActivityIndustry.this.hideSearchBar();
                        return;
                    }
                    ActivityIndustry.this.buttonBar.setVisibility(View.GONE);
                    ActivityIndustry.this.searchBar.setVisibility(View.VISIBLE);
                }
            }
        }, 11);
    }

    /**
     * Leaves search mode and shows the selected tab's list again.
     */
    private void hideSearchBar() {
        this.buttonBar.setVisibility(View.VISIBLE);
        this.searchBar.setVisibility(View.GONE);
        // Clearing the text fires onTextChanged, which puts the adapter back into search mode with
        // no results. The updateList call at the end is what restores the tab list, so it must
        // stay last.
        this.searchEdit.setText("");
        // Turning focusability off clears the field's focus. Turning touch focus back on (which
        // also makes the view focusable) lets a later tap focus it and run the focus listener
        // again.
        this.searchEdit.setFocusable(false);
        this.searchEdit.setFocusableInTouchMode(true);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 2);
        this.adapter.updateList(this.riseButton.getTag().equals(Boolean.TRUE) ? 1 : 0, false);
    }

    /**
     * Rebuilds searchResults from every title containing keyword as a case-sensitive substring:
     * first-level industries first, then each stored second-level list. List.contains stops an
     * item equal to one already present from being added again. The second-level part follows
     * HashMap iteration order, which is not fixed. The call always leaves the adapter in search
     * mode; the index 1 is ignored there.
     */
    private void filterIndustries(String keyword) {
        this.searchResults.clear();
        // If the list is not loaded yet or the keyword is empty, the result stays empty.
        if (!(this.allIndustries == null || "".equals(keyword))) {
            for (ItemIndustry item : this.allIndustries) {
                if (item.title.contains(keyword) && !this.searchResults.contains(item)) {
                    this.searchResults.add(item);
                }
            }
            Iterator it = this.industrySortMap.keySet().iterator();
            while (it.hasNext()) {
                for (ItemIndustry item2 : this.industrySortMap.get((String) it.next())) {
                    if (item2.title.contains(keyword) && !this.searchResults.contains(item2)) {
                        this.searchResults.add(item2);
                    }
                }
            }
        }
        this.adapter.updateList(1, true);
    }

    /**
     * Selection is stored as a Boolean tag plus a background: selected views get bg_title,
     * unselected views get colour 0, which is transparent. A null view is ignored.
     */
    private void setTabSelected(View view, boolean isSelected) {
        if (view != null) {
            if (isSelected) {
                view.setTag(true);
                view.setBackgroundResource(R.color.bg_title);
                return;
            }
            view.setTag(false);
            view.setBackgroundColor(0);
        }
    }

    /**
     * Sends the encrypted request for the first-level list to server_domain, with listCallback
     * handling the response; isFirst is passed through to executeRequestAndDismiss.
     */
    private void requestIndustryList(String memberToken, Boolean isFirst) {
        RequestDispatcher requestDispatcher = new RequestDispatcher(this.context);
        requestDispatcher.getManager().setTimeout(1073741823);
        String txid = this.context.getString(R.string.api_industry_list1);
        LearnerUtils util = new LearnerUtils();
        ItemResultMember responseObj = new ItemResultMember();
        // Each value goes through appendToBuffer on the same LearnerUtils instance in a fixed
        // order, with the literal "A" between device id and member token. computeChecksum is then
        // called with the txid, so the checksum is set last.
        responseObj.deviceToken = util.appendToBuffer(LearnerUtils.getFirebaseToken());
        responseObj.deviceUUID = util.appendToBuffer(DeviceUtils.getDeviceId(this.context));
        util.appendToBuffer("A");
        responseObj.memberToken = util.appendToBuffer(memberToken);
        responseObj.checksum = util.computeChecksum(txid);
        RequestParams params = new RequestParams();
        // Gson serialises the whole object, encryptAes takes the txid string as its second
        // argument, and the txid is also sent as a separate plain parameter.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson((Object) responseObj), txid));
        params.add("txid", txid);
        requestDispatcher.setListener(this.listCallback);
        requestDispatcher.executeRequestAndDismiss(this.context.getString(R.string.server_domain), params, isFirst, false, false);
    }

    /**
     * Same request shape as requestIndustryList, but ItemResultIndustry also carries first_id and
     * the response goes to detailCallback. listCallback always passes false for isFirst.
     */
    private void requestIndustryDetail(String memberToken, String first_id, Boolean isFirst) {
        RequestDispatcher requestDispatcher = new RequestDispatcher(this.context);
        requestDispatcher.getManager().setTimeout(1073741823);
        String txid = this.context.getString(R.string.api_industry_list2);
        LearnerUtils util = new LearnerUtils();
        ItemResultIndustry responseObj = new ItemResultIndustry();
        responseObj.deviceToken = util.appendToBuffer(LearnerUtils.getFirebaseToken());
        responseObj.deviceUUID = util.appendToBuffer(DeviceUtils.getDeviceId(this.context));
        util.appendToBuffer("A");
        responseObj.memberToken = util.appendToBuffer(memberToken);
        // first_id is appended after the member token and before the checksum is computed.
        responseObj.first_id = util.appendToBuffer(first_id);
        responseObj.checksum = util.computeChecksum(txid);
        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson((Object) responseObj), txid));
        params.add("txid", txid);
        requestDispatcher.setListener(this.detailCallback);
        requestDispatcher.executeRequestAndDismiss(this.context.getString(R.string.server_domain), params, isFirst, false, false);
    }

    /**
     * Each call builds a new client and replaces socket. The status listener and topic
     * subscriptions are registered before connect() is called.
     */
    public void connectSocket() {
        this.socket = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, this.context.getString(R.string.web_socket_domain));
        this.socket.events().onEvent(event -> onSocketStatus(event));
        subscribeKbar();
        this.socket.connect();
    }

    /**
     * Nulling socket makes a second call do nothing.
     */
    public void disconnectSocket() {
        if (this.socket != null) {
            this.socket.disconnect();
            this.socket = null;
        }
    }

    /**
     * Only CLOSED is handled. When not paused, the current client is dropped and connectSocket
     * runs 3000 ms later with a new client; other states are ignored.
     */
    private void onSocketStatus(SocketEvent event) {
        switch (event.getState()) {
            case CLOSED:
                if (!this.paused) {
                    disconnectSocket();
                    this.handler.postDelayed(this.reconnectSocketTask, 3000);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Parses one index message, computes the change from a base price, and updates twseExchange
     * and the left price view. A parse error is printed, the message is skipped, and the last
     * display stays.
     */
    private void handleTwseKbar(SocketMessage msg) {
        String s = msg.getHeader("destination");
        try {
            String s2 = msg.getBody();
            s2.replaceAll("\"", "\"");
            // A single message is wrapped so it parses as an array
            if (s2.indexOf("[") == -1) {
                s2 = "[" + s2 + "]";
            }
            JSONArray jsonAr = new JSONArray(s2);
            // The last array element is the latest one. Its "content" field is itself a JSON
            // string, parsed a second time, and its "data" value is a comma-separated list of at
            // least five values.
            JSONObject jsonOb = new JSONObject(jsonAr.getJSONObject(jsonAr.length() - 1).getString("content"));
            String[] data = jsonOb.getString("data").split(",");
            float lastExchange = Float.valueOf(data[0]).floatValue();
            // The base price is previousPrice when set; when it is empty the latest price is its
            // own base, giving a change of 0.
            float priceChange = "".equals(this.twseExchange.previousPrice) ? lastExchange : Float.valueOf(this.twseExchange.previousPrice).floatValue();
            // A message with two or more entries resets the base to the first entry's price and
            // keeps it for later single-entry messages. Example: entries at 100.00 then 101.50
            // give a change of 1.5; a later single entry at 99.00 gives -1.0 against the stored
            // 100.0.
            if (jsonAr.length() >= 2) {
                priceChange = Float.valueOf(new JSONObject(jsonAr.getJSONObject(0).getString("content")).getString("data").split(",")[0]).floatValue();
                this.twseExchange.previousPrice = String.valueOf(priceChange);
            }
            float change = lastExchange - priceChange;
            ItemExchange itemExchange = this.twseExchange;
            itemExchange.num = data[0];
            itemExchange.sum = data[1];
            itemExchange.count = data[2];
            itemExchange.priceSum = data[3];
            itemExchange.date = data[4];
            // Only positive changes get a "+" prefix; negatives carry their own minus. E.g. 1.5
            // becomes "+1.50" and -1.0 becomes "-1.00".
            itemExchange.diffPrice = String.format("%s%.2f", new Object[]{change > 0.0f ? "+" : "", Float.valueOf(change)});
            // Percent is change relative to base, e.g. 1.5 on 100 gives " (1.50%)▲"; every
            // non-positive change gets ▼ here.
            this.twseExchange.diffPrice100 = String.format(" (%.2f%%)%s", new Object[]{Float.valueOf((100.0f * change) / priceChange), change > 0.0f ? "▲" : "▼"});
            // An exact zero replaces the marker with a dash: " (0.00%)－".
            if (change == 0.0f) {
                this.twseExchange.diffPrice100 = String.format(" (%.2f%%)%s", new Object[]{Float.valueOf(0.0f), "－"});
            }
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // runOnUiThread runs this on the main thread whatever thread delivered the
                    // message; errors while updating the view are swallowed.
                    try {
                        // Price goes on the first line and the signed change with percent on the
                        // second; fromHtml turns the <br> into the line break.
                        ActivityIndustry.this.twsePriceView.setText(Html.fromHtml(ActivityIndustry.this.twseExchange.num + "<br>" + ActivityIndustry.this.twseExchange.diffPrice + ActivityIndustry.this.twseExchange.diffPrice100));
                        // The colour comes from the text: a minus sign, or missing text, gives
                        // line_green, otherwise red. A change that parses to zero is then set to
                        // white, so "0.00" turns red and then white.
                        if ("".equals(ActivityIndustry.this.twseExchange.diffPrice) || ActivityIndustry.this.twseExchange.diffPrice == null || ActivityIndustry.this.twseExchange.diffPrice.contains("-")) {
                            ActivityIndustry.this.twsePriceView.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.line_green));
                        } else {
                            ActivityIndustry.this.twsePriceView.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.red));
                        }
                        boolean checkFormat = !"".equals(ActivityIndustry.this.twseExchange.diffPrice) && ActivityIndustry.this.twseExchange.diffPrice != null && Float.valueOf(ActivityIndustry.this.twseExchange.diffPrice).floatValue() == 0.0f;
                        if (checkFormat) {
                            ActivityIndustry.this.twsePriceView.setTextColor(Color.WHITE);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Same parsing, base-price and formatting rules as handleTwseKbar, writing otcExchange and
     * otcPriceView; otcExchange keeps its own previousPrice.
     */
    private void handleOtcKbar(SocketMessage msg) {
        String s = msg.getHeader("destination");
        try {
            String s2 = msg.getBody();
            s2.replaceAll("\"", "\"");
            // A single message is wrapped so it parses as an array
            if (s2.indexOf("[") == -1) {
                s2 = "[" + s2 + "]";
            }
            JSONArray jsonAr = new JSONArray(s2);
            JSONObject jsonOb = new JSONObject(jsonAr.getJSONObject(jsonAr.length() - 1).getString("content"));
            String[] data = jsonOb.getString("data").split(",");
            float lastExchange = Float.valueOf(data[0]).floatValue();
            float priceChange = "".equals(this.otcExchange.previousPrice) ? lastExchange : Float.valueOf(this.otcExchange.previousPrice).floatValue();
            if (jsonAr.length() >= 2) {
                priceChange = Float.valueOf(new JSONObject(jsonAr.getJSONObject(0).getString("content")).getString("data").split(",")[0]).floatValue();
                this.otcExchange.previousPrice = String.valueOf(priceChange);
            }
            float change = lastExchange - priceChange;
            ItemExchangeOTC itemExchange = this.otcExchange;
            itemExchange.num = data[0];
            itemExchange.sum = data[1];
            itemExchange.count = data[2];
            itemExchange.priceSum = data[3];
            itemExchange.date = data[4];
            itemExchange.diffPrice = String.format("%s%.2f", new Object[]{change > 0.0f ? "+" : "", Float.valueOf(change)});
            this.otcExchange.diffPrice100 = String.format(" (%.2f%%)%s", new Object[]{Float.valueOf((100.0f * change) / priceChange), change > 0.0f ? "▲" : "▼"});
            if (change == 0.0f) {
                this.otcExchange.diffPrice100 = String.format(" (%.2f%%)%s", new Object[]{Float.valueOf(0.0f), "－"});
            }
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A plain newline splits price and change here, since this view gets plain
                        // text rather than HTML.
                        ActivityIndustry.this.otcPriceView.setText(ActivityIndustry.this.otcExchange.num + "\n" + ActivityIndustry.this.otcExchange.diffPrice + ActivityIndustry.this.otcExchange.diffPrice100);
                        // Same colour rules as the other index: minus or missing gives green,
                        // otherwise red, and zero gives white.
                        if ("".equals(ActivityIndustry.this.otcExchange.diffPrice) || ActivityIndustry.this.otcExchange.diffPrice == null || ActivityIndustry.this.otcExchange.diffPrice.contains("-")) {
                            ActivityIndustry.this.otcPriceView.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.line_green));
                        } else {
                            ActivityIndustry.this.otcPriceView.setTextColor(ContextCompat.getColor(ActivityIndustry.this.context, R.color.red));
                        }
                        boolean checkFormat = !"".equals(ActivityIndustry.this.otcExchange.diffPrice) && ActivityIndustry.this.otcExchange.diffPrice != null && Float.valueOf(ActivityIndustry.this.otcExchange.diffPrice).floatValue() == 0.0f;
                        if (checkFormat) {
                            ActivityIndustry.this.otcPriceView.setTextColor(Color.WHITE);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Binds each index topic to its handler on the current client; connectSocket calls this for
     * each new client before connect(). Any failure is printed, not rethrown.
     */
    private void subscribeKbar() {
        try {
            String twstkKbarTopic = this.context.getString(R.string.ws_api_topic_kbar);
            this.socket.topic("/topic/index.TWSE").onMessage(msg -> handleTwseKbar(msg));
            this.socket.topic("/topic/index.OTC").onMessage(msg -> handleOtcKbar(msg));
        } catch (Exception e) { e.printStackTrace(); }
    }
}
