/*
 * Drives SudokuActivity under Robolectric through the sign-in code it gets from
 * GooglePlusGameActivity_4. Each test builds a fresh activity with start(), then feeds it results
 * through onActivityResult the way the sign-in and search screens would. It then checks the client
 * fields, the mConnectOnStart flag saved in the GOOGLE_PLAY_GAMES_2 preferences, and the screens
 * launched, which next() reads back. A later start reads that saved flag to decide on a silent
 * sign-in, so g2 sets it before starting.
 */
package uk.co.zalnovik.basegameutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.zalnovik.sudokufree.SudokuActivity;

/** Jobs G1 to G6: sign-in and its result, connect-on-start, game screens, sign-in buttons, players, the compatibility rules. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlusGameActivityTest
{
	/**
	 * Runs after every test on the application-wide zbn.zbc(...) object, the same one g2 fills
	 * through zbe before its silent sign-in.
	 */
	@After
	public void forgetAccount()
	{
		zbn.zbc(RuntimeEnvironment.getApplication()).zbd();
	}

	/** A signed-in account as the sign-in service returns it, with a photo and a server auth code. */
	private static GoogleSignInAccount account(String aId) throws Exception
	{
		return GoogleSignInAccount.zab("{\"id\":\"" + aId + "\",\"photoUrl\":\"content://photos/" + aId
			+ "\",\"serverAuthCode\":\"code\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o" + aId
			+ "\",\"grantedScopes\":[\"" + Games.SCOPE_GAMES.getScopeUri() + "\"]}");
	}

	private static SudokuActivity start()
	{
		// setup() takes the activity through create, start and resume, so any connect-on-start
		// work runs here. Clearing the started-activity queue afterwards means next() reports only
		// screens opened by the test's own calls.
		SudokuActivity a = Robolectric.buildActivity(SudokuActivity.class).setup().get();
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	private static SharedPreferences games()
	{
		// Tests read mConnectOnStart here to see what sign-in and sign-out saved, and write it to
		// arrange what the next start reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("GOOGLE_PLAY_GAMES_2", 0);
	}

	private static IntentForResult next(SudokuActivity a)
	{
		// Idling first runs work posted to the main looper before asking for the next started
		// activity; the answer is null when nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static void signIn(SudokuActivity a, GoogleSignInAccount aAccount)
	{
		// Delivers the result a sign-in screen would, with the account under the
		// googleSignInAccount extra, so no real sign-in UI is needed.
		a.onActivityResult(GooglePlusGameActivity_4.RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", aAccount));
	}

	@Test
	public void g1_userSignInConnectsClientsAndSavesConnectOnStart() throws Exception
	{
		SudokuActivity a = start();
		a.beginUserInitiatedSignIn();
		IntentForResult r = next(a);
		assertEquals(GooglePlusGameActivity_4.RC_SIGN_IN, r.requestCode);
		// filterEquals compares action, data, type, component and categories, but not extras.
		assertTrue(r.intent.filterEquals(a.mSignInClient.getSignInIntent()));

		GoogleSignInAccount acc = account("p1");
		signIn(a, acc);
		assertTrue(a.isSignedIn());
		assertSame(acc, a.mGoogleSignInAccount);
		assertNotNull(a.mAchievementsClient);
		assertNotNull(a.mLeaderboardsClient);
		assertNotNull(a.mSnapshotClient);
		assertNotNull(a.mPlayersClient);
		assertNotNull(a.mImageManager);
		// A user-started sign-in stores true, and g2 shows that this makes the next start sign in
		// silently.
		assertTrue(games().getBoolean("mConnectOnStart", false));
	}

	@Test
	public void g1_failureShowsErrorAndSignsOutCancelChangesNothing() throws Exception
	{
		SudokuActivity a = start();
		// Signing in first gives the failure something to undo.
		signIn(a, account("p1"));
		// A Status extra in place of an account is handled as a failure, and the dialog text is
		// the code, a colon and the message, here 7: net down.
		a.onActivityResult(GooglePlusGameActivity_4.RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(7, "net down")));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("7: net down", shadowOf(d).getMessage().toString());
		assertFalse(a.isSignedIn());
		assertNull(a.mAchievementsClient);
		assertNull(a.mLeaderboardsClient);
		assertNull(a.mSnapshotClient);
		// The three game clients are dropped, but the players client survives and the saved flag
		// stays true.
		assertNotNull(a.mPlayersClient);
		assertTrue(games().getBoolean("mConnectOnStart", false));

		a.onActivityResult(GooglePlusGameActivity_4.RC_SIGN_IN, Activity.RESULT_OK, null);
		// The old d is read before the assignment, so this asserts that a new dialog appeared and
		// then points d at it; a null intent gives code 8.
		assertNotSame(d, d = ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(d).getMessage().toString().startsWith("8:"));

		GoogleSignInAccount acc = account("p2");
		signIn(a, acc);
		// Writing false before the cancel shows that a cancelled result writes nothing: the
		// account, clients, latest dialog and the false flag all stay as they were.
		games().edit().putBoolean("mConnectOnStart", false).commit();
		a.onActivityResult(GooglePlusGameActivity_4.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
		assertSame(acc, a.mGoogleSignInAccount);
		assertNotNull(a.mAchievementsClient);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(games().getBoolean("mConnectOnStart", true));
	}

	@Test
	public void g2_silentSignInAtStartOnlyWhenSavedAndSignOutClearsIt() throws Exception
	{
		zbn.zbc(RuntimeEnvironment.getApplication()).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account("p3"));
		// A stored account alone does not sign in while mConnectOnStart is unset.
		assertFalse(start().isSignedIn());
		games().edit().putBoolean("mConnectOnStart", true).commit();
		SudokuActivity a = start();
		assertTrue(a.isSignedIn());
		assertEquals("p3", a.mGoogleSignInAccount.getId());
		assertNotNull(a.mPlayersClient);

		// These are seeded by hand so signOut can be seen clearing the cached player id and image
		// along with the saved flag.
		a.mThisPlayer_GPGId = "g";
		a.mThisPlayerImage = new ColorDrawable();
		a.signOut();
		assertFalse(a.isSignedIn());
		assertNull(a.mThisPlayer_GPGId);
		assertNull(a.mThisPlayerImage);
		assertFalse(games().getBoolean("mConnectOnStart", true));
		// Drains anything still queued on the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void g3_gameScreensDirectlyAndAfterSignIn() throws Exception
	{
		SudokuActivity a = start();
		// These screens open without any sign-in, each with RC_UNUSED; the expected intents come
		// from clients built with a null account.
		a.showAchievements();
		IntentForResult r = next(a);
		assertEquals(GooglePlusGameActivity_4.RC_UNUSED, r.requestCode);
		assertTrue(r.intent.filterEquals(Games.getAchievementsClient(a, null).getAchievementsIntent().getResult()));
		a.showAllLeaderboards();
		assertTrue(next(a).intent.filterEquals(Games.getLeaderboardsClient(a, null).getAllLeaderboardsIntent().getResult()));
		a.showLeaderboard("lb1");
		r = next(a);
		assertEquals(GooglePlusGameActivity_4.RC_UNUSED, r.requestCode);
		// toUri(0) includes extras as well as the fields filterEquals checks, so the two intents
		// must match in full.
		assertEquals(Games.getLeaderboardsClient(a, null).getLeaderboardIntent("lb1").getResult().toUri(0), r.intent.toUri(0));

		Intent[] screens = {Games.getAchievementsClient(a, null).getAchievementsIntent().getResult(),
			Games.getLeaderboardsClient(a, null).getAllLeaderboardsIntent().getResult(),
			Games.getLeaderboardsClient(a, null).getLeaderboardIntent("lb9").getResult()};
		// mMoveToAfterSignIn picks the screen to open after a successful sign-in: 1 for
		// achievements, 2 for all leaderboards, 3 for the leaderboard named by
		// mMoveToAfterSignIn_specific. Each use resets it to -1, so the final sign-in opens
		// nothing.
		for (int move = 1; move <= 3; move++)
		{
			a.mMoveToAfterSignIn = move;
			a.mMoveToAfterSignIn_specific = "lb9";
			signIn(a, account("p" + move));
			assertEquals(-1, a.mMoveToAfterSignIn);
			assertEquals(screens[move - 1].toUri(0), next(a).intent.toUri(0));
		}
		signIn(a, account("p4"));
		assertNull(next(a));
	}

	@Test
	public void g4_signInButtonsFontAndSignedInState() throws Exception
	{
		SudokuActivity a = start();
		assertNull(a.mGoogleFont);
		// The first call builds mGoogleFont as a face other than the passed default, and the
		// second call keeps the same instance.
		a.prepareSignInButtons(null, Typeface.DEFAULT, Typeface.BOLD);
		Typeface font = a.mGoogleFont;
		assertNotNull(font);
		assertNotSame(Typeface.DEFAULT, font);
		a.prepareSignInButtons(null, Typeface.DEFAULT, Typeface.BOLD);
		assertSame(font, a.mGoogleFont);

		GoogleSignInAccount acc = account("p5");
		// onSignInSucceeded sets the account without opening a screen, and onSignInFailed clears
		// it again.
		a.onSignInSucceeded(acc);
		assertTrue(a.isSignedIn());
		assertSame(acc, a.mGoogleSignInAccount);
		assertNull(next(a));
		a.onSignInFailed();
		assertFalse(a.isSignedIn());
		assertNull(a.mGoogleSignInAccount);
	}

	@Test
	public void g5_currentPlayerSearchAndIconCache() throws Exception
	{
		SudokuActivity a = start();
		signIn(a, account("p6"));
		// The current player arrives through a task, so the looper is idled before mThisPlayer is
		// read.
		a.getCurrentPlayerSignedIn(null, false);
		shadowOf(Looper.getMainLooper()).idle();
		Player me = a.mThisPlayer;
		assertEquals("p6", me.getPlayerId());
		assertEquals(Uri.parse("content://photos/p6"), me.getIconImageUri());

		a.searchPlayer();
		IntentForResult r = next(a);
		assertEquals(GooglePlusGameActivity_4.RC_SEARCH_PLAYERS, r.requestCode);
		assertTrue(r.intent.filterEquals(a.mPlayersClient.getPlayerSearchIntent().getResult()));
		Intent found = new Intent().putParcelableArrayListExtra("player_search_results", new ArrayList<>(Arrays.asList(me)));
		// A cancelled search is ignored even with results attached; only RESULT_OK takes the
		// player from the player_search_results list.
		a.onActivityResult(GooglePlusGameActivity_4.RC_SEARCH_PLAYERS, Activity.RESULT_CANCELED, found);
		assertNull(a.mSearchForPlayer);
		a.onActivityResult(GooglePlusGameActivity_4.RC_SEARCH_PLAYERS, Activity.RESULT_OK, found);
		assertSame(me, a.mSearchForPlayer);

		ImageView view = new ImageView(a);
		// With both caches filled, the cases trace as follows. The flag pair false,false shows the
		// mPlayerImages image, false,true returns false and leaves the view unchanged, and
		// true,true shows the mPlayerImages_Gameplay image.
		assertFalse(a.loadPlayerProfileIconToView(view, null, false, false));
		Drawable menu = new ColorDrawable(1), play = new ColorDrawable(2);
		a.mPlayerImages.put("p6", menu);
		a.mPlayerImages_Gameplay.put("p6", play);
		assertTrue(a.loadPlayerProfileIconToView(view, me, false, false));
		assertSame(menu, view.getDrawable());
		assertFalse(a.loadPlayerProfileIconToView(view, me, false, true));
		assertSame(menu, view.getDrawable());
		assertTrue(a.loadPlayerProfileIconToView(view, me, true, true));
		assertSame(play, view.getDrawable());

		// A null cache entry gives false, an empty cache gives true with no drawable set yet, and
		// the default account's player gives false.
		a.mPlayerImages.put("p6", null);
		view = new ImageView(a);
		assertFalse(a.loadPlayerProfileIconToView(view, me, false, false));
		a.mPlayerImages.clear();
		assertTrue(a.loadPlayerProfileIconToView(view, me, false, false));
		assertNull(view.getDrawable());
		Player noIcon = Games.getPlayersClient(a, GoogleSignInAccount.createDefault()).getCurrentPlayer().getResult();
		assertFalse(a.loadPlayerProfileIconToView(view, noIcon, false, false));

		// This client's tasks fail, so neither call opens a screen, and mThisPlayer ends null even
		// though it held a player before.
		a.mPlayersClient = new PlayersClient(GoogleSignInAccount.createDefault())
		{
			@Override public Task<Player> getCurrentPlayer() { return Tasks.forException(new Exception("offline")); }
			@Override public Task<Intent> getPlayerSearchIntent() { return Tasks.forException(new Exception("offline")); }
		};
		a.getCurrentPlayerSignedIn(null, false);
		a.searchPlayer();
		assertNull(next(a));
		assertNull(a.mThisPlayer);
	}

	@Test
	public void g6_compatibleAndSwitchedOnRules() throws Exception
	{
		SudokuActivity a = start();
		// The activity counts as compatible and builds its sign-in client at start. Setting
		// googlePlusSwitchedOff turns isGoogleSwitchedOn false until a successful sign-in turns it
		// back on.
		assertTrue(a.googlePlusCompatible);
		assertNotNull(a.mSignInClient);
		assertTrue(a.isGoogleCompatible());
		assertTrue(a.isGoogleSwitchedOn());
		a.googlePlusSwitchedOff = true;
		assertFalse(a.isGoogleSwitchedOn());
		a.onSignInSucceeded(account("p7"));
		assertTrue(a.isGoogleSwitchedOn());
	}
}
