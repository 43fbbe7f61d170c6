package uk.co.zalnovik.fireballUI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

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

public class HelperAPIWrappers_ConfigScreensize {
	
	
	/**
	 * The raw screenLayout is masked so that only the size bits remain. The result can be compared
	 * with HelperAPIs.SCREEN_CONFIG_SIZE_*.
	 */
	@SuppressLint("InlinedApi")
	public static int getConfigScreenSize(Activity aActivity)
	{
		int lScreenSize = aActivity.getResources().getConfiguration().screenLayout; 
		return (lScreenSize&Configuration.SCREENLAYOUT_SIZE_MASK);
	}
	

	/**
	 * The return value is a dots-per-inch figure, for example 160 or 240, matching
	 * HelperAPIs.SCREEN_CONFIG_DENSITY_*.
	 */
	public static int getConfigDensity(Activity aActivity)
	{
		final DisplayMetrics lMetrics = new DisplayMetrics();
        aActivity.getWindowManager().getDefaultDisplay().getMetrics(lMetrics);
        return lMetrics.densityDpi;
	}

}
