/*
 * Shows a fixed list of four entries, each an icon and a name, inside the view it is given. A tap
 * opens a dialog where the user picks one rate option, and that choice is posted to the server.
 * initialize fills a VoteState holder that VoteListBuilder, the adapter and the click listener all
 * read. After the tap, submitVote builds an encrypted request, and responseCallback shows the
 * server's message when the call succeeds.
 */
package com.rensavia.rensavia.object.vote;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultVote;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

public class VoteController {

	/**
	 * Shared holder. VoteListBuilder.setup creates list here, and the adapter and click handler
	 * read context, prefs and list from it.
	 */
	class VoteState {
        Context context;
        SharedPreferences prefs;
        VoteView view;

        ListView list;
        VoteAdapter adapter;
	}
    private VoteState state;

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize ++
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private VoteListBuilder listBuilder;
    void initialize(Context context, VoteView view) {
        state = new VoteState();
        state.context = context;
        state.prefs = AppApplication.preferences;
        state.view = view;

        // Order matters here. Only setup creates state.list and adds it to the view, so it must
        // run before setAdapter and setupItemClick, or those would hit a null list.
        listBuilder = new VoteListBuilder();
        listBuilder.setup(state);

        state.adapter = new VoteAdapter();
        state.list.setAdapter(state.adapter);

        setupItemClick();
    }

    /**
     * icons and names are both read by row position, so the two arrays must keep the same order.
     * getCount follows names, so icons must be at least as long.
     */
    private int[] icons = {R.mipmap.ico_b_peo_1, R.mipmap.ico_b_peo_2, R.mipmap.ico_b_peo_3, R.mipmap.ico_b_peo_4};
    private String[] names = {"快手傑克", "衝浪高手", "九尾妖狐", "獨孤求勝"};
    private class VoteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(state.context, R.layout.adapter_vote_view, null);
                holder = new ViewHolder();

                holder.header = (ImageView) convertView.findViewById(R.id.adapter_vote_view_header);
                holder.name = (TextView) convertView.findViewById(R.id.adapter_vote_view_name);
                holder.check = (LinearLayout) convertView.findViewById(R.id.adapter_vote_view_check);

                holder.check.setVisibility(View.GONE);

                // The icon side is 60 times the stored DISPLAY_SCALE preference, truncated to int.
                // A scale of 1.5 gives 90 px; a missing preference gives the default 0, which
                // collapses the icon to 0 x 0.
                holder.header.getLayoutParams().width = (int) (60 * state.prefs.getFloat(PreferenceKeys.DISPLAY_SCALE, 0));
                holder.header.getLayoutParams().height = (int) (60 * state.prefs.getFloat(PreferenceKeys.DISPLAY_SCALE, 0));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Icon and name are set on every call, including reused rows, so a recycled view never
            // keeps the previous row's content.
            holder.header.setBackgroundResource(icons[position]);
            holder.name.setText(names[position]);

            return convertView;
        }

        class ViewHolder {
            ImageView header;

            TextView name;

            LinearLayout check;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize --
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// internal ++
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setupItemClick() {
        state.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                VoteAdapter.ViewHolder holder = (VoteAdapter.ViewHolder) view.getTag();

                new DialogHelper().showList(state.context,
                        state.context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                            @Override
                            public void onPressed(Dialog dialog) {

                                // values
                                String[] alertValues = "1%~3%,2%~5%,5%~7%,7%~9%,9%以上".split(",");

                                LinearLayout voteLayout = (LinearLayout) dialog.findViewById(R.id.vote_alert_vote_layout);
                                int index = -1;
                                // A true tag marks the chosen option (every row has a Boolean tag).
                                // If several are chosen, the last one wins, and index is its child position.
                                for (int i=0;i<voteLayout.getChildCount();i++) {
                                    if (Boolean.TRUE.equals(voteLayout.getChildAt(i).getTag())) {
                                        index = i;
                                    }
                                }

                                // With nothing picked, a prompt is shown and the method returns
                                // before dismiss, so the option dialog stays open for another try.
                                if (index < 0) {
                                    new DialogHelper().showConfirm(state.context,
                                            state.context.getString(R.string.alert_button_ok), null, null, null,
                                            "請選擇預測報酬率 !");
                                    return;
                                }

                                // Only a non-empty token leads to a submission, but the dialog is
                                // dismissed either way. position is the tapped row and index the
                                // chosen option, so the second row with the third option sends 1
                                // and 2.
                                String memberToken = LearnerUtils.getMemberTokenOrLogin(state.context);
                                if (!"".equals(memberToken)) {
                                    submitVote(memberToken, position, index);
                                }

                                dialog.dismiss();
                            }
                        }, state.context.getString(R.string.alert_button_cancel), null,
                        "選擇預測報酬率", "1%~3%,2%~5%,5%~7%,7%~9%,9%以上", 0);
            }
        });
    }

    /**
     * Packs the row and option as strings with the member, Firebase and device ids, turns them
     * into JSON with Gson, and encrypts it with encryptAes keyed by the api_vote transaction id.
     * The request is then posted with that id as txid.
     */
    private void submitVote(String memberToken, int rebotType, int rate) {
        RequestDispatcher dispatcher = new RequestDispatcher(state.context);
        String tid = state.context.getString(R.string.api_vote);

        LearnerUtils utils = new LearnerUtils();

        // Each value passes through the same utils instance in this order, and the result of
        // appendToBuffer is what gets stored. "A" and then computeChecksum(tid) follow, so adding
        // or reordering a field changes what the instance has seen when the checksum is taken.
        ItemResultVote voteData = new ItemResultVote();
        voteData.rebotType = utils.appendToBuffer("" + rebotType);
        voteData.rate = utils.appendToBuffer("" + rate);
        voteData.memberToken = utils.appendToBuffer(memberToken);
        voteData.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        voteData.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(state.context));
        utils.appendToBuffer("A");
        voteData.checksum = utils.computeChecksum(tid);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(voteData), tid));
        params.add("txid", tid);

        dispatcher.setListener(responseCallback);
        dispatcher.executeRequest(state.context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * Only the success path is handled. checkStatus checks the raw response against the api_vote
     * id, and only if it passes is the parser's cached message shown.
     */
    private RequestDispatcher.ResultListener responseCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String rawResponse, RequestManager manager) {

            ApiResponseParser parser = new ApiResponseParser(state.context, manager);
            if (parser.checkStatus(rawResponse, state.context.getString(R.string.api_vote))) {
                new DialogHelper().showConfirm(state.context,
                        state.context.getString(R.string.alert_button_ok), null, null, null,
                        parser.getCached("message"));
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// internal --
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
