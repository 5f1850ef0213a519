/*
 * Builds a coordinator-based screen. An app bar at the top holds a row of icon tabs, a two-index
 * market bar, a group sub-header and a sort header. Beneath it are a list and a hidden filter page
 * that scroll under the app bar, and a hidden add button sits at the bottom. initLayout runs the
 * builders in a fixed order: the market bar, sub-header and sort header must already exist when
 * initTabs adds them to the app bar, and the app bar must exist before initFilterList passes it to
 * the filter page. Tapping either index value opens the market index screen for that market.
 */
package com.rensavia.rensavia.object.Favourite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityMarketIndex;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.filter.FilterPageView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.rensavia.rensavia.utils.base.SocketConnection;

import app.ui.prefs.PreferenceKeys;

public class FavouriteTabView extends BaseRelativeLayout {
  public RelativeLayout trendTab;
  public RelativeLayout trendTab2;
  public RelativeLayout trendTab4;
  public RelativeLayout presetTab;
  SortHeaderView sortHeader;
  AppBarLayout appBar;
  LinearLayout tabRow;

  /**
   * Set to trendTab in initTabs, the same tab that receives the "on" icon variant.
   */
  View selectedTab;
  CoordinatorLayout coordinator;
  MultiRecyclerView recycler;
  public RelativeLayout filterTab;
  public RelativeLayout presetOffTab;
  ImageView addButton;
  FilterPageView filterList;
  MarketDataHub marketDataHub;
  SocketConnection socketConnection;
  String savedPoolsJson;
  Boolean favouriteDefault;

  LinearLayout marketBar;
  TextView twseLabel;
  TextView otcLabel;
  FavouriteGroupListView subHeader;

