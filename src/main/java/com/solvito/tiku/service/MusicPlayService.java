/*
 * Plays one audio path at a time in a MediaPlayer, controlled through broadcasts: PLAY (optionally
 * with a new path and a start offset and duration), PAUSE, STOP, SEEKTO and STOP_SERVICE. Player
 * callbacks broadcast end of playback, the prepared state with duration, and the buffering
 * percent. A worker thread broadcasts the current position every second while the player plays.
 * Otherwise it waits on its own monitor, so play, seekTo, onPrepared and onDestroy notify it after
 * changing state. Paths containing "http" are prepared asynchronously and started in onPrepared;
 * any other path is prepared and started at once.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

/**
 * 媒体播放器服务类，负责播放音频文件
 * 
 */
public class MusicPlayService extends Service {

	/**
	 * Last buffering percent (0–100) from onBufferingUpdate, reset to 0 for each new source;
	 * seekTo uses it to refuse seeks past the buffered part.
	 */
	private int currentPrecent = 0;
	/**
	 * An empty path makes play() return right after resetting the player.
	 */
	private String currentPath = "";

	/**
	 * Taken from the player once it is prepared, or from the PLAY intent when isFromAnaly is set.
	 */
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	/**
	 * Offset in milliseconds that onPrepared seeks to when isFromAnaly is set.
	 */
	private int startMills = 0;

	public void play(boolean newMedia) {
		// Only a paused player with newMedia false resumes in place. With newMedia false and no
		// pause, the current path is reloaded from the start.
		if (isPause && !newMedia) {
			// 如果是已经暂停的情况下，直接开始播放
			player.start();
		} else {
			try {
				player.reset();
				// reset() runs before the empty check, so the player is idle even when nothing is
				// played.
				if (currentPath.equals("")) {
					return;
				}
				currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				//在线地址使用
				if (currentPath.contains("http")) {
					// No start here: onPrepared starts playback once the stream is ready.
					player.prepareAsync();
				}else{
					//本地资源使用
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// Wakes the progress thread. In the asynchronous case the player is not playing yet, so
		// the thread waits again until onPrepared notifies it.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Example: totalDuration 200000 at 50% buffered allows seeks below 100000. With
		// isFromAnaly, duration 60000 and startMills 30000, the limit is 90000 × 50 / 100 = 45000.
		int bufferedMills = totalDuration * currentPrecent / 100;
		int totalMills = totalDuration;
		if(isFromAnaly){
			bufferedMills = (totalDuration + startMills) * currentPrecent / 100;
			totalMills = totalDuration + startMills;
		}
		// Local files count as fully buffered, so any time in [0, totalMills) is accepted.
		if(!currentPath.contains("http")){
			bufferedMills = totalMills;
		}
		if (time >= 0 && time < totalMills && time < bufferedMills) {
			player.seekTo(time);
			// A seek while paused also resumes playback and wakes the progress thread.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private MediaPlayer player;
	/**
	 * Separates paused from stopped, so play(false) can resume instead of reloading.
	 */
	private boolean isPause;
	private InnerReceiver receiver;
	private Thread workThread;
	/**
	 * Cleared to end the progress loop when STOP_SERVICE arrives or the service is destroyed.
	 */
	private boolean needUpdate;
	/**
	 * Keeps the worker thread's outer loop running; cleared only in onDestroy.
	 */
	private boolean isLooper;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// 播放完成，向activity通知
				Intent broadcast = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				broadcast.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				sendBroadcast(broadcast);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				default:
					// Returning false makes MediaPlayer call the completion listener, so errors
					// are reported as STATE_OVER as well.
					return false;
				}
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				//试看页面
				if(isFromAnaly){
					// totalDuration keeps the value from the intent, and the duration extra is
					// left out of the broadcast below.
					player.seekTo(startMills);
				}else{
					totalDuration = player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 更新进度条最大值
				Intent broadcast = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				broadcast.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_PLAYING);
				if(!isFromAnaly){
					broadcast.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, totalDuration);
				}
				sendBroadcast(broadcast);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPrecent = percent;
				Intent intent = new Intent(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
				intent.putExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		// 播放时每秒广播一次进度，暂停时等待唤醒
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// Broadcasts the position in milliseconds once a second for as long as
					// playback continues.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(GlobalConsts.ACTION_UPDATE_PROGRESS);
						intent.putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 持锁再查一次，唤醒不会在等待之前丢失
					synchronized (this) {
						// The thread itself is the monitor here, the same object that callers lock
						// with synchronized (workThread) before notify.
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_PAUSE);
		filter.addAction(GlobalConsts.ACTION_STOP);
		filter.addAction(GlobalConsts.ACTION_PLAY);
		filter.addAction(GlobalConsts.ACTION_SEEKTO);
		filter.addAction(GlobalConsts.ACTION_STOP_SERVICE);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STARTED);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before notify, so the woken thread leaves its outer loop instead
		// of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (GlobalConsts.ACTION_PLAY.equals(action)) {
				// Defaults to true, so a PLAY without this extra loads the path from the intent.
				boolean newMedia = intent.getBooleanExtra(GlobalConsts.EXTRA_NEW_MEDIA, true);
				if(newMedia)
					player.reset();

				// 播放录音
				// 判断是否是从创建还是从试听过来的。
				if (newMedia) {
					currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
					isFromAnaly = intent.getBooleanExtra(GlobalConsts.EXTRA_FROM_ANALY, false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
						// 播放的时长
						totalDuration = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0);
						// 播放录音的开始时间
						startMills = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 0);
					}
				}

				play(newMedia);
				
			} else if (GlobalConsts.ACTION_PAUSE.equals(action)) {

				pause();
			} else if (GlobalConsts.ACTION_STOP.equals(action)) {
				
				stop();
			} else if (GlobalConsts.ACTION_SEEKTO.equals(action)) {
				// Target position in milliseconds, 0 when missing; seekTo still checks it against
				// the buffered limit.
				int progress = intent.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0);
				seekTo(progress);
			} else if (GlobalConsts.ACTION_STOP_SERVICE.equals(action)) {
				// Stops progress broadcasts before stopSelf leads to onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
