package uk.co.zalnovik.sudokufree;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.zalnovik.fireballUI.GridBaseView;

/**
 * The Sudoku board: a 9x9 grid of cells, each drawn with the cell image. The board holds no
 * Sudoku rules, so it makes no moves, starts no drags and never ends a game. Touch input gets
 * through only in play mode.
 */
public class SudokuGridView extends GridBaseView
{
	public final static int GRID_SIZE = 9;
	
	// The board is in preview mode (locked) or play mode.
	protected boolean mInPreviewMode = false;
	
	public SudokuGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Every cell is one estate unit wide and high, with ids 0 to 80 row by row.
		short ids[][] = new short[GRID_SIZE][GRID_SIZE];
		short estates[][] = new short[GRID_SIZE][GRID_SIZE];
		for(int y = 0; y < GRID_SIZE; y++)
		{
			for(int x = 0; x < GRID_SIZE; x++)
			{
				// Ids run row by row. For example, x 4, y 2 gives 2 * 9 + 4 = 22, and the last
				// cell is 80.
				ids[y][x] = (short)(y * GRID_SIZE + x);
				estates[y][x] = 1;
			}
		}
		// One estates array is passed for both sizes, so every cell is 1 by 1.
		defineGrid(ids, estates, estates);
		
		mViewInitialised = true;
	}
	
	
	/**
	 * Ends any drag or animation and locks out touch input.
	 */
	public void lockBoard()
	{
		// Drags and animations are cleared first, so none carries on once input is locked.
		clearAllDraggingAndAnimation();
		viewAccessMode = MODE_LOCKED;
	}
	
	/**
	 * Records the mode; input stays locked in preview and is let through in play mode. The board
	 * itself has nothing to animate, so aInstant changes nothing here.
	 */
	public void setInPreviewMode(boolean aToPreview, boolean aInstant)
	{
		mInPreviewMode = aToPreview;
		viewAccessMode = aToPreview ? MODE_LOCKED : MODE_GAMEPLAY;
	}
	
	
	// Every cell shows the same image, so the cache needs one bitmap. This is read by the base
	// class's field initialisers, before this class's own fields are set.
	@Override
	public int getMaxBitmaps()
	{
		return 1;
	}
	
	@Override
	public void onSizeChangedSpecific(int w, int h)
	{
	}
	
	/**
	 * Gives every cell the cell image; the base class has just laid the grid out and cleared the
	 * bitmap cache, so the image is rendered again at the new cell size.
	 */
	@Override
	public void refreshBoardState(boolean includingAnimatingFrames)
	{
		// All cells are one size; a view too small for a pixel per cell has no image to render.
		if((gridDefinition[0][0].sizeX <= 0) || (gridDefinition[0][0].sizeY <= 0))
			return;
		
		for(int y = 0; y < gridDefinition.length; y++)
		{
			for(int x = 0; x < gridDefinition[y].length; x++)
			{
				// Every id gets the same drawable, which fits the one-bitmap cache from
				// getMaxBitmaps.
				loadBaseImage(gridDefinition[y][x].id, R.drawable.sudoku_cell);
			}
		}
	}
	
	@Override
	public void postAnimationRefreshBoardState(boolean includingAnimationRelatedRefreshing)
	{
		// No cell differs after an animation, so a full refresh is enough.
		refreshBoardState(includingAnimationRelatedRefreshing);
	}
	
	
	// No rules: no moves, no drag targets, no next animation and no game end.
	@Override
	public boolean gameSpecificMakeMove(boolean aFromUserInput)
	{
		return false;
	}
	
	@Override
	public boolean gameSpecificIsLegalDragTarget(int tileID)
	{
		return false;
	}
	
	@Override
	public int gameSpecificDragFunction(short x, short y)
	{
		return -1;
	}
	
	@Override
	public int gameSpecificFinishDrag(short x, short y)
	{
		return -1;
	}
	
	@Override
	public boolean gameSpecificGetNextAnimation()
	{
		return false;
	}
	
	@Override
	public boolean isGameOver()
	{
		return false;
	}
}
