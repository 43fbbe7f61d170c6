package uk.co.zalnovik.fireballUI;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Helper class for wrapping some Actionbar API methods - allowing us to call them even though
 * they didn't exist in early APIs and so would have caused classloading errors.
 *
 */

public class ActionBarAPIWrapper {

	/**
	 * getActionBar() can return null, for instance when the theme has no action bar, so every
	 * method here checks before using it.
	 */
	public static void showActionBar(Activity context, boolean aShowTitle) {
		ActionBar lActionBar = context.getActionBar();
		if (lActionBar != null) {
			lActionBar.setDisplayShowTitleEnabled(aShowTitle);
			lActionBar.show();
		}
	}
	
	
	public static void hideActionBar(Activity context) {
		ActionBar lActionBar = context.getActionBar();
		if (lActionBar != null) {
			lActionBar.hide();
		}
	}
	
	
	public static void invalidateOptionsMenu(Activity context) {
		context.invalidateOptionsMenu();
	}

	
	/**
	 * With no action bar this reports false, so callers can treat a missing bar the same as a
	 * hidden one.
	 */
	public static boolean isShowing(Activity context) {
		ActionBar lActionBar = context.getActionBar();
		if (lActionBar == null) {
			return false;
		} else {
			return lActionBar.isShowing();
		}
	}
	
}
