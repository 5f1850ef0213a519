/*
 * Shows one research report fetched by id: title, release time, body text, an optional image, and
 * one row per related stock with a 20-segment score bar. The id comes from the launching intent or
 * the saved state. On each window-focus gain a member token is read; when it is non-empty, the
 * report is requested while none is held yet, and the favourite pools are reloaded. The response
 * callback fills the views and stores the parsed report in research, which the image and favourite
 * listeners then read. The favourite button gets its listener only after a favourite-pool response
 * arrives, and it opens a tag dialog listing the report's distinct stocks.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemResearch;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.domain.result.ItemResultResearch;
import com.rensavia.rensavia.object.anim.AnimScrollView;
import com.rensavia.rensavia.object.StockTagAlertDialog;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.popup.LoadingStateView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.network.RequestParams;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;

public class ActivityResearchDetail extends Activity {

    private Context context;
    private SharedPreferences preferences;
    /**
     * Sent with the research request and written to the saved state, so a recreated activity asks
     * for the same report.
     */
    private String researchId;

    /**
     * Reused on every favourite click: cleared, then refilled with the deduplicated "number name"
     * tags handed to stockDialog.
     */
    private List<String> stockNames = new ArrayList<>();
    private LoadingStateView titleController;
    private TitleView titleView;
    private SimpleDraweeView imageView;
    private LinearLayout stockListLayout;
    private StockTagAlertDialog stockDialog;
    private TextView titleText;
    private TextView timeText;
    private TextView contentText;
    private TextView favouriteButton;
    private LinearLayout pageLayout;
    /**
     * Stays null until a response parses successfully; once set, it stops further research
     * requests and makes later responses be ignored.
     */
    private ItemResearch research;

    /**
     * Opens ActivityWeb with the report's images string as the URL and its title, and only when
     * that string is non-empty; the listener is built with 1500 as its throttle argument.
     */
    private ThrottledClickListener imageClickListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            if (research != null) {
                if (research.images != null && !research.images.equals("")) {
                    Intent intent = new Intent(context, ActivityWeb.class);
                    intent.putExtra("title_string", research.title);
                    intent.putExtra("url_string", research.images);
                    context.startActivity(intent);
                }
            }
        }
    };

    private RequestDispatcher.ResultListener responseCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String result_string, RequestManager requestManager) {
            // Once a report is held, later responses are dropped, so the stock rows are not
            // appended to stockListLayout a second time.
            if (research != null)
                return;
            //解析API回傳的資訊
            ApiResponseParser parser = new ApiResponseParser(context, requestManager);
            // Parsed under the same txid string that requestResearch sends; a null result takes
            // the else branch and shows the error popup.
            research = parser.parseResearch(result_string, context.getString(R.string.api_research_info));

            if (research != null) {
                //切換至正常內容狀態
                if (titleController != null)
                    titleController.showContent();
                //填入內容
                titleText.setText(research.title);
                timeText.setText(research.releaseTime);
                contentText.setText(research.content);
                //填入圖片
                if (research.images != null && !"".equals(research.images)) {
                    // The image is loaded, shown and made clickable only for a non-empty images
                    // string; otherwise the view keeps its layout visibility and gets no listener.
                    LearnerUtils.loadResizedImage(context, Uri.parse(research.images), imageView);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(imageClickListener);
                }
                if (research.stock != null && research.stock.size() != 0)
                    populateStockRows();
                // The page is revealed only after a successful parse, so a failed response leaves
                // only the title state visible.
                pageLayout.setVisibility(View.VISIBLE);
            } else {
                //輸入不預期的結果時，切換至錯誤狀態
                if (titleController != null)
                    titleController.showPopup();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_research_detail);

        context = this;
        preferences = AppApplication.preferences;

        titleView = findViewById(R.id.research_detail_title_view);
        pageLayout = findViewById(R.id.research_detail_page);
        stockListLayout = findViewById(R.id.research_detail_layout);
        titleText = findViewById(R.id.research_detail_title);
        timeText = findViewById(R.id.research_detail_time);
        contentText = findViewById(R.id.research_detail_content);
        imageView = findViewById(R.id.research_detail_image);
        GenericDraweeHierarchy hierarchy1 = imageView.getHierarchy();
        hierarchy1.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);  //設置圖片縮放方式
        favouriteButton = findViewById(R.id.research_detail_btn);
        AnimScrollView animScrollView = findViewById(R.id.research_detail_scroll1);
        ScrollView layoutScrollView = findViewById(R.id.research_detail_scroll2);

        stockDialog = new StockTagAlertDialog(context, R.style.dialogStyle);
        stockDialog.initViews();
        //設定標題
        titleView.setTitle("詳細");

        //取得Intent資料
        if (savedInstanceState == null)
            researchId = getIntent().getStringExtra("Research_Id");
        else
            researchId = savedInstanceState.getString("Research_Id");

        // Only the loading dialog starts here; the request is sent later from
        // onWindowFocusChanged, once a token is available.
        LearnerUtils.showLoadingDialog(context, 1500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back when savedInstanceState is non-null instead of using the intent
        // extra.
        outState.putString("Research_Id", researchId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //建立狀態控制器
        if (hasFocus) {
            // Built once on the first focus gain and reused; the title height comes from
            // preferences and defaults to 0 when the key is absent.
            if (titleController == null)
                titleController = new LoadingStateView(context, titleView, (int) preferences.getFloat(PreferenceKeys.TITLE_HEIGHT, 0));

            //已被要求則不再執行
            String tokenString = LearnerUtils.getMemberTokenOrLogin(context);
            // Focus is regained after returning from another screen, so the research == null check
            // keeps a loaded report from being requested again; an empty token skips both calls.
            if (!"".equals(tokenString) && research == null)
                requestResearch(tokenString, researchId);
            if (!"".equals(tokenString)) {
                // Unlike the report, favourite pools are fetched again on every focus gain, and
                // each response rebinds the favourite button.
                LearnerUtils.fetchFavouritePools(context, tokenString, (s, requestManager) -> loadFavouritePools(s, requestManager));
            }
        }
    }

    private void populateStockRows() {
        // Each row puts a name text with weight 1, which takes the leftover width, before a
        // fixed-width score bar.
        stockListLayout.setPadding(DeviceUtils.dpToPx(5, context), 0, DeviceUtils.dpToPx(5, context), 0);
        for (int i = 0; i < research.stock.size(); i++) {
            LinearLayout tagRow = new LinearLayout(context);
            LinearLayout.LayoutParams tagRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagRow.setPadding(0, DeviceUtils.dpToPx(5, context), 0, 0);
            tagRow.setOrientation(LinearLayout.HORIZONTAL);
            tagRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView stockNameText = new TextView(context);
            LinearLayout.LayoutParams stockNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stockNameParams.weight = 1f;
            stockNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            stockNameText.setTextColor(0xffffffff);
            // Number and name are joined with no separator here, while the dialog tags in
            // bindFavouriteButton put a space between them.
            stockNameText.setText(research.stock.get(i).stock_no + research.stock.get(i).stock_name);
            tagRow.addView(stockNameText, stockNameParams);

            // The fraction string is parsed and integer-divided by 5: "73" gives 14 lit segments
            // and "100" lights all 20; a non-numeric string makes Integer.valueOf throw.
            tagRow.addView(createFractionBar(Integer.valueOf(research.stock.get(i).fraction) / 5));

            stockListLayout.addView(tagRow, tagRowParams);
        }
    }

    /**
     * Draws 20 segments left to right; the first fraction of them get the point colour and the
     * rest the empty colour, so 0 or a negative value lights none and anything of 20 or more
     * lights all.
     */
    private View createFractionBar(int fraction) {
        LinearLayout barLayout = new LinearLayout(context);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barLayout.setLayoutParams(barParams);

        //add 20 segments in layout
        for (int i = 0; i < 20; i++) {
            View dotView = new View(context);
            // Width 6, height 14 and left margin 4 are multiplied by the SCALE preference; with
            // the key absent its default 0 gives zero-sized segments.
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams((int)(6 * preferences.getFloat(PreferenceKeys.SCALE, 0)), (int)(14 * preferences.getFloat(PreferenceKeys.SCALE, 0)));
            dotParams.setMargins((int)(4 * preferences.getFloat(PreferenceKeys.SCALE, 0)), 0, 0, 0);
            dotView.setBackgroundResource(fraction > i ? R.color.atk_bar_point : R.color.atk_bar_null);
            barLayout.addView(dotView, dotParams);
        }

        return barLayout;
    }

    private void requestResearch(String tokenString, String researchId) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        String txid = context.getString(R.string.api_research_info);
        LearnerUtils utils = new LearnerUtils();

        //做成資料內容並要求API
        ItemResultResearch itemResultReaearch = new ItemResultResearch();
        // These appends run in a fixed order on the one utils instance, including the bare "A"
        // that is stored in no field, and computeChecksum is called on that same instance
        // afterwards, so changing the order or the values changes what the checksum is computed
        // from.
        itemResultReaearch.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        itemResultReaearch.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        itemResultReaearch.memberToken = utils.appendToBuffer(tokenString);
        itemResultReaearch.id = utils.appendToBuffer(researchId);
        itemResultReaearch.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        // The JSON payload is encrypted with txid as the key argument, and txid is also sent
        // unencrypted beside it.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemResultReaearch), txid));
        params.add("txid", txid);
        // The listener must be set before executeRequest so the result reaches responseCallback.
        dispatcher.setListener(responseCallback);
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, false, false);
    }

    private void loadFavouritePools(String result_string, RequestManager requestManager) {
        ApiResponseParser parser = new ApiResponseParser(context, requestManager);
        //解析API回傳的資訊
        AppApplication.groupPoolList = parser.parseGroupPools(result_string, context.getString(R.string.api_favourite_list));
        bindFavouriteButton();
    }

    private void bindFavouriteButton() {
        //加入最愛功能
        favouriteButton.setOnClickListener(new ThrottledClickListener(3000) {
            @Override
            public void onDebouncedClick(View v) {
                if (research == null)
                    return;

                // A report without stocks shows a notice instead of the tag dialog.
                if (research.stock == null || research.stock.size() < 1) {
                    new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "無相關個股 !");
                    return;
                }

                stockNames.clear();
                for (ItemStockData data : research.stock) {
                    //股票名稱
                    String s = data.stock_no + " " + data.stock_name;
                    // A stock listed more than once in the report yields one tag, kept at its
                    // first position.
                    if (!stockNames.contains(s))
                        stockNames.add(s);
                }

                // The dialog is built once in onCreate and reused here, with new tags on each
                // click.
                stockDialog.setTags(stockNames);
                stockDialog.show();
            }
        });
    }

}
