/*
 * Favourites screen that shows the member's stock groups as tabs above a recycler, with several
 * display modes, a funnel filter list and two market-index labels. loadPools fetches group lists
 * through checksummed, encrypted requests into pools, and savedPoolsJson keeps the last saved
 * serialization so that local edits can be detected. Live quotes arrive over a SocketConnection
 * whose MarketSocketCallback builds a MarketDataHub and subscribes the index topics through
 * setTopicMarketIndex. A Handler runs two self-reposting tasks, index polling and sort-status
 * polling. onResume starts sockets, polling and the pool listener, and onPause must undo each of
 * them.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockAdd;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultSandPool;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.pool.PoolManager;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.pool.StockPoolService;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;

import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavouriteView extends FavouriteTabView {
  /**
   * Name of the focused group; reloads use it to reselect the same tab, and edit-mode taps compare
   * it with the tapped group.
   */
  String currentGroupName = "";
  /**
   * loadPools replaces this list with whatever the parser returns, so the copy-on-write type only
   * holds until the first successful load.
   */
  List<ItemGroupPool> pools = new CopyOnWriteArrayList<>();
  PoolManager poolNotifier;
  private CompositeDisposable disposables = new CompositeDisposable();
  /**
   * Kept in a field so that onPause removes the same instance that onResume added.
   */
  private PoolManager.PoolListener socketListener = this::onSocketChanged;
  private ItemMarketIndex marketIndex;
  /**
   * Bound to the thread that builds the view; both polling tasks and the index label updates post
   * here.
   */
  private Handler handler = new Handler();
  /**
   * Shared by the trend, preset and filter tabs. It resets every tab icon, hides the sort header
   * and filter list and restarts the socket, then applies the mode of the tapped tab.
   */
  View.OnClickListener tabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // reload is true only when leaving a visible filter list for a different tab.
      boolean reload = (filterList.getVisibility() == View.VISIBLE) && !(v == filterTab);
      if (reload) getTitleView().setTitle("自選");
      sortHeader.setVisibility(View.GONE);
      trendTab.getChildAt(0).setBackgroundResource(R.mipmap.ico_trend_list3);
      trendTab2.getChildAt(0).setBackgroundResource(R.mipmap.ico_trend_list2);
      trendTab4.getChildAt(0).setBackgroundResource(R.mipmap.ico_trend_list4);
      filterTab.getChildAt(0).setBackgroundResource(R.mipmap.icon_filter_off);
      subHeader.setVisibility(View.VISIBLE);
      filterList.setVisibility(View.GONE);
      filterList.reset();
      // SocketConnectTask reads recycler.spanCount when it builds the new hub, so its flags
      // depend on the mode current at that moment.
      restartSocket();
      // Every tab stops the sort-status poll; only trendTab4 starts it again below.
      handler.removeCallbacks(sortPollTask);
      if (filterTab == v) {
        getTitleView().setTitle("漏斗");
        new AnalyticsReporter(context).sendEvent("page", "optionalFunnel", "自選漏斗", "");
        filterTab.getChildAt(0)
            .setBackgroundResource(R.mipmap.icon_filter_on);
        recycler.setVisibility(View.GONE);
        subHeader.setVisibility(View.GONE);
        filterList.setVisibility(View.VISIBLE);
        filterList.setSocket(marketDataHub);
        presetOffTab.getChildAt(0)
            .setBackgroundResource(R.mipmap.ico_trend_pres_off);
      } else {
        recycler.setVisibility(View.VISIBLE);
        // Only non-filter tabs are remembered, so the preset toggle can return from the filter
        // list to the last list mode.
        selectedTab = v;
        // With the tag already true, setBtnCanRiseSwitch(true) only restores the preset icon and
        // title, because no status change means no loadPools.
        if (reload && (boolean) presetOffTab.getTag()) {
          setBtnCanRiseSwitch(true);
        }
        if (trendTab == v) {
          new AnalyticsReporter(context).sendEvent("page", "optionalBattery", "自選電池碼表頁", "");
          trendTab.getChildAt(0)
              .setBackgroundResource(R.mipmap.ico_trend_list3_on);
          recycler.setSortType(" ");
          recycler.setDisplayMode(1);
        } else if (trendTab2 == v) {
          new AnalyticsReporter(context).sendEvent("page", "optionalBlock", "自選雙排頁", "");
          trendTab2.getChildAt(0)
              .setBackgroundResource(R.mipmap.ico_trend_list2_on);
          recycler.setSortType(" ");
          recycler.setDisplayMode(2);
        } else if (trendTab4 == v) {
          new AnalyticsReporter(context).sendEvent("page", "optionalExtent", "自選漲跌幅頁", "");
          trendTab4.getChildAt(0)
              .setBackgroundResource(R.mipmap.ico_trend_list4_on);
          // Unlike the other modes, this one keeps the direction chosen in the sort header instead
          // of clearing it to a blank.
          recycler.setSortType(sortHeader.getSortDirection("漲跌幅"));
          recycler.setDisplayMode(3);
          updateFilterVisibility();
          startSortStatusPolling();
        } else if (presetTab == v) {
          recycler.setSortType(" ");
          presetTab.getChildAt(0)
              .setBackgroundResource(R.mipmap.ico_trend_list1_on);
          recycler.setDisplayMode(4);
        }
      }
    }
  };
  /**
   * Used by addGroup when a non-empty old group name is passed. On a good status it shows a
   * confirmation and reloads the pools.
   */
  private RequestDispatcher.ResultListener favouriteCommitListener = new RequestDispatcher.ResultListener() {
    @Override
    public void onSuccess(String response, RequestManager manager) {
      ApiResponseParser helper = new ApiResponseParser(context, manager);
      if (helper.checkStatus(response, context.getString(R.string.api_favourite_commit))) {
        new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null,
            null, context.getString(R.string.alert_pool_add_ok));
        reloadPools();
      }
    }
  };
  /**
   * Each field holds the pending runnable so that removeCallbacks can cancel it before a
   * replacement is posted.
   */
  private Runnable indexPollTask;
  private Runnable sortPollTask;

  public FavouriteView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Restarts the socket, then focuses the tab and hands that group to the recycler. With no pools,
   * focus goes to 0 and the recycler gets null. Otherwise index must be within pools.
   */
  private void selectGroup(int index) {
    restartSocket();
    ItemGroupPool selected = null;
    if (LearnerUtils.isEmptyValue(pools)) {
      subHeader.setFocusIndex(0);
    } else {
      selected = pools.get(index);
      if (!LearnerUtils.isEmptyValue(selected)) {
        currentGroupName = selected.groupName;
      }
      subHeader.setFocusIndex(index);
    }
    recycler.setGroupItem(selected);
  }

  /**
   * Reads the clock as an integer through the kkmmss pattern, so 08:30:00 becomes 83000. If the
   * last index message has tradingSession "0" and the time is from 82500 to 90000 inclusive, both
   * labels become white dashes, and true tells callers to skip normal rendering.
   */
  private boolean showIndexIfClosed() {
    Date date = Calendar.getInstance().getTime();
    SimpleDateFormat formatter = new SimpleDateFormat("kkmmss");
    String today = formatter.format(date);
    int nowTime = Integer.valueOf(today);
    if (marketIndex != null && "0".equals(marketIndex.tradingSession) && 82500 <= nowTime && nowTime <= 90000) {
      twseLabel.setTextColor(Color.WHITE);
      otcLabel.setTextColor(Color.WHITE);
      twseLabel.setText(Html.fromHtml("--<br>" + HtmlUtils.wrapSmall(HtmlUtils.space(), 2)));
      otcLabel.setText(Html.fromHtml("--<br>" + HtmlUtils.wrapSmall(HtmlUtils.space(), 2)));
      return true;
    }
    return false;
  }

  /**
   * Posts RenameGroupTask to the UI thread; context must be an Activity.
   */
  private void showRenameDialog(int index) {
    ((Activity) context).runOnUiThread(new RenameGroupTask(this, index));
  }

  /**
   * 根據目前顯示的群組，找出指定名字在哪一個 index。
   *
   * @param name 要顯示的名字, 目前有顯示哪個 tab 就顯示哪個
   * @return index of tab
   */
  private int findGroupIndex(String name) {
    if (pools == null || LearnerUtils.isEmptyValue(name)) return 0;

    // The literal "新增" as the focused name selects the last group; for example, 4 pools give index
    // 3.
    if ("新增".equals(currentGroupName)) {
      return pools.size() - 1;
    } else {
      for (int i = 0; i < pools.size(); i++) {
        ItemGroupPool pool = pools.get(i);
        if (pool == null) continue;

        if (name.equals(pool.groupName)) {
          return i;
        }
      }
    }
    // Names that match no group fall back to the first tab.
    return 0;
  }

  /**
   * Appends a new group with only a name to pools, then commits the whole list. The LearnerUtils
   * buffer must get the device token, device id, the literal "A" and the member token in that
   * order before computeChecksum, as in loadPools. The JSON body is then encrypted with the txid.
   * A null or empty oldGroupName sends the reply to handleAddResult; anything else sends it to
   * favouriteCommitListener.
   */
  final void addGroup(String memberToken, String groupName, String oldGroupName) {
    RequestDispatcher d = new RequestDispatcher(context);
    String txid = context.getString(R.string.api_favourite_commit);
    LearnerUtils strBuffer = new LearnerUtils();

    RequestParams params = new RequestParams();
    ItemResultSandPool obj = new ItemResultSandPool();
    ItemGroupPool newPool = new ItemGroupPool();

    newPool.groupName = groupName;
    // The group is added before the request goes out, so pools holds it whatever the server
    // replies.
    pools.add(newPool);

    obj.pool = pools;
    obj.deviceToken = strBuffer.appendToBuffer(LearnerUtils.getFirebaseToken());
    obj.deviceUUID = strBuffer.appendToBuffer(DeviceUtils.getDeviceId(context));
    strBuffer.appendToBuffer("A");
    obj.memberToken = strBuffer.appendToBuffer(memberToken);
    String checksum = strBuffer.computeChecksum(txid);
    obj.checksum = checksum;

    Gson gson = new Gson();
    String encryptData = LearnerUtils.encryptAes(gson.toJson(obj), txid);
    params.add("data", encryptData);
    params.add("txid", txid);

    if (oldGroupName == null || "".equals(oldGroupName)) {
      d.setListener((RequestDispatcher.ResultListener) (result, resultManager) -> {
        handleAddResult(result, resultManager);
      });
    } else {
      d.setListener(favouriteCommitListener);
    }

    String domain = context.getString(R.string.server_domain);
    d.executeRequest(domain, params, true, false);
  }

  /**
   * Wires the tab buttons, the preset toggle, the add button and the sort header; init calls it
   * once.
   */
  private void bindListeners() {
    trendTab.setOnClickListener(tabClickListener);
    trendTab2.setOnClickListener(tabClickListener);
    trendTab4.setOnClickListener(tabClickListener);
    presetTab.setOnClickListener(tabClickListener);
    // Clicks arrive through onDebouncedClick. From the filter list the toggle first returns to
    // selectedTab and forces preset mode on; otherwise it flips the Boolean tag.
    presetOffTab.setOnClickListener(new ThrottledClickListener(500) {
      @Override
      public void onDebouncedClick(View v) {
        if (recycler.getEditMode()) {
          Toast.makeText(context, "編輯功能僅供自選模式使用", Toast.LENGTH_SHORT).show();
          return;
        }

        if (filterList.getVisibility() == View.VISIBLE) {
          tabClickListener.onClick(selectedTab);
          setBtnCanRiseSwitch(true);
        } else {
          setBtnCanRiseSwitch(!((boolean) presetOffTab.getTag()));
        }
      }
    });
    filterTab.setOnClickListener(tabClickListener);

    addButton.setOnClickListener(new AddMenuClickListener(this));
    // Restarting index polling re-reads the sort direction, so a newly set direction gets three
    // 1-second ticks before the 5-second pace.
    sortHeader.setOnSortStatusListener(new SortHeaderView.SortStatusListener() {
      @Override
      public void onSortStatusChanged(String index, String sortType) {
        recycler.applySortType(sortType);
        startIndexPolling();
      }
    });
  }

  /**
   * On a good status it offers to go to ActivityStockAdd, and it reloads pools whatever button the
   * user picks.
   */
  private void handleAddResult(String response, RequestManager manager) {
    ApiResponseParser helper = new ApiResponseParser(context, manager);
    if (helper.checkStatus(response, context.getString(R.string.api_favourite_commit))) {
      DialogHelper dialog = new DialogHelper();
      dialog.showConfirm(context, context.getString(R.string.alert_button_ok), dialog1 -> {
        goToAddStock(dialog1);
      }, context.getString(R.string.alert_button_cancel), null, "新增完成");
      reloadPools();
    }
  }

  /**
   * Looks the title up in the hosting Activity's layout, so context must be an Activity.
   */
  final TitleView getTitleView() {
    return ((Activity) context).findViewById(R.id.favourite_title_view);
  }

  private void applyMultiPool(List pools) {
    recycler.setMultiPool(pools);
  }

  private void applyEmptyPool(List pools) {
    recycler.setEmptyPool(pools);
  }

  /**
   * Rebuilds the group tabs. In edit mode, tabs are built from group names, and a tap selects a
   * group, renames it (tap on the focused tab) or deletes it (tap in the right-hand strip).
   * Outside edit mode a tap only selects. Afterwards editability follows the recycler, and the
   * focused tab is scrolled back into view.
   */
  private void refreshPoolList() {
    try {
      if (recycler.getEditMode()) {
        List<String> names = new ArrayList<>();
        for (ItemGroupPool pool : pools) {
          names.add(pool.groupName);
        }
        List tabItems = subHeader.createPools(names);
        subHeader.setItems(tabItems, new FocusTabRecyclerView.OnTabEventListener() {
          @Override
          public void onItemEvent(TextView textView, int index, MotionEvent e, int type) {
            // A null view or event means selection without a touch, so there is no hit test.
            if (textView == null || e == null) {
              selectGroup(index);
              return;
            }
            if (type == 987) return;

            // The delete strip is toPx(20) plus the tab image size wide, measured from the right
            // edge. For example, a 300 px tab with a 40 + 30 px strip treats x ≥ 230 as delete.
            boolean inDeletePos = textView.getWidth() - (helper.toPx(20) + subHeader.getImageSize()) <= e.getX()
                && e.getX() <= e.getX();
            boolean isFocusGroup = currentGroupName.equals(pools.get(index).groupName);
            if (!inDeletePos) {
              if (isFocusGroup) {
                FavouriteView.this.showRenameDialog(index);
              } else {
                selectGroup(index);
              }
            } else {
              DialogHelper helper = new DialogHelper();
              DialogHelper.ButtonCallback onConfirm = new DialogHelper.ButtonCallback() {
                @Override
                public void onPressed(Dialog dialog) {
                  dialog.cancel();
                  LearnerUtils.getMemberTokenOrLogin(context);
                  if (recycler.getEditMode()) {
                    try {
                      ItemGroupPool delPool = pools.get(index);
                      if (currentGroupName.equals(delPool.groupName)) {
                        // Focus moves to the previous group. For index 0 the name stays the
                        // deleted one, so findGroupIndex later falls back to 0.
                        currentGroupName = (pools.get((index > 0) ? index - 1 : 0).groupName);
                      }
                      // Removal only changes the local list; AddMenuClickListener later sees this
                      // as a difference from savedPoolsJson.
                      pools.remove(delPool);
                      refreshPoolList();
                      subHeader.selectTab(findGroupIndex(currentGroupName));
                    } catch (Exception e2) {
                    }
                  }
                }
              };
              helper.showConfirm(context, context.getString(R.string.alert_button_ok), onConfirm,
                  context.getString(R.string.alert_button_close), null, "確定刪除？");
            }
          }
        }, 0);
      } else {
        // Outside edit mode the pool objects themselves are the tab items.
        subHeader.setItems(pools, new FocusTabRecyclerView.OnTabEventListener() {
          @Override
          public void onItemEvent(TextView textView, int index, MotionEvent e, int type) {
            selectGroup(index);
          }
        }, 0);
      }
      subHeader.setEditable(recycler.getEditMode());
      // Posted so that the scroll runs after the new tabs have been laid out.
      subHeader.post(() -> {
        FavouriteView.this.restoreFocus();
      });
    } catch (Exception e) {
    }
  }

  private void onSocketChanged(boolean int1, boolean int2) {
  }

  private void goToAddStock(Dialog dialog1) {
    dialog1.dismiss();
    Intent i = new Intent(context, ActivityStockAdd.class);
    context.startActivity(i);
  }

  private void restoreFocus() {
    subHeader.scrollToIndex(subHeader.getFocusIndex());
  }

  /**
   * Turning preset mode on is refused in edit mode. presetOffTab's Boolean tag holds the mode, and
   * loadPools(true) only runs when the value changes; for example, false→true reloads, while
   * true→true only refreshes the icon and title.
   */
  private void setBtnCanRiseSwitch(boolean isOn) {
    if (isOn && recycler.getEditMode()) {
      Toast.makeText(context, "編輯功能僅供自選模式使用", Toast.LENGTH_SHORT).show();
      return;
    }

    boolean oldStatus = (boolean) presetOffTab.getTag();
    presetOffTab.getChildAt(0)
        .setBackgroundResource(isOn ? R.mipmap.ico_trend_pres_on : R.mipmap.ico_trend_pres_off);
    presetOffTab.setTag(isOn);
    getTitleView().setTitle(isOn ? "會長" : "自選");

    if (isOn ^ oldStatus) {
      loadPools(true);
    }
  }

  /**
   * Subscribes both index topics on the given client. Each ItemMarketIndex payload is formatted on
   * the delivering thread and drawn through handler. The topic containing ".101" writes otcLabel,
   * and any other topic writes twseLabel.
   */
  final void setTopicMarketIndex(SocketClient manager) {
    new MessageHandler() {
      @Override
      public void onMessage(SocketClient manager, String topic, Object raw, String legacyPayloadTopic, Object legacyRaw) {
        if (raw == null) {
          return;
        }
        if (!(raw instanceof ItemMarketIndex)) {
          return;
        }
        final ItemMarketIndex payload = (ItemMarketIndex) raw;
        marketIndex = payload;
        float index = Float.valueOf(payload.itemData.index);
        float preIndex = Float.valueOf(payload.itemData.preIndex);
        long count = Long.valueOf(payload.itemData.count);
        float changedIndex = index - preIndex;
        // Percent change is relative to preIndex. For example, index 101.5 and preIndex 100 give
        // "+1.50" and " (1.50%)▲"; a zero change skips the division.
        float changedPercent = (changedIndex == 0 ? 0 : 100 * changedIndex / preIndex);
        String htmlString = String.format("%s%.2f",
            (changedIndex > 0) ? ("+") : (""),
            changedIndex);
        String changedString = String.format(" (%.2f%%)%s",
            changedPercent,
            (changedIndex == 0) ? ("－") : ((changedIndex > 0) ? ("▲") : ("▼")));
        // A count of 0 shows dashes instead of numbers and leaves the text white.
        String showHtml = (count == 0)
            ? ("--<br>" + HtmlUtils.wrapSmall(HtmlUtils.space(), 2))
            : (index + "<br>" + HtmlUtils.wrapSmall(htmlString + changedString, 2));

        handler.post(new Runnable() {
          @Override
          public void run() {
            // In the pre-open window the closed placeholder is shown instead of the new values.
            if (showIndexIfClosed()) {
              return;
            }

            TextView labelView = topic.contains("/topic/securitiesIndex.101") ? otcLabel : twseLabel;
            labelView.setText(Html.fromHtml(showHtml));
            int fontAlpha = (changedIndex == 0 || count == 0) ? (Color.WHITE) :
                ContextCompat.getColor(context,
                    changedIndex > 0 ? R.color.red : R.color.nagetive_green);
            labelView.setTextColor(fontAlpha);
          }
        });
      }
    }.subscribeAll(manager, "/topic/securitiesIndex.101", "/topic/securitiesIndex.001");
  }

  /**
   * Only opens the connection; the hub is built later by SocketConnectTask once the connection
   * reports open. restartSocket pairs this with stopSocket.
   */
  public void startSocket() {
    this.socketConnection = new SocketConnection(context, context.getString(R.string.web_socket_domain),
        null,
        new MarketSocketCallback(this));
  }

  /**
   * Clears marketDataHub, so readers see null until the next connection opens.
   */
  public void stopSocket() {
    if (socketConnection != null) {
      socketConnection.close();
    }
    if (marketDataHub != null) {
      marketDataHub.stop();
      marketDataHub = null;
    }
  }

  /**
   * Toggles recycler edit mode. If toggleEditMode returns false, the add button is hidden. If it
   * returns true, the percentage sort is cleared, the add button shown and the current pools
   * recorded as the saved baseline.
   */
  public void refreshVisibility() {
    boolean isEmpty = recycler.toggleEditMode();
    if (!isEmpty) {
      addButton.setVisibility(View.GONE);
    } else {
      sortHeader.updateSortItem("漲跌幅", " ");
      addButton.setVisibility(View.VISIBLE);
      Gson gson = new Gson();
      savedPoolsJson = gson.toJson(pools);
    }
    updateFilterVisibility();
    refreshPoolList();
  }

  /**
   * Checks the sort-function status now and then every 60 s. The task reposts itself, so only
   * removeCallbacks stops it. The header switch changes only when the server value differs and
   * recycler.sortLocked is false. Turning sorting off while a percentage direction is set and the
   * header is visible also restarts the socket.
   */
  public void startSortStatusPolling() {
    handler.removeCallbacks(sortPollTask);
    sortPollTask = new Runnable() {
      @Override
      public void run() {
        ServerRequests.getSortFuncStatus(context, new RequestDispatcher.ResultListener() {
          @Override
          public void onSuccess(String result, RequestManager manager) {
            ApiResponseParser helper = new ApiResponseParser(context, manager);
            if (helper.parseStatus(result, context.getString(R.string.api_get_sort_func_status))) {
              boolean isEnabled = "1".equals(helper.getCached("status"));
              boolean isOneRose = !" ".equals(sortHeader.getSortDirection("漲跌幅"));
              if (isEnabled != sortHeader.getSortEnable() && !recycler.sortLocked) {
                sortHeader.setSortEnable(isEnabled);
                if (!isEnabled && isOneRose && sortHeader.getVisibility() == View.VISIBLE) {
                  restartSocket();
                }
              }
            }
          }
        });
        handler.postDelayed(this, 60 * 1000);
      }
    };
    handler.post(sortPollTask);
  }

  /**
   * hasOneRose is captured once, so a sort change must call this method again for the new
   * direction to take effect.
   */
  public void startIndexPolling() {
    boolean hasOneRose = !" ".equals(sortHeader.getSortDirection("漲跌幅"));
    handler.removeCallbacks(indexPollTask);
    indexPollTask = new Runnable() {
      int count = 0;

      @Override
      public void run() {
        // With a direction set, the first three runs are 1 s apart and later runs 5 s apart;
        // without one, runs are always 5 s apart.
        int frequency = (!hasOneRose || !(count < 3)) ? 5000 : 1000;
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("kkmmss");
        String today = formatter.format(date);
        int nowTime = Integer.valueOf(today);
        // Around 08:00:00 the socket is rebuilt. The window is frequency/500 seconds long:
        // 80000–80002 at 1 s and 80000–80010 at 5 s.
        if (80000 <= nowTime && nowTime <= (80000 + frequency / 500)) {
          stopSocket();
          startSocket();
        }
        if (marketDataHub != null) {
          recycler.refreshOnUiThread();
        }
        showIndexIfClosed();

        if (frequency == 1000) {
          count++;
        }
        handler.postDelayed(this, frequency);
      }
    };
    handler.post(indexPollTask);
  }

  /**
   * The constructor calls this. It binds the listeners, takes the pool store and subscribes the
   * recycler to the regular and short pool stock-number streams.
   */
  public void init() {
    updateFilterVisibility();
    bindListeners();
    poolNotifier = StockPoolService.getInstance().getPoolStore();
    // Disposing first keeps a repeated init call from stacking a second set of subscriptions.
    disposables.dispose();
    disposables = new CompositeDisposable();
    disposables.addAll(
        StockPoolService.getInstance().getPoolStockNos().subscribe(stockNos -> applyMultiPool(stockNos)),
        StockPoolService.getInstance().getShortPoolStockNos().subscribe(stockNos -> applyEmptyPool(stockNos))
    );
  }

  public void onDestroy() {
    if (filterList != null) {
      filterList.destroy();
    }
    disposables.dispose();
  }

  /**
   * Undoes onResume step by step: socket, filter history, both polls and the pool listener.
   */
  public void onPause() {
    stopSocket();
    if (filterList != null) {
      filterList.pauseHistory();
    }
    handler.removeCallbacks(indexPollTask);
    handler.removeCallbacks(sortPollTask);
    poolNotifier.removeListener(socketListener);
  }

  /**
   * Sort polling runs only in 3-column mode, the only mode where updateFilterVisibility shows the
   * sort header.
   */
  public void onResume() {
    startIndexPolling();
    reloadPools();
    if (filterList != null) {
      filterList.resumeHistory();
    }
    startSocket();
    if (3 == recycler.spanCount) {
      startSortStatusPolling();
    }
    poolNotifier.addListener(socketListener);
  }

  public void updateFilterVisibility() {
    boolean flag = (3 == recycler.spanCount) && !recycler.getEditMode() && (recycler.getVisibility() == View.VISIBLE);
    sortHeader.setVisibility(flag ? View.VISIBLE : View.GONE);
  }

  public void restoreFocusedGroup() {
    if (null != subHeader) {
      subHeader.selectTab(findGroupIndex(currentGroupName));
    }
  }

  public void reloadPools() {
    loadPools(false);
  }

  /**
   * Fetches either the preset list or the favourite groups, chosen by presetOffTab's tag. The
   * checksum is built in the same order as in addGroup. The flag captured here also picks the
   * parse txid, so a toggle during the request cannot mix the two. Only favourite results update
   * AppApplication.groupPoolList and savedPoolsJson. The third request argument is true when pools
   * is empty or forceLoad is set.
   */
  public void loadPools(boolean forceLoad) {
    String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
    // Without a member token nothing is requested.
    if (LearnerUtils.isEmptyValue(memberToken)) return;

    final boolean canRiseMode = (boolean) presetOffTab.getTag();
    RequestDispatcher dispatcher = new RequestDispatcher(context);
    String txid = context.getString(canRiseMode ? R.string.api_get_canrise_list : (R.string.api_favourite_list));
    LearnerUtils strBuffer = new LearnerUtils();
    ItemResultMember obj = new ItemResultMember();
    obj.deviceToken = strBuffer.appendToBuffer(LearnerUtils.getFirebaseToken());
    obj.deviceUUID = strBuffer.appendToBuffer(DeviceUtils.getDeviceId(context));
    strBuffer.appendToBuffer("A");
    obj.memberToken = strBuffer.appendToBuffer(memberToken);
    String checksum = strBuffer.computeChecksum(txid);
    obj.checksum = checksum;
    Gson gson = new Gson();
    String encryptData = LearnerUtils.encryptAes(gson.toJson(obj), txid);
    RequestParams params = new RequestParams();
    params.add("data", encryptData);
    params.add("txid", txid);
    dispatcher.setListener(new RequestDispatcher.ResultListener() {
      @Override
      public void onSuccess(String result, RequestManager manager) {
        ApiResponseParser helper = new ApiResponseParser(context, manager);
        String matchedTxid = context.getString(canRiseMode ? R.string.api_get_canrise_list : (R.string.api_favourite_list));
        pools = helper.parseGroupPools(result, matchedTxid);
        if (!canRiseMode) {
          AppApplication.groupPoolList = pools;
          // An empty favourite list with result "0" uploads the empty pools and offers the
          // stock-add page.
          if (pools.size() == 0 && "0".equals(helper.getCached("result"))) {
            String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
            LearnerUtils.uploadFavouritePools(context, memberToken,
                new RequestDispatcher.ResultListener() {
                  @Override
                  public void onSuccess(String response, RequestManager manager) {
                    Gson gson = new Gson();
                    savedPoolsJson = gson.toJson(pools);
                  }
                });
            // The prompt is skipped while the Activity is finishing.
            if (!((Activity) context).isFinishing()) {
              DialogHelper dialog = new DialogHelper();
              dialog.showConfirm(context, context.getString(R.string.alert_button_ok),
                  new DialogHelper.ButtonCallback() {
                    @Override
                    public void onPressed(Dialog dialog) {
                      dialog.cancel();
                      Intent i = new Intent(context, ActivityStockAdd.class);
                      context.startActivity(i);
                    }
                  }, context.getString(R.string.alert_button_cancel), null, "是否前往新增個股頁 ?");
            }
          } else {
            Gson gson = new Gson();
            savedPoolsJson = gson.toJson(pools);
          }
        }

        refreshPoolList();
        // After the tabs are rebuilt, focus returns to the group that was selected before the
        // load.
        subHeader.selectTab(findGroupIndex(currentGroupName));
        manager.hideProgress();
      }
    });
    String domain = context.getString(R.string.server_domain);
    dispatcher.executeRequestAndDismiss(domain, params, (LearnerUtils.isEmptyValue(pools) || forceLoad), false, false);
  }

  public void restartSocket() {
    stopSocket();
    startSocket();
  }
}
