/*
 * Member centre screen showing the gold balance and a list of point records. On resume, while
 * needsReload is set and a member token is available, it sends two encrypted requests, one for the
 * balance and one for the list, chosen by the Type argument. The balance callback writes HTML text
 * with an inline image. The list callback fills PointAdapter from goldInfoList or shows the empty
 * view. The top-right button sets needsReload and runs the version check, so returning to the
 * screen reloads both.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGoldInfo;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.talrevex.graphview.BaseLinearLayoutManager;

import app.ui.DeviceUtils;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Member center activity.
 */
public class ActivityMemberCenter extends Activity {
    private Context context;
    private SharedPreferences preferences;
    private LinearLayout contentLayout;
    private TextView goldSumText;
    private RecyclerView pointRecyclerView;
    private RelativeLayout emptyView;
    private RecyclerView.Adapter pointAdapter;

    private List<ItemGoldInfo> goldInfoList;
    /**
     * Starts true so the first resume loads data. loadMemberData clears it and the top-right
     * button sets it again.
     */
    private boolean needsReload = true;

    private RequestDispatcher.ResultListener balanceCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String decryptedJson, RequestManager manager) {
            // The point value is extracted by the parser using the balance txid. The HTML then
            // combines the saved member_account, line breaks, an img tag and the bold point count.
            String point = new ApiResponseParser(context, manager).fetchPoint(decryptedJson, context.getString(R.string.api_get_point));
            goldSumText.setText(Html.fromHtml(
                    preferences.getString("member_account", "") + "<br>您目前還有金幣<br> <img src='2131558469'> <b><big><big>" + point + "枚</big></big></b>", new Html.ImageGetter() {
                        @Override
                        @SuppressWarnings("deprecation")
                        public Drawable getDrawable(String source) {
                            // The source is the img tag's src text, parsed as a drawable resource
                            // id. On API 21 and above it is loaded with the theme, and in every
                            // case its bounds are set to 40 dp square.
                            int ResId = Integer.parseInt(source);
                            Drawable d = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                d = context.getResources().getDrawable(ResId, context.getTheme());
                            } else {
                                d = context.getResources().getDrawable(ResId);
                            }
                            d.setBounds(0, 0, DeviceUtils.dpToPx(40.0F, context), DeviceUtils.dpToPx(40.0F, context));
                            return d;
                        }
                    }, null
            ));
        }
    };

    private RequestDispatcher.ResultListener pointListCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String decryptedJson, RequestManager manager) {
            // goldInfoList is replaced on every response. The adapter reads this field directly,
            // which is why notifyDataSetChanged is enough after the first load.
            goldInfoList = new ApiResponseParser(context, manager).parseGoldInfo(decryptedJson, context.getString(R.string.api_get_point_list));

            if (null != goldInfoList && goldInfoList.size() > 0) {
                // The adapter is created and attached lazily, on the first non-empty result. A
                // null or empty list hides the recycler view and shows the empty view.
                if (pointAdapter == null) {
                    pointAdapter = new PointAdapter();
                    pointRecyclerView.setAdapter(pointAdapter);
                } else {
                    pointAdapter.notifyDataSetChanged();
                }

                pointRecyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                pointRecyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    private void loadMemberData(String memberToken, Type responseType) {
        // Cleared when the request starts, so later resumes do not reload until the top-right
        // button sets it again.
        needsReload = false;
        RequestDispatcher requestPompier = new RequestDispatcher(context);
        // responseType only selects the txid and the callback: String.class means balance, and any
        // other type means the record list.
        String txid = context.getString(responseType == String.class ? R.string.api_get_point : R.string.api_get_point_list);
        LearnerUtils learnerUtils = new LearnerUtils();
        ItemResultMember member = new ItemResultMember();
        // One LearnerUtils instance receives the appendToBuffer calls in this fixed order (device
        // token, device id, "A", member token), then computeChecksum runs with the txid.
        member.deviceToken = learnerUtils.appendToBuffer(LearnerUtils.getFirebaseToken());
        member.deviceUUID = learnerUtils.appendToBuffer(DeviceUtils.getDeviceId(context));
        learnerUtils.appendToBuffer("A");
        member.memberToken = learnerUtils.appendToBuffer(memberToken);
        member.checksum = learnerUtils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        // The member JSON is AES-encrypted with the txid and sent to server_domain together with
        // the plain txid.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(member), txid));
        params.add("txid", txid);
        requestPompier.setListener(responseType == String.class ? balanceCallback : pointListCallback);
        requestPompier.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center);

        // initializing variables
        context = this;
        preferences = AppApplication.preferences;

        // initializing views
        TitleView titleView = (TitleView) findViewById(R.id.member_center_title_view);
        contentLayout = (LinearLayout) findViewById(R.id.member_center_layout);
        goldSumText = (TextView) findViewById(R.id.member_center_txt_gold_sum);
        pointRecyclerView = (RecyclerView) findViewById(R.id.member_center_recycler_view);
        // The empty view is added to the content layout hidden. The list callback toggles it.
        emptyView = new EmptyStateBuilder().createEmptyView(context, preferences);
        emptyView.setVisibility(View.GONE);
        contentLayout.addView(emptyView);
        pointRecyclerView.setLayoutManager(new BaseLinearLayoutManager(context));

        // initializing UI
        titleView.setTitle("會員中心");
        titleView.setRightButtonListener("儲值", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set so that returning from the version check reloads the balance and the list.
                needsReload = true;
                LearnerUtils.checkAppVersion(context);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsReload) {
            String memberToken = LearnerUtils.getMemberTokenOrLogin(context);

            // An empty token skips both requests and leaves needsReload true, so the next resume
            // tries again.
            if (!"".equals(memberToken)) {
                loadMemberData(memberToken, String.class);
                loadMemberData(memberToken, ArrayList.class);
            }
        }
    }

    private class PointAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return goldInfoList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PointViewHolder pointHolder = (PointViewHolder) holder;
            ItemGoldInfo goldInfo = goldInfoList.get(position);

            if (goldInfo != null) {
                // The icon is set only when point is an integer. Negative values get the lower
                // icon and zero or above gets the add icon; for example, "-50" gives lower and "0"
                // gives add.
                if (LearnerUtils.isInteger(goldInfo.point)) {
                    pointHolder.iconView.setImageResource(Integer.valueOf(goldInfo.point) < 0 ?
                            R.mipmap.ico_member_lower : R.mipmap.ico_member_add);
                }
                pointHolder.titleView.setText(goldInfo.title);
                pointHolder.dateView.setText(goldInfo.createTime);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PointViewHolder(
                    View.inflate(context, R.layout.adapter_member_center_layout, null)
            );
        }

        private class PointViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            SimpleDraweeView iconView;
            TextView titleView, dateView;

            public PointViewHolder(View pointView) {
                super(pointView);
                itemLayout = (LinearLayout) pointView;
                iconView = (SimpleDraweeView) itemLayout.findViewById(R.id.adpater_member_center_icon);
                titleView = (TextView) itemLayout.findViewById(R.id.adpater_member_center_txt_msg);
                dateView = (TextView) itemLayout.findViewById(R.id.adapter_member_center_txt_date);
                // Each side is the saved font scale times 30, truncated to an int; for example,
                // 1.5 gives 45. A missing preference gives 0.
                iconView.getLayoutParams().width = (int) (preferences.getFloat(PreferenceKeys.FONT_SCALE, 0) * 30);
                iconView.getLayoutParams().height = (int) (preferences.getFloat(PreferenceKeys.FONT_SCALE, 0) * 30);
            }
        }
    }
}
