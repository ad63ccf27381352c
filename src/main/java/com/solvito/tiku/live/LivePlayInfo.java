/*
 * Carries a live lesson's short slogan, serializable so it can ride in an intent extra.
 */
package com.solvito.tiku.live;

import java.io.Serializable;

/**
 * 直播信息
 */
public class LivePlayInfo implements Serializable
{

	private static final long serialVersionUID = 1L;

	public String ShortSlogan;

	public String getShortSlogan()
	{
		return ShortSlogan;
	}
}
