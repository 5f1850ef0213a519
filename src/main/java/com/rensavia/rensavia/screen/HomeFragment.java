/*
 * Home screen fragment. On view creation it may ask once, through a confirm dialog, whether to
 * turn on fingerprint login, then adds buttons built from labels that open other activities. Only
 * the first label becomes a button, so ActivityShow is the only activity reachable from this
 * screen. Sizes come from a scale factor in preferences. context must be set in onAttach and
 * preferences by AppApplication before onCreateView.
 */
package com.rensavia.rensavia.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityResearch;
import com.rensavia.rensavia.activity.ActivityShow;
import com.rensavia.rensavia.utils.base.BaseFragment;

import app.ui.prefs.PreferenceKeys;

public class HomeFragment extends BaseFragment  {



    /**
     * Each label is both a button's text and the key the click listener compares against, so
     * editing a string here changes both the display and the dispatch.
     */
    private String[] labels = {"實境秀", "產業看盤"};
    private LinearLayout buttonLayout;


    private void addButtons(View view, String[] labels) {

        // A fresh layout is inflated on every onCreateView, so each call adds the buttons to an
        // empty container.
        buttonLayout = view.findViewById(R.id.home_btn_layout);
        // All sizes scale from the float stored under PreferenceKeys.SCALE. If it is absent, the default 0 makes
        // padding, width, height and margin 0. For example, 2.0 gives 160 padding, a 220 by 180
        // button and a 20 margin, all in pixels.
        buttonLayout.setPadding(0, (int)(preferences.getFloat(PreferenceKeys.SCALE, 0.0F) * 80.0F), 0, 0);

        // 只顯示第一個按鈕
        for (int i = 0; i < 1; i++) {
            TextView button = new TextView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int)(preferences.getFloat(PreferenceKeys.SCALE, 0.0F) * 110.0F),
                    (int)(preferences.getFloat(PreferenceKeys.SCALE, 0.0F) * 90.0F));
            layoutParams.setMargins(0, 0, 0, (int)(preferences.getFloat(PreferenceKeys.SCALE, 0.0F) * 10.0F));
            // ARGB colour: alpha 0x75 (117 of 255, about 46 percent opaque) over 00C1F5.
            button.setBackgroundColor(Color.parseColor("#7500C1F5"));
            button.setGravity(Gravity.CENTER);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            button.setTextColor(Color.WHITE);
            button.setText((labels[i]));
            button.setOnClickListener(clickListener);

            buttonLayout.addView(button, layoutParams);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) { // 處理所有按鈕tap

            // Dispatch goes by the clicked TextView's text, not its id, so only a view whose text
            // equals a label starts an activity.
            String label = ((TextView)view).getText().toString();

            if(labels[0].equals(label)){  // 實境秀
                Intent intent = new Intent(context, ActivityShow.class);
                startActivity(intent);
            }

            if(labels[1].equals(label)){  // 產業看盤

                Intent intent = new Intent(context, ActivityResearch.class);
                startActivity(intent);
            }


        }
    };

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences = AppApplication.preferences;
        View view = inflater.inflate(R.layout.activity_home, container, false);





        //確認是否有指紋功能，決定是否詢問開啟指紋登入
            try {
                // The prompt shows only on API 23 or later with fingerprint hardware. It also
                // needs is_member_login to be true (the default when absent) and no answer yet
                // stored under figner_print_enable.
                if(Build.VERSION.SDK_INT >= 23) {
                    androidx.core.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context);    //獲取指紋裝置
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                        if(preferences.getBoolean("is_member_login", true) && preferences.getString("figner_print_enable", "").equals("")) {
                            new app.ui.DialogHelper().showConfirm(context, "開啟",new app.ui.DialogHelper.ButtonCallback() {
                                        @Override
                                        public void onPressed(Dialog dialog) {
                                            // Both buttons store a non-empty answer, so the check
                                            // above suppresses the prompt on later views. commit
                                            // writes synchronously before the dialog closes.
                                            preferences.edit().putString("figner_print_enable", "True").commit();
                                            dialog.cancel();
                                        }
                                    }, "關閉", new app.ui.DialogHelper.ButtonCallback() {
                                        @Override
                                        public void onPressed(Dialog dialog) {
                                            preferences.edit().putString("figner_print_enable", "False").commit();
                                            dialog.cancel();
                                        }
                                    }, "是否開啟指紋登入功能 ?"
                            );
                        }
                    }
                }
            }catch(Exception ex) {  }

            addButtons(view, labels);   // 將按鈕加到畫面上


        return view;
    }

    @Override
    public void onPause() {
        // resetState runs before super.onPause.
        AppApplication.resetState(context);
        super.onPause();
    }



}
