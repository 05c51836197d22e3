/*
 * Checks under Robolectric that MoviePlayActivity plays a movie cut out of a pack file, pauses and
 * resumes with its surface, and finishes when playback ends or when the pack is absent. It also
 * checks that MovieList maps movie names to offset and size pairs. Each activity test goes through
 * play(), which drives the surface callbacks the activity waits for.
 */
package jp.caltato.gpobb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayActivityTest {

	// Starts the activity, then creates its surface as the system would.
	private static MoviePlayActivity play() {
		// Robolectric creates no real surface, so every callback the activity registered on the
		// fake holder is told by hand that the surface exists.
		MoviePlayActivity activity = Robolectric.setupActivity(MoviePlayActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return activity;
	}

	@Test
	public void playsFirstMovieOfPackFileAndFinishes() throws Exception {
		File pack = new File(MoviePlayActivity.packFile);
		pack.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(pack, "rw")) {
			// A sparse file of this length covers every range listed in the MovieList test; the
			// last of them ends at 424241120 + 2103060 = 426344180.
			file.setLength(430000000L);
		}
		try {
			// Every media source reports a 1000 ms duration and no preparation delay, so playback
			// starts once the looper idles and completes 1000 ms later.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			MoviePlayActivity activity = play();
			shadowOf(Looper.getMainLooper()).idle();
			// The first log line under the activity's tag names the offset and size of the movie
			// read from the pack.
			assertEquals("offset=223883252size=2306040", ShadowLog.getLogsForTag(MoviePlayActivity.TAG).get(0).msg);
			assertTrue(activity.mediaPlayer.isPlaying());
			assertFalse(activity.isFinishing());

			// Leaving the app destroys the surface and returning makes it again.
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
			activity.surfaceDestroyed(holder);
			assertFalse(activity.mediaPlayer.isPlaying());
			activity.surfaceCreated(holder);
			assertTrue(activity.mediaPlayer.isPlaying());

			// Advancing the clock by the full duration lets the player complete, and completion
			// finishes the activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertTrue(activity.isFinishing());
		} finally {
			// The pack is deleted so that finishesWithoutPackFile still runs with no pack present.
			pack.delete();
		}
	}

	@Test
	public void finishesWithoutPackFile() {
		// With no pack file, the activity finishes during setup instead of playing.
		assertTrue(play().isFinishing());
	}

	@Test
	public void movieListGivesOffsetAndSize() {
		MovieList list = new MovieList();
		assertArrayEquals(new long[]{226189340, 2505336}, list.getInfo("EX01_02.mp4"));
		assertArrayEquals(new long[]{296351336, 4011977}, list.getInfo("EX12_05.mp4"));
		assertArrayEquals(new long[]{424241120, 2103060}, list.getInfo("EX31_02.mp4"));
		// An unknown name yields {0, 0} rather than an exception.
		assertArrayEquals(new long[]{0, 0}, list.getInfo("EX99_01.mp4"));
	}
}
