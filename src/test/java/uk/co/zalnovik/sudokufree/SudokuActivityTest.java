/*
 * Drives the real SudokuActivity and its Sudoku_LinearLayout under Robolectric at a phone size:
 * the fade-in into preview at start, Play growing the board into gameplay, back returning to
 * preview and then fading out and finishing, the chosen-number boxes over the digit row, the
 * continue button, readiness flags and the preview scale, board drawing and touch, and then the
 * layout's state rules called directly. start() runs the whole lifecycle and idles the main looper
 * for a second so that transitions and their end messages complete; build() alone stops before the
 * first layout pass. Transitions are checked by sampling each view's current animation at its
 * first and last frame with at() and ends(), not by waiting on frames.
 */
package uk.co.zalnovik.sudokufree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import uk.co.zalnovik.fireballUI.GridBaseView;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/** Jobs A1 to A8 through the real SudokuActivity and its layout, then the layout rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SudokuActivityTest
{
	ActivityController<SudokuActivity> ctl;
	SudokuActivity act;
	Sudoku_LinearLayout lay;
	SudokuGridView board;

	void build()
	{
		// Only onCreate has run here, so the layout and board exist but have not been laid out.
		ctl = Robolectric.buildActivity(SudokuActivity.class).create();
		act = ctl.get();
		lay = act.findViewById(R.id.MainLayout);
		board = act.findViewById(R.id.sudoku);
	}

	void start()
	{
		build();
		ctl.start().postCreate(null).resume().visible();
		idle();
	}

	/** The layout's animation and state right after its first layout pass. */
	final Object[] seen = new Object[2];

	void watchFirstLayout()
	{
		// The listener fires on every layout change but keeps only the first, since seen[1] is
		// non-null from then on; it must be added between build() and the first layout pass.
		lay.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
			if (seen[1] == null)
			{
				seen[0] = lay.getAnimation();
				seen[1] = lay.getLayoutState();
			}
		});
	}

	static void idle()
	{
		// Advances the looper clock by one second and runs whatever falls due, which is long
		// enough here for transitions to end and post their messages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	View v(int id)
	{
		return act.findViewById(id);
	}

	void play()
	{
		v(R.id.Play_Puzzle).performClick();
		idle();
	}

	void back()
	{
		// Sends a full press, key down and then key up.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void touch(View view, int action)
	{
		// Touches at (5, 5) in the view's own coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	/** Animation a at fraction f of its run: {scale x, translate x, translate y, alpha}. */
	static float[] at(Animation a, float f)
	{
		Transformation t = new Transformation();
		// The sampled time is start time + start offset + f of the duration, so f = 0 gives the
		// first frame and f = 1 the last; for a 500 ms fade at offset 0, f = 1 samples at start +
		// 500.
		a.getTransformation(a.getStartTime() + a.getStartOffset() + (long)(a.getDuration() * f), t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return new float[]{m[Matrix.MSCALE_X], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y], t.getAlpha()};
	}

	/** Values i of the view's animation at its start and end. */
	static float[] ends(View view, int i)
	{
		// i indexes at()'s result: 0 scale x, 1 translate x, 2 translate y, 3 alpha.
		return new float[]{at(view.getAnimation(), 0)[i], at(view.getAnimation(), 1)[i]};
	}

	static final float E = 1e-3f;
	static final int STARTING = Sudoku_LinearLayout.STATE_STARTING, ACTIVE = Sudoku_LinearLayout.STATE_ACTIVE,
		ENDING = Sudoku_LinearLayout.STATE_ENDING, DEAD = Sudoku_LinearLayout.STATE_DEAD, REMODING = Sudoku_LinearLayout.STATE_REMODING;

	@Test
	public void a1StartFadesInPreviewCountsRunAndIsRefusedLicence()
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SudokuSettings", 0);
		prefs.edit().putInt("mRunCounter", 4).commit();
		build();
		// A stored count of 4 reads back as 5 after create, so creating the activity counts this
		// run.
		assertEquals(5, act.GetRunCounter());
		watchFirstLayout();
		// Disabled here to show that the start's end re-enables every child.
		lay.getChildAt(3).setEnabled(false);
		ctl.start().postCreate(null).resume().visible();
		// At its first layout pass the layout was REMODING and running a fade from alpha 0 to 1;
		// by the end of visible() it is ACTIVE in preview.
		Animation fade = (Animation)seen[0];
		assertTrue(fade instanceof AlphaAnimation);
		assertArrayEquals(new float[]{0, 1}, new float[]{at(fade, 0)[3], at(fade, 1)[3]}, E);
		assertEquals(REMODING, seen[1]);
		assertTrue(lay.mInPreviewMode);
		assertEquals(ACTIVE, lay.getLayoutState());
		assertTrue(lay.getReadyForPreview());
		for (int i = 0; i < lay.getChildCount(); i++)
			assertTrue(lay.getChildAt(i).isEnabled());
		// The start opens exactly one activity, whose data is checked here, and the activity is
		// then finishing.
		assertEquals("https://play.google.com/store/apps/details?id=uk.co.zalnovik.sudoku",
			shadowOf(act).getNextStartedActivity().getDataString());
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(act.isFinishing());
	}

	@Test
	public void a2PlayGrowsBoardSwapsPanelsAndUnlocksBoard()
	{
		start();
		// Right after the click the layout is REMODING and refuses input until the transition
		// ends.
		v(R.id.Play_Puzzle).performClick();
		assertFalse(lay.mInPreviewMode);
		assertEquals(REMODING, lay.getLayoutState());
		assertFalse(lay.getReadyForInput());
		idle();
		assertTrue(lay.getReadyForInput());
		assertEquals(GridBaseView.MODE_GAMEPLAY, board.getViewAccessMode());
		assertFalse(board.mInPreviewMode);
		assertTrue(board.isEnabled());
		// The board grows from the preview scale to 1, the previous and next sets slide out left
		// and right by Puzzle_Prev's width, the in-game panel rises from its own height to 0, the
		// difficulty panel drops by its height, and Play fades out and stops taking clicks.
		assertArrayEquals(new float[]{lay.getBoardPreviewScale(), 1}, ends(board, 0), E);
		int w = v(R.id.Puzzle_Prev).getWidth();
		assertArrayEquals(new float[]{0, -w}, ends(v(R.id.Puzzle_Prev_Set), 1), E);
		assertArrayEquals(new float[]{0, w}, ends(v(R.id.Puzzle_Next_Set), 1), E);
		assertArrayEquals(new float[]{v(R.id.control_panel_ingame).getHeight(), 0}, ends(v(R.id.control_panel_ingame), 2), E);
		assertArrayEquals(new float[]{0, v(R.id.control_panel_difficulty).getHeight()}, ends(v(R.id.control_panel_difficulty), 2), E);
		assertArrayEquals(new float[]{1, 0}, ends(v(R.id.Play_Puzzle), 3), E);
		assertFalse(v(R.id.Play_Puzzle).isClickable());
		assertTrue(v(R.id.Control_1).isClickable());
	}

	@Test
	public void a3BackInPlayShrinksBoardToLockedPreview()
	{
		start();
		play();
		// Back in play swaps mode at once, locking and disabling the board before its animation
		// runs.
		back();
		assertTrue(lay.mInPreviewMode);
		assertEquals(GridBaseView.MODE_LOCKED, board.getViewAccessMode());
		assertTrue(board.mInPreviewMode);
		assertFalse(board.isEnabled());
		idle();
		assertTrue(lay.getReadyForPreview());
		assertArrayEquals(new float[]{1, lay.getBoardPreviewScale()}, ends(board, 0), E);
		assertFalse(v(R.id.Control_1).isClickable());
	}

	@Test
	public void a4BackInPreviewFadesOutFinishesAndPauseSaves()
	{
		start();
		// The start's licence and checksum refusals already finished it; watch the END message's own finish.
		ReflectionHelpers.setField(act, "mFinished", false);
		// Back in preview ends the layout: ENDING with every child disabled, but the activity
		// finishes only after the END message is handled on idle.
		back();
		assertEquals(ENDING, lay.getLayoutState());
		for (int i = 0; i < lay.getChildCount(); i++)
			assertFalse(lay.getChildAt(i).isEnabled());
		assertFalse(act.isFinishing());
		idle();
		assertArrayEquals(new float[]{1, 0}, ends(lay.getChildAt(3), 3), E);
		assertEquals(DEAD, lay.getLayoutState());
		assertTrue(act.isFinishing());
		ctl.pause();
		// With no count stored beforehand, pausing writes a run counter of 1.
		assertEquals(1, act.getSharedPreferences("SudokuSettings", 0).getInt("mRunCounter", 0));
	}

	@Test
	public void a5ChosenBoxesSitAboveDigitsPulledInAtEdgesAndShowWhileHeldInPlay()
	{
		start();
		View full = v(R.id.control_panel_full);
		ViewGroup row = (ViewGroup)v(R.id.control_panel_numbers);
		// The digit row's top in layout coordinates, where each box's bottom should sit.
		int top = full.getTop() + row.getTop();
		for (int i = 0; i < 9; i++)
		{
			View box = v(SudokuLayout.chosenViews[i]), digit = row.getChildAt(i);
			int centre = full.getLeft() + row.getLeft() + digit.getLeft() + digit.getWidth() / 2;
			assertEquals(View.INVISIBLE, box.getVisibility());
			assertEquals(top, box.getBottom());
			assertEquals(box.getWidth(), box.getHeight());
			// A box centred on digit 1 or 9 would cross the layout's edge, so those two are pinned
			// to the edge; the others are centred over their digit to within a pixel.
			if (i == 0)
				assertTrue(centre - box.getWidth() / 2 < 0 && box.getLeft() == 0);
			else if (i == 8)
				assertTrue(centre + box.getWidth() / 2 > lay.getRight() && box.getRight() == lay.getRight());
			else
				assertEquals(centre, (box.getLeft() + box.getRight()) / 2, 1);
		}
		View d5 = v(R.id.Control_5), b5 = v(R.id.Chosen5);
		// Holding a digit shows its box only in play once the transition has ended; release,
		// cancel and a relayout while held all hide it.
		touch(d5, MotionEvent.ACTION_DOWN);
		assertEquals(View.INVISIBLE, b5.getVisibility());
		touch(d5, MotionEvent.ACTION_UP);
		v(R.id.Play_Puzzle).performClick();
		touch(d5, MotionEvent.ACTION_DOWN);
		assertEquals(View.INVISIBLE, b5.getVisibility());
		touch(d5, MotionEvent.ACTION_UP);
		idle();
		touch(d5, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, b5.getVisibility());
		touch(d5, MotionEvent.ACTION_UP);
		assertEquals(View.INVISIBLE, b5.getVisibility());
		touch(d5, MotionEvent.ACTION_DOWN);
		touch(d5, MotionEvent.ACTION_CANCEL);
		assertEquals(View.INVISIBLE, b5.getVisibility());
		touch(d5, MotionEvent.ACTION_DOWN);
		((View)lay.getParent()).requestLayout();
		idle();
		assertEquals(View.INVISIBLE, b5.getVisibility());
	}

	@Test
	public void a6ContinueButtonShowsHidesAndLeadsBackToPreview()
	{
		start();
		play();
		View box = v(R.id.ButtonContainer), panel = v(R.id.control_panel_ingame);
		// In play the container becomes visible and clickable while the in-game panel fades out
		// and it and its buttons stop taking clicks; hiding reverses both.
		lay.showContinueButton();
		idle();
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.isEnabled() && box.isClickable());
		assertArrayEquals(new float[]{1, 0}, ends(panel, 3), E);
		assertFalse(panel.isClickable() || v(R.id.Control_Undo).isClickable() || v(R.id.Control_9).isClickable());
		lay.hideContinueButton();
		idle();
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertFalse(box.isEnabled() || box.isClickable());
		assertArrayEquals(new float[]{0, 1}, ends(panel, 3), E);
		assertTrue(panel.isClickable() && v(R.id.Control_Undo).isClickable() && v(R.id.Control_9).isClickable());
		lay.showContinueButton();
		// Continue returns to preview and hides its container at once.
		v(R.id.ContinueButton).performClick();
		assertTrue(lay.mInPreviewMode);
		assertEquals(View.INVISIBLE, box.getVisibility());
		idle();
		assertTrue(lay.getReadyForPreview());
	}

	@Test
	public void a7PreviewScaleReadinessAndAnimationsOff()
	{
		build();
		// Neither flag is ready before the first layout.
		assertFalse(lay.getReadyForInput() || lay.getReadyForPreview());
		// Switched off before the first layout, so that pass already sees no animation and the
		// state ACTIVE.
		lay.setAnimationsActive(false);
		watchFirstLayout();
		ctl.start().postCreate(null).resume().visible();
		assertArrayEquals(new Object[]{null, ACTIVE}, seen);
		assertTrue(lay.getReadyForPreview());
		assertFalse(lay.getReadyForInput());
		float w = board.getWidth();
		// Scale = (board width - 2 * Puzzle_Prev width) / board width, e.g. a 1000 px board beside
		// 100 px buttons gives 0.8.
		assertEquals((w - 2 * v(R.id.Puzzle_Prev).getWidth()) / w, lay.getBoardPreviewScale(), 1e-6f);
		assertTrue(lay.getBoardPreviewScale() > 0.5f && lay.getBoardPreviewScale() < 1);
		// With animations off, back goes straight to DEAD without fading child 3 and clears both
		// flags.
		back();
		assertEquals(DEAD, lay.getLayoutState());
		assertNull(lay.getChildAt(3).getAnimation());
		assertFalse(lay.getReadyForInput() || lay.getReadyForPreview());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void a8BoardDraws81CellsAndTakesTouchOnlyInPlay()
	{
		start();
		// The cell size is the board's shorter side divided by 9, rounded down; cells are numbered
		// row by row (id y*9+x) and step by s from cell 0, and each cell's centre pixel matches
		// the cell drawable's centre pixel.
		int s = Math.min(board.getWidth(), board.getHeight()) / 9;
		Bitmap shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(shot));
		Bitmap cell = BitmapFactory.decodeResource(act.getResources(), R.drawable.sudoku_cell);
		int colour = cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2);
		GridSquareBase first = board.getSquareFromGridPos(0, 0);
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++)
			{
				GridSquareBase sq = board.getSquareFromGridPos(x, y);
				assertEquals(y * 9 + x, sq.id);
				assertEquals(s, sq.sizeX);
				assertEquals(s, sq.sizeY);
				assertEquals(first.posX + x * s, sq.posX);
				assertEquals(first.posY + y * s, sq.posY);
				assertEquals(colour, shot.getPixel(sq.posX + s / 2, sq.posY + s / 2));
			}
		assertNull(board.getSquareFromGridPos(9, 0));
		assertNull(board.getSquareFromGridPos(0, 9));
		// The pixel just above the grid is fully transparent.
		assertEquals(0, shot.getPixel(board.getWidth() / 2, first.posY - 1));
		board.mHighlightedID = 7;
		// In preview a touch leaves the highlight alone; in play a touch at (5, 5) sets it to -1,
		// and once locked the board ignores touches again.
		touch(board, MotionEvent.ACTION_DOWN);
		assertEquals(7, board.mHighlightedID);
		play();
		touch(board, MotionEvent.ACTION_DOWN);
		assertEquals(-1, board.mHighlightedID);
		board.lockBoard();
		assertEquals(GridBaseView.MODE_LOCKED, board.getViewAccessMode());
		board.mHighlightedID = 7;
		touch(board, MotionEvent.ACTION_DOWN);
		assertEquals(7, board.mHighlightedID);
		// setInPreviewMode(false, true) returns the board to gameplay, and setInPreviewMode(true,
		// false) puts it back in preview and locks it.
		board.setInPreviewMode(false, true);
		assertEquals(GridBaseView.MODE_GAMEPLAY, board.getViewAccessMode());
		board.setInPreviewMode(true, false);
		assertTrue(board.mInPreviewMode);
		assertEquals(GridBaseView.MODE_LOCKED, board.getViewAccessMode());
	}

	@Test
	public void dismissActsOnlyFromActiveAndSameModeOrUnreadyRequestsAreIgnored()
	{
		build();
		// Dismissing before the first layout is ignored while STARTING.
		lay.dismissLayout();
		assertEquals(STARTING, lay.getLayoutState());
		ctl.start().postCreate(null).resume().visible();
		idle();
		Animation boardAnim = board.getAnimation();
		// Requesting preview while already in preview leaves the board's animation and the state
		// alone.
		lay.startTransition(true, false);
		assertSame(boardAnim, board.getAnimation());
		assertEquals(ACTIVE, lay.getLayoutState());
		v(R.id.Play_Puzzle).performClick();
		// Back during the play transition is ignored: no fade is set on child 3, and the layout
		// stays in play.
		back();
		assertEquals(REMODING, lay.getLayoutState());
		assertNull(lay.getChildAt(3).getAnimation());
		idle();
		boardAnim = board.getAnimation();
		// A request for play while in play, and a Play click, leave the board's animation alone.
		lay.startTransition(false, false);
		v(R.id.Play_Puzzle).performClick();
		assertSame(boardAnim, board.getAnimation());
		assertTrue(lay.getReadyForInput());
		// Only a dismiss from ACTIVE starts the end; repeated dismisses and back keep the same
		// fade, and a dismiss once DEAD changes nothing.
		lay.dismissLayout();
		assertEquals(ENDING, lay.getLayoutState());
		Animation fade = lay.getChildAt(3).getAnimation();
		lay.dismissLayout();
		back();
		assertSame(fade, lay.getChildAt(3).getAnimation());
		idle();
		assertEquals(DEAD, lay.getLayoutState());
		lay.dismissLayout();
		assertEquals(DEAD, lay.getLayoutState());
	}

	@Test
	public void endMessagesMoveEachStateByTheRules()
	{
		build();
		lay.getChildAt(3).setEnabled(false);
		// Before any layout, an END message moves STARTING to ACTIVE and re-enables children, and
		// a mode-change message does too while leaving the preview buttons unclickable.
		lay.animationEndMessageReceived();
		assertEquals(ACTIVE, lay.getLayoutState());
		assertTrue(lay.getChildAt(3).isEnabled());
		build();
		lay.animationEndMessageReceived_ModeChange();
		assertEquals(ACTIVE, lay.getLayoutState());
		assertFalse(v(R.id.Play_Puzzle).isClickable() || v(R.id.Puzzle_Prev).isClickable() || v(R.id.Puzzle_Next).isClickable());
		start();
		lay.getChildAt(3).setEnabled(false);
		// Once ACTIVE, both messages change nothing: child 3 stays disabled and Puzzle_Prev stays
		// clickable.
		lay.animationEndMessageReceived();
		lay.animationEndMessageReceived_ModeChange();
		assertEquals(ACTIVE, lay.getLayoutState());
		assertFalse(lay.getChildAt(3).isEnabled());
		assertTrue(v(R.id.Puzzle_Prev).isClickable());
		v(R.id.Play_Puzzle).performClick();
		// During the play transition an END message returns the layout to ACTIVE.
		lay.animationEndMessageReceived();
		assertEquals(ACTIVE, lay.getLayoutState());
		lay.dismissLayout();
		// A mode-change message does not end ENDING; END turns it DEAD, after which both messages
		// are ignored.
		lay.animationEndMessageReceived_ModeChange();
		assertEquals(ENDING, lay.getLayoutState());
		lay.animationEndMessageReceived();
		assertEquals(DEAD, lay.getLayoutState());
		lay.animationEndMessageReceived();
		lay.animationEndMessageReceived_ModeChange();
		assertEquals(DEAD, lay.getLayoutState());
	}

	@Test
	public void instantTransitionJumpsToFinalPlacesAndSendsNoModeChange()
	{
		start();
		View prevSet = v(R.id.Puzzle_Prev_Set), nextSet = v(R.id.Puzzle_Next_Set), panel = v(R.id.control_panel_ingame),
			diff = v(R.id.control_panel_difficulty);
		float p = lay.getBoardPreviewScale(), w = v(R.id.Puzzle_Prev).getWidth(), h = panel.getHeight(), d = diff.getHeight();
		// The start's move into preview is instant: the board animation lasts 0 ms at the preview
		// scale, the sets sit at 0, the in-game panel is pushed down by its height, and digit
		// buttons are hidden.
		assertEquals(0, board.getAnimation().getDuration());
		assertArrayEquals(new float[]{p, p}, ends(board, 0), E);
		assertArrayEquals(new float[]{0, 0, 0, 0, h, h, 0, 0},
			cat(ends(prevSet, 1), ends(nextSet, 1), ends(panel, 2), ends(diff, 2)), E);
		assertEquals(View.INVISIBLE, v(R.id.Control_1).getVisibility());
		// An instant switch to play jumps every view to its play place, and after idling the state
		// is still REMODING, since no mode-change message arrives to end it.
		lay.startTransition(false, true);
		idle();
		assertEquals(REMODING, lay.getLayoutState());
		assertEquals(GridBaseView.MODE_GAMEPLAY, board.getViewAccessMode());
		assertArrayEquals(new float[]{1, 1}, ends(board, 0), E);
		assertArrayEquals(new float[]{-w, -w, w, w, 0, 0, d, d},
			cat(ends(prevSet, 1), ends(nextSet, 1), ends(panel, 2), ends(diff, 2)), E);
		assertEquals(View.INVISIBLE, v(R.id.Puzzle_Prev).getVisibility());
		assertEquals(View.INVISIBLE, v(R.id.Play_Puzzle).getVisibility());
		assertEquals(View.VISIBLE, v(R.id.Control_1).getVisibility());
	}

	static float[] cat(float[]... parts)
	{
		// Each part must hold exactly two values, a start and an end.
		float[] all = new float[parts.length * 2];
		for (int i = 0; i < parts.length; i++)
			System.arraycopy(parts[i], 0, all, i * 2, 2);
		return all;
	}

	@Test
	public void theActivityHandlerIsNeededWithAnimationsOffOnly()
	{
		Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
		int wide = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), high = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY);
		// Inflated into a plain Activity, so neither layout is given an activity handler.
		View off = LayoutInflater.from(plain).inflate(R.layout.sudoku_main, null), on = LayoutInflater.from(plain).inflate(R.layout.sudoku_main, null);
		Sudoku_LinearLayout offLay = off.findViewById(R.id.MainLayout), onLay = on.findViewById(R.id.MainLayout);
		offLay.setAnimationsActive(false);
		off.measure(wide, high);
		// With animations off, layout and dismiss throw NullPointerException with no handler,
		// while an END message still moves the layout to ACTIVE.
		assertThrows(NullPointerException.class, () -> off.layout(0, 0, 1080, 1920));
		offLay.animationEndMessageReceived();
		assertThrows(NullPointerException.class, offLay::dismissLayout);
		assertEquals(ACTIVE, offLay.getLayoutState());
		on.measure(wide, high);
		on.layout(0, 0, 1080, 1920);
		Animation fade = onLay.getAnimation();
		fade.setStartTime(0);
		// With animations on, layout works without a handler: its fade runs past its duration to
		// the end, and the layout is left REMODING.
		fade.getTransformation(fade.getDuration() + 1, new Transformation());
		assertTrue(fade.hasEnded());
		assertEquals(REMODING, onLay.getLayoutState());
	}
}
