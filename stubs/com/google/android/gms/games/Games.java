// Stand-in for the Google Play Games library (com.google.android.gms:play-services-games),
// which the package registries do not serve. Only the members GooglePlusGameActivity_4 calls.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

/**
 * Entry point: the scope a sign-in asks for, and the clients made for a signed-in account.
 */
public final class Games {

	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games_lite");

	private Games() {
	}

	/**
	 * Both arguments are ignored here; the library's clients act for the given account.
	 */
	public static AchievementsClient getAchievementsClient(Activity aActivity, GoogleSignInAccount aAccount) {
		return new AchievementsClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity aActivity, GoogleSignInAccount aAccount) {
		return new LeaderboardsClient();
	}

	public static SnapshotsClient getSnapshotsClient(Activity aActivity, GoogleSignInAccount aAccount) {
		return new SnapshotsClient();
	}

	/**
	 * The players client answers for the account it is made with.
	 */
	public static PlayersClient getPlayersClient(Activity aActivity, GoogleSignInAccount aAccount) {
		return new PlayersClient(aAccount);
	}
}
