/*
 * Robolectric tests that run SudokuActivity through AIFBase's licence handling and its
 * privacy-link row. The licence tests read the private licence callback by reflection and feed it
 * RETRY and NOT_LICENSED answers. The privacy test builds two link rows and checks their sizes and
 * padding. It then follows the link, and uses the long-press dialog to switch the floating-dialog
 * preference both ways, saving through SaveAppSettings each time.
 */
package uk.co.zalnovik.aifbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import uk.co.zalnovik.aifbase_paid.R;
import uk.co.zalnovik.sudokufree.SudokuActivity;

/** Jobs B11 (licence check) and B12 (privacy link row and its dialog). */
@RunWith(RobolectricTestRunner.class)
public class AIFBaseTest
{
	private static final Uri LICENSING = Uri.parse("https://play.google.com/store/apps/details?id=uk.co.zalnovik.sudoku");

	/**
	 * Reads a private field, writing aValue first when it is non-null. Passing null therefore only
	 * reads, so this helper can never set a field to null.
	 */
	private static Object field(Class<?> aClass, Object aObject, String aName, Object aValue) throws Exception
	{
		Field f = aClass.getDeclaredField(aName);
		f.setAccessible(true);
		if (aValue != null) f.set(aObject, aValue);
		return f.get(aObject);
	}

	@Test
	public void b11_refusedLicenceOpensLicensingPageAndFinishes()
	{
		// Full setup runs the whole start-up, and the refused licence ends with the licensing page
		// opened and the activity finishing.
		SudokuActivity a = Robolectric.buildActivity(SudokuActivity.class).setup().get();
		assertEquals(LICENSING, shadowOf(a).getNextStartedActivity().getData());
		assertTrue(a.isFinishing());
	}

	@Test
	public void b11_retryLeavesTheGameRunning() throws Exception
	{
		// Only create is run; idling the main looper then lets the posted start-up work run.
		SudokuActivity a = Robolectric.buildActivity(SudokuActivity.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LICENSING, shadowOf(a).getNextStartedActivity().getData());
		LicenseCheckerCallback cb = (LicenseCheckerCallback) field(AIFBase.class, a, "mLicenseCheckerCallback", null);
		// the package checksum check finished it too; clear that to see the licence answer alone
		field(Activity.class, a, "mFinished", false);
		// RETRY must neither finish the activity nor open a page; NOT_LICENSED must do both.
		cb.dontAllow(Policy.RETRY);
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		cb.dontAllow(Policy.NOT_LICENSED);
		assertTrue(a.isFinishing());
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(LICENSING, page.getData());
	}

	@Test
	public void b12_privacyRowLinksAndFloatingDialogChoice()
	{
		SudokuActivity a = Robolectric.buildActivity(SudokuActivity.class).setup().get();
		shadowOf(a).clearNextStartedActivities();
		LinearLayout parent = new LinearLayout(a);
		TextView copyright = new TextView(a);
		copyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		// The rows are built with the flag false, then true, so row 0 and row 1 differ only by
		// that flag.
		a.createPrivacyLink(parent, copyright, false);
		a.createPrivacyLink(parent, copyright, true);
		assertEquals(28.8f, copyright.getTextSize(), 0.01f);
		assertEquals(2, parent.getChildCount());
		ViewGroup row = (ViewGroup) parent.getChildAt(0);
		TextView version = (TextView) row.getChildAt(0), link = (TextView) row.getChildAt(1);
		assertEquals("v 2.08", version.getText().toString());
		assertEquals("Privacy policy", link.getText().toString());
		assertEquals(24f, link.getTextSize(), 0.01f);
		// 5dp rounded to pixels. At density 1 that is 5, so the false row's link padding is 5/3 =
		// 1 by integer division, the true row's is 5, and the version's right padding is 10.
		int pad = (int) (5 * a.getResources().getDisplayMetrics().density + 0.5f);
		assertEquals(pad / 3, link.getPaddingBottom());
		assertEquals(pad, ((ViewGroup) parent.getChildAt(1)).getChildAt(1).getPaddingBottom());
		assertEquals(2 * pad, version.getPaddingRight());

		link.performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("https://www.game-maker.example/privacy_policy_premium.htm"), page.getData());

		// Each read uses the opposite of the expected value as its default, so a missing key fails
		// the check instead of passing by accident.
		SharedPreferences prefs = a.getSharedPreferences("SudokuSettings", 0);
		boolean[][] picks = {{true, false}, {false, true}};
		for (int i = 0; i < 2; i++)
		{
			assertTrue(link.performLongClick());
			Dialog d = ShadowDialog.getLatestDialog();
			assertSame(d, shadowOf(a).getDialogById(AIFBase.BASE_DIALOG_PRIVACY_AND_ADS_LINK));
			ViewGroup root = (ViewGroup) d.findViewById(R.id.RootView);
			assertEquals(a.getString(R.string.force_floating_dialog_on), ((TextView) root.getChildAt(2)).getText().toString());
			assertEquals(a.getString(R.string.force_floating_dialog_off), ((TextView) root.getChildAt(3)).getText().toString());
			// Child 2 forces floating dialogs on and child 3 forces them off; choosing one must
			// remove the dialog and clear the other flag.
			root.getChildAt(2 + i).performClick();
			assertNull(shadowOf(a).getDialogById(AIFBase.BASE_DIALOG_PRIVACY_AND_ADS_LINK));
			a.SaveAppSettings();
			assertEquals(picks[i][0], prefs.getBoolean("mForceFloatingDialogsOn", !picks[i][0]));
			assertEquals(picks[i][1], prefs.getBoolean("mForceFloatingDialogsOff", !picks[i][1]));
			assertEquals(picks[i][1], a.getUsingNonFloatingDialogs());
		}
		link.performLongClick();
		// Continue closes the dialog without changing either preference.
		ShadowDialog.getLatestDialog().findViewById(R.id.ContinueButton).performClick();
		assertNull(shadowOf(a).getDialogById(AIFBase.BASE_DIALOG_PRIVACY_AND_ADS_LINK));
	}
}
