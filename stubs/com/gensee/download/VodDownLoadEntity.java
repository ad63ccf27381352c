/*
 * Stand-in for the Gensee live-class SDK's download entry, which no registry here serves: one
 * recording in the downloader's list.
 */
package com.gensee.download;

public class VodDownLoadEntity
{

	final String downLoadId;
	int nStatus = VodDownLoadStatus.WAIT.getStatus();
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId)
	{
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId()
	{
		return downLoadId;
	}

	public int getnStatus()
	{
		return nStatus;
	}

	public int getnPercent()
	{
		return nPercent;
	}

	public long getnLength()
	{
		return nLength;
	}

	// The stand-in has no recording metadata: a recording is named by its id.
	public String getVodSubject()
	{
		return downLoadId;
	}

	public String getNickName()
	{
		return downLoadId;
	}
}
