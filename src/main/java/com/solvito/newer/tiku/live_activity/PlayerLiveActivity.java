package com.solvito.newer.tiku.live_activity;

import android.app.Activity;

/**
 * 直播页面，由直播提醒的通知打开
 */
public class PlayerLiveActivity extends Activity
{
}
