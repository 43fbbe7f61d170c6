/*
 * Abstract activity base that signs the player into Google Play Games and hands the resulting
 * achievements, leaderboards, snapshots and players clients to subclasses. onCreate builds the
 * sign-in client, and onStart reads a saved connect-on-start flag and may try a silent sign-in. A
 * button-driven sign-in started by beginUserInitiatedSignIn comes back through onActivityResult.
 * Both routes end in onConnected and then onSignInSucceeded, which records the account, swaps the
 * sign-in views whose IDs subclasses supply, runs any pending navigation and may load cloud data.
 * Sign-out and failure clear that state and show the signed-out views again, while player icons
 * are loaded through ImageManager and cached by player ID.
 */
package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.zalnovik.fireballUI.HelperAPIs;

public abstract class GooglePlusGameActivity_4 extends FragmentActivity {

    /**
     * Bit flags combined into mRequestedClients, for example CLIENT_GAMES | CLIENT_SNAPSHOT gives
     * 0x09. Only the CLIENT_GAMES bit changes the sign-in scopes requested below.
     */
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_APPSTATE = 0x04;
    public static final int CLIENT_SNAPSHOT = 0x08;

    protected boolean googlePlusCompatible = false;
    protected boolean googlePlusSwitchedOff = false;

    /**
     * Read by getSignInOptions, so it must hold its final value before onCreate builds
     * mSignInClient. A later change still affects signInSilently, which rebuilds the options on
     * every call.
     */
    protected int mRequestedClients = CLIENT_GAMES;

    protected final static int RC_SIGN_IN = 9001;
    protected static final int RC_SEARCH_PLAYERS = 9002;

    /**
     * Both constructors go through setRequestedClients, and the activity framework runs them
     * before onCreate.
     */
    public GooglePlusGameActivity_4() {
        setRequestedClients(CLIENT_GAMES);
    }

