/*
 * Implements an Android View that lays out a grid of squares sized from per-square estate values.
 * It caches resource drawables as fixed-size bitmaps and draws each square's base, floater, extra
 * and highlight images between optional background layers and a foreground. Subclasses define the
 * grid with defineGrid and supply game rules through the abstract gameSpecific hooks.
 * onSizeChanged then runs refreshGridPositions, which sizes and places the squares and rebuilds
 * importantSquares, the array that drawing and animation iterate. Touch input selects the square
 * under the pointer and hands drag and release to the subclass. RefreshHandler messages run
 * animationUpdate once per frame, and each step posts the next until the animation ends and either
 * reports completion or returns to gameplay.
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

// Supports base squares (the board squares) and floaters (can move or animate over the baseImage).
// Examples are boards that contain pieces, or top-down race games with moving vehicles/tiles, etc.
//
// Usually, you would define:
// -The grid of square IDs (defineGrid with the important squares matching the setGrid functions' array dimensions, though
// normally you dont use all the arrays)
// -The images for the base and floater
// Then, assign in terms of square IDs. You shouldn't really use coordinates except to end the game and stop all input etc.
//
// Each square can have a single base and single object alive at once.
// To have more than one floater, use the: extra, extra size, and extra shift.
// To have more than one base, do it yourself, but you must control its alpha/visibility correctly.
// To have more than one background, do it yourself, but you must draw it yourself, separately.
public abstract class GridBaseView2 extends View{

	/**
	 * Rows of squares indexed [row][column], and rows may differ in length. Every square lives
	 * here, including those with id -1, and getSquare and hit-testing search it in row order.
	 */
	protected GridSquareBase[][] gridDefinition;	//game specific implementation
	/**
	 * Holds the squares whose id is not -1, in row-major order, and refreshGridPositions rebuilds
	 * it. It is null until that method has run with a positive size. Drawing and every animation
	 * type iterate only this array.
	 */
	protected GridSquareBase[] importantSquares;

	/**
	 * -1 means nothing is highlighted. Otherwise it holds a floater type ID when
	 * mFloaterTypeBasedMovement is set and a square ID when it is not. onDraw compares it against
	 * the matching field of each square.
	 */
	public short mHighlightedID = -1;
	/**
	 * True while a piece is picked up. onDraw then draws its highlight at full alpha instead of
	 * half, and drag and release are only forwarded while it is set.
	 */
	protected boolean mPieceSelected = false;

	/**
	 * When set, selecting a square animates every square that shares its floater type rather than
	 * just the square itself.
	 */
	protected boolean mFloaterTypeBasedMovement = false;
	
	/**
	 * Pointer ID captured on ACTION_DOWN in the multi-touch path. MOVE events are ignored while it
	 * equals INVALID_POINTER_ID, and UP and CANCEL set it back to that value.
	 */
	protected int mActivePointerId = INVALID_POINTER_ID;
	public static final int INVALID_POINTER_ID = -1;
	
	/**
	 * Values stored in m_animationType, and each selects one branch of animationUpdate. The same
	 * value plus MESSAGE_ANIMATION_COMPLETE_MOVE becomes the what of the completion message.
	 */
	public static final int ANIMATION_MOVE					= 0;
	public static final int ANIMATION_FRAME					= 1;
	public static final int ANIMATION_ALPHA					= 2;
	public static final int ANIMATION_CUSTOM 				= 3;
	public static final int ANIMATION_MOVE_DROP 			= 4;	//one-way simulated drop of an object
	public static final int ANIMATION_MOVE_MULTI 			= 5;	//like Move but allows seperate moves on offset GridItems

	/**
	 * Values for viewAccessMode. Only MODE_GAMEPLAY accepts touch input. animationUpdate only
	 * advances in MODE_ANIMATING, or in MODE_GAMEPLAY for a passive animation.
	 */
	public static final int MODE_GAMEPLAY	= 0;	//interactive with the player
	public static final int MODE_ANIMATING	= 1;	//not currently interactive as a view, but ready to move to gameplay
	public static final int MODE_LOCKED		= 2;	//not interactive. locked from gameplay until view of another is over
	
	/**
	 * Selects which part of a square a frame or alpha animation changes. The frame branch loads
	 * base or highlight images and otherwise floater images. The alpha branch sets base or extra
	 * alpha and otherwise floater alpha.
	 */
	public static final int ANIMATION_FRAME_FLOATER	= 0;	//animate the objects image
	public static final int ANIMATION_FRAME_BASE	= 1;	//animate the square's background
	public static final int ANIMATION_FRAME_HIGHLIGHT	= 2;
	public static final int ANIMATION_FRAME_EXTRA	= 3;	//used for animating the 'extra' image
	
	protected int m_animateFrameType;	//used for frame type animations, but also as a type for alpha

	protected int m_animationType;
	/**
	 * Holds 1 or -1, and each repeat flips it. Only the alpha branch reads it, running from the
	 * end value back to the start value when it is -1.
	 */
	protected int m_animationDirection;
	/**
	 * Delay in milliseconds between animation ticks, passed to RefreshHandler.sleep.
	 */
	protected long m_animationFrameTime = 20;
	protected boolean m_animationPassive;	//animating itself: dont send complete message. Otherwise must have matching code waiting for the message!

	/**
	 * Completion codes sent to mActivityHandler. animationUpdate builds the code as the animation
	 * type plus MESSAGE_ANIMATION_COMPLETE_MOVE, so each code equals the matching ANIMATION_
	 * constant.
	 */
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE 		= 0;	//+the animation type
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME		= 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA		= 2;	
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM		= 3;	
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP	= 4;	
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI	= 5;	
	/**
	 * What code for RefreshHandler's own tick messages, which are posted only on mRedrawHandler.
	 */
	public static final int MESSAGE_REFRESH 						= 5;
	
	protected int m_movesMadeThisDrag = 0;

	/**
	 * Tick counter for the current animation. animationUpdate increments it before drawing each
	 * step and finishes once it reaches m_animateMoveIntervalsMax. Alpha and frame setups start it
	 * at -1 so their first drawn step is 0; move and drop setups start it at 0.
	 */
	protected int	 m_animateMoveIntervalsPassed;
	protected int m_animateMoveIntervalsMax;
	protected int m_animateMoveStartShiftX;
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveEndShiftY;
	/**
	 * Multiplies the tick count before it is squared in the drop animation, so a larger value
	 * lands sooner.
	 */
	protected float m_animateMoveDropSpeedScaler;
	protected float m_animateRotateStart;
	protected float m_animateRotateEnd;
	protected int m_animateAlphaEnd;
	protected int m_animateAlphaStart;

	/**
	 * -1 repeats forever. A positive count is decremented on each repeat, and 0 ends the animation
	 * after one run.
	 */
	protected int m_animateFrameRepeats;

	protected int viewAccessMode = MODE_GAMEPLAY;	//controls what can currently be selected by the user and modifies various controls
	protected boolean mViewInitialised = false;

	/**
	 * Drawable resource IDs shown in turn by the frame animation, indexed by the tick plus each
	 * square's frameAnimOffset.
	 */
	protected int[] m_animateFrameDrawableIDs;
	public static final int ANIMATION_MAX_FRAMES = 20;
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;
	
	protected short mDragStartX;
	protected short mDragStartY;

	/**
	 * Records where the last hit-tested pointer fell inside its square, as a whole percentage of
	 * the square's width and height. getSquareFromPointer sets these.
	 */
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	
	//the following track the latest pointer state
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long mCurrentPointerTime = 0;
	protected float mCurrentPointerPressure = 0.0f;

	protected boolean mDraggingAllowed = true;
	protected boolean mKeepSelectionAfterPointerPress = false;	//keep the selection even when the piece is not a legal drag target
	//value returned from onTouchEvent when the touch is not handled
	protected boolean mTouchBooleanOnConsume = true;
	
	/**
	 * When set, a passive animation that ends calls refreshBoardState(false). A non-passive
	 * animation calls postAnimationRefreshBoardState instead.
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;
	
	/**
	 * Pixel size of the laid-out grid, summed from square sizes in refreshGridPositions. The
	 * full-grid background and foreground bitmaps are created at this size.
	 */
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;
	
	/**
	 * When set, refreshGridPositions lays the grid out a quarter turn round and swaps the
	 * available width and height. onSizeChanged resets it to false before calling
	 * onSizeChangedSpecific, so a subclass must set it there to keep it.
	 */
	protected boolean mRotate90Degrees = false;

	protected boolean mHasFocus;
		
	/**
	 * Bitmap cache, indexed by the image IDs stored in squares. The field initializer sizes it
	 * with getMaxBitmaps(), which runs before any subclass field initializer or constructor body.
	 * The override must therefore not depend on subclass fields.
	 */
	protected Bitmap[]	mBitmapArray = new Bitmap[getMaxBitmaps()];
	protected int[]		mDrawableRefArray = new int[getMaxBitmaps()];
	protected short[]	mSquareTypeRefArray = new short[getMaxBitmaps()];
	public static final int 	FRAMES_OF_PIECE_ANIM = 15;
	/**
	 * Number of filled cache slots; lookups ignore slots at and beyond it.
	 */
	protected short mBitmapCount = 0;
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	protected final Paint mPaint = new Paint();
	
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that constructs the view. handlerCleanUp sets it to null, and nothing in this class
	 * recreates it.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();
	protected Handler mActivityHandler;

	//required, else crash when using xml view. Use this for inflate
	public GridBaseView2(Context context, AttributeSet attrs){
	    super(context, attrs);
	}
	//required, else crash when using xml view
	public GridBaseView2(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
	}
	
	/**
	 * Supplies the handler that receives completion messages. It must be set before any
	 * non-passive animation ends with no follow-up, because animationUpdate sends to it without a
	 * null check.
	 */
	public void InitGridBaseView(Handler aActivityHandler){
		mActivityHandler = aActivityHandler;
	}
	
	//be sure to call this to kill any redrawhandlers. onPause does NOT call this automatically.
	public void cleanUpGridBaseView(){
		// Order matters here: clearAllDraggingAndAnimation still uses mRedrawHandler, so it runs
		// before handlerCleanUp sets it to null. After this call no animation can be scheduled.
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler = null;
	}
	
	public void handlerCleanUp(){
		// Drops every pending message and callback, including a queued animation tick, and
		// releases the handler so later setup calls schedule nothing.
		if(mRedrawHandler != null){
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}
	
	
	protected void setViewAccessMode(int aMode){
		viewAccessMode = aMode;	
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Sizes reported before the subclass sets mViewInitialised are ignored and not stored.
		// Layout runs before refreshBoardState so that the board is reloaded against the new
		// square sizes and the emptied bitmap cache.
		if(mViewInitialised){
			mControlWidth = w;
			mControlHeight = h;
	
			mRotate90Degrees = false;
			setFocusable(true);
			onSizeChangedSpecific(w, h);
			
			refreshGridPositions(w, h);
			refreshBoardState(false);
		}
		
	}
	
	/**
	 * Subclass hooks. onSizeChangedSpecific runs before layout and refreshBoardState after it.
	 * postAnimationRefreshBoardState runs when a non-passive animation completes with no
	 * follow-up.
	 */
	public abstract void onSizeChangedSpecific(int w, int h);
	public abstract void refreshBoardState(boolean aForce);
	public abstract void postAnimationRefreshBoardState(boolean aForce);
	/**
	 * Called on each pointer move while a piece is selected and dragging is allowed; the return
	 * value is not used here.
	 */
	public abstract int gameSpecificDragFunction(short aPointerX, short aPointerY);
	//perform move-on-release and complete the drag
	public abstract int gameSpecificFinishDrag(short aPointerX, short aPointerY);
	/**
	 * Both run when a non-passive animation's ticks run out: gameSpecificMakeMove(false) first,
	 * then gameSpecificGetNextAnimation. A false result from the second ends the sequence.
	 */
	public abstract boolean gameSpecificMakeMove(boolean aIsCPU);
	public abstract boolean gameSpecificGetNextAnimation();
	
	//whether the given highlighted ID may be dragged
	public abstract boolean gameSpecificIsLegalDragTarget(int aTargetID);
	/**
	 * Capacity of the bitmap cache. The arrays are sized once at construction and clearAllBitmaps
	 * loops up to this value, so it must keep returning the same number.
	 */
	public abstract int getMaxBitmaps();
	public abstract boolean isGameOver();
	/**
	 * Defaults to true, so touches are swallowed once isGameOver() holds.
	 */
	public boolean inputNotAllowInEndGame(){
		return true;
	}
	/**
	 * Rendering switches read by onDraw. They control highlights on animated floaters, highlights
	 * drawn after the floater instead of under it, and highlights on every square that has one
	 * rather than only the highlighted square.
	 */
	public boolean getRenderHighlightsOnAnim(){
		return false;
	}
	public boolean getRenderHighlightsLast(){
		return false;
	}
	public boolean getRenderHighlightsAlways(){
		return false;
	}
	public GridSquareBase getSquare(int squareID){

		// Linear search of every square in row order, including those with id -1. Returns the
		// first match, or null.
		for(int count1=0; count1<gridDefinition.length; count1 ++){
			for(int count2=0; count2< gridDefinition[count1].length; count2 ++){
				if(gridDefinition[count1][count2].id == squareID){
					return gridDefinition[count1][count2];
				}
			}
		}
		return null;
	}
	
	public GridSquareBase getSquareFromGridPos(int x, int y){

		// x is the column and y the row. Each row's own length is checked, so ragged rows work,
		// and an out-of-range position gives null.
		if(y<gridDefinition.length && y>=0 && x< gridDefinition[y].length && x >=0)
			return gridDefinition[y][x];
		return null;
		
	}
	
	public void setDragShift(int dragOffsetX, int dragOffsetY, float rotation, boolean aRotatePivot){
		// Moves every animated square's floater to the same offset and rotation, then invalidates
		// only the union of each square's old and new rectangles. Left and top start at 9999 and
		// right and bottom at 0, so the first comparison always replaces them.
		int top = 9999;
		int left = 9999;
		int bottom = 0;
		int right = 0;
		
		for(int count1 = 0; count1 < importantSquares.length; count1 ++){
			GridSquareBase square =  importantSquares[count1];

			if(square.beingAnimated){
				int tempPosX = square.posX;
				int tempPosY = square.posY;
				//fix pivot spot for rotation
				int tempSizeX = square.sizeX;
				int tempSizeY = square.sizeY;
				if(aRotatePivot){	//enlarge to a square covering the rotated image
					// Example: a 70x50 square becomes a 100x100 box (70*10/7), moved left by 15
					// and up by 25 to keep its centre. 10/7 is slightly more than the ratio of a
					// square's diagonal to its side, so the rotated image stays inside the box.
					if(tempSizeX<=tempSizeY){
						tempSizeX = tempSizeY;
					}
					tempSizeX = tempSizeX * 10 / 7;
					int shiftPivotX = tempSizeX - square.sizeX;
					int shiftPivotY = tempSizeX - square.sizeY;
					tempPosX -= shiftPivotX/2;
					tempPosY -= shiftPivotY/2; 
					tempSizeY = tempSizeX;
				}
			
				//first do top and left calculations for old position
				if((tempPosX + square.floaterShiftX)<left){
					left = tempPosX + square.floaterShiftX;
				}
				if((tempPosY + square.floaterShiftY)<top){
					top = tempPosY + square.floaterShiftY;
				}
				if((tempPosX + square.floaterShiftX + tempSizeX)>right){
					right = tempPosX + square.floaterShiftX + tempSizeX;
				}
				if((tempPosY + square.floaterShiftY + tempSizeY)>bottom){
					bottom = tempPosY + square.floaterShiftY + tempSizeY;
				}
				
				//now find the new rectangle
				square.floaterShiftX = (short) dragOffsetX;
				square.floaterShiftY = (short) dragOffsetY;
				square.floaterRotation = rotation;
				
				if((tempPosX + square.floaterShiftX)<left){
					left = tempPosX + square.floaterShiftX;
				}
				if((tempPosY + square.floaterShiftY)<top){
					top = tempPosY + square.floaterShiftY;
				}
				if((tempPosX + square.floaterShiftX + tempSizeX)>right){
					right = tempPosX+square.floaterShiftX + tempSizeX;
				}
				if((tempPosY + square.floaterShiftY + tempSizeY)>bottom){
					bottom = tempPosY+square.floaterShiftY + tempSizeY;
				}

				
			}
		}
		//This implementation does partial invalidation
		invalidate(left, top, right, bottom);
		
	}
	
	public void setDragShift_Single(GridSquareBase aGridSquare, int dragOffsetX, int dragOffsetY, boolean aForce){
		GridSquareBase square =  aGridSquare;
		// Works like setDragShift for one square without rotation: it invalidates the old and new
		// rectangles and resets floaterRotation to 0. It does nothing unless the square is
		// animated and either the offset is nonzero or aForce is set.
		if(square.beingAnimated && (dragOffsetX != 0 || dragOffsetY != 0 || aForce)){
			int left = 9999;
			int top = 9999;
			int bottom = 0;
			int right = 0;
			int tempPosX = square.posX;
			int tempPosY = square.posY;
		
			//first do top and left calculations for old position
			if((tempPosX + square.floaterShiftX)<left){
				left = tempPosX + square.floaterShiftX;
			}
			if((tempPosY + square.floaterShiftY)<top){
				top = tempPosY + square.floaterShiftY;
			}
			if((tempPosX + square.floaterShiftX + square.sizeX)>right){
				right = tempPosX + square.floaterShiftX + square.sizeX;
			}
			if((tempPosY + square.floaterShiftY + square.sizeY)>bottom){
				bottom = tempPosY + square.floaterShiftY + square.sizeY;
			}
			
			//now find the new rectangle
			square.floaterShiftX = (short) dragOffsetX;
			square.floaterShiftY = (short) dragOffsetY;
			square.floaterRotation = 0f;
			
			if((tempPosX + square.floaterShiftX)<left){
				left = tempPosX + square.floaterShiftX;
			}
			if((tempPosY + square.floaterShiftY)<top){
				top = tempPosY + square.floaterShiftY;
			}
			if((tempPosX + square.floaterShiftX + square.sizeX)>right){
				right = tempPosX+square.floaterShiftX + square.sizeX;
			}
			if((tempPosY + square.floaterShiftY + square.sizeY)>bottom){
				bottom = tempPosY+square.floaterShiftY + square.sizeY;
			}
			
			invalidate(left, top, right, bottom);
		}
	}

	public void animationUpdate(){
		// Runs one animation tick for RefreshHandler. It handles repeats first, then either
		// finishes the animation or advances one step and schedules the next tick. In any other
		// mode it does nothing and schedules nothing, which stops the loop.
		if(viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive)){
			if(m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax){
				// At the end of a non-move animation with repeats left (or -1 for forever), the
				// counter goes back to -1 and the direction flips, so this same tick advances it
				// to 0 instead of finishing. The frame branch does not read the direction, so a
				// frame repeat replays from the first frame.
				if(m_animationType != ANIMATION_MOVE && m_animationType != ANIMATION_MOVE_MULTI){

					boolean reverse = false;
					if(m_animateFrameRepeats==-1){
						reverse = true;
					}else if(m_animateFrameRepeats > 0){
						m_animateFrameRepeats--;
						reverse = true;
					}

					if(reverse){
						m_animateMoveIntervalsPassed = -1;
						m_animationDirection = -m_animationDirection;
					}
				}
			}
			if(m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax){
				// Non-passive: the subclass applies the move and may queue another animation. Only
				// when it queues none is the activity told, gameplay mode restored and
				// postAnimationRefreshBoardState run. Passive animations just return to gameplay
				// mode. This method posts no further tick in either case.
				if(!m_animationPassive){
					gameSpecificMakeMove(false);
					
					boolean didAnything = 	gameSpecificGetNextAnimation();

					if(!didAnything){
						// The message what is the animation type plus
						// MESSAGE_ANIMATION_COMPLETE_MOVE, so ANIMATION_FRAME gives
						// MESSAGE_ANIMATION_COMPLETE_FRAME.
						Message msg = mActivityHandler.obtainMessage(m_animationType + MESSAGE_ANIMATION_COMPLETE_MOVE);
						mActivityHandler.sendMessage(msg);
						viewAccessMode = MODE_GAMEPLAY;
						postAnimationRefreshBoardState(false);
						
					}
				}else{
					viewAccessMode = MODE_GAMEPLAY;
					if(mAutoRefreshAfterPassiveAnim){
						refreshBoardState(false);
					}
				}
			}else{
				m_animateMoveIntervalsPassed +=1;	
				
				if(m_animationType == ANIMATION_MOVE){
					//basically just a sin curve easing from 0 to 1
					double offsetPCT = ( Math.sin(Math.PI * ((float)m_animateMoveIntervalsPassed)  / ((float)m_animateMoveIntervalsMax)  - (Math.PI/2)) + 1)/2;
					int offsetMoveX = (int) (m_animateMoveEndShiftX * offsetPCT);
					int offsetMoveY = (int) (m_animateMoveEndShiftY * offsetPCT);
						
					float deltaRotate = m_animateRotateEnd - m_animateRotateStart;
					int offsetRotate = (int) (deltaRotate * offsetPCT);

					// A nonzero rotation makes setDragShift enlarge the invalidated area so the
					// turned image is repainted.
					boolean rotating = (m_animateRotateEnd-m_animateRotateStart) != 0f;
					
					//clamp to the end shift
					if(Math.abs(offsetMoveX) > Math.abs(m_animateMoveEndShiftX)){
						offsetMoveX = m_animateMoveEndShiftX;
					}
					if(Math.abs(offsetMoveY) > Math.abs(m_animateMoveEndShiftY)){
						offsetMoveY = m_animateMoveEndShiftY;
					}
						
						
					setDragShift(	offsetMoveX+m_animateMoveStartShiftX,
							offsetMoveY+m_animateMoveStartShiftY, 
							offsetRotate+m_animateRotateStart, rotating);
				}if(m_animationType == ANIMATION_MOVE_MULTI){
					// Each animated square moves by its own animShift, set by
					// setBeingAnimated_FromTo and similar calls, with the same easing. The shift
					// is measured from the square's current posX and posY.
					double offsetPCT = ( Math.sin(Math.PI * ((float)m_animateMoveIntervalsPassed)  / ((float)m_animateMoveIntervalsMax)  - (Math.PI/2)) + 1)/2;
					
					for(int count1 = 0; count1<importantSquares.length; count1 ++){
						
						if(importantSquares[count1].beingAnimated ){
							
							int offsetMoveX = (int) (importantSquares[count1].animShiftX * offsetPCT);
							int offsetMoveY = (int) (importantSquares[count1].animShiftY * offsetPCT);
							
							if(Math.abs(offsetMoveX) > Math.abs(importantSquares[count1].animShiftX)){
								offsetMoveX = importantSquares[count1].animShiftX;
							}
							if(Math.abs(offsetMoveY) > Math.abs(importantSquares[count1].animShiftY)){
								offsetMoveY = importantSquares[count1].animShiftY;
							}
							setDragShift_Single(importantSquares[count1], offsetMoveX, offsetMoveY,true);
						}
							
					}
					
				}else if(m_animationType == ANIMATION_MOVE_DROP){
					// Falling squares. Each square's tick count is reduced by its frameAnimOffset
					// (clamped to 0), so squares can start late. The fall distance is
					// (ticks*scaler) squared; scaler 2 at tick 5 falls 100 pixels. A square that
					// reaches the end shift is pinned there; once all have, the counter jumps to
					// the maximum so the next tick finishes.
					boolean completeAll = true;
					int tempInterval;
					
					for(int count1 = 0; count1<importantSquares.length; count1 ++){
						
						if(importantSquares[count1].beingAnimated ){
							tempInterval = m_animateMoveIntervalsPassed - importantSquares[count1].frameAnimOffset;
							if(tempInterval<0){
								tempInterval = 0;
							}
							
							float intervalSquare = tempInterval * m_animateMoveDropSpeedScaler;
							int offsetDropY = (int) (intervalSquare*intervalSquare);
							if((m_animateMoveStartShiftY + offsetDropY)>= m_animateMoveEndShiftY){
								setDragShift_Single(importantSquares[count1], 
										m_animateMoveStartShiftX ,
										m_animateMoveEndShiftY, true);
							}else{
								setDragShift_Single(importantSquares[count1], 
										m_animateMoveStartShiftX, 
										m_animateMoveStartShiftY+offsetDropY,false);
								completeAll = false;
							}
						}//end if animate single
					}//end for
					if(completeAll){
						m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;
					}
				}else if(m_animationType == ANIMATION_FRAME){
					// Each animated square shows frame frameAnimOffset + tick; here the offset is
					// added, whereas the drop branch subtracts it. Indices outside the array are
					// skipped, so a negative offset delays a square and the extra steps leave its
					// last frame showing. The load methods only repaint when the cached slot
					// changes.
					for(int count1 = 0; count1<importantSquares.length; count1 ++){
						
						if(importantSquares[count1].beingAnimated ){
							int tempAnimateCurrentFrame = importantSquares[count1].frameAnimOffset + m_animateMoveIntervalsPassed;
							
							if(	tempAnimateCurrentFrame >= 0 &&
									tempAnimateCurrentFrame < m_animateFrameDrawableIDs.length){
								
								if(m_animateFrameType == ANIMATION_FRAME_BASE ){	
									loadBaseImage(importantSquares[count1].id, m_animateFrameDrawableIDs[tempAnimateCurrentFrame]);
									
								}else if(m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT ){	
									loadHighlightImage(importantSquares[count1].id, m_animateFrameDrawableIDs[tempAnimateCurrentFrame]);
									
								}else{
									// Frame images are loaded as floaters that keep the square's
									// floater type.
									loadFloaterImage(importantSquares[count1].id, m_animateFrameDrawableIDs[tempAnimateCurrentFrame], importantSquares[count1].floaterTypeID, Bitmap.Config.ARGB_8888);
								}
							}
						}
							
					}
							
					
				}else if(m_animationType == ANIMATION_ALPHA){
					// Alpha is the start value plus tick/max of the range, or the mirror of that
					// while the direction is -1. Example: 0 to 255 over 10 ticks gives 102 at tick
					// 4 going forward and 153 coming back.
					float alphaRange = m_animateAlphaEnd - m_animateAlphaStart;
					int alphaShiftAbs = (int) (m_animateMoveIntervalsPassed*alphaRange/m_animateMoveIntervalsMax);
					short alphaShift = (short)  (m_animateAlphaStart + (m_animationDirection == -1?
							(int) alphaRange-alphaShiftAbs:alphaShiftAbs));
					for(int count1 = 0; count1<importantSquares.length; count1 ++){
						
						if(importantSquares[count1].beingAnimated ){
							if(m_animateFrameType == ANIMATION_FRAME_BASE ){	
								importantSquares[count1].baseAlpha = alphaShift;
							}else if(m_animateFrameType == ANIMATION_FRAME_EXTRA){
								importantSquares[count1].extraAlpha = alphaShift;
							}else{
								importantSquares[count1].floaterAlpha = alphaShift;
							}
							//force a redraw of the square as we are animating the Alpha
							invalidate(importantSquares[count1].posX, 
									importantSquares[count1].posY, 
									importantSquares[count1].posX + importantSquares[count1].sizeX,
									importantSquares[count1].posY + importantSquares[count1].sizeY);
							
						}
							
					}
				}

				// Posting the next tick here keeps the loop running. Once handlerCleanUp has run
				// the handler is null, and the animation stops at this step.
				if(mRedrawHandler != null)
					mRedrawHandler.sleep(m_animationFrameTime);    
			}
		}
	}
	
	public boolean selectPieceFromPointer(short pointerX, short pointerY){
		// Selects the square under the pointer only if it holds a floater. It clears any previous
		// highlight first, so a miss leaves nothing highlighted. On success it records the drag
		// start, flags the square (or every square of its floater type) as animated and
		// invalidates it at zero offset.
		if(isGameOver()){
			return false;
		}
	
		mHighlightedID = -1;	//incase nothing
		mPieceSelected = false;		
		GridSquareBase square = getSquareFromPointer(pointerX, pointerY);
		
		if(square != null){
			if(square.floaterTypeID != GridSquareBase.SQUARE_NO_IMAGE){
				m_movesMadeThisDrag = 0;
				
				mPieceSelected = true;
				mDragStartX = pointerX;
				mDragStartY = pointerY;
				if(mFloaterTypeBasedMovement){
					mHighlightedID = square.floaterTypeID;
					setBeingAnimated_FloatType(mHighlightedID);
				}else{
					mHighlightedID = square.id;
					setBeingAnimated_SquareID(mHighlightedID);
				}
				
				setDragShift(0, 0, 0,false);		
			
				return true;
			}
		}								
		return false;
	}
	
	@Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    		// Focus feeds getRenderHighlights, so gaining or losing it repaints the whole view to
    		// show or hide highlights.
    		mHasFocus = gainFocus;
            invalidate();
    }	
	public boolean toggleSelectPiece(){
		//if nothing hightlighted/picked up, do nothing
		if(mHighlightedID >= 0){
			mPieceSelected = !mPieceSelected;
		}
		
		return mPieceSelected;
	}
	
	public void setBeingAnimated_SquareID(int aSquareID){
		// Flags one square as animated without clearing any others; unknown IDs are ignored.
		GridSquareBase square = getSquare(aSquareID);
		if(square!= null){
			square.beingAnimated = true;
		}
	}
	
	public void setBeingAnimated_FromTo( int aFromID, int aToID){
		// Prepares a MOVE_MULTI step. The from-square starts at its own position, and its
		// animShift is the pixel distance to the to-square: posX 60 to posX 180 gives animShiftX
		// 120. Nothing changes if either ID is unknown.
		GridSquareBase squareFrom = getSquare(aFromID);
		GridSquareBase squareTo = getSquare(aToID);
		if(squareFrom!= null && squareTo !=null){
			squareFrom.beingAnimated = true;
			squareFrom.animStartX = squareFrom.posX;
			squareFrom.animStartY = squareFrom.posY;
			squareFrom.animShiftX = (short) (squareTo.posX - squareFrom.animStartX);
			squareFrom.animShiftY = (short) (squareTo.posY - squareFrom.animStartY);
		}
	}
	
	public void setBeingAnimated_FromToXY( int aFromID, int aToXPos, int aToYPos){
		// Same as setBeingAnimated_FromTo, with the target given in pixels.
		GridSquareBase squareFrom = getSquare(aFromID);
		if(squareFrom!= null){
			squareFrom.beingAnimated = true;
			squareFrom.animStartX = squareFrom.posX;
			squareFrom.animStartY = squareFrom.posY;
			squareFrom.animShiftX = (short) (aToXPos - squareFrom.animStartX);
			squareFrom.animShiftY = (short) (aToYPos - squareFrom.animStartY);
		}
	}

	public void setBeingAnimated_FromXYToXY( int aFromID, int aFromXPos, int aFromYPos, int aToXPos, int aToYPos){
		// Records an explicit start point. MOVE_MULTI still applies animShift from the square's
		// current position, because animationUpdate does not read the animStart values.
		GridSquareBase squareFrom = getSquare(aFromID);
		
		if(squareFrom!= null){
			squareFrom.beingAnimated = true;
			squareFrom.animStartX = (short) aFromXPos;
			squareFrom.animStartY = (short) aFromYPos;
			squareFrom.animShiftX = (short) (aToXPos - squareFrom.animStartX);
			squareFrom.animShiftY = (short) (aToYPos - squareFrom.animStartY);
		}
	}
	public void setBeingAnimated_FromToXY_Reverse( int aFromID, int aToXPos, int aToYPos){
		// Makes a piece arrive at its square from a pixel point. posX and posY are moved to that
		// point, and animShift is the distance back; a square at 200 with point 50 gives posX 50
		// and animShiftX 150. Hit-testing and drawing use the moved position until
		// refreshGridPositions recomputes it.
		GridSquareBase squareFrom = getSquare(aFromID);
		if(squareFrom!= null){
			squareFrom.beingAnimated = true;
			squareFrom.animStartX = (short) aToXPos;
			squareFrom.animStartY = (short) aToYPos;
			squareFrom.animShiftX = (short) (squareFrom.posX - aToXPos);
			squareFrom.animShiftY = (short) (squareFrom.posY - aToYPos);
			
			//set the actual position to the start of the animation
			squareFrom.posX = squareFrom.animStartX;
			squareFrom.posY = squareFrom.animStartY;
		}
	}
	public void setFrameAnimOffset_SquareID(int aSquareID, int aOffsetFrames){
		// Per-square delay: frame animations add it to the tick and drop animations subtract it.
		GridSquareBase square = getSquare(aSquareID);
		if(square!= null){
			square.frameAnimOffset = (short) aOffsetFrames;
		}
	}
	
	public void setBeingAnimated_FloatType(short floatTypeID){
		// Clears the animated flag on every square, then sets it on each square whose floater type
		// matches, so only that type moves.
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				gridDefinition[count1][count2].beingAnimated = false;
				if(gridDefinition[count1][count2].floaterTypeID == floatTypeID){
					gridDefinition[count1][count2].beingAnimated = true;
				}
				
			}
		}
	}
	
	public void clearBeingAnimated(){

		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				gridDefinition[count1][count2].beingAnimated = false;
			}
		}
	}
	
	public void clearAllDraggingAndAnimation(){
		
		//if there is a pending message, remove it
		if(mRedrawHandler!= null)
			mRedrawHandler.removeCallbacksAndMessages(null);
		
		m_movesMadeThisDrag = 0;

		mPieceSelected = false;
		for(int count1=0; count1<gridDefinition.length; count1 ++){
			for(int count2=0; count2<gridDefinition[count1].length; count2 ++){
				if(gridDefinition[count1][count2].beingAnimated || gridDefinition[count1][count2].floaterShiftX != 0 || gridDefinition[count1][count2].floaterShiftY != 0){
					gridDefinition[count1][count2].needsRendering = true;	//was being moved so needs re-rendering
				}
				gridDefinition[count1][count2].beingAnimated = false;
				gridDefinition[count1][count2].floaterShiftX = 0;
				gridDefinition[count1][count2].floaterShiftY = 0;
				gridDefinition[count1][count2].floaterRotation = 0;
				
			}
		}
		invalidate();
	}
	
	public GridSquareBase getSquareFromPointer(short pointerX, short pointerY){
		// Returns the first square in row order whose rectangle holds the point; right and bottom
		// edges are exclusive. Example: posX 100, sizeX 60 and pointerX 130 give 30 pixels in and
		// m_selectionPctX 50. A zero-sized square can never contain the point, so the division is
		// never by zero. Percentages reset to 0 when nothing is hit.
		m_selectionPctX = 0;
		m_selectionPctY = 0;		
		
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				if((pointerX>=gridDefinition[count1][count2].posX) && (pointerX<(gridDefinition[count1][count2].posX + gridDefinition[count1][count2].sizeX)) 
						&& (pointerY>=gridDefinition[count1][count2].posY) && (pointerY<(gridDefinition[count1][count2].posY + gridDefinition[count1][count2].sizeY))){			
	
					int selectedSizeX = pointerX - gridDefinition[count1][count2].posX;	//e.g. 20 px in
					int selectedSizeY = pointerY - gridDefinition[count1][count2].posY;	//e.g. 20 px in
					m_selectionPctX = (short) ((100*selectedSizeX)/gridDefinition[count1][count2].sizeX);
					m_selectionPctY = (short) ((100*selectedSizeY)/gridDefinition[count1][count2].sizeY);					

					return gridDefinition[count1][count2];
				}		
			}
		}
		return null;
	}
	
	public GridSquareBase getSquareOfSquareID(short aSquareID){
		// Searches important squares only, so unlike getSquare it never finds a square with id -1.
		for(int count1 = 0; count1<importantSquares.length; count1 ++){
			if(importantSquares[count1].id == aSquareID){
				return importantSquares[count1];
			}
		}
		return null;
	}
	
	public GridSquareBase getSquareOfFloaterID(short floatTypeID){
		// Returns the first important square that holds the given floater type.
		for(int count1 = 0; count1<importantSquares.length; count1 ++){
			if(importantSquares[count1].floaterTypeID == floatTypeID){
				return importantSquares[count1];
			}
		}
		return null;
	}
	
	//-1 runs perpetually
	public void setupAnimation_Alpha(int aFrom, int aTo, int aPartAnimating,
			int aIntervals, int aRepeats, int aFrameMillis, boolean aPassive){
		// Passive alpha animations keep the view in gameplay mode and send no completion message.
		// The first step runs immediately in this call, and it schedules the rest.
		m_animationPassive = aPassive;
		
		if(m_animationPassive){
			viewAccessMode = MODE_GAMEPLAY;
		}else{
			viewAccessMode = MODE_ANIMATING;
		}
		
		m_animationType = ANIMATION_ALPHA;
		m_animateFrameType = aPartAnimating;
		m_animationFrameTime = aFrameMillis;
		m_animateFrameRepeats = aRepeats;
		m_animationDirection = 1;
		
		m_animateMoveIntervalsPassed = -1;	//start at 0 after call to animationUpdate
		m_animateMoveIntervalsMax = aIntervals;
		
		m_animateAlphaStart = aFrom;
		m_animateAlphaEnd = aTo; 
		
		animationUpdate();
	}
	
	public void setupAnimation_Frame(int[] aBitmapIDarray, 
			int animateExtraSteps, 
			int aPartAnimating, 
			int aRepeats, int aFrameMillis, boolean aPassive){
		m_animationPassive = aPassive;
		
		if(m_animationPassive){
			viewAccessMode = MODE_GAMEPLAY;
		}else{
			viewAccessMode = MODE_ANIMATING;
		}
		
		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = aPartAnimating;
		m_animationFrameTime = aFrameMillis;
		m_animateFrameRepeats = aRepeats;
		
		m_animateMoveIntervalsPassed = -1;	//start at 0 after call to animationUpdate
		// Example: 5 bitmaps and 3 extra steps give a maximum of 7. Ticks 0 to 7 then run, and the
		// last frame is held for the final 3.
		m_animateMoveIntervalsMax = aBitmapIDarray.length-1 + animateExtraSteps;
		m_animateFrameDrawableIDs = aBitmapIDarray;
		
		animationUpdate();
	}
	
	//Min is start, Max is end. 
	//End shift should be net shift
	public void setupAnimation(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY,
								float aRotationStart, float aRotationEnd,
			int aIntervals, int aFrameMillis){
		// Sets up ANIMATION_MOVE for the squares already flagged as animated. Unlike the alpha and
		// frame setups, it runs no step now and posts the first tick after one frame delay. Fewer
		// than 2 intervals are raised to 2.
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = aFrameMillis;
		
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;	//0, not used anyway
		m_animateMoveStartShiftX = aStartShiftX;
		m_animateMoveStartShiftY = aStartShiftY;
		m_animateMoveEndShiftX = aEndShiftX;
		m_animateMoveEndShiftY = aEndShiftY;
		m_animateRotateStart = aRotationStart;
		m_animateRotateEnd = aRotationEnd;
		m_animateMoveIntervalsMax = aIntervals>1?aIntervals:2;

		if(mRedrawHandler!= null)
			mRedrawHandler.sleep(m_animationFrameTime);    
	}
	
	//this ANIMATION_MOVE_MULTI
	//it moves the individual tiles flagged as being animated, each by its own animShift
	//use ANIMATION_MOVE when the selected tile does not record the source position of a move
	//the shifts are set by setBeingAnimated_FromTo and similar functions
	public void setupAnimation_Multi(
			int aIntervals, int aFrameMillis){
		// Uses the same scheduling as setupAnimation; each square's shift must already be set.
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;	//if passive = true, doesnt send activity message

		m_animationType = ANIMATION_MOVE_MULTI;
		m_animationFrameTime = aFrameMillis;
		
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;	//0, not used anyway
		m_animateMoveIntervalsMax = aIntervals>1?aIntervals:2;
		
		
		if(mRedrawHandler!= null)
			mRedrawHandler.sleep(m_animationFrameTime);    
	}
	
	public void setupAnimation_Auto(
			int aExistingSquareAID, 
			int aNonExistingSquareBID,
			float aRotationStart, float aRotationEnd, int aIntervals, int aFrameMillis){
		// Animates one square's floater to another square's position with ANIMATION_MOVE, taking
		// the end shift from their positions: posX 60 to 180 gives an end shift of 120. The first
		// square is flagged even if either ID is unknown, and in that case nothing else is set up.
		setBeingAnimated_SquareID(aExistingSquareAID);
		
		GridSquareBase squareFrom = getSquare(aExistingSquareAID);
		GridSquareBase squareTo = getSquare(aNonExistingSquareBID);
		
		if(squareFrom!= null && squareTo !=null){
			
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationFrameTime = aFrameMillis;
			
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;	//0, not used anyway
			//Use automatically calculated shifts
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX ;
			m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY ;
			
			m_animateRotateStart = aRotationStart;
			m_animateRotateEnd = aRotationEnd;
			// Applied at once, so the first frame already shows the start angle.
			squareFrom.floaterRotation = aRotationStart;
			m_animateMoveIntervalsMax = aIntervals>1?aIntervals:2;

			if(mRedrawHandler!= null)
				mRedrawHandler.sleep(m_animationFrameTime);  
		}
	}
	
	//do the scaler as its own parameter
	public void setupAnimation_Drop(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY,
			float aDropSpeedScaler, int aFrameMillis){
		
		// Drop animations are non-passive and end when every animated square reaches aEndShiftY.
		// aEndShiftX is stored, but the drop branch keeps squares at aStartShiftX throughout.
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = aFrameMillis;
		
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;	//0, not used anyway
		m_animateMoveStartShiftX = aStartShiftX;
		m_animateMoveStartShiftY = aStartShiftY;
		m_animateMoveEndShiftX = aEndShiftX;
		m_animateMoveEndShiftY = aEndShiftY;
		m_animateRotateStart = 0f;
		m_animateRotateEnd = 0f;

		m_animateMoveIntervalsMax = 10000;	//High number...run until landed
		m_animateMoveDropSpeedScaler = aDropSpeedScaler;

		if(mRedrawHandler!= null)
			mRedrawHandler.sleep(m_animationFrameTime);    
		
	}
	
	public void setupAnimation_Drop_Auto(
			int aExistingSquareAID, 
			int aNonExistingSquareBID,
			float aDropSpeedScaler, int aFrameMillis){
		// Drops one square's floater to another square's position. The end shift is the difference
		// between their positions, and as in the drop branch only the Y part moves the piece.
		// Nothing is scheduled if either ID is unknown, though the first square stays flagged.
		setBeingAnimated_SquareID(aExistingSquareAID);

		GridSquareBase squareFrom = getSquare(aExistingSquareAID);
		GridSquareBase squareTo = getSquare(aNonExistingSquareBID);
		
		if(squareFrom!= null && squareTo !=null){
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE_DROP;
			m_animationFrameTime = aFrameMillis;
			
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;	//0, not used anyway
			//Use automatically calculated shifts
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX ;
			m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY ;
			m_animateRotateStart = 0f;
			m_animateRotateEnd = 0f;
	
			m_animateMoveIntervalsMax = 10000;	//High number...run until landed
			m_animateMoveDropSpeedScaler = aDropSpeedScaler;
		
			if(mRedrawHandler!= null)
				mRedrawHandler.sleep(m_animationFrameTime);    
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touch is ignored when the game is over and inputNotAllowInEndGame() holds, or when the
		// view is not in gameplay mode; both cases return mTouchBooleanOnConsume. Time and
		// pressure are recorded for every event that passes the game-over check.
		if(isGameOver() && inputNotAllowInEndGame()){
			return mTouchBooleanOnConsume;
		}
		mCurrentPointerTime = event.getEventTime();
		mCurrentPointerPressure = event.getPressure();
		
		if(viewAccessMode == MODE_GAMEPLAY){
			// Build.VERSION.SDK is the API level as a string. Below 5 the single-pointer
			// MotionEvent calls are used; otherwise pointer-aware calls go through
			// PointerAPIWrapper.
			boolean isUsingApiLevel3 = Integer.parseInt(Build.VERSION.SDK) < 5;
			
			if(isUsingApiLevel3){
				mCurrentPointerX = (short)event.getX();
				mCurrentPointerY = (short)event.getY();
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
						// A new press cancels everything in progress, including a passive
						// animation's queued tick, before hit-testing. If the hit square is not a
						// legal drag target, the selection is dropped unless
						// mKeepSelectionAfterPointerPress is set or dragging is disabled.
						clearAllDraggingAndAnimation();
						if(selectPieceFromPointer((short)event.getX(), (short)event.getY())){
							if(mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress){
								clearAllDraggingAndAnimation();
								mHighlightedID = -1;	//incase nothing
								mPieceSelected = false;
							}								
						}else{
							// A press that hits no floater returns mTouchBooleanOnConsume here
							// rather than the final true.
							return mTouchBooleanOnConsume;
						}
				}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed){
						gameSpecificDragFunction((short)event.getX(), (short)event.getY());						
					}
				}else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed){
						gameSpecificFinishDrag((short)event.getX(), (short)event.getY());							
					}
				}
			}else{	//using API level 5 or greater, allows multitouch, etc
				mCurrentPointerX = (short)event.getX();
				mCurrentPointerY = (short)event.getY();

					int motionEventAction = PointerAPIWrapper.getActionType(event);
					// A pointer-up reported by the wrapper is handled as ACTION_UP. It ends the
					// drag at the event's first-pointer coordinates and stops pointer tracking.
					if(PointerAPIWrapper.isACTION_POINTER_UP_event(event)){
						motionEventAction = MotionEvent.ACTION_UP;
					}
					switch(	motionEventAction	){
					case MotionEvent.ACTION_DOWN:{

						//Here we track the pointer id 0, which will be the key pointer, should another be pressed while one
						// is down. The active pointer id allows us to validate additional UP or MOVE actions, i.e. ignore them
						// UNLESS the active pointer's MOVE action is detected
						mActivePointerId = PointerAPIWrapper.getPointerId(event,  0);
						clearAllDraggingAndAnimation();
						
						if(selectPieceFromPointer((short)event.getX(), (short)event.getY())){
							if(mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress){
								clearAllDraggingAndAnimation();
								mHighlightedID = -1;	//incase nothing
								mPieceSelected = false;
							}								
						}else{
							return mTouchBooleanOnConsume;
						}

						}break;
					case MotionEvent.ACTION_MOVE:{
						// Moves are handled only while a press is tracked. The drag uses the
						// tracked pointer's position, which also becomes mCurrentPointerX and
						// mCurrentPointerY, and the whole view is invalidated. This case always
						// returns true.
						if(mActivePointerId != INVALID_POINTER_ID){
							
							if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed){
								int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
								float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
								float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
								gameSpecificDragFunction((mCurrentPointerX = (short)x), (mCurrentPointerY = (short)y));
								
							}
							invalidate();
						}
						return true;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:{
						// Releasing ends tracking, and the subclass finishes the drag at the event
						// position.
						mActivePointerId = INVALID_POINTER_ID;
						if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed){
							gameSpecificFinishDrag((short)event.getX(), (short)event.getY());							
						}
						}break;
					}//end switch
			}				
			return true;
		}
		return mTouchBooleanOnConsume;
	}	
	
	
	
	public void clearAllBitmaps(){
		
		// Recycles the background, second background, foreground and every cached tile bitmap, and
		// empties the cache. Image IDs held by squares still point at the old slot numbers, so
		// images must be loaded again; onSizeChanged follows layout with refreshBoardState.
		if(mBitmapBackground != null){
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if(mBitmapBackground2 != null){
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}	
		if(mBitmapForeground != null){
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}		
		
		mBitmapCount = 0;
		for(int count1 = 0; count1<getMaxBitmaps(); count1 ++){
			if(mBitmapArray[count1] != null){
				mBitmapArray[count1].recycle();
				mBitmapArray[count1] = null;
				mDrawableRefArray[count1] = -1;
				mSquareTypeRefArray[count1] = -1;
			}			
		}
	}
	
	
	//aForExtra should be false by default
	public int getBitmapIndex(int aSquareID, int aDrawableID, Bitmap.Config aConfig, boolean aForExtra){
		for(int count1 = 0; count1<mBitmapCount; count1 ++){
			if(	mDrawableRefArray[count1] == aDrawableID){
				return count1;
			}
		}
		if(mBitmapCount < getMaxBitmaps()){
			GridSquareBase tempSquare = getSquare(aSquareID);
			if(tempSquare!= null){
				Drawable imageDrawable = getContext().getResources().getDrawable(aDrawableID);
				short tempSizeX = tempSquare.sizeX;
				short tempSizeY =tempSquare.sizeY;
				if(aForExtra){
					tempSizeX = tempSquare.extraSizeX;
					tempSizeY =tempSquare.extraSizeY;
				}
				
				Bitmap tempBitmap = Bitmap.createBitmap(tempSizeX, tempSizeY, aConfig);
				Canvas canvas = new Canvas(tempBitmap);
				imageDrawable.setBounds(0, 0, tempSizeX, tempSizeY);
				imageDrawable.draw(canvas);
				
				mBitmapArray[mBitmapCount] = tempBitmap;
				mDrawableRefArray[mBitmapCount] = aDrawableID;
				mBitmapCount ++;
				return mBitmapCount-1;
			}
		}
		return -1;
	}
	
	/**
	 * Same caching with an explicit pixel size and ARGB_8888, for images not tied to a square. A
	 * cached drawable comes back at whatever size it was first made.
	 */
	public int getBitmapIndex(int sizeX, int sizeY, int aDrawableID){
		for(int count1 = 0; count1<mBitmapCount; count1 ++){
			if(	mDrawableRefArray[count1] == aDrawableID){
				return count1;
			}
		}
		if(mBitmapCount < getMaxBitmaps()){
				Drawable imageDrawable = getContext().getResources().getDrawable(aDrawableID);

				Bitmap tempBitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tempBitmap);
				imageDrawable.setBounds(0, 0, sizeX, sizeY);
				imageDrawable.draw(canvas);
				
				mBitmapArray[mBitmapCount] = tempBitmap;
				mDrawableRefArray[mBitmapCount] = aDrawableID;
				mBitmapCount ++;
				return mBitmapCount-1;
		}
		return -1;
	}
	
	public void loadBaseImage(int aSquareID, int aDrawableID ){

		// Sets a square's base image by drawable resource ID and caches the bitmap; the square is
		// repainted only when its slot changes. -1 clears the base image. An unknown square or a
		// full cache leaves it unchanged.
		if(aDrawableID != -1){
			int bitmapIndex = getBitmapIndex(aSquareID, aDrawableID, Bitmap.Config.ARGB_8888, false);
			
			if(bitmapIndex!= -1){
				GridSquareBase square = getSquare(aSquareID);
				if(square!= null){
					if(square.baseImageID != bitmapIndex){
						square.baseImageID = (short)bitmapIndex;
						square.needsRendering = true;
						invalidate(square.posX, square.posY, 
								square.posX + square.sizeX,
								square.posY + square.sizeY );
					}
				}
			}
		}else{	//-1 assigned, so remove any image
			GridSquareBase square = getSquare(aSquareID);
			if(square!= null){
				square.baseImageID = GridSquareBase.SQUARE_NO_IMAGE;
				square.needsRendering = true;
				invalidate(square.posX, square.posY, 
						square.posX + square.sizeX,
						square.posY + square.sizeY );
			}
		}
	}
	
	//a drawable ID of -1 removes the floater image and type from the square
	public GridSquareBase loadFloaterImage(int aSquareID, int aDrawableID, short floatTypeID, Bitmap.Config aConfig){
		
		// Assigns the image and floater type together, and resets floaterAlpha to 255 when either
		// changes. Returns the square even when nothing changed, and null when the image cannot be
		// cached or the square is unknown. Clearing the type makes selectPieceFromPointer treat
		// the square as empty.
		if(aDrawableID != -1){
			int bitmapIndex = getBitmapIndex(aSquareID, aDrawableID, aConfig, false);
			
			if(bitmapIndex!= -1){
				GridSquareBase square = getSquare(aSquareID);
				if(square!= null){
					if(square.floaterImageID != bitmapIndex || square.floaterTypeID != floatTypeID){
						square.floaterImageID = (short)bitmapIndex;
						square.floaterTypeID = floatTypeID;
						square.needsRendering = true;
						square.floaterAlpha = 255;
						invalidate(square.posX, square.posY, 
							square.posX + square.sizeX,
							square.posY + square.sizeY );
					}
					return square;
				}
			}
		}else{	//-1 assigned, so remove any image
			GridSquareBase square = getSquare(aSquareID);
			if(square!= null){
				square.floaterImageID = GridSquareBase.SQUARE_NO_IMAGE;
				square.floaterTypeID = GridSquareBase.SQUARE_NO_IMAGE;
				square.needsRendering = true;
				invalidate(square.posX, square.posY, 
						square.posX + square.sizeX,
						square.posY + square.sizeY );
				return square;
			}
		}
		return null;
	}


	
	public void loadHighlightImage(int aSquareID, int aDrawableID ){
		
		// Highlight images are cached at the square's size. onDraw draws them at the floater's
		// shifted position when the square matches mHighlightedID.
		if(aDrawableID != -1){
			int bitmapIndex = getBitmapIndex(aSquareID, aDrawableID, Bitmap.Config.ARGB_8888, false);
			
			if(bitmapIndex!= -1){
				GridSquareBase square = getSquare(aSquareID);
				if(square!= null){
					if(square.highlightImageID != bitmapIndex){
						square.highlightImageID = (short)bitmapIndex;
						square.needsRendering = true;
						invalidate(square.posX, square.posY, 
								square.posX + square.sizeX,
								square.posY + square.sizeY );
					}
				}
			}
		}else{	//-1 assigned, so remove any image
			GridSquareBase square = getSquare(aSquareID);
			if(square!= null){
				square.highlightImageID = GridSquareBase.SQUARE_NO_IMAGE;
				square.needsRendering = true;
				invalidate(square.posX, square.posY, 
						square.posX + square.sizeX,
						square.posY + square.sizeY );
			}
		}
	}

	public void loadExtraImage(int aSquareID, int aDrawableID, Bitmap.Config aConfig ){
		
		// Extra images are rendered at extraSizeX by extraSizeY, which refreshGridPositions sets
		// to the square size. The repaint covers only the square's own rectangle, even when
		// extraShift places the image outside it.
		if(aDrawableID != -1){
			int bitmapIndex = getBitmapIndex(aSquareID, aDrawableID, aConfig, true);
			if(bitmapIndex!= -1){
				GridSquareBase square = getSquare(aSquareID);
				if(square!= null){
					if(square.extraImageID != bitmapIndex){
						square.extraImageID = (short)bitmapIndex;
						square.needsRendering = true;
						invalidate(square.posX, square.posY, 
								square.posX + square.sizeX,
								square.posY + square.sizeY );
					}
				}
			}

			}else{	//-1 assigned, so remove any image
				GridSquareBase square = getSquare(aSquareID);
				if(square!= null){
					square.extraImageID = GridSquareBase.SQUARE_NO_IMAGE;
					square.needsRendering = true;
					invalidate(square.posX, square.posY, 
							square.posX + square.sizeX,
							square.posY + square.sizeY );
				}
			}
	}
	
	
	
	public void loadBackgroundImage(int aDrawableID){
		// Renders a full-grid background once, at mGridWidth by mGridHeight (swapped when
		// rotated). refreshGridPositions must have run first, because createBitmap rejects a zero
		// size. Later calls do nothing while a background exists, until clearAllBitmaps releases
		// it.
		if(mBitmapBackground == null){
			Drawable imageDrawable = getContext().getResources().getDrawable(aDrawableID);
			if(mRotate90Degrees){
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(mBitmapBackground);
				imageDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
				imageDrawable.draw(canvas);
			}else{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(mBitmapBackground);
				imageDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
				imageDrawable.draw(canvas);
				
			}
		}
	}
	
	public void loadBackgroundImage_LowQual(int aDrawableID){
		// Same as loadBackgroundImage but with ARGB_4444, which stores 4 bits per channel and so
		// uses half the memory.
		if(mBitmapBackground == null){
			Drawable imageDrawable = getContext().getResources().getDrawable(aDrawableID);
			if(mRotate90Degrees){
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				
				Canvas canvas = new Canvas(mBitmapBackground);
				imageDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
				imageDrawable.draw(canvas);
			}else{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				
				Canvas canvas = new Canvas(mBitmapBackground);
				imageDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
				imageDrawable.draw(canvas);
				
			}
		}
	}
	
	public void loadBackgroundImage_NoAlpha(int aDrawableID){
		// Same as loadBackgroundImage but with RGB_565, which stores no alpha channel.
		if(mBitmapBackground == null){
			Drawable imageDrawable = getContext().getResources().getDrawable(aDrawableID);
			if(mRotate90Degrees){
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
				
				
				Canvas canvas = new Canvas(mBitmapBackground);
				imageDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
				imageDrawable.draw(canvas);
			}else{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
				
				Canvas canvas = new Canvas(mBitmapBackground);
				imageDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
				imageDrawable.draw(canvas);
				
			}
		}
	}
	public void loadBackground2Image(int aDrawableID){
		// Second full-grid layer, drawn over the first background and under the squares.
		if(mBitmapBackground2 == null){
			Drawable imageDrawable = getContext().getResources().getDrawable(aDrawableID);
			if(mRotate90Degrees){
				mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(mBitmapBackground2);
				imageDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
				imageDrawable.draw(canvas);
				
			}else{
				mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(mBitmapBackground2);
				imageDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
				imageDrawable.draw(canvas);
				
			}
		}
	}
	
	public void loadForegroundImage(int aDrawableID){
		// Full-grid layer drawn last, over every square.
		if(mBitmapForeground == null){
			Drawable imageDrawable = getContext().getResources().getDrawable(aDrawableID);
			
			if(mRotate90Degrees){
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(mBitmapForeground);
				imageDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
				imageDrawable.draw(canvas);
				
			}else{
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(mBitmapForeground);
				imageDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
				imageDrawable.draw(canvas);
				
			}
		}
	}

	//Note that this is only called by onDraw()
	public boolean getRenderHighlights(){
		// Highlights show only when the view has focus and is not in touch mode, that is, under
		// key navigation.
		return !isInTouchMode() && mHasFocus;
	}
	
	@Override 
	public void onDraw(Canvas canvas){

		// Draws in layers: backgrounds, base images, resting floaters, then animated or
		// forceRenderLast floaters, then the foreground. Nothing is drawn until mViewInitialised
		// is set and a grid is defined.
		super.onDraw(canvas);
		if(mViewInitialised == true && gridDefinition!= null){
			
		int count1;
		
		boolean renderHighlights =  getRenderHighlights();
		boolean renderHighlightsOnAnim = getRenderHighlightsOnAnim() && renderHighlights;
		boolean renderHighlightsLast = getRenderHighlightsLast();
		boolean renderHighlightsAlways = getRenderHighlightsAlways();
		
		Rect bounds = canvas.getClipBounds();
		Rect squareBounds = new Rect();
		mPaint.setAlpha(0xff);
		
		//mark the squares inside the clip area as needing a redraw
		for(count1 = 0; count1<importantSquares.length; count1 ++){ 
			// Base images and resting floaters are drawn only for squares flagged needsRendering,
			// and the backgrounds paint over everything in the clip. Each square touched by the
			// clip is therefore flagged so it is redrawn.
			GridSquareBase square = importantSquares[count1];
			squareBounds.set(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY );
			if(Rect.intersects(bounds, squareBounds)){
				square.needsRendering = true;
			}
		}
				
		// STUFF PUT AS PART OF BACKGROUND
		if(mBitmapBackground != null){
			// When rotated, the grid's top-left corner is the first square of the last row,
			// because rows run right to left.
			if(mRotate90Degrees){
				canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);		
			}else{
				canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);		
			}
		}
		if(mBitmapBackground2 != null){
			if(mRotate90Degrees){
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);		
			}else{
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);		
			}
		}	
		
		//draw base
		for(count1 = 0; count1<importantSquares.length; count1 ++){ 
			// Only non-negative image IDs are drawn, each with its square's own base alpha.
			if(importantSquares[count1].baseImageID >=0 && importantSquares[count1].needsRendering){
				mPaint.setAlpha(importantSquares[count1].baseAlpha);
				canvas.drawBitmap(mBitmapArray[importantSquares[count1].baseImageID], importantSquares[count1].posX, importantSquares[count1].posY, mPaint);		
			}
		}
		
		//draw floaters (NOT animated!)
		for(count1 = 0; count1<importantSquares.length; count1 ++){ 
			if(importantSquares[count1].floaterImageID >=0 && !importantSquares[count1].beingAnimated
					 && !importantSquares[count1].forceRenderLast
					&& importantSquares[count1].needsRendering){
				
				// Resting floaters use floaterRotation_Fixed, turned about the centre of the
				// shifted square; animated floaters below use floaterRotation instead.
				boolean rotatingCanvas = importantSquares[count1].floaterRotation_Fixed != 0f;
				if(rotatingCanvas){
					canvas.save();
					canvas.rotate(importantSquares[count1].floaterRotation_Fixed, 
							importantSquares[count1].posX + importantSquares[count1].floaterShiftX + importantSquares[count1].sizeX/2,
							importantSquares[count1].posY + importantSquares[count1].floaterShiftY + importantSquares[count1].sizeY/2);
				}
				
				// The highlight goes under the floater unless getRenderHighlightsLast() is true.
				// It is drawn at full alpha while a piece is picked up and at 128 otherwise, and
				// matches on floater type or square ID according to mFloaterTypeBasedMovement.
				if(renderHighlights && !renderHighlightsLast){
					if(importantSquares[count1].highlightImageID >=0 && ((mFloaterTypeBasedMovement ? importantSquares[count1].floaterTypeID : importantSquares[count1].id) == mHighlightedID || renderHighlightsAlways)){
						if(mPieceSelected)mPaint.setAlpha(0xff);else mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[count1].highlightImageID], importantSquares[count1].posX + importantSquares[count1].floaterShiftX, importantSquares[count1].posY + importantSquares[count1].floaterShiftY, mPaint);								
					}
				}

				mPaint.setAlpha(importantSquares[count1].floaterAlpha);
				
				canvas.drawBitmap(mBitmapArray[importantSquares[count1].floaterImageID], importantSquares[count1].posX + importantSquares[count1].floaterShiftX, importantSquares[count1].posY + importantSquares[count1].floaterShiftY, mPaint);		
				// The extra image sits at the floater position plus extraShift, with its own
				// alpha. A failure while drawing it does not stop the rest of the frame.
				if(importantSquares[count1].extraImageID >= 0){
					try{
						mPaint.setAlpha(importantSquares[count1].extraAlpha);	
						canvas.drawBitmap(mBitmapArray[importantSquares[count1].extraImageID], 
								importantSquares[count1].posX + importantSquares[count1].floaterShiftX + importantSquares[count1].extraShiftX, 
								importantSquares[count1].posY + importantSquares[count1].floaterShiftY + importantSquares[count1].extraShiftY, 
							mPaint);
					}catch(Throwable t){
						//a failed extra image draw is ignored
						importantSquares[count1].extraImageID = importantSquares[count1].extraImageID;
					}
				}
				if(renderHighlights && renderHighlightsLast){
					if(importantSquares[count1].highlightImageID >=0 && ((mFloaterTypeBasedMovement ? importantSquares[count1].floaterTypeID : importantSquares[count1].id) == mHighlightedID || renderHighlightsAlways)){
						if(mPieceSelected)mPaint.setAlpha(0xff);else mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[count1].highlightImageID], importantSquares[count1].posX + importantSquares[count1].floaterShiftX, importantSquares[count1].posY + importantSquares[count1].floaterShiftY, mPaint);								
					}
				}
				if(rotatingCanvas){
					canvas.restore();
				}
			}
		}//end for
		
		//draw floaters: animated
		for(count1 = 0; count1<importantSquares.length; count1 ++){ 
			// Animated and forceRenderLast floaters are drawn after all resting ones, flagged or
			// not, so they paint over their neighbours. Their highlights also need
			// getRenderHighlightsOnAnim().
			if(importantSquares[count1].floaterImageID >=0 && (importantSquares[count1].beingAnimated
					|| importantSquares[count1].forceRenderLast)
					){
				boolean rotatingCanvas = importantSquares[count1].floaterRotation != 0f;
				if(rotatingCanvas){
					canvas.save();
					canvas.rotate(importantSquares[count1].floaterRotation, 
							importantSquares[count1].posX + importantSquares[count1].floaterShiftX + importantSquares[count1].sizeX/2,
							importantSquares[count1].posY + importantSquares[count1].floaterShiftY + importantSquares[count1].sizeY/2);		
				}
				
				if(renderHighlightsOnAnim && !renderHighlightsLast){
					if(importantSquares[count1].highlightImageID >=0 && ((mFloaterTypeBasedMovement ? importantSquares[count1].floaterTypeID : importantSquares[count1].id) == mHighlightedID || renderHighlightsAlways)){
						if(mPieceSelected)mPaint.setAlpha(0xff);else mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[count1].highlightImageID], importantSquares[count1].posX + importantSquares[count1].floaterShiftX, importantSquares[count1].posY + importantSquares[count1].floaterShiftY, mPaint);								
					}
				}
				
				mPaint.setAlpha(importantSquares[count1].floaterAlpha);
				canvas.drawBitmap(mBitmapArray[importantSquares[count1].floaterImageID], importantSquares[count1].posX+importantSquares[count1].floaterShiftX, importantSquares[count1].posY+importantSquares[count1].floaterShiftY, mPaint);		
				if(importantSquares[count1].extraImageID >= 0){
					try{
						mPaint.setAlpha(importantSquares[count1].extraAlpha);
						canvas.drawBitmap(mBitmapArray[importantSquares[count1].extraImageID], 
								importantSquares[count1].posX + importantSquares[count1].floaterShiftX + importantSquares[count1].extraShiftX, 
								importantSquares[count1].posY + importantSquares[count1].floaterShiftY + importantSquares[count1].extraShiftY, 
								mPaint);
					}catch(Throwable t){
						//a failed extra image draw is ignored
						importantSquares[count1].extraImageID = importantSquares[count1].extraImageID;
					}
					mPaint.setAlpha(0xff);
				}
				if(renderHighlightsOnAnim && renderHighlightsLast){
					if(importantSquares[count1].highlightImageID >=0 
							&& ((mFloaterTypeBasedMovement ? importantSquares[count1].floaterTypeID : importantSquares[count1].id) == mHighlightedID || renderHighlightsAlways)
							){
						if(mPieceSelected)mPaint.setAlpha(0xff);else mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[count1].highlightImageID], importantSquares[count1].posX + importantSquares[count1].floaterShiftX, importantSquares[count1].posY + importantSquares[count1].floaterShiftY, mPaint);								
					}
				}
				
				if(rotatingCanvas){
					canvas.restore();	//rotated the pieces. Restore after
				}
			}//end if image loaded
			// The flag is cleared for every important square, including squares drawn only in the
			// earlier loops.
			importantSquares[count1].needsRendering = false;
		}//end for
	
	// The foreground goes on top of all squares, at the grid's top-left corner.
	if(mBitmapForeground != null){
		
		mPaint.setAlpha(0xff);
		if(mRotate90Degrees){
			canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);		
		}else		
			canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);		
	}
		}//endif inited
	}//end draw
	
	
	/**
	 * Drives the animation loop on the view's thread. Each refresh message runs one
	 * animationUpdate, which posts the next message.
	 */
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_REFRESH){
				animationUpdate();
			}
		} 

		public void sleep(long delayMillis) {
			// Removing any pending refresh first keeps at most one tick queued. Setting up a new
			// animation therefore replaces the old schedule instead of doubling the frame rate.
			this.removeMessages(MESSAGE_REFRESH);
			sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}
	}

	//clears the temporary data of every square and redraws it
	public void clearGridSquareTempData(){
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				GridSquareBase gridDefinitionObject = gridDefinition[count1][count2];
				// Each square is invalidated separately, so the repaint covers every square's
				// rectangle.
				gridDefinitionObject.clearGridSquare_Temporary();
				
				invalidate(gridDefinitionObject.posX, gridDefinitionObject.posY, 
						gridDefinitionObject.posX + gridDefinitionObject.sizeX,
						gridDefinitionObject.posY + gridDefinitionObject.sizeY );
			}
			
		}
		
	}
	
	public void defineGrid(short[][] array, short[][] estateX, short[][] estateY ){
		
		// Builds one square per array entry, with the same row lengths; estateX and estateY must
		// have at least that shape. Each square gets its ID, its column and row indices and its
		// relative width and height. Positions and importantSquares come later, from
		// refreshGridPositions.
		gridDefinition = new GridSquareBase[array.length][];
		for(int count1 = 0; count1<array.length; count1 ++){
			gridDefinition[count1] = new GridSquareBase[array[count1].length];
		}
		
		
		
		for(int count1 = 0; count1<array.length; count1 ++){
			for(int count2 = 0; count2<array[count1].length; count2 ++){
				gridDefinition[count1][count2] = new GridSquareBase(array[count1][count2], (short)count2, (short)count1, estateX[count1][count2], estateY[count1][count2]);
			}
		}
		
	}
	public void refreshGridPositions(int screenWidth, int screenHeight){
	
		// Scales estate to pixels with one factor for both axes: the smaller of width over total
		// column estate and height over total row estate. The whole grid then fits and squares
		// keep their proportions. Example: 480x800 with eight rows and eight columns of estate 10
		// gives factors 6.0 and 10.0, so squares are 60x60 and the 480x480 grid is centred 160
		// pixels down. Zero or negative sizes are ignored.
		if(screenWidth > 0 && screenHeight > 0){
			
			int tempGridWidth = screenWidth;
			int tempGridHeight = screenHeight;
			
			if(mRotate90Degrees){
				tempGridWidth = screenHeight;
				tempGridHeight = screenWidth;				
			}
			
			//rebuild the bitmaps dynamically based on the new square sizes
			clearAllBitmaps();
			
			int int1=0, int2=0;
			
			//total up the estate of the rows and columns, then scale it to fit the available space
			int totalEstateY = 0;
			int totalEstateX = 0;
			// Row heights come from the first column and column widths from the first row, so the
			// layout assumes every row shares them.
			for(int1 = 0; int1 < gridDefinition.length; int1 ++){
				totalEstateY += gridDefinition[int1][0].estateY;
			}
			for(int1 = 0; int1 < gridDefinition[0].length; int1 ++){
				totalEstateX += gridDefinition[0][int1].estateX;
			}
			
			float estateToPixel = (float)tempGridWidth / totalEstateX;
			float estateToPixelY = (float)tempGridHeight / totalEstateY;
			if(estateToPixelY < estateToPixel){
				estateToPixel = estateToPixelY;
			}
			 
			for(int count1 = 0; count1 < gridDefinition.length; count1 ++){
				for(int count2 = 0; count2 < gridDefinition[count1].length; count2 ++){
					// Sizes are truncated to whole pixels, so the grid may come out a few pixels
					// smaller than the available space.
					gridDefinition[count1][count2].sizeX = (short)(gridDefinition[count1][count2].estateX * estateToPixel);
					gridDefinition[count1][count2].sizeY = (short)(gridDefinition[count1][count2].estateY * estateToPixel);

					gridDefinition[count1][count2].extraSizeX =gridDefinition[count1][count2].sizeX;
					gridDefinition[count1][count2].extraSizeY =gridDefinition[count1][count2].sizeY;
				}
			}
			
			//cycle thru tables and determine final size
			for(int1 = 0, int2 = 0; int1 < gridDefinition.length; int1 ++){
				int2+=gridDefinition[int1][0].sizeY;
			}
			mGridHeight = int2;
			for(int1 = 0, int2 = 0; int1 < gridDefinition[0].length; int1 ++){
				int2+=gridDefinition[0][int1].sizeX;
			}
			mGridWidth = int2;
			
			int offsetX = (tempGridWidth/2) - (mGridWidth/2);
			int offsetY = (tempGridHeight/2) - (mGridHeight/2);
			
			//Offset centre the grid in the available area 
			short internalY = (short) offsetY;
			
			// When rotated, the first row lands at the right edge, less the centring offset, and
			// later rows step leftwards, while columns step down from offsetX.
			if(mRotate90Degrees){
				for(int1 = 0; int1 < gridDefinition.length; int1++){
					short internalX = 0;
					
					for(int2 = 0; int2 < gridDefinition[int1].length; int2++){
						// In the rotated layout, rows run right to left across the screen and
						// columns run top to bottom.
						gridDefinition[int1][int2].posX = (short) (tempGridHeight - internalY - gridDefinition[int1][int2].sizeY);
						gridDefinition[int1][int2].posY = (short) (offsetX + internalX);
						
						internalX += gridDefinition[int1][int2].sizeX;
					}
					internalY += gridDefinition[int1][0].sizeY;
				}
			}else{
				for(int1 = 0; int1 < gridDefinition.length; int1++){
					short internalX = (short) offsetX;
					
					for(int2 = 0; int2 < gridDefinition[int1].length; int2++){
						gridDefinition[int1][int2].posX = internalX;
						gridDefinition[int1][int2].posY = internalY;
						
						internalX += gridDefinition[int1][int2].sizeX;
					}
					internalY += gridDefinition[int1][0].sizeY;
				}
			}
			 
			// This hook runs before importantSquares is rebuilt below, so it still sees the
			// previous array, or null if none has been built yet.
			postRefreshGridPositionsSpecific(tempGridWidth,tempGridHeight);
			int importantSquareCount = 0;
		// Two passes: the first counts squares with an ID, and the second fills an array of
		// exactly that size in row-major order.
		for(int1 = 0; int1 < gridDefinition.length; int1 ++){
			for(int2 = 0; int2 < gridDefinition[int1].length; int2++){
				
				//squares with id -1 are skipped
				if(gridDefinition[int1][int2].id !=-1){
					importantSquareCount++;
				}
			
			}
		}
		
		importantSquares = new GridSquareBase[importantSquareCount];
		importantSquareCount=0;
		
		for(int1 = 0; int1 < gridDefinition.length; int1 ++){
			for(int2 = 0; int2 < gridDefinition[int1].length; int2++){
				if(gridDefinition[int1][int2].id !=-1){
					importantSquares[importantSquareCount] = gridDefinition[int1][int2];
					importantSquareCount++;
				}
			}
		}
	
		}//end if
		
	}
	
	public void setGridIDs(short[][] array){
		// Replaces the ID of every square, so the array must cover the grid's shape.
		// importantSquares keeps its old members until the next refreshGridPositions.
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				gridDefinition[count1][count2].id = array[count1][count2];
			}
		}
	}
	
	public void setGridBackImages(short[][] array){
		// Writes raw values straight into the image fields, which onDraw uses as bitmap cache
		// slots. They must be slot numbers returned by getBitmapIndex, or negative for none.
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				gridDefinition[count1][count2].baseImageID = array[count1][count2];
			}
		}
	}
	
	public void setGridFloatImages(short[][] array){
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				gridDefinition[count1][count2].floaterImageID = array[count1][count2];
			}
		}
	}
	
	public void setGridEstateX(short[][] array){
		// Estate changes take effect at the next refreshGridPositions.
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				gridDefinition[count1][count2].estateX = array[count1][count2];
			}
		}
	}
	
	public void setGridEstateY(short[][] array){
		for(int count1 = 0; count1<gridDefinition.length; count1 ++){
			for(int count2 = 0; count2<gridDefinition[count1].length; count2 ++){
				gridDefinition[count1][count2].estateY = array[count1][count2];
			}
		}
	}
	
	/**
	 * Empty hook for subclasses to adjust positions after layout. It receives the available size,
	 * with width and height swapped when rotated.
	 */
	public void postRefreshGridPositionsSpecific(int screenWidth, int screenHeight){		
	}
	
}
