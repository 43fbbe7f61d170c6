package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

/**
 * Important note: the contents of this file should only ever be called on higher APIs.
 * 
 * The API calls - while they are surrounded by version-number if blocks at the point they are called - are actually 
 * loaded when the class is loaded. If these calls don't exist in the phone OS - if it's older than the API things
 * were added to - then the class will fail to load and will crash.
 * 
 * So we need to have the calls safely nested in a different code file, and only load that code file
 * when we are suitably api version number -- thus this helper class.
 *
 */

public class HelperAPIWrappers_Screensize {

	/**
	 * This returns {width, height} in pixels from Display.getSize. Call it only through
	 * HelperAPIs.getScreenSize, which checks the version first.
	 */
	public static int[] getScreenSizeAfter3pt1(Activity aActivity)
	{
		int[] lWidthHeight = new int[2];
		
		Display display = aActivity.getWindowManager().getDefaultDisplay();
		Point lScreenSize = new Point();
		display.getSize(lScreenSize);
		lWidthHeight[0] = lScreenSize.x;
		lWidthHeight[1] = lScreenSize.y;

		return lWidthHeight;
	}

}
