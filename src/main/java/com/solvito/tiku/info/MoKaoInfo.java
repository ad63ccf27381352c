/*
 * Carries one mock exam's start time, serializable so it can travel as an intent extra.
 */
package com.solvito.tiku.info;

import java.io.Serializable;

/**
 * 模考信息
 */
public class MoKaoInfo implements Serializable
{

	private static final long serialVersionUID = 1L;

	// 模考开始时间（秒）
	public long BeginDate;
}
