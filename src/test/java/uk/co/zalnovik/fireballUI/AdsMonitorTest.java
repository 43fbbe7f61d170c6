/*
 * Tests AdsMonitor's timing by advancing the main-looper clock between draw calls. Frames spaced
 * under 100 ms that run for more than 3000 ms send one MESSAGE_ADSMONITOR_KILL_AD to the handler
 * passed to InitAdsMonitor, and calling InitAdsMonitor again lets it send another.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** F5: AdsMonitor sends one kill message after more than 3 s of continuous rendering. */
@RunWith(RobolectricTestRunner.class)
public class AdsMonitorTest
{
	final List<Integer> got = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message m)
		{
			got.add(m.what);
		}
	};
	final AdsMonitor monitor = new AdsMonitor(RuntimeEnvironment.getApplication(), null);
	final Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

	/** Draws a frame every gapMs for totalMs, starting gapMs from now. */
	void render(int gapMs, int totalMs)
	{
		// Each pass advances the clock by gapMs and then draws, so render(50, 3000) gives 60
		// frames ending 3000 ms later. The final idle delivers any message sent by the last draw.
		for (int t = 0; t < totalMs; t += gapMs)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMs));
			monitor.draw(canvas);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void killsOnceAfterThreeSecondsOfRendering()
	{
		monitor.InitAdsMonitor(handler);
		monitor.draw(canvas);
		render(50, 3000);
		assertEquals(0, got.size());
		// 3000 ms of drawing is not enough, but the frame at 3050 ms is.
		render(50, 50);
		assertEquals(1, got.size());
		assertEquals(AdsMonitor.MESSAGE_ADSMONITOR_KILL_AD, (int)got.get(0));
		render(50, 2000);
		assertEquals(1, got.size());

		monitor.InitAdsMonitor(handler);
		// After re-arming, the run still counts from the first draw, so the very next frame sends
		// again.
		render(50, 50);
		assertEquals(2, got.size());
	}

	@Test
	public void gapsOfAtLeast100msRestartTheSession()
	{
		monitor.InitAdsMonitor(handler);
		monitor.draw(canvas);
		render(100, 5000);
		render(99, 2500);
		// 100 ms gaps restart the run at every frame for 5000 ms. After the 150 ms gap the run
		// counts from the next frame, so 3000 ms of 50 ms frames is one frame short.
		render(150, 150);
		render(50, 3000);
		assertEquals(0, got.size());
		render(50, 50);
		assertEquals(1, got.size());

		AdsMonitor unhandled = new AdsMonitor(RuntimeEnvironment.getApplication(), null);
		for (int t = 0; t <= 3050; t += 50)
		{
			// With no handler ever given, 62 frames spanning 3050 ms still set mKillDone.
			unhandled.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(unhandled.mKillDone);
	}
}
