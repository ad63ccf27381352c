/*
 * Stand-in for the Gensee live-class SDK's download states, which no registry here serves.
 */
package com.gensee.download;

public enum VodDownLoadStatus
{
	BEGIN(1), START(2), WAIT(3), DENY(4), FINISH(5), STOP(6), FAILED(7);

	private final int status;

	VodDownLoadStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}
