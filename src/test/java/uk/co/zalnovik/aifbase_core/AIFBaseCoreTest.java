/*
 * Robolectric tests of AIFBase_Core driven through SudokuActivity. They cover every base dialog
 * and its buttons, festive-mode timing and prompts, the permission flow, rating prompts, one-off
 * notices, document picker results and file copies, region detection, custom background loading,
 * store links, and settings persistence. Most tests call start, which records the activity in mA,
 * because closes and shown check dialogs against that activity. Docs is a small content provider
 * that the file-name and background tests register under authority "t", pointing it at the
 * temporary folder. The default time zone is restored after each test, since two of the tests
 * change it.
 */
package uk.co.zalnovik.aifbase_core;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import uk.co.zalnovik.sudokufree.SudokuActivity;

/** Jobs B1 to B10: the base dialogs, festive mode, permissions, rating, notices, export/import, regions, background, store links and settings. */
@RunWith(RobolectricTestRunner.class)
public class AIFBaseCoreTest
{
	/**
	 * Each test gets a fresh folder for the files it writes and reads.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before any test body changes the default.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(mZone);
	}

	/** Serves files of Dir under content://t/NAME with a display name, a last-modified time and a DATA path. */
	public static class Docs extends ContentProvider
	{
		/**
		 * Folder whose files are served; set by each test before the provider is registered.
		 */
		static File Dir;
		/**
		 * When true, the third column is named _id instead of _data, so callers find no DATA path.
		 */
		static boolean NoData;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "last_modified", NoData ? "_id" : "_data"});
			// Every query returns one row: "D-" plus the last path segment, a last-modified time
			// of 77, and the file's real path.
			c.addRow(new Object[]{"D-" + u.getLastPathSegment(), 77L, new File(Dir, u.getLastPathSegment()).getPath()});
			return c;
		}
		@Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(Dir, u.getLastPathSegment()), ParcelFileDescriptor.parseMode(m));
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The activity that closes and shown check dialogs against. It must be set before either is
	 * called.
	 */
	private SudokuActivity mA;

	private SudokuActivity start()
	{
		// setup runs the whole start-up, which can already launch activities; clearing them stops
		// those from showing up in later getNextStartedActivity checks.
		mA = Robolectric.buildActivity(SudokuActivity.class).setup().get();
		shadowOf(mA).clearNextStartedActivities();
		return mA;
	}

	private static Dialog dlg()
	{
		// The dialog most recently shown anywhere in the test; null if none has been shown yet.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int aId)
	{
		return ((TextView) d.findViewById(aId)).getText().toString();
	}

	/** Robolectric's removeDialog drops the activity's dialog without dismissing it. */
	private void closes(Dialog d, int aId, int aButton)
	{
		assertSame(d, shadowOf(mA).getDialogById(aId));
		assertTrue(d.isShowing());
		d.findViewById(aButton).performClick();
		assertNull(shadowOf(mA).getDialogById(aId));
	}

	/** Text of the latest dialog, which its button aButton must close. */
	private String shown(int aButton)
	{
		// The text is read before the click because the button removes the dialog.
		Dialog d = dlg();
		String t = text(d, R.id.Text);
		closes(d, shadowOf(mA).getLastShownDialogId(), aButton);
		return t;
	}

	private static void idle()
	{
		// Runs everything already posted to the main looper, such as work queued when a dialog is
		// cancelled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void installPlayStore()
	{
		// With this package installed, the base class's store-installed check reports true.
		PackageInfo p = new PackageInfo();
		p.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	@Test
	public void b1_everyBaseDialogBuildsAndEachButtonClosesIt()
	{
		SudokuActivity a = start();
		// Fills the remembered permission state before any permission dialog in the table is
		// built.
		a.mPreviousPermission = READ_EXTERNAL_STORAGE;
		a.mPreviousPermissionIDExplained = AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS;
		// Each row holds a dialog id, then every button that must close that dialog.
		int[][] cases = {
			{AIFBase_Core.BASE_DIALOG_XMAS, R.id.NoButton, R.id.MaybeButton, R.id.YesButton},
			{AIFBase_Core.BASE_DIALOG_XMAS_REVERT, R.id.RevertButton, R.id.KeepButton},
			{AIFBase_Core.BASE_DIALOG_XMAS_BASIC, R.id.MaybeButton},
			{AIFBase_Core.BASE_DIALOG_EXPLAIN_PERMISSION, R.id.ContinueButton},
			{AIFBase_Core.BASE_DIALOG_RESTORE_STATS_QUESTION, R.id.YesButton, R.id.NoButton},
			{AIFBase_Core.BASE_DIALOG_PERMISSION_MISSING, R.id.ContinueButton},
			{AIFBase_Core.BASE_DIALOG_RATING, R.id.YesButton, R.id.NoButton},
			{AIFBase_Core.BASE_DIALOG_STATS_LOAD_ERROR, R.id.ContinueButton},
			{AIFBase_Core.BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN, R.id.ContinueButton},
			{AIFBase_Core.BASE_DIALOG_STATS_LOAD_CONFIRM, R.id.YesButton, R.id.NoButton},
			{AIFBase_Core.BASE_DIALOG_ERROR_MESSAGE, R.id.ContinueButton},
			{AIFBase_Core.BASE_DIALOG_WRONG_FILE_TYPE, R.id.ContinueButton},
			{AIFBase_Core.BASE_DIALOG_NEW_NAME, R.id.ContinueButton},
			{AIFBase_Core.BASE_DIALOG_SAMSUNG_DIALOG_BUG, R.id.ContinueButton}};
		// The dialog is shown again for each button, so every button is tested on a fresh showing.
		for (int[] c : cases)
			for (int i = 1; i < c.length; i++)
			{
				a.showDialog(c[0]);
				closes(dlg(), c[0], c[i]);
			}
		a.showDialog(AIFBase_Core.BASE_DIALOG_RATING);
		// Cancelling, as the back key does, must also remove the rating dialog once the posted
		// work has run.
		dlg().cancel();
		idle();
		assertNull(shadowOf(a).getDialogById(AIFBase_Core.BASE_DIALOG_RATING));
		a.showDialog(AIFBase_Core.BASE_DIALOG_RATING);
		assertEquals("Enjoying the game? Please rate it.", shown(R.id.NoButton));
		// Id 1 is not a base dialog, so the base builder returns null.
		assertNull(((AIFBase_Core) a).onCreateDialog_Base(1));
	}

	@Test
	public void b2_festiveWindowIs29NovemberTo2January()
	{
		SudokuActivity a = start();
		for (int day = -24; day <= 24; day++)
		{
			// An offset of day × 86,400,000 ms puts local time day days away from UTC. For
			// example, day 3 gives 259,200,000 ms, three days after the UTC date. The largest, 24
			// days, is 2,073,600,000 ms, which still fits in an int.
			TimeZone.setDefault(new SimpleTimeZone(day * 86400000, "T"));
			MonthDay md = MonthDay.from(LocalDate.now(ZoneOffset.UTC).plusDays(day));
			a.isChristmasPeriod = false;
			a.setIsChristmasPeriod();
			// The window runs across the year end, so a date is inside when it is on or after the
			// start OR on or before the end.
			assertEquals(md.toString(), !md.isBefore(MonthDay.of(11, 29)) || !md.isAfter(MonthDay.of(1, 2)), a.isChristmasPeriod);
			// A flag that is already true stays true on every tested day.
			a.isChristmasPeriod = true;
			a.setIsChristmasPeriod();
			assertTrue(a.isChristmasPeriod);
		}
	}

	@Test
	public void b2_festiveDialogRulesAndButtons()
	{
		SudokuActivity a = start();
		a.isChristmasPeriod = true;
		// In the window, the basic dialog shows once; its Maybe button marks it done, so the next
		// basic request returns false.
		assertTrue(a.showXMasModeDialog(true));
		assertEquals(a.getString(R.string.xmas_basic_text), text(dlg(), R.id.Text1));
		dlg().findViewById(R.id.MaybeButton).performClick();
		assertTrue(a.mFestiveMode_Basic_Done);
		assertFalse(a.showXMasModeDialog(true));

		assertTrue(a.showXMasModeDialog(false));
		assertEquals(a.getString(R.string.xmas_question), text(dlg(), R.id.Text2));
		// Maybe answers nothing: both flags stay false and the question is asked again.
		dlg().findViewById(R.id.MaybeButton).performClick();
		assertFalse(a.mFestiveMode_DontAsk || a.mFestiveMode);
		assertTrue(a.showXMasModeDialog(false));
		dlg().findViewById(R.id.NoButton).performClick();
		assertTrue(a.mFestiveMode_DontAsk);
		assertFalse(a.mFestiveMode || a.mFestiveMode_Accepted);
		assertFalse(a.showXMasModeDialog(false));

		a.mFestiveMode_DontAsk = false;
		assertTrue(a.showXMasModeDialog(false));
		dlg().findViewById(R.id.YesButton).performClick();
		// Yes sets all three flags, so the question is not asked again.
		assertTrue(a.mFestiveMode_DontAsk && a.mFestiveMode_Accepted && a.mFestiveMode);

		// Out of the window, the basic dialog never shows, but an accepted festive mode brings up
		// the revert question instead.
		a.isChristmasPeriod = false;
		assertFalse(a.showXMasModeDialog(true));
		assertTrue(a.showXMasModeDialog(false));
		assertEquals(a.getString(R.string.xmas_revert_question), text(dlg(), R.id.Text2));
		// Keep marks the revert question done and leaves festive mode on; Revert also marks it
		// done but turns the mode off.
		dlg().findViewById(R.id.KeepButton).performClick();
		assertTrue(a.mRevertPopupDone && a.mFestiveMode);
		assertFalse(a.showXMasModeDialog(false));
		a.mRevertPopupDone = false;
		assertTrue(a.showXMasModeDialog(false));
		dlg().findViewById(R.id.RevertButton).performClick();
		assertTrue(a.mRevertPopupDone);
		assertFalse(a.mFestiveMode);

		a.mRevertPopupDone = false;
		a.mFestiveMode = true;
		a.mFestiveMode_Accepted = false;
		// There is no revert prompt when festive mode was never accepted, or when it is already
		// off.
		assertFalse(a.showXMasModeDialog(false));
		a.mFestiveMode = false;
		assertFalse(a.showXMasModeDialog(false));
	}

	@Test
	public void b3_permissionExplainRequestMissingAndResults()
	{
		SudokuActivity a = start();
		// The first denied check shows the explanation before requesting anything; the request
		// goes out only after Continue.
		assertFalse(a.checkPermission(READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS));
		assertNull(shadowOf(a).getLastRequestedPermission());
		assertEquals(a.getString(R.string.permission_warning_paid), shown(R.id.ContinueButton));
		assertTrue(a.mShownPermissionExplainFirstTime);
		assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
		assertEquals(AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS, shadowOf(a).getLastRequestedPermission().requestCode);

		Dialog before = dlg();
		// Once the first-time explanation has been shown, a new request code goes straight to the
		// system request with no new dialog.
		assertFalse(a.checkPermission(READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_SAVE_MATCH));
		assertSame(before, dlg());
		assertEquals(AIFBase_Core.MY_PERMISSIONS_REQUEST_SAVE_MATCH, shadowOf(a).getLastRequestedPermission().requestCode);

		String missing = a.getString(R.string.permission_missing);
		assertFalse(a.checkPermissionGranted(READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_MATCH));
		// With no rationale flag, the missing text gets the extra paragraph, and the permission is
		// requested again.
		assertEquals(missing + "\n\n" + a.getString(R.string.permission_missing_extra), shown(R.id.ContinueButton));
		assertEquals(AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_MATCH, shadowOf(a).getLastRequestedPermission().requestCode);
		// Unknown request codes fall back to the fixed "not found" text.
		assertEquals("not found", a.getPermissionExplanation(1));
		assertEquals("not found", a.getPermissionMissingText(WRITE_EXTERNAL_STORAGE, 1).split("\n")[0]);

		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
		// With the rationale flag set, the missing text drops the extra paragraph, and
		// checkPermission shows the explanation again.
		assertEquals(missing, a.getPermissionMissingText(READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS));
		assertFalse(a.checkPermission(READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_SAVE_STATS));
		assertEquals(a.getString(R.string.permission_warning_paid), shown(R.id.ContinueButton));

		shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
		before = dlg();
		// Once granted, both checks return true and no dialog appears.
		assertTrue(a.checkPermission(READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS));
		assertTrue(a.checkPermissionGranted(READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS));
		assertSame(before, dlg());

		Object last = shadowOf(a).getLastRequestedPermission();
		// A grant for SAVE_STATS, an empty result and a denial each leave the last request
		// unchanged.
		a.onRequestPermissionsResult(AIFBase_Core.MY_PERMISSIONS_REQUEST_SAVE_STATS, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
		a.onRequestPermissionsResult(AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS, new String[0], new int[0]);
		a.onRequestPermissionsResult(AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
		assertSame(last, shadowOf(a).getLastRequestedPermission());
		// A read grant for LOAD_STATS goes straight on to request write access under SAVE_STATS.
		a.onRequestPermissionsResult(AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
		assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
		assertEquals(AIFBase_Core.MY_PERMISSIONS_REQUEST_SAVE_STATS, shadowOf(a).getLastRequestedPermission().requestCode);
		assertSame(before, dlg());

		a.showDialog(AIFBase_Core.BASE_DIALOG_RESTORE_STATS_QUESTION);
		assertEquals("Restore", text(dlg(), R.id.YesButton));
		assertEquals("No thanks", text(dlg(), R.id.NoButton));
		assertEquals(a.getString(R.string.restore_stats_question), shown(R.id.YesButton));
	}

	@Test
	public void b4_ratingPromptAtPaidThresholdsOpensStore()
	{
		installPlayStore();
		SudokuActivity a = start();
		assertTrue(a.mGooglePlayStoreInstalled);
		// With the store installed, only the third call asks for the prompt.
		assertFalse(a.testShowRatingDialog());
		assertFalse(a.testShowRatingDialog());
		assertTrue(a.testShowRatingDialog());
		Dialog before = dlg();
		// The prompt appears 1000 ms after it is asked for: nothing at 999 ms, the dialog at 1000
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertSame(before, dlg());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("Enjoying the game? Please rate it.", shown(R.id.YesButton));
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=uk.co.zalnovik.sudoku"), store.getData());
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Yes opens this app's store page and moves the counter base to 100000, so no threshold is
		// reached again.
		assertEquals(100000, a.mRatingMessageCounterBase);
		assertFalse(a.testShowRatingDialog());
	}

	@Test
	public void b4_thresholdsReviewFlowAndNoPlayStore() throws Exception
	{
		SudokuActivity a = start();
		assertFalse(a.mGooglePlayStoreInstalled);
		// Without the store, no prompt is asked for and the counter base stays 0.
		assertFalse(a.testShowRatingDialog());
		assertEquals(0, a.mRatingMessageCounterBase);

		a.mGooglePlayStoreInstalled = true;
		int[] hits = {3, 10, 25, 50, 100, 200, 400};
		// Calls 1 to 401 must hit exactly the listed counts. The list is sorted, so binarySearch
		// can test membership.
		for (int n = 1; n <= 401; n++)
			assertEquals("count " + n, Arrays.binarySearch(hits, n) >= 0, a.testShowRatingDialog());

		final ReviewInfo info = new FakeReviewManager(a).requestReviewFlow().getResult();
		final Activity[] launched = new Activity[1];
		a.mReviewInfo = info;
		// This stub records which activity launched the review flow. Its null Tasks are never used
		// by the code under test here.
		a.mReviewManager = new ReviewManager()
		{
			public Task<ReviewInfo> requestReviewFlow() { return null; }
			public Task<Void> launchReviewFlow(Activity aActivity, ReviewInfo aInfo)
			{
				assertSame(info, aInfo);
				launched[0] = aActivity;
				return null;
			}
		};
		Dialog before = dlg();
		// When review info is held, the rating message launches the review flow and shows no
		// dialog. With it set to null, the plain rating dialog appears instead.
		a.handleMessage(Message.obtain(null, AIFBase_Core.MESSAGE_SHOW_BASE_RATING_POPUP));
		assertSame(a, launched[0]);
		assertSame(before, dlg());
		a.mReviewInfo = null;
		a.handleMessage(Message.obtain(null, AIFBase_Core.MESSAGE_SHOW_BASE_RATING_POPUP));
		assertEquals("Enjoying the game? Please rate it.", shown(R.id.NoButton));
	}

	@Test
	public void b5_errorNamesStatsAndSamsungNotices()
	{
		ActivityController<SudokuActivity> c = Robolectric.buildActivity(SudokuActivity.class).setup();
		SudokuActivity a = mA = c.get();
		a.showErrorDialog("Disk full", "E42");
		// The text and the code are joined as text, a blank line, then "Error: " and the code.
		assertEquals("Disk full\n\nError: E42", shown(R.id.ContinueButton));

		a.mNeedToShowNewNamePopup = true;
		a.showNewNamePopup();
		assertEquals("Our apps have new names: Sudoku is now Sudoku, and Sudoku is now Sudoku.", shown(R.id.ContinueButton));
		assertFalse(a.mNeedToShowNewNamePopup);
		Dialog before = dlg();
		// The new-name popup clears its flag, so a second call shows nothing.
		a.showNewNamePopup();
		assertSame(before, dlg());

		a.showNewStatsExplain();
		assertEquals(a.getString(R.string.new_stats_explain), shown(R.id.ContinueButton));
		assertTrue(a.mNewStatsSystemExplainDone);
		before = dlg();
		// The stats explanation marks itself done and then shows only once.
		a.showNewStatsExplain();
		assertSame(before, dlg());

		a.mNeedToShowNewNamePopup = true;
		// Showing this notice dialog also clears the pending new-name flag.
		a.showDialog(AIFBase_Core.BASE_DIALOG_SAMSUNG_DIALOG_BUG);
		assertEquals(a.getString(R.string.samsung_bug_explain), shown(R.id.ContinueButton));
		assertFalse(a.mNeedToShowNewNamePopup);

		// Once the activity is stopped, showErrorDialog shows nothing and keeps the earlier error
		// text.
		c.pause().stop();
		before = dlg();
		a.showErrorDialog("Late", "E1");
		assertSame(before, dlg());
		assertEquals("Disk full", a.mErrorText);
	}

	@Test
	public void b6_documentPickerIntents()
	{
		SudokuActivity a = start();
		a.startExportStatsIntent();
		a.startImportStatsIntent();
		a.startExportFileIntent("game.sav");
		a.startImportFileIntent();
		String[][] want = {{Intent.ACTION_CREATE_DOCUMENT, "Sudoku.stats"}, {Intent.ACTION_OPEN_DOCUMENT, "Sudoku.stats"},
			{Intent.ACTION_CREATE_DOCUMENT, "game.sav"}, {Intent.ACTION_OPEN_DOCUMENT, null}};
		int[] codes = {AIFBase_Core.SAVE_STATS_FILE, AIFBase_Core.LOAD_STATS_FILE, AIFBase_Core.SAVE_OTHER_FILE, AIFBase_Core.LOAD_OTHER_FILE};
		// The four requests are read back in reverse order of issue, matching the order the shadow
		// returns them.
		for (int i = 3; i >= 0; i--)
		{
			IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(codes[i], r.requestCode);
			assertEquals(want[i][0], r.intent.getAction());
			assertEquals("*/*", r.intent.getType());
			assertTrue(r.intent.hasCategory(Intent.CATEGORY_OPENABLE));
			// Both stats pickers suggest the app name plus ".stats". The import picker for other
			// files sets no title.
			assertEquals(want[i][1], r.intent.getStringExtra(Intent.EXTRA_TITLE));
		}
	}

	@Test
	public void b6_resultsCheckNamesAndShowTheirDialogs() throws Exception
	{
		SudokuActivity a = start();
		File dir = tmp.getRoot();
		File out = new File(dir, "my.stats");
		// A .stats target is written with no dialog at all; dlg is still null because nothing has
		// been shown in this test.
		a.onActivityResult(AIFBase_Core.SAVE_STATS_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		assertTrue(out.exists());
		Dialog before = dlg();
		assertNull(before);

		String wrong = a.getString(R.string.wrong_file_type);
		String error = a.getString(R.string.import_error);
		File txt = new File(dir, "notes.txt");
		// A target of the wrong type gets the wrong-type dialog, and no file is created.
		a.onActivityResult(AIFBase_Core.SAVE_STATS_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
		assertEquals(wrong, shown(R.id.ContinueButton));
		assertFalse(txt.exists());
		a.onActivityResult(AIFBase_Core.SAVE_OTHER_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "game.sav"))));
		assertEquals(wrong, shown(R.id.ContinueButton));

		Files.write(txt.toPath(), new byte[]{1});
		// Loading first asks for confirmation. Confirming this exported file ends in the
		// import-error dialog.
		a.onActivityResult(AIFBase_Core.LOAD_STATS_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		assertEquals("Import", text(dlg(), R.id.YesButton));
		assertEquals("Cancel", text(dlg(), R.id.NoButton));
		assertEquals(a.getString(R.string.load_confirm), shown(R.id.YesButton));
		assertEquals(error, shown(R.id.ContinueButton));
		a.onActivityResult(AIFBase_Core.LOAD_STATS_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		Dialog confirm = dlg();
		// No closes the confirmation without opening another dialog.
		shown(R.id.NoButton);
		assertSame(confirm, dlg());

		// A file with the wrong name and a file that does not exist both give the import error.
		File[] errors = {txt, new File(dir, "gone.stats")};
		for (File f : errors)
		{
			a.onActivityResult(AIFBase_Core.LOAD_STATS_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			assertEquals(f.getName(), error, shown(R.id.ContinueButton));
		}
		errors[0] = out;
		for (File f : errors)
		{
			a.onActivityResult(AIFBase_Core.LOAD_OTHER_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			assertEquals(f.getName(), error, shown(R.id.ContinueButton));
		}

		before = dlg();
		for (int code : new int[]{AIFBase_Core.SAVE_STATS_FILE, AIFBase_Core.LOAD_STATS_FILE, AIFBase_Core.SAVE_OTHER_FILE, AIFBase_Core.LOAD_OTHER_FILE})
		{
			// Cancelled results and results with no data do nothing, so the latest dialog is
			// unchanged.
			a.onActivityResult(code, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(txt)));
			a.onActivityResult(code, Activity.RESULT_OK, null);
		}
		assertSame(before, dlg());
	}

	@Test
	public void b6_fileNamesAndCopies() throws Exception
	{
		SudokuActivity a = start();
		Docs.Dir = tmp.getRoot();
		Robolectric.setupContentProvider(Docs.class, "t");
		// A content URI takes the provider's display name and records its last-modified time of
		// 77.
		assertEquals("D-x.stats", a.getFileName(Uri.parse("content://t/x.stats")));
		java.lang.reflect.Field f = AIFBase_Core.class.getDeclaredField("lastModifiedFromImport");
		f.setAccessible(true);
		assertEquals(77L, f.getLong(a));
		// A file URI uses the last path segment and resets the recorded time to 0.
		assertEquals("game.stats", a.getFileName(Uri.parse("file:///storage/x/game.stats")));
		assertEquals(0L, f.getLong(a));

		byte[] data = new byte[3000];
		// 3000 bytes of a repeating pattern, so a copy that is shifted or cut short would not
		// compare equal.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		File src = tmp.newFile("src"), d1 = new File(tmp.getRoot(), "d1"), d2 = tmp.newFile("d2"), d3 = new File(tmp.getRoot(), "d3");
		Files.write(src.toPath(), data);
		AIFBase_Core.copyFile(src, d1);
		assertArrayEquals(data, Files.readAllBytes(d1.toPath()));
		try (FileOutputStream o = new FileOutputStream(d2))
		{
			AIFBase_Core.copyFile(src, o);
			// The stream stays open after copyFile, since writing one more byte still works; d2
			// ends up 3001 bytes long.
			o.write(5);
		}
		byte[] plus = Arrays.copyOf(data, 3001);
		plus[3000] = 5;
		assertArrayEquals(plus, Files.readAllBytes(d2.toPath()));
		try (FileInputStream in = new FileInputStream(d2))
		{
			AIFBase_Core.copyFile(in, d3);
			// Copying from a stream reads it to the end.
			assertEquals(-1, in.read());
		}
		assertArrayEquals(plus, Files.readAllBytes(d3.toPath()));
		// An empty stream leaves the target at zero bytes, replacing its earlier contents.
		AIFBase_Core.copyFile(new ByteArrayInputStream(new byte[0]), d3);
		assertEquals(0, d3.length());
	}

	@Test
	public void b7_regionFromSimNetworkAndTimeZone()
	{
		SudokuActivity a = start();
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) a.getSystemService(TelephonyManager.class));
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		tm.setSimCountryIso("jp");
		tm.setNetworkCountryIso("jp");
		// Country codes are stored in upper case; Japan is in neither region.
		assertFalse(a.isInEEA());
		assertFalse(a.isInUSA());
		assertEquals("JP", a.mSimCountry);
		assertEquals("JP", a.mNetworkCountry);

		tm.setSimCountryIso("fr");
		assertTrue(a.isInEEA());
		assertEquals("FR", a.mSimCountry);
		assertFalse(a.isInUSA());
		tm.setSimCountryIso("us");
		assertTrue(a.isInUSA());

		// A three-letter code is rejected and stored as "--", so the network code ("de", then
		// "US") decides.
		tm.setSimCountryIso("usa");
		tm.setNetworkCountryIso("de");
		assertTrue(a.isInEEA());
		assertEquals("--", a.mSimCountry);
		tm.setNetworkCountryIso("US");
		assertTrue(a.isInUSA());
		// With a CDMA phone, mNetworkCountry keeps its last value, US, while isInEEA is false.
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		tm.setNetworkCountryIso("");
		assertFalse(a.isInEEA());
		assertEquals("US", a.mNetworkCountry);
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// With GSM, the empty network code becomes "--". With both codes unknown and the zone set
		// to Tokyo, neither region matches.
		assertFalse(a.isInUSA());
		assertEquals("--", a.mNetworkCountry);

		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		// With both codes unknown, the time zone decides; UTC counts as both regions.
		assertTrue(a.isInEEA());
		assertFalse(a.isInUSA());
		TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
		assertFalse(a.isInEEA());
		assertTrue(a.isInUSA());
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertTrue(a.isInEEA());
		assertTrue(a.isInUSA());
	}

	private static File png(File aDir, String aName, int aWidth, int aHeight, Bitmap.CompressFormat aFormat) throws IOException
	{
		// Writes a blank ARGB bitmap of the given size in the given format at quality 90.
		File f = new File(aDir, aName);
		try (FileOutputStream o = new FileOutputStream(f))
		{
			Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888).compress(aFormat, 90, o);
		}
		return f;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void b8_customBackgroundSampledRotatedScaledStoredAndReloaded() throws Exception
	{
		SudokuActivity a = start();
		Docs.Dir = tmp.getRoot();
		Robolectric.setupContentProvider(Docs.class, "t");
		// big is the longer screen side; the sampling and scaling below are measured against it.
		int w = a.mScreenSize[0], big = Math.max(w, a.mScreenSize[1]);

		File jpg = png(tmp.getRoot(), "photo.jpg", 2 * big, 200, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// The JPEG is 2·big × 200 with a 90° EXIF rotation. It loads as 100 wide and big high,
		// which fits halving to big × 100 and then turning it.
		a.loadBackgroundCustomImage(Uri.parse("content://t/photo.jpg"), true);
		assertEquals(100, a.mCustomBackground.getWidth());
		assertEquals(big, a.mCustomBackground.getHeight());
		File stored = new File(a.getExternalFilesDir(null), "custombackground.tmp");
		assertEquals(Uri.fromFile(stored), a.mCustomBackgroundPath);
		Bitmap copy = BitmapFactory.decodeStream(new FileInputStream(stored));
		// The stored copy is scaled to the screen width w, with height w·big/100 to within one
		// pixel.
		assertEquals(w, copy.getWidth());
		assertEquals(w * big / 100f, copy.getHeight(), 1);

		Bitmap old = a.mCustomBackground;
		a.loadBackgroundCustomImage(a.mCustomBackgroundPath, false);
		// Loading again recycles the previous bitmap.
		assertTrue(old.isRecycled());
		assertEquals(w, a.mCustomBackground.getWidth());
		assertEquals(copy.getHeight(), a.mCustomBackground.getHeight());

		a.loadBackgroundCustomImage(Uri.fromFile(jpg), false);
		// Through a plain file URI, the same JPEG comes back big wide, not turned.
		assertEquals(big, a.mCustomBackground.getWidth());

		// Each row pairs an image width with the expected divisor of the loaded width. For
		// example, 3·big wide loads at 3·big/4. The second number also makes each file name
		// unique.
		int[][] sizes = {{big / 2, 1}, {2 * big, 2}, {3 * big, 4}, {5 * big, 8}, {65 * big, 128}, {129 * big, 129}};
		for (int[] s : sizes)
		{
			a.loadBackgroundCustomImage(Uri.fromFile(png(tmp.getRoot(), "s" + s[1] + ".png", s[0], 2 * s[1], Bitmap.CompressFormat.PNG)), true);
			assertEquals("sample " + s[1], s[0] / s[1], a.mCustomBackground.getWidth());
		}

		old = a.mCustomBackground;
		// A null URI recycles the current background and clears it; a missing file leaves it null.
		a.loadBackgroundCustomImage(null, true);
		assertTrue(old.isRecycled());
		assertNull(a.mCustomBackground);
		a.loadBackgroundCustomImage(Uri.fromFile(new File(tmp.getRoot(), "none.png")), true);
		assertNull(a.mCustomBackground);

		Docs.NoData = true;
		// Without the DATA column, the content load still works but comes back big wide, not
		// turned.
		a.loadBackgroundCustomImage(Uri.parse("content://t/photo.jpg"), true);
		Docs.NoData = false;
		assertEquals(big, a.mCustomBackground.getWidth());
	}

	@Test
	public void b9_storeLinksAndInstalledPackages()
	{
		SudokuActivity a = start();
		a.openStoreURLForThisApp();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("market://details?id=uk.co.zalnovik.sudoku"), i.getData());
		// The store intent carries only FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
		a.openStoreURLForPaidApp();
		// The paid-app link starts nothing here.
		assertNull(shadowOf(a).getNextStartedActivity());

		assertFalse(a.mGooglePlayStoreInstalled);
		installPlayStore();
		((AIFBase_Core) a).CheckGooglePlayInstalled();
		assertTrue(a.mGooglePlayStoreInstalled);

		ComponentName game = new ComponentName("com.x.game", "com.x.game.Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(game, launcher);
		assertTrue(AIFBase_Core.packageIsInstalled("com.x.game", a));
		// The store package is installed but has no launcher activity, so it counts as not
		// installed, like a package that is absent.
		assertFalse(AIFBase_Core.packageIsInstalled("com.android.vending", a));
		assertFalse(AIFBase_Core.packageIsInstalled("com.none", a));
	}

	@Test
	public void b10_settingsRoundTripThroughSaveAppSettings()
	{
		ActivityController<SudokuActivity> c = Robolectric.buildActivity(SudokuActivity.class).setup();
		SudokuActivity a = c.get();
		a.mFestiveMode = a.mFestiveMode_DontAsk = a.mFestiveMode_Basic_Done = a.mRevertPopupDone = true;
		a.mShownPermissionExplainFirstTime = a.mNewStatsSystemExplainDone = a.mForceFloatingDialogsOn = true;
		a.mPreviousPermission = "perm";
		a.mPreviousPermissionIDExplained = 404;
		a.mRatingMessageCounterBase = 12;
		a.mRevertTo1 = 1;
		a.mRevertTo2 = 2;
		a.mRevertTo3 = 3;
		a.mRevertTo4 = 4;
		a.mRevert_CustomBackgroundPath = Uri.parse("file:///x/bg.png");
		// Pausing saves through SaveAppSettings; the new activity from start loads those values.
		c.pause();
		SudokuActivity b = start();
		assertTrue(b.mFestiveMode && b.mFestiveMode_DontAsk && b.mFestiveMode_Basic_Done && b.mRevertPopupDone);
		assertTrue(b.mShownPermissionExplainFirstTime && b.mNewStatsSystemExplainDone && b.mForceFloatingDialogsOn && b.mNeedToShowNewNamePopup);
		// Accepted was saved as false, so it stays false even though festive mode is on.
		assertFalse(b.mFestiveMode_Accepted || b.mForceFloatingDialogsOff);
		assertEquals("perm", b.mPreviousPermission);
		assertEquals(404, b.mPreviousPermissionIDExplained);
		assertEquals(12, b.mRatingMessageCounterBase);
		// The four revert values are packed into digits, 1·1000 + 2·100 + 3·10 + 4 = 1234, so any
		// swap shows.
		assertEquals(1234, b.mRevertTo1 * 1000 + b.mRevertTo2 * 100 + b.mRevertTo3 * 10 + b.mRevertTo4);
		assertEquals(a.mRevert_CustomBackgroundPath, b.mRevert_CustomBackgroundPath);
		assertNull(b.mRevert_Path2);
	}

	@Test
	public void b10_settingsDefaultsAndOldRatingCounter()
	{
		SudokuActivity a = start();
		SharedPreferences p = a.getSharedPreferences("t", 0);
		// Only legacy keys are present: ratingCounter, revert_customCardBack, and festive mode
		// with no Accepted key.
		p.edit().putBoolean("mFestiveMode", true).putInt("ratingCounter", 7).putString("revert_customCardBack", "file:///c.png").commit();
		a.mNeedToShowNewNamePopup = false;
		a.loadSettings_Base(p);
		// With no Accepted key, Accepted follows mFestiveMode, and each load sets the new-name
		// popup flag again.
		assertTrue(a.mFestiveMode_Accepted);
		assertTrue(a.mNeedToShowNewNamePopup);
		assertEquals(7, a.mRatingMessageCounterBase);
		// The old key fills mRevert_Path2, not the custom background path.
		assertEquals(Uri.parse("file:///c.png"), a.mRevert_Path2);
		assertNull(a.mRevert_CustomBackgroundPath);
		// Once the new keys exist, they win over the legacy ones.
		p.edit().putInt("mRatingMessageCounterBase", 5).putBoolean("mFestiveMode_Accepted", false).commit();
		a.loadSettings_Base(p);
		assertEquals(5, a.mRatingMessageCounterBase);
		assertFalse(a.mFestiveMode_Accepted);
	}
}
