/*
 * Extends the messaging service, so it handles messages the same way. On a new token it reads the
 * token through FirebaseInstanceId and logs only whether one exists, never its value.
 */
package com.rensavia.rensavia.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.rensavia.rensavia.AppApplication;

public class AppFirebaseInstanceIDService extends AppFirebaseMessagingService {

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences preferences = AppApplication.preferences;
	}
	@Override
	public void onNewToken(String token) {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("KF", "refreshedToken " + (refreshedToken != null ? "received" : "null"));
	}
}
