package uk.co.zalnovik.fireballUI;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import uk.co.zalnovik.sudokufree.R;

/** Shared by the board view tests: drawables, a handler recording message codes, time, touches and a recording canvas. */
public abstract class BoardTestBase
{
	static final int D1 = R.drawable.img_digit_1, D2 = R.drawable.img_digit_2, D3 = R.drawable.img_digit_3, D4 = R.drawable.img_digit_4;
	static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

	final List<Integer> got = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message m)
		{
			got.add(m.what);
		}
	};

	/**
	 * Advancing the main looper's clock is what runs the animation steps posted with delays.
	 */
	static void idle(long aMs)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMs));
	}

	static boolean touch(View v, int aAction, int x, int y)
	{
		// Down time, event time and meta state are all 0.
		return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, aAction, x, y, 0));
	}

	/** A two-finger event: pointer id 1 at (500,250) is index 0, pointer id 0 at (x,y) is index 1. */
	static MotionEvent twoFingers(int aAction, int x, int y)
	{
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		p[0].id = 1;
		p[1].id = 0;
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		c[0].x = 500;
		c[0].y = 250;
		c[1].x = x;
		c[1].y = y;
		// Index 1 carries pointer id 0, the id a one-finger touch uses, so ACTION_POINTER_UP for
		// index 1 lifts that finger. Meta state and button state are 0, both precisions are 1, and
		// the remaining fields are 0.
		return MotionEvent.obtain(0, 0, aAction, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Logs each bitmap draw as "index@x,y:alpha" (index into the view's bitmaps, or bg), and each rotate and scale. */
	static class Rec extends Canvas
	{
		final List<String> log = new ArrayList<>();
		final Bitmap[] bitmaps;
		final Bitmap bg;

		Rec(Bitmap[] aBitmaps, Bitmap aBg)
		{
			// Nothing is painted: the draw, rotate and scale overrides do not call super. Logged
			// coordinates are therefore before any transform.
			super(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
			bitmaps = aBitmaps;
			bg = aBg;
		}

		@Override
		public void drawBitmap(Bitmap b, float x, float y, Paint p)
		{
			// A bitmap outside the array logs as -1. The paint must not be null.
			log.add((b == bg ? "bg" : "" + Arrays.asList(bitmaps).indexOf(b)) + "@" + (int)x + "," + (int)y + ":" + p.getAlpha());
		}

		@Override
		public void rotate(float aDegrees)
		{
			log.add("rotate " + (int)aDegrees);
		}

		@Override
		public void scale(float sx, float sy)
		{
			log.add("scale " + sx + "," + sy);
		}
	}
}
