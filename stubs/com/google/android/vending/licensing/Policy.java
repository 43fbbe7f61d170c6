// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), which
// the package registries do not serve. Only the members AIFBase calls.
package com.google.android.vending.licensing;

/**
 * The reasons a licence answer gives, with the values the licensing library documents.
 */
public interface Policy {

	public static final int NOT_LICENSED = 0x0231;
	public static final int RETRY = 0x0123;
}
