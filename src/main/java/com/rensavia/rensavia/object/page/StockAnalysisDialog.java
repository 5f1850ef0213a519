/*
 * Builds a full-screen dark overlay dialog around a capture panel: a red title row, an initially
 * empty text row, and a box where a K-line chart and a stock price panel share one spot with a
 * moving-average legend. All views are made in code by buildLayout, and then setupOptions wires a
 * bottom strip of two tabs. The first tab captures the panel into capturedBitmap and cancels the
 * dialog. The second tab saves a capture to storage, asking for storage permissions first on API
 * 23 and up. A corner icon swaps the chart and the price panel, and the close icon cancels the
 * dialog.
 */
package com.rensavia.rensavia.object.page;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.stock.StockPriceView;
import com.rensavia.rensavia.utils.BitmapUtils;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.base.BaseDialog;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.talrevex.graphview.k_line.KLineView;

import app.ui.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fields are protected where other code in the package may read or change them; optionsList and
 * noteEdit stay private to the layout and tab wiring.
 */
class StockAnalysisDialog extends BaseDialog {
    protected KLineView kLineChart;
    protected TextView maLegend;
    protected TextView hintView;
    protected BaseLinearLayout screenshotView;
    protected StockPriceView stockInfoPanel;
    protected RelativeLayout rootLayout;
    private FocusTabRecyclerView optionsList;
    private EditText noteEdit;
    /**
     * Null until the first tab is tapped; it then holds the capture taken just before the dialog
     * was cancelled.
     */
    protected Bitmap capturedBitmap;

    public StockAnalysisDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    /**
     * buildLayout must run first, because setupOptions uses optionsList and noteEdit, which
     * buildLayout creates.
     */
    private void init() {
        buildLayout();
        setupOptions();
    }

    private void buildLayout() {
        rootLayout = new RelativeLayout(context);
        // The high alpha byte makes the backdrop a mostly opaque black that still lets the screen
        // behind show through; -1 in the params is MATCH_PARENT.
        rootLayout.setBackgroundColor(Color.parseColor("#D0000000"));
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        ImageView refreshIcon = new ImageView(context);
        RelativeLayout.LayoutParams icoParams = new RelativeLayout.LayoutParams(ScreenHelper.dp(75F), ScreenHelper.dp(75F));
        // The large left and top padding pushes the icon image into the bottom-right corner of its
        // 75dp box, leaving a bigger touch area.
        refreshIcon.setPadding(ScreenHelper.dp(45F), ScreenHelper.dp(35F), ScreenHelper.dp(5F), ScreenHelper.dp(15F));
        refreshIcon.setImageResource(R.mipmap.ico_stock_reflash);
        // The 50dp bottom margin lifts the icon above the tab strip, which is also aligned to the
        // parent bottom.
        icoParams.setMargins(0, 0, 0, ScreenHelper.dp(50F));
        icoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        icoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        refreshIcon.setLayoutParams(icoParams);
        refreshIcon.setOnClickListener(this::toggleChart);

        ImageView closeIcon = new ImageView(context);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ScreenHelper.scale(45), ScreenHelper.scale(45));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeIcon.setPadding(ScreenHelper.scale(12), ScreenHelper.scale(12), ScreenHelper.scale(12), ScreenHelper.scale(12));
        closeIcon.setImageResource(R.mipmap.btn_close);
        closeIcon.setLayoutParams(closeParams);
        closeIcon.setOnClickListener(this::onCloseClick);

        // Focus styling is left empty, so a tab's look is set only by bindTab and does not change
        // with focus.
        optionsList = new FocusTabRecyclerView(context, false) {
            @Override
            public void styleFocusedTab(TextView tab) {
            }

            @Override
            public void styleUnfocusedTab(TextView tab) {
            }

            @Override
            public void bindTab(TabAdapter.TabViewHolder holder, int i, Object item) {
                // Only the tab whose item equals the first label gets the pink background; the
                // other tab uses gray.
                holder.label.setBackgroundResource("新增".equals(item) ? R.color.pink : R.color.gray4);
                holder.label.setGravity(Gravity.CENTER);
                holder.label.setPadding(0, ScreenHelper.dp(10F), 0, ScreenHelper.dp(10F));
                holder.label.setTextSize(18F);
                holder.label.setTextColor(Color.WHITE);
            }
        };
        RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        optionsList.setLayoutParams(tabParams);
        optionsList.setShowType(2);

        screenshotView = new BaseLinearLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the capture panel spans the width and is
        // centred vertically at its content height.
        RelativeLayout.LayoutParams screenshotParams = new RelativeLayout.LayoutParams(-1, -2);
        screenshotParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        screenshotView.setBackgroundColor(Color.BLACK);
        screenshotView.setLayoutParams(screenshotParams);

