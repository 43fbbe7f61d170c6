package uk.co.zalnovik.sudokufree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): launches SudokuActivity under Robolectric as a user would, at a phone
 * size, writes a screenshot and prints what happened. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SudokuStart
{
	/**
	 * Runs under JUnitCore so the Robolectric runner sets up the app. The exit code is 0 only on
	 * success.
	 */
	public static void main(String[] args)
	{
		System.exit(JUnitCore.runClasses(SudokuStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		// Real view animations and draw passes, so the screenshot shows the views where their
		// animations leave them.
		ShadowView.setUseRealViewAnimations(true);
		// Real draw traversals are needed for the decor view to draw its children into the bitmap.
		ShadowView.setUseRealDrawTraversals(true);
		SudokuActivity activity = Robolectric.buildActivity(SudokuActivity.class).setup().get();
		// Two seconds lets the entry animation and its messages finish before the screenshot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist.
		File png = new File("target/sudoku-start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Sudoku_LinearLayout layout = (Sudoku_LinearLayout)activity.findViewById(R.id.MainLayout);
		// Indexed by the state value, so this order must match the STATE_ constants numbered 0 to
		// 4.
		String[] states = {"STARTING", "ACTIVE", "ENDING", "DEAD", "REMODING"};
		// Null when the activity started nothing.
		Intent licensing = shadowOf(activity).getNextStartedActivity();
		System.out.println("screen: " + screen.getWidth() + "x" + screen.getHeight() + " px, screenshot " + png.getAbsolutePath());
		System.out.println("layout state: " + states[layout.getLayoutState()] + ", mode: " + (layout.mInPreviewMode ? "preview" : "play")
			+ ", ready for preview: " + layout.getReadyForPreview());
		System.out.println("licence check: " + (licensing != null ? "refused, licensing page opened: " + licensing.getData() : "no page opened"));
		System.out.println("activity finishing: " + activity.isFinishing());
	}
}
