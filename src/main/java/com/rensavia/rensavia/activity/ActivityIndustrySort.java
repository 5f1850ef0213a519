/*
 * Shows one top-level industry: its market value and change in the header, a K-line chart, and a
 * three-column grid of its sub-industries ranked by rate. onCreate reads the industry's id, title
 * and "real_time,history,diff" price string from the launching intent or saved state, fills the
 * header, and requests chart data once. onResume posts refreshTask, which requests the
 * sub-industry list at once and then every five minutes until onPause removes it. listCallback
 * sorts the parsed list into the field the adapter reads, and priceCallback passes bars to
 * showKline. Tapping a cell opens ActivityIndustryThird with that sub-industry's values in the
 * same comma-joined price format.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemIndustry;
import com.rensavia.rensavia.domain.ItemMarketValueKbar;
import com.rensavia.rensavia.domain.result.ItemResultIndustry;
import com.rensavia.rensavia.domain.result.ItemResultPerformance;
import com.rensavia.rensavia.object.Socket.TextLiveView;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.popup.LoadingStateView;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.k_line.KLineView;
import com.project.object.textview.AutoResizeTextView;
import app.ui.DeviceUtils;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityIndustrySort extends Activity {
    private Context context;
    private TitleView titleView;
    private RecyclerView recyclerView;

    private TextLiveView priceView;
    private TextLiveView diffPriceView;

    private LoadingStateView loadingView;
    private Dialog loadingDialog;

    private Handler handler = new Handler();
    private boolean requesting = false;
    /**
     * Null until the first list response arrives, then "False" for a non-empty result or "True"
     * for an empty one; onWindowFocusChanged uses non-null to tell that a response has already
     * come back.
     */
    private String emptyFlag;

    private SharedPreferences preferences;

    /**
     * The tag is the ItemIndustry bound in onBindViewHolder, and a view with no tag is ignored.
     * The price extra is built as real_time, history and diff joined by commas, the same layout
     * onCreate splits here.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            ItemIndustry industry = (ItemIndustry) v.getTag();
            Intent intent = new Intent(context, ActivityIndustryThird.class);
            intent.putExtra("Sort_Id", industry.second_id);
            intent.putExtra("Sort_Title", industry.title);
            intent.putExtra("Sort_Price", industry.real_time + "," + industry.history + "," + industry.diff);
            context.startActivity(intent);
        }
    };

    /**
     * Reschedules itself 300000 ms later on every run, even when the token is empty, so it keeps
     * polling until onPause removes it; onResume restarts it with an immediate run. It always
     * sends force as false.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            String token = LearnerUtils.getMemberTokenOrLogin(context);
            // 如果已經登入成功，使用會員的TOKEN
            if (!"".equals(token)) {
                requestIndustryList(token, industry.first_id, false);
            }
            requesting = false;
            handler.postDelayed(refreshTask, 5 * 60 * 1000);
        }
    };

    // 關閉 Loading 對話框
    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Parses the sub-industry list into the field the adapter reads. On a non-empty result it
     * sorts, hides the loading state and refreshes or creates the adapter; on a null or empty
     * result it shows the empty state.
     */
    private RequestDispatcher.ResultListener listCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String result, RequestManager requestManager) {
            ApiResponseParser parser = new ApiResponseParser(context, requestManager);
            industries = parser.parseSecondIndustries(result, context.getString(R.string.api_industry_list2));
            if (industries != null && industries.size() > 0) {
                emptyFlag = "False";
                // 依照 rate 由大至小排序
                Collections.sort(industries, (o1, o2) -> {
                    Float op1 = o1.rate;
                    if (op1.isInfinite() || op1.isNaN()) op1 = Float.NEGATIVE_INFINITY;
                    Float op2 = o2.rate;
                    if (op2.isInfinite() || op2.isNaN()) op2 = Float.NEGATIVE_INFINITY;
                    return op2.compareTo(op1);
                });
                if (loadingView != null) {
                    loadingView.dismiss();
                }
                // The adapter is created only on the first non-empty result; later results reuse
                // it and just notify, since it reads the industries field directly.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new IndustryAdapter();
                    recyclerView.setAdapter(adapter);
                }
            } else {
                emptyFlag = "True";
                // A null list is replaced with an empty one so getItemCount on an existing adapter
                // does not dereference null.
                if (industries == null) {
                    industries = new ArrayList<>();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (loadingView != null) {
                    loadingView.showEmpty();
                }
            }
            requestManager.hideProgress();
        }
    };

    /**
     * A null or empty bar list is ignored, so the chart keeps whatever it last showed.
     */
    private RequestDispatcher.ResultListener priceCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String result, RequestManager requestManager) {
            ApiResponseParser parser = new ApiResponseParser(context, requestManager);
            List<ItemMarketValueKbar> kbars = parser.parseMarketValues(result, context.getString(R.string.api_industry_price1));
            if (kbars != null && kbars.size() != 0) {
                showKline(kbars);
            }
        }
    };

    private IndustryAdapter adapter;
    private List<ItemIndustry> industries;
    private ItemIndustry industry;

    private KLineView klineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry_sort);

        context = this;
        preferences = AppApplication.preferences;

        titleView = (TitleView) findViewById(R.id.industry_sort_title_view);
        recyclerView = (RecyclerView) findViewById(R.id.industry_sort_recycler_view);

        priceView = (TextLiveView) findViewById(R.id.industry_sort_txt_price);
        diffPriceView = (TextLiveView) findViewById(R.id.industry_sort_txt_diffprice);

        loadingDialog = LearnerUtils.showLoadingDialog(context, 1500);

        // Three columns per row; each cell is built by IndustryViewHolder.
        recyclerView.setLayoutManager(new BaseGridLayoutManager(context, 3));

        klineView = (KLineView) findViewById(R.id.industry_sort_kline_view);
        klineView.setHaveScroll(true);
        klineView.setVolumeVisible(false);
        klineView.setClickClose(true);
        klineView.setCrossDoubleClickListener(true);
        klineView.setStateType(0);
        klineView.setPriceMode(1);
        klineView.setHightLowOffset(true);
        klineView.setShowMaxMin(true);

        // Any failure here, such as a missing price extra, fewer than three comma fields or a
        // non-numeric diff or history, is swallowed and leaves the header text unset. The industry
        // object is created before anything can throw, so the setTitle call after the block always
        // has an object to read.
        try {
            if (savedInstanceState == null) {
                if (industry == null) {
                    industry = new ItemIndustry();
                }
                industry.first_id = getIntent().getStringExtra("Industry_Id");
                industry.title = getIntent().getStringExtra("Industry_Title");
                String price = getIntent().getStringExtra("Industry_Price");
                String[] p = price.split(",");
                industry.real_time = p[0];
                industry.history = p[1];
                industry.diff = Float.valueOf(p[2]);
            } else {
                if (industry == null) {
                    industry = new ItemIndustry();
                }
                industry.first_id = savedInstanceState.getString("Industry_Id");
                industry.title = savedInstanceState.getString("Industry_Title");
                String price = savedInstanceState.getString("Industry_Price");
                String[] p = price.split(",");
                industry.real_time = p[0];
                industry.history = p[1];
                industry.diff = Float.valueOf(p[2]);
            }
            // Only a diff above zero gets "+" and ▲; zero and negative values get ▼, and a
            // negative number carries its own minus sign. Example: real_time "120", history "100",
            // diff 20 gives "120億▲" and "+20.00億 (+20.00%)", where the percentage is 20 * 100 /
            // 100.
            String plusSign = industry.diff > 0 ? "+" : "";
            String format = "%.2f億 (" + plusSign + "%.2f%%)";
            priceView.setText(industry.real_time + "億" + (plusSign.equals("+") ? "▲" : "▼"));
            diffPriceView.setPriceText(plusSign + String.format(format, industry.diff, industry.diff * 100 / Float.valueOf(industry.history)), industry.diff);
            // Copies the color that setPriceText left on the change line so both header lines
            // match.
            priceView.setTextColor(diffPriceView.getCurrentTextColor());
        } catch (Exception ignored) {
        }
        titleView.setTitle(industry.title);

        // Chart data is requested only here, once per creation; refreshTask reloads the list but
        // not the chart.
        String token = LearnerUtils.getMemberTokenOrLogin(context);
        if (!"".equals(token)) {
            requestPerformance(token, industry.first_id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the five-minute polling while the screen is not visible; onResume posts it again.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refreshTask);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written in the same keys and comma format that onCreate parses when restoring, with diff
        // in Float's string form.
        outState.putString("Industry_Id", industry.first_id);
        outState.putString("Industry_Title", industry.title);
        outState.putString("Industry_Price", industry.real_time + "," +
                industry.history + "," + industry.diff);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        // The loading view is built on the first focus gain, offset by the stored TOP_OFFSET value
        // (0 if absent, cast to int). Until then listCallback skips it, so an empty response that
        // arrived earlier is shown here.
        if (loadingView == null) {
            loadingView = new LoadingStateView(context, titleView, (int) preferences.getFloat(PreferenceKeys.TOP_OFFSET, 0));
        }
        if ((industries == null || industries.size() == 0) && emptyFlag != null) {
            loadingView.showEmpty();
        }
    }

    private void requestIndustryList(String memberToken, String industryId, Boolean force) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        // Timeout is set to Integer.MAX_VALUE / 2, which is 1073741823.
        dispatcher.getManager().setTimeout(Integer.MAX_VALUE / 2);
        String txid = context.getString(R.string.api_industry_list2);
        LearnerUtils utils = new LearnerUtils();
        ItemResultIndustry result = new ItemResultIndustry();
        // The values go through one LearnerUtils instance in a fixed order (device token, device
        // id, the literal "A", member token, industry id) before computeChecksum is called with
        // the txid; "A" is appended but not stored in any field.
        result.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        result.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        result.memberToken = utils.appendToBuffer(memberToken);
        result.first_id = utils.appendToBuffer(industryId);
        result.checksum = utils.computeChecksum(txid);
        RequestParams params = new RequestParams();
        // The payload is serialized to JSON with Gson and encrypted with the txid before being
        // sent alongside the plain txid.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(result), txid));
        params.add("txid", txid);
        dispatcher.setListener(listCallback);
        // Sent through executeRequestAndDismiss with the caller's force flag, which refreshTask
        // always passes as false.
        dispatcher.executeRequestAndDismiss(context.getString(R.string.server_domain), params, force, false, false);
    }

    private void requestPerformance(String memberToken, String industryId) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        dispatcher.getManager().setTimeout(Integer.MAX_VALUE / 2);
        String txid = context.getString(R.string.api_industry_price1);
        LearnerUtils utils = new LearnerUtils();
        ItemResultPerformance result = new ItemResultPerformance();
        result.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        result.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        result.memberToken = utils.appendToBuffer(memberToken);
        // Same payload order as the list request, but the industry id is stored in firstId and the
        // result goes to priceCallback.
        result.firstId = utils.appendToBuffer(industryId);
        result.checksum = utils.computeChecksum(txid);
        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(result), txid));
        params.add("txid", txid);
        dispatcher.setListener(priceCallback);
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, false, false);
    }

    /**
     * Reads the activity's industries field directly, so any replacement of that list must be
     * followed by notifyDataSetChanged.
     */
    private class IndustryAdapter extends RecyclerView.Adapter<IndustryAdapter.IndustryViewHolder> {

        @Override
        public IndustryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell starts as an empty LinearLayout; the holder adds the styled container and
            // both text views to it.
            return new IndustryViewHolder(new LinearLayout(context));
        }

        @Override
        public void onBindViewHolder(IndustryViewHolder holder, int position) {
            ItemIndustry model = industries.get(position);
            holder.container.setTag(model);
            holder.container.setOnClickListener(itemClickListener);
            holder.titleText.setText(model.title);
            // A finite rate shows with two decimals and a percent sign, for example 3.456 as
            // "3.46%"; NaN or infinity shows "--".
            if (!Float.isNaN(model.rate) && !Float.isInfinite(model.rate)) {
                holder.rateText.setText(String.format("%.2f%%", model.rate));
            } else {
                holder.rateText.setText("--");
            }
            // Color follows the text that was just set: "--" and zero are white, a positive rate
            // is red and a negative rate is green.
            if ("--".equals(holder.rateText.getText().toString())) {
                holder.rateText.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else if (model.rate > 0) {
                holder.rateText.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else if (model.rate < 0) {
                holder.rateText.setTextColor(ContextCompat.getColor(context, R.color.line_green));
            } else {
                holder.rateText.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }

        @Override
        public int getItemCount() {
            return industries.size();
        }

        private class IndustryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            AutoResizeTextView titleText;
            TextView rateText;

            public IndustryViewHolder(View itemView) {
                super(itemView);
                // The inner container sits inside the item view with 5dp margins on all sides so
                // neighbouring grid cells are separated, and adds 8dp vertical padding around its
                // two lines of text.
                container = new LinearLayout(context);
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                containerParams.setMargins(
                        DeviceUtils.dpToPx(5, context),
                        DeviceUtils.dpToPx(5, context),
                        DeviceUtils.dpToPx(5, context),
                        DeviceUtils.dpToPx(5, context)
                );
                container.setPadding(
                        DeviceUtils.dpToPx(0, context),
                        DeviceUtils.dpToPx(8, context),
                        DeviceUtils.dpToPx(0, context),
                        DeviceUtils.dpToPx(8, context)
                );
                container.setBackgroundResource(R.drawable.bg_round_cell_black);
                container.setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) itemView).addView(container, containerParams);

                titleText = new AutoResizeTextView(context);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        DeviceUtils.dpToPx(40, context)
                );
                titleText.setGravity(Gravity.CENTER);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // The title is fixed at exactly two lines within a 40dp-high area, so every cell
                // keeps the same height whatever the title length.
                titleText.setLines(2);
                titleText.setMaxLines(2);
                titleText.setMinLines(2);
                titleText.setTextColor(Color.WHITE);
                container.addView(titleText, titleParams);

                rateText = new TextView(context);
                LinearLayout.LayoutParams rateParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                rateText.setGravity(Gravity.CENTER);
                rateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                rateText.setTextColor(Color.WHITE);
                container.addView(rateText, rateParams);
            }
        }
    }

    /**
     * Builds a six-column table (date, code, open, high, low, close) with the industry title in
     * the code column, and tracks the highest high, the lowest low and the mean of each bar's
     * (high + low) / 2. Example: bars with high 10, low 6 and high 12, low 8 give high 12, low 6
     * and average (8 + 10) / 2 = 9. A non-numeric high or low aborts the whole update through the
     * outer catch, leaving the chart unchanged.
     */
    public void showKline(List<ItemMarketValueKbar> itemMarketValueKbarsList) {
        try {
            ItemOwlData kLineItemOwlData;
            kLineItemOwlData = new ItemOwlData();
            kLineItemOwlData.addTitle("日期");
            kLineItemOwlData.addTitle("股票代號");
            kLineItemOwlData.addTitle("開盤價");
            kLineItemOwlData.addTitle("最高價");
            kLineItemOwlData.addTitle("最低價");
            kLineItemOwlData.addTitle("收盤價");

            ArrayList<ArrayList<String>> mArrData = new ArrayList<>();
            float _HighP = 0;
            float _LowP = Float.MAX_VALUE;
            float total = 0;
            for (int i = 0; i < itemMarketValueKbarsList.size(); i++) {
                ItemMarketValueKbar itemMarketValueKbar = itemMarketValueKbarsList.get(i);
                ArrayList<String> one = new ArrayList<>();
                one.add(itemMarketValueKbar.tradingDate);
                one.add(industry.title);
                one.add(itemMarketValueKbar.openPrice);
                one.add(itemMarketValueKbar.highPrice);
                one.add(itemMarketValueKbar.lowPrice);
                one.add(itemMarketValueKbar.closePrice);
                mArrData.add(one);
                float highPrice = Float.valueOf(itemMarketValueKbar.highPrice);
                float lowPrice = Float.valueOf(itemMarketValueKbar.lowPrice);
                if (highPrice > _HighP) {
                    _HighP = highPrice;
                }
                if (lowPrice < _LowP) {
                    _LowP = lowPrice;
                }
                total += (highPrice + lowPrice) / 2;
            }
            // An empty list gives 0 / 0, which is NaN for floats rather than an exception; the
            // size check below keeps it from reaching the chart.
            float average = total / itemMarketValueKbarsList.size();
            kLineItemOwlData.setData(mArrData);
            if (!(itemMarketValueKbarsList.size() == 0)) {
                // A failure in setOpenPrice is caught on its own so the table data is still handed
                // to the chart.
                try {
                    klineView.setOpenPrice(average, _HighP, _LowP, false);
                } catch (Exception ignored) {
                }
                klineView.setItemOwlData(kLineItemOwlData);
            }
        } catch (Exception ignored) {
        }
    }
}
