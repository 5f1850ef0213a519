/*
 * Shows a row of small colored tag labels for one stock number, each hidden until a lookup says it
 * applies. Setting the stock number or the category calls refresh, which hides every tag and then
 * starts one or more lookups through applyTagCategory. Two lookups go through loaders on
 * AppApplication and report back in callbacks. The warning lookup reads
 * AppApplication.waringStockMap or, on a miss, sends a request whose reply goes to
 * warnListCallback. Each callback checks that the returned stock number still equals the current
 * stockNo before it touches a tag, and setDisplayType switches every tag between a stacked and a
 * single-line shape.
 */
package com.rensavia.rensavia.object.hashtag;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemWaringStock;
import com.rensavia.rensavia.domain.result.ItemResultPoolStock;
import com.rensavia.rensavia.object.SignView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.project.object.textview.AutoResizeTextView;

import app.ui.DeviceUtils;
import app.network.RequestParams;

public class HashTag extends BaseLinearLayout {
    /**
     * Each tag starts GONE from createTagView and is set back to GONE by every refresh before any
     * lookup runs.
     */
    public AutoResizeTextView warnView, dayTradeView, fullAmountView, noDayTradeView, futuresView;
    private String stockNo;
    /**
     * Null makes refresh consider all three categories; a non-null value limits refresh to that
     * one lookup.
     */
    private TagCategory tagCategory = null;
    private SignView signView;

    /**
     * Selects the lookup applyTagCategory runs; Warn covers three tags at once (warnView,
     * dayTradeView, fullAmountView) through the bits of levelST.
     */
    public enum TagCategory {NotDayTraing, StockFutures, Warn}

    public HashTag(Context context) {
        super(context);
        initViews();
    }

    public HashTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * setDisplayType has to come after addViews because it walks getChildCount() to resize the
     * children; called earlier it would find no children and leave every tag at wrap_content.
     */
    private void initViews() {
        setOrientation(HORIZONTAL);
        setPadding(helper.toPx(0), helper.toPx(0), 0, 0);
        noDayTradeView = createTagView(R.drawable.bg_frame_red);
        futuresView = createTagView(R.drawable.bg_frame_blue3);
        warnView = createTagView(R.drawable.bg_frame_orange);
        dayTradeView = createTagView(R.drawable.bg_frame_blue3);
        fullAmountView = createTagView(R.drawable.bg_frame_purple);
        // The insertion order here is the left-to-right order of the horizontal row.
        addViews(noDayTradeView, futuresView, warnView, dayTradeView, fullAmountView);
        setDisplayType(0);
    }

    /**
     * Drops a result whose stock number is empty or no longer equals stockNo, so a slow answer for
     * a stock this view has since moved off cannot show or hide a tag.
     */
    private void setNoDayTradeVisible(String stock, boolean behavior) {
        if (LearnerUtils.isEmptyValue(stock))
            return;
        if (stock.equals(stockNo)) {
            noDayTradeView.setVisibility(behavior ? VISIBLE : GONE);
        }
    }

    /**
     * Same guard as setNoDayTradeVisible, applied to the futures tag.
     */
    private void setFuturesVisible(String stock, boolean behavior) {
        if (LearnerUtils.isEmptyValue(stock))
            return;
        if (stock.equals(stockNo)) {
            futuresView.setVisibility(behavior ? VISIBLE : GONE);
        }
    }

    /**
     * Starts the lookup for one category; the first two report through callbacks, so a tag may
     * become visible only after this method has returned.
     */
    private void applyTagCategory(TagCategory category) {
        ItemWaringStock item;
        switch (category) {
            case NotDayTraing:
                AppApplication.dayTradingLoader.checkSymbol(context, stockNo, (cb_stockNo, behavior) -> {
                    setNoDayTradeVisible(cb_stockNo, behavior);
                });
                break;
            case StockFutures:
                AppApplication.stockFuturesLoader.checkStock(context, stockNo, (cb_stockNo, behavior) -> {
                    setFuturesVisible(cb_stockNo, behavior);
                });
                break;
            case Warn:
                // The map also serves as a request cache: on a miss a placeholder holding just the
                // stock number is stored before the request goes out, so later refreshes for the
                // same stock take the else branch and call setWarnType with that entry instead of
                // sending another request.
                item = AppApplication.waringStockMap.get(stockNo);
                if (item == null) {
                    item = new ItemWaringStock();
                    item.stockNo = stockNo;
                    AppApplication.waringStockMap.put(stockNo, item);
                    requestWarnList(stockNo);
                } else {
                    setWarnType(item);
                }
                break;
        }
    }

