/*
 * Shows a plan-selection screen: onCreate adds a robot image and then one rounded text button per
 * entry of the xflash_item string array to xflash_layout. The renewal entry is skipped unless the
 * stored member_status is "1". Every button shares one click listener, which branches on the
 * button's visible text. The two member entries open ActivityXFlashWeb with the xflash URL and
 * check_login set, and the renewal one also sets is_renewal. The two zone entries open
 * ActivityXFlashCode, where a code is entered. All sizes are fixed design values multiplied by the
 * SCREEN_SCALE float read from AppApplication.preferences.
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
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;

import app.ui.prefs.PreferenceKeys;

public class ActivityXFlash extends Activity {

    private Context context;
    private LinearLayout itemLayout;
    private SharedPreferences preferences;

    /**
     * Dispatch goes by the displayed text, so the entries of the xflash_item array must match
     * these case labels exactly. Text that matches no case does nothing.
     */
    private ThrottledClickListener itemClickListener = new ThrottledClickListener(0){

        @Override
        public void onDebouncedClick(View v) {
            Intent intent;
            // The cast holds because createItemView is the only place this listener is attached,
            // and it always attaches it to a TextView.
            String text = ((TextView) v).getText().toString();
            switch (text) {
                case "一般會員":
                    intent = new Intent(context, ActivityXFlashWeb.class);
                    intent.putExtra("url_string", context.getString(R.string.xflash_url));
                    intent.putExtra("check_login", true);
                    break;
                case "App續訂":
                    intent = new Intent(context, ActivityXFlashWeb.class);
                    intent.putExtra("url_string", context.getString(R.string.xflash_url));
                    intent.putExtra("check_login", true);
                    intent.putExtra("is_renewal", true);
                    break;
                // Both zone labels fall through to the same code-entry screen. The early return
                // skips the shared startActivity at the end, since intent was never assigned on
                // this path.
                case "鉅亨專區":
                case "券商專區":
                    Intent i = new Intent(context, ActivityXFlashCode.class);
                    context.startActivity(i);
                    return;
                // Unknown text returns here, so the shared startActivity below is only reached
                // with an assigned intent.
                default:
                    return;
            }
            context.startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xflash);

        context = this;
        preferences = AppApplication.preferences;

        TitleView titleBar = (TitleView) findViewById(R.id.xflash_title_view);
        titleBar.setTitle("選擇方案");

        itemLayout = (LinearLayout) findViewById(R.id.xflash_layout);
        // Sets 35 scaled units of horizontal padding, e.g. 70 px at scale 2.0. If SCREEN_SCALE was
        // never stored, the default of 0 makes this padding, and every scaled size below, zero.
        itemLayout.setPadding((int) (35 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), 0, (int) (35 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), 0);

        SimpleDraweeView robot = new SimpleDraweeView(context);
        // The image size is 100 by 178 scaled units; at scale 1.5 that is 150 by 267 px, with a
        // 26-unit gap below it.
        LinearLayout.LayoutParams robotParams = new LinearLayout.LayoutParams((int)(100 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), (int)(178 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
        robotParams.setMargins(0, 0, 0, (int) (26 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
        robot.setImageResource(R.mipmap.ico_select_robot);
        itemLayout.addView(robot, robotParams);

        String[] items = context.getResources().getStringArray(R.array.xflash_item);

        for(String item : items) {

            // 續訂項目只在 member_status 為 1 時顯示
            if("App續訂".equals(item)) {
                // member_status defaults to "", so a missing status hides the renewal entry
                // exactly like any value other than "1".
                if(!"1".equals(preferences.getString("member_status", "")))
                    continue;
            }

            // Buttons appear below the robot in the same order as the string array.
            itemLayout.addView(createItemView(item));
        }
    }

    private TextView createItemView(String string)
    {
        TextView itemTextView = new TextView(context);
        // The values -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each button
        // spans the padded layout.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
        itemParams.setMargins(0, (int) (9 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), 0, 0);
        itemTextView.setPadding(0, (int) (12 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), 0, (int) (12 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
        itemTextView.setBackgroundResource(R.drawable.bg_round_black);
        itemTextView.setGravity(Gravity.CENTER);
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        itemTextView.setTextColor(Color.WHITE);
        itemTextView.setText(string);
        itemTextView.setOnClickListener(itemClickListener);
        itemTextView.setLayoutParams(itemParams);

        return itemTextView;
    }
}
