/*
 * Text view that shows one stock's industry name and opens an ActivityNewIndustry page for it when
 * tapped. setStockNo first looks in shared preferences under "<industry_data> " plus the stock
 * number, and calls requestIndustryList only when that entry is missing, expired or invalid.
 * dataListener then stores the response and shows it if the stock is still current. Cached entries
 * are the raw response plus "," and an expiry time at the next local midnight, which
 * fetchFirstStock checks and strips before parsing.
 */
package com.rensavia.rensavia.object;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityNewIndustry;
import com.rensavia.rensavia.activity.ActivityPoolLog;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.domain.result.ItemResultStocks;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.project.object.textview.AutoResizeTextView;

import app.ui.DeviceUtils;
import app.network.RequestParams;

import java.util.Calendar;
import java.util.Iterator;

public class IndustryView extends AutoResizeTextView {

    private IndustryView selfView;

    private Context context;

    private SharedPreferences preferences;

    /**
     * The stock currently shown; responses and cached entries for other numbers are not displayed.
     */
    private String stockNo;

    public IndustryView(Context context) {

        super(context);

        init(context, null);

    }

    public IndustryView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(context, attrs);

    }

    /**
     * Returns the next local midnight in milliseconds: at 15:20 it gives 00:00:00 of the following
     * day. The millisecond field is not reset, so the current milliseconds carry over.
     */
    private long getTime() {

        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return cal.getTimeInMillis();

    }

    private boolean isValidIndustry(StockItem stockData) {

        return stockData != null &&
                !LearnerUtils.isEmptyValue(stockData.industryId) &&
                !LearnerUtils.isEmptyValue(stockData.industryName);

    }

    private void setIndustryText(StockItem stockData) {

        selfView.setVisibility(GONE);

        if (!LearnerUtils.isEmptyValue(stockData)) {

            selfView.setVisibility(VISIBLE);
            selfView.setText(stockData.industryName);

        }

    }

    private void init(Context context, AttributeSet attrs) {

        this.context = context;
        this.preferences = AppApplication.preferences;
        this.selfView = this;

        this.selfView.setVisibility(GONE);

        Dialog progressDialog = new Dialog(context, R.style.dialogStyle);

        // Inside ActivityPoolLog the view keeps its existing text style.
        if (!(this.context instanceof ActivityPoolLog)) {

            this.selfView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            this.selfView.setTextColor(ContextCompat.getColor(context, R.color.blue));
            this.selfView.setTypeface(Typeface.DEFAULT_BOLD);

        }

        this.selfView.setOnClickListener(new ThrottledClickListener(0) {

            @Override
            public void onDebouncedClick(View view) {

                if (IndustryView.this.context instanceof ActivityNewIndustry) return;

                // Taps read only the cache, so a missing or expired entry makes the tap do
                // nothing.
                String groupPoolJson = IndustryView.this.preferences.getString("<industry_data> " + IndustryView.this.stockNo, "");
                StockItem stockData = fetchFirstStock(groupPoolJson);
                if (!isValidIndustry(stockData)) return;
                // 資料不是此股票的資料
                if (!IndustryView.this.stockNo.equals(stockData.stockNo)) return;
                // 跳轉產業頁
                Intent activity = new Intent(IndustryView.this.context, ActivityNewIndustry.class);
                activity.putExtra("page_id", stockData.industryId);
                activity.putExtra("page_name", stockData.industryName);
                activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                IndustryView.this.context.startActivity(activity);

            }

        });

    }

    private RequestDispatcher.ResultListener dataListener = new RequestDispatcher.ResultListener() {

        @Override
        public void onSuccess(String result, RequestManager helper) {

            // The expiry is appended before parsing because fetchFirstStock expects the
            // "<response>,<millis>" form used for cached entries.
            result += "," + getTime();

            StockItem stockData = fetchFirstStock(result);

            if (!isValidIndustry(stockData)) return;
            if (LearnerUtils.isEmptyValue(IndustryView.this.stockNo)) return;

            // The reply may arrive after setStockNo has switched stocks, so it is shown only if it
            // matches the current number, but it is cached in every case.
            if (IndustryView.this.stockNo.equals(stockData.stockNo)) {

                setIndustryText(stockData);

            }

            IndustryView.this.preferences
                    .edit()
                    .putString("<industry_data> " + stockData.stockNo, result)
                    .commit();

        }

    };

    /**
     * Splits at the last comma, so commas inside the response body do not disturb it. An empty
     * input gives "" as the time, which isExpired treats as expired, so a cache miss returns null.
     * A non-numeric time or any parsing error is caught and also yields null. Only the first stock
     * of the parsed list is returned.
     */
    private StockItem fetchFirstStock(String result) {

        try {

            String time = result.substring(result.lastIndexOf(",") + 1, result.length());

            if (isExpired(time)) return null;

            result = result.substring(0, result.lastIndexOf(","));

            ApiResponseParser helper = new ApiResponseParser(context, null);
            int responseId = R.string.api_get_industry_list;
            Class<ItemGroupPool> responseClass = ItemGroupPool.class;
            ItemGroupPool item = helper.parseResponse(result, responseClass, context.getString(responseId));

            if (item == null) return null;
            if (item.stocks == null) return null;

            Iterator<StockItem> iterator = item.stocks.iterator();

            if (iterator.hasNext()) return iterator.next();

        } catch (Exception e) {

            e.printStackTrace();

        }

        return null;

    }

    public void setStockNo(String stockNo) {

        this.stockNo = stockNo;

        this.selfView.setText("");
        this.selfView.setVisibility(GONE);

        // An empty number leaves the view blank and hidden without touching the cache or the
        // network.
        if (LearnerUtils.isEmptyValue(this.stockNo)) return;

        String groupPoolJson = this.preferences.getString("<industry_data> " + stockNo, "");
        StockItem stockData = fetchFirstStock(groupPoolJson);

        if (isValidIndustry(stockData)) {

            setIndustryText(stockData);
            return;

        }

        // The view stays hidden until dataListener fills it from the response.
        requestIndustryList(stockNo);

    }

    public void requestIndustryList(String stocks) {

        String token = LearnerUtils.getMemberTokenOrLogin(context);
        if ("".equals(token)) return;

        RequestDispatcher helper = new RequestDispatcher(this.context);
        String txid = this.context.getString(R.string.api_get_industry_list);

        LearnerUtils utils = new LearnerUtils();

        // The buffer receives device token, device id, the literal "A" and member token in that
        // order, and the checksum is computed only after all four appends.
        ItemResultStocks param = new ItemResultStocks();
        param.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        param.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(this.context));
        utils.appendToBuffer("A");
        param.memberToken = utils.appendToBuffer(token);
        param.stocks = stocks;
        param.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        // The request body is the JSON of param passed through LearnerUtils.encryptAes with txid,
        // and txid itself is added unchanged.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(param), txid));
        params.add("txid", txid);

        helper.setListener(this.dataListener);
        helper.executeRequest(this.context.getString(R.string.server_domain), params, false, false);

    }

    /**
     * An empty or zero time counts as expired; otherwise the entry expires once now reaches the
     * stored time. Example: a stored midnight with now 1 ms earlier gives -1, still valid; at
     * midnight exactly the difference is 0 and it has expired. A non-numeric time throws
     * NumberFormatException to the caller.
     */
    public boolean isExpired(String time) {

        if (LearnerUtils.isEmptyValue(time)) return true;

        long nowTime = Calendar.getInstance().getTimeInMillis();
        long expireTime = Long.parseLong(time);

        if (expireTime == 0) return true;

        long sub = nowTime - expireTime;

        return sub >= 0;

    }

}
