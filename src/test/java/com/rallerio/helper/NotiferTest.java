/*
 * Checks Notifer against Robolectric's alarm and notification shadows. Each test starts a fresh
 * game, schedules through the helper (one-minute delay, fixed title, text, small icon and sound),
 * and fires or dismisses through GameHost. It then reads the outcome from the shadows, ShadowLog
 * and the activity's private files. A set UnityPlayer.currentActivity stands for a running game
 * and null for a closed one. closeGame resets that static field so it cannot carry over into the
 * next test.
 */
package com.rallerio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotiferTest {

	private Activity game;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager shown;

	@Before
	public void startGame() throws Exception {
		game = GameHost.start();
		alarms = shadowOf(game.getSystemService(AlarmManager.class));
		shown = shadowOf(game.getSystemService(NotificationManager.class));
	}

	@After
	public void closeGame() {
		UnityPlayer.currentActivity = null;
	}

	private void schedule(int id, String largeIcon, String channel, String actionId, String data) {
		Notifer.SetNotification(game, id, 60000, "Title " + id, "Text " + id, "ic_stat_album", largeIcon,
				"default", game.getPackageName(), channel, actionId, data);
	}

	private static boolean logged(String tag, String message) {
		// The message must match exactly, so a message with extra text does not count.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	@Test
	public void validateGreetsAndLogs() {
		assertEquals("Hi! I'm Notifer!", Notifer.Validate());
		assertTrue(logged("Notifer", "Hi! I'm Notifer!"));
	}

	@Test
	public void runningGameGetsDataAtTheChosenObjectAndMethod() {
		Notifer.SetCallbackObject("Scores");
		Notifer.SetCallbackMethodSuccess("OnReward");
		schedule(1, "", null, "reward", "gold=5");
		GameHost.fireNextAlarm(game);
		// The callback names are static, so they are set back to NotifiHelper/OnReceive so that
		// later tests do not see Scores/OnReward.
		Notifer.SetCallbackObject("NotifiHelper");
		Notifer.SetCallbackMethodSuccess("OnReceive");

		assertTrue(logged("Unity", "Scores.OnReward(gold=5)"));
		assertNull(Notifer.GetNotifiData(game, "reward"));
	}

	@Test
	public void setNotificationSchedulesAnExactWakeupAlarmCarryingTheExtras() {
		// The exact clock reading Notifer used is unknown, so the trigger only has to fall within
		// now+60000 taken before and after the call. For example, before=1000 and after=1005 allow
		// 61000 to 61005.
		long before = System.currentTimeMillis();
		schedule(7, "big", "news", "act", "payload");

		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000
				&& alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		// getSavedIntent returns the intent the PendingIntent wraps, so its extras are checked
		// without firing it.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Notifer.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra("id", 0));
		assertEquals("Title 7", intent.getStringExtra("title"));
		assertEquals("Text 7", intent.getStringExtra("message"));
		assertEquals("ic_stat_album", intent.getStringExtra("s_icon"));
		assertEquals("big", intent.getStringExtra("l_icon"));
		assertEquals("default", intent.getStringExtra("soundName"));
		assertEquals(game.getPackageName(), intent.getStringExtra("bundle"));
		assertEquals("news", intent.getStringExtra("channel"));
		assertEquals("act", intent.getStringExtra("actionId"));
		assertEquals("payload", intent.getStringExtra("data"));
	}

	@Test
	public void sameIdReplacesItsAlarmAndAnotherIdAddsOne() {
		schedule(1, "", null, "a", "first");
		schedule(1, "", null, "b", "second");
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals("second", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("data"));

		schedule(2, "", null, "c", "third");
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void firedAlarmShowsTheNotification() throws Exception {
		schedule(3, "", null, "act", "payload");
		GameHost.fireNextAlarm(game);

		Notification notification = shown.getNotification(3);
		assertEquals("Title 3", shadowOf(notification).getContentTitle());
		assertEquals("Text 3", shadowOf(notification).getContentText());
		// With an empty largeIcon and a null channel, the test expects no large icon and channel
		// "default".
		assertEquals(R.drawable.ic_stat_album, notification.getSmallIcon().getResId());
		assertNull(notification.getLargeIcon());
		assertEquals("default", notification.getChannelId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent content = shadowOf(notification.contentIntent).getSavedIntent();
		// A tap is expected to open the launcher activity that GameHost.start registered.
		assertEquals(Activity.class.getName(), content.getComponent().getClassName());
		assertTrue(content.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The delete intent must reach NotiDis with the actionId, which is how dismissal drops
		// kept data.
		Intent delete = shadowOf(notification.deleteIntent).getSavedIntent();
		assertEquals(NotiDis.class.getName(), delete.getComponent().getClassName());
		assertEquals("act", delete.getStringExtra("actionId"));
	}

	@Test
	public void namedLargeIconAndChannelAreUsed() {
		schedule(4, "ic_stat_album", "news", "act", "payload");
		GameHost.fireNextAlarm(game);

		Notification notification = shown.getNotification(4);
		assertNotNull(notification.getLargeIcon());
		assertEquals("news", notification.getChannelId());
	}

	@Test
	public void closedGameKeepsDataUnderActionIdAndDropsItWithoutOne() {
		// Both alarms fire with the game closed. actionId "daily" keeps its data as a file, while
		// the empty actionId keeps nothing, so exactly one private file exists.
		UnityPlayer.currentActivity = null;
		schedule(1, "", null, "daily", "coins=10");
		schedule(2, "", null, "", "lost");
		// Clearing first limits the empty Unity-tag check to what the two fires log.
		ShadowLog.clear();
		GameHost.fireNextAlarm(game);
		GameHost.fireNextAlarm(game);

		assertEquals(2, shown.size());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		assertEquals("coins=10", Notifer.GetNotifiData(game, "daily"));
		// fileList counts every private file, so a file for the empty actionId would make this 2.
		assertEquals(1, game.fileList().length);
	}

	@Test
	public void delNotifiDataDropsWhatGetNotifiDataReads() {
		UnityPlayer.currentActivity = null;
		schedule(1, "", null, "daily", "coins=10");
		GameHost.fireNextAlarm(game);
		assertEquals("coins=10", Notifer.GetNotifiData(game, "daily"));

		Notifer.DelNotifiData(game, "daily");
		assertNull(Notifer.GetNotifiData(game, "daily"));
	}

	@Test
	public void dismissedNotificationDropsItsKeptData() throws Exception {
		UnityPlayer.currentActivity = null;
		schedule(1, "", null, "daily", "coins=10");
		schedule(2, "", null, "weekly", "gems=1");
		GameHost.fireNextAlarm(game);
		GameHost.fireNextAlarm(game);

		GameHost.dismiss(shown.getNotification(1));
		assertNull(Notifer.GetNotifiData(game, "daily"));
		assertEquals("gems=1", Notifer.GetNotifiData(game, "weekly"));
	}

	@Test
	public void dismissingAReusedIdDropsTheNewestActionIdsData() throws Exception {
		// Both fires use id 1, so the second notification replaces the first, and its delete
		// intent carries "tuesday". Dismissing therefore drops only tuesday's data, and monday's
		// stays.
		UnityPlayer.currentActivity = null;
		schedule(1, "", null, "monday", "coins=1");
		GameHost.fireNextAlarm(game);
		schedule(1, "", null, "tuesday", "coins=2");
		GameHost.fireNextAlarm(game);

		GameHost.dismiss(shown.getNotification(1));
		assertNull(Notifer.GetNotifiData(game, "tuesday"));
		assertEquals("coins=1", Notifer.GetNotifiData(game, "monday"));
	}

	@Test
	public void cancelNotificationRemovesOnlyThatAlarm() {
		schedule(1, "", null, "a", "first");
		schedule(2, "", null, "b", "second");

		// Cancelling id 1 must leave id 2's alarm untouched, as the check on its id extra shows.
		Notifer.CancelNotification(game, 1);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(2, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("id", 0));
	}

	@Test
	public void clearNotificationsRemovesShownButKeepsScheduled() {
		// Notification 1 is already shown while 2 is only scheduled. ClearNotifications is
		// expected to remove the shown one and keep the pending alarm.
		schedule(1, "", null, "a", "first");
		GameHost.fireNextAlarm(game);
		schedule(2, "", null, "b", "second");

		Notifer.ClearNotifications(game);
		assertEquals(0, shown.size());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}
}
