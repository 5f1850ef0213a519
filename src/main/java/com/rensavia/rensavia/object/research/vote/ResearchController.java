/*
 * Drives a ResearchView that lists research items fetched from the server. init has
 * ResearchViewBuilder create the list and empty views, wires item clicks, and requests the list
 * when a member token is available. The response callback fills holder.items and then shows either
 * the list, through ResearchAdapter, or the empty view. Clicking an item opens
 * ActivityResearchDetail with that item's id. All parts share their state through the single
 * ResearchHolder.
 */
package com.rensavia.rensavia.object.research.vote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityResearchDetail;
import com.rensavia.rensavia.domain.ItemResearch;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.network.RequestParams;
import app.ui.DeviceUtils;

import java.util.List;

public class ResearchController {
    class ResearchHolder {
        Context context;
        SharedPreferences preferences;
        ResearchView view;
        ListView listView;
        RelativeLayout emptyView;
        ResearchAdapter adapter;
        List<ItemResearch> items;
    }

    private ResearchHolder holder;
    private ResearchViewBuilder builder;
    /**
     * Runs only on success. A null or empty result hides the list and shows the empty view;
     * otherwise a new adapter is set over the freshly parsed items each time.
     */
    private RequestDispatcher.ResultListener responseCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String responseData, RequestManager requester) {
            ApiResponseParser parser = new ApiResponseParser(holder.context, requester);
            holder.items = parser.parseResearchList(responseData, holder.context.getString(R.string.api_research_list));
            if (holder.items == null || holder.items.size() == 0) {
                holder.listView.setVisibility(View.GONE);
                holder.emptyView.setVisibility(View.VISIBLE);
            } else {
                holder.adapter = new ResearchAdapter();
                holder.listView.setAdapter(holder.adapter);
                holder.listView.setVisibility(View.VISIBLE);
                holder.emptyView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * build must run before setupItemClick, because build creates holder.listView.
     */
    void init(Context context, ResearchView view) {
        holder = new ResearchHolder();
        holder.context = context;
        holder.preferences = AppApplication.preferences;
        holder.view = view;
        builder = new ResearchViewBuilder();
        builder.build(holder);

        setupItemClick();

        String memberToken = LearnerUtils.getMemberTokenOrLogin(holder.context);
        // An empty token means no request is sent, and both views stay hidden as the builder left
        // them.
        if (!"".equals(memberToken)) {
            requestList(memberToken);
        }

        // The loading dialog is shown with 1500 whether or not a request was sent.
        LearnerUtils.showLoadingDialog(holder.context, 1500);
    }

    /**
     * Sends the research-list request. The member fields are filled through one LearnerUtils
     * instance, the object is serialised to JSON and encrypted with the API id, and it is posted
     * with that same id as txid.
     */
    private void requestList(String memberToken) {
        RequestDispatcher requester = new RequestDispatcher(holder.context);
        String subApi = holder.context.getString(R.string.api_research_list);
        LearnerUtils util = new LearnerUtils();
        ItemResultMember item = new ItemResultMember();
        item.deviceToken = util.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = util.appendToBuffer(DeviceUtils.getDeviceId(holder.context));
        // This value goes through util between the device id and the member token but is not
        // stored in item. All four appendToBuffer calls run on the same util, in this order,
        // before computeChecksum.
        util.appendToBuffer("A");
        item.memberToken = util.appendToBuffer(memberToken);
        item.checksum = util.computeChecksum(subApi);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), subApi));
        params.add("txid", subApi);
        requester.setListener(responseCallback);
        requester.executeRequest(holder.context.getString(R.string.server_domain), params, false, false);
    }

    /**
     * Reads holder.items directly, and is attached only after that list has been set non-empty.
     */
    private class ResearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return holder.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null; the click listener indexes holder.items by position instead of using
            // getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemHolder;
            // Inflates the row and caches its three text views in the tag on first use; recycled
            // rows reuse that cached holder.
            if (convertView == null) {
                convertView = View.inflate(holder.context, R.layout.adapter_research_view, null);
                itemHolder = new ItemViewHolder();
                itemHolder.titleView = convertView.findViewById(R.id.adapter_research_view_title);
                itemHolder.contentView = convertView.findViewById(R.id.adapter_research_view_content);
                itemHolder.timeView = convertView.findViewById(R.id.adapter_research_view_time);

                // Content is cut to three lines with a trailing ellipsis.
                itemHolder.contentView.setMaxLines(3);
                itemHolder.contentView.setEllipsize(TextUtils.TruncateAt.END);

                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemViewHolder) convertView.getTag();
            }
            itemHolder.titleView.setText(holder.items.get(position).title);
            itemHolder.contentView.setText(holder.items.get(position).content);
            // releaseTime is shown as relative text via LearnerUtils.formatRelativeTime.
            itemHolder.timeView.setText(LearnerUtils.formatRelativeTime(holder.items.get(position).releaseTime));
            return convertView;
        }

        class ItemViewHolder {
            TextView titleView;
            TextView contentView;
            TextView timeView;
        }
    }

    private void setupItemClick() {
        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabling the list for 1500 and then re-enabling it keeps repeated taps from
                // opening several detail screens.
                holder.listView.setEnabled(false);
                Intent intent = new Intent(holder.context, ActivityResearchDetail.class);
                intent.putExtra("Research_Id", holder.items.get(position).id);
                holder.context.startActivity(intent);
                holder.listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.listView.setEnabled(true);
                    }
                }, 1500);
            }
        });
    }
}
