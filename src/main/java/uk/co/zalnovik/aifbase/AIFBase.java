/*
 * Builds the paid-edition base activity on top of AIFBase_Core: subclasses supply the app name,
 * fonts, dialog styling, salt and public key, while this class wires up the licence check, the
 * privacy link row and one extra dialog. onCreate starts a licensing check that can close the
 * activity, and onDestroy releases the checker. createPrivacyLink adds a version label and privacy
 * text whose long press opens dialog BASE_DIALOG_PRIVACY_AND_ADS_LINK. That dialog is built in
 * onCreateDialog_Base, and its two links set the shared mForceFloatingDialogsOn/Off flags before
 * removing the dialog. The ad hooks do nothing here.
 */
package uk.co.zalnovik.aifbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import uk.co.zalnovik.aifbase_core.AIFBase_Core;
import uk.co.zalnovik.aifbase_paid.R;

public abstract class AIFBase extends AIFBase_Core implements Handler.Callback {
	/**
	 * Constant that IsVersionPaid returns, so callers always see this build as the paid one.
	 */
	protected static final boolean VERSION_PAID = true;
	/**
	 * Dialog id that onCreateDialog_Base builds here after the superclass returns null for it; a
	 * long press on the privacy text shows it.
	 */
	protected static final int BASE_DIALOG_PRIVACY_AND_ADS_LINK = 709;

	private static final String CONFIG_URL = "https://www.game-maker.example/nethost/AIFNET.txt";
	
	/**
	 * Created only in onCreate when a licence check runs and otherwise stays null, which is why
	 * onDestroy checks it before use.
	 */
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	
	protected boolean mGameLocked = false;
	public boolean mFullScreenAdShowing = false;
	protected int mAdHeight = 0;

	public abstract String Get_AppName();
	public abstract long GetPKID();
	
	@Override
	public abstract boolean Get_ScreenTransitions();
	
	@Override
	public abstract int GetDialogStyle();
	
	@Override
	public abstract int GetDialogBackground();

	public abstract Typeface GetFont();
	
	@Override
	protected abstract byte[] Get_Salt();
	
	@Override
	protected abstract String Get_PublicKey_PaidVersion();

	public abstract void PlayButtonSFX();
	
	public abstract View.OnClickListener getOnClickListener();
	
	public abstract boolean NeedsLicenceCheck();
	public abstract boolean DoPrivacyPolicy();
	/**
	 * Overridable defaults; subclasses change them only where they need other behaviour.
	 */
	protected boolean GetOkToUseData() { return true; }
	protected boolean GetStopAdBlocking() { return false; }
	protected boolean GetAIFNETDownloadedThisSession() { return false; }
	protected boolean GetShowPaidLink() { return false; }
	protected int GetMoreGamesFrequency() { return 1000; }
	public void runAfterAIFNETConnect() {}
	
	@Override
	public abstract void HideActionBar();
	
	@Override
	public abstract void ShowActionBar(boolean aForce);
	
	public abstract void SaveAppSettings();
	
	@Override
	public int GetDialogBackgroundXmas() {
		return GetDialogBackground();
	}
	
    /**
     * Returns mForceFloatingDialogsOff, which the "off" link in the privacy dialog sets to true
     * and the "on" link sets to false.
     */
    public boolean getUsingNonFloatingDialogs() {
    	return mForceFloatingDialogsOff;
    }

	@Override
	public int GetDialogImageXmas() {
		return 0;
	}

	@Override
	public int GetDialogImageXmas_Settings() {
		return 0;
	}

	@Override
	public void switchToFestiveMode() {
	}

	@Override
	public void switchOffFestiveMode() {
	}

	@Override
	public void leaveIntroScreen(boolean aFromMainActivity) {
	}

	@Override
	public void PostCloseXmasDialog() {
	}
	
	@Override
	public boolean IsAmazonUnderground() {
		return false;
	}
	
	@Override
	public Activity GetMainActivityContext() {
		return mActivityContext;
	}
	
	@Override
	protected abstract String getRateMeText();
	
	@Override
	public boolean IsVersionPaid() {
		return VERSION_PAID;
	}

	public boolean shouldAppPromotePaidVersion() {
		return true;
	}
	
	@Override
	public Handler GetActivityHandler() {
		return mActivityHandler;
	}
	
	public int getGameSpecificHardcodedPushes(String aPackageName) {
		return 0;
	}

	public boolean useAppLovin() {
		return true;
	}
	
	/**
	 * The ad hooks from here to killAdViews report nothing ready and do nothing in this class.
	 */
	protected boolean BannerAdsReady() {
		return false;
	}
	
	protected void SetupBannerAd(final ViewGroup aAdContainer) {
	}
	
