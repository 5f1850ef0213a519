/*
 * Builds a stock detail screen as one vertical stack and stores each child view it creates on the
 * StockInfoViews passed in. From the top down, the stack holds a hidden test-mode banner, a price
 * and info row, a ten-tab bar, and a weighted chart area. The chart area contains a hidden power
 * row, a centered hidden list and a PriceMacdView. Below it come the depth, price, panel, pool-log
 * and bar-chart views. When the chart focuses a data point, its six values fill the power row's
 * labels, and a null focus hides that row.
 */
package com.rensavia.rensavia.object.stock;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.IndustryView;
import com.rensavia.rensavia.object.stock.panel.StockDepthPanel;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.ListDividerDecoration;
import com.rensavia.rensavia.utils.stockview.KbarChartView;
import com.rensavia.rensavia.utils.stockview.PoolLogView;
import com.talrevex.graphview.GraphBase;
import com.talrevex.graphview.trend2.PriceMacdView;
import com.talrevex.starwave_meta.params.RFStockPrice;
import com.project.object.textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StockDetailView extends BaseLinearLayout {
	
	protected io.reactivex.subjects.BehaviorSubject<KBarAggregator> itemList;
	protected io.reactivex.subjects.BehaviorSubject<RFStockPrice> priceList;
	
	protected FocusTabRecyclerView trendView;
	protected KbarChartView volumeChart;
	
	/**
	 * Order matters here: styleFocusedTab treats index 0 and index size()-1 as the rounded end
	 * tabs, and setView looks up pageType in this list to pick the focused tab.
	 */
	protected List<String> tabLabels = new ArrayList<>(Arrays.asList("即時", "五日", "價量", "電池", "分", "日", "週", "月", "紀錄", "財務"));
	
	public StockDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Fills priceCells from the inflated power-row layout. It must run after panel is attached, or
	 * rowLayout would be null. The ids are searched only inside panel, so they resolve to
	 * different views from the same ids that setStockInfo looks up in view_stock_info.
	 */
	private void bindInfoViews(StockInfoView.StockInfoViews listener, RelativeLayout panel) {
		listener.priceCells.rowContainer = panel;
		listener.priceCells.rowLayout = (LinearLayout) panel.getParent();
		// The time-id view becomes volumeLabel, which onFocusData fills with entry 0.
		listener.priceCells.volumeLabel = panel.findViewById(R.id.view_stock_info_time);
		listener.priceCells.highLabel = panel.findViewById(R.id.view_stock_info_high);
		listener.priceCells.lowLabel = panel.findViewById(R.id.view_stock_info_low);
		listener.priceCells.openLabel = panel.findViewById(R.id.view_stock_info_open);
		listener.priceCells.closeLabel = panel.findViewById(R.id.view_stock_info_close);
		listener.priceCells.amountLabel = panel.findViewById(R.id.view_stock_info_sum);
	}
	
	/**
	 * Builds the price view hidden, with its price row hidden too, and stores it on listener
	 * before returning it for setView to add.
	 */
	StockPriceView createKLineView(final StockInfoView.StockInfoViews listener) {
		listener.priceView = new StockPriceView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		listener.priceView.setLayoutParams(params);
		listener.priceView.priceRow.setVisibility(GONE);
		listener.priceView.setVisibility(GONE);
		return listener.priceView;
	}
	
	/**
	 * Reads listener.trendView, so it must run after setView has created the PriceMacdView; called
	 * earlier, it would give the panel whatever that field held before.
	 */
	StockDepthPanel createTrendView(final StockInfoView.StockInfoViews listener) {
		listener.depthPanel = new StockDepthPanel(context, listener);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		listener.depthPanel.setTrendView(listener.trendView);
		listener.depthPanel.setLayoutParams(params);
		return listener.depthPanel;
	}
	
	StockPanelView createVolumeView(final StockInfoView.StockInfoViews listener) {
		listener.panelView = new StockPanelView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(ScreenHelper.dp(5.0F), 0, ScreenHelper.dp(5.0F), 0);
		listener.panelView.setLayoutParams(params);
		listener.panelView.setVisibility(GONE);
		return listener.panelView;
	}
	
	/**
	 * Adds three rows to this layout in order: a hidden yellow test-mode banner 20 high, a
	 * horizontal info row, and an empty horizontal row. The info row holds the fixed-width price
	 * column on the left and the inflated view_stock_info on the right, whose text views are
	 * stored on listener.
	 */
	void setStockInfo(StockInfoView.StockInfoViews listener) {
		listener.testModeText = new AutoResizeTextView(context);
		LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenHelper.dp(20.0F));
		listener.testModeText.setBackgroundColor(Color.parseColor("#e0b000"));
		listener.testModeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		listener.testModeText.setTextColor(Color.BLACK);
		listener.testModeText.setGravity(Gravity.CENTER);
		listener.testModeText.setText("試撮");
		listener.testModeText.setTypeface(Typeface.DEFAULT_BOLD);
		listener.testModeText.setVisibility(GONE);
		addView(listener.testModeText, params0);
		LinearLayout infoLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		infoLayout.setOrientation(HORIZONTAL);
		addView(infoLayout, params);
		LinearLayout priceArea = new LinearLayout(context);
		// The width is four 36 cells plus 10, matching the 5 + 5 side padding, so the 4 × 36 price
		// column below fits exactly: 154 - 10 = 144.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ScreenHelper.dp(36.0F) * 4 + ScreenHelper.dp(10.0F), LinearLayout.LayoutParams.MATCH_PARENT);
		priceArea.setPadding(ScreenHelper.dp(5.0F), 0, ScreenHelper.dp(5.0F), 0);
		priceArea.setOrientation(LinearLayout.VERTICAL);
		priceArea.setGravity(Gravity.CENTER_VERTICAL);
		infoLayout.addView(priceArea, params2);
		LinearLayout priceLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ScreenHelper.dp(36.0F) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		priceLayout.setOrientation(LinearLayout.VERTICAL);
		priceArea.addView(priceLayout, params3);
		LinearLayout industryArea = new LinearLayout(context);
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenHelper.dp(18.0F));
		industryArea.setPadding(0, ScreenHelper.dp(2.0F), 0, 0);
		industryArea.setOrientation(HORIZONTAL);
		priceArea.addView(industryArea, params4);
		LinearLayout infoPadArea = new LinearLayout(context);
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		infoPadArea.setOrientation(HORIZONTAL);
		addView(infoPadArea, params5);
		// These calls only fill the containers; the industry strip sits under the price texts
		// because industryArea was added to priceArea after priceLayout.
		createIndustryArea(listener, industryArea);
		createPriceArea(listener, priceLayout);
		View infoAreaView = View.inflate(context, R.layout.view_stock_info, null);
		LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenHelper.scaleSize(90));
		infoAreaView.setPadding(ScreenHelper.dp(5.0F), ScreenHelper.dp(5.0F), ScreenHelper.dp(5.0F), ScreenHelper.dp(5.0F));
		infoLayout.addView(infoAreaView, infoParams);
				
		listener.maxPriceText = infoAreaView.findViewById(R.id.view_stock_info_high);
		listener.minPriceText = infoAreaView.findViewById(R.id.view_stock_info_low);
		listener.openPriceText = infoAreaView.findViewById(R.id.view_stock_info_open);
		listener.volumeText = infoAreaView.findViewById(R.id.view_stock_info_single);
		listener.amountText = infoAreaView.findViewById(R.id.view_stock_info_sum);
		listener.updateTimeText = infoAreaView.findViewById(R.id.view_stock_info_time);
		listener.referenceText = infoAreaView.findViewById(R.id.view_stock_info_trymark);
	}
	
	private void createIndustryArea(StockInfoView.StockInfoViews listener, LinearLayout industryArea) {
		listener.industryView = new IndustryView(context);
		LinearLayout.LayoutParams industryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		listener.industryView.setGravity(Gravity.CENTER);
		listener.industryView.setEnabled(true);
		industryArea.addView(listener.industryView, industryParams);
	}
	
	/**
	 * Stacks a 50sp price text, 40 units tall, over a 16sp change text, 20 units tall; both start
	 * empty and white.
	 */
	private void createPriceArea(StockInfoView.StockInfoViews listener, LinearLayout priceLayout) {
		listener.priceText = new AutoResizeTextView(context);
		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenHelper.scaleSize(40));
		priceParams.gravity = Gravity.CENTER;
		listener.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
		listener.priceText.setGravity(Gravity.CENTER);
		listener.priceText.setTextColor(Color.WHITE);
		listener.priceText.setText("");
		priceLayout.addView(listener.priceText, priceParams);
		listener.changeText = new AutoResizeTextView(context);
		LinearLayout.LayoutParams changeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenHelper.scaleSize(20));
		changeParams.gravity = Gravity.CENTER;
		listener.changeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		listener.changeText.setGravity(Gravity.CENTER);
		listener.changeText.setTextColor(Color.WHITE);
		listener.changeText.setText("");
		priceLayout.addView(listener.changeText, changeParams);
	}
	
	/**
	 * Expects a prepared listener: it builds the info rows, the tab bar, the chart area and the
	 * lower panels, storing each created view on listener. The order below matters, because
	 * bindInfoViews needs infoArea attached and createTrendView needs listener.trendView already
	 * built.
	 */
	public void setView(final StockInfoView.StockInfoViews listener) {
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(LinearLayout.VERTICAL);
		setStockInfo(listener);
		trendView = new FocusTabRecyclerView(context) {
			@Override
			public void styleUnfocusedTab(TextView tabText) {
				tabText.setBackgroundColor(Color.TRANSPARENT);
				tabText.setTextColor(Color.WHITE);
			}
			
			@Override
			public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				// Only the 電池 tab swaps its text for a 20 by 20 icon from ico_trend_list3; the
				// other tabs only get the 12sp size here.
				if ("電池".equals(item)) {
					holder.label.setText(Html.fromHtml(HtmlUtils.imageTag(R.mipmap.ico_trend_list3), HtmlUtils.imageGetter(context, 0, 0, ScreenHelper.dp(20.0F), ScreenHelper.dp(20.0F)), null));
				}
			}
			
			@Override
			public void styleFocusedTab(TextView tabText) {
				// A tag that is missing or not an integer leaves -1, which falls through to the
				// middle-tab background.
				int tagIndex = -1;
				
				try {
					tagIndex = Integer.valueOf(tabText.getTag().toString());
				} catch (Exception e) {
				
				}
				
				int backgroundRes;
				// With ten labels, tag 0 gets the left rounded background, tag 9 gets the right
				// one, and tags 1 to 8 get the plain blue2 color.
				if (tagIndex == 0) {
					backgroundRes = R.drawable.bg_tag_bar_blue_l;
				} else if (tagIndex == tabLabels.size() - 1) {
					backgroundRes = R.drawable.bg_tag_bar_blue_r;
				} else {
					backgroundRes = R.color.blue2;
				}
				tabText.setBackgroundResource(backgroundRes);
				tabText.setTextColor(ContextCompat.getColor(context, R.color.blue4));
			}
		};
		// The width is the screen width minus 10, which the 5 left and 5 right margins take up.
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams((int) ScreenHelper.screenWidth() - ScreenHelper.dp(10.0F), ScreenHelper.dp(30.0F));
		tabParams.setMargins(ScreenHelper.dp(5.0F), ScreenHelper.dp(0.0F), ScreenHelper.dp(5.0F), ScreenHelper.dp(0.0F));
		trendView.setBackgroundResource(R.drawable.bg_tag_bar_blue);
		trendView.addItemDecoration(new ListDividerDecoration(context, RecyclerView.HORIZONTAL, R.drawable.line_divider_blue));
		trendView.setShowType(2);
		// indexOf returns -1 when pageType is not one of the labels, and that -1 is passed on as
		// the focus index.
		trendView.setFocusIndex(tabLabels.indexOf(listener.pageType));
		trendView.setItems(tabLabels, listener.tabListener, 0);
		addView(trendView, tabParams);
		//contentLayout
		listener.chartLayout = new RelativeLayout(context);
		// In this vertical layout, weight 1 gives the chart area any height left over after the
		// other children, on top of its 150 base.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenHelper.scaleSize(150));
		params.weight = 1;
		addView(listener.chartLayout, params);
		LinearLayout infoAreaLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams infoAreaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenHelper.scaleSize(30));
		// The id lets the chart below be placed under this row with RelativeLayout.BELOW; the row
		// starts hidden.
		infoAreaLayout.setId(R.id.stock_info_power_layout);
		infoAreaLayout.setOrientation(LinearLayout.HORIZONTAL);
		listener.chartLayout.addView(infoAreaLayout, infoAreaParams);
		infoAreaLayout.setVisibility(GONE);
		RelativeLayout infoArea = (RelativeLayout) View.inflate(context, R.layout.view_stock_info_power, null);
		LinearLayout.LayoutParams infoAreaParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		infoAreaParams2.weight = 1;
		infoArea.setPadding(ScreenHelper.scaleSize(60), 0, ScreenHelper.scaleSize(30), 0);
		infoAreaLayout.addView(infoArea, infoAreaParams2);
		// infoArea has just been added to infoAreaLayout, so its parent is the LinearLayout that
		// bindInfoViews casts it to.
		bindInfoViews(listener, infoArea);

		listener.powerToggle = new ImageView(context);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ScreenHelper.scaleSize(35), ScreenHelper.scaleSize(35));
		listener.powerToggle.setPadding(ScreenHelper.scaleSize(5), ScreenHelper.scaleSize(5), ScreenHelper.scaleSize(5), ScreenHelper.scaleSize(5));
		infoAreaLayout.addView(listener.powerToggle, iconParams);
		listener.powerToggle.setImageResource(R.mipmap.ico_stock_1);
		listener.listView = new RecyclerView(context);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		listener.listView.setPadding(ScreenHelper.dp(50.0F), 0, ScreenHelper.dp(50.0F), 0);
		listener.listView.setLayoutManager(new BaseLinearLayoutManager(context));
		listener.listView.setVisibility(GONE);
		listener.chartLayout.addView(listener.listView, params2);
		listener.trendView = new PriceMacdView(context);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.BELOW, R.id.stock_info_power_layout);
		params1.setMargins(0, ScreenHelper.dp(10.0F), 0, ScreenHelper.dp(5.0F));
		listener.trendView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
		listener.trendView.setShowTimeAxis(true);
		listener.trendView.setTrendMode(1);
		listener.trendView.setDisplayMode(0);
		listener.trendView.setSoftwareLayer(false);
		listener.trendView.setTrendBGLine(0xff888888);
		listener.trendView.setHaveScroll(true);
		listener.trendView.setTextSize(10);
		listener.trendView.setMaxMinEnabled(false);
		listener.trendView.setHightLowOffset(false);
		listener.trendView.setPriceMode(1);
		listener.trendView.setCrossDoubleClickListener(true);
		listener.trendView.setOnTouchListener(listener.touchListener);
		listener.trendView.setVisibility(VISIBLE);
		listener.trendView.setRiseLineColor(ContextCompat.getColor(context, R.color.price_rise));
		listener.trendView.setFallenLineColor(ContextCompat.getColor(context, R.color.price_rise));
		listener.trendView.setRiseGradientColors(ContextCompat.getColor(context, R.color.price_rise), Color.parseColor("#2000B0FF"));
		listener.trendView.setFallenGradientColors(ContextCompat.getColor(context, android.R.color.transparent), ContextCompat.getColor(context, android.R.color.transparent));
		listener.chartLayout.addView(listener.trendView, params1);
		listener.trendView.setOnFocusDataListener(new GraphBase.OnFocusDataListener() {
			@Override
			public void onFocusData(ArrayList<String> dataList) {
				// A null list hides the row with INVISIBLE, so it keeps its space inside the power
				// row.
				if (dataList == null) {
					listener.priceCells.rowContainer.setVisibility(INVISIBLE);
				} else {
					try {
						// All six entries are read while this string is built, before any label is
						// touched. A list shorter than six therefore throws here, is caught below,
						// and leaves every label and the row's visibility unchanged.
						String data = "  開盤 " + dataList.get(1) + "   最高 " + dataList
							.get(2) + "   時間 " + dataList.get(0) + "\n  收盤 " + dataList
							.get(4) + "   最低 " + dataList.get(3) + "   總量 " + dataList
							.get(5);
						
						// Entries map as 0 time, 1 open, 2 high, 3 low, 4 close and 5 total
						// volume, following the labels in the string above.
						listener.priceCells.openLabel.setText(dataList.get(1));
						listener.priceCells.closeLabel.setText(dataList.get(4));
						listener.priceCells.highLabel.setText(dataList.get(2));
						listener.priceCells.lowLabel.setText(dataList.get(3));
						listener.priceCells.volumeLabel.setText(dataList.get(0));
						listener.priceCells.amountLabel.setText(dataList.get(5));
						
						listener.priceCells.rowContainer.setVisibility(VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Adds the depth panel, the hidden price view, the hidden panel view, the pool log and the
		// bar chart under the chart area, in that order; createTrendView has to stay after the
		// PriceMacdView is assigned above.
		addView(createTrendView(listener));
		addView(createKLineView(listener));
		addView(createVolumeView(listener));
		addView(listener.poolLogView = new PoolLogView(context));
		// The pool log's margins are set only after it is added, because addView without params
		// gives it default LinearLayout params, which are margin params; before attaching,
		// getLayoutParams may be null.
		addView(volumeChart = new KbarChartView(context));
		((ViewGroup.MarginLayoutParams) listener.poolLogView.getLayoutParams()).setMargins(ScreenHelper.scaleSize(5), ScreenHelper.scaleSize(10), ScreenHelper.scaleSize(5), 0);
	}
}
