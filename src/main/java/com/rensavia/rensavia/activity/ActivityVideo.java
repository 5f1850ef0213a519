/*
 * Shows a list of videos fetched from the server, with an empty-state view in its place when there
 * is nothing to show. Each load builds a request body from device and member fields, encrypts it
 * with a transaction id and sends it through a RequestDispatcher. The callback parses the reply
 * into the shared videos field and calls showVideoList. The unopenedFilter string picks which of
 * two lists reloadVideos fetches, and needsReload tells onResume whether to fetch again. An admin
 * query in onCreate stores its reply in userToken; the upload listener and every row bind re-check
 * the admin flag from that reply. Locked rows start a purchase chain through PurchaseClickListener
 * that ends by reloading the list.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.drawable.ScalingUtils;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemVideo;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultType;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.RefreshListener;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestDispatcher.ResultListener;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.util.List;

public class ActivityVideo extends Activity {


    /**
     * Set to this in onCreate and read by every listener and callback here. It is package-private
     * because the purchase classes reach it through their activity reference.
     */
    Context context;
    /**
     * Null until the first list reply arrives; each list callback replaces it with the parsed list
     * before calling showVideoList.
     */
    private List<ItemVideo> videos;

    //相關元件
    private SharedPreferences prefs;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    private RelativeLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the raw reply string of the admin query, which getAdminFlag parses again on each
     * check. It stays null until that reply arrives.
     */
    private String userToken;
    /**
     * Built in onCreate with a null RequestManager and used here only for getAdminFlag checks.
     */
    private ApiResponseParser apiClient;
    /**
     * Holds "true" or "false", copied from the toggle button's tag. Starting at "false" makes the
     * first load fetch the full list.
     */
    private String unopenedFilter = "false";
    /**
     * Starts true so the first onResume after onCreate loads the list. Each load clears it, and
     * the upload listener sets it again.
     */
    private boolean needsReload = true;


    //全部影 listener & callback ----------------------------
    private ThrottledClickListener uploadClickListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            // Set before opening the upload screen so that onResume fetches the list again when
            // the user comes back. It is set even when the admin check below fails.
            needsReload = true;
            String adminState = apiClient.getAdminFlag(userToken, context.getString(R.string.api_query_admin));
            if ("_KeKeKe".equals(adminState)) { // Admin


                // Rows tag their root with the video id in onBindViewHolder, so tapping a row
                // passes that id as "Video_Id". A view without a tag opens the screen with no id.
                if (v.getTag() == null) {
                    Intent intent = new Intent(context, ActivityUpLoad.class);
                    ((Activity) context).startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ActivityUpLoad.class);
                    intent.putExtra("Video_Id", v.getTag().toString());
                    ((Activity) context).startActivity(intent);
                }
            }
        }
    };

    private ThrottledClickListener deleteClickListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(final View v) {
            // Only admin rows get a delete tag in onBindViewHolder; untagged clicks do nothing.
            if (v.getTag() == null) {
                return;
            }
            // Only the OK button gets a callback, so cancelling just closes the dialog.
            new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                @Override
                public void onPressed(Dialog dialog) {
                    dialog.cancel();

                    // The token is read when the user confirms, not when the click first happened.
                    String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                    deleteVideo(memberToken, v.getTag().toString());
                }
            }, context.getString(R.string.alert_button_cancel), null, "是否確定刪除？");
        }
    };

    /**
     * One instance serves every row's lock button; it reads the ItemVideo from the clicked view's
     * tag.
     */
    private ThrottledClickListener buyClickListener = new PurchaseClickListener(this, 1500);
    /**
     * Parses the reply under the unopened-list transaction id. The full-list callback below does
     * the same under its own id, and both end in showVideoList.
     */
    private ResultListener unopenedCallback = new ResultListener() {
                @Override
                public void onSuccess(String jsonStr, RequestManager requestManager) {
                    ApiResponseParser apiClient = new ApiResponseParser(context, requestManager);
                    videos = apiClient.parseVideos(jsonStr, context.getString(R.string.api_not_open_video_list));
                    showVideoList();
                }
            };

    private ResultListener videoListCallback = new ResultListener() {
                @Override
                public void onSuccess(String jsonStr, RequestManager requestManager) {
                    ApiResponseParser apiClient = new ApiResponseParser(context, requestManager);
                    videos = apiClient.parseVideos(jsonStr, context.getString(R.string.api_video_list));
                    showVideoList();
                }
            };

    /**
     * Reloads only when the status check passes, and it reloads whichever list the filter
     * currently selects.
     */
    private ResultListener deleteCallback = new ResultListener() {
                @Override
                public void onSuccess(String jsonStr, RequestManager requestManager) {
                    ApiResponseParser apiClient = new ApiResponseParser(context, requestManager);
                    if (apiClient.checkStatus(jsonStr, context.getString(R.string.api_del_video))) {
                        String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                        reloadVideos(memberToken);
                    }
                }
            };

    /** Loads the list the 預編 filter selects: the unopened videos when it is on, else all. */
    private void reloadVideos(String memberToken) {
        if ("true".equals(unopenedFilter)) {
            loadUnopenedVideos(memberToken);
        } else {
            loadVideos(memberToken);
        }
    }

    private void loadUnopenedVideos(String memberToken) {
        // Cleared when the request is sent, not when the reply arrives, so an onResume during the
        // request does not start a second fetch.
        needsReload = false;

        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String TXID = context.getString(R.string.api_not_open_video_list);

        // Every field value passes through this one helper, and computeChecksum is then called on
        // it with the transaction id. A field added to the body belongs among these appends,
        // before the checksum.
        LearnerUtils appHelper = new LearnerUtils();
        ItemResultMember data = new ItemResultMember();
        data.deviceToken = appHelper.appendToBuffer(LearnerUtils.getFirebaseToken());
        data.deviceUUID = appHelper.appendToBuffer(DeviceUtils.getDeviceId(context));
        // device system is only appended, not stored on the request data
        appHelper.appendToBuffer("A");
        data.memberToken = appHelper.appendToBuffer(memberToken);
        data.checksum = appHelper.computeChecksum(TXID);

        RequestParams params = new RequestParams();
        // The JSON body is encrypted using the transaction id, and the same id is also sent as a
        // separate plain parameter.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(data), TXID));
        params.add("txid", TXID);

        requestDispatcher.setListener(unopenedCallback);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * Same request as loadUnopenedVideos but under the full-list id and callback. It is
     * package-private because PurchaseResultCallback calls it after a purchase.
     */
    final void loadVideos(String memberToken) {
        needsReload = false;

        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String TXID = context.getString(R.string.api_video_list);

        LearnerUtils appHelper = new LearnerUtils();
        ItemResultMember data = new ItemResultMember();
        data.deviceToken = appHelper.appendToBuffer(LearnerUtils.getFirebaseToken());
        data.deviceUUID = appHelper.appendToBuffer(DeviceUtils.getDeviceId(context));
        // device system is only appended, not stored on the request data
        appHelper.appendToBuffer("A");
        data.memberToken = appHelper.appendToBuffer(memberToken);
        data.checksum = appHelper.computeChecksum(TXID);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(data), TXID));
        params.add("txid", TXID);

        requestDispatcher.setListener(videoListCallback);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }


    //main lifecycle functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        //init context and preferences
        context = this;
        prefs = AppApplication.preferences;
        final TitleView titleView = (TitleView) findViewById(R.id.video_title_view);

        // The empty view is added next to the list in the list's parent, which must be a
        // LinearLayout, and starts hidden. showVideoList switches between the two.
        emptyLayout = new EmptyStateBuilder().createEmptyView(context, prefs);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.video_refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.video_recycler_view);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        ((LinearLayout) recyclerView.getParent()).addView(emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        titleView.setTitle("會長影音");
        apiClient = new ApiResponseParser(context, null);

        refreshLayout.setOnRefreshListener(new RefreshListener(refreshLayout) {
            @Override
            public void onPullRefresh() {
                // Stops the spinner at once instead of waiting for the reply; the reload below
                // runs on its own.
                refreshLayout.setRefreshing(false);

                String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                reloadVideos(memberToken);
            }
        });

        ServerRequests.queryAdmin(context, new ResultListener() {
            @Override
            public void onSuccess(String jsonStr, RequestManager requestManager) {
                // The whole reply string is kept so the adapter and the upload listener can check
                // the admin flag again later.
                userToken = jsonStr;
                ApiResponseParser apiClient = new ApiResponseParser(context, requestManager);
                String adminState = apiClient.getAdminFlag(jsonStr, context.getString(R.string.api_query_admin));
                if ("_KeKeKe".equals(adminState)) { // Admin
                    // The toggle's tag is the filter state. Pressing it while the tag is "true"
                    // sets it to "false" and loads all videos; any other tag switches it to "true"
                    // and loads the unopened ones.
                    titleView.setPushEditListeners(11, uploadClickListener, new ThrottledClickListener(1500) {
                        @Override
                        public void onDebouncedClick(View v) {
                            TextView button = (TextView) v;
                            String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                            if ("true".equals(button.getTag().toString())) {
                                button.setTag("false");
                                button.setTextColor(Color.parseColor("#FF8CADCD"));
                                button.setBackgroundResource(R.drawable.bg_button_blue);

                                loadVideos(memberToken);
                            } else {
                                button.setTag("true");
                                button.setTextColor(Color.WHITE);
                                button.setBackgroundResource(R.drawable.bg_button_white);

                                loadUnopenedVideos(memberToken);
                            }
                            // Copying the new tag here makes pull-to-refresh, resume and
                            // post-delete reloads fetch the same list the toggle just chose.
                            unopenedFilter = button.getTag().toString();

                        }
                    });

                    // Rebinds rows already on screen so they pick up the delete buttons now that
                    // userToken is set.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reloads the current list each time a new intent reaches this instance, guarded in case
        // onCreate has not set context.
        if (context != null) {
            String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
            reloadVideos(memberToken);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsReload) {
            String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
            reloadVideos(memberToken);
        }
    }

    /**
     * Builds the same body as the list loads plus the video id, which is appended before the
     * checksum. deleteCallback handles the reply.
     */
    public void deleteVideo(String memberToken, String delId) {
        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String TXID = context.getString(R.string.api_del_video);

        LearnerUtils appHelper = new LearnerUtils();
        ItemResultType data = new ItemResultType();
        data.deviceToken = appHelper.appendToBuffer(LearnerUtils.getFirebaseToken());
        data.deviceUUID = appHelper.appendToBuffer(DeviceUtils.getDeviceId(context));
        // device system is only appended, not stored on the request data
        appHelper.appendToBuffer("A");
        data.memberToken = appHelper.appendToBuffer(memberToken);
        data.id = appHelper.appendToBuffer(delId);
        data.checksum = appHelper.computeChecksum(TXID);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(data), TXID));
        params.add("txid", TXID);

        requestDispatcher.setListener(deleteCallback);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    //show list
    public void showVideoList() {
        // A non-empty result gets a fresh adapter each time. A null or empty result keeps the old
        // adapter but hides the list behind the empty view.
        if (videos != null && videos.size() > 0) {
            adapter = null;
            VideoAdapter videoAdapter = (VideoAdapter) (adapter = new VideoAdapter(videos));
            // Passing false means the views already on screen are not removed and recycled before
            // the new adapter takes over.
            recyclerView.swapAdapter(videoAdapter, false);

            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    //自定義 Adapter
    private class VideoAdapter extends RecyclerView.Adapter {
        private List<ItemVideo> items;

        public VideoAdapter(List<ItemVideo> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the row's root layout params are not taken from the
            // RecyclerView.
            View layoutView = View.inflate(context, R.layout.adapter_video_layout, null);
            return new VideoViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;
            final ItemVideo item = items.get(position);

            // Every row shows the same bundled placeholder image at CENTER scale; no image from
            // the item is loaded here.
            videoHolder.image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
            videoHolder.image.setImageResource(R.mipmap.bn_defalut_2);

            videoHolder.titleText.setText(item.title);
            videoHolder.dateText.setText(item.releaseTime);
            videoHolder.itemRoot.setTag(item.id);

            // The admin flag is parsed again from userToken on every bind, so rows bound before
            // the admin reply arrives have no delete button until notifyDataSetChanged runs.
            String adminState = apiClient.getAdminFlag(userToken, context.getString(R.string.api_query_admin));
            if ("_KeKeKe".equals(adminState)) { // Admin
                videoHolder.deleteButton.setVisibility(View.VISIBLE);
                videoHolder.deleteButton.setTag(item.id);
                videoHolder.deleteButton.setOnClickListener(deleteClickListener);
                // Writing "1" into the list item makes the lock check below hide the lock for
                // admins, and it stays on that item for later binds.
                item.isBuy = "1";
            } else {
                videoHolder.deleteButton.setVisibility(View.GONE);
                // Clearing the tag makes deleteClickListener ignore any click on a non-admin row.
                videoHolder.deleteButton.setTag(null);
                videoHolder.deleteButton.setOnClickListener(null);
            }

            ((View) videoHolder.image.getParent()).setOnClickListener(new ThrottledClickListener(1500) {
                @Override
                public void onDebouncedClick(View v) {
                    Intent intent = new Intent(context, ActivityVideoView.class);
                    intent.putExtra("page_title", item.title);
                    intent.putExtra("page_url", item.mediaLink);
                    context.startActivity(intent);
                }
            });

            // A row is unlocked when its point is "0" or it is marked bought. Otherwise the lock
            // shows, and its button carries the item for buyClickListener. Point "30" gives the
            // label "30枚解鎖", and a null point gives the fixed label.
            if ("0".equals(item.point) || "1".equals(item.isBuy)) {
                videoHolder.lockLayout.setVisibility(View.GONE);
            } else {
                videoHolder.lockLayout.setVisibility(View.VISIBLE);
                videoHolder.lockButton.setTag(item);

                if (item.point == null) {
                    videoHolder.lockButton.setText("我要解鎖");
                } else {
                    videoHolder.lockButton.setText(item.point + "枚解鎖");
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private class VideoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemRoot;
            SimpleDraweeView image;
            TextView titleText, dateText;

            RelativeLayout lockLayout;
            TextView lockButton;

            LinearLayout fakeLockLayout;

            ImageView deleteButton;

            /**
             * Sets up one row's views once and attaches the shared listeners; onBindViewHolder
             * later changes only the delete button's listener and tag.
             */
            public VideoViewHolder(View layoutView) {
                super(layoutView);
                itemRoot = (LinearLayout) layoutView;
                lockLayout = (RelativeLayout) itemRoot.findViewById(R.id.adapter_video_lock_layout);

                image = (SimpleDraweeView) itemRoot.findViewById(R.id.adapter_video_img);
                titleText = (TextView) itemRoot.findViewById(R.id.adapter_video_title);
                dateText = (TextView) itemRoot.findViewById(R.id.adapter_video_date);

                lockButton = (TextView) lockLayout.findViewById(R.id.view_lock_mask_btn);
                fakeLockLayout = (LinearLayout) layoutView.findViewById(R.id.view_lock_mask_fake_layout);
                TextView fakeLockText = (TextView) layoutView.findViewById(R.id.view_lock_mask_fake_txt);

                deleteButton = (ImageView) itemRoot.findViewById(R.id.adapter_video_btn_del);

                fakeLockLayout.setVisibility(View.GONE);
                lockButton.setOnClickListener(buyClickListener);

                // The image container is sized from the SCALE_RATIO preference in raw pixels. A
                // ratio of 1.5 gives (int)(130*1.5)=195 by (int)(100*1.5)=150, and the 0f default
                // gives 0 by 0.
                lockLayout.setPadding(0, 0, 0, 0);
                ((RelativeLayout) (image.getParent())).getLayoutParams().width = (int)(130*prefs.getFloat(PreferenceKeys.SCALE_RATIO, 0f));
                ((RelativeLayout) (image.getParent())).getLayoutParams().height = (int)(100*prefs.getFloat(PreferenceKeys.SCALE_RATIO, 0f));

                SimpleDraweeView lockImage = (SimpleDraweeView) lockLayout.findViewById(R.id.view_lock_mask_img);

                // The lock icon gets a fixed 27×39 dp size, and its wrapper's padding and margins
                // are cleared.
                lockImage.getLayoutParams().width = DeviceUtils.dpToPx(27, context);
                lockImage.getLayoutParams().height = DeviceUtils.dpToPx(39, context);
                ((LinearLayout) lockImage.getParent()).setPadding(0, 0, 0, 0);
                ((RelativeLayout.LayoutParams) ((LinearLayout) lockImage.getParent()).getLayoutParams()).setMargins(0, 0, 0, 0);

                lockButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                ((LinearLayout.LayoutParams) lockButton.getLayoutParams()).topMargin = DeviceUtils.dpToPx(10, context);

                // swallow clicks on the lock overlay
                lockLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // This default is replaced in onBindViewHolder, which sets or clears the listener
                // depending on the admin check.
                deleteButton.setOnClickListener(deleteClickListener);

                // Tapping a row goes through uploadClickListener, which acts only when the admin
                // check matches.
                itemRoot.setOnClickListener(uploadClickListener);
            }
        }
    }
}