	protected void attemptShowInterstitial(boolean aInExitGame, boolean aInPause, boolean aRoundOver, int aCurrentRound) {
	}
	
	protected String getInterstitial() {
		return null;
	}
	
	protected boolean isInterstitialReadyToShow() {
		return false;
	}
	
	public void ShowPopupAd(final boolean aNoShowTimer, final boolean aNoShowFrequency, final boolean aHardCoded) {
	}
	
	protected void killAdViews(boolean aInterstitialTooLamo) {
	}
	
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

	    public void allow(int policyReason) {
	    }

		/**
		 * called when app is not allowed to run
		 */
	    public void dontAllow(int policyReason) {
            // A RETRY reason leaves the app running so a later check can pass; any other refusal
            // sends the user to the licensing URL and closes this activity.
            if (policyReason != Policy.RETRY)
	        {
	        	mChecker.followLastLicensingUrl(mActivityContext);
	            
	            finish();
	        }
	    }

	    public void applicationError(int errorCode) {
	    	
	    }
	}
	
	/**
	 * A short tap opens the privacy policy page through ACTION_VIEW, so the device's browser or
	 * link handler shows it.
	 */
	private View.OnClickListener mClickListenerPrivacy = new View.OnClickListener() 
    {
    	@Override
        public void onClick(View v) 
        {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game-maker.example/privacy_policy_premium.htm")));
        }
    };

    /**
     * Returning true consumes the long press, so the short-tap listener does not also fire and the
     * web page stays closed.
     */
    private View.OnLongClickListener mLongClickListenerPrivacy = new View.OnLongClickListener() 
    {
    	@Override
		public boolean onLongClick(View v) 
    	{
    		showDialog(BASE_DIALOG_PRIVACY_AND_ADS_LINK);
			return true;
		}
    };
    
    protected void createPrivacyLink(ViewGroup aParentViewGroup, TextView aCopyrightTextView, boolean aShiftUpwardsMore) 
    {
    	float lTextSize = aCopyrightTextView.getTextSize() * 1.2f;
		aCopyrightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lTextSize);

		int lColor = aCopyrightTextView.getCurrentTextColor();
		float lDensity = getResources().getDisplayMetrics().density;
		// Five dp rounded to whole pixels; at density 2.0 this is (int)10.5 = 10, so the short
		// bottom padding lPadding / 3 is 3.
		int lPadding = (int)(5.0f * lDensity + 0.5f);
		
		LinearLayout lLinearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lLinearLayout.setLayoutParams(params);
        lLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        lLinearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        TextView lVersion = new TextView(this);
    	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        lVersion.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        lVersion.setClickable(true);
        lVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, lTextSize);
        lVersion.setTextColor(lColor);
        lVersion.setLayoutParams(params);
        // The version label's right padding is twice the privacy text's, which leaves a gap
        // between the two labels in the row.
        if (aShiftUpwardsMore)
        	lVersion.setPadding(0, 0, lPadding * 2, lPadding);
        else
        	lVersion.setPadding(0, 0, lPadding * 2, lPadding / 3);
        lVersion.setText("v " + mVersionName);
        lLinearLayout.addView(lVersion);

        TextView lTextView = new TextView(this);
    	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        lTextView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        lTextView.setClickable(true);
        lTextView.setLongClickable(true);
        lTextView.setOnClickListener(mClickListenerPrivacy);
        lTextView.setOnLongClickListener(mLongClickListenerPrivacy);
        lTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lTextSize);
        lTextView.setTextColor(lColor);
        lTextView.setLayoutParams(params);
        if (aShiftUpwardsMore)
        	lTextView.setPadding(0, 0, lPadding, lPadding);
        else
        	lTextView.setPadding(0, 0, lPadding, lPadding / 3);
        lTextView.setText(R.string.privacy_policy);
        lLinearLayout.addView(lTextView);
	    
	    // The caller's parent decides where the row sits; this method only appends it.
	    aParentViewGroup.addView(lLinearLayout);
    }
    
    public ViewGroup GetBaseLayoutForAdWarning() {
    	return null;
    }
	
	public AIFBase() {
		super();
	}
	
	public AIFBase(int aFlags) {
		super(aFlags);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The check is skipped when IsAmazonVersion() is true or the subclass needs none, so
		// mChecker and the callback stay null.
		if (!IsAmazonVersion() && NeedsLicenceCheck()) {
	        // Try to use more data here. ANDROID_ID is a single point of attack.
			String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();

			// The policy stores server responses locally using the subclass salt, the package name
			// and the device ID. checkAccess returns before the answer arrives, and the result
			// later reaches MyLicenseCheckerCallback.
			mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(Get_Salt(), getPackageName(), deviceId)), Get_PublicKey_PaidVersion());
			mChecker.checkAccess(mLicenseCheckerCallback);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the licensing library close its connection once the activity is gone.
		if (mChecker != null)
			mChecker.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog_Base(int id) {
		// The superclass gets the first chance to build any id; this class only builds an id that
		// the superclass returns null for.
		Dialog dialog = super.onCreateDialog_Base(id);
		if (dialog != null)
			return dialog;
		
		// Only BASE_DIALOG_PRIVACY_AND_ADS_LINK is built here; any other id gives null, and both
		// later blocks are skipped.
		switch (id) {
			case BASE_DIALOG_PRIVACY_AND_ADS_LINK: {
				dialog = new Dialog(this, GetDialogStyle());
				dialog.setContentView(R.layout.dialog_privacy_and_ads_link);
				dialog.setCancelable(false);
				LinearLayout root = (LinearLayout)dialog.findViewById(R.id.RootView);
				root.setBackgroundResource(GetDialogBackground());
				// The bold font goes on the Continue button only when the subclass supplies one;
				// otherwise the layout's own font stays.
				if (GetFont() != null)
				{
					final Button lButton = (Button) dialog.findViewById(R.id.ContinueButton);
					lButton.setTypeface(GetFont(), Typeface.BOLD);
				}
				TextView text1;
				text1 = (TextView)dialog.findViewById(R.id.Text1);
				float lTextSize = text1.getTextSize();
				// The two floating-dialog links use Text1's pixel size so they match the dialog
				// text, and they are added after the layout's own children.
				addFloatingDialogLinks(lTextSize, (LinearLayout)dialog.findViewById(R.id.RootView), id);
				break;
			}
		}
		
		if (dialog != null)
		{
			// If the dialog is cancelled, removeDialog drops it, so the next showDialog builds it
			// again from scratch.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(id);
				}
			});
		}
		if (dialog != null)
		{
			switch (id) {
				case BASE_DIALOG_PRIVACY_AND_ADS_LINK: {
					// Continue plays the button sound and removes the dialog without changing
					// either floating-dialog flag.
					final Button buttonOK = (Button)dialog.findViewById(R.id.ContinueButton);
					buttonOK.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view)
						{
							PlayButtonSFX();
							removeDialog(id);
						}
					});
					break;
				}
			}
		}
		
		return dialog;
	}
	
	/**
	 * Appends an "on" link, an "off" link and an empty 80 dp square frame to aParent. Each link
	 * sets the two floating flags to opposite values and removes the dialog, so the flags never
	 * end up both true after a tap.
	 */
	private void addFloatingDialogLinks(float aTextSize, LinearLayout aParent, final int aDialogID) {
		TextView lTextView = new TextView(this);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.CENTER;
        lTextView.setGravity(Gravity.CENTER);
        lTextView.setClickable(true);
        lTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSize);
        lTextView.setTextColor(Color.BLACK);
        lTextView.setLayoutParams(params);
        // The cast applies before the division, so a 31.5 px size gives 31 / 2 = 15 px; the "on"
        // link gets this above and below, and the "off" link only below.
        int lPadding = (int) aTextSize / 2;
        lTextView.setPadding(0, lPadding, 0, lPadding);
        lTextView.setText(R.string.force_floating_dialog_on);
        lTextView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				PlayButtonSFX();
				mForceFloatingDialogsOff = false;
				mForceFloatingDialogsOn = true;
				removeDialog(aDialogID);
			}
        });
        aParent.addView(lTextView);

    	TextView lTextViewOff = new TextView(this);
    	LinearLayout.LayoutParams paramsOff = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	paramsOff.gravity = Gravity.CENTER;
        lTextViewOff.setGravity(Gravity.CENTER);
        lTextViewOff.setClickable(true);
        lTextViewOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSize);
        lTextViewOff.setTextColor(Color.BLACK);
        lTextViewOff.setLayoutParams(paramsOff);
        lTextViewOff.setPadding(0, 0, 0, lPadding);
        lTextViewOff.setText(R.string.force_floating_dialog_off);
        lTextViewOff.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				PlayButtonSFX();
				mForceFloatingDialogsOff = true;
				mForceFloatingDialogsOn = false;
				removeDialog(aDialogID);
			}
        });
        aParent.addView(lTextViewOff);

        // 80 dp in pixels for the empty square frame; at density 2.0 this is 160 px on each side.
        int lSmallFrameSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(lSmallFrameSize, lSmallFrameSize);
        lParams.gravity = Gravity.CENTER;
        FrameLayout lFrameLayout = new FrameLayout(this);
        lFrameLayout.setLayoutParams(lParams);
        aParent.addView(lFrameLayout);
    }	
}
