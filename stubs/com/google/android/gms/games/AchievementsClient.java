// Stand-in for the Google Play Games library (com.google.android.gms:play-services-games),
// which the package registries do not serve. Only the members GooglePlusGameActivity_4 calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Gives the intent of the achievements screen; the games service that shows it is not rebuilt.
 */
public class AchievementsClient {

	private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	AchievementsClient() {
	}

	public Task<Intent> getAchievementsIntent() {
		// Never fails here, unlike the library's task.
		return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
	}
}
