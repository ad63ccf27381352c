/*
 * Stand-in for the JPush push SDK, which no registry here serves. No push notification is shown
 * here, so there is none to clear.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface
{

	public static void clearAllNotifications(Context context)
	{
	}
}
