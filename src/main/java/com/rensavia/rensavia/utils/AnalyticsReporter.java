/*
 * Builds one analytics event request from the given action, category, label and value, plus the
 * device, screen and account details read from the build fields and the shared preferences. It
 * then hands the request to a RequestDispatcher aimed at the URL in a string resource. Each call
 * to sendEvent creates its own dispatcher and parameter set, so no state carries between events
 * except the context.
 */
package com.rensavia.rensavia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.api.RequestDispatcher;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;
import app.network.RequestParams;

public class AnalyticsReporter {

	private Context context;

	public AnalyticsReporter(Context context) {
		this.context = context;
	}

	public void sendEvent(String action, String category, String label, String value) {
		RequestDispatcher dispatcher = new RequestDispatcher(context);
		SharedPreferences sharedPrefs = AppApplication.preferences;
		RequestParams params = new RequestParams();

		//request parameters
		params.add("uid", sharedPrefs.getString("member_account", ""));
		// "did" and "cid" both carry the same DeviceUtils device id.
		params.add("did", DeviceUtils.getDeviceId(context));
		params.add("dm", Build.BRAND);
		params.add("dn", Build.MODEL);
		params.add("ul", "zh-TW");
		params.add("up", "Android");
		params.add("uv", Build.VERSION.RELEASE);
		// The stored width and height floats are truncated to ints and joined with "X", so 1080.0
		// and 1920.0 give "1080X1920"; if a key was never written, that side is 0, as in "0X0".
		params.add("sr", (int)sharedPrefs.getFloat(PreferenceKeys.KEY_SCREEN_WIDTH, 0f) + "X" + (int)sharedPrefs.getFloat(PreferenceKeys.KEY_SCREEN_HEIGHT, 0f));
		params.add("cid", DeviceUtils.getDeviceId(context));
		params.add("ea", action);
		params.add("ec", category);
		params.add("el", label);
		params.add("ev", value);
		params.add("ip", new DeviceUtils().getLocalIpAddress());
		params.add("gender", "");
		params.add("dc", PreferenceKeys.isTablet(context) ? "Tablet" : "Smartphone");
		params.add("dl", context.getString(R.string.fridge_dl));
		params.add("dfcode", context.getString(R.string.dfcode));

		dispatcher.executeRequest(context.getString(R.string.fridge_url), params, false, true);
	}
}
