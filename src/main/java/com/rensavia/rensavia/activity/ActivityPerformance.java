/*
 * Fetches the member's performance figures and shows them as a table. onCreate shows a loading
 * dialog, sends an encrypted request when a member token is found, and binds the info button. The
 * response callback parses the list and, if it is not empty, builds the table and shows the
 * slogan. The table has a header row and one row per item: item.rebotType picks the icon and name,
 * and three cells show the week, month and season rates coloured by sign.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPerformance;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.util.List;

public class ActivityPerformance extends Activity {
    private LinearLayout tableLayout, sloganView;
    private ImageView infoButton;

    /**
     * Set to this in onCreate before the request is sent; the callback and buildTable use it for
     * views and resources.
     */
    private Context context;
    /**
     * Read for the stored screen density used to size the first column.
     */
    private SharedPreferences prefs;

    /**
     * Parsed list; buildTable reads it by index, so it must hold at least count items.
     */
    private List<ItemPerformance> performances;

    /**
     * Index 0 heads the fixed-width type column, and indexes 1 to 3 match the weekRate, monthRate
     * and seasonRate cells built in buildTable.
     */
    private String[] headerTitles = new String[]{"項目", "周", "月", "季"};
    /**
     * typeNames and typeIcons are both indexed by item.rebotType, so it must be 0 to 3; any other
     * value throws ArrayIndexOutOfBoundsException while the row is being built.
     */
    private String[] typeNames = new String[]{"快手傑克", "衝浪高手", "九尾妖狐", "獨孤求勝"};
    private int[] typeIcons = new int[]{
        R.mipmap.ico_b_peo_1,
        R.mipmap.ico_b_peo_2,
        R.mipmap.ico_b_peo_3,
        R.mipmap.ico_b_peo_4
    };

    private RequestDispatcher.ResultListener responseCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String data, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(context, manager);
            performances = parser.parsePerformance(data, context.getString(R.string.api_performance));
            if (null != performances && performances.size() > 0) {
                // Builds one row per icon, up to four rows, but no more rows than the response
                // holds items, since rows read performances by index.
                buildTable(Math.min(typeIcons.length, performances.size()));
                sloganView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Appends a header row and count body rows to tableLayout, so each call adds rows rather than
     * replacing them; it runs once per successful non-empty response.
     */
    private void buildTable(int count) {
        // 表頭
        LinearLayout tableTitleLayout = new LinearLayout(context);
        tableTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
        tableTitleLayout.setBackgroundResource(R.color.bg_tag_FF);
        tableLayout.addView(tableTitleLayout);

        for (int i = 0; i < headerTitles.length; i++) {
            TextView titleView = new TextView(context);
            LinearLayout.LayoutParams lp;
            if (i == 0) {
                // The first column is 76 times the density stored in preferences, e.g. 152 px at
                // density 2.0; with no stored density the default 0 gives a zero width. The other
                // three columns share the remaining space with weight 1 each.
                lp = new LinearLayout.LayoutParams((int) (76 * prefs.getFloat(PreferenceKeys.DENSITY, 0)), LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
            }
            titleView.setPadding(0, DeviceUtils.dpToPx(5, context), 0, DeviceUtils.dpToPx(5, context));
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTextColor(Color.WHITE);
            titleView.setText(headerTitles[i]);
            tableTitleLayout.addView(titleView, lp);
        }
        // 表身
        for (int i = 0; i < count; i++) {
            ItemPerformance item = performances.get(i);
            LinearLayout tableBodyLayout = new LinearLayout(context);
            tableBodyLayout.setOrientation(LinearLayout.HORIZONTAL);
            tableBodyLayout.setBackgroundResource(R.color.bg_tag_FF);
            tableLayout.addView(tableBodyLayout);

            RelativeLayout typeLayout = new RelativeLayout(context);
            // The square type cell uses the same 76 × density size as the header's first column,
            // so the columns line up.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (76 * prefs.getFloat(PreferenceKeys.DENSITY, 0)),
                (int) (76 * prefs.getFloat(PreferenceKeys.DENSITY, 0))
            );
            typeLayout.setBackgroundResource(R.drawable.bg_cell_blue);
            tableBodyLayout.addView(typeLayout, lp);

            ImageView typeIcon = new ImageView(context);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            lp2.setMargins(
                DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(5, context),
                DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(5, context)
            );
            typeIcon.setBackgroundResource(typeIcons[item.rebotType]);
            typeLayout.addView(typeIcon, lp2);

            TextView typeTitle = new TextView(context);
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Background strip pinned to the cell's bottom, so the name sits over the lower edge
            // of the icon.
            typeTitle.setBackgroundColor(Color.parseColor("#C0000000"));
            typeTitle.setGravity(Gravity.CENTER);
            typeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            typeTitle.setTextColor(Color.WHITE);
            typeTitle.setText(typeNames[item.rebotType]);
            typeLayout.addView(typeTitle, lp3);

            // j starts at 1 because column 0 is the type cell; each switch case picks the rate for
            // that header.
            for (int j = 1; j < headerTitles.length; j++) {
                String rate="";
                switch (j) {
                    case 1: rate = item.weekRate; break;
                    case 2: rate = item.monthRate; break;
                    case 3: rate = item.seasonRate; break;
                }
                TextView rateView = new TextView(context);
                LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                );
                lp4.weight = 1;
                rateView.setBackgroundResource(R.drawable.bg_cell_blue);
                rateView.setGravity(Gravity.CENTER);
                rateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // Colour follows the sign: any "-" gives nagetive_green, a value equal to 0 (such
                // as "0.00") gives white, and anything else gives positive_pink; e.g. "-1.2" is
                // green and "3.5" is pink. rate must be non-null and, when it has no "-",
                // parseable by Float.valueOf, or an exception is thrown.
                if (rate.contains("-")) {
                    rateView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                } else if (Float.valueOf(rate) == 0) {
                    rateView.setTextColor(Color.WHITE);
                } else {
                    rateView.setTextColor(ContextCompat.getColor(context, R.color.positive_pink));
                }
                // The percent sign is added only for display; the parse above needs a bare number.
                rateView.setText(rate + "%");
                tableBodyLayout.addView(rateView, lp4);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance);

        context = this;
        prefs = AppApplication.preferences;

        TitleView titleView = findViewById(R.id.performance_title_view);

        tableLayout = findViewById(R.id.performance_layout);

        sloganView = findViewById(R.id.performance_slogan);
        infoButton = findViewById(R.id.performance_info);

        titleView.setTitle("總績效");
        titleView.setRightButton(context.getString(R.string.vote_page));

        // 執行異步呼叫
        LearnerUtils.showLoadingDialog(context, 1500);
        String mbrToken = LearnerUtils.getMemberTokenOrLogin(context);
        if (!"".equals(mbrToken)) {
            // With an empty token no request is made and the table stays empty.
            requestPerformance(mbrToken);
        }

        // 綁定Info按鈕
        bindInfoButton();
    }

    /**
     * 呼叫WebAPI：取得總績效資料
     * @param memberToken String
     */
    private void requestPerformance(String memberToken){
        RequestDispatcher dispatcher = new RequestDispatcher(context);

        String txid = context.getString(R.string.api_performance);
        LearnerUtils utils = new LearnerUtils();
        ItemResultMember item = new ItemResultMember();
        // Keep these calls in this order: the checksum is computed afterwards on the same utils
        // instance, and the literal "A" goes through it without being stored in any field.
        item.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        item.memberToken = utils.appendToBuffer(memberToken);
        item.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        // The item is serialized to JSON with Gson and encrypted with txid passed alongside; txid
        // is also sent as its own plain parameter.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), txid));
        params.add("txid", txid);
        dispatcher.setListener(this.responseCallback);
        // The result reaches responseCallback; unlike the industry page, this uses executeRequest
        // rather than executeRequestAndDismiss.
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    private void bindInfoButton() {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a confirm dialog with an OK label and a fixed message on how the robots'
                // returns are calculated.
                new DialogHelper().showConfirm(
                    context,
                    context.getString(R.string.alert_button_ok),
                    null, null, null,
                    "機器人以固定50萬元購買等市值啟動之股票，以總共買進成本與獲利金額計算報酬率，統計成為日報酬率、累計月報酬率"
                );
            }
        });
    }
}