    private void setWarnType(ItemWaringStock item) {

        if (signView != null) {
            signView.setStockNo(item.stockNo);
        }
        // levelST is read as a set of bits: 0x04 shows the full-amount tag, 0x02 the day-trade
        // tag, 0x01 the warn tag, so levelST 5 (binary 101) shows fullAmountView and warnView.
        // Bits only switch tags on, so hiding them depends on refresh having set every tag GONE
        // first.
        if ((item.levelST & 0x04) != 0) {
            fullAmountView.setVisibility(VISIBLE);
        }
        if ((item.levelST & 0x02) != 0) {
            dayTradeView.setVisibility(VISIBLE);
        }
        if ((item.levelST & 0x01) != 0) {
            warnView.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds one tag with white centered text on the given frame drawable, no font padding,
     * starting GONE; letter spacing needs API 21 (LOLLIPOP), so older devices skip that call.
     */
    private AutoResizeTextView createTagView(int resId) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        AutoResizeTextView textView = new AutoResizeTextView(context);
        textView.setLayoutParams(params);
        textView.setBackgroundResource(resId);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(helper.scaleSize(9));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(0.1f);
        }
        textView.setLineSpacing(0, 0.96f);
        textView.setIncludeFontPadding(false);
        textView.setVisibility(GONE);
        return textView;
    }

    private void requestWarnList(String stockNo) {
        // An empty token ends the request here, but the placeholder already stored in
        // waringStockMap stays, so later refreshes for this stock do not request it again.
        String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
        if ("".equals(memberToken))
            return;
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        dispatcher.getManager().setDialogBlocked(true);
        String txid = context.getString(R.string.api_get_waring_list);
        LearnerUtils utils = new LearnerUtils();
        // The field values pass through appendToBuffer on this one utils instance, with an extra
        // "A" between the device id and the member token, before computeChecksum(txid) runs;
        // LoadingController builds its requests in the same order.
        ItemResultPoolStock params = new ItemResultPoolStock();
        params.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        params.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        params.memberToken = utils.appendToBuffer(memberToken);
        params.stockNo = utils.appendToBuffer(stockNo);
        params.checksum = utils.computeChecksum(txid);
        RequestParams rp = new RequestParams();
        // The Gson JSON of params goes through LearnerUtils.encryptAes with txid and is sent as
        // data, and txid is also sent as its own parameter.
        rp.add("data", LearnerUtils.encryptAes(new Gson().toJson(params), txid));
        rp.add("txid", txid);
        dispatcher.setListener(warnListCallback);
        dispatcher.executeRequest(context.getString(R.string.server_domain), rp, false, false);
    }

    private RequestDispatcher.ResultListener warnListCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String response, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(context, manager);
            ItemWaringStock item = parser.parseWarningStocks(response, context.getString(R.string.api_get_waring_list));
            // A null parse result, or a reply for a stock other than the current one, leaves the
            // tags as they are.
            if (item != null && stockNo.equals(item.stockNo)) {
                setWarnType(item);
            }
        }
    };

    public void setOutsideWarn(SignView signView) {

    }

    /**
     * Each setter refreshes at once. While stockNo is empty, refresh returns right after hiding
     * the tags, so calling setTagCate before setStockNo starts no lookup; the other order runs
     * lookups for every category and then again for the chosen one.
     */
    public void setStockNo(String stockNo) {
        this.stockNo = stockNo;
        refresh();
    }

    public void setTagCate(TagCategory tagCategory) {
        this.tagCategory = tagCategory;
        refresh();
    }

    public void refresh() {
        // Every tag is hidden first because setWarnType only switches tags on; the container
        // itself becomes visible even when no tag ends up shown.
        setVisibility(VISIBLE);
        noDayTradeView.setVisibility(GONE);
        futuresView.setVisibility(GONE);
        warnView.setVisibility(GONE);
        dayTradeView.setVisibility(GONE);
        fullAmountView.setVisibility(GONE);
        if (signView != null)
            signView.setVisibility(GONE);
        // An empty stock number leaves every tag hidden and starts no lookup.
        if (LearnerUtils.isEmptyValue(stockNo))
            return;
        if (tagCategory == null) {
            if (!"".equals(noDayTradeView))
                applyTagCategory(TagCategory.NotDayTraing);
            if (!"".equals(futuresView.getText()))
                applyTagCategory(TagCategory.StockFutures);
            if (!"".equals(warnView) && !"".equals(dayTradeView) && !"".equals(fullAmountView))
                applyTagCategory(TagCategory.Warn);
        } else {
            applyTagCategory(tagCategory);
        }
    }

    /**
     * displayType 1 splits each two-character label with a newline into a 13 by 25 scaled box with
     * 3 units of right margin; any other value keeps the label on one line in a 30 by 12 box.
     * Children whose text is empty are skipped and keep their current size.
     */
    public void setDisplayType(int displayType) {
        if (displayType == 1) {
            noDayTradeView.setText("禁\n沖");
            futuresView.setText("期\n貨");
            warnView.setText("警\n示");
            dayTradeView.setText("分\n盤");
            fullAmountView.setText("全\n額");
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof TextView && "".equals(((TextView) v).getText()))
                    continue;
                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) v.getLayoutParams());
                params.width = helper.scaleSize(13);
                params.height = helper.scaleSize(25);
                params.setMargins(0, 0, helper.scaleSize(3), 0);
            }
        } else {
            noDayTradeView.setText("禁沖");
            futuresView.setText("期貨");
            warnView.setText("警示");
            dayTradeView.setText("分盤");
            fullAmountView.setText("全額");
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof TextView && "".equals(((TextView) v).getText()))
                    continue;
                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) v.getLayoutParams());
                params.width = helper.scaleSize(30);
                params.height = helper.scaleSize(12);
                params.setMargins(0, helper.toPx(0), helper.toPx(0), 0);
            }
        }
    }
}
