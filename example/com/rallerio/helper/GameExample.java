/*
 * Plays one scripted session through Notifer under Robolectric and prints each result with a
 * "[game]" prefix. GameHost starts the activity, and Notifer schedules three notifications and
 * cancels the third. Two alarms then fire: the first while UnityPlayer.currentActivity is set (a
 * running game), the second after it is nulled (a closed game). What the game would receive is
 * read back from ShadowLog's "Unity" tag, which UnityPlayer.UnitySendMessage writes to.
 */
package com.rallerio.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start: plays the game's part, as the Unity engine and the game's scripts would, with
 * Robolectric as Android, and prints what comes back. Run it with
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	private static void print(String line) {
		System.out.println("[game] " + line);
	}

	private static void printUnityMessages() {
		// ShadowLog keeps every entry of the run, so this prints all Unity messages so far, not
		// only the newest.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			print("the game received " + item.msg);
		}
	}

	private static void printShown(ShadowNotificationManager shown, int id) {
		Notification notification = shown.getNotification(id);
		print("shown: #" + id + " \"" + shadowOf(notification).getContentTitle() + "\" / \""
				+ shadowOf(notification).getContentText() + "\", channel " + notification.getChannelId()
				+ ", large icon " + (notification.getLargeIcon() != null ? "set" : "none"));
	}

	@Test
	public void play() throws Exception {
		Activity game = GameHost.start();
		String bundle = game.getPackageName();
		ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
		ShadowNotificationManager shown = shadowOf(game.getSystemService(NotificationManager.class));

		print("Validate() -> " + Notifer.Validate());
		Notifer.SetCallbackObject("NotifiHelper");
		Notifer.SetCallbackMethodSuccess("OnReceive");
		// Delays are in milliseconds: one minute, one hour and two hours. Since #1 is due first,
		// the first fireNextAlarm shows it. The tests expect an empty large icon to give none and
		// a null channel to give "default".
		Notifer.SetNotification(game, 1, 60 * 1000, "Daily reward", "Your chest is ready",
				"ic_stat_album", "ic_stat_album", "default", bundle, "rewards", "daily_reward", "{\"coins\":50}");
		Notifer.SetNotification(game, 2, 60 * 60 * 1000, "Come back!", "Level 3 is waiting",
				"ic_stat_album", "", "default", bundle, null, "comeback", "level=3");
		Notifer.SetNotification(game, 3, 2 * 60 * 60 * 1000, "Never shown", "Cancelled",
				"ic_stat_album", "", "default", bundle, null, "cancelled", "none");
		Notifer.CancelNotification(game, 3);
		// Notification #3 was cancelled just above, so it never fires.
		print("scheduled alarms: " + alarms.getScheduledAlarms().size());

		GameHost.fireNextAlarm(game);
		printShown(shown, 1);
		printUnityMessages();

		// Nulling the static field makes the plug-in treat the game as closed. The tests then
		// expect the data to be kept under its actionId instead of being sent.
		UnityPlayer.currentActivity = null;
		print("the game closes");
		GameHost.fireNextAlarm(game);
		printShown(shown, 2);
		print("GetNotifiData(comeback) -> " + Notifer.GetNotifiData(game, "comeback"));
		// The delete intent reaches NotiDis, which deletes the "comeback" file, so the read below
		// is expected to give null.
		GameHost.dismiss(shown.getNotification(2));
		print("notification #2 swiped away; GetNotifiData(comeback) -> " + Notifer.GetNotifiData(game, "comeback"));

		print("scheduled alarms: " + alarms.getScheduledAlarms().size());
		Notifer.ClearNotifications(game);
		print("ClearNotifications: notifications shown: " + shown.size());
	}
}
