/*
 * Draws a grid of squares in layers, turns touches into piece selection and drag calls, and runs
 * timed animations, leaving game rules to subclasses through abstract hooks. defineGrid builds the
 * squares. Once mViewInitialised is true, each size change runs onSizeChangedSpecific, then
 * refreshGridPositions (sizes, positions and an emptied bitmap cache), then refreshBoardState. The
 * load*Image methods fill a bitmap cache shared by all squares and mark squares dirty. The
 * setupAnimation_* methods fill the shared m_animate* fields and set viewAccessMode, and
 * RefreshHandler then calls animationUpdate once per frame until the animation ends.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class GridBaseView extends View {
	public static final int FRAMES_OF_PIECE_ANIM = 15;
	/**
	 * Values for m_animationType are ANIMATION_MOVE, ANIMATION_FRAME, ANIMATION_ALPHA,
	 * ANIMATION_CUSTOM and ANIMATION_MOVE_DROP. The ANIMATION_FRAME_* values are a separate set
	 * held in m_animateFrameType, so equal numbers across the two sets do not clash.
	 */
	public static final int ANIMATION_FRAME = 1;
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_EXTRA = 3;
	public static final int ANIMATION_MAX_FRAMES = 20;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_MOVE_DROP = 4;
	public static final int ANIMATION_MOVE = 0;
	public static final int ANIMATION_CUSTOM = 3;  //game specific
	
	/**
	 * Only MODE_GAMEPLAY lets onTouchEvent act. animationUpdate runs in MODE_ANIMATING, or in
	 * MODE_GAMEPLAY when the animation is passive. Nothing here sets MODE_LOCKED except
	 * setViewAccessMode.
	 */
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;
	

	/**
	 * Indexed [row][column], built by defineGrid and allowed to be ragged. Layout, drawing and the
	 * background anchors read row 0 and column 0, so the grid needs at least one square.
	 */
	protected GridSquareBase gridDefinition[][];

	protected Handler mActivityHandler;
	
	/**
	 * Completion messages are sent as m_animationType + MESSAGE_ANIMATION_COMPLETE_MOVE, so each
	 * number must equal its animation type, e.g. ANIMATION_ALPHA (2) sends
	 * MESSAGE_ANIMATION_COMPLETE_ALPHA (2). MESSAGE_REFRESH goes only to this view's own
	 * RefreshHandler.
	 */
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public final static int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public final static int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public final static int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3; //game specific
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public final static int MESSAGE_REFRESH = 5; //triggers the next animation update
	
	/**
	 * Holds a square id, or a floater type when mFloaterTypeBasedMovement is set; -1 means nothing
	 * is highlighted.
	 */
	public short mHighlightedID=-1;
	/**
	 * Percent offsets (0 to 99) of the last hit inside the square found by getSquareFromPointer;
	 * set to 0 on a miss.
	 */
	protected short m_selectionPctX, m_selectionPctY;
	protected boolean mPieceSelected=false;
	/**
	 * When true, selecting a square marks every square that shares its floater type as being
	 * animated, not just the tapped one.
	 */
	protected boolean mFloaterTypeBasedMovement=false;
	
	protected short mDragStartX, mDragStartY;
	
	/**
	 * Swaps the layout axes in refreshGridPositions and the background sizes. onSizeChanged clears
	 * it before each layout.
	 */
	protected boolean mRotate90Degrees;
	
	public final static int INVALID_POINTER_ID = -1;
	/**
	 * The first pointer to go down. Move events are ignored while this is INVALID_POINTER_ID.
	 */
	protected int mActivePointerId = INVALID_POINTER_ID;
	
	protected boolean mHasFocus;
	
	protected int m_movesMadeThisDrag=0;
	
	
    /**
     * Starts at 1 and flips sign on each repeat; only the alpha animation reads it, to run the
     * fade backwards.
     */
    protected int m_animationDirection;
    
    protected int m_animationType;  //ANIMATION_FRAME, ANIMATION_ALPHA, ANIMATION_CUSTOM, ANIMATION_MOVE, ANIMATION_MOVE_DROP
    protected int m_animateFrameType;  //ANIMATION_FRAME_BASE, ANIMATION_FRAME_FLOATER, ANIMATION_FRAME_HIGHLIGHT, ANIMATION_FRAME_EXTRA
	/**
	 * Drawable ids for a frame animation, indexed by the current interval plus each square's
	 * frameAnimOffset.
	 */
	protected int m_animateFrameDrawableIDs[];
    /**
     * Delay in milliseconds between animation frames; every setup method overwrites it.
     */
    protected long m_animationFrameTime = 20;
    /**
     * -1 repeats without end, a positive value counts the replays left, and 0 plays once. Move
     * animations never repeat.
     */
    protected int m_animateFrameRepeats;
    
    /**
     * Pixel offsets added to each animated square's grid position and stored in its floater shift.
     */
    protected int m_animateMoveStartShiftX;
    protected int m_animateMoveStartShiftY;
    protected int m_animateMoveEndShiftX;
    protected int m_animateMoveEndShiftY;
    /**
     * Number of update steps; the animation counts as finished once m_animateMoveIntervalsPassed
     * reaches this.
     */
    protected int m_animateMoveIntervalsMax;
    protected float m_animateMoveDropSpeedScaler;
    
    
    /**
     * Starts at -1 for frame and alpha animations, because the update step increments it before
     * use, so the first frame shown is 0. Move and drop animations start at 0.
     */
    protected int m_animateMoveIntervalsPassed;
    
    /**
     * Alpha values are passed to Paint.setAlpha, so 0 to 255 is the useful range.
     */
    protected int m_animateAlphaStart;
    protected int m_animateAlphaEnd;
    
    protected boolean m_animationPassive; //passive = runs without locking user input
    
    

	protected int viewAccessMode=MODE_GAMEPLAY;	
	/**
	 * onSizeChanged and onDraw do nothing while this is false; this class only reads it.
	 */
	protected boolean mViewInitialised=false;
	
    public boolean hasViewBeenInitialised() {
    	return mViewInitialised;
    }

	/**
	 * Stays 0 until the first initialised size change, which is what getSizeSet tests.
	 */
	protected int mControlWidth=0;
    protected int mControlHeight=0;
    /**
     * Pointer position, time and pressure of the latest touch event that got past the game-over
     * check.
     */
    protected short mCurrentPointerX=0,mCurrentPointerY=0;
    protected long mCurrentPointerTime=0;
    protected float mCurrentPointerPressure=0;
    
    /**
     * When false, touches still select pieces but the drag callbacks and the legal-target check
     * are skipped.
     */
    protected boolean mDraggingAllowed=true;

    /**
     * Keeps a selection after a press even when gameSpecificIsLegalDragTarget rejects it.
     */
    protected boolean mKeepSelectionAfterPointerPress=false;
	
	
	abstract public void refreshBoardState(boolean includingAnimatingFrames);
	abstract public void postAnimationRefreshBoardState(boolean includingAnimationRelatedRefreshing);
	abstract public void onSizeChangedSpecific(int w, int h);
		
	public boolean getSizeSet() {
		return (mControlWidth != 0);	
	}
	
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Until the subclass marks the view initialised, size changes are dropped, and no layout
		// happens until the next size change.
		if (mViewInitialised) {
		    mControlWidth = w;
			mControlHeight = h;
			// Rotation is cleared before the subclass hook runs, so only onSizeChangedSpecific can
			// turn it back on before layout.
			mRotate90Degrees=false;
			
		    // Focus is needed for getRenderHighlights, which draws highlights only while the view
		    // has focus outside touch mode.
		    this.setFocusable(true);
			
			// The subclass hook runs before layout, so it can change rotation or grid data that
			// refreshGridPositions reads.
			onSizeChangedSpecific(w, h);
			refreshGridPositions(w, h);
		    
			boolean forceStackLayoutRefresh=false;
			// refreshGridPositions has just emptied the bitmap cache, so board images must be
			// loaded again here before drawing.
			refreshBoardState(forceStackLayoutRefresh);
		}
	}
		
	
	/**
	 * Linear scan in row-major order; returns the first square with this id, or null if none has
	 * it.
	 */
	public GridSquareBase getSquare(int tileID)
	{
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
			  if (gridDefinition[y][x].id==tileID)
			    return gridDefinition[y][x];
			}
		}
		return null;
	}
	
	
	public GridSquareBase getSquareFromGridPos(int aGridPosX, int aGridPosY)
	{
		// Checks the row first, so a column index is tested against that row's own length in a
		// ragged grid; out of range gives null.
		if (aGridPosY<gridDefinition.length && aGridPosY>=0 && aGridPosX<gridDefinition[aGridPosY].length && aGridPosX>=0)
			return gridDefinition[aGridPosY][aGridPosX];
		return null;
	}
	
	
	/**
	 * Gives every square marked as being animated the same floater shift, then invalidates the
	 * union of their old and new rectangles so both the trail and the new spot repaint. Example: a
	 * square at posX 100, size 50, moving from shift 0 to 20 covers 100 to 150 before and 120 to
	 * 170 after, so x from 100 to 170 is redrawn.
	 */
	public void setDragShift(int dragShiftX, int dragShiftY) {
		
		// The bounds start at 9999 and 0, so the first square's edges replace them.
		int minX=9999;
		int minY=9999;
		int maxX=0;
		int maxY=0;
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				GridSquareBase square = gridDefinition[y][x];
				
				if (square.beingAnimated)
				{
					if (square.posX+square.floaterShiftX<minX)
						minX=square.posX+square.floaterShiftX;
					if (square.posY+square.floaterShiftY<minY)
						minY=square.posY+square.floaterShiftY;
					if (square.posX+square.floaterShiftX+square.sizeX>maxX)
						maxX=square.posX+square.floaterShiftX+square.sizeX;
					if (square.posY+square.floaterShiftY+square.sizeY>maxY)
						maxY=square.posY+square.floaterShiftY+square.sizeY;
					
					square.floaterShiftX=(short)dragShiftX;
					square.floaterShiftY=(short)dragShiftY;
					
					if (square.posX+square.floaterShiftX<minX)
						minX=square.posX+square.floaterShiftX;
					if (square.posY+square.floaterShiftY<minY)
						minY=square.posY+square.floaterShiftY;
					if (square.posX+square.floaterShiftX+square.sizeX>maxX)
						maxX=square.posX+square.floaterShiftX+square.sizeX;
					if (square.posY+square.floaterShiftY+square.sizeY>maxY)
						maxY=square.posY+square.floaterShiftY+square.sizeY;					
				}
			}
		}
		
		//set dirty rect
		invalidate(minX, minY, maxX, maxY);
		
	}
	
	/**
	 * One-square form of setDragShift. A zero shift is skipped unless aForce is set, so drop
	 * squares still waiting on their offset do not repaint each frame, while the landing snap is
	 * always repainted.
	 */
	public void setDragShift_Single(GridSquareBase aGridSquare, int dragShiftX, int dragShiftY, boolean aForce) {
		if (aGridSquare.beingAnimated) {
			if (dragShiftX != 0 || dragShiftY != 0 || aForce) {
				int minX=9999;
				int minY=9999;
				int maxX=0;
				int maxY=0;
				
				if (aGridSquare.posX+aGridSquare.floaterShiftX<minX)
					minX=aGridSquare.posX+aGridSquare.floaterShiftX;
				if (aGridSquare.posY+aGridSquare.floaterShiftY<minY)
					minY=aGridSquare.posY+aGridSquare.floaterShiftY;
				if (aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX>maxX)
					maxX=aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX;
				if (aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY>maxY)
					maxY=aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY;
				
				aGridSquare.floaterShiftX=(short)dragShiftX;
				aGridSquare.floaterShiftY=(short)dragShiftY;
				
				if (aGridSquare.posX+aGridSquare.floaterShiftX<minX)
					minX=aGridSquare.posX+aGridSquare.floaterShiftX;
				if (aGridSquare.posY+aGridSquare.floaterShiftY<minY)
					minY=aGridSquare.posY+aGridSquare.floaterShiftY;
				if (aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX>maxX)
					maxX=aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX;
				if (aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY>maxY)
					maxY=aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY;
	
				//set dirty rect
				invalidate(minX, minY, maxX,maxY);
			}
		}
		
	}
	
	abstract public boolean gameSpecificMakeMove(boolean aFromUserInput);
	abstract public boolean gameSpecificIsLegalDragTarget(int tileID);
	abstract public int gameSpecificDragFunction(short x, short y);
	abstract public int gameSpecificFinishDrag(short x, short y);
	abstract public boolean gameSpecificGetNextAnimation();
	abstract public int getMaxBitmaps();
	
	/**
	 * One frame of the current animation. It handles repeats, detects the finish, or advances one
	 * interval and applies it, then schedules the next call through mRedrawHandler. A finished
	 * step schedules nothing, which ends the frame loop.
	 */
	public void animationUpdate()	{
		
		if (viewAccessMode==MODE_ANIMATING || (viewAccessMode==MODE_GAMEPLAY && m_animationPassive)) {
			
		  // Move animations never repeat. Other types, once at their last interval, either replay
		  // or fall through to the finish branch below.
		  if (m_animateMoveIntervalsPassed>=m_animateMoveIntervalsMax && m_animationType!=ANIMATION_MOVE) {
		  	boolean animationRepeat=false;
		  	if (m_animateFrameRepeats==-1) {
		  		animationRepeat=true;
		  	}
		  	else
		  	if (m_animateFrameRepeats>0) {
		  		m_animateFrameRepeats--;
		  		animationRepeat=true;
		  		
		  	}
		  	
		  	if (animationRepeat) {
		  		// Set to -1 because the update branch below increments before use, so the replay
		  		// starts at interval 0 in this same call.
		  		m_animateMoveIntervalsPassed=-1;
		  		m_animationDirection*=-1;
		  	}
		  }
		
		  if (m_animateMoveIntervalsPassed>=m_animateMoveIntervalsMax) {
			  
			  //finished animation! 
			  if (m_animationPassive) {
				  // Passive animations end without a move or a message; the board is refreshed
				  // only if mAutoRefreshAfterPassiveAnim is set.
				  if (mAutoRefreshAfterPassiveAnim) 
					  refreshBoardState(false);
			  }
			  else {
				  // A non-passive animation applies its move first, then asks the subclass for a
				  // follow-on animation. When that returns true, this method neither changes mode
				  // nor schedules a frame.
				  gameSpecificMakeMove(false);
				  
				  if (!gameSpecificGetNextAnimation()) {
					  //finished animation
					  mActivityHandler.sendMessage(mActivityHandler.obtainMessage(m_animationType+MESSAGE_ANIMATION_COMPLETE_MOVE));
					  viewAccessMode=MODE_GAMEPLAY;
					  boolean includingAnimationRelatedRefreshing=false;
					  postAnimationRefreshBoardState(includingAnimationRelatedRefreshing);
				  }
			  }
		  }
		  else
		  {
			  //not finished animation yet
			  m_animateMoveIntervalsPassed++;
			  
			  if (m_animationType==ANIMATION_MOVE) {
				  // Sine ease-in-out: pct = (sin(t*PI - PI/2) + 1) / 2, going from 0 at t=0 to 1
				  // at t=max and moving slowly at both ends. Example: max 10, passed 5 gives
				  // sin(0)=0, so pct 0.5, and an end shift of 80 gives 40 pixels.
				  double sinAnimPct =  (float)m_animateMoveIntervalsPassed*Math.PI/(float)m_animateMoveIntervalsMax;
				  sinAnimPct = ((Math.sin(sinAnimPct-(Math.PI/2.0d)))+1.0d)/2.0d;
				  int sineShiftX = (int)(m_animateMoveEndShiftX*sinAnimPct);
				  int sineShiftY = (int)(m_animateMoveEndShiftY*sinAnimPct);
				  // Keeps the eased shift from going past the end shift.
				  int shiftX=Math.abs(sineShiftX)>Math.abs(m_animateMoveEndShiftX)?m_animateMoveEndShiftX:sineShiftX;
				  int shiftY=Math.abs(sineShiftY)>Math.abs(m_animateMoveEndShiftY)?m_animateMoveEndShiftY:sineShiftY;
				  setDragShift(m_animateMoveStartShiftX+shiftX, m_animateMoveStartShiftY+shiftY);
			  }
			  else if (m_animationType==ANIMATION_MOVE_DROP) {
				  //gravity accel
				  boolean allFinished=true;
				  for (int y=0;y<gridDefinition.length;y++) {
					  for (int x=0;x<gridDefinition[y].length;x++) {
						  GridSquareBase square = gridDefinition[y][x];
						  if (square.beingAnimated) {
							  // A square's frameAnimOffset delays its fall here: interval 3 with
							  // offset 5 stays at 0, so that square has not started yet.
							  int relAnimPassed=m_animateMoveIntervalsPassed-square.frameAnimOffset;
							  if (relAnimPassed<0) relAnimPassed=0;
							  
							  // The drop grows with the square of time, like gravity: scaler 2 at
							  // relative interval 5 gives (5*2)^2 = 100 pixels.
							  float dropY = (relAnimPassed*m_animateMoveDropSpeedScaler);
							  dropY *= dropY;
							  // Once a square reaches or passes the end shift it is snapped there
							  // with a forced repaint. The test assumes the drop moves toward
							  // larger y.
							  if (m_animateMoveStartShiftY+(int)dropY>=m_animateMoveEndShiftY) {
								  setDragShift_Single(gridDefinition[y][x],m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
							  }
							  else {
								  setDragShift_Single(gridDefinition[y][x],m_animateMoveStartShiftX, m_animateMoveStartShiftY+(int)dropY, false);
								  allFinished=false;
							  }
						  }
					  }
				  }
				  
				  if (allFinished) {
					  // When every animated square has landed, the counter jumps to the maximum,
					  // so the next update takes the finish branch. The 10000 cap set by the drop
					  // setups only bounds this loop.
					  m_animateMoveIntervalsPassed=m_animateMoveIntervalsMax;
				  }
				  
			  }
			  else if (m_animationType==ANIMATION_FRAME) {
				  for (int y=0;y<gridDefinition.length;y++) {
					  for (int x=0;x<gridDefinition[y].length;x++) {
						  if (gridDefinition[y][x].beingAnimated) {
							  // Here the offset is added, unlike the drop, so a square with offset
							  // -2 shows frame 0 two intervals later. Indices outside the frame
							  // array leave the square's image as it is.
							  int relAnimPassed=m_animateMoveIntervalsPassed+gridDefinition[y][x].frameAnimOffset;
							  if (relAnimPassed>=0 && relAnimPassed<m_animateFrameDrawableIDs.length) {
								  if (m_animateFrameType==ANIMATION_FRAME_BASE) {
									  loadBaseImage(gridDefinition[y][x].id,m_animateFrameDrawableIDs[relAnimPassed]);
								  } else if (m_animateFrameType==ANIMATION_FRAME_HIGHLIGHT) {
									  loadHighlightImage(gridDefinition[y][x].id,m_animateFrameDrawableIDs[relAnimPassed]);
								  } else {
									  //it's ANIMATION_FRAME_FLOATER
									  loadFloaterImage(gridDefinition[y][x].id,m_animateFrameDrawableIDs[relAnimPassed],gridDefinition[y][x].floaterTypeID);
								  }
							  }
						  }
					  }
				  }
			  }
			  else if (m_animationType==ANIMATION_ALPHA) {
				  
				  float animAlphaTotal = m_animateAlphaEnd-m_animateAlphaStart;
				  // Linear fade: shift = passed * (end - start) / max. Example: 0 to 255 over 5
				  // intervals at interval 2 gives 102, or 255 - 102 = 153 when the direction is
				  // reversed.
				  int alphaShift = (int)(m_animateMoveIntervalsPassed*animAlphaTotal/m_animateMoveIntervalsMax);
				  if (m_animationDirection==-1) {
					  alphaShift = (int)animAlphaTotal - alphaShift;
				  }
				  short currentAlpha = (short)(m_animateAlphaStart+alphaShift);
				  for (int y=0;y<gridDefinition.length;y++) {
					  for (int x=0;x<gridDefinition[y].length;x++) {
						  if (gridDefinition[y][x].beingAnimated) {
							  // The base and extra alpha get their own fields; any other frame
							  // type fades the floater.
							  if (m_animateFrameType==ANIMATION_FRAME_BASE)
								  gridDefinition[y][x].baseAlpha=currentAlpha;
							  else if (m_animateFrameType==ANIMATION_FRAME_EXTRA)
								  gridDefinition[y][x].extraAlpha=currentAlpha;
							  else
								  gridDefinition[y][x].floaterAlpha=currentAlpha;
							  // Invalidates the square's unshifted rectangle only.
							  invalidate(gridDefinition[y][x].posX, gridDefinition[y][x].posY, gridDefinition[y][x].posX+gridDefinition[y][x].sizeX, gridDefinition[y][x].posY+gridDefinition[y][x].sizeY);
						  }
					  }
				  }
			  }
			  
			  // mRedrawHandler is null after handlerCleanUp, which stops the frame loop.
			  if (mRedrawHandler!=null) mRedrawHandler.sleep(m_animationFrameTime);
		  }
		  
		}
	}
	

	
	
	public boolean selectPieceFromPointer(short x, short y) {
		// Clears the previous selection first, so a tap on an empty or floaterless square leaves
		// nothing selected and returns false.
		if (isGameOver()) return false;
		//touch may select square to start selecting from
		mHighlightedID=-1;
		mPieceSelected=false;
		
		GridSquareBase tappedSquare=getSquareFromPointer(x,y);
		if (tappedSquare!=null) {
			//square has floater type
			if (tappedSquare.floaterTypeID!=GridSquareBase.SQUARE_NO_IMAGE) {
			  if (mFloaterTypeBasedMovement) {
			    mHighlightedID=tappedSquare.floaterTypeID;
				// This clears the mark on every other square before marking the matching type. The
				// id branch below marks one square without clearing others.
				setBeingAnimated_FloatType(mHighlightedID);
			  } else {
			    mHighlightedID=tappedSquare.id;
				setBeingAnimated_SquareID(mHighlightedID);
			  }
			  m_movesMadeThisDrag=0;
			  mPieceSelected=true;
			  mDragStartX=x;
			  mDragStartY=y;
			
			  // Zero shift repaints the selected squares at rest, since the drag code moves them
			  // later.
			  setDragShift(0,0);
			  
			  return true;
			}
			
		}
	    return false;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		mHasFocus = gainFocus;
		// Repaints so keyboard highlights appear or vanish with focus.
		invalidate();
	}


	public boolean toggleSelectPiece() {
		// Does nothing without a highlighted id, so it can only switch an existing highlight
		// between selected and unselected.
		if (mHighlightedID>=0) mPieceSelected=!mPieceSelected;
		return mPieceSelected;
	}
	
	/**
	 * Marks one square without clearing the mark on others; an unknown id does nothing.
	 */
	public void setBeingAnimated_SquareID(int tileID) {
		GridSquareBase square = getSquare(tileID);
		if (square!=null)
			square.beingAnimated=true;
	}
	

	/**
	 * Per-square delay read by the frame animation (added to the interval) and the drop animation
	 * (subtracted from it).
	 */
	public void setFrameAnimOffset_SquareID(int tileID, int aOffset) {
		GridSquareBase square = getSquare(tileID);
		if (square!=null)
			square.frameAnimOffset=(short)aOffset;
	}
	
	public void setBeingAnimated_FloatType(short floatableTypeID) {
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				gridDefinition[y][x].beingAnimated=false;
				if (gridDefinition[y][x].floaterTypeID==floatableTypeID) {
					gridDefinition[y][x].beingAnimated=true;
				}
			}
		}
	}	
	
	public void clearBeingAnimated() {
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				gridDefinition[y][x].beingAnimated=false;
			}
		}
	}
	
	
	/**
	 * Cancels any queued animation frame and resets every square to unshifted and unmarked;
	 * viewAccessMode is left as it is.
	 */
	public void clearAllDraggingAndAnimation()	
	{
		if (mRedrawHandler!=null) mRedrawHandler.removeCallbacksAndMessages(null);
		m_movesMadeThisDrag=0;
		mPieceSelected=false;
		
		//set dragshift to 0 - make sure all board is rerendered
		for (int y=0;y<gridDefinition.length;y++) {
			for (int x=0;x<gridDefinition[y].length;x++) {
				// Squares that were moved or animated are flagged before their shifts are zeroed,
				// so their old and new spots are both redrawn.
				if (gridDefinition[y][x].beingAnimated || gridDefinition[y][x].floaterShiftX!=0 || gridDefinition[y][x].floaterShiftY!=0)
				  gridDefinition[y][x].needsRendering=true;
				gridDefinition[y][x].beingAnimated=false;
				gridDefinition[y][x].floaterShiftX=0;
				gridDefinition[y][x].floaterShiftY=0;
			}
		}
		invalidate();

	}
	
	
	
	
	
    /**
     * Hit test on unshifted rectangles with half-open bounds, first match in row-major order.
     * Example: posX 100, size 50 and x = 125 gives m_selectionPctX = 50.
     */
    public GridSquareBase getSquareFromPointer(short x, short y) {
    	m_selectionPctX=0;
		m_selectionPctY=0;
    	for (int y1=0;y1<gridDefinition.length;y1++)
		{
			for (int x1=0;x1<gridDefinition[y1].length;x1++)
			{
				if (x>=gridDefinition[y1][x1].posX && x<gridDefinition[y1][x1].posX+gridDefinition[y1][x1].sizeX)
				{
					if (y>=gridDefinition[y1][x1].posY && y<gridDefinition[y1][x1].posY+gridDefinition[y1][x1].sizeY)
					{
						int pctStartX = x-gridDefinition[y1][x1].posX;
						int pctStartY = y-gridDefinition[y1][x1].posY;
						
						m_selectionPctX = (short)((100*(pctStartX))/gridDefinition[y1][x1].sizeX);
						m_selectionPctY = (short)((100*(pctStartY))/gridDefinition[y1][x1].sizeY);
						
						return gridDefinition[y1][x1];
					}
				}
			}
		}
    	return null;
    }


    
    /**
     * Same search as getSquare, taking a short id.
     */
    public GridSquareBase getSquareOfSquareID(short squareID) {
    	for (int y1=0;y1<gridDefinition.length;y1++)
		{
			for (int x1=0;x1<gridDefinition[y1].length;x1++)
			{
				if (gridDefinition[y1][x1].id==squareID)
					return gridDefinition[y1][x1];
			}
		}
    	return null;
    }
    
    /**
     * Returns the first square holding this floater type, in row-major order.
     */
    public GridSquareBase getSquareOfFloaterID(short floatableTypeID) {
    	for (int y1=0;y1<gridDefinition.length;y1++)
		{
			for (int x1=0;x1<gridDefinition[y1].length;x1++)
			{
				if (gridDefinition[y1][x1].floaterTypeID==floatableTypeID)
					return gridDefinition[y1][x1];
			}
		}
    	return null;
    }
    

    
    /**
     * Passive fades keep MODE_GAMEPLAY so input stays live, and they end without calling the move
     * hooks. The counter starts at -1 and animationUpdate is called directly, so interval 0 is
     * applied at once and the rest are scheduled from there. The squares must already be marked as
     * being animated.
     */
    public void setupAnimation_Alpha(int aFrom, int aTo, int aPartAnimating, int aIntervals, int aRepeats, int aFrameTime, boolean aPassive) {
    	m_animationPassive=aPassive;
    	if (aPassive) {
        	viewAccessMode=MODE_GAMEPLAY;
    	} else {
        	viewAccessMode=MODE_ANIMATING;    		
    	}
    	m_animationType=ANIMATION_ALPHA;
    	m_animateFrameType=aPartAnimating;
    	m_animationFrameTime=aFrameTime;
    	m_animateFrameRepeats=aRepeats;
    	
    	m_animationDirection=1;
		m_animateMoveIntervalsPassed=-1;
  
		m_animateMoveIntervalsMax = aIntervals;
		
		m_animateAlphaStart=aFrom;
		m_animateAlphaEnd=aTo;    	
		animationUpdate();
    }

    
    /**
     * Runs a flip-book over aAnimFrames. The maximum is frames - 1 + extra, e.g. 4 frames plus 2
     * extra gives intervals 0 to 5, so a square with offset -2 still reaches frame 3 at interval
     * 5. Like the alpha setup, it applies the first frame straight away.
     */
    public void setupAnimation_Frame(int aAnimFrames[], int aExtraIntervals, int aPartAnimating, int aRepeats, int aFrameTime, boolean aPassive)
    {
    	m_animationPassive=aPassive;
    	if (aPassive) {
        	viewAccessMode=MODE_GAMEPLAY;
    	} else {
        	viewAccessMode=MODE_ANIMATING;    		
    	}
    	
    	m_animationType=ANIMATION_FRAME;
    	m_animateFrameType=aPartAnimating;
    	m_animationFrameTime=aFrameTime;
    	m_animateFrameRepeats=aRepeats;
		m_animateMoveIntervalsPassed=-1;

        m_animateMoveIntervalsMax = aAnimFrames.length-1+aExtraIntervals;
    	
    	m_animateFrameDrawableIDs = aAnimFrames;
    	
    	animationUpdate();
    }
    

    
    /**
     * Sine-eased slide of all marked squares from the start shift to start+end. The end shift is
     * the distance travelled. Fewer than 2 intervals become 2, and the first step waits one frame
     * delay rather than running at once.
     */
    public void setupAnimation(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, int aIntervals, int aFrameTime) {
    	viewAccessMode=MODE_ANIMATING;
    	m_animationPassive=false;
    	m_animationType=ANIMATION_MOVE;
    	m_animationFrameTime=aFrameTime;

		m_animateMoveIntervalsPassed=0;
    	m_animateFrameRepeats=0;
  
    	m_animateMoveStartShiftX=aStartShiftX;
    	m_animateMoveStartShiftY=aStartShiftY;
    	m_animateMoveEndShiftX=aEndShiftX;
    	m_animateMoveEndShiftY=aEndShiftY;
    	
		m_animateMoveIntervalsMax = aIntervals<=1?2:aIntervals;		
		if (mRedrawHandler!=null) mRedrawHandler.sleep(m_animationFrameTime);
    }

    
    /**
     * Marks the source square and slides it by the position difference to the target, e.g. from
     * posX 100 to posX 160 gives an end shift of 60. If either id is missing, only the marking (if
     * any) happens and no animation starts.
     */
    public void setupAnimation_Auto(int aFromId, int aToId, int aIntervals, int aFrameTime) {
    	setBeingAnimated_SquareID(aFromId);
    	GridSquareBase fromSquare = getSquare(aFromId);
    	GridSquareBase toSquare = getSquare(aToId);
    	if (fromSquare!=null && toSquare!=null) {
    	  viewAccessMode=MODE_ANIMATING;
    	  m_animationPassive=false;
    	  m_animationType=ANIMATION_MOVE;
    	  m_animationFrameTime=aFrameTime;

    	  m_animateMoveIntervalsPassed=0;
    	  m_animateFrameRepeats=0;

    	  m_animateMoveStartShiftX=0;
    	  m_animateMoveStartShiftY=0;
    	  m_animateMoveEndShiftX=toSquare.posX - fromSquare.posX;
    	  m_animateMoveEndShiftY=toSquare.posY - fromSquare.posY;

    	  m_animateMoveIntervalsMax = aIntervals<=1?2:aIntervals;
    	
    	  if (mRedrawHandler!=null) mRedrawHandler.sleep(m_animationFrameTime);
    	}
    }

    
    /**
     * Gravity drop of all marked squares. It ends when every square has reached the end shift, not
     * after a set number of intervals.
     */
    public void setupAnimation_Drop(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, float aDropScaler, int aFrameTime) {
    	viewAccessMode=MODE_ANIMATING;
    	m_animationPassive=false;
    	m_animationType=ANIMATION_MOVE_DROP;
    	m_animationFrameTime=aFrameTime;

		m_animateMoveIntervalsPassed=0;
    	m_animateFrameRepeats=0;
  
    	m_animateMoveStartShiftX=aStartShiftX;
    	m_animateMoveStartShiftY=aStartShiftY;
    	m_animateMoveEndShiftX=aEndShiftX;
    	m_animateMoveEndShiftY=aEndShiftY;
    	
		m_animateMoveIntervalsMax = 10000;
		m_animateMoveDropSpeedScaler=aDropScaler;
		if (mRedrawHandler!=null) mRedrawHandler.sleep(m_animationFrameTime);
    }
    
    /**
     * Drop version of setupAnimation_Auto: the end shift is the target's position minus the
     * source's.
     */
    public void setupAnimation_Drop_Auto(int aFromId, int aToId, float aDropScaler, int aFrameTime) {
    	setBeingAnimated_SquareID(aFromId);
    	GridSquareBase fromSquare = getSquare(aFromId);
    	GridSquareBase toSquare = getSquare(aToId);
    	if (fromSquare!=null && toSquare!=null) {
    		viewAccessMode=MODE_ANIMATING;
    		m_animationPassive=false;
    		m_animationType=ANIMATION_MOVE_DROP;
    		m_animationFrameTime=aFrameTime;

    		m_animateMoveIntervalsPassed=0;
    		m_animateFrameRepeats=0;
  
    		m_animateMoveStartShiftX=0;
    		m_animateMoveStartShiftY=0;
    		m_animateMoveEndShiftX=toSquare.posX - fromSquare.posX;
    		m_animateMoveEndShiftY=toSquare.posY - fromSquare.posY;

    		m_animateMoveIntervalsMax = 10000;
    		m_animateMoveDropSpeedScaler=aDropScaler;
    		if (mRedrawHandler!=null) mRedrawHandler.sleep(m_animationFrameTime);
    	}
    }
 

    
    /**
     * Overridable: when true, highlights are also drawn for animated or forceRenderLast squares in
     * the top layer.
     */
    public boolean getRenderHighlightsOnAnim() {
    	return false;
    }
    
	/**
	 * Overridable; when true (the default), touches are swallowed once isGameOver reports true.
	 */
	public boolean inputNotAllowInEndGame() {
		return true; //generally you don't allow moves once game over
	}
	abstract public boolean isGameOver();
	
	
    /**
     * Returned by the early exits, so a subclass can choose whether ignored touches count as
     * handled.
     */
    protected boolean mTouchBooleanOnConsume=true;
    /**
     * Read when a passive animation finishes; when true, refreshBoardState(false) runs then.
     */
    protected boolean mAutoRefreshAfterPassiveAnim=false;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Checked before the mode test, so the pointer time and pressure are not updated after
		// game over.
		if (isGameOver() && inputNotAllowInEndGame())
			return mTouchBooleanOnConsume;
		
		mCurrentPointerTime=event.getEventTime();
		mCurrentPointerPressure=event.getPressure();

		
		if (viewAccessMode!=MODE_GAMEPLAY)
			return mTouchBooleanOnConsume;
		
		
		// API level 5 (Android 2.0) brought pointer ids; older platforms take the single-pointer
		// path below.
		boolean isNewSDK = (Integer.parseInt(Build.VERSION.SDK) >= 5) ? true:false;
		if (!isNewSDK) {
			//Old pre 2.0 SDKs
			mCurrentPointerX = (short)event.getX();
			mCurrentPointerY = (short)event.getY();
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				//touch may select square to start selecting from
				clearAllDraggingAndAnimation();
	    	    if (!selectPieceFromPointer((short)event.getX(), (short)event.getY()))
				    return mTouchBooleanOnConsume;
	    	    if (mDraggingAllowed) {
	    	    	// An illegal drag target drops the selection again unless the subclass keeps
	    	    	// selections on press.
	    	    	if (!gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress) {
	    	    		clearAllDraggingAndAnimation();
	    		    	mHighlightedID=-1;
	    		    	mPieceSelected=false;
	    	    	}
	    	    }
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mPieceSelected && mHighlightedID>=0) {
					if (mDraggingAllowed)
	                  gameSpecificDragFunction((short)event.getX(), (short)event.getY());
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (mPieceSelected && mHighlightedID>=0) {
					if (mDraggingAllowed) {
						gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
					}
				}					
			}			
		}
	else {
	  mCurrentPointerX = (short)event.getX();
	  mCurrentPointerY = (short)event.getY();
	
	  int action = PointerAPIWrapper.getActionType(event);
	  // A pointer-up from any pointer, not just the active one, is handled as a full release.
	  if (PointerAPIWrapper.isACTION_POINTER_UP_event(event)) {
		//could be released pointer 1, 2 or other that might not be the current active pointerid (1st one down)
		action = MotionEvent.ACTION_UP;
	  }

	  switch (action) {
	  case MotionEvent.ACTION_DOWN : {
		mActivePointerId = PointerAPIWrapper.getPointerId(event,0);
		
		//touch may select square to start selecting from
		clearAllDraggingAndAnimation();
	    if (!selectPieceFromPointer((short)event.getX(), (short)event.getY()))
		    return mTouchBooleanOnConsume;
	    if (mDraggingAllowed) {
	    	if (!gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress) {
	    		clearAllDraggingAndAnimation();
		    	mHighlightedID=-1;
		    	mPieceSelected=false;
	    	}
	    }
	    break;
	  }
	  case MotionEvent.ACTION_UP:
	  case MotionEvent.ACTION_CANCEL: {
		mActivePointerId = INVALID_POINTER_ID;
		if (mPieceSelected && mHighlightedID>=0) {
			if (mDraggingAllowed) {
				gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
			}
		}
		break;
	  }
	  case MotionEvent.ACTION_MOVE : {
	    if (mActivePointerId != INVALID_POINTER_ID) {
		  if (mPieceSelected && mHighlightedID>=0) {
			if (mDraggingAllowed) {
				// Reads the active pointer's own coordinates, so a second finger does not move the
				// drag.
				int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
				float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
				float y =  PointerAPIWrapper.getYFromIndex(event, pointerIndex);
				mCurrentPointerX=(short)x;
				mCurrentPointerY=(short)y;
				gameSpecificDragFunction((short)x,(short)y);
			}
		  }
		  // Repaints on every move while a pointer is active, even with nothing selected.
		  invalidate();
	    }
		break;
	  }
	  }
	
	}
		
		// Handled touches return true whatever mTouchBooleanOnConsume holds.
		return true;
	}	

	
	
    
	/**
	 * Pixel size of the laid-out grid, set by refreshGridPositions; the background and foreground
	 * bitmaps take this size.
	 */
	protected int mGridWidth=0;
	protected int mGridHeight=0;
	
	/**
	 * Bitmap cache: slots 0 to mBitmapCount-1 hold images, mDrawableRefArray holds each slot's
	 * drawable id, and squares store slot numbers in their image id fields.
	 */
	protected short mBitmapCount=0;
    /**
     * These arrays are sized by calling getMaxBitmaps() while the field initialisers run.
     */
    protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
    protected int mDrawableRefArray[] = new int[getMaxBitmaps()];
    protected short mSquareTypeRefArray[] = new short[getMaxBitmaps()];
    
    
	/**
	 * Recycles every cached bitmap. Squares keep their slot numbers, so images must be loaded
	 * again before the next draw.
	 */
	public void clearAllBitmaps()
	{
		if (mBitmapBackground!=null) {
			mBitmapBackground.recycle();
			mBitmapBackground=null;			
		}
		if (mBitmapBackground2!=null) {
			mBitmapBackground2.recycle();
			mBitmapBackground2=null;
		}
		if (mBitmapForeground!=null) {
			mBitmapForeground.recycle();
			mBitmapForeground=null;			
		}
		
		mBitmapCount=0;
		for (int c=0;c<getMaxBitmaps();c++) {
			if (mBitmapArray[c]!=null) {
				mBitmapArray[c].recycle();
				mBitmapArray[c]=null;
				mDrawableRefArray[c]=-1;
				mSquareTypeRefArray[c]=-1;
			}			
		}
	}
	
	/**
	 * Cache lookup keyed by drawable id alone, so the first square to load a drawable fixes its
	 * pixel size for all later users. Returns -1 when the cache is full or the tile id is unknown.
	 */
	public int getBitmapIndex(int tileID, int drawableID)
	{
		for (int c=0;c<mBitmapCount;c++) {
			if (mDrawableRefArray[c]==drawableID) {
				return c;
			}
		}
		if (mBitmapCount<getMaxBitmaps())
		{
			GridSquareBase square = getSquare(tileID);
			if (square==null) return -1;
			
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			// Renders the drawable once at the square's pixel size, so drawing later is a plain
			// bitmap copy.
			Bitmap bitmap = Bitmap.createBitmap(square.sizeX, square.sizeY, Bitmap.Config.ARGB_8888);	
			Canvas osCanvas = new Canvas(bitmap);
			dr.setBounds(0, 0, square.sizeX, square.sizeY);
			dr.draw(osCanvas);
			
			mBitmapArray[mBitmapCount] = bitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			
			return mBitmapCount-1;
		}
		return -1;
	}
	
	/**
	 * Same cache as above, but at a given size rather than a square's size.
	 */
	public int getBitmapIndex(int sizeX, int sizeY, int drawableID) {
		for (int c=0;c<mBitmapCount;c++) {
			if (mDrawableRefArray[c]==drawableID) {
				return c;
			}
		}
		
		if (mBitmapCount<getMaxBitmaps()) {
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);	
			Canvas osCanvas = new Canvas(bitmap);
			dr.setBounds(0, 0, sizeX, sizeY);
			dr.draw(osCanvas);			
			
			mBitmapArray[mBitmapCount] = bitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return mBitmapCount-1;
		}
		return -1;
	}
	
	public void loadBaseImage(int tileID, int drawableID)
	{
		// -1 removes the base image and repaints the square.
		if (drawableID==-1) {
			GridSquareBase square=getSquare(tileID);
			if (square!=null) {
				square.baseImageID=GridSquareBase.SQUARE_NO_IMAGE;		
				square.needsRendering=true;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
			return;
		}
		
		int bitmapIndex = getBitmapIndex(tileID, drawableID);
		if (bitmapIndex!=-1)
		{
			GridSquareBase square=getSquare(tileID);
			if (square==null) return;
			// Only a changed slot marks the square dirty, so repeated loads of the same image cost
			// nothing.
			if (square.baseImageID!=(short)bitmapIndex) {
				square.baseImageID=(short)bitmapIndex;		
				square.needsRendering=true;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
		}
	}
	
	public void loadFloaterImage(int tileID, int drawableID, short floaterTypeID)
	{
		if (drawableID==-1) {
			GridSquareBase square=getSquare(tileID);
			if (square!=null) {
				square.floaterImageID=GridSquareBase.SQUARE_NO_IMAGE;
				// Clearing the floater also clears its type, so the square can no longer be
				// selected.
				square.floaterTypeID=GridSquareBase.SQUARE_NO_IMAGE;
				square.needsRendering=true;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
			return;
		}
		
		int bitmapIndex = getBitmapIndex(tileID, drawableID);
		if (bitmapIndex!=-1)
		{
			GridSquareBase square=getSquare(tileID);
			if (square==null) return;
			
			//don't reload if already loaded and same floater type
			if (square.floaterImageID!=(short)bitmapIndex || square.floaterTypeID!=floaterTypeID) {
				square.floaterImageID=(short)bitmapIndex;
				square.floaterTypeID=floaterTypeID;
				square.needsRendering=true;			
				square.floaterAlpha=255;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
		}		
	}
	
	public void loadHighlightImage(int tileID, int drawableID)
	{
		if (drawableID==-1) {
			GridSquareBase square=getSquare(tileID);
			if (square!=null) {
				square.highlightImageID=GridSquareBase.SQUARE_NO_IMAGE;
				square.needsRendering=true;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
			return;
		}		
		
		int bitmapIndex = getBitmapIndex(tileID, drawableID);
		if (bitmapIndex!=-1)
		{
			GridSquareBase square=getSquare(tileID);
			if (square==null) return;
			if (square.highlightImageID!=(short)bitmapIndex) {
				square.highlightImageID=(short)bitmapIndex;		
				square.needsRendering=true;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
		}
	}
	
	public void loadExtraImage(int tileID, int drawableID)
	{
		if (drawableID==-1) {
			GridSquareBase square=getSquare(tileID);
			if (square!=null) {
				square.extraImageID=GridSquareBase.SQUARE_NO_IMAGE;
				square.needsRendering=true;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
			return;
		}		
		
		int bitmapIndex = getBitmapIndex(tileID, drawableID);
		if (bitmapIndex!=-1)
		{
			GridSquareBase square=getSquare(tileID);
			if (square==null) return;
			if (square.extraImageID!=(short)bitmapIndex) {
				square.extraImageID=(short)bitmapIndex;		
				square.needsRendering=true;
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
		}
	}
	
	
	protected Bitmap mBitmapBackground=null;
	protected Bitmap mBitmapBackground2=null;
	/**
	 * Built only while the field is null, so a new drawable needs clearAllBitmaps first. It uses
	 * mGridWidth and mGridHeight, so call it after refreshGridPositions; with rotation the width
	 * and height are swapped.
	 */
	public void loadBackgroundImage(int drawableID)
	{
		if (mBitmapBackground==null)
		{
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas osCanvas = new Canvas(mBitmapBackground);
				dr.setBounds(0,0,mGridHeight,mGridWidth);
				dr.draw(osCanvas);
			} else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas osCanvas = new Canvas(mBitmapBackground);
				dr.setBounds(0,0,mGridWidth,mGridHeight);
				dr.draw(osCanvas);
			}
		}
	}
	

	/**
	 * Same as loadBackgroundImage but stored as ARGB_4444, which has 4 bits per channel.
	 */
	public void loadBackgroundImage_LowQual(int drawableID) {
		if (mBitmapBackground==null)
		{
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				Canvas osCanvas = new Canvas(mBitmapBackground);
				dr.setBounds(0,0,mGridHeight,mGridWidth);
				dr.draw(osCanvas);
			} else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				Canvas osCanvas = new Canvas(mBitmapBackground);
				dr.setBounds(0,0,mGridWidth,mGridHeight);
				dr.draw(osCanvas);
			}
		}		
	}
	/**
	 * Same as loadBackgroundImage but stored as RGB_565, which has no alpha channel.
	 */
	public void loadBackgroundImage_NoAlpha(int drawableID) {
		if (mBitmapBackground==null)
		{
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
				Canvas osCanvas = new Canvas(mBitmapBackground);
				dr.setBounds(0,0,mGridHeight,mGridWidth);
				dr.draw(osCanvas);
			} else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
				Canvas osCanvas = new Canvas(mBitmapBackground);
				dr.setBounds(0,0,mGridWidth,mGridHeight);
				dr.draw(osCanvas);
			}
		}		
	}	
	
	/**
	 * Second background layer, drawn over the first and under the squares.
	 */
	public void loadBackground2Image(int drawableID)
	{
		if (mBitmapBackground2==null)
		{
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas osCanvas = new Canvas(mBitmapBackground2);
				dr.setBounds(0,0,mGridHeight,mGridWidth);
				dr.draw(osCanvas);
			} else {
				mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas osCanvas = new Canvas(mBitmapBackground2);
				dr.setBounds(0,0,mGridWidth,mGridHeight);
				dr.draw(osCanvas);
			}
		}
	}
	
	/**
	 * Drawn last, over every square.
	 */
	protected Bitmap mBitmapForeground=null;
	public void loadForegroundImage_LowQual(int drawableID) {
		if (mBitmapForeground==null)
		{
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				Canvas osCanvas = new Canvas(mBitmapForeground);
				dr.setBounds(0,0,mGridHeight,mGridWidth);
				dr.draw(osCanvas);
			} else {
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				Canvas osCanvas = new Canvas(mBitmapForeground);
				dr.setBounds(0,0,mGridWidth,mGridHeight);
				dr.draw(osCanvas);
			}			
		}		
	}	
	
	public void loadForegroundImage(int drawableID) {
		if (mBitmapForeground==null)
		{
			Drawable dr = this.getContext().getResources().getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas osCanvas = new Canvas(mBitmapForeground);
				dr.setBounds(0,0,mGridHeight,mGridWidth);
				dr.draw(osCanvas);
			} else {
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas osCanvas = new Canvas(mBitmapForeground);
				dr.setBounds(0,0,mGridWidth,mGridHeight);
				dr.draw(osCanvas);
			}			
		}		
	}	
	
	
	/**
	 * A single Paint whose alpha is set before each draw.
	 */
	protected final Paint mPaint = new Paint();
	
	public boolean getRenderHighlights() {
		// Highlights are for keyboard or trackball use, so they are hidden in touch mode and
		// without focus.
		return (!isInTouchMode() && this.mHasFocus);
	}
	
    @Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!mViewInitialised)
			return;
		
		if (gridDefinition==null)
			return;
		
		boolean renderHighlights = getRenderHighlights();
		boolean renderHighlightsAtEnd = getRenderHighlightsOnAnim() && renderHighlights;
		
		// Every square inside the clip rectangle is marked dirty, so a plain invalidate() repaints
		// the whole board.
		Rect currentClipRect = canvas.getClipBounds();
		Rect gridSquareRect = new Rect();
		mPaint.setAlpha(255);
		
		//mark every square inside the clip area for redraw
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				GridSquareBase grid = gridDefinition[y][x];
				gridSquareRect.set(grid.posX, grid.posY, grid.posX+grid.sizeX, grid.posY+grid.sizeY);
				if (Rect.intersects(currentClipRect,gridSquareRect)) {
					grid.needsRendering=true;
				}
			}
		}
		
		if (mBitmapBackground!=null) {
			if (mRotate90Degrees)
				canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			else
			canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}
		
		if (mBitmapBackground2!=null) {
			if (mRotate90Degrees)
			canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			else
			canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);				
		}
		
		//base
		for (int y=0;y<gridDefinition.length;y++) {
			for (int x=0;x<gridDefinition[y].length;x++) {
				// A negative image id means the square has no image in that layer.
				if (gridDefinition[y][x].baseImageID>=0) {
					if (gridDefinition[y][x].needsRendering) {
						mPaint.setAlpha(gridDefinition[y][x].baseAlpha);
						canvas.drawBitmap(mBitmapArray[gridDefinition[y][x].baseImageID], gridDefinition[y][x].posX, gridDefinition[y][x].posY, mPaint);
					}
				}
			}
		}
		//floats (not being animated)
		for (int y=0;y<gridDefinition.length;y++) {
			for (int x=0;x<gridDefinition[y].length;x++) {
				// Floaters at rest are drawn first, so animated and forceRenderLast floaters in
				// the next loop appear above them.
				if (gridDefinition[y][x].floaterImageID>=0 && !gridDefinition[y][x].beingAnimated && !gridDefinition[y][x].forceRenderLast && gridDefinition[y][x].needsRendering) {
					// The highlight is drawn under the floater, at full alpha when selected and
					// half alpha (128) when only highlighted.
					if (renderHighlights && gridDefinition[y][x].highlightImageID>=0 && (mFloaterTypeBasedMovement ? gridDefinition[y][x].floaterTypeID : gridDefinition[y][x].id)==mHighlightedID) {
						
						if (mPieceSelected)
							mPaint.setAlpha(255);
						else
				  		  mPaint.setAlpha(128);
						
						canvas.drawBitmap(mBitmapArray[gridDefinition[y][x].highlightImageID], 
								gridDefinition[y][x].posX+gridDefinition[y][x].floaterShiftX, 
								gridDefinition[y][x].posY+gridDefinition[y][x].floaterShiftY, mPaint);
					}
					
					mPaint.setAlpha(gridDefinition[y][x].floaterAlpha);					
					canvas.drawBitmap(mBitmapArray[gridDefinition[y][x].floaterImageID], 
							gridDefinition[y][x].posX+gridDefinition[y][x].floaterShiftX, 
							gridDefinition[y][x].posY+gridDefinition[y][x].floaterShiftY, mPaint);
					
					if (gridDefinition[y][x].extraImageID>=0) {
						try {
						  mPaint.setAlpha(gridDefinition[y][x].extraAlpha);					
						  canvas.drawBitmap(mBitmapArray[gridDefinition[y][x].extraImageID], 
							  gridDefinition[y][x].posX+gridDefinition[y][x].floaterShiftX, 
							  gridDefinition[y][x].posY+gridDefinition[y][x].floaterShiftY, mPaint);
						}
						catch (Throwable error) {
							gridDefinition[y][x].extraImageID=gridDefinition[y][x].extraImageID;
						}
					}					
				}
			}
		}
		//floats (animated + forceRenderLast)
		for (int y=0;y<gridDefinition.length;y++) {
			for (int x=0;x<gridDefinition[y].length;x++) {
				// This top layer ignores needsRendering, so moving pieces are redrawn each frame.
				if (gridDefinition[y][x].floaterImageID>=0 && (gridDefinition[y][x].beingAnimated || gridDefinition[y][x].forceRenderLast)) {
					if (renderHighlightsAtEnd && gridDefinition[y][x].highlightImageID>=0 && (mFloaterTypeBasedMovement ? gridDefinition[y][x].floaterTypeID : gridDefinition[y][x].id)==mHighlightedID) {
						
						if (mPieceSelected)
							mPaint.setAlpha(255);
						else
						  mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[gridDefinition[y][x].highlightImageID], gridDefinition[y][x].posX+gridDefinition[y][x].floaterShiftX, gridDefinition[y][x].posY+gridDefinition[y][x].floaterShiftY, mPaint);
					}
					
					mPaint.setAlpha(gridDefinition[y][x].floaterAlpha);					
					canvas.drawBitmap(mBitmapArray[gridDefinition[y][x].floaterImageID], 
							gridDefinition[y][x].posX+gridDefinition[y][x].floaterShiftX, 
							gridDefinition[y][x].posY+gridDefinition[y][x].floaterShiftY, mPaint);
					
					if (gridDefinition[y][x].extraImageID>=0) {
						try {
						  mPaint.setAlpha(gridDefinition[y][x].extraAlpha);					
						  canvas.drawBitmap(mBitmapArray[gridDefinition[y][x].extraImageID], 
							  gridDefinition[y][x].posX+gridDefinition[y][x].floaterShiftX, 
							  gridDefinition[y][x].posY+gridDefinition[y][x].floaterShiftY, mPaint);
						} 
						catch (Throwable error) {
							gridDefinition[y][x].extraImageID=gridDefinition[y][x].extraImageID;
						}
						mPaint.setAlpha(255);					
					}
				}
				// The dirty flags are cleared for every square here, after both floater passes
				// have read them.
				gridDefinition[y][x].needsRendering=false;
			}
		}

		if (mBitmapForeground!=null) {
			mPaint.setAlpha(255);
			if (mRotate90Degrees)
				canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			else
			canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}
		
	}

	/**
	 * Lets each square drop its own temporary data, then repaints it.
	 */
	public void clearGridSquareTempData()	{
		for (int y=0;y<gridDefinition.length;y++) {
			for (int x=0;x<gridDefinition[y].length;x++) {
				GridSquareBase grid = gridDefinition[y][x];
				grid.clearGridSquare_Temporary();
				
				
				invalidate(grid.posX, grid.posY, grid.posX+grid.sizeX, grid.posY+grid.sizeY);
			}
		}
	}
	
    
    
    /**
     * Created during construction, so it runs on the thread that builds the view; handlerCleanUp
     * sets it to null.
     */
    protected RefreshHandler mRedrawHandler=new RefreshHandler();
    
    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
			if (msg.what==MESSAGE_REFRESH) {
                animationUpdate();
			}
        }

        /**
         * Removing the pending refresh first keeps at most one frame queued, so repeated setup
         * calls do not speed up the animation.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(MESSAGE_REFRESH);
            sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
        }
    }
    
    



	public GridBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GridBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	/**
	 * Builds one square per id, with row lengths taken from aIDArray; the estate arrays must have
	 * at least the same shape.
	 */
	public void defineGrid(short aIDArray[][], short aEstateX[][], short aEstateY[][])
	{
		gridDefinition = new GridSquareBase[aIDArray.length][];
		for (int y1=0;y1<aIDArray.length;y1++)
		{
			gridDefinition[y1]=new GridSquareBase[aIDArray[y1].length];
		}
		
		for (int y1=0;y1<aIDArray.length;y1++)
		{
			for (int x1=0;x1<aIDArray[y1].length;x1++)
			{
				gridDefinition[y1][x1] = new GridSquareBase(aIDArray[y1][x1], (short)x1, (short)y1, aEstateX[y1][x1], aEstateY[y1][x1]);
			}
		}
	}
	
	/**
	 * Fits the grid into the view while keeping square proportions, centres it, and empties the
	 * bitmap cache. Example: 480x800 with 8 estate units across and 10 down gives min(60, 80) = 60
	 * pixels per unit, a 480x600 grid, and a top edge at 400 - 300 = 100.
	 */
	public void refreshGridPositions(int aWidth, int aHeight)
	{
		if (aWidth<=0 || aHeight<=0) return;
		if (mRotate90Degrees) {
			int temp = aWidth;
			aWidth=aHeight;
			aHeight=temp;
		}
		
		clearAllBitmaps();
		
		int gridEstatesX=0;
		int gridEstatesY=0;
		for (int y=0;y<gridDefinition.length;y++)
		{
		  // Totals come from column 0 and row 0 only, so every row and column is assumed to span
		  // the same estate.
		  gridEstatesY+=gridDefinition[y][0].estateY;
		}
		for (int x=0;x<gridDefinition[0].length;x++)
		{
		  gridEstatesX+=gridDefinition[0][x].estateX;
		}
		
		float pixelsPerEstate = (float)aWidth/(float)gridEstatesX;
		float pixelsPerEstateY = (float)aHeight/(float)gridEstatesY;
		
		if (pixelsPerEstateY<pixelsPerEstate) pixelsPerEstate=pixelsPerEstateY;
		
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				// Sizes are truncated to whole pixels, and the centring absorbs any leftover
				// pixels.
				gridDefinition[y][x].sizeX=(short)(gridDefinition[y][x].estateX*pixelsPerEstate);
				gridDefinition[y][x].sizeY=(short)(gridDefinition[y][x].estateY*pixelsPerEstate);
			}
		}
		
		mGridWidth=0;
		mGridHeight=0;			
		for (int y=0;y<gridDefinition.length;y++)
		{
			mGridHeight+=gridDefinition[y][0].sizeY;
		}
		for (int x=0;x<gridDefinition[0].length;x++)
		{
			mGridWidth+=gridDefinition[0][x].sizeX;
		}			

		
		int gridStartX=(aWidth/2)-(mGridWidth/2);
		int gridStartY=(aHeight/2)-(mGridHeight/2);
		
		// When rotated, the rows run right to left along the screen's x axis and the columns run
		// top to bottom.
		if (mRotate90Degrees) {
			int gridPosY=gridStartY;
			for (int y=0;y<gridDefinition.length;y++) {
				int gridPosX=0;
				for (int x=0;x<gridDefinition[y].length;x++)
				{
					//remember x and y are flipped for rotation!
					gridDefinition[y][x].posX=(short)(aHeight-gridPosY-gridDefinition[y][x].sizeY);
					gridDefinition[y][x].posY=(short)(gridStartX+gridPosX);
					gridPosX+=gridDefinition[y][x].sizeX;
				}	
				gridPosY+=gridDefinition[y][0].sizeY;
			}
			
		}
		else {
			int gridPosY=gridStartY;
			for (int y=0;y<gridDefinition.length;y++) {
				int gridPosX=gridStartX;
				for (int x=0;x<gridDefinition[y].length;x++)
				{
					gridDefinition[y][x].posX=(short)gridPosX;
					gridDefinition[y][x].posY=(short)gridPosY;						
					gridPosX+=gridDefinition[y][x].sizeX;
				}	
				gridPosY+=gridDefinition[y][0].sizeY;
			}	
		}
		
		// Subclass hook, called with the possibly swapped width and height.
		postRefreshGridPositionsSpecific(aWidth, aHeight);
	}
	
	/**
	 * These setters assume the arrays match the grid's shape. They do not repaint or redo layout;
	 * estate changes take effect on the next refreshGridPositions.
	 */
	public void setGridIDs(short aIDs[][]) {
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				gridDefinition[y][x].id=aIDs[y][x];
			}
		}
	}
	
	public void setGridBackImages(short aImages[][]) {
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				gridDefinition[y][x].baseImageID=aImages[y][x];
			}
		}
	}
	
	public void setGridFloatImages(short aImages[][]) {
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				gridDefinition[y][x].floaterImageID=aImages[y][x];
			}
		}
	}
	
	public void setGridEstateX(short aImages[][]) {
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				gridDefinition[y][x].estateX=aImages[y][x];
			}
		}
	}
	
	public void setGridEstateY(short aImages[][]) {
		for (int y=0;y<gridDefinition.length;y++)
		{
			for (int x=0;x<gridDefinition[y].length;x++)
			{
				gridDefinition[y][x].estateY=aImages[y][x];
			}
		}
	}
	
	
	/**
	 * Receives the animation-complete messages, so it must be set before a non-passive animation
	 * finishes.
	 */
	public void InitGridBaseView(Handler aActivityHandler)	{
		mActivityHandler = aActivityHandler;
	}
	
	public void handlerCleanUp()
	{
		if (mRedrawHandler!=null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
			// With the handler null, animationUpdate and the setup methods stop scheduling frames.
			mRedrawHandler=null;
		}
	}
	
	
	public void setViewAccessMode(int aMode) {
		viewAccessMode = aMode;
	}
	
	public int getViewAccessMode() {
		return viewAccessMode;
	}
	
	public void cleanUpGridBaseView() {
		
		// Dragging is cleared first, while the handler still exists, so its queued frames are
		// removed before the handler is dropped.
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler=null;
		
	}		

	
	/**
	 * Empty by default; a subclass can use it to place extra items after the squares are
	 * positioned.
	 */
	public void postRefreshGridPositionsSpecific(int aWidth, int aHeight) {
	}	
}