    public GooglePlusGameActivity_4(int requestedClients) {
        setRequestedClients(requestedClients);
    }

    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    public void multiplayerResume()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The client is only created when the compatibility check passes. beginUserInitiatedSignIn
        // and signOut make the same check before they touch mSignInClient, so they never use it
        // while it is still null.
        if (isGoogleCompatible()) {
            Log.d("AIF_SIGNIN",  "onCreate  GoogleSignIn.getClient");
            mSignInClient = GoogleSignIn.getClient(this, getSignInOptions());
        }


    }

    /**
     * The subclass's abstract version check runs first on every call and can veto the result even
     * after a positive answer was cached. Otherwise, once HelperAPIs.getAndroidVersion() returns 9
     * or more, the true result is kept in googlePlusCompatible so later calls skip the query.
     */
    protected boolean isGoogleCompatible()
    {
        if (IsAmazonVersion()) return false;

        if (googlePlusCompatible) return true;

        int and_ver = HelperAPIs.getAndroidVersion();
        if (and_ver >= 9)
        {
            googlePlusCompatible = true;
            return true;
        }

        return false;
    }
    /**
     * A signed-in player counts as switched on even if googlePlusSwitchedOff is set. The flag only
     * matters while no account is held.
     */
    protected boolean isGoogleSwitchedOn()
    {
        if (!isGoogleCompatible()) return false;
        if (isSignedIn()) return true;
        else
            return !googlePlusSwitchedOff;

    }

    GoogleSignInOptions getSignInOptions() {
        // Request whatever scopes the app needs, and whatever sign in
        // options that are needed.  DEFAULT_GAMES_SIGN_IN should always be included.
        GoogleSignInOptions.Builder builder =
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // Add related scopes
        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            builder.requestScopes(Games.SCOPE_GAMES);
        }
        return builder.build();
    }

    // The Google Sign In client object.
    protected GoogleSignInClient mSignInClient = null;
    /**
     * Set by onSignInSucceeded and cleared by onSignInFailed and signOut. isSignedIn depends on
     * this field alone, together with the compatibility check.
     */
    protected GoogleSignInAccount mGoogleSignInAccount = null;
    protected AchievementsClient mAchievementsClient = null;
    protected LeaderboardsClient mLeaderboardsClient = null;
    protected SnapshotsClient mSnapshotClient = null;

    public void beginUserInitiatedSignIn() {
        // Initiate the sign in flow if Google Play APIs are supported.
        if (isGoogleCompatible()) {
            Log.d("AIF_SIGNIN",  "beginUserInitiatedSignIn");
            // The sign-in screen's answer arrives in onActivityResult under RC_SIGN_IN.
            Intent intent = mSignInClient.getSignInIntent();
            startActivityForResult(intent, RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent intent) {
        super.onActivityResult(request, response, intent);
        if (request == RC_SIGN_IN) {
            // A cancelled sign-in changes nothing, so the views, the saved flag and the clients
            // all stay as they were.
            if (response != Activity.RESULT_CANCELED) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(intent);
                try {
                    Log.d("AIF_SIGNIN",  "signInManually  Task Success");
                    // getResult throws ApiException when the sign-in failed, which sends control
                    // to the catch block.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    onConnected(account);

                    // The flag is set only after a successful manual sign-in and is written at
                    // once, so the next onStart attempts a silent sign-in.
                    mConnectOnStart = true;
                    saveConnectOnStartSetting();
                } catch (ApiException apiException) {
                    Log.w("AIF_SIGNIN",  "signInManually  Task Failure");
                    String message = apiException.getMessage();
                    if (message == null || message.isEmpty()) {
                        message = "Sign In Error";
                    }
                    // onDisconnected runs before the dialog, so the views already show the
                    // signed-out state when the message appears.
                    onDisconnected();

                    new AlertDialog.Builder(this)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
            }
        }
        else
        if (request == RC_SEARCH_PLAYERS) {
            if (response != Activity.RESULT_CANCELED) {

                // Only RESULT_OK is handled, and only the first player in the returned list is
                // kept in mSearchForPlayer before the hook runs.
                if (response == Activity.RESULT_OK) {
                    //Retrieve the player results
                    ArrayList<Player> playerArrayList = intent.getParcelableArrayListExtra("player_search_results");
                    //Take the first player returned
                    mSearchForPlayer = playerArrayList.get(0);
                    onSearchPlayerCompleted();
                }
            }
        }
    }

    /**
     * Hook run right after mSearchForPlayer is set from a player search result; empty by default.
     */
    public void onSearchPlayerCompleted()
    {

    }

    /**
     * Runs only from onStart when mConnectOnStart was saved as true. It first tries the cached
     * account and falls back to a silent sign-in request that shows no UI.
     */
    private void signInSilently() {
        GoogleSignInOptions signInOptions = getSignInOptions();
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);

        if (signedInAccount != null) {
            Log.d("AIF_SIGNIN",  "signInSilently  Account ID:" + signedInAccount.getId());
            Log.d("AIF_SIGNIN",  "signInSilently  ServerAuthCode:" + signedInAccount.getServerAuthCode());
        }
        // The fast path needs all three checks to pass: a cached account, permission for every
        // scope in the current options, and a non-null server auth code. If any of them fails, the
        // request path below is taken.
        if (signedInAccount != null &&
                GoogleSignIn.hasPermissions(signedInAccount, signInOptions.getScopeArray()) &&
                signedInAccount.getServerAuthCode() != null) {
            // Already signed in.

            onConnected(signedInAccount);
            Log.d("AIF_SIGNIN",  "signInSilently  hasPermissions");
        } else {
            Log.d("AIF_SIGNIN",  "signInSilently  doesn't have permissions");
            // Haven't been signed-in before. Try the silent sign-in first.
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();

            // The listener is registered with this activity, so the Tasks API removes it when the
            // activity stops.
            task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        Log.d("AIF_SIGNIN",  "signInSilently  Task Success");
                        // The signed in account is stored in the task's result.
                        GoogleSignInAccount signedInAccount = task.getResult();
                        onConnected(signedInAccount);

                    } else {
                        // Player will need to sign-in explicitly using via UI.
                        Log.w("AIF_SIGNIN",  "signInSilently  Task Fail ", task.getException());
                    }
                }
            });
        }
    }

    /**
     * The game clients are built before onSignInSucceeded runs, so the hooks it calls
     * (processGoogleLogging, loadFromCloud) and the pending navigation can already use them.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d("AIF_SIGNIN",  "onConnected(): connected to Google APIs");
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        mSnapshotClient = Games.getSnapshotsClient(this, googleSignInAccount);
        mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);
        mImageManager = ImageManager.create(this);

        onSignInSucceeded(googleSignInAccount);
    }

    /**
     * Clears the achievements, leaderboards and snapshots clients, then shows the signed-out views
     * through onSignInFailed.
     */
    private void onDisconnected() {
        Log.d("AIF_SIGNIN",  "onDisconnected()");

        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotClient = null;

        onSignInFailed();
    }


    /**
     * Set in onConnected. getCurrentPlayerSignedIn and searchPlayer call it directly, so they must
     * only run after a successful connection.
     */
    protected PlayersClient mPlayersClient = null;
    protected ImageManager mImageManager = null;

    protected Player mThisPlayer = null;
    protected String mThisPlayer_GPGId = null;
    protected Drawable mThisPlayerImage = null;

    protected Player mOpponentPlayer = null;
    protected Player mSearchForPlayer = null;

    public final static int MAX_PLAYER_INFO = 20;
    /**
     * Maps keyed by the player ID string. mPlayerImages and mPlayerImages_Gameplay serve as the
     * icon caches for loadPlayerProfileIconToView.
     */
    public HashMap<String, Player> mAllMatchPlayers = new HashMap<String, Player>();
    public HashMap<String, Player> mInvitePlayers = new HashMap<String, Player>();
    public HashMap<String, Drawable> mPlayerImages = new HashMap<String, Drawable>();
    public HashMap<String, Drawable> mPlayerImages_Gameplay = new HashMap<String, Drawable>();
    public List<String> mRecentPlayers_Ids = new ArrayList<String>();
    public List<Player> mRecentPlayers_Players = new ArrayList<Player>();

    /**
     * Shared listener for the signed-in player's own icon. It stores the drawable even when the
     * image was not the one requested (it only logs that case), then asks the subclass to refresh
     * its views.
     */
    private ImageManager.OnImageLoadedListener imageLoadListener
            = new ImageManager.OnImageLoadedListener()
    {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable )
        {
            if (!isRequestedDrawable)
                Log.e(TAG, "player image wasn't loaded");
            mThisPlayerImage = drawable;
            updateThisPlayerUI();
        }
    };


    protected void updateThisPlayerUI()
    {
    }

    public void processGoogleLogging() {

    }



    /**
     * Needs mPlayersClient and mImageManager from onConnected. If the player request fails,
     * mThisPlayer becomes null and no icon load starts; otherwise the icon arrives later through
     * imageLoadListener.
     */
    public void getCurrentPlayerSignedIn(GoogleSignInAccount account, final boolean aSignIntoFirebaseToo)
    {
        mPlayersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                Log.d("AIF_SIGNIN",  "getCurrentPlayerSignedIn  Complete");
                mThisPlayer = task.isSuccessful() ? task.getResult() : null;
                if (mThisPlayer != null)
                {
                    Log.d("AIF_SIGNIN",  "getCurrentPlayerSignedIn  Player not null");
                    Uri imageUri = mThisPlayer.getIconImageUri();
                    mImageManager.loadImage(imageLoadListener, imageUri);
                }
                else
                {
                    Log.w("AIF_SIGNIN",  "getCurrentPlayerSignedIn  Player null");
                }
            }
        });

    }


    public void searchPlayer()
    {
        // When the search intent cannot be built, the method returns quietly. Otherwise the chosen
        // player comes back through onActivityResult under RC_SEARCH_PLAYERS.
        mPlayersClient.getPlayerSearchIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (!task.isSuccessful()) return;
                Intent intent = task.getResult();
                startActivityForResult(intent, RC_SEARCH_PLAYERS);

            }
        });

    }

    /**
     * Returns true when an icon was set from the cache or a load was started, so true does not
     * mean the image is already shown. It returns false for a null player, for a view that already
     * has a drawable when aForceNew is false, for a cached null entry, or when the player has no
     * icon URI.
     */
    public boolean loadPlayerProfileIconToView(ImageView viewToUpdate, Player aPlayer, boolean aForceNew, boolean aGameplay) {
        if (aPlayer == null) return false;


        Drawable image = viewToUpdate.getDrawable();
        final String playerID = aPlayer.getPlayerId();

        if (image == null || aForceNew) {

            // aGameplay picks which cache is searched, though a new load fills both caches.
            HashMap<String, Drawable> imageSet = mPlayerImages;
            if (aGameplay) {
                imageSet = mPlayerImages_Gameplay;
            }
            // Example: the first call for player "p1" with an empty view finds no cache entry and
            // starts a load. A later call, after the load has stored both copies, returns the
            // cached drawable at once.
            if (imageSet.containsKey(playerID)) {


                Drawable cachedDrawable = imageSet.get(playerID);
                if (cachedDrawable != null) {
                    viewToUpdate.setImageDrawable(cachedDrawable);

                    return true;
                } else {
                    return false;
                }
            } else {
                final Uri playerImageUri = aPlayer.getIconImageUri();
                if (playerImageUri != null) {

                    mImageManager.loadImage(

                            new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                                    if (!isRequestedDrawable)
                                        Log.e(TAG, "player image wasn't loaded");


                                    // Both caches are filled together from one load, so a player
                                    // ID appears in both maps or in neither. A gameplay view is
                                    // given the gameplay copy, any other view the plain drawable.
                                    if (drawable != null) {
                                        // Cache a separate mutable copy for gameplay views
                                        mPlayerImages.put(playerID, drawable);
                                        // newDrawable().mutate() gives an instance whose state can
                                        // change, such as alpha or tint, without altering the
                                        // drawable kept in mPlayerImages.
                                        mPlayerImages_Gameplay.put(playerID, drawable.getConstantState().newDrawable().mutate());
                                        viewToUpdate.setImageDrawable(aGameplay ? mPlayerImages_Gameplay.get(playerID) : drawable);

                                    }
                                }
                            },
                            playerImageUri
                    );

                    return true;
                }
            }
        }
        return false;
    }


    static final String TAG = "Multiplayer";

    // Request codes for the UIs that we show with startActivityForResult:
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_LOOK_AT_MATCHES = 10001;


    public boolean mErrorWithProfile = false;
    public boolean isDoingTurn = false;



    /**
     * Request code for the achievements and leaderboard screens. onActivityResult handles only
     * RC_SIGN_IN and RC_SEARCH_PLAYERS, so results under this code are ignored.
     */
    public static final int RC_UNUSED = 5001;


    // request codes we use when invoking an external activity
    public static final int RC_RESOLVE = 5000;


    // Should we automatically sign in on Start? we only do this if (1) the user
    // has not explicitly signed out, and (2) they have given us the necessary
    // consent (scopes)
    private boolean mConnectOnStart = false;

    /**
     * Loaded in onStart from the same preferences file that holds mConnectOnStart.
     */
    private boolean mMultiplayerTokenChanged = false;


	/**
	 * Pending screen to open after the next successful sign-in: 1 is achievements, 2 is all
	 * leaderboards, 3 is the one leaderboard named by mMoveToAfterSignIn_specific, and -1 is none.
	 * onSignInSucceeded resets it to -1 every time.
	 */
	public int mMoveToAfterSignIn = -1;
    public String mMoveToAfterSignIn_specific;

	/**
	 * Loaded lazily from the assets the first time prepareSignInButtons runs, and reused after
	 * that.
	 */
	public Typeface mGoogleFont = null;



    /**
     * When true, onSignInSucceeded ends by calling loadFromCloud.
     */
    public abstract boolean UsesCloudSave();

    /**
     * commit() writes synchronously to the same preferences file that onStart reads. It is called
     * after manual sign-in, on sign-out and in onStop.
     */
    protected void saveConnectOnStartSetting() {
        SharedPreferences.Editor editor = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE).edit();
        editor.putBoolean("mConnectOnStart", mConnectOnStart);
        editor.commit();
    }


    protected boolean isSignedIn() {
        return ((isGoogleCompatible()) && (mGoogleSignInAccount!=null));
    }

    /**
     * Local state is cleared right away, without waiting for the sign-out task; only
     * updateUIAfterSignOut waits for it. Saving mConnectOnStart as false stops the next onStart
     * from trying a silent sign-in.
     */
    protected void signOut() {
        if (isGoogleCompatible()) {
            Log.d("AIF_SIGNIN",  "signOut");
            mSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            updateUIAfterSignOut();
                        }
                    });
            mGoogleSignInAccount = null;
            mThisPlayer = null;
            mThisPlayer_GPGId = null;
            mThisPlayerImage = null;

            mConnectOnStart = false;
            saveConnectOnStartSetting();
        }
    }

    /**
     * Builds a fresh client from the last signed-in account instead of using mAchievementsClient.
     * Only a success listener is attached, so a failure shows nothing.
     */
    protected void showAchievements() {
        Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }

    /**
     * Same pattern as showAchievements, using a fresh leaderboards client built from the last
     * signed-in account.
     */
    protected void showAllLeaderboards()
    {
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_UNUSED);
                    }
                });

    }
    /**
     * aLeaderboard is the leaderboard ID passed to getLeaderboardIntent; onSignInSucceeded
     * supplies mMoveToAfterSignIn_specific for pending case 3.
     */
    protected void showLeaderboard(String aLeaderboard)
    {
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getLeaderboardIntent(aLeaderboard)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }

    /**
     * Subclasses override these to return their own view and string resource IDs. The sign-in code
     * looks up each view and skips it when findViewById returns null.
     */
    public int getSignInButton_ViewID() { return -1; }
    public int getSignOutButton_ViewID() { return -1; }
    public int getPlusOneButton_ViewID() { return -1; }
    public int getGooglePlusText_ViewID() { return -1; }
    public int getGooglePlusText1_StringID() { return -1; }
    public int getGooglePlusText2_StringID() { return -1; }
    public int getSwitchOffButton_ViewID() { return -1; }

    public void startGame() {
    }
    public void updateUIAfterSignOut() {
    }

    public void updateUIAfterGoogleSignIn(boolean aAboutToSignIntoFirebase)
    {

    }




    public void saveGameBeforeLogin() {
    }



    public boolean shouldSignIntoFirebaseToo() {
        return false;
    }

    /**
     * The sign-in button always gets mGoogleFont, while the sign-out button and text get the
     * caller's font and style. The casts need those IDs to point at a Button and a TextView.
     */
    public void prepareSignInButtons(View.OnClickListener ocl, Typeface aFont, int aStyle) {
		// prepare the Google Sign In buttons
        if (isGoogleCompatible()) {
            Log.d("AIF_SIGNIN",  "prepareSignInButtons");
			if (mGoogleFont == null)
			{
				mGoogleFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
			}
		
            if (findViewById(getSignInButton_ViewID()) != null)
                ((Button) findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
            if (findViewById(getSignInButton_ViewID()) != null)
                findViewById(getSignInButton_ViewID()).setOnClickListener(ocl);
            if (findViewById(getSignOutButton_ViewID()) != null) {
                findViewById(getSignOutButton_ViewID()).setOnClickListener(ocl);
                ((Button) findViewById(getSignOutButton_ViewID())).setTypeface(aFont, aStyle);
            }

            // The views are switched by isSignedIn, which means the same visibility rules apply as
            // in onSignInSucceeded and onSignInFailed.
            if (isSignedIn())
            {
                if (findViewById(getGooglePlusText_ViewID()) != null) {
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(aFont, aStyle);
                }

                if (findViewById(getSignInButton_ViewID()) != null)
                    findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
                if (findViewById(getSignOutButton_ViewID()) != null)
                    findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
                // A view ID of -1 means the subclass has no such button. This is the default of
                // every *_ViewID getter above.
                if (getPlusOneButton_ViewID() != -1) {
                    if (findViewById(getPlusOneButton_ViewID()) != null)
                        findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (findViewById(getGooglePlusText_ViewID()) != null) {
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(aFont, aStyle);
                }
                if (findViewById(getSignInButton_ViewID()) != null)
                    findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
                if (findViewById(getSignOutButton_ViewID()) != null)
                    findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
                if (getPlusOneButton_ViewID() != -1) {
                    if (findViewById(getPlusOneButton_ViewID()) != null)
                        findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
                }
            }
        }
	}


    /**
     * The account is stored first so that isSignedIn is already true for the pending-navigation
     * checks below.
     */
    public void onSignInSucceeded(GoogleSignInAccount aAccount) {

        Log.d("AIF_SIGNIN",  "onSignInSucceeded");
        mGoogleSignInAccount = aAccount;
        if (findViewById(getGooglePlusText_ViewID()) != null)
            ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
        if (findViewById(getSignInButton_ViewID()) != null)
            findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
        if (findViewById(getSignOutButton_ViewID()) != null)
            findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
        if (getPlusOneButton_ViewID() != -1) {
            if (findViewById(getPlusOneButton_ViewID()) != null)
                findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
        }
        // The switch-off checkbox is greyed out and disabled while signed in, which matches
        // isGoogleSwitchedOn ignoring googlePlusSwitchedOff once an account is held.
        if (getSwitchOffButton_ViewID() != -1) {
            if (findViewById(getSwitchOffButton_ViewID()) != null) {
                ((CheckBox) findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
                findViewById(getSwitchOffButton_ViewID()).setEnabled(false);
            }
        }
        processGoogleLogging();


        if (mMoveToAfterSignIn == 1) {
            if (isSignedIn()) {
                showAchievements();
            }
        }
        else
        if (mMoveToAfterSignIn == 2) {
            if (isSignedIn()) {
                showAllLeaderboards();
            }
        }
        else
        if (mMoveToAfterSignIn == 3) {
            if (isSignedIn()) {
                showLeaderboard(mMoveToAfterSignIn_specific);
            }
        }

        // Reset after any successful sign-in, whether or not a screen was opened, so a request
        // never carries over to a later sign-in.
        mMoveToAfterSignIn = -1;

        if (UsesCloudSave()) {
            loadFromCloud();
        }
    }



    /**
     * Clears the account and shows the sign-in controls again. The switch-off checkbox is not
     * touched here.
     */
    public void onSignInFailed()
    {
        Log.w("AIF_SIGNIN",  "onSignInFailed");
        mGoogleSignInAccount = null;
        if (findViewById(getGooglePlusText_ViewID()) != null)
            ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
        if (findViewById(getSignInButton_ViewID()) != null)
            findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
        if (findViewById(getSignOutButton_ViewID()) != null)
            findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
        if (getPlusOneButton_ViewID() != -1) {
            if (findViewById(getPlusOneButton_ViewID()) != null)
                findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
        }
    }

    // Called when we are started
    @Override
    protected void onStart() {
        super.onStart();

        if (isGoogleCompatible()) {
            // load UI/preference settings
            SharedPreferences sp = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE);
            // Both flags default to false when the preferences file has no such key yet.
            mConnectOnStart = sp.getBoolean("mConnectOnStart", false);
            mMultiplayerTokenChanged = sp.getBoolean("mMultiplayerTokenChanged", false);

            String device_language = sp.getString("mDeviceLanguage", "not set");
            // The submit flag defaults to true when absent and is also forced true when the stored
            // language differs from the current one. Example: stored "eng" and a device now set to
            // French ("fra") gives true, and the default "not set" never matches a language code.
            mDeviceLanguageNeedsToBeSubmittedDatabase = sp.getBoolean("mDeviceLanguageNeedsToBeSubmittedDatabase", true);
            mDeviceLanguage = Locale.getDefault().getISO3Language();

            if (!device_language.equals(mDeviceLanguage)) {
                mDeviceLanguageNeedsToBeSubmittedDatabase = true;
            }


            if (mConnectOnStart) {
                // We're configured to connect on start, which means we had successfully
                // connected before, so try to connect silently.
                signInSilently();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Called when we are stopped
    @Override
    protected void onStop() {
        super.onStop();

        if (isGoogleCompatible()) {
            // Writes the in-memory mConnectOnStart again, so the value the next onStart reads
            // reflects this session's final sign-in state.
            saveConnectOnStartSetting();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Both are set in onStart from the preferences file and the default Locale.
	 */
	protected boolean mDeviceLanguageNeedsToBeSubmittedDatabase;
	protected String mDeviceLanguage;



    public void loadFromCloud()
    {

    }
    public boolean m_delayDisconnect = false;
    public boolean m_exitAppAfterDisconnect = false;
    public void onUserDataUpdated() {
    }

    public void onStateLoaded(int statusCode, int stateKey, byte[] data) {
    }
    /**
     * Consulted first by isGoogleCompatible; returning true switches off every Google sign-in path
     * in this class.
     */
    public abstract boolean IsAmazonVersion();
    /**
     * Default result is null; subclasses that merge conflicting saves override it.
     */
    public byte[] onStateConflict(byte[] localData, byte[] serverData) {
        return null;
    }
    public abstract Handler GetActivityHandler();
    public abstract Activity GetMainActivityContext();
}
