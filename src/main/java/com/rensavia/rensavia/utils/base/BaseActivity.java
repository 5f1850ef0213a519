package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.rensavia.rensavia.utils.ScreenHelper;

import compat.kit.activity.ViewFinder;

/**
 * 基礎Activity（可放Fragment）：建立時備妥context、尺寸換算與偏好設定。
 */
public class BaseActivity extends FragmentActivity implements ViewFinder {

    public Context context;
    public ScreenHelper helper;
    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        helper = new ScreenHelper(this);
        preferences = helper.getPreferences();
    }
}
