// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), which
// the package registries do not serve. Only the members AIFBase calls.
package com.google.android.vending.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the licence server too, so it always refuses: checkAccess answers
 * dontAllow(Policy.NOT_LICENSED), whatever the key, policy or settings. As with the real server,
 * the answer comes later, not within the call; onDestroy drops an answer not yet given.
 */
public class LicenseChecker {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The key is not decoded here; the library's constructor throws on an invalid key.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/**
	 * Opens this app's store page.
	 */
	public void followLastLicensingUrl(Context context) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		if (!(context instanceof Activity)) {
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(marketIntent);
	}

	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
