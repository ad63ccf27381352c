/*
 * Connects a Gensee VodDownLoader to the app's database and UI. Broadcasts for add, delete, begin,
 * stop and refresh turn into downloader calls, and the downloader's callbacks write each
 * download's new status (and, on finish, its local path) into the database row with the same vod
 * id. After every command and callback, notifyData rebuilds the downloader's list as VodDownEntity
 * snapshots and broadcasts it. onCreate must run first: it creates the database helper and
 * downloader, resumes unfinished entries and only then registers the receiver; onDestroy
 * unregisters before releasing the downloader.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频的下载
 * 
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	/**
	 * Used only by the GenseeLog calls in onDLPrepare and onDLStart; the other log lines use the
	 * "LiveLoad" tags.
	 */
	private static final String TAG = "DownloadService";
	/**
	 * Toast显示时间
	 */
	private static final int DURTIME = 2000;
	/**
	 * 下载组件
	 */
	private VodDownLoader mVodDownLoader;

	private IntentFilter filter;
	/**
	 * Written in onDLPrepare with the id the downloader most recently reported as preparing.
	 */
	private String currentVodId;
	/**
	 * Sequence number attached to each list broadcast; post-increment means the first broadcast
	 * carries 0. Being static, it keeps counting if the service is recreated in the same process.
	 */
	private static int index = 0;

	/**
	 * 下载操作的广播接收者
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a handler, so this runs on the main thread, the same thread that
			// shows the toasts in download().
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if (GlobalConsts.ACTION_LIVE_ADD.equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				// Only ADD goes through download(), which reports the downloader's result code
				// with a toast; BEGIN below calls the downloader directly and reports nothing.
				download(vodId);

			} else if (GlobalConsts.ACTION_LIVE_DELETE.equals(action)) {
				// Takes the list of ids under "vodlist" and deletes them all in one call.
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				// The number passed to notifyData only names the trigger; of these, only 5
				// (finish) changes what notifyData does.
				notifyData(1);

			} else if (GlobalConsts.ACTION_LIVE_BEGIN.equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);

			} else if (GlobalConsts.ACTION_LIVE_STOP.equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);

			} else if (GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE.equals(action)) {
				notifyData(4);
			}
		}

	}

	private LiveReceiver receiver;
	private DatabaseUtil baseUtil;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 数据库操作类的实例化
		baseUtil = new DatabaseUtil(this);
		// 下载功能初始化
		ChatResource.initChatResource(this);
		// 下载组件的实例
		mVodDownLoader = VodDownLoader.instance(this, this, null);

		// Lets the downloader move on to the next queued entry by itself when one ends.
		mVodDownLoader.setAutoDownloadNext(true);

		// 恢复未完成的下载
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Resumes every entry left in START, BEGIN, WAIT or DENY state; entries in any other state
		// stay as they are.
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus())
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
		}

		// 注册广播接收者
		receiver = new LiveReceiver();

		filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_LIVE_ADD);
		filter.addAction(GlobalConsts.ACTION_LIVE_DELETE);
		filter.addAction(GlobalConsts.ACTION_LIVE_BEGIN);
		filter.addAction(GlobalConsts.ACTION_LIVE_STOP);
		filter.addAction(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);
		// From Android 13 a registration flag is given; RECEIVER_NOT_EXPORTED limits the receiver
		// to broadcasts sent from inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {

		// 更新数据库
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// The status column holds the status number as a decimal string, built by concatenating it
		// onto "".
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);

		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Unlike the other callbacks, this stores the literal "100" rather than a
		// VodDownLoadStatus value.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);

		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);

		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose stored status is the empty string is left unchanged, and no list broadcast
		// is sent for it.
		if (!"".equals(vodBean.status)) {
			vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);

			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);

		notifyData(10);

	}

	@Override
	public void onDestroy() {
		// Unregistering first stops commands from reaching mVodDownLoader after it is released and
		// set to null.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * 开始或者继续下载方法
	 * 
	 */
	private void download(String vodId) {
		// Auto-download-next is switched on again before each request. The synchronized block
		// makes concurrent calls start their downloads one at a time.
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			// Codes 1, 3, 4, 5 and 6 each show a toast: already queued, SD card error, target
			// missing, empty argument, empty download address. Any other return value shows
			// nothing.
			switch (ret) {
			case 1:
				// 录制件在下载队列中
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;

			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;

			case 4:
				// 目标不存在
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;

			case 5:
				// 传入参数为空
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;

			case 6:
				// 下载地址为空
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			}
		}
	}

	/**
	 * 广播当前的下载列表
	 * 
	 * @param tag
	 *            触发刷新的事件类型，5 为下载完成
	 */
	private void notifyData(int tag) {
		// Reads the downloader's current list on every call, so each broadcast is a full snapshot
		// rather than a change.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		// For a finish event it also logs the list size and each entry's nickname before building
		// the snapshot.
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload",
						"downloadList : " + downloadList.get(i).getNickName());
			}

		}

		// Copies five fields per entry into VodDownEntity. For example, two downloader entries
		// produce a two-element list.
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		Intent intent = new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST);
		// The ArrayList is cast to Serializable so the Serializable putExtra overload is chosen.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}

}
