/*
 * Drives GridBaseView through Board, a subclass with ids 0 to 5 whose hooks append to calls. Each
 * test lays the grid out, loads images into the three-slot cache, and sends touches or animations.
 * It then checks square fields, draw order through the Rec log, messages in got, and the view
 * access mode. The tests cover more paths than GridBaseView3Test: background placement, shared
 * cache slots, clearing an image with -1, follow-on animations, and cleanup.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.*;
import static uk.co.zalnovik.fireballUI.GridBaseView.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.view.MotionEvent;

/** F1: GridBaseView grid layout, bitmap cache, layered drawing, touch selection and drag, animations and their messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridBaseViewTest extends BoardTestBase
{
	/** The caller's board: two rows of three squares, ids 0 to 5, logging the hooks it is called through. */
	static class Board extends GridBaseView
	{
		final List<String> calls = new ArrayList<>();
		boolean over, legal = true;
		/**
		 * While positive, this counter makes gameSpecificGetNextAnimation return true and count
		 * down, so a value of 1 allows exactly one follow-on animation.
		 */
		int nextAnimations;

		Board()
		{
			super(RuntimeEnvironment.getApplication(), null);
			short[][] e = {{1, 1, 1}, {1, 1, 1}};
			defineGrid(new short[][] {{0, 1, 2}, {3, 4, 5}}, e, e);
			mViewInitialised = true;
		}

		@Override public int getMaxBitmaps() { return 3; }
		@Override public void refreshBoardState(boolean a) { calls.add("refresh"); }
		@Override public void postAnimationRefreshBoardState(boolean a) { calls.add("post"); }
		@Override public void onSizeChangedSpecific(int w, int h) { calls.add("size " + w + "x" + h); }
		@Override public boolean gameSpecificMakeMove(boolean a) { calls.add("move"); return true; }
		@Override public boolean gameSpecificIsLegalDragTarget(int id) { return legal; }
		@Override public int gameSpecificDragFunction(short x, short y) { calls.add("drag " + x + "," + y); return 0; }
		@Override public int gameSpecificFinishDrag(short x, short y) { calls.add("drop " + x + "," + y); return 0; }
		@Override public boolean gameSpecificGetNextAnimation() { return nextAnimations-- > 0; }
		@Override public boolean isGameOver() { return over; }
	}

	final Board board = new Board();

	@Test
	public void boardLaysOutSelectsDragsAndAnimatesAMove()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		GridSquareBase s4 = board.getSquare(4);
		assertEquals(225, s4.posX);
		assertEquals(150, s4.posY);
		assertEquals(150, s4.sizeX);
		assertEquals(150, s4.sizeY);
		assertEquals(75, board.getSquare(0).posX);
		board.loadFloaterImage(4, D1, (short)9);
		assertTrue(touch(board, DOWN, 300, 225));
		assertEquals(4, board.mHighlightedID);
		assertTrue(s4.beingAnimated);
		touch(board, MOVE, 310, 230);
		touch(board, UP, 320, 240);

		// The mode becomes animating as soon as the animation is set up. The floater reaches -150,
		// -150 after 80 ms, and after the message the mode is back in gameplay.
		board.setupAnimation_Auto(4, 0, 4, 20);
		assertEquals(MODE_ANIMATING, board.getViewAccessMode());
		idle(40);
		assertEquals(-75, s4.floaterShiftX);
		idle(60);
		assertEquals(-150, s4.floaterShiftX);
		assertEquals(-150, s4.floaterShiftY);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_MOVE), got);
		assertEquals(MODE_GAMEPLAY, board.getViewAccessMode());
		assertEquals(List.of("size 600x300", "refresh", "drag 310,230", "drop 320,240", "move", "post"), board.calls);

		// No square 99 exists, so no animation starts and the mode stays in gameplay.
		board.setupAnimation_Auto(4, 99, 4, 20);
		assertEquals(MODE_GAMEPLAY, board.getViewAccessMode());
	}

	@Test
	public void gridFitsTheViewCentredAndRotated()
	{
		// 300 px of width over three columns gives 100 px squares, and the 200 px-tall grid is
		// centred at y (600 - 200) / 2 = 200.
		board.layout(0, 0, 300, 600);
		int[][] at = {{0, 200}, {100, 200}, {200, 200}, {0, 300}, {100, 300}, {200, 300}};
		for (int id = 0; id < 6; id++)
		{
			assertEquals(at[id][0], board.getSquare(id).posX);
			assertEquals(at[id][1], board.getSquare(id).posY);
			assertEquals(100, board.getSquare(id).sizeY);
		}
		// Square 5 spans x 200 to 300 and y 300 to 400, so (299, 350) is 99 and 50 percent across
		// it.
		assertSame(board.getSquare(5), board.getSquareFromPointer((short)299, (short)350));
		assertEquals(99, board.m_selectionPctX);
		assertEquals(50, board.m_selectionPctY);
		// A point just above the grid finds no square and resets the percent to 0.
		assertNull(board.getSquareFromPointer((short)150, (short)199));
		assertEquals(0, board.m_selectionPctX);
		assertSame(board.getSquare(3), board.getSquareFromGridPos(0, 1));
		assertNull(board.getSquareFromGridPos(3, 0));
		assertNull(board.getSquareFromGridPos(0, -1));

		board.mRotate90Degrees = true;
		// Rotated, the grid is 200 px wide and centred at x 200, with ids 0 to 2 in the right
		// column at x 300.
		board.refreshGridPositions(600, 300);
		int[][] rotated = {{300, 0}, {300, 100}, {300, 200}, {200, 0}, {200, 100}, {200, 200}};
		for (int id = 0; id < 6; id++)
		{
			assertEquals(rotated[id][0], board.getSquare(id).posX);
			assertEquals(rotated[id][1], board.getSquare(id).posY);
		}
		board.loadBackgroundImage(D4);
		Rec c = new Rec(board.mBitmapArray, board.mBitmapBackground);
		board.draw(c);
		// The background is drawn at the grid's left edge.
		assertEquals(List.of("bg@200,0:255"), c.log);
		board.refreshGridPositions(0, 300);
		assertEquals(200, board.getSquare(5).posX);
	}

	@Test
	public void bitmapCacheSharesDrawablesUpToItsLimit()
	{
		board.layout(0, 0, 600, 300);
		GridSquareBase s0 = board.getSquare(0), s1 = board.getSquare(1);
		// The floater load of D1 reuses slot 0, which the base load already took, so highlight and
		// extra take slots 1 and 2, and D4 finds no room.
		board.loadBaseImage(0, D1);
		board.loadFloaterImage(1, D1, (short)5);
		board.loadHighlightImage(2, D2);
		board.loadExtraImage(3, D3);
		board.loadBaseImage(4, D4);
		assertEquals(0, s0.baseImageID);
		assertEquals(0, s1.floaterImageID);
		assertEquals(5, s1.floaterTypeID);
		assertEquals(1, board.getSquare(2).highlightImageID);
		assertEquals(2, board.getSquare(3).extraImageID);
		assertEquals(-1, board.getSquare(4).baseImageID);
		// A lookup for a new image fails when the cache is full, while one for a cached image
		// returns its slot.
		assertEquals(-1, board.getBitmapIndex(5, D4));
		assertEquals(2, board.getBitmapIndex(5, D3));
		Bitmap first = board.mBitmapArray[0];
		assertEquals(150, first.getWidth());
		// Loading -1 clears the image id, and for floaters it clears the type too.
		board.loadBaseImage(0, -1);
		board.loadFloaterImage(1, -1, (short)5);
		assertEquals(-1, s0.baseImageID);
		assertEquals(-1, s1.floaterImageID);
		assertEquals(-1, s1.floaterTypeID);

		board.layout(0, 0, 300, 600);
		assertTrue(first.isRecycled());
		assertEquals(-1, board.getBitmapIndex(99, D1));
		assertEquals(0, board.getBitmapIndex(20, 30, D1));
		assertEquals(30, board.mBitmapArray[0].getHeight());
		// After the relayout, D1 sits in slot 0 at 20 x 30 and the lookup returns that slot.
		assertEquals(0, board.getBitmapIndex(1, D1));
		board.loadBackgroundImage(D4);
		Bitmap bg = board.mBitmapBackground;
		// The background is sized to the 300 x 200 grid, and a later background load keeps this
		// bitmap.
		assertEquals(300, bg.getWidth());
		assertEquals(200, bg.getHeight());
		board.loadBackgroundImage(D3);
		assertSame(bg, board.mBitmapBackground);
	}

	@Test
	public void drawsBackgroundBaseStaticThenMovingFloaters()
	{
		board.layout(0, 0, 600, 300);
		board.loadBackgroundImage(D4);
		board.loadFloaterImage(0, D3, (short)2);
		board.loadBaseImage(1, D1);
		board.loadFloaterImage(1, D2, (short)1);
		board.getSquare(1).floaterAlpha = 100;
		board.setBeingAnimated_SquareID(0);
		board.setDragShift(10, 0);
		Rec c = new Rec(board.mBitmapArray, board.mBitmapBackground);
		board.draw(c);
		// The background is drawn first, then square 1's base and its alpha-100 floater. Square
		// 0's moving floater comes last, offset by the 10 px drag shift.
		assertEquals(List.of("bg@75,0:255", "1@225,0:255", "2@225,0:100", "0@85,0:255"), c.log);
		c.log.clear();
		// Clipped to square 0, square 1 is skipped.
		c.clipRect(75, 0, 225, 150);
		board.draw(c);
		assertEquals(List.of("bg@75,0:255", "0@85,0:255"), c.log);
	}

	@Test
	public void touchSelectionFollowsTheRules()
	{
		board.layout(0, 0, 600, 300);
		board.calls.clear();
		board.loadFloaterImage(0, D1, (short)7);
		board.loadFloaterImage(5, D1, (short)7);
		board.loadFloaterImage(1, D2, (short)8);
		board.mTouchBooleanOnConsume = false;
		assertFalse(touch(board, DOWN, 400, 50));
		assertEquals(-1, board.mHighlightedID);
		touch(board, MOVE, 410, 50);
		board.legal = false;
		// Unlike the press on an empty square, a press on an illegal target returns true but
		// highlights nothing.
		assertTrue(touch(board, DOWN, 300, 50));
		assertEquals(-1, board.mHighlightedID);
		assertFalse(board.getSquare(1).beingAnimated);
		touch(board, MOVE, 310, 50);
		board.mKeepSelectionAfterPointerPress = true;
		touch(board, DOWN, 300, 50);
		assertEquals(1, board.mHighlightedID);

		board.legal = true;
		board.mFloaterTypeBasedMovement = true;
		touch(board, DOWN, 100, 50);
		assertEquals(7, board.mHighlightedID);
		assertTrue(board.getSquare(0).beingAnimated && board.getSquare(5).beingAnimated);
		assertFalse(board.getSquare(1).beingAnimated);
		board.dispatchTouchEvent(twoFingers(MOVE, 120, 60));
		board.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 70));
		touch(board, MOVE, 140, 80);
		assertEquals(List.of("drag 120,60", "drop 500,250"), board.calls);

		// In locked mode and after game over, presses and selectPieceFromPointer fail. Only the
		// drag and drop were ever called.
		board.setViewAccessMode(MODE_LOCKED);
		assertFalse(touch(board, DOWN, 400, 200));
		assertEquals(7, board.mHighlightedID);
		board.setViewAccessMode(MODE_GAMEPLAY);
		board.over = true;
		assertFalse(touch(board, DOWN, 400, 200));
		assertFalse(board.selectPieceFromPointer((short)400, (short)200));
		assertEquals(7, board.mHighlightedID);
		assertEquals(2, board.calls.size());
	}

	@Test
	public void alphaAnimationRunsBackOnRepeatThenReports()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		GridSquareBase s = board.getSquare(0);
		board.setBeingAnimated_SquareID(0);
		board.setupAnimation_Alpha(0, 255, ANIMATION_FRAME_FLOATER, 4, 1, 20, false);
		assertEquals(0, s.floaterAlpha);
		idle(80);
		assertEquals(255, s.floaterAlpha);
		idle(40);
		// The forward run reaches 255 by 80 ms. On the way back the value reads 192 at 120 ms and
		// 0 at 180 ms, and the message comes at 200 ms.
		assertEquals(192, s.floaterAlpha);
		idle(60);
		assertEquals(0, s.floaterAlpha);
		assertTrue(got.isEmpty());
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_ALPHA), got);

		board.nextAnimations = 1;
		// This time gameSpecificGetNextAnimation returns true at the end, so no message is sent,
		// postAnimationRefreshBoardState is not called and the mode stays animating.
		board.setupAnimation_Alpha(255, 0, ANIMATION_FRAME_EXTRA, 2, 0, 20, false);
		idle(100);
		assertEquals(0, s.extraAlpha);
		assertEquals(1, got.size());
		assertEquals(MODE_ANIMATING, board.getViewAccessMode());
		assertEquals(List.of("size 600x300", "refresh", "move", "post", "move"), board.calls);
	}

	@Test
	public void frameAndDropAnimationsReportTheirType()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		GridSquareBase s0 = board.getSquare(0), s1 = board.getSquare(1);
		board.setBeingAnimated_SquareID(0);
		board.setBeingAnimated_SquareID(1);
		board.setFrameAnimOffset_SquareID(1, -1);
		s0.floaterTypeID = 4;
		board.setupAnimation_Frame(new int[] {D1, D2, D3}, 1, ANIMATION_FRAME_FLOATER, 0, 20, false);
		assertEquals(4, s0.floaterTypeID);
		board.setupAnimation_Frame(new int[] {D1, D2, D3}, 1, ANIMATION_FRAME_BASE, 0, 20, false);
		assertEquals(0, s0.baseImageID);
		assertEquals(-1, s1.baseImageID);
		idle(20);
		// Square 1, with offset -1, starts at -1 and runs one frame behind square 0 until both
		// reach frame 2.
		assertEquals(1, s0.baseImageID);
		assertEquals(0, s1.baseImageID);
		idle(40);
		assertEquals(2, s0.baseImageID);
		assertEquals(2, s1.baseImageID);
		assertTrue(got.isEmpty());
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_FRAME), got);

		board.setFrameAnimOffset_SquareID(1, 1);
		board.setupAnimation_Drop(0, 0, 0, 36, 2f, 20);
		idle(60);
		assertEquals(36, s0.floaterShiftY);
		// With offset 1, square 1 trails square 0 by one 20 ms step.
		assertEquals(16, s1.floaterShiftY);
		idle(20);
		assertEquals(36, s1.floaterShiftY);
		assertEquals(1, got.size());
		idle(20);
		assertEquals(List.of(MESSAGE_ANIMATION_COMPLETE_FRAME, MESSAGE_ANIMATION_COMPLETE_MOVE_DROP), got);
	}

	@Test
	public void passiveAnimationsKeepInputAndSendNothing()
	{
		board.InitGridBaseView(handler);
		board.layout(0, 0, 600, 300);
		board.calls.clear();
		GridSquareBase s = board.getSquare(2);
		board.loadFloaterImage(0, D1, (short)7);
		board.setBeingAnimated_SquareID(2);
		board.setupAnimation_Alpha(0, 200, ANIMATION_FRAME_BASE, 2, -1, 20, true);
		assertEquals(MODE_GAMEPLAY, board.getViewAccessMode());
		idle(1000);
		int alpha = s.baseAlpha;
		idle(40);
		assertNotEquals(alpha, s.baseAlpha);
		// A press is accepted while the passive animation runs, and the press freezes the alpha.
		assertTrue(touch(board, DOWN, 100, 50));
		assertEquals(0, board.mHighlightedID);
		alpha = s.baseAlpha;
		idle(100);
		assertEquals(alpha, s.baseAlpha);

		board.mAutoRefreshAfterPassiveAnim = true;
		board.setBeingAnimated_SquareID(2);
		board.setupAnimation_Alpha(0, 200, ANIMATION_FRAME_BASE, 2, 0, 20, true);
		idle(100);
		assertEquals(200, s.baseAlpha);
		// Passive animations here send no message, and the auto refresh adds only
		// refreshBoardState.
		assertEquals(List.of("refresh"), board.calls);
		assertTrue(got.isEmpty());

		board.cleanUpGridBaseView();
		board.setBeingAnimated_SquareID(2);
		board.setupAnimation(0, 0, 10, 10, 2, 20);
		idle(100);
		// After cleanUpGridBaseView, the new animation moves nothing and the cache is empty.
		assertEquals(0, s.floaterShiftX);
		assertEquals(0, board.mBitmapCount);
	}
}
