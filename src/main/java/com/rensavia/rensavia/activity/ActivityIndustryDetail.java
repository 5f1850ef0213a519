/*
 * Shows a three-column grid of industries whose change is either non-negative or negative, as
 * chosen by the DETAIL_TYPE extra, which also becomes the title and is kept across recreation.
 * requestIndustries sends an encrypted request, responseListener parses the reply into industries,
 * and IndustryAdapter filters that list into filteredIndustries, computing each item's diff and
 * rate in place and sorting by rate. Requests run on resume and then every five minutes until
 * pause, or when the title's refresh button is pressed. Tapping a cell opens ActivityIndustrySort
 * with that industry's id, title and prices.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemIndustry;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.popup.LoadingStateView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.project.object.textview.AutoResizeTextView;

import app.network.RequestParams;
import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityIndustryDetail extends Activity {

    private Context context;
    private SharedPreferences preferences;
    private Dialog loadingDialog;

    private TitleView titleView;
    private RecyclerView recyclerView;
    private BaseGridLayoutManager layoutManager;
    private IndustryAdapter adapter;

    /**
     * Last parsed server list, replaced on each successful reply; null until the first one
     * arrives.
     */
    private List<ItemIndustry> industries;

    private LoadingStateView stateController;

    private Handler handler = new Handler();
    private boolean refreshing;

    private List<ItemIndustry> filteredIndustries = new ArrayList<>();
    private String detailType = "";
    /**
     * Null until a reply arrives, then "True" or "False" for an empty or non-empty list, so
     * onWindowFocusChanged shows no empty view before the first reply.
     */
    private String emptyState;

    /**
     * Fills an ItemResultMember from the Firebase token, device id and member token through one
     * LearnerUtils instance, in a fixed order with the literal "A" appended between the device id
     * and the token but not stored. The checksum is then computed for txid. The member JSON is
     * passed through LearnerUtils.encryptAes with txid and posted with the plain txid to
     * server_domain; the reply goes to responseListener.
     */
    private void requestIndustries(String token) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        dispatcher.getManager().setTimeout(1073741823);
        String txid = context.getString(R.string.api_industry_list1);
        LearnerUtils utils = new LearnerUtils();
        ItemResultMember member = new ItemResultMember();

        member.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        member.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        member.memberToken = utils.appendToBuffer(token);
        member.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(member), txid));
        params.add("txid", txid);
        dispatcher.setListener(responseListener);
        dispatcher.executeRequestAndDismiss(context.getString(R.string.server_domain), params, true, false, false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_industry_detail);
        context = this;
        preferences = AppApplication.preferences;

        titleView = (TitleView) findViewById(R.id.industry_detail_title_view);
        recyclerView = (RecyclerView) findViewById(R.id.industry_detail_recycler_view);
        layoutManager = new BaseGridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);

        loadingDialog = LearnerUtils.showLoadingDialog(context, 1500);
        titleView.setRefreshListener(refreshClickListener);

        // A fresh launch reads the type from the intent; after recreation it comes from the bundle
        // written in onSaveInstanceState, so title and filter survive.
        if (savedInstanceState == null) {
            detailType = getIntent().getStringExtra("DETAIL_TYPE");
        } else {
            detailType = savedInstanceState.getString("DETAIL_TYPE");
        }

        titleView.setTitle(detailType);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending task stops the five-minute polling while paused; onResume posts it
        // again.
        handler.removeCallbacks(autoRefreshTask); //自動更新取消排程
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(autoRefreshTask); //自動更新開始排程
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending hideDialogTask and closes the loading dialog here so it is not left
        // showing once the activity is destroyed.
        handler.removeCallbacks(hideDialogTask);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DETAIL_TYPE",detailType);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)//跳頁or第一次開啟該頁面時，會執行to{{第一次執行onWindowFocusChanged為true}}
        {
            // Built lazily on the first focus gain, offset by the saved LAYOUT_OFFSET (0 if
            // unset), and reused afterwards.
            if (stateController == null) {
                stateController = new LoadingStateView(context, titleView, (int) preferences.getFloat(PreferenceKeys.LAYOUT_OFFSET, 0f));
            }
            // Either list being empty counts, so a reply whose items all fall outside this page's
            // filter also shows the empty view, but only once emptyState is set.
            if ((industries == null || industries.size() == 0) || (filteredIndustries == null || filteredIndustries.size() == 0))
            {
                if (emptyState != null) {
                    stateController.showEmpty();
                }
            }
        }
    }

    //手動重整
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty token from getMemberTokenOrLogin skips the request; the loading dialog is
            // still shown and hidden 1500 ms later either way, regardless of when a reply arrives.
            String member_token = LearnerUtils.getMemberTokenOrLogin(context);
            if (!"".equals(member_token)) {
                requestIndustries(member_token);
            }
            loadingDialog.show();
            handler.postDelayed(hideDialogTask, 1500L);
        }
    };

    //自動更新資料 timer
    private Runnable autoRefreshTask = new Runnable() {
        @Override
        public void run() {
            // Same token check as a manual refresh, then the task posts itself again 300000 ms
            // (five minutes) later, a loop that only the removeCallbacks in onPause stops.
            String member_token = LearnerUtils.getMemberTokenOrLogin(context);
            if (!"".equals(member_token)) {
                requestIndustries(member_token);
            }
            refreshing = false;
            handler.postDelayed(autoRefreshTask, 300000L);
        }
    };

    private Runnable hideDialogTask = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };

    private RequestDispatcher.ResultListener responseListener = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String json, RequestManager manager) {
            // stateController may still be null if the reply comes before the first window focus,
            // hence the null checks; emptyState keeps the outcome so onWindowFocusChanged can
            // apply it later.
            ApiResponseParser apiResponseParser = new ApiResponseParser(context, manager);
            industries = apiResponseParser.parseIndustries(json, context.getString(R.string.api_industry_list1));

            if (industries == null || industries.size() == 0) {
                emptyState = "True";
                if (stateController != null) {
                    stateController.showEmpty();
                }
            } else {
                emptyState = "False";
                if (stateController != null) {
                    stateController.showContent();
                }
                // The adapter is created and attached only on the first non-empty reply; later
                // replies reuse it and refresh, which refilters the new industries list.
                if (adapter != null) {
                    adapter.refresh();
                } else {
                    adapter = new IndustryAdapter();
                    adapter.refresh();
                    recyclerView.setAdapter(adapter);
                }
            }
            manager.hideProgress();
        }
    };


    //RecyclerView
    private class IndustryAdapter extends RecyclerView.Adapter {

        /**
         * Refilters, then picks the empty or content view from the filtered count rather than the
         * raw list, and redraws every cell.
         */
        public void refresh() {
            filterAndSort();
            if (stateController != null) {
                if (filteredIndustries.size() == 0) {
                    stateController.showEmpty();
                } else {
                    stateController.showContent();
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Writes diff and rate onto each item in industries itself, and onBindViewHolder and
         * itemClickListener read those values. For real_time "105" and history "100", diff is 5
         * and rate is 5 * 100 / 100 = 5. A history of "0" gives a rate of Infinity, or NaN when
         * diff is also 0. A non-numeric string makes Float.valueOf throw NumberFormatException.
         */
        private void filterAndSort() {
            filteredIndustries.clear();
            for (ItemIndustry industry : industries) {
                float realTime = Float.valueOf(industry.real_time);
                float history = Float.valueOf(industry.history);
                industry.diff = realTime - history;
                industry.rate = (industry.diff) * 100 / history;
                // The "漲幅" type keeps items with diff >= 0, so an unchanged industry lands there;
                // every other type keeps only diff < 0.
                if ("漲幅".equals(detailType)) {
                    if (industry.diff >= 0f) {
                        filteredIndustries.add(industry);
                    }
                } else {
                    if (industry.diff < 0f) {
                        filteredIndustries.add(industry);
                    }
                }
            }
            if ("漲幅".equals(detailType)) {
                // Descending by rate; a non-finite rate is compared as Float.MIN_VALUE, the
                // smallest positive float, so it ranks below every positive rate but above a rate
                // of exactly 0.
                Collections.sort(filteredIndustries, (i1, i2) -> {
                    Float rate1 = !(Float.isInfinite(i1.rate) || Float.isNaN(i1.rate)) ? i1.rate : Float.MIN_VALUE;
                    Float rate2 = !(Float.isInfinite(i2.rate) || Float.isNaN(i2.rate)) ? i2.rate : Float.MIN_VALUE;
                    return rate2.compareTo(rate1);
                });
            } else {
                // Ascending by rate, most negative first; a non-finite rate becomes
                // Float.MAX_VALUE and so sorts to the end.
                Collections.sort(filteredIndustries, (i1, i2) -> {
                    Float rate1 = !(Float.isInfinite(i1.rate) || Float.isNaN(i1.rate)) ? i1.rate : Float.MAX_VALUE;
                    Float rate2 = !(Float.isInfinite(i2.rate) || Float.isNaN(i2.rate)) ? i2.rate : Float.MAX_VALUE;
                    return rate1.compareTo(rate2);
                });
            }
        }

        @Override
        public int getItemCount() {
            return filteredIndustries.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IndustryViewHolder industryHolder = (IndustryViewHolder) holder;
            ItemIndustry industry = filteredIndustries.get(position);
            float history = Float.valueOf(industry.history);
            float realTime = Float.valueOf(industry.real_time);

            // The item is stored as the cell's tag so the single shared itemClickListener can tell
            // which industry was tapped.
            industryHolder.container.setTag(industry);
            industryHolder.container.setOnClickListener(itemClickListener);

            industryHolder.titleText.setText(industry.title);
            // Non-finite rates show "--", others two decimals and a percent sign, e.g. 5.0 becomes
            // "5.00%". Positive is red, negative line_green, zero or "--" white; the colour is set
            // on every bind because holders are reused.
            if (Float.isNaN(industry.rate) || Float.isInfinite(industry.rate)) {
                industryHolder.rateText.setText("--");
            } else {
                industryHolder.rateText.setText(String.format("%.2f%%", industry.rate));
            }
            if (!"--".equals(industryHolder.rateText.getText().toString())) {
                if (industry.rate > 0f) {
                    industryHolder.rateText.setTextColor(ContextCompat.getColor(context, R.color.red));
                } else if (industry.rate < 0f) {
                    industryHolder.rateText.setTextColor(ContextCompat.getColor(context, R.color.line_green));
                } else {
                    industryHolder.rateText.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            } else {
                industryHolder.rateText.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root is a bare LinearLayout and IndustryViewHolder builds the cell inside it in
            // code, so no item layout resource is inflated.
            return new IndustryViewHolder(new LinearLayout(context));
        }

        private class IndustryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            AutoResizeTextView titleText;
            TextView rateText;

            /**
             * Builds a vertical rounded black cell with 5 dp margins and 8 dp top and bottom
             * padding, holding a 40 dp title fixed at two lines and a wrap-height rate line, both
             * 14 sp, centred and white.
             */
            public IndustryViewHolder(View view) {
                super(view);
                container = new LinearLayout(context);

                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                parentParams.setMargins(DeviceUtils.dpToPx(5, context),
                        DeviceUtils.dpToPx(5, context),
                        DeviceUtils.dpToPx(5, context),
                        DeviceUtils.dpToPx(5, context));
                container.setPadding(DeviceUtils.dpToPx(0, context),
                        DeviceUtils.dpToPx(8, context),
                        DeviceUtils.dpToPx(0, context),
                        DeviceUtils.dpToPx(8, context));
                container.setBackgroundResource(R.drawable.bg_round_cell_black);
                container.setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) view).addView(container, parentParams);

                titleText = new AutoResizeTextView(context);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, DeviceUtils.dpToPx(40, context));
                titleText.setGravity(Gravity.CENTER);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                titleText.setMaxLines(2);
                titleText.setMinLines(2);
                titleText.setTextColor(Color.WHITE);
                container.addView(titleText, titleParams);

                rateText = new TextView(context);
                LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                rateText.setGravity(Gravity.CENTER);
                rateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                rateText.setTextColor(Color.WHITE);
                container.addView(rateText, priceParams);
            }
        }
    }

    //item_click
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view without an ItemIndustry tag is ignored. Industry_Price joins real_time,
            // history and diff with commas, e.g. "105,100,5.0", so diff is whatever the last
            // filterAndSort computed.
            ItemIndustry itemIndustry = (ItemIndustry) v.getTag();
            if (itemIndustry != null) {
                Intent intent = new Intent(context, ActivityIndustrySort.class);
                intent.putExtra("Industry_Id", itemIndustry.first_id);
                intent.putExtra("Industry_Title", itemIndustry.title);
                intent.putExtra("Industry_Price", itemIndustry.real_time + "," + itemIndustry.history + "," + itemIndustry.diff);
                context.startActivity(intent);
            }
        }
    };
}
