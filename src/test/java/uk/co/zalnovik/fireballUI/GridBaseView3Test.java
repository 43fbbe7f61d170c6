/*
 * Drives GridBaseView3 through Board, a subclass whose hooks append to calls, so each test can
 * check square state and the order in which the view calls back into the game. Each test lays the
 * two-by-three grid out with layout and then feeds it image loads, touch events and
 * setupAnimation_* calls. It steps time with idle and reads the messages collected in got. Drawing
 * is checked by passing draw a Rec canvas, whose log entries read slot@x,y:alpha. JUnit builds a
 * fresh Board for every test, so flags set in one test never reach another.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.*;
import static uk.co.zalnovik.fireballUI.GridBaseView3.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

/** F3: GridBaseView3 grid layout, bitmap cache, layered drawing, touch selection and drag, timed animations and their messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridBaseView3Test extends BoardTestBase
{
	static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;

	/** The caller's board: two rows of three squares, ids 0 to 4 and one unnumbered (-1), logging its hooks. */
	static class Board extends GridBaseView3
	{
		final List<String> calls = new ArrayList<>();
		/**
		 * over feeds isGameOver and legal feeds gameSpecificIsLegalDragTarget, so a test can
		 * change the rules between two touches.
		 */
		boolean over, legal = true;

		Board()
		{
			super(RuntimeEnvironment.getApplication());
			short[][] e = {{1, 1, 1}, {1, 1, 1}};
			// The -1 cell still gets a square for layout and hit tests, since
			// getSquareFromGridPos(2, 1) finds it, but it has no entry in importantSquares. The
			// all-ones array is passed as both remaining arguments.
			defineGrid(new short[][] {{0, 1, 2}, {3, 4, -1}}, e, e);
			mViewInitialised = true;
		}

		/**
		 * With three cache slots, the fourth distinct image load fails.
		 */
		@Override public int getMaxBitmaps() { return 3; }
		@Override public void refreshBoardState(boolean a) { calls.add("refresh"); }
		@Override public void postAnimationRefreshBoardState(boolean a) { calls.add("post"); }
		@Override public void onSizeChangedSpecific(int w, int h) { calls.add("size " + w + "x" + h); }
		@Override public boolean gameSpecificMakeMove(boolean a) { calls.add("move"); return true; }
		@Override public boolean gameSpecificIsLegalDragTarget(int id) { return legal; }
		@Override public int gameSpecificDragFunction(short x, short y) { calls.add("drag " + x + "," + y); return 0; }
		@Override public int gameSpecificFinishDrag(short x, short y) { calls.add("drop " + x + "," + y); return 0; }
		@Override public boolean gameSpecificGetNextAnimation() { return false; }
		@Override public boolean isGameOver() { return over; }
	}

	final Board board = new Board();

	@Test
	public void boardLaysOutSelectsDragsAndAnimatesARotatingMove()
	{
		board.InitGridBaseView(handler);
		// 300 px of height over two rows gives 150 px squares. Three of them span 450 px, so the
		// grid starts (600 - 450) / 2 = 75 px in. Square 4, in column 1 and row 1, is therefore at
		// x 75 + 150 = 225 and y 150.
		board.layout(0, 0, 600, 300);
		GridSquareBase s4 = board.getSquare(4);
		assertEquals(225, s4.posX);
		assertEquals(150, s4.posY);
		assertEquals(150, s4.sizeX);
		assertEquals(150, s4.customSizeY);
		assertEquals(75, board.getSquare(0).posX);
		board.loadFloaterImage(4, D1, (short)9, ARGB);
		assertTrue(touch(board, DOWN, 300, 225));
		assertEquals(4, board.mHighlightedID);
		assertTrue(s4.beingAnimated);
		// The press adds nothing to calls, while MOVE reports a drag and UP reports a drop, each
		// with its own pointer position.
		touch(board, MOVE, 310, 230);
		touch(board, UP, 320, 240);

		// Square 0 lies 150 px left of and 150 px above square 4, so the shift runs to -150, -150
		// while the floater turns from 0 to 90 degrees over 4 steps of 20 ms. Halfway, at 40 ms,
		// the values are -75 and 45 degrees.
		board.setupAnimation_Auto(4, 0, 0f, 90f, 4, 20);
		idle(40);
		assertEquals(-75, s4.floaterShiftX);
		assertEquals(45f, s4.floaterRotation, 0f);
		idle(40);
		assertEquals(-150, s4.floaterShiftX);
		assertEquals(-150, s4.floaterShiftY);
		assertEquals(90f, s4.floaterRotation, 0f);
		assertTrue(got.isEmpty());
		// The end values are reached at 80 ms, but the complete-move message arrives one step
		// later, followed by gameSpecificMakeMove and postAnimationRefreshBoardState.
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_MOVE), got);
		assertEquals(MODE_GAMEPLAY, board.viewAccessMode);
		assertEquals(List.of("size 600x300", "refresh", "drag 310,230", "drop 320,240", "move", "post"), board.calls);
	}

	@Test
	public void rotatedGridImportantAndClosestSquares()
	{
		board.layout(0, 0, 600, 300);
		// (590, 290) lies past the grid's right edge at 525, yet the closest lookup still returns
		// the cell centred at (450, 225). The relative values are centre minus pointer: 450 - 590
		// = -140 and 225 - 290 = -65.
		assertSame(board.getSquareFromGridPos(2, 1), board.getSquareFromPointer_Clostest((short)590, (short)290));
		assertEquals(-140, board.m_relativeX_Closest);
		assertEquals(-65, board.m_relativeY_Closest);
		assertSame(board.getSquare(0), board.getSquareFromPointer_Clostest((short)225, (short)75));
		assertEquals(-75, board.m_relativeX_Closest);

		board.mRotate90Degrees = true;
		// Rotated, the grid becomes two columns by three rows of 100 px squares, centred at x (600
		// - 200) / 2 = 200. Grid row 0 becomes the right column at x 300, and each id's grid
		// column becomes its y.
		board.refreshGridPositions(600, 300);
		int[][] rotated = {{300, 0}, {300, 100}, {300, 200}, {200, 0}, {200, 100}};
		for (int id = 0; id < 5; id++)
		{
			assertSame(board.getSquare(id), board.importantSquares[id]);
			assertEquals(rotated[id][0], board.getSquare(id).posX);
			assertEquals(rotated[id][1], board.getSquare(id).posY);
		}
		assertEquals(5, board.importantSquares.length);
		// The unnumbered cell now sits at (200, 200), so the pointer lands 30 px and 20 px into a
		// 100 px square, which gives 30 and 20 percent.
		assertSame(board.getSquareFromGridPos(2, 1), board.getSquareFromPointer((short)230, (short)220));
		assertEquals(30, board.m_selectionPctX);
		assertEquals(20, board.m_selectionPctY);
		assertNull(board.getSquareFromGridPos(-1, 0));
		board.setBeingAnimated_SquareID(4);
		// Refreshing clears beingAnimated, and a width of zero still leaves square 4 at x 200.
		board.refreshGridPositions(0, 300);
		assertFalse(board.getSquare(4).beingAnimated);
		assertEquals(200, board.getSquare(4).posX);
	}

	@Test
	public void bitmapCacheSizesAndCropsUpToItsLimit()
	{
		board.loadBackgroundImage(D4);
		assertNull(board.mBitmapBackground);
		board.layout(0, 0, 600, 300);
		GridSquareBase s0 = board.getSquare(0);
		s0.customSizeX = 40;
		s0.customSizeY = 30;
		s0.extraSizeX = 50;
		s0.extraSizeY = 50;
		board.loadCustomImage(0, D1, ARGB);
		assertEquals(0, s0.customImageID);
		assertEquals(40, board.mBitmapArray[0].getWidth());
		Bitmap source = Bitmap.createBitmap(200, 100, ARGB);
		source.eraseColor(Color.RED);
		Canvas half = new Canvas(source);
		half.clipRect(100, 0, 200, 100);
		half.drawColor(Color.BLUE);
		// The extra image takes slot 1 at the 50 x 50 extra size. The pixel checks show red near
		// its left and blue near its right.
		board.loadExtraImage_Custom(0, 12345, source);
		assertEquals(1, s0.extraImageID);
		Bitmap crop = board.mBitmapArray[1];
		assertEquals(50, crop.getWidth());
		assertEquals(50, crop.getHeight());
		assertEquals(Color.RED, crop.getPixel(10, 25));
		assertEquals(Color.BLUE, crop.getPixel(40, 25));
		// The overlay takes the last free slot, so the base load after it is left at -1 and the
		// floater load returns null.
		board.loadOverlayImage(1, D2, ARGB);
		assertEquals(2, board.getSquare(1).overlayImageID);
		board.loadBaseImage(2, D3, ARGB);
		assertEquals(-1, board.getSquare(2).baseImageID);
		assertNull(board.loadFloaterImage(3, D4, (short)1, ARGB));

		// A new layout recycles the cached bitmaps and frees slot 0 for a new 20 x 30 bitmap.
		board.layout(0, 0, 300, 600);
		assertTrue(crop.isRecycled());
		assertEquals(-1, board.getBitmapIndex(99, D1, ARGB, false, false));
		assertEquals(0, board.getBitmapIndex(20, 30, D1));
		assertEquals(30, board.mBitmapArray[0].getHeight());
	}

	@Test
	public void drawsOverlaysAfterTheMovingPieceOfTheirSquare()
	{
		board.layout(0, 0, 600, 300);
		board.loadFloaterImage(0, D1, (short)1, ARGB);
		board.loadFloaterImage(1, D1, (short)1, ARGB);
		board.loadBaseImage(0, D2, ARGB);
		board.loadOverlayImage(0, D3, ARGB);
		GridSquareBase s0 = board.getSquare(0);
		s0.overlayAlpha = 80;
		s0.scaleX = 2f;
		// The moving floater of square 0 is drawn after the static pieces, with its 2x horizontal
		// scale set just before it and its alpha-80 overlay after it.
		board.setBeingAnimated_SquareID(0);
		Rec c = new Rec(board.mBitmapArray, null);
		board.draw(c);
		assertEquals(List.of("1@75,0:255", "0@225,0:255", "scale 2.0,1.0", "0@75,0:255", "2@75,0:80"), c.log);
		c.log.clear();
		// Clipping to square 1 drops square 0's base and overlay, but its moving floater is still
		// drawn.
		c.clipRect(225, 0, 375, 150);
		board.draw(c);
		assertEquals(List.of("0@225,0:255", "scale 2.0,1.0", "0@75,0:255"), c.log);
	}

	@Test
	public void touchSelectionFollowsTheRules()
	{
		board.layout(0, 0, 600, 300);
		board.calls.clear();
		board.loadFloaterImage(0, D1, (short)7, ARGB);
		board.loadFloaterImage(4, D1, (short)7, ARGB);
		board.loadFloaterImage(1, D2, (short)8, ARGB);
		board.mTouchBooleanOnConsume = false;
		assertFalse(touch(board, DOWN, 400, 50));
		board.legal = false;
		touch(board, DOWN, 300, 50);
		assertEquals(-1, board.mHighlightedID);
		assertFalse(board.getSquare(1).beingAnimated);
		// Once mKeepSelectionAfterPointerPress is set, square 1 is highlighted even though legal
		// is still false.
		board.mKeepSelectionAfterPointerPress = true;
		touch(board, DOWN, 300, 50);
		assertEquals(1, board.mHighlightedID);

		board.legal = true;
		// Type-based movement highlights the type, 7, and sets both type-7 squares moving, while
		// square 1 (type 8) stays still.
		board.mFloaterTypeBasedMovement = true;
		touch(board, DOWN, 100, 50);
		assertEquals(7, board.mHighlightedID);
		assertTrue(board.getSquare(0).beingAnimated && board.getSquare(4).beingAnimated);
		assertFalse(board.getSquare(1).beingAnimated);
		// The two-finger move reports a single drag, lifting pointer index 1 ends it with a drop,
		// and the later one-finger MOVE reports nothing.
		board.dispatchTouchEvent(twoFingers(MOVE, 120, 60));
		board.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 70));
		touch(board, MOVE, 140, 80);
		assertEquals(List.of("drag 120,60", "drop 500,250"), board.calls);

		board.setViewAccessMode(MODE_LOCKED);
		assertFalse(touch(board, DOWN, 300, 50));
		board.setViewAccessMode(MODE_GAMEPLAY);
		board.over = true;
		assertFalse(touch(board, DOWN, 300, 50));
		assertEquals(7, board.mHighlightedID);
	}

	@Test
	public void timedAlphaRepeatsBackAndScaleLeavesTheEndToTheTopLevel()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		board.calls.clear();
		GridSquareBase s = board.getSquare(0);
		board.setBeingAnimated_SquareID(0);
		// Each step is 255 / 4 = 63 in integer maths, so after one step of 20 ms the alpha reads
		// 255 - 63 = 192. The single repeat runs the value back up: it is 63 at 100 ms and 255 at
		// 160 ms, and the message comes one step later.
		board.setupAnimation_Alpha(255, 0, ANIMATION_FRAME_FLOATER, 4, 1, 20, false);
		assertEquals(255, s.floaterAlpha);
		idle(20);
		assertEquals(192, s.floaterAlpha);
		idle(80);
		assertEquals(63, s.floaterAlpha);
		idle(60);
		assertEquals(255, s.floaterAlpha);
		assertTrue(got.isEmpty());
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_ALPHA), got);

		// With mTopLevelDealsWithEndAnimation set, the end of the animation still sends its
		// message and calls gameSpecificMakeMove. It skips postAnimationRefreshBoardState and
		// leaves the mode at animating.
		board.mTopLevelDealsWithEndAnimation = true;
		board.setupAnimation_Scale(1f, 1f, 2f, 3f, 4, 20, false);
		idle(40);
		assertEquals(1.5f, s.scaleX, 0.001f);
		assertEquals(2f, s.scaleY, 0.001f);
		idle(60);
		assertEquals(3f, s.scaleY, 0.001f);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_ALPHA, MESSAGE_ANIMATION_COMPLETE_SCALE), got);
		assertEquals(MODE_ANIMATING, board.viewAccessMode);
		assertEquals(List.of("move", "post", "move"), board.calls);
	}

	@Test
	public void multiMovesAndDropReportTheirType()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		GridSquareBase s0 = board.getSquare(0), s1 = board.getSquare(1), s3 = board.getSquare(3);
		board.setBeingAnimated_FromTo(0, 1);
		board.setBeingAnimated_FromTo(3, 4);
		board.setFrameAnimOffset_SquareID(3, 50);
		board.setupAnimation_Multi_Offset(4, 20);
		// Square 0 has covered its 150 px by 80 ms, while square 3, given offset 50, trails at 75
		// px and finishes at 120 ms.
		idle(80);
		assertEquals(150, s0.floaterShiftX);
		assertEquals(75, s3.floaterShiftX);
		idle(40);
		assertEquals(150, s3.floaterShiftX);
		assertTrue(got.isEmpty());
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET), got);

		board.clearBeingAnimated();
		// Reversed, the move shows on square 1: its floater starts shifted toward square 0, reads
		// -75 after one of 2 steps and ends at 0.
		board.setBeingAnimated_FromTo_Reverse(0, 1);
		board.setupAnimation_Multi_Shift(2, 20);
		idle(20);
		assertEquals(-75, s1.floaterShiftX);
		idle(40);
		assertEquals(0, s1.floaterShiftX);
		assertEquals(MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT, (int)got.get(1));

		board.clearBeingAnimated();
		// The drop covers 150 px straight down at an uneven rate: 16 px after 40 ms and the full
		// 150 px by 140 ms.
		board.setupAnimation_Drop_Auto(0, 3, 2f, 20);
		idle(40);
		assertEquals(16, s0.floaterShiftY);
		assertEquals(0, s0.floaterShiftX);
		idle(100);
		assertEquals(150, s0.floaterShiftY);
		assertEquals(2, got.size());
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET, MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT,
			MESSAGE_ANIMATION_COMPLETE_MOVE_DROP), got);
	}

	@Test
	public void framesThenPassiveAnimations()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		board.calls.clear();
		GridSquareBase s = board.getSquare(2);
		board.setBeingAnimated_SquareID(2);
		s.floaterTypeID = 3;
		board.setupAnimation_Frame(new int[] {D1, D2, D3}, 1, ANIMATION_FRAME_FLOATER, 0, 20, false);
		assertEquals(3, s.floaterTypeID);
		board.setupAnimation_Frame(new int[] {D1, D2, D3}, 1, ANIMATION_FRAME_BASE, 0, 20, false);
		assertEquals(0, s.baseImageID);
		idle(40);
		assertEquals(2, s.baseImageID);
		idle(20);
		assertTrue(got.isEmpty());
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_FRAME), got);

		board.loadFloaterImage(0, D1, (short)7, ARGB);
		board.setupAnimation_Alpha(0, 200, ANIMATION_FRAME_EXTRA, 2, -1, 20, true);
		assertEquals(MODE_GAMEPLAY, board.viewAccessMode);
		idle(1000);
		int alpha = s.extraAlpha;
		idle(20);
		assertNotEquals(alpha, s.extraAlpha);
		// A press is accepted while a passive animation runs, and it freezes square 2's extra
		// alpha.
		assertTrue(touch(board, DOWN, 100, 50));
		assertEquals(0, board.mHighlightedID);
		alpha = s.extraAlpha;
		idle(100);
		assertEquals(alpha, s.extraAlpha);

		// With mAutoRefreshAfterPassiveAnim set, the ended passive animation calls
		// refreshBoardState and sends no message.
		board.mAutoRefreshAfterPassiveAnim = true;
		board.setBeingAnimated_SquareID(2);
		board.setupAnimation_Alpha(0, 200, ANIMATION_FRAME_EXTRA, 2, 0, 20, true);
		idle(100);
		assertEquals(200, s.extraAlpha);
		assertEquals(1, got.size());
		assertEquals(List.of("move", "post", "refresh"), board.calls);
	}
}
