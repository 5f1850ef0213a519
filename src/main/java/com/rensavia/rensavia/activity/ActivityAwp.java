/*
 * Shows the user's favourite stocks that currently appear in live stock-pool broadcasts, with a
 * clock and a matched/total counter. onCreate builds the screen and fetches the favourite groups.
 * Only after that fetch succeeds does it call connect(), which opens a STOMP socket and subscribes
 * to three pool topics. Each pool message is checked against the favourites map, and any matches
 * are added on the main thread to the single group shown in the grid. Pausing the activity cancels
 * any pending reconnect and drops the socket, and resuming after a pause restarts the activity
 * from scratch.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.object.Favourite.MultiRecyclerView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.websocket.client.core.SocketClientFactory;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;

import app.ui.core.json.JsonArrayReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAwp extends Activity {
  private Context context;
  private TextView timeText;
  private MultiRecyclerView gridListView;
  private RelativeLayout emptyLayout;
  private SocketClient stompClient;
  private MarketDataHub sessionClient;
  /**
   * Keyed by stock number and filled only in the favourites callback, just before connect() runs,
   * so pool messages always find it set; if a stock number appears in two groups, the last item
   * read wins.
   */
  private Map<String, StockItem> favouriteStocks;
  /**
   * Sum of all group sizes, counting a stock once per group it is in, so it can be larger than the
   * favouriteStocks map; it is the denominator in the time text.
   */
  private int stockCount;

  private Handler handler = new Handler();
  private List<ItemStockPool> stockPools = new ArrayList<>();
  /**
   * Holds exactly one group, added in onCreate. Every method here reads index 0, so that add must
   * happen before updateTimeText or any pool message runs.
   */
  private List<ItemGroupPool> groupPools = new ArrayList<>();
  private SharedPreferences prefs;

  /**
   * Set in onPause before disconnect(), so the CLOSED event that disconnect causes does not
   * schedule a reconnect; onResume also reads it to tell a return from a first start.
   */
  private boolean paused = false;
  /**
   * Kept in a field so onPause can cancel a pending reconnect with removeCallbacks.
   */
  private Runnable reconnectTask = new Runnable() {
    public void run() {
      connect();
    }
  };

  /**
   * Only CLOSED is handled. For example, if the server drops the socket while the screen is
   * visible, both clients are torn down and connect() builds new ones 3000 ms later on the
   * handler's (main) thread.
   */
  private void onStompEvent(SocketEvent lifecycleEvent) {
    switch (lifecycleEvent.getType()) {
      case CLOSED:
        // Reconnect after a delay unless the activity is paused
        if (!paused) {
          // Stops and clears the old client and hub before reconnectTask replaces them.
          disconnect();

          handler.postDelayed(reconnectTask, 3000);
        }
        break;
    }
  }

  /**
   * Parses the payload's "stocks" array, keeps only the entries whose stockNo is a favourite, and
   * then updates the grid on the main thread. A JSON error is only printed, and a payload without
   * "stocks" changes nothing.
   */
  private void handlePoolMessage(SocketMessage message) {
    Log.d("KF", "pool = " + message.getPayload());
    JsonArrayReader jsonArrayReader = new JsonArrayReader();
    try {
      JSONArray stocks = jsonArrayReader.getJsonArray(new JSONObject(message.getPayload()), "stocks");
      if (stocks != null) {
        final List<StockItem> matchedStocks = new ArrayList<>();
        for (int i = 0; i < stocks.length(); i++) {
          ItemStockPool stockPool = new Gson().fromJson(stocks.getJSONObject(i).toString(), ItemStockPool.class);
          // Every entry received is appended here, matched or not.
          stockPools.add(stockPool);

          StockItem stockItem = null;
          // Example: if the favourites are 2330 and 2317 and the message lists 2330 and 1101, only
          // the 2330 item is collected.
          if (favouriteStocks.containsKey(stockPool.stockNo)) {
            stockItem = favouriteStocks.get(stockPool.stockNo);
          }

          if (stockItem != null) {
            matchedStocks.add(stockItem);
          }
        }

        // Posting to the view runs the list change and visibility switch on the main thread, not
        // on the socket callback's thread.
        gridListView.post(new Runnable() {
          @Override
          public void run() {
            for (StockItem matched : matchedStocks) {
              // Three topics can report the same stock, and messages repeat, so contains() keeps
              // each item in the group only once.
              if (!groupPools.get(0).stocks.contains(matched)) {
                groupPools.get(0).stocks.add(matched);
              }
            }
            updateTimeText();

            gridListView.setListData(groupPools);
            // The grid and the empty view are toggled together, so exactly one of them is visible
            // after each message.
            if (groupPools.get(0).stocks.size() > 0) {
              gridListView.setVisibility(View.VISIBLE);
              emptyLayout.setVisibility(View.GONE);
            } else {
              gridListView.setVisibility(View.GONE);
              emptyLayout.setVisibility(View.VISIBLE);
            }
          }
        });
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the header as the time, then the matched count over stockCount in yellow, for example
   * "03/05 09:30:12   1/2". Before favourites load it shows 0/0.
   */
  private void updateTimeText() {
    Calendar now = Calendar.getInstance();
    SimpleDateFormat formattedDate = new SimpleDateFormat("MM/dd HH:mm:ss");
    // The clock is pinned to GMT+8 whatever the device time zone is.
    formattedDate.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
    String currentDate = formattedDate.format(now.getTime());
    timeText.setText(Html.fromHtml(currentDate +
            "<font color='#FFFF00'>   " + groupPools.get(0).stocks.size() + "/" + stockCount + "</font>"));
  }

  private void subscribeTopics() {
    try {
      Log.d("KF", "Favourite = " + new Gson().toJson(favouriteStocks));
      // Subscribes to /topic/pool.1 through /topic/pool.3, and all three feed the same handler.
      for (int i = 1; i <= 3; i++) {
        sessionClient.getConnection().topic("/topic/pool." + i).subscribe(message -> handlePoolMessage(message));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates a fresh OkHttp-based STOMP client each time, watches its lifecycle for reconnects, and
   * wraps it in the hub that the grid also uses. Any exception is only printed, which leaves
   * whatever fields were already assigned.
   */
  public void connect() {
    try {
      stompClient = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, context.getString(R.string.web_socket_domain));
      stompClient.lifecycle().subscribe(lifecycleEvent -> onStompEvent(lifecycleEvent));
      stompClient.connect();

      sessionClient = new MarketDataHub(context, stompClient, null);

      // Topics are subscribed only when the hub reports a connection; otherwise no pool messages
      // arrive until the next reconnect.
      if (sessionClient.getConnection() != null) {
        subscribeTopics();
      }

      gridListView.setSocket(sessionClient);
      gridListView.setDisplayMode(1);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Safe to call twice, because each client is stopped only if set and then nulled.
   */
  public void disconnect() {
    if (stompClient != null) {
      stompClient.disconnect();
      stompClient = null;
    }

    if (sessionClient != null) {
      sessionClient.stop();
      sessionClient = null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_awp);

    context = this;
    prefs = AppApplication.preferences;

    // The single group that every groupPools.get(0) call relies on.
    groupPools.add(new ItemGroupPool());

    TitleView titleView = (TitleView) findViewById(R.id.awp_title_view);
    timeText = (TextView) findViewById(R.id.awp_txt_time);

    gridListView = findViewById(R.id.awp_gridlist_view);
    gridListView.initView();
    // the list gets its (still empty) group before connect() picks its display mode
    gridListView.setListData(groupPools);

    // The empty view is added to the grid's parent, so the grid must already sit inside a
    // RelativeLayout in the layout file.
    emptyLayout = new EmptyStateBuilder().createEmptyView(context, prefs);
    emptyLayout.setVisibility(View.GONE);
    // Expects the empty view's second child to be its centre TextView.
    TextView centerText = (TextView) emptyLayout.getChildAt(1);
    centerText.setText("您的自選沒有符合股池的標的");

    RelativeLayout mainLayout = (RelativeLayout) gridListView.getParent();
    mainLayout.addView(emptyLayout);

    titleView.setTitle("狙擊檢測");

    updateTimeText();

    // If the token is empty, nothing is fetched and no socket is opened, so the screen stays on
    // the empty grid with the empty view hidden.
    String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
    if (!"".equals(memberToken)) {
      LearnerUtils.fetchFavouritePools(context, memberToken, new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String content, RequestManager manager) {
          ApiResponseParser apiResponse = new ApiResponseParser(context, manager);
          List<ItemGroupPool> groups = apiResponse.parseGroupPools(content, context.getString(R.string.api_favourite_list));

          AppApplication.groupPoolList = groups;
          // A null parse result shows the empty state instead, and connect() is never called.
          if (AppApplication.groupPoolList != null) {
            // Group by stock no
            favouriteStocks = new HashMap<String, StockItem>();
            for(ItemGroupPool group : AppApplication.groupPoolList) {
              // Adds up the sizes of all groups for the counter's denominator.
              stockCount += group.stocks.size();
              for(StockItem stockItem : group.stocks) {
                favouriteStocks.put(stockItem.stockNo, stockItem);
              }
            }

            updateTimeText();
            connect();
          } else {
            emptyLayout.setVisibility(View.VISIBLE);
            gridListView.setVisibility(View.GONE);
          }
        }
      });
    }
  }

  @Override
  protected void onPause() {
    // Must come before disconnect() below, so the resulting CLOSED event is ignored.
    paused = true;
    super.onPause();
    handler.removeCallbacks(reconnectTask);
    disconnect();
  }

  @Override
  protected void onResume() {
    // The flag is read before it is cleared. A resume after a pause launches a new instance and
    // finishes this one, so onCreate rebuilds all state and refetches the favourites.
    boolean wasPaused = paused;
    paused = false;
    super.onResume();
    if (wasPaused) {
      Intent intent = new Intent(context, ActivityAwp.class);
      context.startActivity(intent);
      finish();
    }
  }
}
