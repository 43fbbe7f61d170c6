/*
 * Checks the static helpers in HelperAPIs, ActionBarAPIWrapper and PointerAPIWrapper against a
 * Robolectric device of 400 by 700 dp at hdpi in portrait. Activities are built with a chosen
 * theme, so the action bar calls can be tried both with and without a bar.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.os.Build;
import android.view.MotionEvent;

/** F6: HelperAPIs and its wrappers, ActionBarAPIWrapper and PointerAPIWrapper. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-normal-long-port-hdpi")
public class HelperAPIsTest
{
	/**
	 * The theme is set before setup() creates the activity's window, so whether the activity has
	 * an action bar follows aTheme.
	 */
	static Activity activity(int aTheme)
	{
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class);
		c.get().setTheme(aTheme);
		return c.setup().get();
	}

	@Test
	public void versionScreenAndIntentFlags()
	{
		assertEquals(Build.VERSION.SDK_INT, HelperAPIs.getAndroidVersion());
		assertEquals(35, HelperAPIs.getAndroidVersion());
		assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, HelperAPIs.getPendingIntentFlags());
		Activity a = activity(android.R.style.Theme_Material_Light_NoActionBar);
		// At hdpi's 1.5 scale, 400 by 700 dp gives 600 by 1050 px.
		assertArrayEquals(new int[] {600, 1050}, HelperAPIs.getScreenSize(a));
		assertEquals(HelperAPIs.SCREEN_CONFIG_SIZE_NORMAL, HelperAPIs.getConfigScreenSize(a));
		assertEquals(HelperAPIs.SCREEN_CONFIG_DENSITY_HIGH, HelperAPIs.getConfigDensity(a));
	}

	@Test
	public void actionBarShownAndHiddenOnlyWhenThereIsOne()
	{
		Activity a = activity(android.R.style.Theme_Material_Light_DarkActionBar);
		ActionBar bar = a.getActionBar();
		ActionBarAPIWrapper.hideActionBar(a);
		assertFalse(ActionBarAPIWrapper.isShowing(a));
		// The bar is shown without DISPLAY_SHOW_TITLE when false is passed, and with it when true
		// is passed.
		ActionBarAPIWrapper.showActionBar(a, false);
		assertTrue(ActionBarAPIWrapper.isShowing(a));
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
		ActionBarAPIWrapper.showActionBar(a, true);
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);

		Activity none = activity(android.R.style.Theme_Material_Light_NoActionBar);
		assertNull(none.getActionBar());
		// Without an action bar these calls throw nothing, and isShowing reports false.
		ActionBarAPIWrapper.showActionBar(none, true);
		ActionBarAPIWrapper.hideActionBar(none);
		assertFalse(ActionBarAPIWrapper.isShowing(none));
	}

	@Test
	public void pointerCallsReadTheGivenPointer()
	{
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[0].id = 0;
		props[1].id = 7;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 5.5f;
		coords[1].x = 12.9f;
		coords[1].y = -3.7f;
		int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		MotionEvent e = MotionEvent.obtain(0, 0, up, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		assertEquals(2, PointerAPIWrapper.getPointerCount(e));
		assertEquals(7, PointerAPIWrapper.getPointerId(e, 1));
		assertEquals(1, PointerAPIWrapper.findPointerIndex(e, 7));
		assertEquals(MotionEvent.ACTION_POINTER_UP, PointerAPIWrapper.getActionType(e));
		assertTrue(PointerAPIWrapper.isACTION_POINTER_UP_event(e));
		// Coordinates are cut toward zero: 12.9 gives 12, -3.7 gives -3 and 5.5 gives 5.
		assertEquals(12, PointerAPIWrapper.getXFromIndex(e, 1));
		assertEquals(-3, PointerAPIWrapper.getYFromIndex(e, 1));
		assertEquals(5, PointerAPIWrapper.getXFromIndex(e, 0));
		assertFalse(PointerAPIWrapper.isACTION_POINTER_UP_event(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
	}
}
