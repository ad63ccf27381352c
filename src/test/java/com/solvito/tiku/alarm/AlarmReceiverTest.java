/*
 * Robolectric tests for AlarmReceiver that call onReceive directly and check what it rings,
 * starts, notifies and broadcasts. Each test resets the statics in ExamApplication and
 * AlarmReceiver, builds alarms that match the current second, calls receive, and then reads the
 * shadow player, vibrator, started activities and notifications. Notification 1 belongs to the
 * study alarm, 2 to the live reminder and 3 to the exam god reminder.
 */
package com.solvito.tiku.alarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{

	/**
	 * The cast works only if the test's application is ExamApplication; its onCreate then sets the
	 * instance and mVibrator that the receiver uses.
	 */
	private final ExamApplication app = (ExamApplication) RuntimeEnvironment.getApplication();
	private final AlarmReceiver receiver = new AlarmReceiver();
	private NotificationManager notifications;

	@Before
	public void setUp()
	{
		// The receiver and the application keep these in statics, which outlive one test's app.
		AlarmReceiver.mNotificationManager = null;
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		ExamApplication.UserInPlay = false;
		ExamApplication.HadEntry = false;
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registers the raw sound's URI with the shadow player as 1000 ms long with no prepare
		// delay, so the receiver's player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.wantiku1), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Fakes the top task, so the receiver sees the app in front or behind; behind uses another
	 * package's component.
	 */
	private void inFront(boolean front)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(front ? app.getPackageName() : "com.other", "Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(
				Collections.singletonList(task));
	}

	// The receiver matches the clock to the second: wait for a second to begin.
	private static long secondStart() throws InterruptedException
	{
		// Waits until the clock is in the first 300 ms of a second, leaving about 700 ms for
		// receive to run in the same second. At 12:00:00.450 it sleeps in 10 ms steps until
		// 12:00:01.000 to .300.
		while (System.currentTimeMillis() % 1000 > 300)
		{
			Thread.sleep(10);
		}
		return System.currentTimeMillis();
	}

	/**
	 * Takes the hour, minute and second just after secondStart, so a receive that follows matches
	 * it; state true rings and false vibrates.
	 */
	private static TimerAlarm alarmNow(boolean state) throws InterruptedException
	{
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(secondStart());
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = now.get(Calendar.HOUR_OF_DAY);
		alarm.Minute = now.get(Calendar.MINUTE);
		alarm.Seconds = now.get(Calendar.SECOND);
		alarm.isAlarm = true;
		alarm.state = state;
		return alarm;
	}

	private void receive()
	{
		receiver.onReceive(app, new Intent(app, AlarmReceiver.class));
		// Runs whatever the receiver posted to the main looper before the assertions read the
		// result.
		shadowOf(getMainLooper()).idle();
	}

	private Intent contentIntent(int id)
	{
		// Reads the intent saved in the notification's content PendingIntent, which is the screen
		// a tap opens.
		return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
	}

	@Test
	public void studyAlarmBehindRingsAndOpensTheAlarmScreen() throws InterruptedException
	{
		inFront(false);
		// A non-null current alarm, so the later assertNull shows that the receiver cleared
		// tAlarm.
		ExamApplication.settAlarm(new TimerAlarm());
		TimerAlarm alarm = alarmNow(true);
		ExamApplication.listAlarm.add(alarm);
		receive();

		// Behind the app, the alarm plays looped sound, starts AlarmWelecome with Hour, Minute and
		// State, and posts notification 1 that opens the same screen.
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.mediaPlayer.isLooping());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), started.getComponent().getClassName());
		assertEquals(alarm.Hour, started.getIntExtra("Hour", -1));
		assertEquals(alarm.Minute, started.getIntExtra("Minute", -1));
		assertTrue(started.getBooleanExtra("State", false));
		assertEquals(AlarmWelecome.class.getName(), contentIntent(1).getComponent().getClassName());
		assertNull(ExamApplication.tAlarm);
	}

	@Test
	public void studyAlarmInFrontOnlyNotifies() throws InterruptedException
	{
		inFront(true);
		ExamApplication.listAlarm.add(alarmNow(true));
		receive();

		// In front, nothing plays and no screen starts; only notification 1 appears.
		assertNull(ExamApplication.mediaPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNotNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void laterAlarmRingsOnceAndGoes() throws InterruptedException
	{
		inFront(false);
		ExamApplication.listLaterAlarm.add(alarmNow(false));
		receive();
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// The later alarm leaves its list once it has rung.
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());

		// A regular alarm at the same second takes the later one out and rings once. No task of the
		// app is left, as after it was closed: it is behind too.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(
				Collections.emptyList());
		TimerAlarm alarm = alarmNow(true);
		ExamApplication.listAlarm.add(alarm);
		ExamApplication.listLaterAlarm.add(alarm);
		receive();
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// getNextStartedActivity consumes each start, so this null shows that no second start was
		// queued.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
	}

	@Test
	public void alarmScreenShowsTheTimeAndItsButtonStopsTheVibration() throws InterruptedException
	{
		inFront(false);
		TimerAlarm alarm = alarmNow(false);
		// Moves the hour on with wraparound, so 23 becomes 0.
		alarm.Hour = (alarm.Hour + 1) % 24;
		ExamApplication.listAlarm.add(alarm);
		// Only its time makes an alarm the same: one an hour on does not ring now.
		receive();
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());

		// A fresh alarm at the current second; the alarm an hour on stays in the list.
		alarm = alarmNow(false);
		ExamApplication.listAlarm.add(alarm);
		receive();
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());

		// Builds the screen from the intent the receiver started, so the extras it reads are the
		// real ones.
		AlarmWelecome screen = Robolectric.buildActivity(AlarmWelecome.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// Expects zero-padded HH:MM; hour 7 and minute 5 show as 07:05.
		assertEquals(String.format("%02d:%02d", alarm.Hour, alarm.Minute),
				((TextView) screen.findViewById(R.id.alarm_time)).getText().toString());
		screen.findViewById(R.id.alarm_stop).performClick();
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mockExamStartIsBroadcastOnlyToAFreeUser() throws InterruptedException
	{
		inFront(true);
		// The app is in front and HadEntry is set; only UserInPlay changes between the two ticks.
		ExamApplication.HadEntry = true;
		ExamApplication.UserInPlay = true;
		// The start time, in seconds, is taken at the start of this second. It is stored under the
		// key PreUserManger reads, which is MoKaoBeginDate0 when no subject is saved.
		long beginDate = secondStart() / 1000;
		app.getSharedPreferences("PreUserManger", Context.MODE_PRIVATE).edit()
				.putLong("MoKaoBeginDate" + ExamApplication.getSubjectID(), beginDate).commit();
		receive();
		// While the user is in play, no broadcast of any kind goes out.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		ExamApplication.UserInPlay = false;
		receive();
		// Once UserInPlay is cleared, the first broadcast is the mock exam match, and it carries
		// the stored BeginDate.
		Intent match = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(GlobalConsts.ACTION_MoKao_Match, match.getAction());
		assertEquals(beginDate, ((MoKaoInfo) match.getSerializableExtra("MoKaoInfo")).BeginDate);
	}

	/**
	 * Saves a bless time that many milliseconds before now, as the string the application reads
	 * back.
	 */
	private void lastBlessed(long millisAgo)
	{
		app.getSharedPreferences("ExamApplication", Context.MODE_PRIVATE).edit().putString(
				"LastBlessTime" + ExamApplication.getSubjectID(),
				"" + (System.currentTimeMillis() - millisAgo)).commit();
	}

	@Test
	public void examGodReminderComesOncePerFrequency()
	{
		int subject = ExamApplication.getSubjectID();
		// The frequency is in hours as a decimal string: 1.5 hours is 5,400,000 ms.
		ExamApplication.setFrequency(subject, "1.5");
		// One hour ago is short of 1.5 hours, so no notification 3 appears.
		lastBlessed(3600 * 1000);
		receive();
		assertNull(shadowOf(notifications).getNotification(3));

		// Exactly 1.5 hours ago reaches the interval, so notification 3 opens TestGodActivity and
		// the frequency is written back as "0".
		lastBlessed(5400 * 1000);
		receive();
		assertEquals(TestGodActivity.class.getName(), contentIntent(3).getComponent().getClassName());
		assertEquals("0", ExamApplication.getFrequency(subject));

		// With the frequency now "0", the next tick posts nothing after the notifications are
		// cleared, so the reminder comes once.
		notifications.cancelAll();
		receive();
		assertNull(shadowOf(notifications).getNotification(3));
	}

	@Test
	public void liveReminderOpensTheLive()
	{
		LivePlayInfo info = new LivePlayInfo();
		info.ShortSlogan = "会计基础";
		// One tick runs before setNotify; setUp left AlarmReceiver.mNotificationManager null.
		receive();
		receiver.setNotify(app, info);

		Notification notification = shadowOf(notifications).getNotification(2);
		// The text is the slogan followed by 直播马上开始~, and the tap intent carries the same
		// LivePlayInfo under liveinfo.
		assertEquals("会计基础直播马上开始~",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = contentIntent(2);
		assertEquals(PlayerLiveActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("会计基础", ((LivePlayInfo) open.getSerializableExtra("liveinfo")).getShortSlogan());
	}
}
