/*
 * Lists the tutorial topics declared in TutorialTopic and opens the chosen one's HTML page in
 * ActivityWeb. Each row's tag holds its topic. The shared click listener reads that tag to build
 * the title and a URL made of the tutorial_url string plus the topic's file name. The title back
 * button and the back key follow one rule: finish while the list is showing, otherwise show the
 * list again and empty the content area.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.title.TitleView;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.zcw.togglebutton.ToggleButton;

public class ActivityTutorial extends Activity {

    /**
     * Declaration order is the list order, since rows index values() by position; each topic pairs
     * a display title with a page file name appended to the tutorial base URL.
     */
    public enum TutorialTopic {
        DashBoardSystem("電池力與檢測儀", "learn_01.html"),
        RebotSystem("三隻機器人", "learn_02.html"),
        PoolSystem2("股池教學", "learn_03.html"),
        RebotLogSystem("機器人日誌", "learn_04.html"),
        RealityShowSystem("實境秀", "learn_05.html"),
        PoolFilter("漏斗股池選股", "learn_06.html"),
        IndustryAlias("產業別介紹", "learn_07.html"),
        KLine("K棒教學", "learn_08.html"),
        AvergeLine("均線教學", "learn_09.html"),
        KillbySelf("進出場操作教學", "learn_10.html");

        String title;
        String htmlFile;

        TutorialTopic(String title, String htmlFile) {
            this.title = title;
            this.htmlFile = htmlFile;
        }
    }

    private TitleView titleView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RelativeLayout contentLayout;
    private Context appContext;
    private SharedPreferences prefs;

    private class TutorialAdapter extends RecyclerView.Adapter {

        /**
         * All per-row setup happens once here, so binding only has to set the tag and title.
         */
        private class TutorialViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            ImageView iconView;
            TextView titleText;
            TextView versionText;
            ToggleButton toggleButton;

            public TutorialViewHolder(View view) {
                super(view);

                itemLayout = (LinearLayout) view;
                titleText = (TextView) itemLayout.findViewById(R.id.adapter_setting_text);
                iconView = (ImageView) itemLayout.findViewById(R.id.adapter_setting_icon);
                toggleButton = (ToggleButton) itemLayout.findViewById(R.id.adapter_setting_toggle);
                versionText = (TextView) itemLayout.findViewById(R.id.adapter_setting_version);

                // The icon is fixed at 20 dp. The toggle size scales with the stored font scale,
                // e.g. 1.5 gives 36 by 60 px, and a missing value gives 0; the toggle is hidden in
                // either case.
                iconView.getLayoutParams().width = DeviceUtils.dpToPx(20, appContext);
                iconView.getLayoutParams().height = DeviceUtils.dpToPx(20, appContext);
                toggleButton.getLayoutParams().height = (int) (prefs.getFloat(PreferenceKeys.fontScale, 0) * 24);
                toggleButton.getLayoutParams().width = (int) (prefs.getFloat(PreferenceKeys.fontScale, 0) * 40);
                toggleButton.setVisibility(View.GONE);
                versionText.setVisibility(View.GONE);
                itemLayout.setOnClickListener(itemClickListener);

                // A 1 px full-width divider is appended as the last child of each row.
                View line = new View(appContext);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                line.setBackgroundColor(Color.parseColor("#7F93AA"));
                itemLayout.addView(line, lineParams);

                iconView.setImageResource(R.mipmap.btn_selet_r);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TutorialViewHolder(View.inflate(appContext, R.layout.adapter_setting_item, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TutorialViewHolder tutorialViewHolder = (TutorialViewHolder) holder;
            // Position maps directly to an enum constant, which holds because getItemCount returns
            // the enum size.
            TutorialTopic topic = TutorialTopic.values()[position];

            // itemClickListener reads this tag, so it must be set on the same view the listener is
            // attached to.
            tutorialViewHolder.itemLayout.setTag(topic);
            tutorialViewHolder.titleText.setText(topic.title);
        }

        @Override
        public int getItemCount() {
            return TutorialTopic.values().length;
        }
    }

    /**
     * Created with 1500 as its ThrottledClickListener argument; the topic comes from the row tag
     * set in onBindViewHolder.
     */
    private ThrottledClickListener itemClickListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            TutorialTopic topic = (TutorialTopic) v.getTag();
            Intent intent = new Intent(appContext, ActivityWeb.class);
            intent.putExtra("title_string", topic.title);
            intent.putExtra("url_string", appContext.getString(R.string.tutorial_url) + topic.htmlFile);
            appContext.startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // appContext and prefs must be set before the adapter is created, because each view holder
        // reads both when it is built.
        appContext = this;
        prefs = AppApplication.preferences;

        titleView = (TitleView) findViewById(R.id.tutorial_title_view);
        recyclerView = (RecyclerView) findViewById(R.id.tutorial_recycler_view);

        titleView.setTitle("使用說明");
        titleView.setbackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    titleView.setTitle("使用說明");
                    recyclerView.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    contentLayout.removeAllViews();
                }
            }
        });

        recyclerView.setLayoutManager(new BaseLinearLayoutManager(appContext));

        contentLayout = (RelativeLayout) findViewById(R.id.tutorial_content_layout);
        contentLayout.setVisibility(View.GONE);

        adapter = new TutorialAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Applies the same back rule as the title button, and returns false for every key, including
     * back, so the event is not reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    titleView.setTitle("使用說明");
                    recyclerView.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    contentLayout.removeAllViews();
                }
                break;
        }

        return false;
    }
}
