/*
 * Defines the broadcast action strings, intent-extra keys and integer codes that are shared
 * between components that send intents and components that receive them. The codes cover playback
 * states, play modes, live and on-demand list updates, the mock-exam match, and activity start and
 * stop. A sender and its receiver only connect when they use the same constant, so a changed
 * string breaks every pairing that relies on it.
 */
package com.solvito.newer.tiku.tools;

public class GlobalConsts
{

	/**
	 * Playback control actions share one prefix, and a receiver's filter must name the exact
	 * string.
	 */
	public static final String ACTION_PLAY = "com.solvito.WNKjijin.tiku.action.PLAY";
	public static final String ACTION_PAUSE = "com.solvito.WNKjijin.tiku.action.PAUSE";
	public static final String ACTION_STOP = "com.solvito.WNKjijin.tiku.action.STOP";
	
	/**
	 * Stopping the service has its own action, separate from ACTION_STOP for the track.
	 */
	public static final String ACTION_STOP_SERVICE = "com.solvito.WNKjijin.tiku.action.PLAY_STOP_SERVICE";

	/**
	 * Announces a track change and a play-state change; they pair with the extras defined below.
	 */
	public static final String ACTION_CURRENT_MUSIC_CHANGED = "com.solvito.WNKjijin.tiku.action.CURRENT_MUSIC_CHANGED";
	public static final String ACTION_PLAY_STATE = "com.solvito.WNKjijin.tiku.action.PLAY_STATE";
	
	public static final String ACTION_SEEKTO = "com.solvito.WNKjijin.tiku.action.SEEKTO";
	/**
	 * Carries progress values under EXTRA_CURRENT_PROGRESS and EXTRA_CURRENT_SECONDARYPROGRESS.
	 */
	public static final String ACTION_UPDATE_PROGRESS = "com.solvito.WNKjijin.tiku.action.PLAY_UPDATE_PROGRESS";
	/**
	 * The list-refresh and live actions below use other path segments than the action prefix
	 * above, so filters must copy them exactly.
	 */
	public static final String ACTION_CHAPTER_NOTIFYLIST = "com.solvito.WNKjijin.tiku.chapter.folder.notifyKJlist";
	public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.WNKjijin.tiku.live.vod.notifylist.service";
	public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.WNKjijin.tiku.live.vod.notifyWTKlist";
	public static final String ACTION_LIVE_DELETE = "com.solvito.WNKjijin.tiku.live.vod.delete";
	public static final String ACTION_LIVE_ADD = "com.solvito.WNKjijin.tiku.live.vod.add";
	public static final String ACTION_LIVE_STOP = "com.solvito.WNKjijin.tiku.live.vod.stop";
	public static final String ACTION_LIVE_BEGIN = "com.solvito.WNKjijin.tiku.live.vod.begin";
	/**
	 * AlarmReceiver broadcasts this with the mock-exam info stored in the extras under
	 * "MoKaoInfo".
	 */
	public static final String ACTION_MoKao_Match = "com.solvito.WNKjijin.tiku.MoKao_Match";

	public static final String ACTION_ACTIVITY_STARTED = "com.solvito.WNKjijin.tiku.action.ACTIVITY_STARTED";
	public static final String ACTION_ACTIVITY_STOP = "com.solvito.WNKjijin.tiku.action.ACTIVITY_STOP";
	
	

	/**
	 * State codes start at 1, so 0 is not one of these states.
	 */
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OTHERS = 3;
	public static final int STATE_OVER = 4;

	/**
	 * Extra keys are plain short strings, not prefixed, so they only have to be unique within one
	 * intent.
	 */
	public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
	public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";
	public static final String EXTRA_PLAY_STATE = "playState";
	public static final String EXTRA_NEW_MEDIA = "newmedia";
	public static final String EXTRA_NEW_MEDIAPATH = "newmediapath";
	public static final String EXTRA_FROM_ANALY = "fromanaly";
	public static final String EXTRA_PLAY_STARTMILLS = "playstartmills";
	public static final String EXTRA_PLAY_DURATION = "playduration";
	
	
	
	public static final String EXTRA_PLAY_MODE = "playMode";
	
	/**
	 * AlarmReceiver broadcasts this with a LivePlayInfo stored in the extras under "LivePlayInfo".
	 */
	public static final String ACTION_LIVE = "com.solvito.WNKjijin.tiku.live.live";
	/**
	 * 顺序播放
	 */
	public static final int PLAY_MODE_LOOP = 0;
	/**
	 * 随机播放
	 */
	public static final int PLAY_MODE_RAND = 1;
	/**
	 * 单曲循环
	 */

	public static final int PLAY_MODE_single = 2;

}
