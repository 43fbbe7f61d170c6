// Stand-in for the Google Play Games library (com.google.android.gms:play-services-games),
// which the package registries do not serve. Only the members GooglePlusGameActivity_4 calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Gives the intents of the leaderboard screens; the games service that shows them is not rebuilt.
 */
public class LeaderboardsClient {

	private static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
	private static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
	private static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	LeaderboardsClient() {
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Tasks.forResult(new Intent(ACTION_VIEW_LEADERBOARDS));
	}

	/**
	 * The intent names the one leaderboard to show.
	 */
	public Task<Intent> getLeaderboardIntent(String aLeaderboardId) {
		Intent intent = new Intent(ACTION_VIEW_LEADERBOARD_SCORES);
		intent.putExtra(EXTRA_LEADERBOARD_ID, aLeaderboardId);
		// Completes at once and never fails, unlike the library's task.
		return Tasks.forResult(intent);
	}
}
