/*
 * Shows a scrolling list of comma-separated trade rows under a header row and a one-dp white
 * divider, with a yellow frame overlay that a tap toggles. setItemData hands the data to
 * PriceMatchTask, which drops rows by timestamp on a background thread and then creates or
 * refreshes the adapter on the main thread. Rows are coloured against referencePrice and capped at
 * 30 unless showAll is set. Holders read listMode when they are created, so setListMode should
 * come before data arrives. Taps on the inner list show or hide the frame, lock or unlock the
 * outer CrossLayoutManager's scrolling, and detect double taps within 250 ms.
 */
package com.talrevex.graphview.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.graphview.CrossLayoutManager;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.graphview.OnDoubleClickListener;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.R;
import com.project.object.textview.AutoResizeTextView;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

import java.text.DecimalFormat;

public class TransactionListView extends RelativeLayout implements View.OnTouchListener{
    /**
     * Row sizing modes read by setListMode and by each new holder. MINIMAL also hides the sell and
     * buy columns.
     */
    public static int MODE_MINIMAL = 0;
    public static int MODE_COMPACT = 1;
    public static int MODE_LARGE = 2;

    private SharedPreferences preferences;
    private int listMode = MODE_MINIMAL;

    private Context context;
    private View headerView;
    private RecyclerView recyclerView;
    private TransactionAdapter adapter;
    private RecyclerView outerRecyclerView;
    private ScrollView scrollView;
    private boolean showAll = false;
    /**
     * 0 means no reference, and rows are then bound without any text colour changes.
     */
    private float referencePrice;
    private Handler handler = new Handler();
    /**
     * Counts ACTION_DOWN events within the 250 ms window. onTouch's ACTION_UP toggles the frame
     * only while it is exactly 1.
     */
    private int tapCount;
    private View frameView;
    /**
     * Passed unchanged to the touch listener so the listener can tell which outer item this view
     * is.
     */
    private int position;
    private OnTouchEventListener touchEventListener;
    /**
     * Set by a move while the frame is visible. It stops the following ACTION_UP from hiding the
     * frame.
     */
    private boolean scrolled;
    private OnDoubleClickListener doubleClickListener;

