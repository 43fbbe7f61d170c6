package uk.co.zalnovik.fireballUI;

import android.app.PendingIntent;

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

public class HelperAPIWrappers_PendingIntentFlags {

	/**
	 * This returns FLAG_UPDATE_CURRENT together with FLAG_IMMUTABLE (API 23). Call it only through
	 * HelperAPIs.getPendingIntentFlags, which checks the version first.
	 */
	public static int getPendingIntentFlags()
	{
		// FLAG_IMMUTABLE stops anyone holding the PendingIntent from filling in its Intent.
		// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
		// with the new ones.
		return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
	}

}
