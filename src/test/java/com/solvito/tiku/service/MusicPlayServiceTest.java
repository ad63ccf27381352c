/*
 * Robolectric tests for MusicPlayService, driven by broadcasts and observed through the broadcasts
 * it sends and through its private player field, read by reflection. setUp registers three sources
 * with ShadowMediaPlayer. The local one prepares at once; the online one takes 500 ms to prepare
 * and reports 50 percent buffered at 100 ms of playback; the secure one has the same delay but no
 * buffering event. Tests advance the main looper by set times to move preparation and playback
 * forward.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import com.solvito.newer.tiku.tools.GlobalConsts;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest
{

	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String ONLINE = "http://localhost/lesson.mp3";
	private static final String SECURE = "https://localhost/lesson.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlayService> service;

	@Before
	public void setUp()
	{
		// 60 s long, with no prepare delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60000, 0));
		// Online media takes 500 ms to prepare, and half of it is loaded soon after it plays.
		MediaInfo online = new MediaInfo(60000, 500);
		// Fetches the service's buffering listener from MediaPlayer's private field and calls it
		// with 50 once playback reaches 100 ms.
		online.scheduleEventAtOffset(100, (mp, shadow) -> ((MediaPlayer.OnBufferingUpdateListener)
				ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 50));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONLINE), online);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(60000, 500));
		service = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown()
	{
		// Null when a test has already destroyed the service itself.
		if (service != null)
		{
			service.destroy();
		}
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent);
		// idle runs only tasks that are due now; delayed ones, such as a pending prepare, need
		// idleFor.
		shadowOf(getMainLooper()).idle();
	}

	private void play(String path)
	{
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path));
		// One second covers the 500 ms online prepare and the buffering event at 100 ms of
		// playback.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private void seekTo(int progress)
	{
		send(new Intent(GlobalConsts.ACTION_SEEKTO).putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS,
				progress));
	}

	private Intent last(String action)
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches newest first, so it returns the latest broadcast with that action, or null if
		// there is none.
		for (int i = sent.size() - 1; i >= 0; i--)
		{
			if (action.equals(sent.get(i).getAction()))
			{
				return sent.get(i);
			}
		}
		return null;
	}

	// The position comes from the service's own thread while it plays.
	private void awaitProgress() throws InterruptedException
	{
		// Polls up to 300 times at 10 ms each, about 3 s, because the worker thread sends on its
		// own schedule.
		for (int i = 0; i < 300 && last(GlobalConsts.ACTION_UPDATE_PROGRESS) == null; i++)
		{
			Thread.sleep(10);
		}
		// Fails with NullPointerException if no update arrived in time.
		assertTrue(last(GlobalConsts.ACTION_UPDATE_PROGRESS).hasExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS));
	}

	private ShadowMediaPlayer player()
	{
		// Reads the private field named player, so renaming it in the service breaks these tests.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(service.get(), "player"));
	}

	@Test
	public void playsLocalAndOnlineMedia() throws InterruptedException
	{
		play(LOCAL);
		Intent state = last(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		// The duration in the state broadcast equals the registered 60000 ms.
		assertEquals(60000, state.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));
		awaitProgress();

		play(ONLINE);
		assertEquals(State.STARTED, player().getState());
		assertEquals(DataSource.toDataSource(ONLINE), player().getDataSource());
		// The 50 from the buffering event comes through as the secondary progress.
		assertEquals(50, last(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED).getIntExtra(
				GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));

		// A secure stream is still preparing, off the main thread, when the broadcast is handled.
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, SECURE));
		// send idles without advancing time, so the 500 ms prepare delay keeps the player in
		// PREPARING.
		assertEquals(State.PREPARING, player().getState());
	}

	@Test
	public void destroyingWhilePlayingEndsTheProgressThread() throws InterruptedException
	{
		play(LOCAL);
		awaitProgress();
		// The worker is captured through the private workThread field before destroy runs.
		Thread worker = ReflectionHelpers.getField(service.get(), "workThread");
		service.destroy();
		// Set to null so tearDown does not destroy the service a second time.
		service = null;
		// Waits up to 3 s for the thread to end.
		worker.join(3000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void pausesResumesSeeksWithinWhatIsLoadedStopsAndEnds()
	{
		play(ONLINE);
		// 50 percent of 60000 ms is 30000 ms loaded, so a seek to 40000 is not taken and the one
		// to 20000 is.
		seekTo(40000);
		assertTrue(player().getCurrentPositionRaw() < 40000);
		seekTo(20000);
		assertEquals(20000, player().getCurrentPositionRaw());

		send(new Intent(GlobalConsts.ACTION_PAUSE));
		assertEquals(State.PAUSED, player().getState());
		// With EXTRA_NEW_MEDIA false, the paused media starts again instead of loading a path.
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertEquals(State.STARTED, player().getState());
		send(new Intent(GlobalConsts.ACTION_STOP));
		assertEquals(State.STOPPED, player().getState());

		play(LOCAL);
		// Advancing 60 s plays the 60 s local media to its end, which must be reported as
		// STATE_OVER.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertEquals(GlobalConsts.STATE_OVER,
				last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));

		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// The stop-service broadcast must make the service stop itself.
		send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void trialPlayStartsAtTheGivenPoint()
	{
		// With EXTRA_FROM_ANALY set, playback must begin at the given 30000 ms once the media is
		// prepared.
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, ONLINE)
				.putExtra(GlobalConsts.EXTRA_FROM_ANALY, true)
				.putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 30000)
				.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 10000));
		// 500 ms is exactly the online prepare delay.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(State.STARTED, player().getState());
		assertEquals(30000, player().getCurrentPositionRaw());
		Intent state = last(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		// In this mode the state broadcast leaves out the duration extra.
		assertFalse(state.hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));
	}
}