        ChainableTextView title = new ChainableTextView(context);
        title.withBackgroundColor(Color.parseColor("#C00000"));
        title.withGravity(Gravity.CENTER);
        title.withPadding(0, ScreenHelper.dp(2F), 0, ScreenHelper.dp(2F));
        title.withTextColor(Color.WHITE);
        title.withTypeface(Typeface.DEFAULT_BOLD);
        title.withTextSize(23F);
        title.withText("AI機器人 盤中報報");
        title.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        ChainableTextView body = new ChainableTextView(context);
        body.withBackgroundColor(Color.parseColor("#000000"));
        body.withGravity(Gravity.CENTER);
        body.withPadding(0, ScreenHelper.dp(2F), 0, ScreenHelper.dp(2F));
        body.withTextColor(Color.parseColor("#FFC000"));
        body.withTypeface(Typeface.DEFAULT_BOLD);
        body.withTextSize(23F);
        // Starts empty; it is exposed below through hintView.
        body.withText("");
        body.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        RelativeLayout maLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams maParams = new LinearLayout.LayoutParams(-2, -2);
        maLayout.setPadding(ScreenHelper.dp(8F), ScreenHelper.dp(4F), ScreenHelper.dp(8F), ScreenHelper.dp(4F));
        maLayout.setBackgroundColor(Color.parseColor("#757070"));
        maLayout.setLayoutParams(maParams);

        maLegend = new TextView(context);
        // The legend is as tall as the chart plus extra space; for example, if dp(25) gives 50 px
        // and scale(170) gives 340 px, the legend is 390 px tall.
        RelativeLayout.LayoutParams maLegendParams = new RelativeLayout.LayoutParams(-1, ScreenHelper.dp(25F) + ScreenHelper.scale(170));
        maLegend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        maLegend.setBackgroundColor(Color.BLACK);
        maLegend.setTextColor(Color.WHITE);
        maLegend.setPadding(ScreenHelper.dp(5F), 0, 0, 0);
        // The same HTML fragment, a spaced dash in enlarged text, is put before each label as a
        // line sample in that MA colour.
        String currentTime = HtmlUtils.wrapBig(HtmlUtils.space() + "—" + HtmlUtils.space(), 1);
        maLegend.setText(Html.fromHtml(
                HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFF00", currentTime + "5MA")) +
                        HtmlUtils.wrapBold(HtmlUtils.wrapColor("#00FF00", currentTime + "20MA")) +
                        HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FF00FF", currentTime + "60MA"))
        ));
        // The legend starts hidden, and nothing in this class shows it, though the MA listener
        // still keeps its text current.
        maLegend.setVisibility(View.GONE);
        maLayout.addView(maLegend, maLegendParams);

        kLineChart = new KLineView(context);
        // With no RelativeLayout rules, the legend, chart and price panel all sit at the box's
        // top-left; the 20dp top margin puts the chart below the legend's first line.
        RelativeLayout.LayoutParams chartParams = new RelativeLayout.LayoutParams(-1, ScreenHelper.scale(170));
        chartParams.setMargins(0, ScreenHelper.dp(20F), 0, 0);
        kLineChart.setHaveScroll(true);
        kLineChart.setVolumeVisible(true);
        kLineChart.setClickClose(true);
        kLineChart.setHightLowOffset(true);
        kLineChart.setShowMaxMin(true);
        kLineChart.setTimeLabelsVisible(true);
        kLineChart.setTextSize(10);
        kLineChart.setStateType(0);
        kLineChart.setPriceMode(1);
        kLineChart.setCrossDoubleClickListener(true);
        kLineChart.setShowKType(false);
        maLayout.addView(kLineChart, chartParams);

        stockInfoPanel = new StockPriceView(context);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(-1, ScreenHelper.dp(25F) + ScreenHelper.scale(170));
        stockInfoPanel.setPadding(0, 0, 0, 0);
        // Edits the margins on the trend view's current params object in place, giving it 5dp side
        // insets without replacing its params.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) stockInfoPanel.trendView.getLayoutParams();
        marginParams.setMargins(ScreenHelper.dp(5F), 0, ScreenHelper.dp(5F), 0);
        stockInfoPanel.switchIcon.setVisibility(View.GONE);
        stockInfoPanel.priceRow.setVisibility(View.GONE);
        stockInfoPanel.chartContainer.setVisibility(View.GONE);
        stockInfoPanel.ribbonView.setEnabled(false);
        // The panel starts hidden, so toggleChart first shows the chart and the first tap swaps in
        // the panel.
        stockInfoPanel.setVisibility(View.GONE);
        maLayout.addView(stockInfoPanel, panelParams);

        kLineChart.setMAListener(new KLineView.MaListener() {
            @Override
            public void onMaUpdate(boolean showDetail, String ma5, String ma20, String ma60,
                                   String priceStr, String changeStr, String changeRateStr) {
                // With showDetail true, each coloured label is followed by one space and its
                // value, with two spaces between groups. Otherwise the text falls back to the bare
                // labels, matching the initial legend.
                if (showDetail) {
                    String t = HtmlUtils.wrapBig(HtmlUtils.space() + "—" + HtmlUtils.space(), 1);
                    maLegend.setText(Html.fromHtml(
                            HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFF00", t + "5MA")) + HtmlUtils.spaces(1) + ma5 +
                                    HtmlUtils.spaces(2) + HtmlUtils.wrapBold(HtmlUtils.wrapColor("#00FF00", t + "20MA")) +
                                    HtmlUtils.spaces(1) + ma20 + HtmlUtils.spaces(2) +
                                    HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FF00FF", t + "60MA")) + HtmlUtils.spaces(1) + ma60
                    ));
                } else {
                    String t = HtmlUtils.wrapBig(HtmlUtils.space() + "—" + HtmlUtils.space(), 1);
                    maLegend.setText(Html.fromHtml(
                            HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FFFF00", t + "5MA")) +
                                    HtmlUtils.wrapBold(HtmlUtils.wrapColor("#00FF00", t + "20MA")) +
                                    HtmlUtils.wrapBold(HtmlUtils.wrapColor("#FF00FF", t + "60MA"))
                    ));
                }
            }
        });

