/*
 * Builds Board, a two-row, three-column GridBaseView2, and lays it out mostly at 600x300. It then
 * reads square fields to check placement, cache slots, drawing order on a recording canvas, and
 * how touches become selection and drag hooks. Animations are stepped on the main looper until
 * they post completion codes to the BoardTestBase handler. Board logs each hook it overrides, so
 * tests can assert the order in which the view calls them.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.*;
import static uk.co.zalnovik.fireballUI.GridBaseView2.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.view.MotionEvent;

/** F2: GridBaseView2 grid layout, bitmap cache, layered drawing, touch selection and drag, animations and their messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridBaseView2Test extends BoardTestBase
{
	static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;

	/** The caller's board: two rows of three squares, ids 0 to 4 and one unnumbered (-1), logging its hooks. */
	static class Board extends GridBaseView2
	{
		final List<String> calls = new ArrayList<>();
		/**
		 * over feeds isGameOver and legal feeds gameSpecificIsLegalDragTarget, so tests can switch
		 * the touch rules.
		 */
		boolean over, legal = true;

		Board()
		{
			super(RuntimeEnvironment.getApplication(), null);
			short[][] e = {{1, 1, 1}, {1, 1, 1}};
			// The ids index importantSquares, and -1 leaves row 1, column 2 unnumbered.
			defineGrid(new short[][] {{0, 1, 2}, {3, 4, -1}}, e, e);
			mViewInitialised = true;
		}

		/**
		 * Three cache slots, so a fourth distinct drawable finds no room.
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
		// Squares are 150 px, the row height, and three of them span 450 of the 600 px, so the
		// grid is centred from x 75; square 4, at row 1, column 1, sits at 225,150.
		board.layout(0, 0, 600, 300);
		GridSquareBase s4 = board.getSquare(4);
		assertEquals(225, s4.posX);
		assertEquals(150, s4.posY);
		assertEquals(150, s4.sizeX);
		assertEquals(150, s4.extraSizeY);
		assertEquals(75, board.getSquare(0).posX);
		board.loadFloaterImage(4, D1, (short)9, ARGB);
		// 300,225 lies inside square 4, which becomes highlighted and animated; the move and up
		// events that follow reach the drag and drop hooks with their raw coordinates.
		assertTrue(touch(board, DOWN, 300, 225));
		assertEquals(4, board.mHighlightedID);
		assertTrue(s4.beingAnimated);
		touch(board, MOVE, 310, 230);
		touch(board, UP, 320, 240);

		// Square 4 travels to square 0, an offset of -150,-150, and rotates from 0 to 90 degrees
		// over 4 frames of 20 ms. It is half way at 40 ms and done at 100 ms, when it posts the
		// move code and returns to gameplay mode.
		board.setupAnimation_Auto(4, 0, 0f, 90f, 4, 20);
		idle(40);
		assertEquals(-75, s4.floaterShiftX);
		assertEquals(45f, s4.floaterRotation, 0f);
		idle(60);
		assertEquals(-150, s4.floaterShiftX);
		assertEquals(-150, s4.floaterShiftY);
		assertEquals(90f, s4.floaterRotation, 0f);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_MOVE), got);
		assertEquals(MODE_GAMEPLAY, board.viewAccessMode);
		// The size and refresh entries come from the layout, before any touch.
		assertEquals(List.of("size 600x300", "refresh", "drag 310,230", "drop 320,240", "move", "post"), board.calls);
	}

	@Test
	public void rotatedGridAndOnlyNumberedSquaresAreImportant()
	{
		board.mRotate90Degrees = true;
		// Rotated, the squares are 100 px and each row becomes a column: row 0 at x 300, row 1 at
		// x 200, with columns stepping down in y.
		board.refreshGridPositions(600, 300);
		int[][] rotated = {{300, 0}, {300, 100}, {300, 200}, {200, 0}, {200, 100}};
		for (int id = 0; id < 5; id++)
		{
			assertSame(board.getSquare(id), board.importantSquares[id]);
			assertEquals(rotated[id][0], board.getSquare(id).posX);
			assertEquals(rotated[id][1], board.getSquare(id).posY);
		}
		// Only the five numbered squares enter importantSquares.
		assertEquals(5, board.importantSquares.length);
		GridSquareBase unnumbered = board.getSquareFromGridPos(2, 1);
		assertEquals(200, unnumbered.posY);
		// 230,220 lies 30 px right of and 20 px below the unnumbered square's 200,200 corner,
		// which is 30 and 20 percent of its 100 px side.
		assertSame(unnumbered, board.getSquareFromPointer((short)230, (short)220));
		assertEquals(30, board.m_selectionPctX);
		assertEquals(20, board.m_selectionPctY);
		// There is no third row, so grid position 0,2 gives null.
		assertNull(board.getSquareFromGridPos(0, 2));
		board.refreshGridPositions(300, -1);
		assertEquals(200, unnumbered.posX);
	}

	@Test
	public void bitmapCacheSizesByPurposeUpToItsLimit()
	{
		board.layout(0, 0, 600, 300);
		GridSquareBase s0 = board.getSquare(0), s1 = board.getSquare(1);
		// An extra image's bitmap is sized from extraSizeX, here 40, while a floater's bitmap
		// takes the 150 px square size and the requested config.
		s0.extraSizeX = 40;
		s0.extraSizeY = 30;
		board.loadExtraImage(0, D1, ARGB);
		assertEquals(0, s0.extraImageID);
		assertEquals(40, board.mBitmapArray[0].getWidth());
		assertSame(s1, board.loadFloaterImage(1, D2, (short)3, Bitmap.Config.RGB_565));
		assertEquals(Bitmap.Config.RGB_565, board.mBitmapArray[1].getConfig());
		assertEquals(150, board.mBitmapArray[1].getHeight());
		// D1 is already cached, so square 2's base image reuses index 0, and D3 then takes the
		// third and last slot.
		board.loadBaseImage(2, D1);
		assertEquals(0, board.getSquare(2).baseImageID);
		board.loadHighlightImage(3, D3);
		assertEquals(2, board.getSquare(3).highlightImageID);
		// With all three slots used, a new drawable is refused: null is returned and the floater
		// stays -1.
		assertNull(board.loadFloaterImage(4, D4, (short)1, ARGB));
		assertEquals(-1, board.getSquare(4).floaterImageID);
		// A resource of -1 clears both the floater image and the floater type, yet still returns
		// the square.
		assertSame(s1, board.loadFloaterImage(1, -1, (short)3, ARGB));
		assertEquals(-1, s1.floaterImageID);
		assertEquals(-1, s1.floaterTypeID);

		Bitmap first = board.mBitmapArray[0];
		// The new size recycles the bitmap at slot 0, and a later request for D1 at 20 by 30 gets
		// slot 0 again at the new width.
		board.layout(0, 0, 300, 600);
		assertTrue(first.isRecycled());
		assertEquals(-1, board.getBitmapIndex(99, D1, ARGB, false));
		assertEquals(0, board.getBitmapIndex(20, 30, D1));
		assertEquals(20, board.mBitmapArray[0].getWidth());
	}

	@Test
	public void drawsImportantSquaresInLayers()
	{
		board.layout(0, 0, 600, 300);
		// Bitmap indexes in the expected log are D1 as 0, D2 as 1 (shared by both floaters) and D3
		// as 2.
		board.setGridFloatImages(new short[][] {{-1, -1, -1}, {-1, -1, 0}});
		board.loadBackgroundImage(D4);
		board.loadBaseImage(0, D1);
		board.loadFloaterImage(2, D2, (short)2, ARGB);
		board.loadFloaterImage(1, D2, (short)1, ARGB);
		board.loadExtraImage(1, D3, ARGB);
		GridSquareBase s1 = board.getSquare(1);
		s1.extraShiftX = 5;
		s1.extraShiftY = 6;
		s1.extraAlpha = 50;
		s1.floaterRotation_Fixed = 30f;
		board.setBeingAnimated_SquareID(2);
		board.setDragShift(0, 10, 60f, true);
		Rec c = new Rec(board.mBitmapArray, board.mBitmapBackground);
		board.draw(c);
		// The layers trace in order: background at the grid origin, then base images, then still
		// floaters with their fixed rotation, then extras offset by their shift at their alpha.
		// The animated square 2 comes last, moved by the 0,10 drag shift and rotated 60.
		assertEquals(List.of("bg@75,0:255", "0@75,0:255", "rotate 30", "1@225,0:255", "2@230,6:50", "rotate 60", "1@375,10:255"), c.log);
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
		// With mTouchBooleanOnConsume false, a down at 400,50 returns false while the following
		// move returns true.
		assertFalse(touch(board, DOWN, 400, 50));
		assertTrue(touch(board, MOVE, 410, 50));
		board.legal = false;
		// An illegal target leaves nothing selected unless mKeepSelectionAfterPointerPress is set,
		// in which case square 1 is highlighted anyway.
		touch(board, DOWN, 300, 50);
		assertEquals(-1, board.mHighlightedID);
		assertFalse(board.getSquare(1).beingAnimated);
		board.mKeepSelectionAfterPointerPress = true;
		touch(board, DOWN, 300, 50);
		assertEquals(1, board.mHighlightedID);

		board.legal = true;
		board.mFloaterTypeBasedMovement = true;
		// Type-based movement highlights the floater type, 7, and animates each square holding it:
		// squares 0 and 4, but not square 1, which holds type 8.
		touch(board, DOWN, 100, 50);
		assertEquals(7, board.mHighlightedID);
		assertTrue(board.getSquare(0).beingAnimated && board.getSquare(4).beingAnimated);
		assertFalse(board.getSquare(1).beingAnimated);
		// The drag follows pointer id 0 even at index 1, so it reports 120,60. When that pointer
		// lifts, the drop reports the index 0 pointer at 500,250, and the later single-finger move
		// adds nothing.
		board.dispatchTouchEvent(twoFingers(MOVE, 120, 60));
		board.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 70));
		touch(board, MOVE, 140, 80);
		assertEquals(List.of("drag 120,60", "drop 500,250"), board.calls);

		// Animating mode and game over both reject a down without changing the highlight.
		board.setViewAccessMode(MODE_ANIMATING);
		assertFalse(touch(board, DOWN, 300, 50));
		board.setViewAccessMode(MODE_GAMEPLAY);
		board.over = true;
		assertFalse(touch(board, DOWN, 300, 50));
		assertEquals(7, board.mHighlightedID);
	}

	@Test
	public void multiMoveAndDropReportTheirType()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		GridSquareBase s0 = board.getSquare(0), s3 = board.getSquare(3);
		// Square 0 heads to square 2, 300 px right, and square 3 heads to 375,0, 300 px right and
		// 150 px up from 75,150. Four 20 ms frames put both half way at 40 ms and done at 100 ms,
		// with a single MULTI code.
		board.setBeingAnimated_FromTo(0, 2);
		board.setBeingAnimated_FromToXY(3, 375, 0);
		board.setupAnimation_Multi(4, 20);
		idle(40);
		assertEquals(150, s0.floaterShiftX);
		assertEquals(-75, s3.floaterShiftY);
		idle(60);
		assertEquals(300, s0.floaterShiftX);
		assertEquals(0, s0.floaterShiftY);
		assertEquals(300, s3.floaterShiftX);
		assertEquals(-150, s3.floaterShiftY);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI), got);

		board.clearBeingAnimated();
		// The drop from square 0 to square 3 covers 150 px down: 100 px by 40 ms and all of it by
		// 60 ms, with its code one frame later at 80 ms.
		board.setupAnimation_Drop_Auto(0, 3, 5f, 20);
		idle(40);
		assertEquals(100, s0.floaterShiftY);
		assertEquals(0, s0.floaterShiftX);
		idle(20);
		assertEquals(150, s0.floaterShiftY);
		assertEquals(1, got.size());
		idle(20);
		assertEquals(MESSAGE_ANIMATION_COMPLETE_MOVE_DROP, (int)got.get(1));
	}

	@Test
	public void alphaFramesAndPassiveAnimations()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		board.calls.clear();
		GridSquareBase s = board.getSquare(0);
		board.setBeingAnimated_SquareID(0);
		// The base alpha reads 192 at 120 ms and 0 at 180 ms, and the alpha code posts one 20 ms
		// frame later.
		board.setupAnimation_Alpha(0, 255, ANIMATION_FRAME_BASE, 4, 1, 20, false);
		idle(120);
		assertEquals(192, s.baseAlpha);
		idle(60);
		assertEquals(0, s.baseAlpha);
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_ALPHA), got);

		s.floaterTypeID = 5;
		// Frame 0 is applied at once and floaterTypeID is left alone; frame 1 shows at 40 ms, and
		// the frame code follows one frame later.
		board.setupAnimation_Frame(new int[] {D1, D2}, 1, ANIMATION_FRAME_FLOATER, 0, 20, false);
		assertEquals(0, s.floaterImageID);
		assertEquals(5, s.floaterTypeID);
		idle(40);
		assertEquals(1, s.floaterImageID);
		assertEquals(1, got.size());
		idle(20);
		assertEquals(MESSAGE_ANIMATION_COMPLETE_FRAME, (int)got.get(1));

		board.mAutoRefreshAfterPassiveAnim = true;
		// With the last argument true the animation is passive: the mode stays gameplay and no
		// code is posted. Because mAutoRefreshAfterPassiveAnim is set, it ends with a refresh
		// instead of the move and post pair that each earlier animation added.
		board.setupAnimation_Alpha(0, 100, ANIMATION_FRAME_EXTRA, 2, 0, 20, true);
		assertEquals(MODE_GAMEPLAY, board.viewAccessMode);
		idle(60);
		assertEquals(100, s.extraAlpha);
		assertEquals(2, got.size());
		assertEquals(List.of("move", "post", "move", "post", "refresh"), board.calls);
	}
}
