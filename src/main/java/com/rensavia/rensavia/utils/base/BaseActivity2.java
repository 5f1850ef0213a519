/*
 * Base Activity that locks portrait orientation, keeps the screen on, pins font scaling and
 * carries five page parameters (id, name, data, category, url) across launches and recreation.
 * onCreate reads them from the launching Intent or saved state through getStringParam, and
 * onSaveInstanceState writes the same keys back, so the two key lists must stay in step. It also
 * sets up the shared context, ScreenHelper and preferences fields. It turns permission denials for
 * request code 2000 into a dialog that points to the app's settings page.
 */
package com.rensavia.rensavia.utils.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ScreenHelper;

import app.ui.DialogHelper;

/**
 * 基礎Activity：固定直向、保持螢幕常亮，並保存跳轉頁參數。
 */
public class BaseActivity2 extends Activity {

    /**
     * 跳轉頁參數
     */
    public String pageId;
    public String pageName;
    public String pageData;
    public String pageCategory;
    public String pageUrl;

    /**
     * Set to this Activity in onCreate; null before then.
     */
    public Context context;
    protected ScreenHelper helper;
    /**
     * Alias of helper; both fields name the same ScreenHelper instance.
     */
    public ScreenHelper screenUtils;
    protected SharedPreferences prefs;
    /**
     * Returns the Intent extra (null when that extra is absent) when an intent is given, else the
     * saved Bundle value; an empty key, or no intent and no Bundle, yields an empty string.
     */
    private String getStringParam(String key, Intent intent, Bundle savedInstanceState){
        if (!LearnerUtils.isEmptyValue(key)) {
            if (intent != null) {
                return this.getIntent().getStringExtra(key);
            } else if (savedInstanceState != null) {
                return savedInstanceState.getString(key);
            }
        }
        return "";
    }
    @Override
    public Resources getResources() {
        final Resources res = super.getResources();
        final Configuration conf = res.getConfiguration();
        // Forcing fontScale to 1.0 makes text ignore the user's system font size setting.
        conf.fontScale = 1.0f;
        if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            final DisplayMetrics metrics = res.getDisplayMetrics();
            // Large and bigger screens get a density derived from width: 1600 px wide gives (1600
            // / 320) * 100 = 500 dpi.
            conf.densityDpi = (int) ((metrics.widthPixels / 320.0f) * 100);
        }
        // Reapplied on every getResources call rather than once.
        res.updateConfiguration(conf, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        helper = new ScreenHelper(this);
        screenUtils = helper;
        prefs = helper.getPreferences();

        // These keys must match those written in onSaveInstanceState.
        pageId = getStringParam("page_id", getIntent(), savedInstanceState);
        pageName = getStringParam("page_name", getIntent(), savedInstanceState);
        pageData = getStringParam("page_data", getIntent(), savedInstanceState);
        pageCategory = getStringParam("page_category", getIntent(), savedInstanceState);
        pageUrl = getStringParam("page_url", getIntent(), savedInstanceState);
    }

    // 權限被拒時，提示前往應用程式設定頁開啟
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2000: {
                String permStatus = "";
                // Collects each denied permission name, one per line; granted ones are skipped.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permStatus += permissions[i] + "\n";
                    }
                }
                if (!"".equals(permStatus)) {
                    // Strips the platform prefix, so "android.permission.CAMERA" shows as
                    // "CAMERA".
                    final String status = permStatus.replaceAll("android.permission.", "");
                    final DialogHelper dialogHelper = new DialogHelper();
                    // OK dismisses the dialog and opens this app's system details page, where the
                    // permissions can be granted; cancel passes no callback.
                    dialogHelper.showConfirm(context,
                            context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                                @Override
                                public void onPressed(Dialog dialog) {
                                    dialog.dismiss();
                                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                            , Uri.parse("package:" + getPackageName())));
                                }
                            },
                            context.getString(R.string.alert_button_cancel), null,
                            "是否前往開啟權限？\n\n未開啟以下權限： \n" + status);
                }
                break;
            }
        }
    }

    /**
     * 將頁面參數儲存下來
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The same five keys that onCreate reads back when the Activity is recreated.
        savedInstanceState.putString("page_id", pageId);
        savedInstanceState.putString("page_name", pageName);
        savedInstanceState.putString("page_data", pageData);
        savedInstanceState.putString("page_category", pageCategory);
        savedInstanceState.putString("page_url", pageUrl);
    }
}
