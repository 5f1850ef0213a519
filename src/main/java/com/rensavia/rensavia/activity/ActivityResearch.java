/*
 * Shows a research screen with two tappable topic cards, each an image above a pink caption,
 * placed in researchLayout. onCreate sets the title and calls addTopicCards, which tags each card
 * with its index and attaches one shared click listener. The listener reads that tag back to
 * choose which screen to open.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.drawable.ScalingUtils;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import app.ui.prefs.PreferenceKeys;

public class ActivityResearch extends Activity {

    private Context context;
    private SharedPreferences prefs;

    private LinearLayout researchLayout;

    /**
     * Builds two cards with weight 1 each, so they split researchLayout equally. Index 0 uses
     * bg_rob_2 with the first caption, and index 1 uses bg_rob_1 with the second.
     * itemClickListener reads back the Integer index set as each card's tag.
     */
    private void addTopicCards() {
        for (int i = 0; i < 2; i++) {
            LinearLayout itemLayout = new LinearLayout(context);
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            itemLayoutParams.weight = 1;
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setTag(i);
            itemLayout.setOnClickListener(itemClickListener);
            researchLayout.addView(itemLayout, itemLayoutParams);
            SimpleDraweeView itemIcon = new SimpleDraweeView(context);
            LinearLayout.LayoutParams itemIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemIconParams.weight = 1;
            if (i == 0) {
                itemIcon.setBackgroundResource(R.mipmap.bg_rob_2);
            }
            if (i == 1) {
                itemIcon.setBackgroundResource(R.mipmap.bg_rob_1);
            }
            itemIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
            itemLayout.addView(itemIcon, itemIconParams);
            TextView itemTitle = new TextView(context);
            LinearLayout.LayoutParams itemTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Vertical padding is 10 × stored scale px; if no scale is stored it is 0.
            itemTitle.setPadding(0, (int)(10 * prefs.getFloat(PreferenceKeys.scaleKey, 0)), 0, (int)(10 * prefs.getFloat(PreferenceKeys.scaleKey, 0)));
            itemTitle.setBackgroundResource(R.color.pink);
            itemTitle.setGravity(Gravity.CENTER);
            itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            itemTitle.setTextColor(Color.WHITE);
            if (i == 0) {
                itemTitle.setText("查看熱門主題");
            }
            if (i == 1) {
                itemTitle.setText("看機器人的表現");
            }
            itemLayout.addView(itemTitle, itemTitleParams);
        }
    }

    private void initData() {
        // nothing to init in data
    }

    /**
     * The tag is the card's Integer index, so toString gives "0" or "1". Card 1 opens
     * ActivityResearchPage, and any other tag (in practice card 0) opens ActivityIndustry.
     */
    private View.OnClickListener itemClickListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            String tag = v.getTag().toString();
            Intent intent;
            if (tag.equals("1")) {
                intent = new Intent(context, ActivityResearchPage.class);
            } else {
                intent = new Intent(context, ActivityIndustry.class);
            }
            context.startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_research);
        context = this;
        // prefs must be set before addTopicCards, which reads the scale from it.
        prefs = AppApplication.preferences;
        TitleView titleView = (TitleView) findViewById(R.id.research_title_view);
        researchLayout = (LinearLayout) findViewById(R.id.research_layout);
        titleView.setTitle("研究");
        addTopicCards();
        initData();
    }

}
