// Stand-in for the Google Play Games library (com.google.android.gms:play-services-games),
// which the package registries do not serve. Only the members GooglePlusGameActivity_4 calls.
package com.google.android.gms.games;

/**
 * Saved games client. GooglePlusGameActivity_4 only holds it, so it has no calls.
 */
public class SnapshotsClient {

	SnapshotsClient() {
	}
}
