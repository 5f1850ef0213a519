/*
 * Fetches vote tallies for this week or the previous week and shows them as a list of colored bars
 * with percentages. onCreate sets up the list and the week toggle and requests this week's results
 * when a member token is available. Each toggle tap restyles the two week labels and requests
 * again. The response becomes a mixed list: ItemResultVote entries are bar rows and any other
 * entry is an image row. The vote sum is computed before the adapter, created on the first
 * response and refreshed later, reads items and totalVotes.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultVote;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.StaticTables;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DeviceUtils;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityVoteResult extends Activity {

    // ---------- Variables ----------

    private Context context;
    private SharedPreferences prefs;

    private TextView previousWeekText;
    private TextView thisWeekText;
    private RecyclerView resultList;

    /**
     * Parsed rows shared with the adapter; the list is replaced as a whole on each response.
     */
    private List<Object> items;
    /**
     * Bar colors are picked by row position and cycle every six rows.
     */
    private String[] barColors = {"#000000", "#FFFFA6A9", "#FF51B5EE", "#FF02C5C4", "#FF76C741", "#FFE99213"};
    /**
     * Sum of the total field over all ItemResultVote rows, recomputed on each response; it is the
     * divisor for each row's percentage and bar width.
     */
    private int totalVotes;

    private VoteResultAdapter adapter;

    // ---------- System ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_result);

        context = this;
        prefs = AppApplication.preferences;

        TitleView titleView = (TitleView) findViewById(R.id.vote_result_title_view);
        previousWeekText = (TextView) findViewById(R.id.vote_result_txt_previous_week);
        thisWeekText = (TextView) findViewById(R.id.vote_result_txt_this_week);

        resultList = (RecyclerView) findViewById(R.id.vote_result_recycler_view);
        resultList.setLayoutManager(new BaseLinearLayoutManager(context));
        // Horizontal padding only, 10dp on each side.
        resultList.setPadding(
                DeviceUtils.dpToPx(10, context),
                0,
                DeviceUtils.dpToPx(10, context),
                0);

        titleView.setTitle(context.getString(R.string.vote_result_page));

        // 本周投票结果
        String token = LearnerUtils.getMemberTokenOrLogin(context);
        // An empty token means no request is sent.
        if (!"".equals(token)) {
            // Time state "1" asks for this week and "0" for the previous week, matching the toggle
            // below.
            submitVote(token, "1");
        }

        // 前周/本周按钮
        setupToggle();
    }

    // ---------- Functions ----------

    private void submitVote(String token, String timeState) {
        // Builds an ItemResultVote whose fields are appended to a LearnerUtils buffer in order and
        // then checksummed with the transaction id. The JSON is AES-encrypted with that id and
        // posted with the id as txid. Reordering the appends changes the checksum.
        RequestDispatcher rd = new RequestDispatcher(context);

        String txVote = context.getString(R.string.api_vote_result);

        LearnerUtils tools = new LearnerUtils();
        ItemResultVote vr = new ItemResultVote();
        vr.type = tools.appendToBuffer(timeState);
        vr.deviceToken = tools.appendToBuffer(LearnerUtils.getFirebaseToken());
        vr.deviceUUID = tools.appendToBuffer(DeviceUtils.getDeviceId(context));
        // Appended only to the buffer, not stored in any field, so the checksum covers it as well.
        tools.appendToBuffer("A");
        vr.checksum = tools.computeChecksum(txVote);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(vr), txVote));
        params.add("txid", txVote);

        rd.setListener(voteCallback);
        // The response is handled by voteCallback.
        rd.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    private RequestDispatcher.ResultListener voteCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String response, RequestManager rm) {
            ApiResponseParser parser = new ApiResponseParser(context, rm);
            items = parser.parseVotes(response, context.getString(R.string.api_vote_result));
            // A null parse result becomes an empty list, so the adapter shows zero rows.
            if (items == null) {
                items = new ArrayList<>();
            }
            // Example: totals "30" and "70" give totalVotes 100, and non-vote rows add nothing.
            totalVotes = 0;
            if (items.size() > 0) {
                for (Object o : items) {
                    if (o instanceof ItemResultVote) {
                        totalVotes += Integer.valueOf(((ItemResultVote) o).total);
                    }
                }
            }

            // The adapter reads the items and totalVotes fields on each bind, so later responses
            // only need to notify it.
            if (adapter == null) {
                adapter = new VoteResultAdapter();
                resultList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private void setupToggle() {
        // One listener serves both labels and tells them apart by their text. "本周" (this week)
        // highlights the this-week label and requests state "1"; any other text highlights
        // previous-week and requests "0".
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = ((TextView) v).getText().toString();

                if ("本周".equals(buttonText)) {
                    previousWeekText.setTextColor(Color.WHITE);
                    thisWeekText.setTextColor(ContextCompat.getColor(context, R.color.bg_page));
                    // Resource id 0 clears the background.
                    previousWeekText.setBackgroundResource(0);
                    thisWeekText.setBackgroundResource(R.drawable.bg_frame_white_left);
                } else {
                    previousWeekText.setTextColor(ContextCompat.getColor(context, R.color.bg_page));
                    thisWeekText.setTextColor(Color.WHITE);
                    previousWeekText.setBackgroundResource(R.drawable.bg_frame_white_right);
                    thisWeekText.setBackgroundResource(0);
                }

                String token = LearnerUtils.getMemberTokenOrLogin(context);
                if (!"".equals(token)) {
                    String timeState = "";
                    if ("本周".equals(buttonText)) {
                        timeState = "1";
                    } else {
                        timeState = "0";
                    }

                    submitVote(token, timeState);
                }
            }
        };

        previousWeekText.setOnClickListener(l);
        thisWeekText.setOnClickListener(l);
    }

    // ==================== 我是一條華麗的分隔線哦 ====================

    private class VoteResultAdapter extends RecyclerView.Adapter {

        // ---------- Variables ----------

        private int aiViewType = 1;
        /**
         * Rows holding an ItemResultVote use voteViewType; all other rows use aiViewType.
         */
        private int voteViewType = 2;

        /**
         * Sizes derive from the stored screen density: 3dp spacing, and rows of 70dp plus twice
         * the spacing. At density 2, barSpacing is 6 and itemSize is 140 + 12 = 152px; a missing
         * density gives 0 for both.
         */
        private int barSpacing = (int) (prefs.getFloat(PreferenceKeys.density, 0f) * 3);
        private int itemSize = (int) (prefs.getFloat(PreferenceKeys.density, 0f) * 70) + barSpacing * 2;

        /**
         * Groups thousands, so 1234567 shows as 1,234,567.
         */
        DecimalFormat numberFormat = new DecimalFormat("###,###,###");

        /**
         * The longest possible bar, drawn when one row holds all votes: the stored screen width
         * minus 40dp.
         */
        int maxBarWidth =
                (int) (prefs.getFloat(PreferenceKeys.screenWidth, 0f) -
                        DeviceUtils.dpToPx(40, context));

        // ---------- System ----------

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof ItemResultVote) {
                return voteViewType;
            } else {
                return aiViewType;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof AiResultHolder) {
                AiResultHolder holder = (AiResultHolder) viewHolder;

                float offset = DeviceUtils.dpToPx(5, context);
                holder.root.setTranslationY(-DeviceUtils.dpToPx(position - offset, context));

                // A non-vote item's string form is an integer index into StaticTables.peoNameById;
                // the key at that index is the image resource and the value is the label.
                int id = Integer.valueOf(items.get(position).toString());

                holder.aiImage.setImageResource(StaticTables.peoNameById.keyAt(id));
                holder.aiText.setText(StaticTables.peoNameById.valueAt(id) + "");
            } else {
                VoteResultHolder holder = (VoteResultHolder) viewHolder;

                // Shifted up by position dp, so row 3 moves 3dp up, and gaps shrink further down
                // the list.
                holder.root.setTranslationY(-DeviceUtils.dpToPx(position, context));

                ItemResultVote vote = (ItemResultVote) items.get(position);

                // With no votes the share shows as 0%. Otherwise integer division truncates, so
                // 333 of 1000 votes shows "33%/333票".
                if (totalVotes == 0) {
                    holder.totalText.setText("" + totalVotes + "%/" + numberFormat.format(Integer.valueOf(vote.total)) + "票");
                } else {
                    int percent = (Integer.valueOf(vote.total) * 100) / totalVotes;
                    holder.totalText.setText("" + percent + "%/" + numberFormat.format(Integer.valueOf(vote.total)) + "票");
                }

                holder.rateText.setText(vote.rate);
                // The color cycles by position: row 7 uses barColors[7 % 6], which is index 1.
                holder.percentBar.setBackgroundColor(Color.parseColor(barColors[position % barColors.length]));
                // Width is the row's share of maxBarWidth computed in float; 250 of 1000 votes
                // over a 1000px maximum gives 250px, and requestLayout applies it.
                holder.percentBar.getLayoutParams().width =
                        (int) ((Float.valueOf(vote.total) / totalVotes) * maxBarWidth);
                holder.percentBar.requestLayout();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == voteViewType) {
                // Views are inflated without a parent, with the layout chosen by view type.
                return new VoteResultHolder(View.inflate(context, R.layout.adapter_vote_result_item, null));
            } else {
                return new AiResultHolder(View.inflate(context, R.layout.adapter_vote_result_item_ai, null));
            }
        }

        // ==================== 我是一條華麗的分隔線哦 ====================

        class VoteResultHolder extends RecyclerView.ViewHolder {

            View root;
            TextView totalText;
            TextView rateText;
            View percentBar;

            public VoteResultHolder(View itemView) {
                super(itemView);
                root = itemView;
                rateText = (TextView) itemView.findViewById(R.id.adapter_vote_result_txt_rate);
                totalText = (TextView) itemView.findViewById(R.id.adapter_vote_result_txt_total);
                percentBar = itemView.findViewById(R.id.adapter_vote_result_percent_view);
                // The bar is a third of the row size tall.
                percentBar.getLayoutParams().height = itemSize / 3;
            }
        }

        class AiResultHolder extends RecyclerView.ViewHolder {

            View root;
            ImageView aiImage;
            TextView aiText;
            RelativeLayout frameLayout;

            public AiResultHolder(View itemView) {
                super(itemView);
                root = itemView;
                frameLayout = itemView.findViewById(R.id.adapter_vote_result_item_ai_frame_layout);
                aiText = itemView.findViewById(R.id.adapter_vote_result_item_ai_txt_ai);
                aiImage = itemView.findViewById(R.id.adapter_vote_result_item_ai_img_ai);
                // The image is an itemSize square with itemSize/20 padding on each side, so 152px
                // gives 7px padding.
                aiImage.getLayoutParams().width = itemSize;
                aiImage.getLayoutParams().height = itemSize;

                ((RelativeLayout.LayoutParams) frameLayout.getLayoutParams())
                        .setMargins(
                                0,
                                DeviceUtils.dpToPx(10, context) + itemSize / 2,
                                0,
                                0);

                aiImage.setPadding(
                        itemSize / 20,
                        itemSize / 20,
                        itemSize / 20,
                        itemSize / 20);

                // The frame is 18dp taller than the image, and its top margin above is 10dp plus
                // half of itemSize.
                frameLayout.getLayoutParams().height = itemSize + DeviceUtils.dpToPx(18, context);
            }
        }
    }
}
