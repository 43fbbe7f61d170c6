package uk.co.zalnovik.aifbase_core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_4;
import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Implements Handler.Callback so that mActivityHandler, created in onCreate with this object as
 * its callback, delivers every posted message to handleMessage on the thread that created it.
 */
public abstract class AIFBase_Core extends GooglePlusGameActivity_4 implements Handler.Callback

{
    //default alert dialogs
    protected final static int BASE_DIALOG_XMAS=702;                                  //christmas mode choice dialog
    /**
     * Each BASE_DIALOG_* value is an id for showDialog; onCreateDialog_Base switches on it twice,
     * once to choose the layout and once to set the text and attach the button handlers.
     */
    protected final static int BASE_DIALOG_XMAS_REVERT=703;                           //christmas mode revert choice dialog
    protected final static int BASE_DIALOG_XMAS_BASIC=704;                            //christmas mode (basic )
    protected final static int BASE_DIALOG_EXPLAIN_PERMISSION=705;                    //explain why permission is needed
    protected final static int BASE_DIALOG_RESTORE_STATS_QUESTION=706;                        //restore old stats question
    protected final static int BASE_DIALOG_PERMISSION_MISSING=708;                    //permission missing warning
    protected final static int BASE_DIALOG_RATING=710;                                //rating dialog
    protected final static int BASE_DIALOG_STATS_LOAD_ERROR =716;                     //warning dialog for stats load error
    protected final static int BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN =717;               //explain new system
    protected final static int BASE_DIALOG_STATS_LOAD_CONFIRM =718;                     //confirm load stats
    protected final static int BASE_DIALOG_ERROR_MESSAGE =719;
    protected final static int BASE_DIALOG_WRONG_FILE_TYPE =720;
    protected final static int BASE_DIALOG_NEW_NAME =721;
    protected final static int BASE_DIALOG_SAMSUNG_DIALOG_BUG =722;

    //request IDs when checking/requesting permissions
    protected final static int MY_PERMISSIONS_REQUEST_SAVE_STATS =401;
    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; only the load-stats code has a branch for a granted result, and
     * all four share one explanation text and one missing-permission text.
     */
    protected final static int MY_PERMISSIONS_REQUEST_LOAD_STATS =402;
    protected final static int MY_PERMISSIONS_REQUEST_SAVE_MATCH =403;
    protected final static int MY_PERMISSIONS_REQUEST_LOAD_MATCH =404;

    /**
     * Message.what values handled in handleMessage; each is posted with a delay through
     * mActivityHandler rather than run directly.
     */
    protected final static int MESSAGE_PERMISSION_REQUEST=802;
    protected final static int MESSAGE_SHOW_BASE_RATING_POPUP=806;
    protected final static int MESSAGE_SHOW_NEW_NAME_POPUP=807;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to decide whether the
     * chosen document is written or read and which stream method receives it.
     */
    protected static final int SAVE_STATS_FILE=7001;
    protected static final int LOAD_STATS_FILE=7002;
    protected static final int SAVE_OTHER_FILE=7003;
    protected static final int LOAD_OTHER_FILE=7004;

    /**
     * Passed as the Activity to every ContextCompat and ActivityCompat permission call in this
     * class, so it must be assigned before any permission helper runs; nothing in this class
     * assigns it.
     */
    protected Activity mActivityContext;
    /**
     * Created in onCreate and set to null in onDestroy after its pending messages are removed, so
     * it is only usable between those two callbacks.
     */
    protected Handler mActivityHandler;

    //crossprom ////////////////////////////////////////
    protected int crossPromSlots[];
    protected int crossPromButtons[];
    protected int crossPromTick[];
    protected int crossPromText[];

    protected int mTotalCrossPromAds=12;

    /**
     * Written only by setIsChristmasPeriod, which can set it but never clears it.
     */
    protected boolean isChristmasPeriod=false;          //set if the date is close to the Christmas period

    /**
     * Overwritten by isInEEA and isInUSA with the upper-cased two-letter ISO code they read, or
     * with "--" when the code is null or not two letters long.
     */
    protected String mSimCountry="--", mNetworkCountry="--";

    /**
     * Screen size in pixels, index 0 being the width used by scaleToScreen; it must be filled
     * before loadBackgroundCustomImage or scaleToScreen run, as both index it directly and the
     * larger side becomes a divisor.
     */
    protected int mScreenSize [] = null;
    protected float mDensityScale=1;
    /**
     * Set in onCreate: the display density factor and the display height and width converted to
     * dp.
     */
    protected float mDensityScale_Core;
    protected float mDpHeight_Core;
    protected float mDpWidth_Core;

    protected int mConfigScreenSize=0;
    protected boolean mInLandscape=false;
    protected int mConfigDensity=DisplayMetrics.DENSITY_DEFAULT;            //display density
    //Settings
    protected boolean mFestiveMode;
    /**
     * Records that the user chose yes in the festive dialog; showXMasModeDialog offers the revert
     * dialog only when this and mFestiveMode are both set.
     */
    protected boolean mFestiveMode_Accepted;
    protected boolean mFestiveMode_DontAsk;
    protected boolean mFestiveMode_Basic_Done ;
    protected boolean mRevertPopupDone ;

    /**
     * Set when the explanation dialog's Continue button is pressed; from then on checkPermission
     * and checkUserClicked_DoNotAskAgain read a false rationale result as the user having refused
     * further prompts.
     */
    protected boolean mShownPermissionExplainFirstTime;
    /**
     * The permission and request code carried across the explanation and missing-permission
     * dialogs so their buttons can request the same permission again; both are persisted by
     * saveSettings_Base.
     */
    protected String mPreviousPermission;
    protected int mPreviousPermissionIDExplained;

    /**
     * Advanced by testShowRatingDialog and compared for equality with the threshold tables; the
     * rating dialog's Yes button sets it to 100000, above every threshold times its multiplier (at
     * most 400 times 3 = 1200), so no further prompt matches.
     */
    protected int mRatingMessageCounterBase;
    /**
     * When true, showNewNamePopup shows the rename dialog instead of resuming; its Continue button
     * and the explanation dialog for ids of BASE_DIALOG_SAMSUNG_DIALOG_BUG both clear it.
     */
    protected boolean mNeedToShowNewNamePopup;
    protected boolean mNewStatsSystemExplainDone;

    protected boolean mForceFloatingDialogsOff;
    protected boolean mForceFloatingDialogsOn;

    protected int mRevertTo1;           //these hold the values to return to when festive mode
    protected int mRevertTo2;           //ends
    protected int mRevertTo3;
    protected int mRevertTo4;

    /**
     * Both revert Uris are saved as strings and parsed back into Uris by the settings methods.
     */
    protected Uri mRevert_CustomBackgroundPath;         // restored on revert of Christmas mode
    protected Uri mRevert_Path2;

    //custom background
    protected Bitmap mCustomBackground=null;
    /**
     * Updated by storeImage to the file Uri of the stored copy, and only after the PNG has been
     * written and closed.
     */
    protected Uri mCustomBackgroundPath;            // current custom background path

    /**
     * Gates testShowRatingDialog; set by CheckGooglePlayInstalled, which treats IsAmazonVersion
     * builds as having a store.
     */
    public boolean mGooglePlayStoreInstalled = false;

    /**
     * Holds the stream opened for a stats import between onActivityResult and the confirm dialog's
     * buttons; the No button closes it and sets it to null.
     */
    private InputStream mImportStream =null;
    /**
     * Reset to 0 and then filled by getFileName from the provider's last-modified column; the
     * LOAD_OTHER_FILE branch passes it on, so getFileName must run before the import call reads
     * it.
     */
    private long lastModifiedFromImport =0;

/////////////////////////////////////////////////////////////////////////////////////////
    public boolean mRunningForeground = false;
    /**
     * True between onStop and the next onStart; showErrorDialog does nothing while it is set.
     */
    public boolean mIsStopped = false;

    protected boolean mOrientationChange = false;
    /**
     * Starts true and is cleared in AfterOnCreate for paid versions; nothing in this class sets it
     * back to true.
     */
    protected boolean mGameLocked = true;

    /**
     * testShowRatingDialog fires when the counter equals an entry times the per-package
     * multiplier; the free table is used unless IsVersionPaid returns true.
     */
    private static final int[] ratingMessageThresholds_Free = {2,6,15,30,60,120,240};
    private static final int[] ratingMessageThresholds_Paid = {3,10,25,50,100,200,400};

    /**
     * Message and code shown by BASE_DIALOG_ERROR_MESSAGE; showErrorDialog sets them just before
     * asking for that dialog.
     */
    protected String mErrorText=null;
    protected String mErrorCode=null;

    /**
     * Created in AfterOnCreate on API 21 and above for builds where IsAmazonVersion is false;
     * mReviewInfo stays null until the asynchronous request succeeds, and while either field is
     * null the rating message falls back to BASE_DIALOG_RATING.
     */
    protected ReviewManager mReviewManager=null;
    protected ReviewInfo mReviewInfo=null;

