// Stand-in for the Google Play Games library (com.google.android.gms:play-services-games),
// which the package registries do not serve. Only the members GooglePlusGameActivity_4 calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The current player is the signed-in account this client was made with: its id and its photo.
 * Player search gives the intent of the search screen; the games service is not rebuilt.
 */
public class PlayersClient {

	private static final String ACTION_PLAYER_SEARCH = "com.google.android.gms.games.PLAYER_SEARCH";

	private final GoogleSignInAccount mAccount;

	protected PlayersClient(GoogleSignInAccount aAccount) {
		mAccount = aAccount;
	}

	public Task<Player> getCurrentPlayer() {
		// Uses the account id, which differs from the library's games player id.
		return Tasks.forResult(new Player(mAccount.getId(), mAccount.getPhotoUrl()));
	}

	public Task<Intent> getPlayerSearchIntent() {
		return Tasks.forResult(new Intent(ACTION_PLAYER_SEARCH));
	}
}