  public FavouriteTabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initLayout();
  }

  /**
   * Turns a bare tab into a centred cell with equal weight 1, so the visible tabs share the row
   * evenly. It returns the same layout it was given, so the result can go straight into addView.
   */
  private View styleTab(RelativeLayout tabLayout, int iconRes) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.weight = 1;
    tabLayout.setPadding(0, helper.dpToPx(10), 0, helper.dpToPx(10));
    tabLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    tabLayout.setLayoutParams(layoutParams);
    ImageView iconView = new ImageView(context);
    // The icon edge is 25 times the stored DENSITY, so a density of 3.0 gives 75 px. If the
    // preference is missing, the default of 0 gives a zero-size icon.
    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (25 * preferences.getFloat(PreferenceKeys.DENSITY, 0)), (int) (25 * preferences.getFloat(PreferenceKeys.DENSITY, 0)));
    iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    iconView.setBackgroundResource(iconRes);
    tabLayout.addView(iconView, iconParams);
    return tabLayout;
  }

  private void initList() {
    recycler = new MultiRecyclerView(context, false, false);
    CoordinatorLayout.LayoutParams lp2 = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
    // ScrollingViewBehavior places the list below the app bar and lets the list's scrolling move
    // the app bar's scrollable children.
    lp2.setBehavior(new AppBarLayout.ScrollingViewBehavior());
    coordinator.addView(recycler, lp2);
  }

  private void initAddButton() {
    addButton = new ImageView(context);
    // The button edge is 50 times the stored DENSITY, so a density of 2.0 gives 100 px. The button
    // is added to this outer layout rather than the coordinator, so it floats above the whole
    // screen at the bottom centre.
    RelativeLayout.LayoutParams rLP3 = new RelativeLayout.LayoutParams((int) (50 * preferences.getFloat(PreferenceKeys.DENSITY, 0)), (int) (50 * preferences.getFloat(PreferenceKeys.DENSITY, 0)));
    rLP3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    rLP3.addRule(RelativeLayout.CENTER_HORIZONTAL);
    rLP3.setMargins(0, 0, 0, helper.dpToPx(10));
    addButton.setBackgroundResource(R.mipmap.btn_add);
    addButton.setVisibility(View.GONE);
    addView(addButton, rLP3);
  }

  private void initFilterList() {
    filterList = new FilterPageView(context);
    // -1 is MATCH_PARENT. This page shares the list's behaviour and position, and starts GONE, so
    // only one of the two shows at a time.
    CoordinatorLayout.LayoutParams lp2 = new CoordinatorLayout.LayoutParams(-1, -1);
    lp2.setBehavior(new AppBarLayout.ScrollingViewBehavior());
    coordinator.addView(filterList, lp2);
    filterList.setVisibility(GONE);
    filterList.setAppBarLayout(appBar);
  }

  private void initTabs() {
    appBar = new AppBarLayout(context);
    CoordinatorLayout.LayoutParams lpAppbar = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
    coordinator.addView(appBar, lpAppbar);
    tabRow = new LinearLayout(context);
    AppBarLayout.LayoutParams lpAppbarTab = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
    // SCROLL lets the tab row leave the screen as content scrolls up. ENTER_ALWAYS brings it back
    // as soon as scrolling reverses, without waiting for the list to reach its top.
    lpAppbarTab.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
    tabRow.setOrientation(LinearLayout.HORIZONTAL);
    tabRow.setBackgroundColor(Color.parseColor("#3B4E61"));
    appBar.addView(tabRow, lpAppbarTab);

    trendTab = new RelativeLayout(context);
    trendTab2 = new RelativeLayout(context);
    trendTab4 = new RelativeLayout(context);
    presetTab = new RelativeLayout(context);
    presetOffTab = new RelativeLayout(context);
    // presetOffTab carries a Boolean tag of false from the start, so later code can read it with a
    // cast.
    presetOffTab.setTag(false);
    selectedTab = trendTab;
    filterTab = new RelativeLayout(context);
    presetOffTab.setBackgroundColor(Color.parseColor("#FF282F37"));
    filterTab.setBackgroundColor(Color.parseColor("#FF282F37"));
    // The tabs are added left to right in this order. presetOffTab and filterTab use a darker
    // background than the tab row.
    tabRow.addView(styleTab(trendTab, R.mipmap.ico_trend_list3_on));
    tabRow.addView(styleTab(trendTab2, R.mipmap.ico_trend_list2));
    tabRow.addView(styleTab(trendTab4, R.mipmap.ico_trend_list4));
    tabRow.addView(styleTab(presetOffTab, R.mipmap.ico_trend_pres_off));
    tabRow.addView(styleTab(filterTab, R.mipmap.icon_filter_off));

    // These three views are created by the earlier init calls. The headers are added after the tab
    // row, and they lack the SCROLL flag. Under AppBarLayout's rules, a child without SCROLL stops
    // everything from that point down from scrolling away, so these headers stay pinned while the
    // tab row hides.
    appBar.addView(marketBar);
    appBar.addView(subHeader);
    appBar.addView(sortHeader);
    // Hiding trendTab2 leaves four tabs, each taking a quarter of the row because of their equal
    // weights.
    trendTab2.setVisibility(GONE);
  }


  private void initSortHeader() {
    sortHeader = new SortHeaderView(context);
    // The sort header has a fixed height of 38 dp. Its flag has no SCROLL, so it stays visible
    // when the tab row scrolls off.
    AppBarLayout.LayoutParams lpSub = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, helper.dpToPx(38));
    lpSub.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    sortHeader.setLayoutParams(lpSub);
    sortHeader.setBackgroundColor(Color.BLACK);
  }

  private void initSubHeader() {
    subHeader = new FavouriteGroupListView(context);
    AppBarLayout.LayoutParams lpSub = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, helper.dpToPx(38));
    lpSub.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    subHeader.setLayoutParams(lpSub);
  }

  /**
   * Splits the bar into two equal-weight halves, one per index, with a 1 dp divider between them.
   * Each half holds a top-aligned title and a value that grows to fill the rest, right-aligned.
   */
  private void initMarketBar() {
    marketBar = new LinearLayout(context);
    AppBarLayout.LayoutParams lpSub = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
    lpSub.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    marketBar.setOrientation(LinearLayout.HORIZONTAL);
    marketBar.setBackgroundResource(R.color.black);
    marketBar.setLayoutParams(lpSub);

    LinearLayout twseRow = new LinearLayout(context);
    LinearLayout.LayoutParams lp61 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp61.weight = 1;
    twseRow.setPadding(helper.dpToPx(10), helper.dpToPx(5), helper.dpToPx(10), helper.dpToPx(5));
    twseRow.setOrientation(LinearLayout.HORIZONTAL);
    marketBar.addView(twseRow, lp61);

    LinearLayout.LayoutParams labelWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    ChainableTextView twseTitle = new ChainableTextView(context);
    twseTitle.withLayoutParams(labelWeight);
    twseTitle.withGravity(Gravity.TOP);
    twseTitle.withTextSize(14);
    twseTitle.withTextColor(Color.WHITE);
    twseTitle.withText("加權");
    twseRow.addView(twseTitle);

    LinearLayout.LayoutParams valueWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Weight 1 lets the value take all remaining width, which pushes its right-aligned text to the
    // far edge of the half.
    valueWeight.weight = 1;
    ChainableTextView twseValue = new ChainableTextView(context);
    twseValue.withLayoutParams(valueWeight);
    twseValue.withGravity(Gravity.RIGHT);
    twseValue.withTextSize(18);
    twseValue.withTextColor(Color.WHITE);
    twseValue.withLetterSpacing(0.05f);
    // The value starts with a line break followed by HtmlUtils markup, so the view spans more than
    // one line before any figure is written into it.
    twseValue.withText(Html.fromHtml("<br>" + HtmlUtils.wrapSmall(HtmlUtils.space(), 2)));
    twseLabel = twseValue;
    twseRow.addView(twseLabel);

    View vLine = new View(context);
    LinearLayout.LayoutParams vlineLP = new LinearLayout.LayoutParams(helper.dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT);
    vlineLP.setMargins(0, helper.dpToPx(5), 0, helper.dpToPx(5));
    vLine.setBackgroundColor(Color.parseColor("#CD000000"));
    marketBar.addView(vLine, vlineLP);

    LinearLayout otcRow = new LinearLayout(context);
    LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp6.weight = 1;
    otcRow.setPadding(helper.dpToPx(10), helper.dpToPx(5), helper.dpToPx(10), helper.dpToPx(5));
    otcRow.setOrientation(LinearLayout.HORIZONTAL);
    marketBar.addView(otcRow, lp6);

    LinearLayout.LayoutParams labelWeight2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    ChainableTextView otcTitle = new ChainableTextView(context);
    otcTitle.withLayoutParams(labelWeight2);
    otcTitle.withGravity(Gravity.TOP);
    otcTitle.withTextSize(14);
    otcTitle.withTextColor(Color.WHITE);
    otcTitle.withText("櫃買");
    otcRow.addView(otcTitle);

    LinearLayout.LayoutParams valueWeight2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    valueWeight2.weight = 1;
    ChainableTextView otcValue = new ChainableTextView(context);
    otcValue.withLayoutParams(valueWeight2);
    otcValue.withGravity(Gravity.RIGHT);
    otcValue.withTextSize(18);
    otcValue.withTextColor(Color.WHITE);
    otcValue.withLetterSpacing(0.05f);
    otcValue.withText(Html.fromHtml("<br>" + HtmlUtils.wrapSmall(HtmlUtils.space(), 2)));
    otcLabel = otcValue;

    otcRow.addView(otcLabel);
    // One listener serves both values. The 1500 passed to ThrottledClickListener limits repeated
    // taps. The market is chosen by view identity: only otcLabel maps to OTC, and any other view
    // falls back to TWSE.
    ThrottledClickListener listener = new ThrottledClickListener(1500) {
      @Override
      public void onDebouncedClick(View view) {
        MarketIndexCate cate =
            (view == otcLabel) ? MarketIndexCate.OTC : MarketIndexCate.TWSE;
        Intent intent = new Intent(FavouriteTabView.this.context, ActivityMarketIndex.class);
        // The target screen receives the category's id and name as the page_id and page_name
        // extras.
        intent.putExtra("page_id", cate.id);
        intent.putExtra("page_name", cate.name);
        FavouriteTabView.this.context.startActivity(intent);
      }
    };
    // Only the value views respond to taps; the titles beside them do not.
    twseLabel.setOnClickListener(listener);
    otcLabel.setOnClickListener(listener);
  }

  public void initLayout() {
    // The coordinator fills this layout. Everything except the add button is placed inside it.
    coordinator = new CoordinatorLayout(context);

    LayoutParams rll = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    super.addView(coordinator, rll);
    // The order matters: the headers must exist before initTabs adds them, and the coordinator and
    // app bar must exist before initList and initFilterList use them.
    initMarketBar();
    initSubHeader();
    initSortHeader();
    initTabs();
    initList();
    initAddButton();
    initFilterList();
  }

}