    /**
     * Substring the chosen document name must contain for stats export and import; also appended
     * to the title suggested in the document pickers.
     */
    protected static final String STATS_FILE_EXTENSION =".stats";

    protected Random mRandy =new Random();

    public String mDeviceLanguage;
    private static final String AIF_FOLDER ="AI Factory Stats";

    /**
     * Set in onCreate from PackageInfo.versionName; keeps "Not Set" if the package lookup throws.
     */
    protected String mVersionName=null;

    public AIFBase_Core()
    {
    }

    public AIFBase_Core(int requestedClients)
    {
        // Forwards requestedClients unchanged to the superclass constructor.
        super(requestedClients);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    abstract public int GetDialogStyle();
    abstract public int GetDialogBackground();
    public int GetDialogBackgroundXmas() {return GetDialogBackground();}
    public int GetDialogImageXmas() {return 0;}
    public int GetDialogImageXmas_Settings() {return 0;}
    abstract public String Get_AppName();
    abstract public String Get_AppName_OldAndNew(int aIndex);
    abstract public String Get_AppTitle();
    abstract public boolean IsVersionPaid();
    abstract public boolean Get_ScreenTransitions();
    abstract protected String Get_PublicKey_PaidVersion();
    abstract protected byte[] Get_Salt();
    abstract public long GetPKID();
    abstract public int GetRunCounter();
    public void leaveIntroScreen(boolean aFirst){}
    abstract public void ShowActionBar(boolean aUseTransitions);
    abstract public void HideActionBar();
    abstract protected void responseToRestoreOldStats(boolean aUseOldStats);
    abstract public void PlayButtonSFX();
    abstract public View.OnClickListener getOnClickListener();

    public void PostCloseXmasDialog(){}

    public void switchToFestiveMode(){}
    public void switchOffFestiveMode(){}

    /**
     * When true, loadStatsAndAskForPermissions asks for READ_EXTERNAL_STORAGE after a successful
     * internal load, and AfterOnCreate takes that path instead of the name popup.
     */
    protected abstract boolean usingNewPermissionSystemForExternalStorage();

    /**
     * areThereExistingInternalStatsLogged decides whether the restore question gets its extra
     * sentence; the boolean from attemptInternalStatsLoad decides whether a permission check
     * follows.
     */
    protected abstract boolean areThereExistingInternalStatsLogged();
    protected abstract boolean attemptInternalStatsLoad();

    public void resumeUI(){}
    @Override
    public Activity GetMainActivityContext(){return mActivityContext;}
    @Override
    public Handler GetActivityHandler(){return mActivityHandler;}

    public boolean IsAmazonUnderground() {return false;}

    protected void processMoreGamesIconClick(int aID) {}
    protected void prepareMoreGamesLayout() {}
    protected void trackerPageLog(String pageName){}
    protected void trackerSend(String aCategoryId, String aActionId, String aLabelId, int aValue){}

    public abstract Typeface GetFont();

    protected abstract String getRateMeText();

    //checks a checksum of the package name against GetPKID() and closes the app if they differ
    protected void initGoogleServices()
    {
        // Package names containing ".test" return at once and skip the comparison.
        String aTestString=getPackageName();

        if (aTestString.contains(".test")) return;

        long checkSum=0;

        int tmpID=0;

        // Each character shifts the sum left one bit and then ORs in its code, so neighbouring
        // characters overlap in the low bits: for "ab", 97 becomes 194 and then 194|98 = 226.
        // Because the sum is a 64-bit long, bits from characters more than 64 places before the
        // end are shifted out.
        for (int len=aTestString.length(),  position=0;  position<len;  position++)
        {
            checkSum<<=1;
            tmpID=(int) aTestString.charAt(position);
            checkSum|=tmpID;
        }

        // A mismatch logs and calls finish(); finish only schedules the close, so the caller, such
        // as AfterOnCreate, keeps running its remaining steps.
        if (GetPKID()!=checkSum)
        {
            Log.e("AIFACTORYLOG", "Google Services Failed To Initialise");
            finish();
        }
    }

    /**
     * Asks for write access only when write is missing and read is already granted, reusing
     * MY_PERMISSIONS_REQUEST_SAVE_STATS; onRequestPermissionsResult ignores a grant for that code
     * and calls ShowGDPRorResumeApp on a denial.
     */
    protected void giveWritePermissionIfReadGranted()
    {
        if (ContextCompat.checkSelfPermission (mActivityContext,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ContextCompat.checkSelfPermission (mActivityContext,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions (mActivityContext, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_SAVE_STATS);
            }
        }
    }

    /**
     * Returns true only when the permission is already granted, after calling ShowGDPRorResumeApp.
     * Otherwise it returns false: before the first explanation, or while Android says a rationale
     * should be shown, it stores the permission and shows the explanation dialog, whose Continue
     * button makes the request; once explained with no rationale due, it requests at once. Either
     * way the answer arrives later in onRequestPermissionsResult.
     */
    protected boolean checkPermission(String aPermission, int aPermissionUniqueID)
    {
        if (ContextCompat.checkSelfPermission(mActivityContext, aPermission)  != PackageManager.PERMISSION_GRANTED)
        {
            if (mShownPermissionExplainFirstTime && !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, aPermission))
            {
                //already explained once and no rationale to show, so request it directly
                ActivityCompat.requestPermissions(mActivityContext, new String[]{aPermission}, aPermissionUniqueID);
            }
            else
            {
                // Stored in fields because the explanation dialog is built after this call returns
                // and reads them there.
                mPreviousPermission = aPermission;
                mPreviousPermissionIDExplained = aPermissionUniqueID;
                showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);
            }

            return false;
        }
        else
        {
            ShowGDPRorResumeApp();
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty result array, which Android returns when a request is interrupted, is ignored;
        // only the first result is read, matching the single-permission requests made in this
        // class.
        if (grantResults.length > 0 )
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // A granted read for stats loading also asks for write, then offers the restore
                // question when an external stats file is found; checkIfExternalStatsFileExists
                // returns false unless overridden, which goes straight to ShowGDPRorResumeApp.
                if (requestCode == MY_PERMISSIONS_REQUEST_LOAD_STATS)
                {
                    giveWritePermissionIfReadGranted();

                    if (checkIfExternalStatsFileExists())
                        showDialog(BASE_DIALOG_RESTORE_STATS_QUESTION);
                    else ShowGDPRorResumeApp();
                }

            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // A denial for any request code continues startup through ShowGDPRorResumeApp.
                ShowGDPRorResumeApp();
            }
        }
    }

    /**
     * Reads not granted, already explained and no rationale due as the user having refused further
     * prompts; getPermissionMissingText uses the result to add its extra paragraph.
     */
    protected boolean checkUserClicked_DoNotAskAgain(String aPermission)
    {
        if (ContextCompat.checkSelfPermission(mActivityContext, aPermission)  != PackageManager.PERMISSION_GRANTED)
        {
            if (mShownPermissionExplainFirstTime && !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, aPermission))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike checkPermission this never requests; a missing permission stores the pair and shows
     * BASE_DIALOG_PERMISSION_MISSING, whose Continue button then calls checkPermission with the
     * same pair.
     */
    protected boolean checkPermissionGranted(String aPermission, int aPermissionUniqueID)
    {
        if (ContextCompat.checkSelfPermission(mActivityContext, aPermission)  != PackageManager.PERMISSION_GRANTED)
        {
            mPreviousPermission = aPermission;
            mPreviousPermissionIDExplained = aPermissionUniqueID;
            showDialog(BASE_DIALOG_PERMISSION_MISSING);
            return false;
        }

        return true;
    }

    /**
     * All four request codes share one text chosen by IsVersionPaid; any other code yields the
     * literal "not found".
     */
    protected String getPermissionExplanation(int aPermissionID)
    {
        String aText= "not found";

        switch (aPermissionID)
        {
            case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
            case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
            case MY_PERMISSIONS_REQUEST_SAVE_STATS:
            case MY_PERMISSIONS_REQUEST_LOAD_STATS:
            {
                if (IsVersionPaid()) aText=getString(R.string.permission_warning_paid);
                else aText=getString(R.string.permission_warning);
            }
            break;
        }

        return aText;
    }

    /**
     * Unknown codes give "not found"; the extra paragraph is appended after a blank line whenever
     * checkUserClicked_DoNotAskAgain is true, whatever the code.
     */
    protected String getPermissionMissingText(String aPermission, int aPermissionID)
    {
        String aText= "not found";

        switch (aPermissionID)
        {
            case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
            case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
            case MY_PERMISSIONS_REQUEST_SAVE_STATS:
            case MY_PERMISSIONS_REQUEST_LOAD_STATS:
            {
                aText=getString(R.string.permission_missing);
            }
            break;
        }

        if (checkUserClicked_DoNotAskAgain(aPermission))
        {
            aText+="\n\n";

            aText+=getString(R.string.permission_missing_extra);
        }

        return aText;
    }

    /**
     * Defaults meant to be overridden: returning true here sends every stats import through the
     * confirm dialog, and loadLocalStatsFile is the recovery call after a failed import.
     */
    public boolean userHasExistingStats() {return true;}

    public void loadLocalStatsFile() {};

    /**
     * Runs when MESSAGE_PERMISSION_REQUEST is handled; only a successful internal load under the
     * new permission system leads on to checkPermission, and the other outcomes end here.
     */
    protected void loadStatsAndAskForPermissions()
    {
        if (attemptInternalStatsLoad() == true)
        {
            //ask for read access to external storage so older stats can be offered for restore
            if (usingNewPermissionSystemForExternalStorage() == true)
                checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_LOAD_STATS);
        }
    }

    /**
     * Counts as installed when the package has a launch intent and that intent resolves to at
     * least one activity; a package with no launcher activity, or any exception, gives false.
     */
    protected static boolean packageIsInstalled(String aPackageName, Context context)
    {
        boolean installed=false;
        try
        {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(aPackageName);
            if (launchIntent != null)
            {
                List<ResolveInfo> list = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) installed=true;
            }
        }
        catch (Exception e)
        {
        }

        return installed;
    }

    /**
     * Calendar months are zero-based, so 11 is December, 10 November and 0 January: the period
     * runs from 29 November to 2 January inclusive. The flag is only ever set here, so it keeps
     * its initial false outside that window.
     */
    protected void setIsChristmasPeriod()
    {
        Calendar c = Calendar.getInstance();

        int aMonth=c.get(Calendar.MONTH);
        int aDate=c.get(Calendar.DATE);

        if (aMonth==11) isChristmasPeriod=true;
        else if ((aMonth==10) && (aDate>=29)) isChristmasPeriod=true;
        else if ((aMonth==0) && (aDate<=2)) isChristmasPeriod=true;
    }

    /**
     * Checks three cases in order and shows at most one dialog, returning true when it does. With
     * aIntro true the basic notice shows until its button sets mFestiveMode_Basic_Done; with
     * aIntro false the full choice shows until a yes or no sets mFestiveMode_DontAsk; the revert
     * offer follows an accepted festive mode.
     */
    protected boolean showXMasModeDialog(boolean aIntro)
    {
        if ((isChristmasPeriod==true) && (mFestiveMode_DontAsk==false) && (mFestiveMode==false) && (aIntro==true) && (mFestiveMode_Basic_Done==false))
        {
            showDialog(BASE_DIALOG_XMAS_BASIC);
            return true;
        }

        if ((isChristmasPeriod==true) && (mFestiveMode_DontAsk==false) && (mFestiveMode==false) && (aIntro==false))
        {
            showDialog(BASE_DIALOG_XMAS);
            return true;
        }

        // This case does not test isChristmasPeriod, so the offer can also appear after the
        // period; both of its buttons set mRevertPopupDone, so it is shown until one is pressed.
        if ((mRevertPopupDone==false) && (mFestiveMode==true) && (aIntro==false) && (mFestiveMode_Accepted==true))
        {
            showDialog(BASE_DIALOG_XMAS_REVERT);
            return true;
        }

        return false;
    }

    /**
     * Tries four sources in turn and returns true at the first European match: SIM country,
     * network country (skipped on CDMA phones), the default time zone ID and the Calendar's time
     * zone ID. If none matches, aError decides: any exception or a time zone ID shorter than 10
     * characters makes it return true, otherwise false.
     */
    protected boolean isInEEA()
    {
        boolean aError=false;
        List<String> europeanCountries = new ArrayList<String>();
        europeanCountries.add("AT"); // Austria
        europeanCountries.add("BE"); // Belgium
        europeanCountries.add("BG"); // Bulgaria
        europeanCountries.add("HR"); // Croatia
        europeanCountries.add("CY"); // Cyprus
        europeanCountries.add("CZ"); // Czech Republic
        europeanCountries.add("DK"); // Denmark
        europeanCountries.add("EE"); // Estonia
        europeanCountries.add("FI"); // Finland
        europeanCountries.add("FR"); // France
        europeanCountries.add("DE"); // Germany
        europeanCountries.add("GR"); // Greece
        europeanCountries.add("HU"); // Hungary
        europeanCountries.add("IE"); // Ireland
        europeanCountries.add("IT"); // Italy
        europeanCountries.add("LV"); // Latvia
        europeanCountries.add("LT"); // Lithuania
        europeanCountries.add("LU"); // Luxembourg
        europeanCountries.add("MT"); // Malta
        europeanCountries.add("NL"); // Netherlands
        europeanCountries.add("PL"); // Poland
        europeanCountries.add("PT"); // Portugal
        europeanCountries.add("RO"); // Romania
        europeanCountries.add("SK"); // Slovakia
        europeanCountries.add("SI"); // Slovenia
        europeanCountries.add("ES"); // Spain
        europeanCountries.add("SE"); // Sweden
        europeanCountries.add("ES"); // Spain

        europeanCountries.add("GB"); // United Kingdom
        europeanCountries.add("IS");
        europeanCountries.add("LI");
        europeanCountries.add("NO");
        europeanCountries.add("CH");


        try
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Side effect: mSimCountry keeps the upper-cased code, or "--" when the SIM gives
            // none, so other code can read what was found.
            mSimCountry = tm.getSimCountryIso();

            if (mSimCountry!=null && mSimCountry.length() == 2)
            { // SIM country code is available
                mSimCountry = mSimCountry.toUpperCase();
                int size =europeanCountries.size();

                for (int i=0;i<size;++i)
                    if (europeanCountries.get(i).equalsIgnoreCase(mSimCountry))
                    {
                        Log.i("AIFACTORYLOG", "is EU User (sim)");
                        return true;
                    }

            }
            else  mSimCountry="--";
        }
        catch (Exception e)
        {
            aError=true;
        }

        try
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // On CDMA phones this step is skipped and mNetworkCountry keeps its previous value.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            { // device is not CDMA (would be unreliable)
                mNetworkCountry = tm.getNetworkCountryIso();

                if (mNetworkCountry!=null && mNetworkCountry.length() == 2)
                { // network country code is available
                    mNetworkCountry = mNetworkCountry.toUpperCase();
                    int europeanCountriesCount =europeanCountries.size();

                    for (int i = 0; i< europeanCountriesCount; ++i)
                        if (europeanCountries.get(i).equalsIgnoreCase(mNetworkCountry))
                        {
                            Log.i("AIFACTORYLOG", "is EU User (net)");
                            return true;
                        }

                }
                else  mNetworkCountry="--";
            }
        }
        catch (Exception e)
        {
            aError=true;
        }

        try
        {
            // Lower-casing lets an ID such as "Europe/Paris" match "euro"; a short ID such as
            // "UTC" (3 characters) sets aError, which later makes the method answer true.
            String timeZoneName = TimeZone.getDefault().getID();
            timeZoneName=timeZoneName.toLowerCase();
            if (timeZoneName.length()<10) aError=true;
            else if (timeZoneName.contains("euro")) {Log.i("AIFACTORYLOG", "is EU User (time)");  return true;}
        }
        catch (Exception e)
        {
            aError=true;
        }

        try
        {
            // Second time zone source, read through Calendar, with the same length rule and the
            // same match as the default zone above.
            Calendar cal = Calendar.getInstance();
            String timeZoneName=cal.getTimeZone().getID();
            timeZoneName=timeZoneName.toLowerCase();
            if (timeZoneName.length()<10) aError=true;
            else if (timeZoneName.contains("euro")) {Log.i("AIFACTORYLOG", "is EU User (time)"); return true;}
        }
        catch (Exception e)
        {
            aError=true;
        }

        if (aError)
        {
            Log.i("AIFACTORYLOG", "is EU User (err)");
            return true;        //we didn't get a country so assume EU user
        }

        return false;           //not detected as European user
    }

    /**
     * Same four-step order and side effects as isInEEA, with a one-entry list and "america" as the
     * time zone match, so every ID under "America/" counts; exceptions and IDs shorter than 10
     * characters again make it answer true.
     */
    protected boolean isInUSA()
    {
        boolean aError=false;
        List<String> usaCountries = new ArrayList<String>();
        usaCountries.add("US"); // United States



        try
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mSimCountry = tm.getSimCountryIso();

            if (mSimCountry!=null && mSimCountry.length() == 2)
            { // SIM country code is available
                mSimCountry = mSimCountry.toUpperCase();
                int size =usaCountries.size();

                for (int i=0;i<size;++i)
                    if (usaCountries.get(i).equalsIgnoreCase(mSimCountry))
                    {
                        Log.i("AIFACTORYLOG", "is USA User (sim)");
                        return true;
                    }

            }
            else  mSimCountry="--";
        }
        catch (Exception e)
        {
            aError=true;
        }

        try
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            { // device is not CDMA (would be unreliable)
                mNetworkCountry = tm.getNetworkCountryIso();

                if (mNetworkCountry!=null && mNetworkCountry.length() == 2)
                { // network country code is available
                    mNetworkCountry = mNetworkCountry.toUpperCase();
                    int usaCountriesCount =usaCountries.size();

                    for (int i = 0; i< usaCountriesCount; ++i)
                        if (usaCountries.get(i).equalsIgnoreCase(mNetworkCountry))
                        {
                            Log.i("AIFACTORYLOG", "is USA User (net)");
                            return true;
                        }

                }
                else  mNetworkCountry="--";
            }
        }
        catch (Exception e)
        {
            aError=true;
        }

        try
        {
            String timeZoneName = TimeZone.getDefault().getID();
            timeZoneName=timeZoneName.toLowerCase();
            if (timeZoneName.length()<10) aError=true;
            else if (timeZoneName.contains("america")) {Log.i("AIFACTORYLOG", "is USA User (time)");  return true;}
        }
        catch (Exception e)
        {
            aError=true;
        }

        try
        {
            Calendar cal = Calendar.getInstance();
            String timeZoneName=cal.getTimeZone().getID();
            timeZoneName=timeZoneName.toLowerCase();
            if (timeZoneName.length()<10) aError=true;
            else if (timeZoneName.contains("america")) {Log.i("AIFACTORYLOG", "is USA User (time)"); return true;}
        }
        catch (Exception e)
        {
            aError=true;
        }

        if (aError)
        {
            Log.i("AIFACTORYLOG", "is USA User (err)");
            return true;        //we didn't get a country so assume USA user
        }

        return false;           //not detected as US user
    }

    /**
     * True only when HelperAPIs.getAndroidVersion() is from 15 to 20 and IsAmazonVersion is false;
     * when false, loadBackgroundCustomImage applies the EXIF rotation itself.
     */
    protected boolean allowCropping()
    {
        if ((HelperAPIs.getAndroidVersion()>=15)&&(HelperAPIs.getAndroidVersion()<21))return !IsAmazonVersion();
        return false;
    }

    /**
     * Maps the EXIF orientation tag to degrees for Matrix.postRotate; a missing tag, a mirrored or
     * transposed orientation, an unreadable file or a non-numeric value all give 0.
     */
    public static int getExifRotation(String imgPath)
    {
        try
        {
            ExifInterface exif=new ExifInterface(imgPath);
            String rotationAmount=exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(rotationAmount))
            {
                int rotationParam=Integer.parseInt(rotationAmount);

                switch (rotationParam)
                {
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 0;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            }
            else return 0;
        }
        catch (Exception e)
        {

        }

        return 0;
    }

    /**
     * Returns the DATA column of the first row, or null when the resolver returns no cursor or the
     * cursor has no DATA column; the cursor is always closed.
     */
    public String getRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0) return null;
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //set aNewImage true if custom background is being changed
    protected void loadBackgroundCustomImage(Uri aImageUri, Boolean aNewImage) throws FileNotFoundException
    {
        // The previous bitmap is recycled first, so a null Uri or a failed load leaves no
        // background. aNewImage is a boxed Boolean unboxed by the comparisons below, so it must
        // not be null.
        if (mCustomBackground !=null)
        {
            mCustomBackground.recycle();
            mCustomBackground=null;
        }

        if (aImageUri==null) return;

        //check if using internal path
        //only check path if we don't already know from aNewImage
        if (aNewImage==false)
        {
            // A Uri whose text contains the app's external files directory is taken to be the copy
            // written by storeImage and is decoded at full size without being stored again; any
            // other Uri is handled as a new image.
            File aPath=getExternalFilesDir(null);
            aNewImage=true;

            if (aImageUri.toString().contains(aPath.toString())) {aNewImage=false; }
        }

        if (aNewImage==true)
        {
            //load
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions into options; a failure here returns with
            // mCustomBackground still null, and a fresh stream is opened for the real decode.
            options.inJustDecodeBounds = true;

            try
            {
                InputStream inputStream = getContentResolver().openInputStream(aImageUri);
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            int aBiggestSide=0;
            int aAppBig=0;
            if (options.outHeight>options.outWidth) aBiggestSide=options.outHeight;
            else aBiggestSide=options.outWidth;

            if (mScreenSize[0] > mScreenSize[1]) aAppBig= mScreenSize[0];
            else aAppBig= mScreenSize[1];

            // Integer division of the image's longer side by the screen's longer side: a 6000x4000
            // photo on a 1920x1080 screen gives 6000/1920 = 3, which the loop below raises to 4;
            // 3000/1920 gives 1, and an image smaller than the screen gives 0, raised to 1.
            options.inSampleSize=(aBiggestSide/aAppBig);

            if (options.inSampleSize<1) options.inSampleSize=1;

            // Values 3 to 128 are raised to the next power of two: 3 becomes 4, 5 to 8 become 8,
            // up to 65 to 128 becoming 128. Values of 1 and 2 are left alone, and anything above
            // 128 passes through unchanged because the loop stops after six steps.
            if (options.inSampleSize>2)
            {
                //round inSampleSize up to a power of 2

                int aPower=2;
                int aValue=4;

                // Each pass checks one band (aPower, aValue]: (2,4], (4,8], (8,16], (16,32],
                // (32,64], (64,128]: six bands in all, so the top band checked is (64,128].
                for (int i=0; i<6; i++)
                {
                    if ((options.inSampleSize > aPower) && (options.inSampleSize <= aValue))
                    {
                        options.inSampleSize=aValue;
                        break;
                    }

                    aPower *=2;
                    aValue *=2;
                }
            }

            // Second pass decodes the pixels with the chosen sample size.
            options.inJustDecodeBounds = false;

            // A FileNotFoundException from openInputStream is not caught here and reaches the
            // caller, as the method signature declares.
            InputStream inputStream = getContentResolver().openInputStream(aImageUri);
            mCustomBackground = BitmapFactory.decodeStream(inputStream, null, options);
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }

            // The rotation needs a real file path from the media store; when none is found or the
            // tag gives 0 the bitmap keeps its decoded orientation, and a 90 or 270 rotation swaps
            // width and height.
            if (allowCropping()==false)
            {
                //apply the EXIF rotation of the source image
                String aTruePath = getRealPathFromURI(this,aImageUri);
                int rotation=0;
                if (aTruePath!=null) rotation = getExifRotation(aTruePath);         //can't rotate without true path
                if ((rotation!=0)&&(aTruePath!=null))
                {
                    Matrix m = new Matrix();
                    m.postRotate(rotation);
                    mCustomBackground = Bitmap.createBitmap(mCustomBackground, 0, 0, mCustomBackground.getWidth(), mCustomBackground.getHeight(), m, true);
                }
            }

            // A decoded bitmap is written as the stored copy, which also updates
            // mCustomBackgroundPath; decodeStream returns null for undecodable data, and then
            // nothing is stored.
            if (mCustomBackground !=null)
            {
                storeImage(mCustomBackground);
            }
        }
        else
        {
            //load
            InputStream inputStream = getContentResolver().openInputStream(aImageUri);
            // Stored copies are decoded without sampling because storeImage already scaled them to
            // the screen width.
            mCustomBackground = BitmapFactory.decodeStream(inputStream, null, null);
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Writes a screen-width PNG named custombackground.tmp into the app's external files
     * directory, replacing any earlier copy; mCustomBackgroundPath changes only after the write
     * and close succeed. The quality argument 90 has no effect for PNG, which is lossless.
     */
    private void storeImage(Bitmap image)
    {
        File aPath=getExternalFilesDir(null);

        File pictureFile = new File(aPath, "custombackground.tmp");
        try
        {
            Bitmap scaled = scaleToScreen(image,true);
            FileOutputStream fos = new FileOutputStream(pictureFile);
            scaled.compress(Bitmap.CompressFormat.PNG, 90, fos);

            fos.close();

            mCustomBackgroundPath = Uri.fromFile(pictureFile);
        }
        catch (FileNotFoundException e)
        {
            Log.d("AIFACTORYLOG", "File not found: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.d("AIFACTORYLOG", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Keeps the aspect ratio and fixes the width to mScreenSize[0]: a 2000x1000 image on a
     * 1080-wide screen gives ratio 2.0 and a 1080x540 result; the height is truncated by the int
     * cast.
     */
    public Bitmap scaleToScreen(Bitmap realImage, boolean filter)
    {
        float ratio = (float) realImage.getWidth() / (float) realImage.getHeight();
        int Width = mScreenSize[0];
        int Height = (int)(Width / ratio);
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, Width, Height, filter);
        return newBitmap;
    }

    public void openStoreURLForThisApp()
    {
        Context context=getApplicationContext();
        String packageName = context.getPackageName();
        String url = "market://details?id=" + packageName;

        if (IsAmazonVersion())
            url = "amzn://apps/android?p=" + packageName;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Acts only for free versions. The target package is this one minus its last four characters,
     * so a name ending "gamefree" becomes one ending "game". The referrer adds Get_AppName as
     * utm_source and "privacy" as utm_campaign, with %3D and %26 keeping both inside the referrer
     * value.
     */
    public void openStoreURLForPaidApp()
    {
        if (!IsVersionPaid())
        {
            Context context=getApplicationContext();
            String packageName = context.getPackageName();

            String genericName=packageName;

            //strip off the free suffix
            String freeSuffix = "free";
            genericName=packageName.substring (0, packageName.length() - freeSuffix.length());

            String url = "market://details?id=" + genericName;

            if (IsAmazonVersion()) url = "amzn://apps/android?p=" + genericName;

            url += "&referrer=utm_source%3D" + Get_AppName() + "%26utm_campaign%3Dprivacy";

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try
            {
                startActivity(intent);
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Shows the explanation until its Continue button sets mNewStatsSystemExplainDone, which
     * saveSettings_Base persists.
     */
    public void showNewStatsExplain()
    {
        if (mNewStatsSystemExplainDone == false) showDialog(BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN);
    }

    //new names displayed after this popup is acknowledged
    public void showNewNamePopup()
    {
        // Either shows the rename dialog, whose Continue button calls resumeUI, or calls resumeUI
        // directly, so both paths end in resumeUI.
        if (mNeedToShowNewNamePopup) showDialog(BASE_DIALOG_NEW_NAME);
        else resumeUI();
    }

    /**
     * Does nothing while the activity is stopped, so the error is then neither shown nor sent to
     * trackerSend. Text and code are kept in fields because onCreateDialog_Base builds the dialog
     * later and reads them there.
     */
    protected void showErrorDialog(String aErrorText, String aErrorCode)
    {
        if (mIsStopped==false)
        {
            mErrorText = aErrorText;
            mErrorCode = aErrorCode;

            showDialog(BASE_DIALOG_ERROR_MESSAGE);

            trackerSend("Error", aErrorCode, null, 0);
        }
    }

    /**
     * Builds a dialog in two passes: the first switch picks layout, background and font for the
     * id, the second sets text and attaches button handlers. Unknown ids return null for the
     * caller to handle. Each dialog closes with removeDialog rather than dismissDialog, so the
     * next showDialog rebuilds it and picks up current field values such as mErrorText or
     * mPreviousPermission.
     */
    protected Dialog onCreateDialog_Base(final int aID)
    {
        Dialog dialog = null;

        String aText = "";
        String aExtraMessage = "";

        switch (aID)
        {
            case BASE_DIALOG_XMAS:
            {
                dialog = new Dialog(this,GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas);
                dialog.setCancelable(false);

                // The festive image view is optional in the layout, so its image is set only when
                // findViewById finds it.
                if (dialog.findViewById(R.id.ImageView01) != null)
                {
                    ImageView imageViewBox = (ImageView)dialog.findViewById(R.id.ImageView01);
                    imageViewBox.setImageResource(GetDialogImageXmas());
                }

                dialog.findViewById(R.id.RootView).setBackgroundResource(GetDialogBackgroundXmas());

                // Fonts are applied only when GetFont returns a typeface; each listed view must
                // exist in the layout, since findViewById returns null otherwise and the call on
                // it fails.
                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
            }
            break;

            case BASE_DIALOG_XMAS_BASIC:
            {
                dialog = new Dialog(this,GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas_basic);
                dialog.setCancelable(false);

                if (dialog.findViewById(R.id.ImageView01) != null)
                {
                    ImageView imageViewBox = (ImageView)dialog.findViewById(R.id.ImageView01);
                    imageViewBox.setImageResource(GetDialogImageXmas());
                }

                if (dialog.findViewById(R.id.ImageView02) != null)
                {
                    ImageView imageViewBox = (ImageView)dialog.findViewById(R.id.ImageView02);
                    imageViewBox.setImageResource(GetDialogImageXmas_Settings());
                }

                dialog.findViewById(R.id.RootView).setBackgroundResource(GetDialogBackgroundXmas());

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
            }
            break;

            case BASE_DIALOG_XMAS_REVERT:
            {
                dialog = new Dialog(this,GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas_revert);
                dialog.setCancelable(false);

                if (dialog.findViewById(R.id.ImageView01) != null)
                {
                    ImageView imageViewBox = (ImageView)dialog.findViewById(R.id.ImageView01);
                    imageViewBox.setImageResource(GetDialogImageXmas());
                }

                dialog.findViewById(R.id.RootView).setBackgroundResource(GetDialogBackgroundXmas());

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text3)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.RevertButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.KeepButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
            }
            break;

            case BASE_DIALOG_EXPLAIN_PERMISSION:
            case BASE_DIALOG_PERMISSION_MISSING:
            case BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN:
            case BASE_DIALOG_STATS_LOAD_ERROR:
            case BASE_DIALOG_ERROR_MESSAGE:
            case BASE_DIALOG_WRONG_FILE_TYPE:
            case BASE_DIALOG_NEW_NAME:
            case BASE_DIALOG_SAMSUNG_DIALOG_BUG:
            {
                // These eight ids share the one-button prompt layout; their message and Continue
                // handler are set in the second switch.
                dialog = new Dialog(this,GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);

                dialog.findViewById(R.id.RootView).setBackgroundResource(GetDialogBackground());

                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
            }
            break;

            case BASE_DIALOG_RESTORE_STATS_QUESTION:
            case BASE_DIALOG_STATS_LOAD_CONFIRM:
            {
                // The two yes/no ids share one layout; their message and button labels are set per
                // id in the second switch.
                dialog = new Dialog(this,GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_yesno);

                dialog.findViewById(R.id.RootView).setBackgroundResource(GetDialogBackground());

                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
                }

            }
            break;

            case BASE_DIALOG_RATING:
            {
                // Only the rating dialog can be cancelled with the back button, after which the
                // cancel listener removes it.
                dialog = new Dialog(this,GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_rating);
                dialog.setCancelable(true);

                String aText2=getRateMeText();

                if (IsVersionPaid())
                {
                    // Removes the exact substring " Free", leading space included, for paid
                    // builds; other spellings stay as they are.
                    aText2=aText2.replace(" Free","");
                }

                ((TextView) dialog.findViewById(R.id.Text)).setText(aText2);

                ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
            }
            break;
        }

        if (dialog!=null)
        {
            // Cancel also uses removeDialog, so a cancelled dialog is rebuilt from current state
            // the next time it is shown.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    removeDialog(aID);
                }
            });

            switch (aID)
            {
                case BASE_DIALOG_XMAS:
                    // No stops future asks and keeps normal mode; all three buttons leave the
                    // intro screen and then call PostCloseXmasDialog.
                    dialog.findViewById(R.id.NoButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            mFestiveMode_DontAsk = true;
                            mFestiveMode=false;
                            removeDialog(aID);

                            leaveIntroScreen(true);
                            PostCloseXmasDialog();
                        }
                    });

                    // Yes stops future asks, records acceptance so showXMasModeDialog can later
                    // offer the revert dialog, and switches the theme on.
                    dialog.findViewById(R.id.YesButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            mFestiveMode_DontAsk = true;
                            mFestiveMode_Accepted=true;
                            mFestiveMode=true;
                            switchToFestiveMode();
                            removeDialog(aID);

                            leaveIntroScreen(true);
                            PostCloseXmasDialog();
                        }
                    });

                    // Maybe leaves mFestiveMode_DontAsk false, so the choice is offered again on
                    // the next showXMasModeDialog call with aIntro false.
                    dialog.findViewById(R.id.MaybeButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);

                            leaveIntroScreen(true);
                            PostCloseXmasDialog();
                        }
                    });
                    break;

                case BASE_DIALOG_XMAS_BASIC:
                    // Only marks the basic notice as done; festive mode itself is left unchanged.
                    dialog.findViewById(R.id.MaybeButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            mFestiveMode_Basic_Done=true;
                            removeDialog(aID);
                            leaveIntroScreen(true);
                        }
                    });
                    break;

                case BASE_DIALOG_XMAS_REVERT:
                    // Revert turns festive mode off; Keep leaves it on. Both set mRevertPopupDone,
                    // which stops showXMasModeDialog offering it again.
                    dialog.findViewById(R.id.RevertButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            mRevertPopupDone = true;
                            mFestiveMode=false;
                            switchOffFestiveMode();
                            removeDialog(aID);
                            PostCloseXmasDialog();
                        }
                    });

                    dialog.findViewById(R.id.KeepButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            mRevertPopupDone = true;
                            removeDialog(aID);
                            PostCloseXmasDialog();
                        }
                    });
                    break;

                case BASE_DIALOG_PERMISSION_MISSING:
                {
                    // The text is built at creation from the stored permission; Continue goes back
                    // through checkPermission, which either requests again or shows the
                    // explanation dialog.
                    String aMissingText=getPermissionMissingText(mPreviousPermission,mPreviousPermissionIDExplained);

                    ((TextView) dialog.findViewById(R.id.Text)).setText(aMissingText);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);

                            checkPermission(mPreviousPermission,mPreviousPermissionIDExplained);
                        }
                    });
                }
                break;

                case BASE_DIALOG_NEW_NAME:
                {
                    // The new_names format receives four names, indices 0 to 3 of
                    // Get_AppName_OldAndNew; Continue clears mNeedToShowNewNamePopup so the popup
                    // is not shown again, then resumes the UI.
                    String aName0=Get_AppName_OldAndNew(0);
                    String aName1=Get_AppName_OldAndNew(1);
                    String aName2=Get_AppName_OldAndNew(2);
                    String aName3=Get_AppName_OldAndNew(3);
                    String aNewNamesText=getString(R.string.new_names);
                    aNewNamesText=String.format(aNewNamesText,aName0,aName1,aName2,aName3);

                    ((TextView) dialog.findViewById(R.id.Text)).setText(aNewNamesText);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mNeedToShowNewNamePopup=false;
                            PlayButtonSFX();
                            removeDialog(aID);
                            resumeUI();
                        }
                    });
                }
                break;

                case BASE_DIALOG_EXPLAIN_PERMISSION:
                {
                    // Text comes from the stored request code, with IsVersionPaid choosing between
                    // the paid and free wording.
                    String aExplanation=getPermissionExplanation(mPreviousPermissionIDExplained);

                    ((TextView) dialog.findViewById(R.id.Text)).setText(aExplanation);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);

                            // Set before requesting, so later refusals with no rationale due are
                            // read as the user refusing further prompts; the request is skipped
                            // when no permission is stored or it has been granted meanwhile.
                            mShownPermissionExplainFirstTime=true;

                            if (mPreviousPermission!=null)
                            if (ContextCompat.checkSelfPermission (mActivityContext,mPreviousPermission) != PackageManager.PERMISSION_GRANTED)
                                ActivityCompat.requestPermissions (mActivityContext, new String[]{mPreviousPermission}, mPreviousPermissionIDExplained);
                        }
                    });
                }
                break;

                case BASE_DIALOG_RATING:
                    dialog.findViewById(R.id.YesButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            // Yes opens the store listing for this app before the counter is
                            // pushed past every threshold.
                            openStoreURLForThisApp();

                            mRatingMessageCounterBase=100000;    //ridiculous number so rate me messages don't show
                            removeDialog(aID);
                        }
                    });

                    // No leaves the counter unchanged, so the dialog comes back at the next
                    // threshold.
                    dialog.findViewById(R.id.NoButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);
                        }
                    });

                    break;

                case BASE_DIALOG_WRONG_FILE_TYPE:
                {
                    String aWrongTypeText=getString(R.string.wrong_file_type);

                    ((TextView) dialog.findViewById(R.id.Text)).setText(aWrongTypeText);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);
                        }
                    });
                }
                break;

                case BASE_DIALOG_ERROR_MESSAGE: //standard error dialog
                {
                    // Shows the message, a blank line, then "Error: " and the code; a null field
                    // is printed as "null" by string concatenation.
                    String aErrorMessage=mErrorText+"\n\n";

                    aErrorMessage+="Error: "+mErrorCode;

                    ((TextView) dialog.findViewById(R.id.Text)).setText(aErrorMessage);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);
                        }
                    });
                }
                break;

                case BASE_DIALOG_STATS_LOAD_ERROR: //stats import error dialog
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setText(R.string.import_error);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);
                        }
                    });
                }
                break;

                case BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN: //explain new stats system
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setText(R.string.new_stats_explain);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Persisted by saveSettings_Base, so showNewStatsExplain skips the
                            // dialog from then on.
                            mNewStatsSystemExplainDone = true;
                            PlayButtonSFX();
                            removeDialog(aID);
                        }
                    });
                }
                break;

                case BASE_DIALOG_SAMSUNG_DIALOG_BUG:
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setText(R.string.samsung_bug_explain);

                    dialog.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Continue also clears mNeedToShowNewNamePopup, so showNewNamePopup
                            // resumes without the rename dialog afterwards.
                            mNeedToShowNewNamePopup = false;
                            PlayButtonSFX();
                            removeDialog(aID);
                        }
                    });
                }
                break;

                case BASE_DIALOG_STATS_LOAD_CONFIRM: //confirm load
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setText(R.string.load_confirm);
                    ((TextView) dialog.findViewById(R.id.YesButton)).setText(R.string.base_import);
                    ((TextView) dialog.findViewById(R.id.NoButton)).setText(R.string.base_cancel);

                    dialog.findViewById(R.id.YesButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();
                            removeDialog(aID);

                            // Yes passes the kept stream to loadStatsFromStream with bFromFile
                            // true; a false result reloads the local stats file and then shows the
                            // import error dialog.
                            if (loadStatsFromStream(mImportStream, true) == false)
                            {
                                loadLocalStatsFile();
                                showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                            }
                        }
                    });

                    dialog.findViewById(R.id.NoButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Cancel closes the kept stream and drops it.
                            try { if (mImportStream != null) mImportStream.close(); } catch (IOException e) { e.printStackTrace(); }
                            mImportStream = null;

                            PlayButtonSFX();
                            removeDialog(aID);
                        }
                    });

                }
                break;

                case BASE_DIALOG_RESTORE_STATS_QUESTION: //restore external stats
                {
                    aText = getString(R.string.restore_stats_question);

                    // The extra sentence is appended only when areThereExistingInternalStatsLogged
                    // returns true.
                    if (areThereExistingInternalStatsLogged() == true) aExtraMessage = getString(R.string.restore_stats_question_extra);

                    ((TextView) dialog.findViewById(R.id.Text)).setText(aText + aExtraMessage);
                    ((TextView) dialog.findViewById(R.id.YesButton)).setText(R.string.store_stats_question_yes);
                    ((TextView) dialog.findViewById(R.id.NoButton)).setText(R.string.no_thanks);

                    dialog.findViewById(R.id.YesButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();

                            // Both answers report the choice to the subclass, then continue
                            // startup through ShowGDPRorResumeApp before the dialog is removed.
                            responseToRestoreOldStats(true);
                            ShowGDPRorResumeApp();

                            removeDialog(aID);
                        }
                    });

                    dialog.findViewById(R.id.NoButton).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlayButtonSFX();

                            responseToRestoreOldStats(false);
                            ShowGDPRorResumeApp();

                            removeDialog(aID);
                        }
                    });

                }
                break;

            }
        }

        return dialog;
    }

    /**
     * Returns true when it has scheduled the rating popup one second later; the counter only
     * advances while a store is present. With the free table and a multiplier of 2 the popup comes
     * on calls 4, 12, 30, 60, 120, 240 and 480, while a paid build with multiplier 1 hits 3, 10,
     * 25, 50, 100, 200 and 400.
     */
    public boolean testShowRatingDialog()
    {
        if (mGooglePlayStoreInstalled == false) return false;

        boolean aResult=false;

        int[] ratingMessageThresholds=ratingMessageThresholds_Free;

        if (IsVersionPaid()) ratingMessageThresholds=ratingMessageThresholds_Paid;

        //some games space the rating messages further apart
        int aMessageIncrementDelay=1;

        Context context=getApplicationContext();
        String packageName = context.getPackageName();

        // Packages matching the first test space the prompts twice as far apart and those matching
        // the second three times; all others use the table values unchanged.
        if (packageName.contains("zalnovik.rr"))
            aMessageIncrementDelay=2;
        else if (packageName.contains("zalnovik.fial"))
            aMessageIncrementDelay=3;

        mRatingMessageCounterBase+=1;

        for (int i=0; i<ratingMessageThresholds.length; i++)
        {
            if (mRatingMessageCounterBase==(ratingMessageThresholds[i]*aMessageIncrementDelay))
            {
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_BASE_RATING_POPUP), 1000);

                aResult=true;
                break;
            }
        }

        return aResult;
    }

    /**
     * Dispatches the three message types posted by this class and returns false for every message,
     * ignoring unknown ones.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MESSAGE_PERMISSION_REQUEST:
            {
                loadStatsAndAskForPermissions();
            }
            break;

            case MESSAGE_SHOW_BASE_RATING_POPUP:
            {
                // The in-app review flow is used once the request started in AfterOnCreate has
                // produced a ReviewInfo; otherwise, and on IsAmazonVersion builds, the app's own
                // rating dialog is shown.
                if ((IsAmazonVersion()==false) && (mReviewInfo!=null) && (mReviewManager!=null))
                {
                    Log.i("ZALNOVIK", "RATERATERATE");
                    mReviewManager.launchReviewFlow(this, mReviewInfo);
                }
                else showDialog(BASE_DIALOG_RATING);
            }
            break;

            case MESSAGE_SHOW_NEW_NAME_POPUP:
            {
                showNewNamePopup();
            }
            break;

            default:
                break;
        }

        return false;
    }

    /**
     * Scans installed packages, including those listed through GET_UNINSTALLED_PACKAGES, for the
     * Play Store package name; IsAmazonVersion builds are treated as having a store so rating
     * prompts can still run.
     */
    void CheckGooglePlayInstalled()
    {
        if (IsAmazonVersion() == true)
        {
            mGooglePlayStoreInstalled = true;
            return;
        }

        List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packages)
        {
            if (packageInfo.packageName.equals("com.android.vending"))
            {
                mGooglePlayStoreInstalled = true;
                break;
            }
        }
    }

    /**
     * Order: record the orientation change, unlock paid builds, check the package name (which may
     * finish the activity), run the paid first-launch flow, then start the review request. On an
     * orientation change the paid flow is skipped so its prompts do not repeat; free builds skip
     * it in all cases.
     */
    protected void AfterOnCreate(boolean aFirstStartup, boolean aOrientationChange)
    {
        mOrientationChange=aOrientationChange;

        if (IsVersionPaid()) mGameLocked=false;

        initGoogleServices();

        if (IsVersionPaid() && (aOrientationChange==false))
        {
            if (usingNewPermissionSystemForExternalStorage())
            {
                // Posted 50 ms later so it runs after this startup call returns; handleMessage
                // turns it into loadStatsAndAskForPermissions.
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_PERMISSION_REQUEST), 50);
            }
            else
            {
                // Without the new permission system the paid flow either queues the rename popup
                // or resumes the UI at once.
                if (mNeedToShowNewNamePopup==true) mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_NAME_POPUP), 50);
                else resumeUI();
            }
        }

        //Make Reviews Request Here
        if (Build.VERSION.SDK_INT >= 21)
        {
            if (IsAmazonVersion()==false)
            {
                // ReviewManagerFactory.create supplies the Play in-app review manager, and
                // requestReviewFlow starts fetching the ReviewInfo that launchReviewFlow needs
                // later.
                mReviewManager = ReviewManagerFactory.create(this);

                if (mReviewManager != null)
                {
                    Task<ReviewInfo> request = mReviewManager.requestReviewFlow();

                    if (request!=null)
                    {
                        // Completes asynchronously; on failure mReviewInfo stays null and the
                        // rating message keeps using the app's own dialog.
                        request.addOnCompleteListener(task ->
                        {
                            if (task.isSuccessful())
                            {
                                mReviewInfo = task.getResult();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Keys must match saveSettings_Base exactly, including mPreviousPermission being stored under
     * "mPreviousPermissionExplained"; missing keys take the defaults given here.
     */
    public void loadSettings_Base(SharedPreferences aPrefs)
    {
        mFestiveMode=aPrefs.getBoolean("mFestiveMode", false);
        mFestiveMode_DontAsk = aPrefs.getBoolean("mFestiveMode_DontAsk", false);
        mFestiveMode_Basic_Done = aPrefs.getBoolean("mFestiveMode_Basic_Done", false);
        mRevertPopupDone = aPrefs.getBoolean("mRevertPopupDone", false);
        // Defaults to the loaded festive state, so a save lacking this key but with mFestiveMode
        // true counts as accepted.
        mFestiveMode_Accepted = aPrefs.getBoolean("mFestiveMode_Accepted", mFestiveMode);
        mShownPermissionExplainFirstTime  = aPrefs.getBoolean("mShownPermissionExplainFirstTime", false);
        mPreviousPermission = aPrefs.getString("mPreviousPermissionExplained", null);
        mPreviousPermissionIDExplained = aPrefs.getInt("mPreviousPermissionIDExplained", 0);
        mRatingMessageCounterBase = aPrefs.getInt("mRatingMessageCounterBase", 0);
        mNewStatsSystemExplainDone = aPrefs.getBoolean("mNewStatsSystemExplainDone", false);
        // The default, computed from GetRunCounter, applies only while the key has never been
        // saved; after the first save the stored value is used.
        mNeedToShowNewNamePopup = aPrefs.getBoolean("mNeedToShowNewNamePopup", (GetRunCounter()>=-1));
        mForceFloatingDialogsOff=aPrefs.getBoolean("mForceFloatingDialogsOff", false);              //default off
        mForceFloatingDialogsOn=aPrefs.getBoolean("mForceFloatingDialogsOn", false);                //default off

        //deal with old rate me counter if new one is still set to base
        if (mRatingMessageCounterBase == 0) mRatingMessageCounterBase = aPrefs.getInt("ratingCounter", 0);

        mRevertTo1=aPrefs.getInt("mRevertTo1", 0);
        mRevertTo2=aPrefs.getInt("mRevertTo2", 0);
        mRevertTo3=aPrefs.getInt("mRevertTo3", 0);
        mRevertTo4=aPrefs.getInt("mRevertTo4", 0);

        try
        {
            //revert custom backgrounds
            mRevert_CustomBackgroundPath=null;
            String anOutString=aPrefs.getString("revert_customBackground", null);
            // Uri.parse runs only on a stored string, and the catch keeps a bad value from
            // aborting the rest of the settings load.
            if (anOutString!=null) mRevert_CustomBackgroundPath=Uri.parse(anOutString);

            mRevert_Path2=null;
            anOutString=aPrefs.getString("revert_customCardBack", null);
            if (anOutString!=null) mRevert_Path2=Uri.parse(anOutString);
        }
        catch (IllegalArgumentException aException)
        {
            aException.printStackTrace();
        }
    }

    /**
     * Writes into the caller's editor without applying or committing it, so the caller must finish
     * the edit. A null revert Uri is written with putString(null), which SharedPreferences treats
     * as removing the key, so loadSettings_Base reads it back as null.
     */
    public void saveSettings_Base(SharedPreferences.Editor aEdit)
    {
        aEdit.putBoolean("mFestiveMode", mFestiveMode);
        aEdit.putBoolean("mFestiveMode_DontAsk", mFestiveMode_DontAsk);
        aEdit.putBoolean("mFestiveMode_Basic_Done", mFestiveMode_Basic_Done);
        aEdit.putBoolean("mRevertPopupDone", mRevertPopupDone);
        aEdit.putBoolean("mFestiveMode_Accepted", mFestiveMode_Accepted);
        aEdit.putBoolean("mShownPermissionExplainFirstTime", mShownPermissionExplainFirstTime);
        aEdit.putString("mPreviousPermissionExplained", mPreviousPermission);
        aEdit.putInt("mPreviousPermissionIDExplained", mPreviousPermissionIDExplained);
        aEdit.putInt("mRatingMessageCounterBase", mRatingMessageCounterBase);
        aEdit.putBoolean("mNewStatsSystemExplainDone", mNewStatsSystemExplainDone);
        aEdit.putBoolean("mNeedToShowNewNamePopup", mNeedToShowNewNamePopup);
        aEdit.putBoolean("mForceFloatingDialogsOff", mForceFloatingDialogsOff);
        aEdit.putBoolean("mForceFloatingDialogsOn", mForceFloatingDialogsOn);

        aEdit.putInt("mRevertTo1", mRevertTo1);
        aEdit.putInt("mRevertTo2", mRevertTo2);
        aEdit.putInt("mRevertTo3", mRevertTo3);
        aEdit.putInt("mRevertTo4", mRevertTo4);

        //revert custom background
        if (mRevert_CustomBackgroundPath!=null)
        {
            aEdit.putString("revert_customBackground", mRevert_CustomBackgroundPath.toString());
        }
        else aEdit.putString("revert_customBackground", null);

        if (mRevert_Path2!=null)
        {
            aEdit.putString("revert_customCardBack", mRevert_Path2.toString());
        }
        else aEdit.putString("revert_customCardBack", null);
    }

    /**
     * Defaults that report failure or absence until overridden; onActivityResult and the confirm
     * dialog show the load error when the load or import methods return false, while the save and
     * export results are not checked.
     */
    public boolean isOtherFileNameExtensionOk(String aFileName) {return false;}
    public boolean loadStatsFromStream(InputStream aInStream, boolean bFromFile) {return false;};
    public boolean saveStatsToStream(OutputStream outStream) {return false;};
    public boolean importOtherFileFromStream(InputStream inStream, String nameOfFileImport, long lastModifiedFromImport){return false;}
    public boolean exportOtherFileToStream(OutputStream outStream){return false;}
    public boolean checkIfExternalStatsFileExists() {return false;}

    protected void createPrivacyLink(ViewGroup aParentViewGroup, TextView aCopyrightTextView, boolean bShiftUpwardsMore)
    {

    }

    /**
     * Only RESULT_OK with a returned intent is handled, so a cancelled picker does nothing. The
     * chosen name is checked first, then a content-resolver stream is handed to the subclass
     * method; this method does not close the output streams it opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode)
        {
            case SAVE_STATS_FILE:
            {
            // Make sure the request was successful
            if (resultCode == RESULT_OK)
            {
                // The URI of the document chosen by the user is in the returned intent
                if (returnedIntent != null)
                {
                    try
                    {
                        // Checked with contains, so a name such as "backup.stats.txt" also passes;
                        // a failing name shows the wrong-type dialog.
                        String nameOfFileToExport=getFileName(returnedIntent.getData());

                        if (nameOfFileToExport.contains(STATS_FILE_EXTENSION) == true)

                        {
                            OutputStream outStream = getContentResolver().openOutputStream(returnedIntent.getData());

                            saveStatsToStream(outStream);
                        }
                        else showDialog(BASE_DIALOG_WRONG_FILE_TYPE);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A missing document is reported through the generic error dialog, with
                        // the request name as its code.
                        showErrorDialog(e.getMessage(), "SAVE_STATS_FILE");
                    }
                }
            }
        }
        break;

            case SAVE_OTHER_FILE:
            {
                // Make sure the request was successful
                if (resultCode == RESULT_OK)
                {
                    // The URI of the document chosen by the user is in the returned intent
                    if (returnedIntent != null)
                    {
                        try
                        {
                            String nameOfFileToExport = getFileName(returnedIntent.getData());

                            if (isOtherFileNameExtensionOk(nameOfFileToExport))
                            {
                                OutputStream outStream = getContentResolver().openOutputStream(returnedIntent.getData());

                                exportOtherFileToStream(outStream);
                            }
                            else showDialog(BASE_DIALOG_WRONG_FILE_TYPE);

                        }
                        catch (FileNotFoundException e)
                        {
                            showErrorDialog(e.getMessage(), "SAVE_OTHER_FILE");
                        }
                    }
                }
            }
            break;

            case LOAD_STATS_FILE:
            {
            // Make sure the request was successful
            if (resultCode == RESULT_OK)
            {
                // The URI of the document chosen by the user is in the returned intent
                if (returnedIntent != null)
                {
                    try
                    {
                        String nameOfFileToExport=getFileName(returnedIntent.getData());

                        // For imports a name without the extension shows the load error dialog,
                        // not the wrong-type dialog used for exports.
                        if (nameOfFileToExport.contains(STATS_FILE_EXTENSION) == true)
                        {
                            // Kept in the field because the confirm dialog may use it after this
                            // method returns.
                            mImportStream = getContentResolver().openInputStream(returnedIntent.getData());

                            if (mImportStream!=null)
                            {
                                //if the user already has existing stats
                                //and asked to import see if they're sure
                                if (userHasExistingStats()==true)
                                {
                                    showDialog(BASE_DIALOG_STATS_LOAD_CONFIRM);     //does user want to import stats?
                                }
                                else
                                {
                                    // With no existing stats the import runs at once; a false
                                    // result reloads the local stats file and shows the load
                                    // error.
                                    if (loadStatsFromStream(mImportStream, true) == false)
                                    {
                                        loadLocalStatsFile();
                                        showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                                    }
                                }
                            }
                        }
                        else showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                    }
                    catch (FileNotFoundException e)
                    {
                        showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                    }
                }
            }
        }
        break;

            case LOAD_OTHER_FILE:
            {
            // Make sure the request was successful
            if (resultCode == RESULT_OK)
            {
                // The URI of the document chosen by the user is in the returned intent
                if (returnedIntent != null)
                {
                    try
                    {
                        // Opened before getFileName, but the import call comes after it, so
                        // lastModifiedFromImport already holds this document's time when passed
                        // on; no name check is made for these files.
                        mImportStream = getContentResolver().openInputStream(returnedIntent.getData());

                        String nameOfFileImport = getFileName(returnedIntent.getData());

                        if (mImportStream!=null)
                            if (importOtherFileFromStream(mImportStream, nameOfFileImport,lastModifiedFromImport) == false)
                        {
                            showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                    }

                }
            }
        }
        break;
        }
    }

    public String getFileName(Uri uri)
    {
        // Reset first so an earlier document's time cannot carry over when the provider has no
        // last-modified column.
        lastModifiedFromImport =0;

        String result = null;
        // The Uri must have a scheme, since getScheme() is compared directly.
        if (uri.getScheme().equals("content"))
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }

                //also note the last modified time, if the provider has it
                if (cursor != null && cursor.moveToFirst())
                {
                    // Read only when the provider has the column; otherwise lastModifiedFromImport
                    // stays 0.
                    int anIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                    if (anIndex != -1)
                    {
                        lastModifiedFromImport = cursor.getLong(anIndex);
                    }
                }
            }
            finally
            {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null)
        {
            // Fallback when the scheme is not content or no name was found: the text after the
            // last slash, so "/docs/Game.stats" gives "Game.stats".
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
            {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1; try-with-resources closes both files
     * even when a write fails.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        try (InputStream in= new FileInputStream(src))
        {
            try (OutputStream out=new FileOutputStream(dst))
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) { out.write(buf, 0, len); }
            }
        }
    }

    /**
     * Closes only the file it opens; the caller keeps ownership of dst and must flush or close it.
     */
    public static void copyFile(File src, OutputStream dst) throws IOException
    {
        try (InputStream in= new FileInputStream(src))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) { dst.write(buf, 0, len); }
        }
    }

    /**
     * Closes the destination file but leaves src open for the caller.
     */
    public static void copyFile(InputStream src, File dst) throws IOException
    {
        try (OutputStream out=new FileOutputStream(dst))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf)) > 0) { out.write(buf, 0, len); }
        }
    }

    //export and import of files through the Storage Access Framework

    public void startExportStatsIntent()
    {
        String aTitle=Get_AppTitle();

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, aTitle+STATS_FILE_EXTENSION);

        startActivityForResult(intent, SAVE_STATS_FILE);
    }

    public void startImportStatsIntent()
    {
        // The suggested title is also passed to the open picker; the chosen file returns as
        // LOAD_STATS_FILE and is checked for the extension there.
        String aTitle=Get_AppTitle();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, aTitle+STATS_FILE_EXTENSION);

        startActivityForResult(intent, LOAD_STATS_FILE);
    }

    public void startExportFileIntent(String aFileName)
    {
        // The caller supplies the suggested name; isOtherFileNameExtensionOk decides in
        // onActivityResult whether the chosen name is accepted.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, aFileName);

        startActivityForResult(intent, SAVE_OTHER_FILE);
    }

    public void startImportFileIntent()
    {
        // Any openable document can be picked; it returns as LOAD_OTHER_FILE with no name check.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        startActivityForResult(intent, LOAD_OTHER_FILE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bound to this thread's looper with this class as callback; every delayed message from
        // this class goes through it.
        mActivityHandler=new Handler(this);

        // Placeholder kept when the package lookup below throws.
        mVersionName="Not Set";

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Fills outMetrics with the default display's pixel sizes for the dp conversion below.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // dp equals pixels divided by density: a 1080-pixel-wide screen at density 2.625 gives
        // about 411.4 dp.
        mDensityScale_Core=getResources().getDisplayMetrics().density;
        mDpHeight_Core = outMetrics.heightPixels / mDensityScale_Core;
        mDpWidth_Core = outMetrics.widthPixels / mDensityScale_Core;

        // Both run on every creation, rotations included; setIsChristmasPeriod reads the current
        // date each time.
        CheckGooglePlayInstalled();
        setIsChristmasPeriod();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Cleared when the activity becomes visible again, which lets showErrorDialog show errors
        // once more.
        mIsStopped=false;
    }

    @Override
    protected void onStop()
    {
        Log.i("AIFACTORYLOG", "ON STOP");

        super.onStop();

        // Set after the superclass stop; showErrorDialog drops errors while it is true.
        mIsStopped=true;
    }

    //default does nothing
    protected void ShowGDPRorResumeApp(){}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause()
    {
        Log.i("AIFACTORYLOG", "ON PAUSE");

        // Cleared before the superclass pause, and set again before the superclass resume in
        // onResume.
        mRunningForeground=false;

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.i("AIFACTORYLOG", "ON RESUME");

        mRunningForeground=true;

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        Log.i("AIFACTORYLOG", "ON DESTROY");

        super.onDestroy();

        if (mActivityHandler!=null)
        {
            // Removing every pending callback and message keeps delayed permission, rename and
            // rating messages from reaching handleMessage after destruction; any later code
            // posting to the field must expect null.
            mActivityHandler.removeCallbacksAndMessages(null);
            mActivityHandler =null;
        }
    }
}
