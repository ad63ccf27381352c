/*
 * Holds an alarm's time and two flags; equals and hashCode use the same four fields, so equal
 * alarms hash alike.
 */
package com.solvito.tiku.info;

/**
 * 闹钟：时、分、秒与是否开启决定是否同一个闹钟；state 为 true 时响铃，false 时震动
 */
public class TimerAlarm
{

	public int Hour;
	public int Minute;
	public int Seconds;
	public boolean isAlarm;
	public boolean state;

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TimerAlarm))
		{
			return false;
		}
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute && Seconds == other.Seconds
				&& isAlarm == other.isAlarm;
	}

	@Override
	public int hashCode()
	{
		// Packs seconds of the day, doubled, plus the flag: 01:02:03 with isAlarm gives
		// ((60+2)*60+3)*2+1 = 7447.
		return ((Hour * 60 + Minute) * 60 + Seconds) * 2 + (isAlarm ? 1 : 0);
	}
}
