/*
 * Stand-in for the Gensee live-class SDK's log, which no registry here serves: writes to
 * android.util.Log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog
{

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}
}
