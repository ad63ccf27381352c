/*
 * Keeps one LiveVod table in tiku.db at version 1, keyed by vodId, with a status and a local path
 * per row. queryByVodId reads one row into a LiveVod, and UpdateVodId writes both fields back.
 * Neither method inserts, so an update changes nothing unless the row already exists.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 数据库操作类：录制件的下载状态与本地路径，行由录制件列表页面写入
 */
public class DatabaseUtil extends SQLiteOpenHelper
{

	public static final String TABLE_LIVEVOD = "LiveVod";

	public DatabaseUtil(Context context)
	{
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// vodId is the primary key, so a second row with the same id is refused.
		db.execSQL("CREATE TABLE " + TABLE_LIVEVOD
				+ " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public LiveVod queryByVodId(String vodId)
	{
		Cursor cursor = getReadableDatabase().query(TABLE_LIVEVOD, new String[]
		{
				"status", "localPath"
		}, "vodId = ?", new String[]
		{
				vodId
		}, null, null, null);
		try
		{
			// An id with no row gives null, not an empty LiveVod.
			if (!cursor.moveToFirst())
			{
				return null;
			}
			LiveVod vod = new LiveVod();
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
			return vod;
		} finally
		{
			// Closed in finally, so the cursor is freed on both return paths.
			cursor.close();
		}
	}

	public void UpdateVodId(LiveVod vod, String vodId)
	{
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// Both columns are overwritten, so a null field in vod stores null.
		getWritableDatabase().update(TABLE_LIVEVOD, values, "vodId = ?", new String[]
		{
				vodId
		});
	}
}
