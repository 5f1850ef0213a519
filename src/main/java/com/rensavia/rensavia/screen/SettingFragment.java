/*
 * Builds the settings screen. It inflates the layout, titles it, keeps the SettingView, and makes
 * the fan page text ask for confirmation before opening the page. Pausing clears app state and
 * then refreshes SettingView.
 */
package com.rensavia.rensavia.screen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.setting.SettingView;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseFragment;

import app.ui.DialogHelper;

public class SettingFragment extends BaseFragment {
    private SettingView settingView;

    public SettingFragment() {
    }

    public static androidx.fragment.app.Fragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_setting, container, false);
        // Gives the root view full width and height as RelativeLayout params.
        view.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

        TitleView titleView = (TitleView) view.findViewById(R.id.setting_title_view);
        titleView.setTitle("設定");
        // 調整 title
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);

        // Kept as a field so onPause can refresh it.
        settingView = (SettingView) view.findViewById(R.id.setting_setting_view);

        ((TextView) view.findViewById(R.id.setting_fb)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok),
                        new DialogHelper.ButtonCallback() {
                            @Override
                            public void onPressed(Dialog dialog) {
                                (new AnalyticsReporter(context)).sendEvent("click", "line", "LINE@", "");
                                LearnerUtils.openFacebookPage(context);
                                dialog.dismiss();
                            }
                        }, context.getString(R.string.alert_button_cancel), null, "是否前往「" + context.getString(R.string.app_name) + "粉絲專頁」 ?");
            }
        });

        (new AnalyticsReporter(context)).sendEvent("page", "setting", "設定", "");
        return view;
    }

    @Override
    public void onPause() {
        AppApplication.resetState(context);
        super.onPause();
        // Runs after the base pause, so SettingView is refreshed each time the screen is left.
        settingView.refresh();
    }

}