        ChainableTextView reviewTitle = new ChainableTextView(context);
        reviewTitle.withBackgroundColor(Color.parseColor("#1F4E79"));
        reviewTitle.withGravity(Gravity.CENTER);
        reviewTitle.withPadding(0, ScreenHelper.dp(2F), 0, ScreenHelper.dp(2F));
        reviewTitle.withTextColor(Color.WHITE);
        reviewTitle.withTypeface(Typeface.DEFAULT_BOLD);
        reviewTitle.withTextSize(23F);
        reviewTitle.withText("AI機器人點評");
        LinearLayout.LayoutParams reviewTitleParams = new LinearLayout.LayoutParams(-1, -2);
        reviewTitleParams.setMargins(0, ScreenHelper.dp(1F), 0, 0);
        reviewTitle.setLayoutParams(reviewTitleParams);

        noteEdit = new EditText(context);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteEdit.setPadding(ScreenHelper.dp(5F), ScreenHelper.dp(8F), ScreenHelper.dp(5F), ScreenHelper.dp(8F));
        noteEdit.setBackgroundColor(Color.parseColor("#DEEBF7"));
        noteEdit.setTextColor(Color.BLACK);
        noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0f);
        noteEdit.setText("1. 支撐 \n2. 壓力 \n3. 突破 ");
        noteEdit.setLayoutParams(noteParams);

        // The title, body and MA box are added in that order; only this panel is captured by the
        // tab actions.
        screenshotView.addViews(title, body, maLayout);

        // Later children draw on top, so the close icon, tab strip and refresh icon all sit over
        // the capture panel.
        rootLayout.addView(screenshotView);
        rootLayout.addView(closeIcon);
        rootLayout.addView(optionsList);
        rootLayout.addView(refreshIcon);

        setContentView(rootLayout);
        // hintView points at the empty body row; no code in this class writes its text.
        hintView = body;
    }

    private void setupOptions() {
        // Tab positions match this list, so position 0 is the capture-and-close tab and position 1
        // is the save tab.
        optionsList.setItems(new ArrayList<>(Arrays.asList("新增", "另存")),
                new FocusTabRecyclerView.OnTabEventListener() {
                    @Override
                    public void onItemEvent(TextView view, int position, MotionEvent event, int eventType) {
                        // Each tab event first resets the note field's focus flags, before either
                        // action runs.
                        noteEdit.setFocusable(false);
                        noteEdit.setFocusableInTouchMode(true);
                        // First option keeps the snapshot and closes; the other saves it to the gallery
                        if (position == 0) {
                            // The capture happens before cancel(), while the panel is still laid
                            // out on screen.
                            capturedBitmap = BitmapUtils.captureView(screenshotView);
                            cancel();
                        } else {
                            Context ctx;
                            // From API 23 storage access is a runtime permission. If
                            // requestPermissionsIfNeeded returns false, the handler returns with
                            // no save and no toast, so the user must tap again after granting.
                            if (Build.VERSION.SDK_INT >= 23) {
                                // The cast needs the dialog's context to be an Activity on this
                                // path.
                                if (!DeviceUtils.requestPermissionsIfNeeded((Activity) context, 2000,
                                        "android.permission.WRITE_EXTERNAL_STORAGE",
                                        "android.permission.READ_EXTERNAL_STORAGE")) return;
                                BitmapUtils.saveImage(context, BitmapUtils.captureView(screenshotView));
                                ctx = context;
                            } else {
                                // Below API 23 permissions are granted at install, so the capture
                                // is saved directly.
                                BitmapUtils.saveImage(context, BitmapUtils.captureView(screenshotView));
                                ctx = context;
                            }
                            // Shown on both API paths once saveImage returns; it is skipped only
                            // by the early permission return.
                            Toast.makeText(ctx, "已儲存至Picture", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 1500);
    }

    /**
     * Uses the chart's visibility as the only state, so the chart and price panel are always in
     * opposite states after each tap.
     */
    private void toggleChart(View v) {
        if (kLineChart.getVisibility() == View.VISIBLE) {
            kLineChart.setVisibility(View.GONE);
            stockInfoPanel.setVisibility(View.VISIBLE);
        } else {
            kLineChart.setVisibility(View.VISIBLE);
            stockInfoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Same effect as the backdrop's close icon wiring; it cancels without setting capturedBitmap.
     */
    private void onCloseClick(View v) {
        cancel();
    }
}
