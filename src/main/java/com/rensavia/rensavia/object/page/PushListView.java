/*
 * Shows a paged, tab-filtered list of posts in a RecyclerView and loads pages from the server when
 * the user scrolls to the end, pulls to refresh or switches tabs. loadPushPage builds an encrypted
 * request, and its reply is merged into the shared items list that PushAdapter binds; nowPage and
 * maxPage track paging and mark a request in flight. Each row is bound either unlocked, with text,
 * images, video thumbnail, stock tag and download/share buttons, or locked behind an unlock button
 * that starts the purchase flow. Admin rows also get edit and delete buttons.
 */
package com.rensavia.rensavia.object.page;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.drawable.ScalingUtils.ScaleType;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityPushEdit;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.activity.ActivityYoutube;
import com.rensavia.rensavia.domain.ItemPush;
import com.rensavia.rensavia.domain.result.ItemResultPushList;
import com.rensavia.rensavia.domain.result.ItemResultResearch;
import com.rensavia.rensavia.domain.result.ItemResultType;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.RefreshListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.YouTubeUrls;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.api.StockListLoader;
import com.talrevex.graphview.BaseLinearLayoutManager;

import app.network.RequestParams;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushListView extends PushItemView {
    /**
     * 會長
     */
    private int[] president = {
            R.mipmap.president_2,
            R.mipmap.president_1,
            R.mipmap.president_3,
            R.mipmap.president_1};
    /**
     * 名稱
     */
    private String[] presidentName = {"喬巴", "會長", "婕瑞貓", "會長"};

    /**
     * Set when the list should reload from page one on the next refreshIfNeeded. loadPushPage
     * clears it when a request starts and sets it again when no member token is available.
     */
    private Boolean mustRefresh = true;

    /**
     * Created in initViews over the same items list that loadPushPage fills and deleteItem
     * shrinks.
     */
    PushAdapter adapter;

    /**
     * True for tag bar indices 0 to 3, which use the push-list api with a type. Other tabs use the
     * not-open list api, and scrolling to the end does not load more on them.
     */
    private boolean pushListOpen = true;

    /**
     * Last page merged into items. 0 means nothing is loaded yet, and -1 marks a request in
     * flight, which blocks further loads.
     */
    int nowPage = 0;

    /**
     * Page count reported by the server; it stays Integer.MAX_VALUE until a reply says otherwise.
     */
    int maxPage = Integer.MAX_VALUE;

    /**
     * Admin-only edit. The view tag holds the row index set in onBindViewHolder. After the editor
     * opens, the list is flagged so that the next refreshIfNeeded reloads from page one.
     */
    private ThrottledClickListener edit = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View view) {
            String admin = configReader.getAdminFlag(token, context.getString(R.string.api_query_admin));
            // The flag returned for the stored token is compared with a fixed value; the same
            // check guards delete and the buttons shown in onBindViewHolder.
            if ("_KeKeKe".equals(admin)) {
                // The tag is checked as an integer string before the cast, so a non-numeric tag
                // ends the click.
                if (!LearnerUtils.isInteger(view.getTag().toString())) {
                    return;
                }
                ItemPush.ItemData data = items.get((int) view.getTag());

                Intent intent = new Intent(context, ActivityPushEdit.class);
                intent.putExtra("PUSH_INFO", new Gson().toJson(data));
                context.startActivity(intent);

                setMustRefresh(true);
            } else {
                new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null,
                        null, null, "您無權使用該功能！");
            }

        }
    };

    /**
     * Admin-only delete: it asks for confirmation and then calls deleteItem for the row at the
     * tag's index.
     */
    private ThrottledClickListener delete = new ThrottledClickListener(1500) {

        // Closes the confirmation dialog and sends the delete; the row leaves the list only after
        // the server accepts it.
        private void confirmDelete(final ItemPush.ItemData data, Dialog dialog) {
            dialog.cancel();
            deleteItem(data);
        }

        @Override
        public void onDebouncedClick(View view) {
            String admin = configReader.getAdminFlag(token, context.getString(R.string.api_query_admin));
            if ("_KeKeKe".equals(admin)) {
                if (!LearnerUtils.isInteger(view.getTag().toString())) {
                    return;
                }
                final ItemPush.ItemData data = items.get((int) view.getTag());
                // 確認訊息
                new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok),
                        dialog -> confirmDelete(data, dialog),
                        context.getString(R.string.alert_button_cancel), null, "是否刪除該則貼文？");
            } else {
                new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null,
                        null, null, "您無權使用該功能！");
            }

        }
    };

    /**
     * One instance serves every row's unlock button, which it tells apart by the row data in the
     * button's tag.
     */
    private ThrottledClickListener buy = new BuyClickListener(this, 1500);

    /**
     * Opens the stock page with the tag text, which the stock check in onBindViewHolder sets to
     * the stock name, a space and the code.
     */
    private ThrottledClickListener stockInfo = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View view) {
            Intent stock = new Intent(context, ActivityStockInfo.class);
            stock.putExtra("Stock_Info", view.getTag().toString());
            context.startActivity(stock);
        }
    };

    public PushListView(Context context, int index) {
        super(context);

        // context, refreshLayout, recyclerView and tagBar are used in initViews, so the superclass
        // constructor must have set them up before this call.
        initViews(index);
    }

    public void initViews(int index) {
        // A parser without a RequestManager; in this class it serves the admin-flag lookups.
        configReader = new ApiResponseParser(context, null);

        // 下拉刷新監聽
        refreshLayout.setOnRefreshListener(new RefreshListener(refreshLayout) {
            @Override
            public void onPullRefresh() {
                // The spinner stops at once; new rows arrive later through loadPushPage's
                // callback.
                refreshLayout.setRefreshing(false);
                // Paging is reset first, because a request in flight (nowPage -1) or a reached
                // maxPage would otherwise block the reload.
                resetPaging();
                loadPushPage();
            }
        });

        adapter = new PushAdapter(items);
        recyclerView.setAdapter(adapter);
        // 卷軸監聽
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (!pushListOpen) {
                    return;
                }

                // lastVisibleItem holds the adapter's last index and firstVisibleItem the layout
                // manager's last visible position. When they match, the list is at its end and the
                // next page is requested; loadPushPage ignores calls made while a request is
                // pending.
                int lastVisibleItem = recyclerView.getAdapter().getItemCount() - 1;
                BaseLinearLayoutManager manager = (BaseLinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = manager.findLastVisibleItemPosition();

                if (lastVisibleItem == firstVisibleItem) {
                    loadPushPage();
                }
            }
        });

        // 點擊監聽
        tagBar.setItems(tags, new FocusTabRecyclerView.OnTabEventListener() {

            @Override
            public void onItemEvent(TextView item, int position, MotionEvent event, int count) {
                // Indices above 3 switch to the not-open list, and every tab change reloads from
                // page one.
                pushListOpen = tagBar.getFocusIndex() <= 3;
                resetPaging();
                loadPushPage();
            }
        }, 500);

        // 選擇的index
        tagBar.setFocusIndex(index);

    }

    /**
     * Makes the next loadPushPage request page 1, lifts the page limit and clears the in-flight
     * marker.
     */
    private void resetPaging() {
        nowPage = 0;
        maxPage = Integer.MAX_VALUE;
    }

    /**
     * Requests page nowPage + 1 for the focused tab. For example, after page 2 of 3 it asks for
     * page 3; after page 3 of 3, nextPage 4 exceeds maxPage and nothing is sent.
     */
    private void loadPushPage() {
        int nextPage = nowPage + 1;
        if (nowPage == -1 || nextPage > maxPage) {
            // 防止重複讀取
            return;
        }
        // Marks the request as in flight before the async call starts, so scroll events that
        // arrive meanwhile return early.
        nowPage = -1;
        // Passing false only clears the flag and does not reset paging.
        setMustRefresh(false);

        RequestDispatcher dispatcher = new RequestDispatcher(context);
        String txid = pushListOpen ? context.getString(R.string.api_push_list) : context.getString(R.string.api_not_open_push_list);

        // The same appendToBuffer sequence on one instance comes before computeChecksum here and
        // in deleteItem. The type goes through it only for open-list tabs, and page is set
        // directly.
        LearnerUtils er = new LearnerUtils();

        ItemResultPushList item = new ItemResultPushList();
        item.deviceToken = er.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = er.appendToBuffer(DeviceUtils.getDeviceId(context));
        er.appendToBuffer("A");
        item.memberToken = er.appendToBuffer(LearnerUtils.getMemberTokenOrLogin(context));

        if (pushListOpen) {
            item.type = er.appendToBuffer(String.valueOf(tagBar.getFocusIndex()));
        }

        item.page = String.valueOf(nextPage);
        item.checksum = er.computeChecksum(txid);

        // The request is built before this check. Without a member token nothing is sent, nowPage
        // goes back to the last loaded page, and mustRefresh is set so that refreshIfNeeded tries
        // again.
        if (LearnerUtils.isEmptyValue(item.memberToken)) {
            // 沒有 token 拒絕取資料
            nowPage = nextPage - 1;
            mustRefresh = true;
            return;
        }

        RequestParams params = new RequestParams();
        // The item is serialised to JSON and passed with the txid to encryptAes; the txid is also
        // sent as its own parameter.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), txid));
        params.add("txid", txid);

        dispatcher.setListener(new RequestDispatcher.ResultListener() {
            @Override
            public void onSuccess(String responseBody, RequestManager requestManager) {
                ApiResponseParser parser = new ApiResponseParser(context, requestManager);
                // The txid and type are read from the request this reply belongs to, not from the
                // reply body.
                final String apiTxid = parser.getTxid(requestManager);
                String reqType = parser.fromRequest(requestManager, ItemResultType.class).type;
                boolean isPushList = context.getString(R.string.api_push_list).equals(apiTxid);
                boolean isNotOpenPushList = context.getString(R.string.api_not_open_push_list).equals(apiTxid);


                // A reply for another tab is dropped. For example, a request for type "1" answered
                // after the user moved to tab 2 is ignored, and nowPage then stays -1 until the
                // next resetPaging.
                if (isPushList && !String.valueOf(tagBar.getFocusIndex()).equals(reqType)) {
                    // 不同清單結果避免更新到其它tab
                    return;
                }
                // Not-open list replies are kept only while the focused tag label equals the one
                // checked here.
                if (isNotOpenPushList && !"預編".equals(tags.get(tagBar.getFocusIndex()))) {
                    // 不同清單結果避免更新到其它tab
                    return;
                }

                ItemPush result = parser.parseTxidResponse(responseBody, ItemPush.class);
                if (result != null) {
                    // The server's page and page count replace the local values; a non-numeric
                    // page counts as 1, and a non-numeric page size removes the limit.
                    nowPage = LearnerUtils.isInteger(result.page) ? Integer.valueOf(result.page) : 1;
                    maxPage = LearnerUtils.isInteger(result.pageSize) ? Integer.valueOf(result.pageSize) : Integer.MAX_VALUE;

                    // Page 1 replaces the list, and later pages append to it.
                    if (nowPage == 1) {
                        items.clear();
                    }

                    if (!LearnerUtils.isEmptyValue(result.daily)) {
                        items.addAll(result.daily);
                    }
                } else {
                    // A reply that does not parse puts nowPage back to the last loaded page, so a
                    // later scroll can retry.
                    nowPage = nextPage - 1;
                }

                adapter.notifyDataSetChanged();
                recyclerView.postInvalidate();
                // After a fresh first page the list scrolls back to the top.
                if (nowPage == 1) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }


    public void onStart() {

    }

    /**
     * Reloads from page one when something has flagged the list, such as returning from the editor
     * or a load skipped for lack of a token.
     */
    public void refreshIfNeeded() {
        if (mustRefresh) {
            resetPaging();
            loadPushPage();
        }
    }

    /**
     * true also resets paging, so the next load starts at page 1 even if a request was in flight
     * or the last page was reached; false only clears the flag.
     */
    public void setMustRefresh(Boolean mustRefresh) {
        this.mustRefresh = mustRefresh;

        if (mustRefresh) {
            resetPaging();
        }
    }

    /**
     * Stores the value in token, which getAdminFlag reads for the edit, delete and row-binding
     * checks, then redraws rows and tabs. The null guards let this run before those views exist.
     */
    public void setAdmin(String admin) {
        token = admin;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (tagBar != null) {
            tagBar.notifyDataChanged();
        }
    }

    /**
     * Sends a delete for the row's id using the same request layout as loadPushPage. The row is
     * removed locally only when the reply status is accepted.
     */
    private void deleteItem(final ItemPush.ItemData data) {
        if (data == null) {
            return;
        }
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        String txid = context.getString(R.string.api_push_delete);

        LearnerUtils er = new LearnerUtils();

        ItemResultResearch item = new ItemResultResearch();
        item.deviceToken = er.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = er.appendToBuffer(DeviceUtils.getDeviceId(context));
        er.appendToBuffer("A");
        item.memberToken = er.appendToBuffer(LearnerUtils.getMemberTokenOrLogin(context));
        item.id = er.appendToBuffer(data.id);
        item.checksum = er.computeChecksum(txid);

        // Without a member token nothing is sent and the row stays.
        if (LearnerUtils.isEmptyValue(item.memberToken)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), txid));
        params.add("txid", txid);
        dispatcher.setListener(new RequestDispatcher.ResultListener() {
            @Override
            public void onSuccess(String responseBody, RequestManager requestManager) {
                ApiResponseParser parser = new ApiResponseParser(context, requestManager);
                if (parser.checkStatus(responseBody, context.getString(R.string.api_push_delete))) {
                    // Removes the captured row object rather than an index, so rows that shifted
                    // while the request ran are not mixed up.
                    items.remove(data);
                    adapter.notifyDataSetChanged();

                }
            }
        });
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    // ---------------
    // recycler-list
    class PushAdapter extends RecyclerView.Adapter {
        /**
         * The same list instance as the view's items, so changes made by loadPushPage and
         * deleteItem show after notifyDataSetChanged.
         */
        private List<ItemPush.ItemData> items;

        public PushAdapter(List<ItemPush.ItemData> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up every row view once and applies fixed setup: listeners shared across rows,
         * sizes scaled by a stored factor and link handling for the text.
         */
        private class PushViewHolder extends RecyclerView.ViewHolder {
            ImageView header, playButton;
            TextView nameText;
            TextView stockText;
            TextView contentText;
            SimpleDraweeView image1, image2, image3;
            TextView timeText;
            TextView downloadButton;
            TextView shareButton;
            LinearLayout contentLayout;
            RelativeLayout lockLayout;
            TextView unlockButton;
            LinearLayout editButton;
            LinearLayout deleteButton;
            LinearLayout lockMaskLayout;
            TextView lockMaskText;

            View rootView;

            public PushViewHolder(final View itemView) {
                super(itemView);
                rootView = itemView;
                header = itemView.findViewById(R.id.adapter_push_view_header);
                nameText = itemView.findViewById(R.id.adapter_push_view_name);
                contentText = itemView.findViewById(R.id.adapter_push_view_content);
                image1 = itemView.findViewById(R.id.adapter_push_view_kk);
                image2 = itemView.findViewById(R.id.adapter_push_view_kk2);
                image3 = itemView.findViewById(R.id.adapter_push_view_kk3);
                playButton = itemView.findViewById(R.id.adapter_push_view_btn_play);
                timeText = itemView.findViewById(R.id.adapter_push_view_time);
                downloadButton = itemView.findViewById(R.id.adapter_push_view_download);
                shareButton = itemView.findViewById(R.id.adapter_push_view_share);
                contentLayout = itemView.findViewById(R.id.adapter_push_view_contentlayout);
                lockLayout = itemView.findViewById(R.id.adapter_push_view_lock_layout);
                LinearLayout editLayout = itemView.findViewById(R.id.adapter_push_view_btnlayout);
                editButton = itemView.findViewById(R.id.adapter_push_view_edit);
                deleteButton = itemView.findViewById(R.id.adapter_push_view_delete);
                stockText = itemView.findViewById(R.id.adapter_push_view_stock);
                unlockButton = lockLayout.findViewById(R.id.view_lock_mask_btn);
                lockMaskLayout = itemView.findViewById(R.id.view_lock_mask_fake_layout);
                lockMaskText = itemView.findViewById(R.id.view_lock_mask_fake_txt);

                // Unlock and stock taps use listeners shared by all rows; the view tag set at bind
                // time tells them which row was tapped.
                unlockButton.setOnClickListener(buy);
                stockText.setOnClickListener(stockInfo);

                // Sizes scale with the stored SCALE_KEY factor, whose default is 0. For example,
                // factor 2.0 gives a 70 px header with 30 px top and 20 px bottom padding.
                header.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.SCALE_KEY, 0) * 35);
                header.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.SCALE_KEY, 0) * 35);
                // onCreateViewHolder inflates the row without a parent, so its layout params are
                // set here.
                itemView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                itemView.setPadding(
                        0, (int) (preferences.getFloat(PreferenceKeys.SCALE_KEY, 0) * 15),
                        0, (int) (preferences.getFloat(PreferenceKeys.SCALE_KEY, 0) * 10));

                contentText.setAutoLinkMask(Linkify.ALL);//加上URl效果跟自動轉網址連結
                contentText.setMovementMethod(LinkMovementMethod.getInstance()); //讓連結作用

                image1.getHierarchy().setActualImageScaleType(ScaleType.FIT_XY);
                image2.getHierarchy().setActualImageScaleType(ScaleType.FIT_XY);
                image3.getHierarchy().setActualImageScaleType(ScaleType.FIT_XY);
                // These tags let the shared image click listener tell which picture was tapped.
                image1.setTag("1");
                image2.setTag("2");
                image3.setTag("3");

            }
        }

        /**
         * Binds one row. Every optional view is hidden first because holders are reused; then the
         * admin check and the price decide whether the content or a lock is shown.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            final PushViewHolder holder = (PushViewHolder) viewHolder;
            final ItemPush.ItemData data = items.get(i);

            holder.editButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.stockText.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            // Edit and delete read the row index from these tags.
            holder.editButton.setTag(i);
            holder.deleteButton.setTag(i);
            holder.playButton.setVisibility(View.GONE);
            // rebot_type selects the avatar and name by position modulo 4; for example, "2" gives
            // the third entries and "5" the second.
            holder.header.setBackgroundResource(president[Integer.valueOf(data.rebot_type) % president.length]);
            holder.nameText.setText(presidentName[Integer.valueOf(data.rebot_type) % presidentName.length]);
            holder.timeText.setText(data.releaseTime);
            holder.lockLayout.setVisibility(View.GONE);
            holder.lockMaskLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.GONE);
            holder.image1.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.image3.setVisibility(View.GONE);

            String admin = configReader.getAdminFlag(token, context.getString(R.string.api_query_admin));
            if ("_KeKeKe".equals(admin)) {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);

                holder.editButton.setOnClickListener(edit);
                holder.deleteButton.setOnClickListener(delete);

                // Admins get every row unlocked, and this also changes the row object kept in
                // items.
                data.isBuy = "1";
            } else {
                holder.editButton.setOnClickListener(null);
                holder.deleteButton.setOnClickListener(null);
            }


            // Content shows when the price is "0" or the row is bought; an unbought row with any
            // other price, including null, takes the lock branch.
            if ("0".equals(data.point) || "1".equals(data.isBuy)) {
                // 顯示內容
                if (data.content != null && !"".equals(data.content)) {
                    holder.contentLayout.setVisibility(View.VISIBLE);

                }

                // The stock text shows only when the check reports that the stock exists; its tag
                // then holds the name and code that stockInfo uses.
                AppApplication.stockListLoader.checkStock(context, data.stock, new StockListLoader.StockListCheckListener() {
                    @Override
                    public void onChecked(String stock_name, boolean exist) {
                        if (!exist) {
                            return;
                        }
                        holder.stockText.setTag(AppApplication.stockDataMap.get(stock_name).stockName + " " + stock_name);
                        holder.stockText.setVisibility(View.VISIBLE);
                    }
                });

                // Any non-empty image makes its view and the download button visible.
                if (data.images != null && !"".equals(data.images)) {
                    holder.image1.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    LearnerUtils.loadResizedImage(context, Uri.parse(data.images), holder.image1);

                }
                if (data.images1 != null && !"".equals(data.images1)) {
                    holder.image2.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    LearnerUtils.loadResizedImage(context, Uri.parse(data.images1), holder.image2);

                }
                if (data.images2 != null && !"".equals(data.images2)) {
                    holder.image3.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    LearnerUtils.loadResizedImage(context, Uri.parse(data.images2), holder.image3);

                }

                // A video takes over the first image slot with its thumbnail and hides the
                // download button, even when images are set.
                if (data.youtube != null && !"".equals(data.youtube)) {
                    holder.image1.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.GONE);
                    LearnerUtils.loadResizedImage(context, Uri.parse(YouTubeUrls.thumbnailUrl(YouTubeUrls.videoIdFromUrl(data.youtube))), holder.image1);
                    holder.playButton.setVisibility(View.VISIBLE);
                }

                holder.contentText.setText(data.content);

            } else {
                // 顯示鎖
                holder.lockLayout.setVisibility(View.VISIBLE);

                // Price "50" gives the label "50枚解鎖"; a null price uses the fixed unlock label.
                String point = data.point == null ? "我要解鎖" : data.point + "枚解鎖";
                holder.unlockButton.setText(point);
                // The row object itself becomes the tag that BuyClickListener reads.
                holder.unlockButton.setTag(data);
                // The edit button's first child follows the download button's visibility.
                holder.editButton.getChildAt(0).setVisibility(holder.downloadButton.getVisibility());
                // 蒙板 ---------------------------------
                if (!LearnerUtils.isEmptyValue(data.content)) {
                    holder.lockMaskLayout.setVisibility(View.VISIBLE);
                    holder.lockMaskText.setText(data.content);
                }
                // Locked rows stop here, so this binding attaches no image, download or share
                // listeners.
                return;
            }

            // Created for each binding so that it captures this row's data.
            ThrottledClickListener imgClick = new ThrottledClickListener(1500) {

                @Override
                public void onDebouncedClick(View v) {
                    String imageUrl = "";
                    switch (v.getTag().toString()) {
                        case "1":
                            // With a video, the first slot yields no URL, so the view intent below
                            // is skipped and the video player opens instead.
                            imageUrl = data.youtube != null && !"".equals(data.youtube) ? "" : data.images;
                            break;
                        case "2":
                            imageUrl = data.images1;
                            break;
                        case "3":
                            imageUrl = data.images2;
                            break;
                    }


                    if (imageUrl != null && !"".equals(imageUrl)) {

                        AnalyticsReporter reporter = new AnalyticsReporter(context);
                        reporter.sendEvent("click", "newsImage", "主筆室圖片",
                                data.releaseTime);

                        // Opens the image URL in whatever app handles ACTION_VIEW for it.
                        Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
                        context.startActivity(show);
                    }

                    if ("1".equals(v.getTag().toString()) && data.youtube != null && !"".equals(data.youtube)) {
                        Intent youtube = new Intent(context, ActivityYoutube.class);
                        youtube.putExtra("id", "");
                        youtube.putExtra("video_id", YouTubeUrls.videoIdFromUrl(data.youtube));
                        context.startActivity(youtube);
                    }
                }
            };

            holder.image1.setOnClickListener(imgClick);
            holder.image2.setOnClickListener(imgClick);
            holder.image3.setOnClickListener(imgClick);

            holder.editButton.getChildAt(0).setVisibility(holder.downloadButton.getVisibility());
            // A new listener for each binding holds this row's data for the download dialog.
            holder.downloadButton.setOnClickListener(new ImageDownloadListener(PushListView.this, 1500, data));
            holder.shareButton.setOnClickListener(new ThrottledClickListener(1500) {
                @Override
                public void onDebouncedClick(View v) {
                    // Shares whatever bitmap image1 currently shows, with a fixed subject, title
                    // and text.
                    shareImage(context.getString(R.string.app_name), "BODY", "http://www.google.com",
                            holder.image1, "分享到");

                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new PushViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_push_view, null, false));
        }
    }

    /**
     * Saves each non-empty URL to the Download folder on external storage on a background thread,
     * then shows one dialog with the counts of successes and failures. Empty URLs are skipped and
     * not counted.
     */
    final void downloadImages(final String... urls) {
        new AsyncTask<String, Void, List<Boolean>>() {

            @Override
            protected List<Boolean> doInBackground(String... tmp) {
                List<Boolean> resultList = new ArrayList<>();

                for (int i = 0; i < urls.length; i++) {
                    String url = urls[i];

                    if (LearnerUtils.isEmptyValue(url)) {
                        continue;
                    }

                    try {
                        String root = Environment.getExternalStorageDirectory().toString();
                        File myDir = new File(root + "/Download");
                        if (!myDir.exists()) {
                            myDir.mkdirs();
                        }
                        // The saved name is the current time in milliseconds plus the URL's
                        // extension, so ".../a/pic.jpg" becomes "Download/<millis>.jpg". A URL
                        // without a dot makes substring(-1) throw, and that URL counts as a
                        // failure.
                        String fileName = url.substring(url.lastIndexOf('/') + 1);
                        String name = fileName.substring(fileName.lastIndexOf("."));
                        File file = new File(root + "/Download/" + new Date().getTime() + name);
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(1000 * 20);
                        InputStream inputStream = null;
                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            // On any other status no stream is opened, so the read below throws,
                            // the file is deleted and the URL is recorded as false.
                            if (conn.getResponseCode() == 200) {
                                inputStream = conn.getInputStream();
                            }
                            byte[] getData = new byte[1024 * 4];
                            fos = new FileOutputStream(file);
                            int len;
                            while ((len = inputStream.read(getData)) != -1) {
                                fos.write(getData, 0, len);
                            }
                            // The stream is closed before saved is set, so a failing close also
                            // counts as a failure; the close in finally then runs on an already
                            // closed stream.
                            fos.close();
                            saved = true;
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                            // Any failure removes the created file, so only complete downloads
                            // remain.
                            if (!saved) {
                                file.delete();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            conn.disconnect();
                        }
                        resultList.add(true);
                    } catch (Exception e) {
                        resultList.add(false);
                    }
                }
                return resultList;
            }

            @Override
            protected void onPostExecute(List<Boolean> resultList) {
                int succeedCount = 0;
                for (Boolean b : resultList) {
                    if (b) {
                        succeedCount++;
                    }
                }

                // When everything succeeds, including the case of no non-empty URLs at all (0 of
                // 0), the plain completion message is shown. Otherwise the counts are shown, for
                // example 2 saved and 1 failed.
                if (succeedCount == resultList.size()) {
                    new DialogHelper().showConfirm(context,
                            context.getString(R.string.alert_button_ok), null, null,
                            null, "儲存完成 !");
                } else {
                    new DialogHelper().showConfirm(context,
                            context.getString(R.string.alert_button_ok), null, null,
                            null, "成功儲存共" + succeedCount + "筆，失敗共" +
                                    (resultList.size() - succeedCount) + "筆");

                }
            }
        }.execute(urls);
    }

    /**
     * 分享
     *
     * @param subject　郵件主題
     * @param extraTitle 標題
     * @param extraText 內容
     * @param imageView 分享圖片
     */
    private void shareImage(String subject, String extraTitle, String extraText, ImageView imageView, String title) {
        // Shares the view's current drawing-cache bitmap: it is inserted into MediaStore and the
        // returned URI goes into EXTRA_STREAM; any failure is only printed.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TITLE, extraTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);

        try {
            imageView.setDrawingCacheEnabled(true);    //開啟bitmap快取功能

            Bitmap b = imageView.getDrawingCache();   //撈取bitmap本體

            // insertImage writes the bitmap into the shared image store, so each share adds a new
            // picture there.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), b, "title", null)));  //將image轉成Uri傳遞
            context.startActivity(Intent.createChooser(shareIntent, "分享到"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
