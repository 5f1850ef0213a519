package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.rensavia.rensavia.utils.ScreenHelper;

/**
 * 基礎Fragment：附加到Activity時備妥context、尺寸換算與偏好設定。
 */
public class BaseFragment extends Fragment {

    public Context context;
    public Context context2;
    public ScreenHelper helper;
    public ScreenHelper densityHelper;
    public SharedPreferences preferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.context2 = context;
        helper = new ScreenHelper(context);
        densityHelper = helper;
        preferences = helper.getPreferences();
    }
}
