/*
 * Robolectric tests for LiveDownloadService, driven by broadcasts that carry a vodId extra.
 * VodDownLoader reads recordings from a temporary folder set through its source property. Each
 * recording writes a file there and a matching tiku.db row. The tests step or idle the main
 * looper, where the downloader copies one 8192-byte piece per task, and then check the row's
 * status and path, the copied bytes, toasts and the list broadcasts.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest
{

	// Plays Gensee's server: one file per recording, named by its vodId.
	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DatabaseUtil db;
	private ServiceController<LiveDownloadService> service;

	@Before
	public void setUp()
	{
		// Set before the service is created, so every lookup the downloader makes lands in this
		// test's folder.
		System.setProperty(VodDownLoader.SOURCE_PROPERTY, server.getRoot().getPath());
		db = new DatabaseUtil(app);
		// Only create runs here; the tests reach the service by broadcast.
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	// A recording on the server, with its row as the recordings screen writes it.
	private byte[] recording(String vodId) throws IOException
	{
		// 20000 bytes copy in pieces of 8192, 8192 and 3616, reporting 40, 81 and then 100
		// percent; a fourth read returns -1 and finishes.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
		{
			// The bytes vary with the id, so a copy of the wrong recording would not compare
			// equal.
			data[i] = (byte) (i * 31 + vodId.hashCode());
		}
		Files.write(new File(server.getRoot(), vodId).toPath(), data);
		ContentValues row = new ContentValues();
		row.put("vodId", vodId);
		// Status starts empty and localPath null, as a row stands before any download.
		row.put("status", "");
		db.getWritableDatabase().insert(DatabaseUtil.TABLE_LIVEVOD, null, row);
		return data;
	}

	private void send(String action, String vodId)
	{
		app.sendBroadcast(new Intent(action).putExtra("vodId", vodId));
	}

	private void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	private String status(String vodId)
	{
		// Throws NullPointerException when no row exists, since queryByVodId returns null then.
		return db.queryByVodId(vodId).status;
	}

	private static String status(VodDownLoadStatus status)
	{
		// Status codes are compared as decimal strings, so FINISH is "5".
		return "" + status.getStatus();
	}

	/**
	 * Keeps only the list broadcasts sent so far, in the order they were sent.
	 */
	private List<Intent> lists()
	{
		List<Intent> lists = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(intent.getAction()))
			{
				lists.add(intent);
			}
		}
		return lists;
	}

	@SuppressWarnings("unchecked")
	private VodDownEntity listed(String vodId)
	{
		// Looks only in the newest list broadcast; null means the id is absent from it.
		List<Intent> lists = lists();
		for (VodDownEntity entity : (List<VodDownEntity>) lists.get(lists.size() - 1)
				.getSerializableExtra("vodentity"))
		{
			if (vodId.equals(entity.getDownloadId))
			{
				return entity;
			}
		}
		return null;
	}

	@Test
	public void addedRecordingDownloads() throws IOException
	{
		byte[] data = recording("v1");
		send(GlobalConsts.ACTION_LIVE_ADD, "v1");
		// The first task handles the broadcast, which posts the job; the second runs the job's
		// prepare step.
		shadowOf(getMainLooper()).runOneTask();
		shadowOf(getMainLooper()).runOneTask();
		assertEquals("100", status("v1"));
		// The third task opens the files and reports the start.
		shadowOf(getMainLooper()).runOneTask();
		assertEquals(status(VodDownLoadStatus.START), status("v1"));
		// Idling runs the remaining piece steps and the final read that finishes the download.
		idle();

		LiveVod vod = db.queryByVodId("v1");
		assertEquals(status(VodDownLoadStatus.FINISH), vod.status);
		// The file at localPath must match the source byte for byte.
		assertArrayEquals(data, Files.readAllBytes(new File(vod.localPath).toPath()));
		VodDownEntity entity = listed("v1");
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
		assertEquals(100, entity.getnPercent);
		assertEquals(data.length, entity.getnLength);
		List<Intent> lists = lists();
		// This holds when index grows by one per list broadcast: four lists indexed 7 to 10 differ
		// by 3.
		assertEquals(lists.size() - 1, lists.get(lists.size() - 1).getIntExtra("index", -1)
				- lists.get(0).getIntExtra("index", -1));
	}

	@Test
	public void wrongAddTellsWhy() throws IOException
	{
		// The three cases follow download's checks in order: empty id, no source file, already
		// queued.
		send(GlobalConsts.ACTION_LIVE_ADD, "");
		idle();
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send(GlobalConsts.ACTION_LIVE_ADD, "v2");
		idle();
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());

		recording("v2");
		send(GlobalConsts.ACTION_LIVE_ADD, "v2");
		// The second add comes before idling, so it finds the entry still in the queue.
		send(GlobalConsts.ACTION_LIVE_ADD, "v2");
		idle();
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopsBeginsAgainAndDeletes() throws IOException
	{
		recording("v3");
		send(GlobalConsts.ACTION_LIVE_ADD, "v3");
		shadowOf(getMainLooper()).runOneTask();
		shadowOf(getMainLooper()).runOneTask();
		// halt removes the job's callbacks and closes its streams, so no more pieces are copied;
		// the row and the list both show STOP.
		send(GlobalConsts.ACTION_LIVE_STOP, "v3");
		idle();
		assertEquals(status(VodDownLoadStatus.STOP), status("v3"));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("v3").getnStatus);

		send(GlobalConsts.ACTION_LIVE_BEGIN, "v3");
		idle();
		// After the begin broadcast, the row's localPath must name an existing file.
		File local = new File(db.queryByVodId("v3").localPath);
		assertTrue(local.isFile());

		// The ids go in a string list under vodlist; delete drops each entry from the shared list
		// and removes its file from the downloader's folder.
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_DELETE).putStringArrayListExtra(
				"vodlist", new ArrayList<String>(Collections.singletonList("v3"))));
		idle();
		assertFalse(local.exists());
		assertEquals(null, listed("v3"));

		int sent = lists().size();
		// A list request with no id must send exactly one more list broadcast.
		send(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE, null);
		idle();
		assertEquals(sent + 1, lists().size());
	}

	@Test
	public void unfinishedDownloadStartsAgainWithTheService() throws IOException
	{
		recording("v4");
		send(GlobalConsts.ACTION_LIVE_ADD, "v4");
		shadowOf(getMainLooper()).runOneTask();
		// Destroyed after only the broadcast task, before the prepare step ran, so the row keeps
		// its empty status.
		service.destroy();
		idle();
		assertEquals("", status("v4"));

		// The entry survives in VodDownLoader's static list, which outlives the destroyed
		// downloader; the test expects a new service to carry it to FINISH.
		Robolectric.buildService(LiveDownloadService.class).create();
		idle();
		assertEquals(status(VodDownLoadStatus.FINISH), status("v4"));
	}
}
