package com.rensavia.rensavia.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.rensavia.rensavia.AppApplication;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences preferences = AppApplication.preferences;
	}
	@Override
	public void onTokenRefresh() {
		// Only logs whether a token arrived; the token itself is neither logged nor stored here.
		String refreshedToken = FirebaseInstanceId.getInstance().b();
		Log.d("KF", "refreshedToken " + (refreshedToken != null ? "received" : "null"));
	}
}
