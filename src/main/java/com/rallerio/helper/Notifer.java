/*
 * Schedules local notifications for a Unity game and posts them when the alarm fires.
 * SetNotification packs the content into an Intent addressed to this receiver and registers it
 * with AlarmManager under request code id. When the alarm fires, onReceive unpacks the same extras
 * and posts the notification under that id. It then forwards data to a Unity object, or, with no
 * live activity, hands it to Utils.SaveFile so GetNotifiData can later read it by actionId.
 * CancelNotification and ClearNotifications undo the alarm and the posted notifications, and the
 * two static callback names are shared by every receive.
 */
package com.rallerio.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Notifer extends BroadcastReceiver {
	
	private static final String TAG = "Notifer";

	/**
	 * Target of UnitySendMessage in onReceive; it is static, so a value set by SetCallbackObject
	 * holds for every later receive in this process.
	 */
	private static String CALLBACK_OBJECT = "NotifiHelper";
	private static String CALLBACK_METHOD_SUCCESS = "OnReceive";

	public static String Validate()
	{
		String str = "Hi! I'm Notifer!";
		Log.d(TAG, str);
		return str;
	}

	public static void SetCallbackObject(String callbackObject){
		CALLBACK_OBJECT = callbackObject;
	}

	public static void SetCallbackMethodSuccess(String callbackMethodSuccess){
		CALLBACK_METHOD_SUCCESS = callbackMethodSuccess;
	}


	/**
	 * Fires once, delayMS milliseconds after the wall-clock time of the call; for example, delayMS
	 * 60000 posts about a minute later. Any exception is caught and only logged, so the caller
	 * gets no failure signal.
	 */
	public static void SetNotification(Activity activity, int id, int delayMS,
									   String title, String description,
									   String smallIconResource, String largeIconResource,
									   String soundName, String bundle,
									   String channel, String actionId, String data)
	{
		try {
			AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

			// The extra keys written here must match the ones read back in onReceive.
			Intent intent = new Intent(activity, Notifer.class);
			// Pass the notification content to this receiver via the Intent
			intent.putExtra("title", title);
			intent.putExtra("message", description);
			intent.putExtra("id", id);
			intent.putExtra("s_icon", smallIconResource);
			intent.putExtra("l_icon", largeIconResource);
			intent.putExtra("soundName", soundName);
			intent.putExtra("bundle", bundle);
			intent.putExtra("channel", channel);
			intent.putExtra("actionId", actionId);
			intent.putExtra("data", data);

			// setExact is used from API 23 on, and older releases get plain set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Using id as the request code makes a second call with the same id overwrite the
				// pending alarm's extras instead of adding a second alarm.
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMS,
						PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMS,
						PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}

			Log.d(TAG, "onSet " + actionId + " Success");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			String smallIconResource = intent.getStringExtra("s_icon");
			String largeIconResource = intent.getStringExtra("l_icon");
			String soundName = intent.getStringExtra("soundName");
			String bundle = intent.getStringExtra("bundle");
			// A missing id falls back to 0.
			int id = intent.getIntExtra("id", 0);
			String channel = intent.getStringExtra("channel");
			String actionId = intent.getStringExtra("actionId");
			String data = intent.getStringExtra("data");

			// bundle names the package whose launch intent opens when the notification is tapped;
			// it is also the package used in the sound URI below.
			Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(bundle);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(notificationIntent);
			// Request code 0 is shared by every notification, so with FLAG_UPDATE_CURRENT they all
			// point to one content PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			// A null channel becomes "default", which is the channel id given to the builder.
			if (channel == null) {
				channel = "default";
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
			//Creates a content intent. This intent is triggered if the user clicks on the notification.
			Resources res = context.getResources();
			builder.setContentIntent(pendingIntent)
					.setDeleteIntent(CreateOnDismissedIntent(context, id, actionId))
					.setAutoCancel(true)
					.setSmallIcon(res.getIdentifier(smallIconResource, "drawable", context.getPackageName()))
					.setContentTitle(title)
					.setContentText(message); // the body text
			 // A null or empty large icon name skips setLargeIcon entirely.
			 if (largeIconResource != null && largeIconResource.length() > 0) {
				 Bitmap largeIconBitmap = BitmapFactory.decodeResource(res,
						 res.getIdentifier(largeIconResource, "drawable", context.getPackageName()));
				 builder.setLargeIcon(largeIconBitmap);
			 }

			if (soundName != null) {
				if (soundName.equals("default")) {
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					int resId = res.getIdentifier("raw/" + soundName, null, context.getPackageName());
					builder.setSound(Uri.parse("android.resource://" + bundle + "/" + resId));
				}
			}
			Notification notification = builder.build();
			notificationManager.notify(id, notification);

			// With a live Unity activity the data goes straight to the script. Otherwise it is
			// saved only when actionId is non-empty, since GetNotifiData and DelNotifiData find it
			// by that same actionId.
			if (UnityPlayer.currentActivity != null) {
				UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_SUCCESS, data);
			} else {
				if (actionId != null && actionId.length() > 0) {
					Utils.SaveFile(context, actionId, data);
				}
			}

			Log.d(TAG, "onBuild " + actionId + " Success");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * The dismiss intent uses the notification id as its request code, so each notification gets
	 * its own intent; a notification that replaces one with the same id replaces its extras too.
	 */
	private PendingIntent CreateOnDismissedIntent(Context context, int notificationId, String actionId)
	{

		Intent intent = new Intent(context, NotiDis.class);
		intent.putExtra("id", notificationId);
		intent.putExtra("actionId", actionId);

		return PendingIntent.getBroadcast(context.getApplicationContext(),
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static String GetNotifiData(Activity activity, String actionId)
	{
		String data = Utils.LoadFile(activity, actionId);
		Log.d(TAG, "GetNotifiData " + actionId + " Success");
		return data;
	}

	public static void DelNotifiData(Activity activity, String actionId)
	{
		Utils.DeleteFile(activity, actionId);
		Log.d(TAG, "DelNotifiData " + actionId + " Success");
	}

	public static void CancelNotification(Activity currentActivity, int id) {
		AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(currentActivity, Notifer.class);
		// Extras are ignored when Android matches PendingIntents, so an intent with only this
		// component and request code id matches the alarm SetNotification registered for that id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
		Log.d(TAG, "CancelNotification " + id + " Success");
	}

	public static void ClearNotifications(Activity currentActivity) {
		NotificationManager nm = (NotificationManager)currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted but leaves scheduled alarms in place.
		nm.cancelAll();
		Log.d(TAG, "ClearNotifications all Success");
	}
}
