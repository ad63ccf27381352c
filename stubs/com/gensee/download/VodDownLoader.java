/*
 * Stand-in for the Gensee live-class SDK's recorded-lesson downloader, which no registry here
 * serves. Gensee's servers are played by a folder, named by the system property
 * gensee.vod.source, that holds one file per recording, named by its vodId. A download copies
 * that file into the downloader's folder a piece at a time on the main looper, so that a stop
 * can come between two pieces.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader
{

	public static final String SOURCE_PROPERTY = "gensee.vod.source";

	public interface OnDownloadListener
	{
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	// Outlives one downloader within the process, so a new one finds what an earlier one left.
	private static final List<VodDownLoadEntity> entries = new ArrayList<VodDownLoadEntity>();

	private final OnDownloadListener listener;
	private final File folder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// What waits or runs in this downloader; the running one is first.
	private final List<VodDownLoadEntity> queue = new ArrayList<VodDownLoadEntity>();
	private Job job;
	private boolean autoDownloadNext;

	private VodDownLoader(OnDownloadListener listener, File folder)
	{
		this.listener = listener;
		this.folder = folder;
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener,
			String folder)
	{
		return new VodDownLoader(listener, folder != null ? new File(folder) : new File(
				context.getFilesDir(), "vod"));
	}

	public void setAutoDownloadNext(boolean autoDownloadNext)
	{
		this.autoDownloadNext = autoDownloadNext;
	}

	public List<VodDownLoadEntity> getDownloadList()
	{
		return new ArrayList<VodDownLoadEntity>(entries);
	}

	/**
	 * @return 0 queued, 1 already waiting or running here, 4 no such recording, 5 empty id
	 */
	public int download(String vodId)
	{
		if (vodId == null || vodId.length() == 0)
		{
			return 5;
		}
		if (!source(vodId).isFile())
		{
			return 4;
		}
		VodDownLoadEntity entity = find(vodId);
		if (entity == null)
		{
			entity = new VodDownLoadEntity(vodId);
			entries.add(entity);
		} else if (queue.contains(entity))
		{
			return 1;
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(entity);
		next();
		return 0;
	}

	public void stop(String vodId)
	{
		VodDownLoadEntity entity = find(vodId);
		if (entity != null && halt(entity))
		{
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
			listener.onDLStop(vodId);
			if (autoDownloadNext)
			{
				next();
			}
		}
	}

	public void delete(List<String> vodIds)
	{
		for (String vodId : vodIds)
		{
			VodDownLoadEntity entity = find(vodId);
			if (entity != null)
			{
				halt(entity);
				entries.remove(entity);
				new File(folder, vodId).delete();
			}
		}
		next();
	}

	public void release()
	{
		if (job != null)
		{
			job.cancel();
			job = null;
		}
		queue.clear();
	}

	// The recording as the server holds it.
	private static File source(String vodId)
	{
		return new File(System.getProperty(SOURCE_PROPERTY, ""), vodId);
	}

	private VodDownLoadEntity find(String vodId)
	{
		for (VodDownLoadEntity entity : entries)
		{
			if (entity.downLoadId.equals(vodId))
			{
				return entity;
			}
		}
		return null;
	}

	// Takes the entry out of this downloader's queue, cancelling it if it runs.
	private boolean halt(VodDownLoadEntity entity)
	{
		if (job != null && job.entity == entity)
		{
			job.cancel();
			job = null;
		}
		return queue.remove(entity);
	}

	private void next()
	{
		if (job == null && !queue.isEmpty())
		{
			job = new Job(queue.get(0));
			handler.post(job);
		}
	}

	private void end(VodDownLoadEntity entity)
	{
		queue.remove(entity);
		job = null;
		if (autoDownloadNext)
		{
			next();
		}
	}

	/** One download: prepare, start, then one piece of the file each time it runs. */
	private class Job implements Runnable
	{

		final VodDownLoadEntity entity;
		private int step;
		private long done;
		private InputStream in;
		private OutputStream out;

		Job(VodDownLoadEntity entity)
		{
			this.entity = entity;
		}

		@Override
		public void run()
		{
			String vodId = entity.downLoadId;
			File target = new File(folder, vodId);
			try
			{
				if (step == 0)
				{
					entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
					listener.onDLPrepare(vodId);
				} else if (step == 1)
				{
					File source = source(vodId);
					entity.nLength = source.length();
					entity.nPercent = 0;
					folder.mkdirs();
					in = new FileInputStream(source);
					out = new FileOutputStream(target);
					entity.nStatus = VodDownLoadStatus.START.getStatus();
					listener.onDLStart(vodId);
				} else
				{
					byte[] piece = new byte[8192];
					int read = in.read(piece);
					if (read < 0)
					{
						close();
						entity.nStatus = VodDownLoadStatus.FINISH.getStatus();
						entity.nPercent = 100;
						listener.onDLFinish(vodId, target.getPath());
						end(entity);
						return;
					}
					out.write(piece, 0, read);
					done += read;
					entity.nPercent = (int) (done * 100 / entity.nLength);
					listener.onDLPosition(vodId, entity.nPercent);
				}
				step++;
				handler.post(this);
			} catch (IOException e)
			{
				close();
				entity.nStatus = VodDownLoadStatus.FAILED.getStatus();
				listener.onDLError(vodId, 1);
				end(entity);
			}
		}

		void cancel()
		{
			handler.removeCallbacks(this);
			close();
		}

		private void close()
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			} catch (IOException e)
			{
			}
		}
	}
}
