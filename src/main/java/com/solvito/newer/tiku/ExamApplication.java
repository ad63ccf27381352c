/*
 * Keeps process-wide state in static fields shared by the alarm receiver, the alarm screen and the
 * tests: the two alarm lists, the current alarm, the ringing player, the vibrator and exam flags.
 * onCreate stores the instance, fetches the vibrator and schedules a broadcast to AlarmReceiver
 * that repeats every 1000 ms. The preference helpers reach the "ExamApplication" file through
 * instance, so they work only after onCreate has run. Per-subject keys append the id, e.g.
 * "Frequency3" for subject 3.
 */
package com.solvito.newer.tiku;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.info.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序类：保存闹钟、播放器和考试状态，并启动每秒一次的闹钟广播
 */
public class ExamApplication extends Application
{

	/**
	 * Null until onCreate runs, so getInstance and the preference helpers depend on that call.
	 */
	private static ExamApplication instance;

	// 学习闹钟与稍后提醒的闹钟
	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();

	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;

	public static boolean UserInPlay = false;
	public static boolean IsInMokaoConutDown = false;
	public static boolean IsInMoKaoPaper = false;
	public static boolean HadEntry = false;

	// 当前的闹钟
	public static TimerAlarm tAlarm;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// AlarmReceiver matches the current second, so it is ticked once a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, AlarmReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first tick is now and later ticks come every 1000 ms of wall-clock time; RTC_WAKEUP
		// also wakes the device for each one.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000,
				pendingIntent);
	}

	public static ExamApplication getInstance()
	{
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm)
	{
		tAlarm = alarm;
	}

	private static SharedPreferences getPreferences()
	{
		return instance.getSharedPreferences("ExamApplication", Context.MODE_PRIVATE);
	}

	// 当前科目
	public static int getSubjectID()
	{
		return getPreferences().getInt("SubjectID", 0);
	}

	// 拜考神提醒的间隔（小时），"0" 为关闭
	public static String getFrequency(int subjectId)
	{
		// Returns "0" when the subject has never had a frequency saved.
		return getPreferences().getString("Frequency" + subjectId, "0");
	}

	public static void setFrequency(int subjectId, String frequency)
	{
		getPreferences().edit().putString("Frequency" + subjectId, frequency).commit();
	}

	// 上次拜考神的时间（毫秒）
	public static String getLastBlessTime(int subjectId)
	{
		// The value is kept as a decimal string, not a long; "0" means no time is saved for that
		// subject.
		return getPreferences().getString("LastBlessTime" + subjectId, "0");
	}
}
