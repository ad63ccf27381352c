/*
 * Lazily creates one shared instance and reads a subject's saved mock exam start time from the
 * "PreUserManger" preference file.
 */
package com.solvito.tiku.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.MoKaoInfo;

/**
 * 用户数据的存取
 */
public class PreUserManger
{

	private static PreUserManger preUserManger;

	/**
	 * synchronized so two threads calling at once cannot create two instances.
	 */
	public static synchronized PreUserManger getPreUserManger()
	{
		if (preUserManger == null)
		{
			preUserManger = new PreUserManger();
		}
		return preUserManger;
	}

	/**
	 * 该科目保存的模考，没有时为 null
	 */
	public MoKaoInfo getMoKaoInfo(String subjectId)
	{
		// Needs ExamApplication.onCreate to have run, because getInstance returns null before
		// that.
		SharedPreferences preferences = ExamApplication.getInstance().getSharedPreferences(
				"PreUserManger", Context.MODE_PRIVATE);
		// Checks with contains, so a stored 0 still yields an info and only a missing key gives
		// null.
		if (!preferences.contains("MoKaoBeginDate" + subjectId))
		{
			return null;
		}
		MoKaoInfo moKaoInfo = new MoKaoInfo();
		moKaoInfo.BeginDate = preferences.getLong("MoKaoBeginDate" + subjectId, 0);
		return moKaoInfo;
	}
}
