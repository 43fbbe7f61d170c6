package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.app.PendingIntent;
import android.view.Display;

/**
 * This interface class holds information about the Android APIs, for use by other classes to determine if
 * certain features are available.
 * 
 */

/*
 * Lots about the screens and sizes on various phones/tablets can be found at:
 * http://developer.android.com/reference/android/content/res/Configuration.html
 * 
 
 *  8: '2.2.x'
 *    Level 8: android.os.Build.VERSION_CODES.FROYO
 *
 *	9: '2.3'
 *    Level 9: android.os.Build.VERSION_CODES.GINGERBREAD
 *	10: '2.3.3'
 *    Level 10: android.os.Build.VERSION_CODES.GINGERBREAD_MR1

 * 11: '3.0'
 *    Level 11: android.os.Build.VERSION_CODES.HONEYCOMB
 * 12: '3.1'
 *    Level 12: android.os.Build.VERSION_CODES.HONEYCOMB_MR1
 * 13: '3.2' 
 *    Level 13: android.os.Build.VERSION_CODES.HONEYCOMB_MR2
	
	
	14: '4.0'
		Level 14: android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
	17: '4.2'
	    Level 17: android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
	18: '4.3'
		Level 18: android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
	19: '4.4'
		Level 19: android.os.Build.VERSION_CODES.KITKAT
 
	21: Lollipop (5)
		Level-21: android.os.Build.VERSION_CODES.LOLLIPOP
	

 */

public class HelperAPIs {

	/**
	 * These values match the Configuration size bits returned by getConfigScreenSize.
	 */
	public static final int SCREEN_CONFIG_SIZE_UNDEFINED	= 0;
	public static final int SCREEN_CONFIG_SIZE_SMALL		= 1;
	public static final int SCREEN_CONFIG_SIZE_NORMAL		= 2;
	public static final int SCREEN_CONFIG_SIZE_LARGE		= 3;
	public static final int SCREEN_CONFIG_SIZE_XLARGE		= 4;

	/**
	 * An undefined density is treated as medium (160).
	 */
	public static final int SCREEN_CONFIG_DENSITY_UNDEFINED	= 160;
	public static final int SCREEN_CONFIG_DENSITY_LOW		= 120;
	public static final int SCREEN_CONFIG_DENSITY_MEDIUM	= 160;
	public static final int SCREEN_CONFIG_DENSITY_HIGH		= 240;
	public static final int SCREEN_CONFIG_DENSITY_XHIGH		= 320;
	public static final int SCREEN_CONFIG_DENSITY_XXHIGH	= 480;	
	
	
	
	public static int getAndroidVersion() 
	{
		//the version lookup is wrapped in a separate class so it is only loaded when called
		return HelperAPIWrappers_Version.getAndroidVersionAfterCupcake();
	}
	
	
	
	/**
	 * Any API 23+ flags are reached only through the wrapper class, so older devices never load
	 * them.
	 */
	public static int getPendingIntentFlags()
	{
		//before API 23, FLAG_UPDATE_CURRENT is used; newer flags are only loaded through
		//the wrapper class when the version number is suitable.
		if (getAndroidVersion() < 23) {
			return PendingIntent.FLAG_UPDATE_CURRENT;
		}
		else {
			return HelperAPIWrappers_PendingIntentFlags.getPendingIntentFlags();
		}
	}
	
	
	
	public static int[] getScreenSize(Activity aActivity)
	{
		// At version 13 or above, the separate wrapper class is loaded. Below that, the deprecated
		// width and height getters are used directly.
		if (getAndroidVersion() >= 13) 
		{
			return HelperAPIWrappers_Screensize.getScreenSizeAfter3pt1(aActivity);
		}
		else 
		{
			int[] lWidthHeight = new int[2];
			Display display = aActivity.getWindowManager().getDefaultDisplay();
			lWidthHeight[0] = display.getWidth();  // deprecated
			lWidthHeight[1] = display.getHeight();  // deprecated
			return lWidthHeight;
		}
	}
	
	
	public static int getConfigScreenSize(Activity aActivity)
	{
		if (getAndroidVersion() >= 4) 
		{
			return HelperAPIWrappers_ConfigScreensize.getConfigScreenSize(aActivity);
		}
		else
		{
			// Below version 4, callers get 0, meaning undefined, rather than a real size.
			return SCREEN_CONFIG_SIZE_UNDEFINED;
		}
	}
	

	public static int getConfigDensity(Activity aActivity)
	{
		if (getAndroidVersion() >= 4) 
		{
			return HelperAPIWrappers_ConfigScreensize.getConfigDensity(aActivity);
		}
		else
		{
			// Below version 4 this returns 0, not SCREEN_CONFIG_DENSITY_UNDEFINED (160).
			return 0;
		}
	}
	
}
