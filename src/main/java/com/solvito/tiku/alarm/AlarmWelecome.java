/*
 * Shows the alarm's hour and minute from the starting intent as HH:MM, using 0 for a missing
 * extra. Its stop button ends the sound and vibration held in ExamApplication, then closes the
 * screen.
 */
package com.solvito.tiku.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.wantiku.R;

/**
 * 闹钟页面：显示闹钟时间，关闭响铃或震动
 */
public class AlarmWelecome extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_welecome);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d",
				intent.getIntExtra("Hour", 0), intent.getIntExtra("Minute", 0)));
		findViewById(R.id.alarm_stop).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// 响铃一直循环，震动一直重复，直到这里关闭
				if (ExamApplication.mediaPlayer != null)
				{
					ExamApplication.mediaPlayer.stop();
					ExamApplication.mediaPlayer.release();
					// Set to null after release so that a second tap skips this block and never
					// calls stop on a released player.
					ExamApplication.mediaPlayer = null;
				}
				// Called even when nothing vibrates; mVibrator comes from
				// ExamApplication.onCreate.
				ExamApplication.mVibrator.cancel();
				finish();
			}
		});
	}
}
