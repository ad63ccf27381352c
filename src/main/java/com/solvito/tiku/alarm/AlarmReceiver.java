/*
 * Handles each alarm broadcast by turning the current time into a TimerAlarm key and looking it
 * up, first in the application's regular alarm list and then in its snooze list. On a match it
 * rings or vibrates, but only while the app is in the background, and then passes the stored alarm
 * to mHandler. The handler either opens AlarmWelecome and posts a reminder, or only posts the
 * reminder. After that, the same broadcast checks whether the current subject's mock exam starts
 * at this exact second, and whether the blessing interval has run out, which posts the
 * TestGodActivity notification. The three notifications use ids 1, 2 and 3 and share one static
 * NotificationManager.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver
{

	/**
	 * Rebuilt on every onReceive and used only as a lookup key; matches depend on how TimerAlarm
	 * defines equality.
	 */
	private TimerAlarm tAlarm = null;

	// 普通通知栏
	public static NotificationManager mNotificationManager;

	/**
	 * Saved on each onReceive so that the handler's live case and the live setNotify can reach a
	 * Context.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		int h, m, se;
		// The key carries the wall-clock hour, minute and second; whether seconds take part in a
		// match depends on TimerAlarm's equality.
		h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		m = Calendar.getInstance().get(Calendar.MINUTE);
		se = Calendar.getInstance().get(Calendar.SECOND);

		tAlarm = new TimerAlarm();
		tAlarm.Hour = h;
		tAlarm.Minute = m;
		tAlarm.Seconds = se;
		tAlarm.isAlarm = true;
		tAlarm.state = true;
		// Regular alarms are checked first, and a time found in both lists is handled once, as
		// regular, after its snooze copy is removed.
		if (ExamApplication.listAlarm.contains(tAlarm))
		{

			// 从集合中删除该闹钟
			if (ExamApplication.listLaterAlarm.contains(tAlarm))
			{

				ExamApplication.listLaterAlarm.remove(tAlarm);
			}

			// The stored alarm is used instead of the key, so the stored state flag picks ring or
			// vibrate and is what the handler receives.
			TimerAlarm timerAlarm = ExamApplication.listAlarm.get(ExamApplication.listAlarm
					.indexOf(tAlarm));
			// Sound or vibration only happens in the background; in the foreground the user gets
			// only the reminder notification.
			if (!isRunningForeground(context))
			{
				// When state is true a looping ringtone plays; otherwise the device vibrates.
				if (timerAlarm.state)
				{
					try
					{
						// 先释放上一个仍在循环的响铃
						if (ExamApplication.mediaPlayer != null)
						{
							// Releasing the previous player first keeps an earlier looping ring
							// from playing under the new one.
							ExamApplication.mediaPlayer.release();
						}
						ExamApplication.mediaPlayer = MediaPlayer.create(context,
								R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e)
					{
					}
				} else
				{
					// Android reads the pattern as alternating off and on times in ms, starting
					// with an off delay; repeat index 0 replays the whole pattern until the
					// vibration is cancelled.
					ExamApplication.mVibrator.vibrate(new long[]
					{
							300, 200, 300, 200, 200, 100
					}, 0);
				}
			}

			Message msg = new Message();
			// what=1 means foreground, so only a notification is posted; what=0 also opens
			// AlarmWelecome.
			if (isRunningForeground(context))
			{
				// 提示
				msg.what = 1;
			} else
			{
				// 前向显示
				msg.what = 0;
			}
			msg.obj = timerAlarm;
			// handleMessage runs later on the handler's looper, not inside this call.
			mHandler.sendMessage(msg);

		} else if (ExamApplication.listLaterAlarm.contains(tAlarm))
		{

			// Snooze branch: same ring and dispatch steps as above, but the entry is removed
			// afterwards, so each snooze fires once.
			TimerAlarm timerAlarm = ExamApplication.listLaterAlarm.get(
					ExamApplication.listLaterAlarm.indexOf(tAlarm));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ExamApplication.listLaterAlarm.size(); i++)
			{

				sb.append(ExamApplication.listLaterAlarm.get(i).Hour).append(":")
						.append(ExamApplication.listLaterAlarm.get(i).Minute).append(":")
						.append(ExamApplication.listLaterAlarm.get(i).isAlarm).append(":")
						.append(ExamApplication.listLaterAlarm.get(i).state).append(",");
			}
			String str = sb.toString();

			if (str.length() > 1)
				str.substring(0, str.length() - 1);

			if (!isRunningForeground(context))
			{
				if (timerAlarm.state)
				{
					try
					{
						// 先释放上一个仍在循环的响铃
						if (ExamApplication.mediaPlayer != null)
						{
							ExamApplication.mediaPlayer.release();
						}
						ExamApplication.mediaPlayer = MediaPlayer.create(context,
								R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e)
					{
					}
				} else
				{
					ExamApplication.mVibrator.vibrate(new long[]
					{
							300, 200, 300, 200, 200, 100
					}, 0);
				}
			}

			Message msg = new Message();
			if (isRunningForeground(context))
			{
				// 提示
				msg.what = 1;
			} else
			{
				// 前向显示
				msg.what = 0;
			}
			msg.obj = timerAlarm;
			mHandler.sendMessage(msg);
			// 从集合中删除该闹钟
			ExamApplication.listLaterAlarm.remove(tAlarm);
		}

		// Logs the mock-exam start time in epoch seconds and how many seconds remain.
		if (PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID() + "") != null)
		{
			Log.v("AlarmDount", "BeginDate :: "
					+ PreUserManger.getPreUserManger()
							.getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate);
			Log.v("AlarmDount", "currentTimeMillis :: " + System.currentTimeMillis() / 1000);
			Log.v("AlarmDount", "alarmDount :: "
					+ (PreUserManger.getPreUserManger()
							.getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate
							- System.currentTimeMillis() / 1000));
		}

		// Requires BeginDate to equal the current epoch second exactly; with BeginDate 1000 it
		// fires only when currentTimeMillis()/1000 is 1000, so a broadcast in any other second
		// skips it.
		if (PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID() + "") != null
				&& PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate == System
						.currentTimeMillis() / 1000)
		{
			// Only raised when the app is in front, past entry, and not in playback, a mock
			// countdown or a mock paper.
			if (isRunningForeground(context) && !ExamApplication.UserInPlay
					&& !ExamApplication.IsInMokaoConutDown
					&& !ExamApplication.IsInMoKaoPaper && ExamApplication.HadEntry)
			{
				// Pending push notifications are cleared before the match broadcast goes out.
				JPushInterface.clearAllNotifications(context);

				Intent dialogIntent = new Intent(GlobalConsts.ACTION_MoKao_Match);
				Bundle bundle = new Bundle();
				bundle.putSerializable("MoKaoInfo",
						PreUserManger.getPreUserManger()
								.getMoKaoInfo(ExamApplication.getSubjectID() + ""));
				dialogIntent.putExtras(bundle);
				context.sendBroadcast(dialogIntent);
			}
		}
		// 距上次拜考神超过设定的间隔时，发通知提醒拜考神
		if (!ExamApplication.getFrequency(ExamApplication.getSubjectID()).equals("0"))
		{
			// The frequency is stored as a string of hours, with "0" meaning off; with "1.5" and a
			// last bless at 10,000,000 ms, the reminder is due from 15,400,000 ms on.
			double dFrequency = Double
					.parseDouble(ExamApplication.getFrequency(ExamApplication.getSubjectID()));
			long lLastBlessTime = Long
					.parseLong(ExamApplication.getLastBlessTime(ExamApplication.getSubjectID()));
			Log.v("Frequency", "Frequency Diff :: " + (System.currentTimeMillis() - lLastBlessTime));
			Log.v("Frequency", "dFrequency * 60 * 60 * 1000 :: "
					+ dFrequency * 60 * 60 * 1000);
			if (System.currentTimeMillis()
					- lLastBlessTime >= dFrequency * 60 * 60 * 1000)
			{
				// Resetting to "0" makes the reminder post once, until a frequency is set again.
				ExamApplication.setFrequency(ExamApplication.getSubjectID(), "0");
				Log.v("Frequency", "getFrequency-time :: " + ExamApplication.getFrequency(ExamApplication.getSubjectID()));
				// 显示通知
				setTestGodNotify(ExamApplication.getInstance());
			}
		}
	}

	private void livePlay()
	{
	}

	private boolean isRunningForeground(Context context)
	{
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list means no task of this app is running, so it is not in front.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// getRunningTasks(1) gives at most the top task; with none, the app counts as background.
		if (tasks.isEmpty())
		{
			return false;
		}
		// The app is in front only when the top activity's package equals this app's package.
		ComponentName cn = tasks.get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName
				.equals(context.getPackageName()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Posts notification id 3, which opens TestGodActivity with NEW_TASK and CLEAR_TOP; the shared
	 * manager is fetched lazily.
	 */
	public void setTestGodNotify(Context context)
	{

		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) context.getSystemService(ns);
		}
		CharSequence contentTitle = "拜考神时间到了！";
		CharSequence contentText = "考神庇佑，考试必过~";
		Intent notificationIntent = new Intent(context, TestGodActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
		builder.setContentIntent(contentIntent);
		// FLAG_AUTO_CANCEL is added to the built notification so a tap dismisses it.
		Notification n = builder.getNotification();
		// 点击，清除该通知
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(3, n);
	}

	/**
	 * Messages arrive with what 0 or 1 from onReceive and carry a TimerAlarm; case 273 expects a
	 * LivePlayInfo in obj.
	 */
	private Handler mHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				// Opens AlarmWelecome with the alarm's hour, minute and state; NEW_TASK is needed
				// because the application context starts it.
				case 0:
					// 前向显示
					Intent intent = new Intent(ExamApplication.getInstance(),
							AlarmWelecome.class);

					TimerAlarm tAlarm = (TimerAlarm) msg.obj;
					intent.putExtra("Hour", tAlarm.Hour);
					intent.putExtra("Minute", tAlarm.Minute);
					intent.putExtra("State", tAlarm.state);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					ExamApplication.getInstance().startActivity(intent);
					setNotify(ExamApplication.getInstance(), tAlarm);
					// Clears the alarm held by the application once it has been shown.
					ExamApplication.settAlarm(null);
					break;
				case 1:
					// 提示
					TimerAlarm t = (TimerAlarm) msg.obj;
					setNotify(ExamApplication.getInstance(), t);
					break;
				// Rebroadcasts the live info as ACTION_LIVE through the Context saved by
				// onReceive.
				case 273:
					Intent intentResever = new Intent();
					intentResever.setAction(GlobalConsts.ACTION_LIVE);

					LivePlayInfo livePlayInfo = (LivePlayInfo) msg.obj;
					Bundle bundle = new Bundle();
					bundle.putSerializable("LivePlayInfo", livePlayInfo);
					intentResever.putExtras(bundle);

					context.sendBroadcast(intentResever);
			}

		};

	};

	/**
	 * cancelAll first removes every notification from this app, including ids 2 and 3, before
	 * posting id 1.
	 */
	public void setNotify(Context context, TimerAlarm tAlarm)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) context.getSystemService(ns);
		}
		mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(R.string.app_name);
		CharSequence contentText = "亲，再不学习就老了！";
		Intent notificationIntent = new Intent(context, AlarmWelecome.class);
		notificationIntent.putExtra("Hour", tAlarm.Hour);
		notificationIntent.putExtra("Minute", tAlarm.Minute);
		notificationIntent.putExtra("State", tAlarm.state);
		notificationIntent.putExtra("isFromNotify", false);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT makes a reused request code 0 carry this alarm's new extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
		builder.setContentIntent(contentIntent);
		Notification n = builder.getNotification();
		// 点击，清除该通知
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(1, n);
	}

	// 提示用户直播即将开始
	protected void setNotify(ExamApplication instance, LivePlayInfo livePlayInfo)
	{

		// Uses the field context rather than the instance argument, so onReceive must have run
		// first.
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) context.getSystemService(ns);
		}
		mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(R.string.app_name);
		// The text is the live session's short slogan followed by a fixed suffix.
		CharSequence contentText = livePlayInfo.getShortSlogan() + "直播马上开始~";
		Intent notificationIntent = new Intent();

		notificationIntent.putExtra("liveinfo", livePlayInfo);
		notificationIntent.setClass(context, PlayerLiveActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap delivers the newest
		// LivePlayInfo to PlayerLiveActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
		builder.setContentIntent(contentIntent);
		Notification n = builder.getNotification();
		// 点击，清除该通知
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		// Id 2 keeps the live reminder apart from the alarm (1) and blessing (3) notifications.
		mNotificationManager.notify(2, n);
	}
}
