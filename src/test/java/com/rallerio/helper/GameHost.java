/*
 * Drives a test's Robolectric world as the engine and Android would. start builds a resumed
 * Activity, registers it as the package's MAIN/LAUNCHER activity and publishes it through
 * UnityPlayer.currentActivity. fireNextAlarm and dismiss then send pending intents and idle the
 * main looper. start must run first, because the other two work on the activity it returns or on
 * notifications that follow from it.
 */
package com.rallerio.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays, under Robolectric, the parts of the Unity engine and of Android that the plug-in meets:
 * the engine starts the game's activity and its build registers the launch activity; Android fires
 * an alarm when it is due, and sends a notification's delete intent when a person swipes it away.
 */
public final class GameHost {

	private GameHost() {
	}

	/** Starts the game: its activity is UnityPlayer.currentActivity, and it is the package's launcher. */
	public static Activity start() throws PackageManager.NameNotFoundException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ComponentName launcher = new ComponentName(activity.getPackageName(), Activity.class.getName());
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		// firedAlarmShowsTheNotification relies on this MAIN/LAUNCHER registration when it expects
		// the content intent to name Activity with CATEGORY_LAUNCHER.
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
		UnityPlayer.currentActivity = activity;
		return activity;
	}

	/** Fires the earliest scheduled alarm, as Android does when it is due, and delivers the broadcast. */
	public static void fireNextAlarm(Activity activity) {
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// The broadcast is queued on the main looper. Idling it runs the receiver before this
		// method returns, so callers can check the outcome at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes the notification away: Android sends its delete intent and delivers the broadcast. */
	public static void dismiss(Notification notification) throws PendingIntent.CanceledException {
		notification.deleteIntent.send();
		// Without this idle, NotiDis would not have run yet and the kept data would still be
		// there.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
