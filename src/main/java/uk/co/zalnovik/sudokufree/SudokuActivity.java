/*
 * Sets up the Sudoku screen on top of AIFBase. onCreate loads the shared settings, raises the run
 * counter, inflates the layout, connects Sudoku_LinearLayout to the activity's handler and hooks
 * up the buttons. Button presses and the back key start layout transitions. The layout reports the
 * end of each animation through handleMessage, which hands it back to the layout and finishes the
 * activity once the closing animation is over. Settings go back to the same preferences file on
 * every pause. The remaining overrides give the fixed answers the base activity asks for.
 */
package uk.co.zalnovik.sudokufree;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import uk.co.zalnovik.aifbase.AIFBase;
import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * The app's start: the Sudoku screen on the maker's base activity.
 */
public class SudokuActivity extends AIFBase
{
	/**
	 * Name of the preferences file that onCreate reads and SaveAppSettings writes. The tests open
	 * the same name to check saved values.
	 */
	private static final String SETTINGS_NAME = "SudokuSettings";

	/**
	 * Counts launches across runs: it is read plus one in onCreate and stored on pause, so the
	 * first launch sees 1.
	 */
	private int mRunCounter = 0;

	private Sudoku_LinearLayout mMainLayout;

	private final View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Play acts only while the layout says it is ready for preview, so presses in the
			// middle of an animation are ignored. Continue always acts.
			if (v.getId() == R.id.Play_Puzzle)
			{
				if (mMainLayout.getReadyForPreview())
				{
					PlayButtonSFX();
					mMainLayout.startTransition(false, false);
				}
			}
			else if (v.getId() == R.id.ContinueButton)
			{
				PlayButtonSFX();
				// This is the same call onBackPressed makes in play mode.
				mMainLayout.startTransition(true, false);
			}
		}
	};

	// Holding a digit button down in play mode shows its chosen-number box above it.
	private final View.OnTouchListener mDigitTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Finds which digit button was touched by id; index i also picks its box in
			// SudokuLayout.chosenViews, so both arrays must stay in the same order.
			for (int i = 0; i < SudokuLayout.CONTROL_PANEL_1_LENGTH; i++)
			{
				if (v.getId() == DIGIT_BUTTONS[i])
				{
					View chosen = findViewById(SudokuLayout.chosenViews[i]);
					// The box appears only while input is allowed, but any up or cancel hides it,
					// so a box shown before a mode change never stays stuck on screen.
					if ((event.getAction() == MotionEvent.ACTION_DOWN) && mMainLayout.getReadyForInput())
						chosen.setVisibility(View.VISIBLE);
					else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
						chosen.setVisibility(View.INVISIBLE);
				}
			}
			// Returning false leaves the event unconsumed, so the button still gets its normal
			// press and click handling.
			return false;
		}
	};

	private static final int[] DIGIT_BUTTONS = {R.id.Control_1, R.id.Control_2, R.id.Control_3, R.id.Control_4,
		R.id.Control_5, R.id.Control_6, R.id.Control_7, R.id.Control_8, R.id.Control_9};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the field is already set while the base class's
		// onCreate runs.
		mActivityContext = this;
		super.onCreate(savedInstanceState);

		mScreenSize = HelperAPIs.getScreenSize(this);

		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		loadSettings_Base(prefs);
		// A missing key reads as 0, so a fresh install starts at 1.
		mRunCounter = prefs.getInt("mRunCounter", 0) + 1;

		setContentView(R.layout.sudoku_main);
		mMainLayout = (Sudoku_LinearLayout)findViewById(R.id.MainLayout);
		// Without the handler, the layout's animation-end messages would never reach
		// handleMessage.
		mMainLayout.setActivityHandler(mActivityHandler);
		mMainLayout.setAnimationsActive(Get_ScreenTransitions());
		mMainLayout.setInterpolators(new DecelerateInterpolator(), new AccelerateInterpolator());

		findViewById(R.id.Play_Puzzle).setOnClickListener(mClickListener);
		findViewById(R.id.ContinueButton).setOnClickListener(mClickListener);
		for (int id : DIGIT_BUTTONS)
			findViewById(id).setOnTouchListener(mDigitTouchListener);

		// The first flag is true on a fresh start; the second is true when the activity is rebuilt
		// from saved state.
		AfterOnCreate(savedInstanceState == null, savedInstanceState != null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on each pause is what the settings round-trip test relies on: it pauses one
		// activity and reads the values back in a new one.
		SaveAppSettings();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return onCreateDialog_Base(id);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Both end messages are handed back to the layout; only the END one also closes the
			// activity.
			case Sudoku_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START:
				mMainLayout.animationEndMessageReceived();
				return true;
			case Sudoku_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END:
				mMainLayout.animationEndMessageReceived();
				finish();
				return true;
			case Sudoku_LinearLayout.MESSAGE_MODE_CHANGE_ANIMOVER:
				mMainLayout.animationEndMessageReceived_ModeChange();
				return true;
		}
		// Messages not listed here fall through to the base activity.
		return super.handleMessage(msg);
	}

	@Override
	public void onBackPressed()
	{
		// Play mode goes back to the preview; the preview leaves the app.
		if (mMainLayout.getReadyForInput())
			mMainLayout.startTransition(true, false);
		else
			mMainLayout.dismissLayout();
	}

	@Override
	public boolean IsAmazonVersion() { return false; }

	@Override
	public boolean NeedsLicenceCheck() { return true; }

	@Override
	public boolean DoPrivacyPolicy() { return true; }

	@Override
	public long GetPKID() { return 0; }

	@Override
	protected byte[] Get_Salt() { return new byte[0]; }

	@Override
	protected String Get_PublicKey_PaidVersion() { return ""; }

	@Override
	public String Get_AppName() { return getString(R.string.app_name); }

	@Override
	public String Get_AppName_OldAndNew(int aIndex) { return Get_AppName(); }

	@Override
	public String Get_AppTitle() { return Get_AppName(); }

	@Override
	protected String getRateMeText() { return getString(R.string.rate_text); }

	@Override
	public boolean Get_ScreenTransitions() { return true; }

	@Override
	public int GetDialogStyle() { return R.style.AIF_Dialog; }

	@Override
	public int GetDialogBackground() { return R.drawable.dialog_background; }

	@Override
	public int GetDialogImageXmas() { return R.drawable.festive_placeholder; }

	@Override
	public int GetDialogImageXmas_Settings() { return R.drawable.festive_placeholder; }

	@Override
	public Typeface GetFont() { return Typeface.DEFAULT; }

	@Override
	public void ShowActionBar(boolean aForce) { ActionBarAPIWrapper.showActionBar(this, true); }

	@Override
	public void HideActionBar() { ActionBarAPIWrapper.hideActionBar(this); }

	@Override
	public void PlayButtonSFX() { getWindow().getDecorView().playSoundEffect(SoundEffectConstants.CLICK); }

	@Override
	public View.OnClickListener getOnClickListener() { return mClickListener; }

	@Override
	public int GetRunCounter() { return mRunCounter; }

	@Override
	public void SaveAppSettings()
	{
		SharedPreferences.Editor edit = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE).edit();
		saveSettings_Base(edit);
		edit.putInt("mRunCounter", mRunCounter);
		// commit writes synchronously, so the values are in the file before onPause returns.
		edit.commit();
	}

	// This app keeps no stats.
	@Override
	protected boolean usingNewPermissionSystemForExternalStorage() { return true; }

	@Override
	protected boolean areThereExistingInternalStatsLogged() { return false; }

	@Override
	protected boolean attemptInternalStatsLoad() { return false; }

	@Override
	protected void responseToRestoreOldStats(boolean aUseOldStats) {}

	@Override
	public boolean UsesCloudSave() { return false; }
}
