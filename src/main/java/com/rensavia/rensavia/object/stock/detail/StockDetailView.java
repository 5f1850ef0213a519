/*
 * Builds a stock detail screen as a vertical layout: initView puts a tab strip above a
 * horizontally paging recycler view in the inherited root, and a tab event scrolls the pager to
 * that tab's index. The other builders make page views: a K-line chart with a moving-average
 * legend and a search icon that opens ActivityKLine, an index-axis and volume graph, a tick price
 * panel, header-plus-list tables, and a scrolling content page. bindCompanyInfo and
 * bindConvertibleBond append rows and tables to that content page, so getPage6 must run before
 * them. tabTitles must be set before initView, and stockInfoListener before createKLineLayout.
 */
package com.rensavia.rensavia.object.stock.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityKLine;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.KeyValueTableView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.object.stock.StockInfoView;
import com.rensavia.rensavia.object.stock.StockPanelView;
import com.rensavia.rensavia.utils.FormatUtils;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.FocusPageRecyclerView;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.k_line.KLineView;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;

public class StockDetailView extends BaseLinearLayout {
    protected ScrollView scrollView;
    public KLineView klineView;
    public com.talrevex.graphview.trend.TradeVolumeGraph timeAxisView;
    public com.talrevex.graphview.axis.IndexAxisView indexAxisView;
    public com.talrevex.graphview.trend2.PriceMacdView volumeChart;
    public StockPanelView tickPriceChart;
    public FocusTabRecyclerView tabStrip;
    public FocusPageRecyclerView pagerView;
    protected StockInfoView.StockInfoViews stockInfoListener;
    protected OnTouchEventListener touchListener;
    public String[] tabTitles;
    /**
     * Column headings for the list tables built by createTableWithList; chipConcentrationLabels is
     * also compared by reference there to pick out its last column.
     */
    protected String[] institutionalLabels = {"日期", "外資", "投信", "自營商", "三大法人"}, chipConcentrationLabels = {"日期", "主力買賣超", "家數差", "5 / 20日籌碼集中(%)"};

    protected String[] marginLabels = {"日期", "融資", "當沖(張)", "融券", "借券賣"},
            revenueLabels = {"單月合併營收(千)", "單月合併營收月變動(%)", "單月合併營收年成長(%)", "毛利率(%)", "營業利益率(%)", "ROE–稅後權益報酬率(%)", "稅後純益(千)", "每股稅後盈餘(元)"};
    /**
     * stockCode and stockName are joined with a space to fill the first value of the convertible
     * bond listing table.
     */
    public String stockCode = "", stockName = "";
    // Groups digits in pairs, so that yyyyMMdd can be turned into yyyy/MM/dd
    protected DecimalFormat numberFormat = new DecimalFormat(",##");
    /**
     * leftPanel and rightPanel are replaced on each call to their builders; contentLayout is
     * replaced on each call to getPage6 and is the parent that both bind methods append to.
     */
    public LinearLayout leftPanel, rightPanel, contentLayout;
    protected TextView maLabel;
    /**
     * pageId and pageName are sent as extras when the K-line search icon opens ActivityKLine.
     */
    public String pageId = "";
    protected String pageName = "";
    public String klineTitle = "K線";

    public StockDetailView(Context context) {
        super(context);
    }

    /**
     * Appends a full-width line, 1dp high, in the blue2 colour, used to separate the rows of the
     * company info page.
     */
    private void addDivider(LinearLayout layout) {
        View view = new View(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, DeviceUtils.dpToPx(1.0f, this.context));
        view.setBackgroundResource(R.color.blue2);
        layout.addView(view, layoutParams);
    }

