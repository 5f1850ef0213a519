/*
 * Receives Firebase pushes and turns each one into either an in-app confirm dialog or a system
 * notification. onMessageReceived passes the data payload, then the notification payload, to
 * showNotification. showNotification reads content and type from a JSON message and tries
 * showInAppAlert. If no dialog is shown, it posts a notification whose tap broadcasts the type to
 * HandlerReceiver. launchPushTarget then picks the activity to open from the type and the current
 * task; the in-app dialog's OK button also leads there.
 */
package com.rensavia.rensavia.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityLoading;
import com.rensavia.rensavia.activity.ActivityVideo;
import com.rensavia.rensavia.domain.ItemPush;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
	private String channelId = "default";
	private void showNotification(String from, String title, String message) {
		int type = 0;
		String content = "";
		// The message is parsed as JSON for content and type. If parsing throws, type keeps
		// whatever was read before the failure, 0 if nothing was.
		try {
			ItemPush.ItemData target = new Gson().fromJson(message, ItemPush.ItemData.class);
			if(target!=null) {
				content = target.content;
				type = Integer.valueOf(target.type);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		if (!"".equals(content))
			message = content;
		if(showInAppAlert(type,message))
			return;//app內彈跳式對話框取代
		Intent intent = new Intent("com.maybe.length.required.5");
		intent.putExtra("push_type", type);
		// The explicit component routes the broadcast to HandlerReceiver regardless of its action
		// string.
		intent.setComponent(new ComponentName(AppFirebaseMessagingService.this, AppFirebaseMessagingService.HandlerReceiver.class));
		// The request code is the type, combined with FLAG_UPDATE_CURRENT. Notifications of the
		// same type therefore share one PendingIntent, while those of different types get separate
		// ones.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification notification = null;
		// Sound and priority are set only on the pre-O builder; from O on, the channel's
		// importance governs them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// Android 8.0,使用Notification.Builder
			notification = new Notification.Builder(this,channelId).setColor(Color.parseColor("#00c1f5")).setSmallIcon(R.mipmap.ico_push).setContentTitle(title).setContentText(message).setAutoCancel(true).setLargeIcon(bitmap).setContentIntent(pendingIntent).build();
		} else {// 非Android 8.0,使用NotificationCompat.Builder
			NotificationCompat.Builder builder = new NotificationCompat.Builder(AppFirebaseMessagingService.this);
			builder.setColor(Color.parseColor("#00c1f5")).setSmallIcon(R.mipmap.ico_push).setContentTitle(title).setContentText(message).setAutoCancel(true).setLargeIcon(bitmap)// 大圖示
					.setSound(uri).setPriority(4)
					.setContentIntent(pendingIntent);// 跳轉意圖
			notification = builder.build();
		}
		if (notification != null) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = null;
				// Creating a channel with an id that already exists does not add a second one, so
				// it may be done before every notify.
				notificationChannel = new NotificationChannel(channelId, "推播通知", NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription("Channel description");
				notificationManager.createNotificationChannel(notificationChannel);
			}
			// The id is the current time cut to an int, so each notification gets a fresh id and
			// earlier ones are not replaced.
			notificationManager.notify((int) System.currentTimeMillis(), notification);
		}
	}

	public static void launchPushTarget(Context context, int type) {
		Intent intent = null;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// An empty task list throws here and falls to the catch, which opens the loading
			// screen.
			ActivityManager.RunningTaskInfo currentTaskInfo = (ActivityManager.RunningTaskInfo) am.getRunningTasks(1).get(0);
			ComponentName baseActivity = currentTaskInfo.baseActivity;
			ComponentName topActivity = currentTaskInfo.topActivity;
			// Example: with the home page at the base of the task, types 1 to 3 reopen it with
			// that type and 4 opens the video activity. Any other type, say 7 or 0, reopens it
			// with type 1.
			if (baseActivity.getClassName().contains(ActivityHomePage.class.getSimpleName())) {
				if (type > 0 && type < 4) {
					if (topActivity.getClassName().contains(ActivityHomePage.class.getSimpleName())) {
						intent = new Intent(context, ActivityHomePage.class);
					} else {
						intent = new Intent(context, ActivityHomePage.class);
					}
					intent.putExtra("push_type", type);
				} else if (type == 4) {
					intent = new Intent(context, ActivityVideo.class);
				} else {
					intent = new Intent(context, ActivityHomePage.class);
					intent.putExtra("push_type", 1);
				}
			} else {
				intent = new Intent(context, ActivityLoading.class);
				// setFlags replaces any flags, and NEW_TASK is added below. CLEAR_TASK only takes
				// effect together with NEW_TASK, so this restarts the app from the loading screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("push_type", type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			intent = new Intent(context, ActivityLoading.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("push_type", type);
		}

		// NEW_TASK is also required because the context can be a broadcast receiver's rather than
		// an Activity's.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static class HandlerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which launchPushTarget routes like any other unlisted
			// type.
			int type = intent.getIntExtra("push_type", 0);
			launchPushTarget(context, type);
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Each payload is handled separately, so a message carrying both yields two alerts. A data
		// message without a title uses the app name instead.
		if (remoteMessage.getData().size() > 0) {
			String title = remoteMessage.getData().get("title");
			String message = remoteMessage.getData().get("message");
			if (title != null && !"".equals(title))
				showNotification(remoteMessage.getFrom(), title, message);
			else
				showNotification(remoteMessage.getFrom(), getString(R.string.app_name), message);
		}
		if (remoteMessage.getNotification() != null) {
			showNotification(remoteMessage.getFrom(), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
		}
	}

	/**
	 * Returns true only when there is a top activity and the member-login flag is set. The dialog
	 * is posted to the main looper because Firebase delivers messages off the UI thread. Any
	 * exception returns false, so a system notification is posted instead.
	 */
	public boolean showInAppAlert(final int type, final String message) {
		Activity activity = AppApplication.getTopActivity();
		if (activity == null)
			return false;
		try {
			boolean isMemberLogin = AppApplication.preferences.getBoolean("is_member_login", false);
			if (isMemberLogin) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new PushAlertRunnable(this,activity, type, message));
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