    /**
     * Posted after a first tap, so a second tap must land within 250 ms to count as a double tap.
     */
    private Runnable resetTapRunnable = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
        }
    };

    /**
     * Only hides the overlay. It neither re-enables outer scrolling nor notifies
     * touchEventListener, unlike the tap path in onTouch.
     */
    public void hideFrame() {
        frameView.setVisibility(GONE);
    }


    private class PriceMatchTask extends AsyncTask<ItemPriceMatch,Integer,ItemPriceMatch> {
        public PriceMatchTask() {
        }

        @Override
        protected ItemPriceMatch doInBackground(ItemPriceMatch... useModelHistories) {
            // A null wrapper or null row list yields null, which onPostExecute ignores, so the
            // current rows stay.
            if (useModelHistories[0] == null || useModelHistories[0].match == null)
                return null;
            try {
                // drop entries stamped 08:xx and 13:25 to 13:29
                for (int i = useModelHistories[0].match.size() - 1; i >= 0; i--) {
                    // The list is filtered in place on the background thread, so the
                    // ItemPriceMatch passed to setItemData is itself changed. Walking from the end
                    // keeps removals from shifting indexes not yet visited.
                    String[] v = useModelHistories[0].match.get(i).split(",");
                    // Four-field rows carry no field 4 and are kept as they are.
                    if (v.length == 4)
                        continue;
                    // The last six characters of field 4 are read as HHmmss. For example, a value
                    // ending in 132700 gives hours 13 and min 27, so the row is removed; one
                    // ending in 133000 is kept.
                    String time = v[4].substring(v[4].length() - 6, v[4].length());
                    int hours = Integer.valueOf(time.substring(0, 2));
                    int min = Integer.valueOf(time.substring(2, 4));

                    if (hours == 8)
                        useModelHistories[0].match.remove(useModelHistories[0].match.get(i));

                    if (hours == 13 && min < 30 && min > 24) {
                        useModelHistories[0].match.remove(useModelHistories[0].match.get(i));
                    }
                }
            } catch (Exception ex) {
                // A row with fewer than four fields, a short timestamp or non-numeric digits fails
                // the whole batch, and the adapter keeps its previous data.
                return null;
            }

            return useModelHistories[0];
        }



        @Override
        protected void onPostExecute(ItemPriceMatch useModelHistories) {
            // onPostExecute runs on the main thread, so creating the adapter or swapping its data
            // here is done on the UI thread.
            if (useModelHistories == null)
                return;
            // The first result creates and attaches the adapter; later results only replace its
            // data and rebind.
            if (adapter == null) {
                adapter = new TransactionAdapter(useModelHistories);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setPriceMatch(useModelHistories);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    private class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionHolder> {
        private ItemPriceMatch priceMatch;

        public TransactionAdapter(ItemPriceMatch priceMatch) {
            this.priceMatch = priceMatch;
        }

        @Override
        public TransactionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, the same layout the header uses, so row columns line up
            // with the header columns.
            View view = View.inflate(context, R.layout.adapter_list_transaction, null);
            TransactionAdapter.TransactionHolder priceHolder = new TransactionAdapter.TransactionHolder(view);
            return priceHolder;
        }

        @Override
        public void onBindViewHolder(TransactionHolder priceHolder, int position) {
            try {
                // A new formatter is built for each bind. The "0.00" pattern always gives two
                // decimals, so 12.5 shows as 12.50.
                DecimalFormat df = new DecimalFormat("#.##");
                df.applyPattern("0.00");
                String[] v = priceMatch.match.get(position).split(",");

                // Four-field rows show field 3 as the time, as it stands, and field 1 as the
                // amount. Their sell and buy cells are blanked and no colours are set.
                if (v.length == 4) {
                    String time = v[3];
                    priceHolder.timeText.setText(time);
                    priceHolder.priceText.setText(df.format(Float.valueOf(v[0])));
                    priceHolder.sellText.setText("");
                    priceHolder.buyText.setText("");
                    priceHolder.amountText.setText(v[1]);

                } else {
                    float price = Float.valueOf(v[0]);
                    float sell = Float.valueOf(v[6]);
                    float buy = Float.valueOf(v[5]);
                    // Field 0 is price, 1 amount, 5 buy and 6 sell, and the last six characters of
                    // field 4 are shown as HH:mm:ss, so 093015 becomes 09:30:15.
                    String time = v[4].substring(v[4].length() - 6, v[4].length());

                    String hour = time.substring(0, 2);
                    String min = time.substring(2, 4);
                    String sec = time.substring(4, 6);

                    priceHolder.timeText.setText(hour + ":" + min + ":" + sec);
                    priceHolder.priceText.setText(df.format(price));
                    priceHolder.amountText.setText(v[1]);
                    priceHolder.sellText.setText(df.format(sell));
                    priceHolder.buyText.setText(df.format(buy));

                    // Each price cell is white when equal to the reference, price_fallen2 when
                    // below it and red when above it. With reference 100, a price of 101 is red
                    // and 99 is price_fallen2.
                    if (referencePrice != 0) {
                        if (referencePrice == price)
                            priceHolder.priceText.setTextColor(Color.WHITE);
                        else {
                            if (referencePrice > price)
                                priceHolder.priceText.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                            else
                                priceHolder.priceText.setTextColor(Color.RED);
                        }

                        if (referencePrice == sell)
                            priceHolder.sellText.setTextColor(Color.WHITE);
                        else {
                            if (referencePrice > sell)
                                priceHolder.sellText.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                            else
                                priceHolder.sellText.setTextColor(Color.RED);
                        }

                        if (referencePrice == buy)
                            priceHolder.buyText.setTextColor(Color.WHITE);
                        else {
                            if (referencePrice > buy)
                                priceHolder.buyText.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                            else
                                priceHolder.buyText.setTextColor(Color.RED);
                        }

                        // The amount is coloured by which side the trade price matched: red when
                        // it equals sell, price_fallen2 when it equals buy, and white otherwise.
                        // Sell is checked first, so a price equal to both is red.
                        if (price == sell)
                            priceHolder.amountText.setTextColor(Color.RED);
                        else {
                            if (price == buy)
                                priceHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                            else
                                priceHolder.amountText.setTextColor(Color.WHITE);
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public int getItemCount() {
            if (priceMatch == null || priceMatch.match == null)
                return 0;
            // Shows at most 30 rows unless showAll is set; 45 rows show as 30. setShowAll does not
            // rebind, so a change shows on the next data or reference update.
            if (showAll || priceMatch.match.size() <= 30)
                return priceMatch.match.size();
            else
                return 30;
        }

        public void setPriceMatch(ItemPriceMatch priceMatch) {
            this.priceMatch = priceMatch;
            // Rebinds every row, since the new data may differ anywhere.
            notifyDataSetChanged();
        }

        class TransactionHolder extends RecyclerView.ViewHolder {
            AutoResizeTextView buyText;
            AutoResizeTextView sellText;
            AutoResizeTextView priceText;
            AutoResizeTextView amountText;
            AutoResizeTextView timeText;

            public TransactionHolder(View view) {
                super(view);

                // The layout and time column are sized from the KEY_SCALE preference times fixed
                // factors. With scale 3, compact rows are 45 high and the time column is 90 wide.
                // A missing preference gives 0 and so zero sizes.
                LinearLayout layout = view.findViewById(R.id.adapter_list_transaction_layout);
                sellText = view.findViewById(R.id.adapter_list_transaction_sell);
                buyText = view.findViewById(R.id.adapter_list_transaction_buy);
                timeText = view.findViewById(R.id.adapter_list_transaction_time);
                priceText = view.findViewById(R.id.adapter_list_transaction_price);
                amountText = view.findViewById(R.id.adapter_list_transaction_amount);


                // The same sizing that setListMode applies to the header, repeated here because
                // each holder reads listMode only once, when it is created.
                if (listMode == MODE_MINIMAL) {
                    layout.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
                    timeText.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 30);
                    timeText.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
                    sellText.setVisibility(GONE);
                    buyText.setVisibility(GONE);

                }

                if (listMode == MODE_COMPACT) {
                    layout.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
                    timeText.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 30);
                    timeText.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
                }

                if (listMode == MODE_LARGE) {
                    layout.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 25);
                    timeText.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 60);
                    timeText.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 25);
                }
            }
        }
    }

    public TransactionListView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PreferenceKeys.PREF_FILE, Context.MODE_PRIVATE);

        // The vertical container holds header, divider and list. It is added before frameView, so
        // the frame is drawn on top of it.
        LinearLayout container = new LinearLayout(this.context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(container, params);

        container.setOrientation(LinearLayout.VERTICAL);

        container.addView(createHeaderView());
        container.addView(createDivider());
        container.addView(createRecyclerView());
        createFrameView();
    }

    private void createFrameView() {
        frameView = new View(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(frameView, params);

        frameView.setBackgroundResource(R.drawable.frame_yellow);
        frameView.setVisibility(GONE);
    }

    private View createRecyclerView() {
        recyclerView = new RecyclerView(context);
        LinearLayoutManager lmanager = new LinearLayoutManager(context);
        lmanager.setOrientation(LinearLayoutManager.VERTICAL);
        // Nested scrolling is off, and this view listens to its touches to drive the tap,
        // double-tap and frame logic in onTouch.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(lmanager);

        recyclerView.setOnTouchListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        return recyclerView;
    }

    private View createDivider() {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(1.0F, context)));
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    private View createHeaderView() {
        // The header reuses the row layout. setListMode sizes it and fills in its captions, so the
        // header is blank until that is called.
        headerView = View.inflate(context, R.layout.adapter_list_transaction, null);
        return headerView;
    }

    /**
     * Resizes the header and sets its captions. The mode is also stored for holders created
     * afterwards, but rows that already exist keep their old sizing.
     */
    public void setListMode(int mode) {
        listMode = mode;
        LinearLayout layout = headerView.findViewById(R.id.adapter_list_transaction_layout);
        AutoResizeTextView sellText = headerView.findViewById(R.id.adapter_list_transaction_sell);
        AutoResizeTextView buyText = headerView.findViewById(R.id.adapter_list_transaction_buy);
        AutoResizeTextView timeText = headerView.findViewById(R.id.adapter_list_transaction_time);
        AutoResizeTextView priceText = headerView.findViewById(R.id.adapter_list_transaction_price);
        AutoResizeTextView amountText = headerView.findViewById(R.id.adapter_list_transaction_amount);

        if (mode == MODE_MINIMAL) {
            layout.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
            timeText.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 30);
            timeText.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
            sellText.setVisibility(GONE);
            buyText.setVisibility(GONE);
        }

        if (mode == MODE_COMPACT) {
            layout.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
            timeText.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 30);
            timeText.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 15);
        }

        if (mode == MODE_LARGE) {
            layout.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 25);
            timeText.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 60);
            timeText.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.KEY_SCALE, 0) * 25);
        }

        timeText.setText(R.string.transaction_header_time);
        sellText.setText(R.string.transaction_header_sell);
        buyText.setText(R.string.transaction_header_buy);
        priceText.setText(R.string.transaction_header_price);
        amountText.setText(R.string.transaction_header_amount);
    }

    /**
     * Each call starts a new background task. A null argument is ignored and leaves the current
     * rows.
     */
    public void setItemData(ItemPriceMatch priceMatch) {
        if (priceMatch == null)
            return;
        new PriceMatchTask().execute(priceMatch);
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * Rows are rebound only when the parsed value differs from the current one. Unparseable or
     * null input is swallowed and keeps the previous reference.
     */
    public void setReference(String referencePriceString) {
        try {
            if (referencePrice != Float.valueOf(referencePriceString)) {
                referencePrice = Float.valueOf(referencePriceString);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only rebinds the visible rows.
     */
    public void setTextPadding(int paddingSize) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Set by the host. Down events then stop this scroll view from intercepting the gesture, and
     * up events release it.
     */
    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Its layout manager must be a CrossLayoutManager, since onTouch casts it without checking.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        outerRecyclerView = recyclerView;
    }

    public void setOnTouchEventListener(com.talrevex.graphview.OnTouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns false, so the RecyclerView still receives every event and scrolls
        // normally.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrolled = false;
                // With a listener, the second down within 250 ms fires onDouble and resets the
                // count to 0, so that up does not toggle the frame. Without a listener the count
                // is pinned at 1, so every tap toggles.
                if (doubleClickListener != null) {
                    tapCount++;
                    if (tapCount >= 2) {
                        tapCount = 0;
                        doubleClickListener.onDouble();
                    } else
                        handler.postDelayed(resetTapRunnable, 250);
                } else
                    tapCount = 1;
                // Keeps the parent ScrollView from taking over the gesture while a finger is on
                // the list.
                if (scrollView != null)
                    scrollView.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement counts only while the frame is shown, so a drag on an unframed list
                // still toggles on release.
                if (frameView.getVisibility() == VISIBLE) {
                    scrolled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a first tap toggles. With a double-click listener, a press held past 250 ms
                // has had its count reset to 0 and does nothing.
                if (tapCount == 1) {
                    if (frameView.getVisibility() == VISIBLE) {
                        // A drag inside a framed list leaves the frame up and returns at once.
                        if (scrolled)
                            return false;
                        // Hiding the frame hands scrolling back to the outer list; showing it
                        // below locks the outer list so gestures stay in this one. The listener
                        // hears about both changes, but only when an outer list is set.
                        frameView.setVisibility(GONE);
                        if (outerRecyclerView != null) {
                            ((CrossLayoutManager)outerRecyclerView.getLayoutManager()).setScrollEnabled(true);
                            if (touchEventListener != null)
                                touchEventListener.onEvent(false, position, event);
                        }
                    }
                    else {
                        frameView.setVisibility(VISIBLE);
                        if (outerRecyclerView != null) {
                            ((CrossLayoutManager)outerRecyclerView.getLayoutManager()).setScrollEnabled(false);
                            if (touchEventListener != null)
                                touchEventListener.onEvent(false, position, event);
                        }
                    }
                }
                // Releases the hold taken on ACTION_DOWN so the parent scroll view can intercept
                // again.
                if (scrollView != null)
                    scrollView.requestDisallowInterceptTouchEvent(false);
                break;
        }
        return false;
    }

    /**
     * Should be updated whenever this view is rebound to another outer item, so touch events
     * report the right position.
     */
    public void setPosition(int adapterPosition) {
        position = adapterPosition;
    }
}
