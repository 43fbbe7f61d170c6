// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), which
// the package registries do not serve. Only the members AIFBase calls.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy that keeps the licence server's answers. This stand-in keeps none: every check is
 * refused by LicenseChecker.
 */
public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
