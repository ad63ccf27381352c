/*
 * Stand-in for the Gensee live-class SDK, which no registry here serves: the SDK loads its chat
 * resources here, and the stand-in has none.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource
{

	public static void initChatResource(Context context)
	{
	}
}
