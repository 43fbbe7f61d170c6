// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), which
// the package registries do not serve. Only the members AIFBase calls.
package com.google.android.vending.licensing;

/**
 * Obfuscates the stored licence answers with a salt, the application id and the device id. This
 * stand-in stores no answers, so it keeps nothing.
 */
public class AESObfuscator {

	/**
	 * Ignores its arguments; the library's uses them to build its key.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
