// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), which
// the package registries do not serve. Only the members AIFBase calls.
package com.google.android.vending.licensing;

/**
 * Receives the answer of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {

	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
