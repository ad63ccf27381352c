/*
 * Holds one download's id, subject, status code, percent and byte length, serializable so a list
 * of them fits in a broadcast extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * 下载列表中的一项，随列表广播发给页面
 */
public class VodDownEntity implements Serializable
{

	private static final long serialVersionUID = 1L;

	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