    /**
     * Builds one horizontal info row: a thin coloured bar, the label, then the value. The row gets
     * weight 1 so that two rows added to one horizontal parent split its width evenly; the "經營業務"
     * row gets no weight because it goes into a vertical parent and its text is shown below it.
     */
    private LinearLayout createInfoRow(String label, String value) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout linearLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        if (!"經營業務".equals(label)) {
            layoutParams2.weight = 1.0f;
        }
        linearLayout.setPadding(DeviceUtils.dpToPx(5.0f, this.context), DeviceUtils.dpToPx(10.0f, this.context), DeviceUtils.dpToPx(5.0f, this.context), DeviceUtils.dpToPx(10.0f, this.context));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutParams(layoutParams2);
        ImageView imageView = new ImageView(this.context);
        // The bar is six times the SCREEN_DENSITY preference in pixels wide, for example 18px at
        // density 3.0, and it is 0px wide if the preference was never stored.
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams((int) (this.preferences.getFloat(PreferenceKeys.SCREEN_DENSITY, 0.0f) * 6.0f), -1);
        layoutParams3.setMargins(0, 0, DeviceUtils.dpToPx(10.0f, this.context), 0);
        imageView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.blue4));
        linearLayout.addView(imageView, layoutParams3);
        TextView textView = new TextView(this.context);
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.blue4));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        textView.setText(label);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(this.context);
        textView2.setTextColor(Color.WHITE);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        textView2.setGravity(Gravity.RIGHT);
        textView2.setText(value);
        // The value takes the remaining width and is right-aligned (Gravity.RIGHT), so it sits flush
        // with the row's end.
        linearLayout.addView(textView2, layoutParams);
        return linearLayout;
    }

    /**
     * Fills a KeyValueTableView from parallel key and value arrays and rebuilds it, then restyles
     * row 0 as a heading so the first key reads as the table title, for example "掛牌資訊". The
     * sources must be set before rebuild for the rows to exist.
     */
    private KeyValueTableView createInfoTable(String[] strArr, String[] strArr2) {
        KeyValueTableView keyValueTableView = new KeyValueTableView(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        keyValueTableView.textSize = 14;
        keyValueTableView.setKeySource(strArr);
        keyValueTableView.setValueSource(strArr2);
        keyValueTableView.rebuild();
        keyValueTableView.getRow(0).setBackgroundResource(R.color.bg_page);
        TextView keyView = keyValueTableView.getKeyView(0);
        keyView.setTextColor(Color.parseColor("#FFFFFF"));
        keyView.setTypeface(Typeface.DEFAULT_BOLD);
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        keyValueTableView.setLayoutParams(layoutParams);
        return keyValueTableView;
    }

    /**
     * Parses the text with FormatUtils.parseDate and rewrites it as yyyy-MM-dd through the
     * dateFormat field. Any failure, including a missing column, yields an empty string so the
     * table cell is blank instead of breaking the table.
     */
    private String formatDate(String str) {
        try {
            return this.dateFormat.format(FormatUtils.parseDate(str));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads company fields from array positions 4 to 10 and lays them out as: name; divider;
     * industry and capital side by side; divider; founding and listing dates side by side;
     * divider; business description. Each field that can fail to parse has its own try block, so
     * one bad value only affects its own row.
     */
    public void bindCompanyInfo(JSONArray jSONArray) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        this.contentLayout.addView(linearLayout, layoutParams);
        linearLayout.addView(createInfoRow("公司名稱", jSONArray.optString(4)));
        addDivider(this.contentLayout);
        LinearLayout linearLayout2 = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.addView(linearLayout2, layoutParams2);
        // Splitting on the en dash and keeping part [1] shows only the text after the first dash,
        // so "A–B" shows "B". Text with no dash has a split length of 1 and is shown whole.
        int length = jSONArray.optString(5).split("–").length;
        linearLayout2.addView(createInfoRow("產業名稱", length != 1 ? jSONArray.optString(5).split("–")[1] : jSONArray.optString(5)));
        try {
            // Divides the value by 1000 and labels it 百萬. "2500000" gives 2500.0, which is rounded
            // and grouped as "2,500百萬"; "500" gives 0.5, which is below 1 and is shown with two
            // decimals as "0.50百萬". Text that is not a number makes Float.valueOf throw, and the
            // catch shows "N/A".
            linearLayout2.addView(createInfoRow("資本額", Float.valueOf(jSONArray.optString(6)).floatValue() / 1000.0f >= 1.0f ? new DecimalFormat("###,###,###").format(Math.round(Float.valueOf(jSONArray.optString(6)).floatValue() / 1000.0f)) + "百萬" : String.format("%.2f", Float.valueOf(Float.valueOf(jSONArray.optString(6)).floatValue() / 1000.0f)) + "百萬"));
        } catch (Exception unused) {
            linearLayout2.addView(createInfoRow("資本額", "N/A"));
        }
        addDivider(this.contentLayout);
        LinearLayout linearLayout3 = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.addView(linearLayout3, layoutParams3);
        try {
            // A yyyyMMdd integer is formatted in digit pairs and then the commas are turned into
            // slashes. For example 20010315 becomes "20,01,03,15", then "20/01/03/15", and
            // dropping the first slash gives "2001/03/15". Text that is not an integer throws, and
            // the row is left empty.
            linearLayout3.addView(createInfoRow("成立日期", this.numberFormat.format(Integer.valueOf(jSONArray.optString(7))).replaceAll(",", "/").replaceFirst("/", "")));
        } catch (Exception unused2) {
            linearLayout3.addView(createInfoRow("成立日期", ""));
        }
        try {
            // Position 8 wins when it is non-empty, otherwise position 9 is used. If both are
            // empty the "N/A" placeholder fails Integer.valueOf, so the catch also shows "N/A".
            String optString = !"".equals(jSONArray.optString(9)) ? jSONArray.optString(9) : "N/A";
            if (!"".equals(jSONArray.optString(8))) {
                optString = jSONArray.optString(8);
            }
            linearLayout3.addView(createInfoRow("上市上櫃", this.numberFormat.format(Integer.valueOf(optString)).replaceAll(",", "/").replaceFirst("/", "")));
        } catch (Exception unused3) {
            linearLayout3.addView(createInfoRow("上市上櫃", "N/A"));
        }
        addDivider(this.contentLayout);
        LinearLayout linearLayout4 = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -1);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.addView(linearLayout4, layoutParams4);
        linearLayout4.addView(createInfoRow("經營業務", ""));
        TextView textView = new TextView(this.context);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
        textView.setPadding(DeviceUtils.dpToPx(5.0f, this.context), 0, DeviceUtils.dpToPx(5.0f, this.context), DeviceUtils.dpToPx(10.0f, this.context));
        // Adds 1.5px and multiplies the line height by 1.5, spacing out the long business
        // description text.
        textView.setLineSpacing(1.5f, 1.5f);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        textView.setText(jSONArray.optString(10));
        linearLayout4.addView(textView, layoutParams5);
    }

    /**
     * Appends a convertible bond section after whatever contentLayout already holds. It uses the
     * first record of itemOwlData and finds each column by its heading name through getIndex, then
     * shows a heading row and several key/value tables, and finally scrolls to that heading.
     */
    public void bindConvertibleBond(ItemOwlData itemOwlData) {
        FormatUtils formatUtils = new FormatUtils();
        addDivider(this.contentLayout);
        final LinearLayout createInfoRow = createInfoRow("可轉債", "");
        createInfoRow.setPadding(DeviceUtils.dpToPx(5.0f, this.context), DeviceUtils.dpToPx(10.0f, this.context), DeviceUtils.dpToPx(5.0f, this.context), DeviceUtils.dpToPx(10.0f, this.context));
        this.contentLayout.addView(createInfoRow);
        ArrayList position = itemOwlData.getPosition(0);
        // Shown as the remaining days whenever the maturity date cannot be read or parsed.
        String str = "　-　";
        try {
            // With the added day and integer division, a maturity exactly 3 days ahead gives (3 +
            // 1) days / 1 day = 4, and one 1.5 days ahead gives 2.
            Date date = new Date();
            // Remaining days until maturity, counting the current day
            str = String.valueOf((FormatUtils.parseDate((String) position.get(itemOwlData.getIndex("到期日"))).getTime() - date.getTime() + 86400000L) / 86400000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tables share one try block. If a column lookup fails, the tables already added stay
        // on screen and the rest are skipped.
        try {
            this.contentLayout.addView(createInfoTable(new String[]{"掛牌資訊", "掛牌日期", "到期日期", "剩餘天數"}, new String[]{this.stockCode + " " + this.stockName, formatDate((String) position.get(itemOwlData.getIndex("掛牌日期"))), formatDate((String) position.get(itemOwlData.getIndex("到期日"))), str + "天"}));
            this.contentLayout.addView(createInfoTable(new String[]{"轉換資訊", "發行張數", "發行價格(元)", "轉換價格(元)", "標的收盤價", "集保股東戶數"}, new String[]{"", formatUtils.formatNumber((String) position.get(itemOwlData.getIndex("發行張數"))) + "張", ((String) position.get(itemOwlData.getIndex("發行價格(元)"))) + "元", ((String) position.get(itemOwlData.getIndex("轉換價格(元)"))) + "元", ((String) position.get(itemOwlData.getIndex("標的收盤價"))) + "元", (String) position.get(itemOwlData.getIndex("集保股東戶數"))}));
            // The guarantee text is placed as the second key with an empty value, so it shows in
            // the key column under the table heading.
            this.contentLayout.addView(createInfoTable(new String[]{"債券擔保情形", (String) position.get(itemOwlData.getIndex("債券擔保情形"))}, new String[]{"", ""}));
            // The three single-row tables are built first and added together below, so either all
            // three appear or none of them do.
            KeyValueTableView createInfoTable = createInfoTable(new String[]{"次日參考價"}, new String[]{((String) position.get(itemOwlData.getIndex("次日參考價"))) + "元"});
            createInfoTable.setPadding(0, 0, 0, DeviceUtils.dpToPx(10.0f, this.context));
            KeyValueTableView createInfoTable2 = createInfoTable(new String[]{"轉(交)換價格"}, new String[]{((String) position.get(itemOwlData.getIndex("轉(交)換價格"))) + "元"});
            createInfoTable2.setPadding(0, 0, 0, DeviceUtils.dpToPx(10.0f, this.context));
            KeyValueTableView createInfoTable3 = createInfoTable(new String[]{"轉(交)換股數"}, new String[]{((String) position.get(itemOwlData.getIndex("轉(交)換股數"))) + "股"});
            createInfoTable3.setPadding(0, 0, 0, DeviceUtils.dpToPx(10.0f, this.context));
            this.contentLayout.addView(createInfoTable);
            this.contentLayout.addView(createInfoTable2);
            this.contentLayout.addView(createInfoTable3);
            // Posting defers the scroll until after the new views are laid out. getTop() on the
            // heading row only holds its real position once layout has run.
            this.scrollView.post(new Runnable() {
                @Override
                public void run() {
                    StockDetailView.this.scrollView.smoothScrollTo(0, createInfoRow.getTop());
                }
            });
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Builds a vertical block: a gray header row with one centred white 14sp cell per column
     * title, then a ListView with no dividers that is fed by the given adapter.
     */
    public View createTableWithList(String str, String[] strArr, BaseAdapter baseAdapter) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParams);

        LinearLayout linearLayout2 = new LinearLayout(this.context);
        linearLayout2.setPadding(0, DeviceUtils.dpToPx(5.0f, this.context), 0, DeviceUtils.dpToPx(5.0f, this.context));
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setBackgroundResource(R.drawable.bg_tag_gray);
        linearLayout.addView(linearLayout2, layoutParams);

        for (int i = 0; i < strArr.length; i++) {
            TextView textView = new TextView(this.context);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams2.weight = 4.0f;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            // The == test matches only the chipConcentrationLabels array itself, not an equal
            // copy, and gives its final column weight 3 instead of 4 so its width differs from the
            // other columns.
            if (this.chipConcentrationLabels == strArr && i == strArr.length - 1) {
                layoutParams2.weight = 3.0f;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setText(strArr[i]);
            linearLayout2.addView(textView, layoutParams2);
        }

        ListView listView = new ListView(this.context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -1);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(baseAdapter);
        linearLayout.addView(listView, layoutParams3);

        return linearLayout;
    }

    /**
     * Replaces leftPanel with a new panel. An empty-state view is added first as INVISIBLE, so it
     * keeps its layout space without being drawn, and the adapter's ListView comes after it.
     */
    public View createLeftPanel(BaseAdapter baseAdapter) {
        this.leftPanel = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        this.leftPanel.setLayoutParams(layoutParams);
        
        View view = createLoadingPlaceholder();
        view.setVisibility(View.INVISIBLE);
        this.leftPanel.addView(view);

        ListView listView = new ListView(this.context);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(-1, -1);
        listView.setDivider(null);
        listView.setAdapter(baseAdapter);
        this.leftPanel.addView(listView, layoutParams2);

        return this.leftPanel;
    }

    /**
     * Mirrors createLeftPanel but stores the result in rightPanel: an invisible empty-state view
     * first, then the adapter's ListView.
     */
    public View createRightPanel(BaseAdapter baseAdapter) {
        this.rightPanel = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        this.rightPanel.setLayoutParams(layoutParams);
        
        View view = createLoadingPlaceholder();
        view.setVisibility(View.INVISIBLE);
        this.rightPanel.addView(view);

        ListView listView = new ListView(this.context);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(-1, -1);
        listView.setDivider(null);
        listView.setAdapter(baseAdapter);
        this.rightPanel.addView(listView, layoutParams2);

        return this.rightPanel;
    }

    /**
     * Used only by formatDate. It is an instance field, so it is set up during construction even
     * though it is declared below the methods that use it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Makes one weighted header cell for the tick price table. The gravity argument comes from the
     * callers, and 17 is Gravity.CENTER (CENTER_VERTICAL | CENTER_HORIZONTAL).
     */
    View createTickHeaderCell(String str, int i, float f) {
        TextView textView = new TextView(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.weight = f;
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        textView.setPadding(0, this.helper.dpToPx(5.0f), 0, this.helper.dpToPx(5.0f));
        textView.setGravity(i);
        textView.setText(str);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * The chart sits below a strip scaledPx(35) high. That strip holds the MA legend on the left
     * and a 35×35 search icon on the right. stockInfoListener must be set before this call because
     * its touchListener is read here.
     */
    protected RelativeLayout createKLineLayout() {
        RelativeLayout linearLayout = new RelativeLayout(this.context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        this.klineView = new KLineView(this.context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams2.setMargins(0, this.helper.scaledPx(35), 0, 0);

        this.klineView.setHaveScroll(true);
        this.klineView.setVolumeVisible(true);
        this.klineView.setClickClose(true);
        this.klineView.setHightLowOffset(true);
        this.klineView.setShowMaxMin(true);
        this.klineView.setTimeLabelsVisible(true);
        this.klineView.setTextSize(10);
        this.klineView.setStateType(0);
        this.klineView.setPriceMode(1);
        this.klineView.setCrossDoubleClickListener(true);
        this.klineView.setShowKType(false);
        this.klineView.setShowCrossTable(false);
        this.klineView.setOnTouchListener(this.stockInfoListener.touchListener);

        linearLayout.addView(this.klineView, layoutParams2);
        // The callback reads maLabel when it runs, not when it is registered, so assigning maLabel
        // a few lines later is enough as long as the chart calls back only after this method
        // returns.
        this.klineView.setMAListener(new KLineView.MaListener() {
            @Override
            public void onMaUpdate(boolean showFooter, String ma5Price, String ma20Price, String ma60Price, String ma5MaVolume, String ma20MaVolume, String ma60MaVolume) {
                // An enlarged em dash padded with spaces. Each MA name is coloured together with
                // it, so the dash acts as a line sample in that MA's colour.
                String space = HtmlUtils.wrapBig(HtmlUtils.space() + "—" + HtmlUtils.space(), 1);
                // When showFooter is true, each MA label is followed by its value. Otherwise only the
                // three labels are shown.
                if (showFooter) {
                    StockDetailView.this.maLabel.setText(Html.fromHtml(HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFF00", space + "5MA")) + HtmlUtils.spaces(1) + ma5Price + HtmlUtils.spaces(2) + HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFFFF", space + "20MA")) + HtmlUtils.spaces(1) + ma20Price + HtmlUtils.spaces(2) + HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FF00FF", space + "60MA")) + HtmlUtils.spaces(1) + ma60Price));
                } else {
                    StockDetailView.this.maLabel.setText(Html.fromHtml(HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFF00", space + "5MA")) + HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFFFF", space + "20MA")) + HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FF00FF", space + "60MA"))));
                }
            }
        });
        this.maLabel = new TextView(this.context);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-2, this.helper.scaledPx(35));
        this.maLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        this.maLabel.setTextColor(Color.WHITE);
        this.maLabel.setGravity(Gravity.CENTER_VERTICAL);
        String space2 = HtmlUtils.wrapBig(HtmlUtils.space() + "—" + HtmlUtils.space(), 1);
        maLabel.setText(Html.fromHtml(HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFF00", space2 + "5MA")) + HtmlUtils.wrapBold(HtmlUtils.wrapColor("#00FF00", space2 + "20MA")) + HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FF00FF", space2 + "60MA"))));
        // The legend starts GONE here, so it takes no space until something makes it visible.
        maLabel.setVisibility(View.GONE);
        linearLayout.addView(this.maLabel, layoutParams3);
        ImageView imageView = new ImageView(this.context);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(this.helper.scaledPx(35), this.helper.scaledPx(35));
        // Rule 11 is RelativeLayout.ALIGN_PARENT_RIGHT, which pins the search icon to the right
        // end of the strip above the chart.
        layoutParams4.addRule(11);
        imageView.setPadding(this.helper.scaledPx(5), this.helper.scaledPx(5), this.helper.scaledPx(5), this.helper.scaledPx(5));
        imageView.setImageResource(R.mipmap.ico_btn_search);
        linearLayout.addView(imageView, layoutParams4);
        imageView.setOnClickListener(new ThrottledClickListener(0) {
            @Override
            public void onDebouncedClick(View view) {
                Intent intent = new Intent(StockDetailView.this.context, ActivityKLine.class);
                intent.putExtra("real_time_type", 2);
                intent.putExtra("page_id", StockDetailView.this.pageId);
                intent.putExtra("page_name", StockDetailView.this.pageName);
                // The context is cast to ActivityStockInfo without a check, so this view must live
                // in that activity when the icon is tapped. page_category, by contrast, is checked
                // and sent as null outside BaseActivity2.
                intent.putExtra("page_url", String.valueOf(((ActivityStockInfo) StockDetailView.this.context).stockIndex));
                intent.putExtra("page_category", StockDetailView.this.context instanceof BaseActivity2 ? ((BaseActivity2) StockDetailView.this.context).pageCategory : null);
                StockDetailView.this.context.startActivity(intent);
            }
        });
        return linearLayout;
    }

    /**
     * Orientation 0 is horizontal, so the pages lie side by side and tab events scroll between
     * them. It is added to root after the tab strip, which places it below the strip.
     */
    void initPager() {
        this.pagerView = new FocusPageRecyclerView(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        this.pagerView.setLayoutManager(new BaseLinearLayoutManager(this.context, 0, false));
        this.pagerView.setPagerHelper(Boolean.TRUE);
        this.root.addView(this.pagerView, layoutParams);
    }

    /**
     * Subclasses the tab strip to set the tab styles: unfocused tabs in white, the focused tab in
     * yellow5, and each label 60dp wide at 16sp. tabTitles must be non-null here, because
     * Arrays.asList on a null array throws.
     */
    void initTabBar() {
        this.tabStrip = new FocusTabRecyclerView(this.context) {
            @Override
            public void styleUnfocusedTab(TextView textView) {
                textView.setTextColor(Color.WHITE);
            }

            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder tabViewHolder, int i, Object obj) {
                tabViewHolder.label.getLayoutParams().width = this.helper2.dpToPx(60.0f);
                tabViewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            }

            @Override
            public void styleFocusedTab(TextView textView) {
                textView.setTextColor(ContextCompat.getColor(this.context2, com.rensavia.rensavia.R.color.yellow5));
            }
        };
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, this.helper.dpToPx(30.0f));
        layoutParams.setMargins(0, this.helper.dpToPx(5.0f), 0, this.helper.dpToPx(2.0f));
        this.tabStrip.setBackgroundColor(Color.parseColor("#444C53"));
        this.tabStrip.setShowType(0);
        FocusTabRecyclerView focusTabRecyclerView = this.tabStrip;
        focusTabRecyclerView.focusEnabled = false;
        focusTabRecyclerView.setFocusIndex(-1);
        // tabClickListener is a field initializer, so it is already set by the time initView
        // reaches this call.
        this.tabStrip.setItems(new ArrayList<>(Arrays.asList(this.tabTitles)), this.tabClickListener, 0);
        this.root.addView(this.tabStrip, layoutParams);
    }

    /**
     * Every reported tab event scrolls the pager to that tab's index, whatever the event type is.
     */
    FocusTabRecyclerView.OnTabEventListener tabClickListener = new FocusTabRecyclerView.OnTabEventListener() {
        @Override
        public void onItemEvent(TextView textView, int i, MotionEvent motionEvent, int i2) {
            StockDetailView.this.pagerView.smoothScrollToPosition(i);
        }
    };

    /**
     * Order matters: the tab bar must be added before the pager so that the strip sits above it in
     * the vertical root.
     */
    public void initView() {
        setOrientation(VERTICAL);
        initTabBar();
        initPager();
    }

    /**
     * Builds a column scaledPx(170) high. An index axis takes one ninth of that height, with small
     * margins, and the volume graph fills the rest.
     */
    protected RelativeLayout getFifthView() {
        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        LinearLayout linearLayout = new LinearLayout(this.context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, this.helper.scaledPx(170));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        relativeLayout.addView(linearLayout, layoutParams2);

        // Integer division rounds down. If scaledPx(170) were 510px, h would be 56, and the axis
        // text would be 80% of that (44.8px) converted to dp.
        int h = this.helper.scaledPx(170) / 9;
        int h2 = this.helper.scaledPx(6) - this.helper.dpToPx(2.0f);

        this.indexAxisView = new com.talrevex.graphview.axis.IndexAxisView(this.context);
        LinearLayout.LayoutParams linearLayout2 = new LinearLayout.LayoutParams(-1, h);
        linearLayout2.setMargins(0, h2, 0, this.helper.scaledPx(6));
        this.indexAxisView.setTextSize(com.talrevex.graphview.metrics.ViewMetrics.pxToDp(context, h * .8f));
        this.indexAxisView.setShowBorder(true);
        linearLayout.addView(this.indexAxisView, linearLayout2);

        this.timeAxisView = new com.talrevex.graphview.trend.TradeVolumeGraph(this.context);
        ViewGroup.LayoutParams layoutParams3 = new ViewGroup.LayoutParams(-1, -1);
        this.timeAxisView.setTextSize(14);
        this.timeAxisView.setSpacePx(this.helper.dpToPx(4.0f));
        this.timeAxisView.setHeaderAndFooter(true, true);
        linearLayout.addView(this.timeAxisView, layoutParams3);

        return relativeLayout;
    }

    /**
     * Creates the scrollView and contentLayout that bindCompanyInfo and bindConvertibleBond use,
     * so it must be called before either bind method. Calling it again replaces both fields, and
     * later binds go to the new page.
     */
    public View getPage6() {
        this.scrollView = new ScrollView(this.context);
        // Fill viewport stretches contentLayout to at least the visible height, so its centre
        // gravity can centre short content.
        this.scrollView.setFillViewport(true);
        this.scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        this.contentLayout = new LinearLayout(this.context);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-1, -1);
        this.contentLayout.setOrientation(VERTICAL);
        this.contentLayout.setGravity(Gravity.CENTER);
        this.scrollView.addView(this.contentLayout, layoutParams2);
        return this.scrollView;
    }

    /**
     * Builds a header of three centred columns (price, volume, ratio), weighted 1, 1 and 0.85.
     * Below it, a padded ScrollView holds the tickPriceChart panel, which is stored in the field
     * for later updates.
     */
    protected View getTickPriceView() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        linearLayout.setOrientation(VERTICAL);

        LinearLayout linearLayout2 = new LinearLayout(this.context);
        LinearLayout.LayoutParams linearLayout2Params = new LinearLayout.LayoutParams(-1, -2);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(linearLayout2, linearLayout2Params);

        linearLayout2.addView(createTickHeaderCell("成交價", 17, 1.0f));
        linearLayout2.addView(createTickHeaderCell("成交量", 17, 1.0f));
        linearLayout2.addView(createTickHeaderCell("比例", 17, 0.85f));

        ScrollView scrollView = new ScrollView(this.context);
        ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(-1, -1);
        scrollView.setPadding(this.helper.dpToPx(5.0f), 0, this.helper.dpToPx(5.0f), 0);
        scrollView.setFillViewport(true);
        linearLayout.addView(scrollView, scrollViewParams);

        this.tickPriceChart = new StockPanelView(this.context);
        FrameLayout.LayoutParams tickChartParams = new FrameLayout.LayoutParams(-1, -1);
        scrollView.addView(this.tickPriceChart, tickChartParams);
        // -16777216 is 0xFF000000, opaque black.
        this.tickPriceChart.setBackgroundColor(-16777216);

        return linearLayout;
    }

    /**
     * Creates a new EmptyStateBuilder on each call and passes it the context and the inherited
     * preferences.
     */
    public View createLoadingPlaceholder() {
        return (new EmptyStateBuilder()).createEmptyView(this.context, this.preferences);
    }

}
