/*
 * Holds the two columns DatabaseUtil reads and writes for one recording.
 */
package com.solvito.tiku.json;

/**
 * 录制件在数据库中的下载状态与本地路径
 */
public class LiveVod
{

	public String status;
	public String localPath;
}
