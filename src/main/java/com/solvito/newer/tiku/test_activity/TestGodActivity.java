package com.solvito.newer.tiku.test_activity;

import android.app.Activity;

/**
 * 拜考神页面，由拜考神提醒的通知打开
 */
public class TestGodActivity extends Activity
{
}
