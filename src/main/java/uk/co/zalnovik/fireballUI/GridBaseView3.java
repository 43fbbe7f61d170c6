/*
 * Provides an abstract Android View for grid-based board games. It lays out a grid of
 * GridSquareBase cells and caches scaled bitmaps for each cell's image layers. It paints those
 * layers in a fixed order, turns touches into piece selection and drag callbacks, and runs timed
 * piece animations through a Handler. Subclasses supply the game rules through the abstract hooks:
 * getMaxBitmaps, refreshBoardState, isGameOver and the gameSpecific methods. The required order is
 * defineGrid, then onSizeChanged (once mViewInitialised is true), which calls refreshGridPositions
 * to size and place cells and build importantSquares, then the load*Image calls, then drawing. A
 * setupAnimation* call fills the shared m_animate* fields and queues MESSAGE_REFRESH, and each
 * message runs animationUpdate until the animation ends and the subclass and activity handler are
 * told.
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
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * onSizeChanged and onDraw do nothing until mViewInitialised is true, which no code here sets, so
 * a subclass must set it once its grid is defined.
 */
public abstract class GridBaseView3 extends View
{
  /**
   * Sentinel stored in mActivePointerId when no pointer is tracked; on the multitouch path
   * ACTION_MOVE is ignored while it holds this value.
   */
  public static final int INVALID_POINTER_ID = -1;
  
  /**
   * Values for m_animateFrameType, choosing which image layer a frame or alpha animation changes.
   * Alpha maps BASE to baseAlpha, EXTRA to extraAlpha and anything else to floaterAlpha. Frame
   * maps BASE to the base image, HIGHLIGHT to the highlight image and anything else to the floater
   * image.
   */
  public static final int ANIMATION_FRAME_FLOATER=0;
  public static final int ANIMATION_FRAME_BASE=1;
  public static final int ANIMATION_FRAME_HIGHLIGHT=2;
  public static final int ANIMATION_FRAME_EXTRA=3;
  
  /**
   * Values for m_animationType; each one selects a separate branch in animationUpdate's switch.
   */
  public static final int ANIMATION_MOVE=0;
  public static final int ANIMATION_FRAME=1;
  public static final int ANIMATION_ALPHA=2;
  public static final int ANIMATION_CUSTOM=3;
  public static final int ANIMATION_MOVE_DROP=4;
  public static final int ANIMATION_MOVE_MULTI=5;
  public static final int ANIMATION_MOVE_MULTI_SHIFT=6;
  public static final int ANIMATION_SCALE=7;
  public static final int ANIMATION_MOVE_MULTI_OFFSET=8;
  
  /**
   * Each completion code equals its animation type because animationUpdate sends
   * MESSAGE_ANIMATION_COMPLETE_MOVE + m_animationType, and MOVE is 0. With ANIMATION_ALPHA (2),
   * for example, the activity receives 2. Changing either list alone breaks this mapping.
   */
  public static final int MESSAGE_ANIMATION_COMPLETE_MOVE=ANIMATION_MOVE;
  public static final int MESSAGE_ANIMATION_COMPLETE_FRAME=ANIMATION_FRAME;
  public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA=ANIMATION_ALPHA;
  public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM=ANIMATION_CUSTOM;
  public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP=ANIMATION_MOVE_DROP;
  public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI=ANIMATION_MOVE_MULTI;
  public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT=ANIMATION_MOVE_MULTI_SHIFT;
  public static final int MESSAGE_ANIMATION_COMPLETE_SCALE=ANIMATION_SCALE;
  public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET=ANIMATION_MOVE_MULTI_OFFSET;
  
  /**
   * Sent only to mRedrawHandler, so it does not clash with the completion code of the same value,
   * which goes to mActivityHandler.
   */
  public static final int MESSAGE_REFRESH = 5;

  public static final int FRAMES_OF_PIECE_ANIM = 15;
  
  /**
   * Receives the completion message when a non-passive animation ends and no next animation
   * follows. animationUpdate dereferences it at that point, so InitGridBaseView must run before
   * such animations start.
   */
  protected Handler mActivityHandler = null;

  /**
   * Holds a square id, or a floaterTypeID when mFloaterTypeBasedMovement is true; -1 means nothing
   * is highlighted. onDraw compares it against the matching field of each square.
   */
  public short mHighlightedID = -1;
  protected boolean mPieceSelected = false;
  /**
   * When true, touching a piece marks every square whose floaterTypeID matches, so all those
   * squares drag and highlight as one piece.
   */
  protected boolean mFloaterTypeBasedMovement=false;
  protected short mDragStartX;
  protected short mDragStartY;
  protected int mActivePointerId = INVALID_POINTER_ID;
  protected int m_movesMadeThisDrag=0;

  /**
   * Delay in milliseconds between refresh messages. Frame and drop animations also use it as the
   * length of one step; every setupAnimation* call overwrites it.
   */
  protected long m_animationFrameTime = 20;

  /**
   * onTouchEvent acts only in MODE_GAMEPLAY. animationUpdate runs in MODE_ANIMATING, or in
   * MODE_GAMEPLAY when the current animation is passive.
   */
  public static final int MODE_GAMEPLAY = 0;
  public static final int MODE_ANIMATING = 1;  //Some piece is animating
  public static final int MODE_LOCKED = 2;

  public int viewAccessMode = MODE_GAMEPLAY;

  public void setViewAccessMode(int aMode)
  {
    viewAccessMode = aMode;
  }


  /**
   * These fields describe the single current animation and are shared by every setupAnimation*
   * method and animationUpdate; starting a new animation overwrites the one in progress.
   */
  protected float m_animateRotateStart=0;
  protected float m_animateRotateEnd=0;
  protected int m_animateMoveStartShiftX;
  protected int m_animateMoveStartShiftY;
  protected int m_animateMoveEndShiftX;
  protected int m_animateMoveEndShiftY;
  protected int m_animateFrameType;
  protected int[] m_animateFrameDrawableIDs;
  /**
   * -1 restarts the cycle indefinitely, a positive value counts the restarts still allowed, and 0
   * ends after the current cycle. ANIMATION_MOVE and ANIMATION_MOVE_MULTI never read it.
   */
  protected int m_animateFrameRepeats;
  protected float m_animateMoveDropSpeedScaler;
  protected int m_animateAlphaStart;
  protected int m_animateAlphaEnd;
  /**
   * Set at the end of the update in which time ran out; the update after that performs the
   * end-of-animation steps.
   */
  protected boolean m_animateDone;  //one cycle has ended
  protected long m_animateTimeStart;
  protected long m_animateTimeDuration;
  protected int m_animationType;
  /**
   * Flipped on each restart. Only the alpha branch reads it: at -1 the fade runs from end back to
   * start.
   */
  protected int m_animationDirection;  //1 or -1
  protected float m_animateScaleStartX;
  protected float m_animateScaleStartY;
  protected float m_animateScaleEndX;
  protected float m_animateScaleEndY;
  /**
   * A passive animation runs while input stays in MODE_GAMEPLAY. At its end it skips
   * gameSpecificMakeMove and the completion message.
   */
  protected boolean m_animationPassive;

  protected boolean mViewInitialised=false;

  public void InitGridBaseView(Handler aActivityHandler)
  {
    mActivityHandler = aActivityHandler;
  }
  /**
   * Clears animation state first, because that step still uses mRedrawHandler and gridDefinition.
   * It then drops the handler, so later setupAnimation* calls and animationUpdate schedule no
   * further frames.
   */
  public void cleanUpGridBaseView()
  {
    clearAllDraggingAndAnimation();
    handlerCleanUp();
    clearAllBitmaps();
    mActivityHandler = null;
  }
  
  /**
   * Removing every pending message before dropping the reference stops a queued MESSAGE_REFRESH
   * from running animationUpdate later.
   */
  public void handlerCleanUp()
  {
	  if (mRedrawHandler != null)
	  {
		  mRedrawHandler.removeCallbacksAndMessages(null);
		  mRedrawHandler = null;
	  }
  }
  

  public GridBaseView3(Context context)
  {
    super(context);
  }
  public GridBaseView3(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  public GridBaseView3(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public abstract void onSizeChangedSpecific(int aNewWidth, int aNewHeight);
  public abstract boolean isGameOver();

  protected boolean mHasFocus;

  protected int mControlWidth = 0;
  protected int mControlHeight = 0;

  protected boolean mRotate90Degrees = false;

  /**
   * By default a finished game swallows every touch; a subclass can return false to keep input
   * alive after isGameOver.
   */
  public boolean inputNotAllowInEndGame() { return true; }
  public abstract boolean gameSpecificIsLegalDragTarget(int aSquareID);

  /**
   * The rotation flag is cleared before onSizeChangedSpecific runs, so a subclass that wants the
   * rotated layout must set mRotate90Degrees inside that hook, before refreshGridPositions reads
   * it.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    if (mViewInitialised) 
    {
      mControlWidth = w;
      mControlHeight = h;
      mRotate90Degrees = false;
      setFocusable(true);
      onSizeChangedSpecific(w, h);
      // Positions must come first: refreshGridPositions empties the bitmap cache and sets square
      // sizes, and refreshBoardState then reloads images at those sizes.
      refreshGridPositions(w,h);
      refreshBoardState(false);
    }
  }

  protected short mCurrentPointerX = 0;
  protected short mCurrentPointerY = 0;
  protected long mCurrentPointerTime = 0;
  protected float mCurrentPointerPressure = 0;
  protected long mPointerDownTime = 0;
  protected long mPointerUpTime = 0;
  protected boolean mDraggingAllowed=true;
  /**
   * When true, touching a piece that is not a legal drag target still leaves it selected.
   */
  protected boolean mKeepSelectionAfterPointerPress=false;
  /**
   * The value onTouchEvent returns when it declines a touch: game over, a missed piece on
   * ACTION_DOWN, or any mode other than gameplay.
   */
  protected boolean mTouchBooleanOnConsume=true;
  /**
   * When true, a passive animation that ends calls refreshBoardState(false).
   */
  protected boolean mAutoRefreshAfterPassiveAnim=false;
  /**
   * When true, the end of a non-passive animation chain leaves viewAccessMode and the board
   * refresh to whoever receives the completion message.
   */
  protected boolean mTopLevelDealsWithEndAnimation=false;

  /**
   * The int results of the drag hooks are not read by this class.
   */
  public abstract int gameSpecificDragFunction(short aCurrentPointerX, short aCurrentPointerY);
  public abstract int gameSpecificFinishDrag(short aCurrentPointerX, short aCurrentPointerY);
  public abstract boolean gameSpecificMakeMove(boolean aForceDrawNow);
  public abstract boolean gameSpecificGetNextAnimation();
  public abstract void refreshBoardState(boolean aForceRefresh);
  public abstract void postAnimationRefreshBoardState(boolean aForceRefresh);
  public void postRefreshGridPositionsSpecific(int aWidth, int aHeight) { }
  public abstract int getMaxBitmaps();

  protected int mGridWidth = 0;
  protected int mGridHeight = 0;
  /**
   * Indexed [row][column]. Square sizes are computed for every cell, but total layout width uses
   * only row 0 and total height only column 0.
   */
  protected GridSquareBase[][] gridDefinition;
  /**
   * Squares whose id is not -1, in row-major order, rebuilt by refreshGridPositions. Drawing, drag
   * shifts and animations walk only this array, so squares with id -1 are never painted.
   */
  protected GridSquareBase[] importantSquares;
  /**
   * Number of filled slots in the bitmap cache. The cache only grows: entries are added at this
   * index, found again by drawable id, and emptied all at once by clearAllBitmaps.
   */
  protected short mBitmapCount = 0;
  /**
   * These arrays are sized during field initialisation, which runs before the subclass's own field
   * initialisers and constructor body. The subclass's getMaxBitmaps must therefore return its
   * value without depending on its own instance fields.
   */
  protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
  protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
  protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
  /**
   * Whole-grid bitmaps drawn under all squares (the two backgrounds) and over all squares (the
   * foreground).
   */
  protected Bitmap mBitmapBackground=null;
  protected Bitmap mBitmapBackground2=null;
  protected Bitmap mBitmapForeground=null;
  protected final Paint mPaint = new Paint();

  /**
   * Recycles every cached bitmap but leaves the per-square image indices untouched. Those indices
   * must be reloaded before the next draw, as onSizeChanged does through refreshBoardState.
   */
  public void clearAllBitmaps()
  {
    if (mBitmapBackground != null)
    {
      mBitmapBackground.recycle();
      mBitmapBackground = null;
    }
    if (mBitmapBackground2 != null)
    {
      mBitmapBackground2.recycle();
      mBitmapBackground2 = null;
    }
    if (mBitmapForeground != null)
    {
      mBitmapForeground.recycle();
      mBitmapForeground = null;
    }
    mBitmapCount = 0;
    // Walks the whole capacity, not just mBitmapCount, so no slot keeps a bitmap; reference
    // entries are reset only for slots that held one.
    for (int iLoop = 0;iLoop < getMaxBitmaps();iLoop++)
    {
      if ( mBitmapArray[iLoop] != null )
      {
        mBitmapArray[iLoop].recycle();
        mBitmapArray[iLoop] = null;
        mDrawableRefArray[iLoop] = -1;
        mSquareTypeRefArray[iLoop] = -1;
      }
    }
  }

  /**
   * Returns the cache index for aDrawableID, or adds aBitmap scaled to the square's size and
   * returns the new index. The drawable id is only a cache key here, so a second call with the
   * same id reuses the first bitmap even at a different size. Returns -1 when the cache is full or
   * no square has aResourceID.
   */
  public int getBitmapIndex_Custom(int aResourceID, int aDrawableID,boolean aForExtra,Bitmap aBitmap)
  {
    int lpLoop;
    for (lpLoop = 0;lpLoop < mBitmapCount;lpLoop++)
    {
      if (mDrawableRefArray[lpLoop] == aDrawableID)
      {
        return lpLoop;
      }
    }
    if (mBitmapCount < getMaxBitmaps())
    {
      GridSquareBase targetSquare = null;
      //locate first square of id
      {
	targetSquare = getSquare(aResourceID);
      }

      if (targetSquare != null)
      {
        int sizeX=targetSquare.sizeX;
        int sizeY=targetSquare.sizeY;

        if (aForExtra)
        {
          sizeX=targetSquare.extraSizeX;
          sizeY=targetSquare.extraSizeY;
        }

	int centerX=0;
	int centerY=0;

  	// Scales to cover the square and then crops the middle. For a 200x100 bitmap (aspect 2.0) and
  	// a 50x50 square (aspect 1.0), the source is wider, so it is scaled to 100x50 and centerX =
  	// (100-50)/2 = 25. A 50x50 region is then cut starting at x 25.
  	float source_Aspect = (float) aBitmap.getWidth() / (float) aBitmap.getHeight();
  	float ourSquare_Aspect = sizeX / (float) sizeY;

  	Bitmap image;

  	// scale to cover the square, then crop the middle
  	if (source_Aspect > ourSquare_Aspect) 
  	{
    	  int iNewWidth = (int) (source_Aspect * sizeY);
    	  image = Bitmap.createScaledBitmap(aBitmap, iNewWidth, sizeY, false);
    	  centerX=(iNewWidth - sizeX) / 2;
    	  // Truncating the scaled width can leave it a pixel short of sizeX; clamping keeps the
    	  // crop origin non-negative.
    	  if (centerX <= 0) centerX = 0;
  	} else 
  	{
    	  int iNewHeight = (int) (sizeX / source_Aspect);
    	  image = Bitmap.createScaledBitmap(aBitmap, sizeX, iNewHeight, false);
    	  centerY=(iNewHeight - sizeY) / 2;
    	  if (centerY <= 0) centerY = 0;
  	}

  	image = Bitmap.createBitmap(image, centerX, centerY, sizeX, sizeY,null, false);
	
        mBitmapArray[mBitmapCount] = image;
        mDrawableRefArray[mBitmapCount] = aDrawableID;
        mBitmapCount++;
        return (mBitmapCount - 1);
      }
    }
    return -1;
  }

  /**
   * Renders a resource drawable into a new bitmap exactly the size of the square, so every layer
   * image matches its cell. aForExtra takes precedence over aForCustom, and neither uses
   * sizeX/sizeY. Lookup is by drawable id only, as in getBitmapIndex_Custom, and -1 means the
   * cache is full or the square id is unknown.
   */
  public int getBitmapIndex(int aResourceID, int aDrawableID, Bitmap.Config aConfig,boolean aForExtra,boolean aForCustom)
  {
    int lpLoop;
    for (lpLoop = 0;lpLoop < mBitmapCount;lpLoop++)
    {
      if (mDrawableRefArray[lpLoop] == aDrawableID)
      {
        return lpLoop;
      }
    }
    if (mBitmapCount < getMaxBitmaps())
    {
      GridSquareBase targetSquare = null;
      //locate first square of id
      {
	targetSquare = getSquare(aResourceID);
      }

      if (targetSquare != null)
      {
	Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
        Bitmap iNewBitmap;
	Canvas bitmapCanvas;

	int sizeX;
	int sizeY;
	sizeX=targetSquare.sizeX;
	sizeY=targetSquare.sizeY;

        if (aForExtra)
        {
          sizeX=targetSquare.extraSizeX;
          sizeY=targetSquare.extraSizeY;
        }
        else if (aForCustom)
        {
          sizeX=targetSquare.customSizeX;
          sizeY=targetSquare.customSizeY;
        }

	iNewBitmap = Bitmap.createBitmap(sizeX,sizeY,aConfig);
	bitmapCanvas = new Canvas(iNewBitmap);
	baseDrawable.setBounds(0, 0, sizeX, sizeY);
	baseDrawable.draw(bitmapCanvas);

        mBitmapArray[mBitmapCount] = iNewBitmap;
        mDrawableRefArray[mBitmapCount] = aDrawableID;
        mBitmapCount++;
        return (mBitmapCount - 1);
      }
    }
    return -1;
  }


  /**
   * Same cache lookup, but the size is given directly and no square is needed, so it can fill the
   * cache before the grid has positions.
   */
  public int getBitmapIndex(int aGridSquareWidth, int aGridSquareHeight, int aDrawableID)
  {
    int lpLoop;
    for (lpLoop = 0;lpLoop < mBitmapCount;lpLoop++)
    {
      if (mDrawableRefArray[lpLoop] == aDrawableID)
      {
        return lpLoop;
      }
    }
    if (mBitmapCount < getMaxBitmaps())
    {
                Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
                Bitmap iNewBitmap;
                Canvas bitmapCanvas;
                iNewBitmap = Bitmap.createBitmap(aGridSquareWidth,aGridSquareHeight,Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(iNewBitmap);
                baseDrawable.setBounds(0, 0, aGridSquareWidth, aGridSquareHeight);
                baseDrawable.draw(bitmapCanvas);
        
        mBitmapArray[mBitmapCount] = iNewBitmap;
        mDrawableRefArray[mBitmapCount] = aDrawableID;
        mBitmapCount++;
        return (mBitmapCount - 1);
    }
    return -1;
  }


  /**
   * aDrawableID -1 removes the base image from the square. Otherwise the drawable is cached at the
   * square's size and its index stored. Only a change of index marks the square for rendering and
   * invalidates its rectangle, so per-frame calls with an unchanged frame cost just the cache
   * lookup.
   */
  public void loadBaseImage(int aResourceID, int aDrawableID, Bitmap.Config aConfig)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.baseImageID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return;
    }
    int iValue = getBitmapIndex(aResourceID, aDrawableID, aConfig,false,false);
    if (iValue != -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target == null)
      {
        return;
      }

      if ( target.baseImageID != (short)iValue)
      {
        target.baseImageID = (short)iValue;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
  }

  /**
   * Same flow as loadBaseImage, applied to the overlay layer, which onDraw paints above the
   * floaters.
   */
  public void loadOverlayImage(int aResourceID, int aDrawableID, Bitmap.Config aConfig)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.overlayImageID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return;
    }
    int iValue = getBitmapIndex(aResourceID, aDrawableID, aConfig,false,false);
    if (iValue != -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target == null)
      {
        return;
      }

      if ( target.overlayImageID != (short)iValue)
      {
        target.overlayImageID = (short)iValue;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
  }

  /**
   * Same flow as loadBaseImage, for the second overlay index; onDraw does not read this field.
   */
  public void loadOverlay2Image(int aResourceID, int aDrawableID, Bitmap.Config aConfig)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.overlay2ImageID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return;
    }
    int iValue = getBitmapIndex(aResourceID, aDrawableID, aConfig,false,false);
    if (iValue != -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target == null)
      {
        return;
      }

      if ( target.overlay2ImageID != (short)iValue)
      {
        target.overlay2ImageID = (short)iValue;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
  }

  /**
   * Like loadBaseImage, but it also stores the floater type and returns the square, or null when
   * it is unknown. A change of image or type resets floaterAlpha to 255, so swapping a floater's
   * frame ends any fade applied to it.
   */
  public GridSquareBase loadFloaterImage(int aResourceID, int aDrawableID,short aFloaterTypeVal, Bitmap.Config aConfig)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.floaterImageID = GridSquareBase.SQUARE_NO_IMAGE;
	target.floaterTypeID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return target;
    }
    int iValue = getBitmapIndex(aResourceID, aDrawableID, aConfig,false,false);
    GridSquareBase target = null;
    if (iValue != -1)
    {
      target = getSquare(aResourceID);
      if (target == null)
      {
        return target;
      }

      if ( (target.floaterImageID != (short)iValue) || ( target.floaterTypeID != aFloaterTypeVal ) )
      {
        target.floaterImageID = (short)iValue;
	target.floaterTypeID = aFloaterTypeVal;
        target.needsRendering = true;
	target.floaterAlpha = 255;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
    return target;
  }

  /**
   * Same flow as loadBaseImage, but always cached as ARGB_8888 so the highlight keeps
   * transparency.
   */
  public void loadHighlightImage(int aResourceID, int aDrawableID)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.highlightImageID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return;
    }
    int iValue = getBitmapIndex(aResourceID, aDrawableID, Bitmap.Config.ARGB_8888,false,false);
    if (iValue != -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target == null)
      {
        return;
      }
      if ( target.highlightImageID != (short)iValue)
      {
        target.highlightImageID = (short)iValue;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
  }

  /**
   * Extra layer from a supplied bitmap, scaled and cropped to the square's extra size; aDrawableID
   * serves as the cache key and as the -1 clear signal.
   */
  public void loadExtraImage_Custom(int aResourceID, int aDrawableID, Bitmap aBitmap)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.extraImageID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return;
    }

    int iValue = getBitmapIndex_Custom(aResourceID, aDrawableID, true, aBitmap);

    if (iValue != -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target == null)
      {
        return;
      }

      if ( target.extraImageID != (short)iValue)
      {
        target.extraImageID = (short)iValue;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
  }

  
  /**
   * Extra layer from a drawable at the extra size. refreshGridPositions sets the extra size equal
   * to the square size, so the two match unless the size is changed after layout.
   */
  public void loadExtraImage(int aResourceID, int aDrawableID, Bitmap.Config aConfig)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.extraImageID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return;
    }
    int iValue = getBitmapIndex(aResourceID, aDrawableID, aConfig,true,false);
    if (iValue != -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target == null)
      {
        return;
      }
      if ( target.extraImageID != (short)iValue)
      {
        target.extraImageID = (short)iValue;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
  }

  /**
   * Custom layer at the custom size, which refreshGridPositions also sets equal to the square
   * size.
   */
  public void loadCustomImage(int aResourceID, int aDrawableID, Bitmap.Config aConfig)
  {
    if (aDrawableID == -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target != null)
      {
        target.customImageID = GridSquareBase.SQUARE_NO_IMAGE;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
      return;
    }
    int iValue = getBitmapIndex(aResourceID, aDrawableID, aConfig,false,true);

    if (iValue != -1)
    {
      GridSquareBase target = getSquare(aResourceID);
      if (target == null)
      {
        return;
      }

      if ( target.customImageID != (short)iValue)
      {
        target.customImageID = (short)iValue;
        target.needsRendering = true;
	invalidate( target.posX, target.posY, target.posX+target.sizeX, target.posY+target.sizeY );
      }
    }
  }

   
  /**
   * Builds the full-grid background once; later calls do nothing until clearAllBitmaps nulls it,
   * and nothing happens before refreshGridPositions has set a grid size. In the rotated layout the
   * bitmap's width and height are swapped to match the turned grid.
   */
  public void loadBackgroundImage(int aDrawableID)
  {
    if ( (mBitmapBackground == null) && (mGridHeight!=0) && (mGridWidth!=0) ) 
    {
      Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
      Bitmap iNewBitmap;
      Canvas bitmapCanvas;
      if (mRotate90Degrees)
      {
        iNewBitmap = Bitmap.createBitmap(mGridHeight,mGridWidth,Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
        baseDrawable.draw(bitmapCanvas);
      }
      else
      {
        iNewBitmap = Bitmap.createBitmap(mGridWidth,mGridHeight,Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
        baseDrawable.draw(bitmapCanvas);
      }
      mBitmapBackground = iNewBitmap;
    }
  }

  /**
   * Same as loadBackgroundImage but uses ARGB_4444, which takes half the memory at lower colour
   * depth.
   */
  public void loadBackgroundImage_LowQual(int aDrawableID)
  {
    if ( (mBitmapBackground == null) && (mGridHeight!=0) && (mGridWidth!=0) ) 
    {
      Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
      Bitmap iNewBitmap;
      Canvas bitmapCanvas;
      if (mRotate90Degrees)
      {
        iNewBitmap = Bitmap.createBitmap(mGridHeight,mGridWidth,Bitmap.Config.ARGB_4444);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
        baseDrawable.draw(bitmapCanvas);
      }
      else
      {
        iNewBitmap = Bitmap.createBitmap(mGridWidth,mGridHeight,Bitmap.Config.ARGB_4444);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
        baseDrawable.draw(bitmapCanvas);
      }
      mBitmapBackground = iNewBitmap;
    }
  }


  /**
   * Same as loadBackgroundImage but uses RGB_565, which has no alpha channel.
   */
  public void loadBackgroundImage_NoAlpha(int aDrawableID)
  {
    if ( (mBitmapBackground == null) && (mGridHeight!=0) && (mGridWidth!=0) ) 
    {
      Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
      Bitmap iNewBitmap;
      Canvas bitmapCanvas;
      if (mRotate90Degrees)
      {
        iNewBitmap = Bitmap.createBitmap(mGridHeight,mGridWidth,Bitmap.Config.RGB_565);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
        baseDrawable.draw(bitmapCanvas);
      }
      else
      {
        iNewBitmap = Bitmap.createBitmap(mGridWidth,mGridHeight,Bitmap.Config.RGB_565);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
        baseDrawable.draw(bitmapCanvas);
      }
      mBitmapBackground = iNewBitmap;
    }
  }

  /**
   * Second background slot, drawn over the first with the same placement and one-time loading
   * rule.
   */
  public void loadBackground2Image(int aDrawableID)
  {
    if ( (mBitmapBackground2 == null) && (mGridHeight!=0) && (mGridWidth!=0) ) 
    {
      Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
      Bitmap iNewBitmap;
      Canvas bitmapCanvas;
      if (mRotate90Degrees)
      {
        iNewBitmap = Bitmap.createBitmap(mGridHeight,mGridWidth,Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
        baseDrawable.draw(bitmapCanvas);
      }
      else
      {
        iNewBitmap = Bitmap.createBitmap(mGridWidth,mGridHeight,Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
        baseDrawable.draw(bitmapCanvas);
      }
      mBitmapBackground2 = iNewBitmap;
    }
  }

   
  /**
   * Foreground at ARGB_4444; onDraw paints it after every square.
   */
  public void loadForegroundImage_LowQual(int aDrawableID)
  {
    if ( (mBitmapForeground == null) && (mGridHeight!=0) && (mGridWidth!=0) ) 
    {
      Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
      Bitmap iNewBitmap;
      Canvas bitmapCanvas;
      if (mRotate90Degrees)
      {
        iNewBitmap = Bitmap.createBitmap(mGridHeight,mGridWidth,Bitmap.Config.ARGB_4444);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
        baseDrawable.draw(bitmapCanvas);
      }
      else
      {
        iNewBitmap = Bitmap.createBitmap(mGridWidth,mGridHeight,Bitmap.Config.ARGB_4444);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
        baseDrawable.draw(bitmapCanvas);
      }
      mBitmapForeground = iNewBitmap;
    }
  }

  /**
   * Full-quality foreground, loaded once per cleared cache like the backgrounds.
   */
  public void loadForegroundImage(int aDrawableID)
  {
    if ( (mBitmapForeground == null) && (mGridHeight!=0) && (mGridWidth!=0) ) 
    {
      Drawable baseDrawable = getContext().getResources().getDrawable(aDrawableID);
      Bitmap iNewBitmap;
      Canvas bitmapCanvas;
      if (mRotate90Degrees)
      {
        iNewBitmap = Bitmap.createBitmap(mGridHeight,mGridWidth,Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
        baseDrawable.draw(bitmapCanvas);
      }
      else
      {
        iNewBitmap = Bitmap.createBitmap(mGridWidth,mGridHeight,Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(iNewBitmap);
        baseDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
        baseDrawable.draw(bitmapCanvas);
      }
      mBitmapForeground = iNewBitmap;
    }
  }

  /**
   * Set by getSquareFromPointer: the touch point's position inside the hit square, in percent from
   * its left and top edges.
   */
  protected short m_selectionPctX=0;
  protected short m_selectionPctY=0;
  /**
   * Set by getSquareFromPointer_Clostest: the square centre minus the touch point, in pixels.
   */
  protected int m_relativeX_Closest=0;
  protected int m_relativeY_Closest=0;

  /**
   * Linear search for the first square containing the point; right and bottom edges are exclusive.
   * For a square at posX 100 with sizeX 50, a touch at x 125 gives lt 25 and m_selectionPctX 50. A
   * miss returns null and leaves both percentages at 0.
   */
  public GridSquareBase getSquareFromPointer(short aX, short aY) 
  {
    m_selectionPctX=0;
    m_selectionPctY=0;
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        if ( (aX >= gridDefinition[x][y].posX) && (aX < gridDefinition[x][y].posX+gridDefinition[x][y].sizeX) && (aY >= gridDefinition[x][y].posY) && (aY < gridDefinition[x][y].posY+gridDefinition[x][y].sizeY))
        {
	  int lt=aX-gridDefinition[x][y].posX;
	  int tp=aY-gridDefinition[x][y].posY;
	  m_selectionPctX=(short)(lt*100/gridDefinition[x][y].sizeX);
	  m_selectionPctY=(short)(tp*100/gridDefinition[x][y].sizeY);
          return gridDefinition[x][y];
        }
      }
    }
    return null;
  }
  /**
   * X is the column and Y the row, matching the [row][column] layout; any index outside its row or
   * the grid returns null.
   */
  public GridSquareBase getSquareFromGridPos(int aGridPosX, int aGridPosY) 
  {
    if ((aGridPosY >= gridDefinition.length) || (aGridPosY < 0) || (aGridPosX >= gridDefinition[aGridPosY].length) || (aGridPosX < 0))
    {
      return null;
    }
    else
    {
      return gridDefinition[aGridPosY][aGridPosX];
    }
  }
  /**
   * Returns the first square in row-major order whose id matches, so duplicate ids resolve to the
   * earliest cell; id -1 matches cells excluded from importantSquares.
   */
  public GridSquareBase getSquare(int aID)
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        if (gridDefinition[x][y].id == aID)
        {
          return gridDefinition[x][y];
        }
      }
    }
    return null;
  }

  /**
   * Picks the square whose centre has the smallest squared distance to the point, so it never
   * returns null for a non-empty grid. A touch at (10,10) against a centre at (25,25) gives byX =
   * byY = 15 and dist 450. On ties the earlier square is kept.
   */
  public GridSquareBase getSquareFromPointer_Clostest(short aX, short aY) 
  {
    long requiredDist = 99999999;
    GridSquareBase returnVal;
    returnVal = gridDefinition[0][0];
    m_relativeX_Closest=0;
    m_relativeY_Closest=0;
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
	GridSquareBase iSquare=gridDefinition[x][y];
	int centerX=iSquare.posX+(iSquare.sizeX/2);
	int centerY=iSquare.posY+(iSquare.sizeY/2);
	int byX=centerX-aX;
	int byY=centerY-aY;
	long dist=(byX*byX)+(byY*byY);
        if (dist < requiredDist)
        {
	  requiredDist=dist;
	  returnVal=gridDefinition[x][y];
	  m_relativeX_Closest=byX;
	  m_relativeY_Closest=byY;
        }
      }
    }
    return returnVal;
  }

  /**
   * Each square clears its own temporary data and its rectangle is invalidated so the change is
   * repainted.
   */
  public void clearGridSquareTempData()
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        gridDefinition[x][y].clearGridSquare_Temporary();
        invalidate( gridDefinition[x][y].posX, gridDefinition[x][y].posY, gridDefinition[x][y].posX+gridDefinition[x][y].sizeX, gridDefinition[x][y].posY+gridDefinition[x][y].sizeY );
      }
    }
  }

  /**
   * Highlight and selection are reset first, so a touch on an empty square or one without a
   * floater leaves nothing selected. A hit marks either every square with the same floater type or
   * only the hit square as animating, records the drag start, and calls setDragShift with zero to
   * repaint those squares in onDraw's animating pass.
   */
  public boolean selectPieceFromPointer(short aX, short aY) 
  {
    if (isGameOver()) return false;
    mHighlightedID = -1;
    mPieceSelected = false;

    GridSquareBase target=getSquareFromPointer(aX,aY);
    if (target != null)
    {
        if (target.floaterTypeID!=GridSquareBase.SQUARE_NO_IMAGE)
	{
          if (mFloaterTypeBasedMovement)
	  {
            mHighlightedID = target.floaterTypeID;
            setBeingAnimated_FloatType( mHighlightedID );
	  }
	  else
	  {
            mHighlightedID = target.id;
            setBeingAnimated_SquareID( mHighlightedID );
	  }
          m_movesMadeThisDrag=0;
          mPieceSelected = true;
          mDragStartX = aX;
          mDragStartY = aY;
	  setDragShift(0,0,0.0f,false);
      	  return true;
        }
    }

    return false;
  }

  /**
   * The focus flag feeds getRenderHighlights; the whole view is invalidated so highlights appear
   * or vanish at once.
   */
  @Override
  protected void onFocusChanged(boolean aGainFocus, int direction, Rect previouslyFocusedRect) 
  {
     mHasFocus = aGainFocus;
     invalidate();
  }


  /**
   * Has no effect while nothing is highlighted; otherwise flips and returns the selection state.
   */
  public boolean toggleSelectPiece()
  {
    if (mHighlightedID >= 0)
    {
      mPieceSelected = !mPieceSelected;
    }
    return mPieceSelected;
  }

  /**
   * Marks one square without clearing others, so callers that need a single mover clear first, as
   * onTouchEvent does before selecting.
   */
  public void setBeingAnimated_SquareID(int aID)
  {
    GridSquareBase targetSquare=null;

    {
      targetSquare=getSquare(aID);
    }
    if ( targetSquare != null )
    {
      targetSquare.beingAnimated=true;
    }
  }

  /**
   * Records the square's own position as animStart and the pixel distance to the target square as
   * animShift; ANIMATION_MOVE_MULTI applies only animShift, scaled by the easing curve, as the
   * floater offset. From posX 100 to posX 160, animShiftX is 60.
   */
  public void setBeingAnimated_FromTo(int aFromID,int aToID)
  {
    GridSquareBase targetSquareFrom=null;
    GridSquareBase targetSquareTo=null;

    {
      targetSquareFrom=getSquare(aFromID);
      targetSquareTo=getSquare(aToID);
    }
    if ( (targetSquareFrom != null) && (targetSquareTo != null) )
    {
      targetSquareFrom.beingAnimated=true;
      targetSquareFrom.animStartX=targetSquareFrom.posX;
      targetSquareFrom.animStartY=targetSquareFrom.posY;
      targetSquareFrom.animShiftX=(short)(targetSquareTo.posX-targetSquareFrom.animStartX);
      targetSquareFrom.animShiftY=(short)(targetSquareTo.posY-targetSquareFrom.animStartY);
    }
  }


  /**
   * Marks the target square and stores the source as an offset from it. With source posX 40 and
   * target posX 100, animStartX is -60 and animShiftX is 60. Under ANIMATION_MOVE_MULTI_SHIFT,
   * which adds animStart to the eased shift, the floater is drawn at x 40 at the start and at 100
   * at the end, so it appears to slide in from the source.
   */
  public void setBeingAnimated_FromTo_Reverse(int aFromID,int aToID)
  {
    GridSquareBase sourceSquare=null;
    GridSquareBase targetSquare=null;

    {
      sourceSquare=getSquare(aFromID);
      targetSquare=getSquare(aToID);
    }
    if ( (sourceSquare != null) && (targetSquare != null) )
    {
      targetSquare.beingAnimated=true;
      targetSquare.animStartX=(short)(sourceSquare.posX-targetSquare.posX);
      targetSquare.animStartY=(short)(sourceSquare.posY-targetSquare.posY);
      targetSquare.animShiftX=(short)-targetSquare.animStartX;
      targetSquare.animShiftY=(short)-targetSquare.animStartY;
    }
  }

  /**
   * Like setBeingAnimated_FromTo, but the destination is an absolute pixel point rather than
   * another square.
   */
  public void setBeingAnimated_FromToXY(int aFromID,int aToX,int aToY)
  {
    GridSquareBase targetSquare=null;

    {
      targetSquare=getSquare(aFromID);
    }
    if ( targetSquare  != null  )
    {
      targetSquare.beingAnimated=true;
      targetSquare.animStartX=targetSquare.posX;
      targetSquare.animStartY=targetSquare.posY;
      targetSquare.animShiftX=(short)(aToX-targetSquare.animStartX);
      targetSquare.animShiftY=(short)(aToY-targetSquare.animStartY);
    }
  }

  /**
   * The start is taken from the caller rather than the square. In ANIMATION_MOVE_MULTI_SHIFT it
   * acts as an offset from the square's position, and animShift stays the difference between the
   * two points.
   */
  public void setBeingAnimated_FromXYToXY(int aFromID,int aFromX,int aFromY,int aToX,int aToY)
  {
    GridSquareBase targetSquare=null;

    {
      targetSquare=getSquare(aFromID);
    }
    if ( targetSquare  != null  )
    {
      targetSquare.beingAnimated=true;
      targetSquare.animStartX=(short)aFromX;
      targetSquare.animStartY=(short)aFromY;
      targetSquare.animShiftX=(short)(aToX-targetSquare.animStartX);
      targetSquare.animShiftY=(short)(aToY-targetSquare.animStartY);
    }
  }


  /**
   * Moves the square's layout position to the given point and aims animShift back at where it was.
   * For posX 100 and aToX 40, posX becomes 40 and animShiftX 60, so ANIMATION_MOVE_MULTI brings
   * the piece back to x 100. posX stays at 40 until refreshGridPositions runs again.
   */
  public void setBeingAnimated_FromToXY_Reverse(int aFromID,int aToX,int aToY)
  {
    GridSquareBase targetSquare=null;

    {
      targetSquare=getSquare(aFromID);
    }
    if ( targetSquare  != null  )
    {
      targetSquare.beingAnimated=true;
      targetSquare.animStartX=(short)aToX;
      targetSquare.animStartY=(short)aToY;
      targetSquare.animShiftX=(short)(targetSquare.posX-aToX);
      targetSquare.animShiftY=(short)(targetSquare.posY-aToY);
      targetSquare.posX=targetSquare.animStartX;
      targetSquare.posY=targetSquare.animStartY;
    }
  }

  /**
   * frameAnimOffset serves three branches: ANIMATION_FRAME adds it to the frame index,
   * ANIMATION_MOVE_DROP subtracts it as a delay in frames, and ANIMATION_MOVE_MULTI_OFFSET reads
   * it as a delay in percent of the duration.
   */
  public void setFrameAnimOffset_SquareID(int aID,int aOffset)
  {
    GridSquareBase targetSquare=null;

    {
      targetSquare=getSquare(aID);
    }
    if ( targetSquare != null )
    {
      targetSquare.frameAnimOffset=(short)aOffset;
    }
  }


  /**
   * Clears the flag on every square and sets it on those with the given floater type. Passing
   * SQUARE_NO_IMAGE would mark all squares without a floater.
   */
  public void setBeingAnimated_FloatType(short aFromID)
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
	gridDefinition[x][y].beingAnimated=false;
        if (gridDefinition[x][y].floaterTypeID == aFromID)
        {
	  gridDefinition[x][y].beingAnimated=true;
        }
      }
    }
  }

  public void clearBeingAnimated()
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        {
	  gridDefinition[x][y].beingAnimated=false;
        }
      }
    }
  }

  
  /**
   * Cancelling pending refresh messages stops any running animation without a completion message.
   * viewAccessMode is left unchanged, so callers that interrupt an animation must reset it.
   * Squares that were moving or offset are marked for rendering before their shifts and rotations
   * are zeroed, and the full invalidate repaints them back in their cells.
   */
  public void clearAllDraggingAndAnimation()
  {
    if (mRedrawHandler != null)
    {
      mRedrawHandler.removeCallbacksAndMessages(null);
    }
    m_movesMadeThisDrag=0;
    mPieceSelected = false;
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        if ( (gridDefinition[x][y].beingAnimated) || ( (gridDefinition[x][y].floaterShiftX != 0 ) || (gridDefinition[x][y].floaterShiftY != 0) ) ) 
	{
          gridDefinition[x][y].needsRendering = true;
        }
        gridDefinition[x][y].beingAnimated=false;
        gridDefinition[x][y].floaterShiftX = 0;
        gridDefinition[x][y].floaterShiftY = 0;
	gridDefinition[x][y].floaterRotation=0.0f;
      }
    }
    invalidate();
  }

  /**
   * Applies one offset and rotation to every animating important square. It accumulates the union
   * of each square's old and new rectangles so a single invalidate covers both the trail and the
   * new spot. The 9999 and 0 starting bounds are replaced by the first animating square.
   */
  public void setDragShift(int aX,int aY,float aRotation,boolean aIsRotate)
  {
    int areaLT=9999;
    int areaTP=9999;
    int areaRT=0;
    int areaBM=0;
    for (int nLoop=0;nLoop<importantSquares.length;nLoop++)
    {
      GridSquareBase targetSquare=importantSquares[nLoop];
      if (targetSquare.beingAnimated)
      {
	int targetX=targetSquare.posX;
	int targetY=targetSquare.posY;
	int sizeX=targetSquare.sizeX;
	int sizeY=targetSquare.sizeY;

	// a rotating piece needs a larger square area around its centre
	if (aIsRotate)
	{
		if (sizeX > sizeY) sizeY=sizeX;
		sizeY=(10*sizeY)/7;
		int diffX=(sizeY-targetSquare.sizeX);
		int diffY=(sizeY-targetSquare.sizeY);
		targetX=targetSquare.posX - (diffX/2);
                targetY=targetSquare.posY - (diffY/2);
		sizeX=sizeY;
	}

	
	if ( (targetX+targetSquare.floaterShiftX) < areaLT ) areaLT=(targetX+targetSquare.floaterShiftX);
	if ( (targetY+targetSquare.floaterShiftY) < areaTP ) areaTP=(targetY+targetSquare.floaterShiftY);
	if ( (targetX+targetSquare.floaterShiftX+sizeX) > areaRT ) areaRT=(targetX+targetSquare.floaterShiftX+sizeX);
	if ( (targetY+targetSquare.floaterShiftY+sizeY) > areaBM ) areaBM=(targetY+targetSquare.floaterShiftY+sizeY);
        targetSquare.floaterShiftX=(short)aX;
        targetSquare.floaterShiftY=(short)aY;
        targetSquare.floaterRotation=aRotation;
        if ( (targetX+targetSquare.floaterShiftX) < areaLT ) areaLT=(targetX+targetSquare.floaterShiftX);
        if ( (targetY+targetSquare.floaterShiftY) < areaTP ) areaTP=(targetY+targetSquare.floaterShiftY);
        if ( (targetX+targetSquare.floaterShiftX+sizeX) > areaRT ) areaRT=(targetX+targetSquare.floaterShiftX+sizeX);
        if ( (targetY+targetSquare.floaterShiftY+sizeY) > areaBM ) areaBM=(targetY+targetSquare.floaterShiftY+sizeY);
      }
    }
    invalidate(areaLT, areaTP, areaRT, areaBM);
  }
  /**
   * Moves one square only if it is animating. A zero offset is skipped unless aForce is set, so
   * drop frames that have not yet started falling cause no redraw. Rotation is reset to 0, and old
   * and new rectangles are invalidated together as in setDragShift.
   */
  public void setDragShift_Single(GridSquareBase aTargetSquare,int aX,int aY,boolean aForce)
  {
      if (!aTargetSquare.beingAnimated) return;
      if ( (aX == 0) && (aY == 0) && (!aForce) ) return;

      int areaLT=9999;
      int areaTP=9999;
      int areaRT=0;
      int areaBM=0;
      if ( (aTargetSquare.posX+aTargetSquare.floaterShiftX) < areaLT ) areaLT=(aTargetSquare.posX+aTargetSquare.floaterShiftX);
      if ( (aTargetSquare.posY+aTargetSquare.floaterShiftY) < areaTP ) areaTP=(aTargetSquare.posY+aTargetSquare.floaterShiftY);
      if ( (aTargetSquare.posX+aTargetSquare.floaterShiftX+aTargetSquare.sizeX) > areaRT ) areaRT=(aTargetSquare.posX+aTargetSquare.floaterShiftX+aTargetSquare.sizeX);
      if ( (aTargetSquare.posY+aTargetSquare.floaterShiftY+aTargetSquare.sizeY) > areaBM ) areaBM=(aTargetSquare.posY+aTargetSquare.floaterShiftY+aTargetSquare.sizeY);
      aTargetSquare.floaterShiftX=(short)aX;
      aTargetSquare.floaterShiftY=(short)aY;
      aTargetSquare.floaterRotation=0.0f;
      if ( (aTargetSquare.posX+aTargetSquare.floaterShiftX) < areaLT ) areaLT=(aTargetSquare.posX+aTargetSquare.floaterShiftX);
      if ( (aTargetSquare.posY+aTargetSquare.floaterShiftY) < areaTP ) areaTP=(aTargetSquare.posY+aTargetSquare.floaterShiftY);
      if ( (aTargetSquare.posX+aTargetSquare.floaterShiftX+aTargetSquare.sizeX) > areaRT ) areaRT=(aTargetSquare.posX+aTargetSquare.floaterShiftX+aTargetSquare.sizeX);
      if ( (aTargetSquare.posY+aTargetSquare.floaterShiftY+aTargetSquare.sizeY) > areaBM ) areaBM=(aTargetSquare.posY+aTargetSquare.floaterShiftY+aTargetSquare.sizeY);
      invalidate(areaLT, areaTP, areaRT, areaBM);
  }

  /**
   * Runs each animation frame on the thread whose Looper the handler was created with. Only
   * MESSAGE_REFRESH is acted on.
   */
  public class RefreshHandler extends Handler 
  {
    @Override
    public void handleMessage(Message msg) 
    {
      if (msg.what == MESSAGE_REFRESH)
      {
        animationUpdate();
      }
    }

    /**
     * Removing the pending refresh before posting keeps at most one frame queued, however often
     * setup and update both call it.
     */
    public void sleep(long delayMillis)
    {
      this.removeMessages(MESSAGE_REFRESH);
      sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
    }
  }

  protected RefreshHandler mRedrawHandler = new RefreshHandler();


  /**
   * Each call measures the elapsed fraction of the duration, handles a possible restart, and then
   * either finishes the animation or draws one frame for the current type and queues the next one.
   * m_animateDone is set at the end of the call in which time ran out, so finishing happens one
   * tick after the last frame. The finishing path queues nothing more, which stops the loop unless
   * a hook starts a new animation.
   */
  public void animationUpdate()
  {
    if ( (viewAccessMode == MODE_ANIMATING) || 
        ( (viewAccessMode == MODE_GAMEPLAY) && (m_animationPassive) ) 
       )
    {
      int lpLoop;
      //update the shift and do invalidates
      long now = SystemClock.uptimeMillis();
      // With a 300 ms duration and 150 ms elapsed, both ratios are 0.5. Only the raw ratio can
      // exceed 1, which ANIMATION_MOVE_MULTI_OFFSET needs for pieces delayed past the nominal end.
      float rawAnimRatio = (float)(now-m_animateTimeStart)/m_animateTimeDuration;
      float animRatio = rawAnimRatio;
      if (animRatio > 1.0f) animRatio = 1.0f;

      if (now >= m_animateTimeStart + m_animateTimeDuration) 
      {
	int totalRepeats=0;
	// Only types other than ANIMATION_MOVE and ANIMATION_MOVE_MULTI can repeat. Restarting resets
	// the start time, so the done check at the end of this call fails and the next cycle runs in
	// the opposite direction. With repeats 2 the cycle plays three times: 2 goes to 1 with a
	// restart, 1 goes to 0 with a restart, and 0 ends it.
	if ( (m_animationType != ANIMATION_MOVE) && (m_animationType != ANIMATION_MOVE_MULTI) )
	{
          if (m_animateFrameRepeats == -1)
          {
	    totalRepeats=1; //repeat forever
          }
          if (m_animateFrameRepeats > 0)
          {
            m_animateFrameRepeats--;
	    totalRepeats=1;
          }
	  if (totalRepeats==1)
	  {
                // End of animation, start over
           	m_animateDone = false;
           	m_animateTimeStart = now;
           	m_animationDirection=-m_animationDirection;
           	now = SystemClock.uptimeMillis();
           	animRatio = (float)(now-m_animateTimeStart)/m_animateTimeDuration;
           	if (animRatio > 1.0f) animRatio = 1.0f;
	  }
        }
      }

      // For a non-passive animation, the subclass first applies the move, then may chain another
      // animation by returning true from gameSpecificGetNextAnimation. Because of the && order,
      // that hook is never asked about passive animations. The activity is told only when no
      // chained animation follows.
      if ( m_animateDone )
      {
        if ( m_animationPassive )
        {
	  viewAccessMode = MODE_GAMEPLAY;
	  if (mAutoRefreshAfterPassiveAnim)
	  {
	    refreshBoardState(false);
	  }
        }
        else  
        {
          gameSpecificMakeMove(false);
        }
	if ( (!m_animationPassive) && (!gameSpecificGetNextAnimation()) )
	{
          mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE+m_animationType));
	  if (!mTopLevelDealsWithEndAnimation)
	  {
	    viewAccessMode = MODE_GAMEPLAY;
	    postAnimationRefreshBoardState(false);
	  }
	}
      }
      else
      {
	
    	switch ( m_animationType )
    	{
	  // Linear interpolation applied to every animating square: from 1.0 to 2.0 at ratio 0.25
	  // gives a scale of 1.25. Only the unscaled rectangle is invalidated.
	  case ANIMATION_SCALE:
	  {
            float newScaleX = m_animateScaleStartX+(m_animateScaleEndX-m_animateScaleStartX)*animRatio;
            float newScaleY = m_animateScaleStartY+(m_animateScaleEndY-m_animateScaleStartY)*animRatio;
	    for (lpLoop=0;lpLoop<importantSquares.length;lpLoop++)
            {
              if ( importantSquares[lpLoop].beingAnimated )
	      {
                importantSquares[lpLoop].scaleX = newScaleX;
                importantSquares[lpLoop].scaleY = newScaleY;
	        invalidate( importantSquares[lpLoop].posX, importantSquares[lpLoop].posY, importantSquares[lpLoop].posX+importantSquares[lpLoop].sizeX, importantSquares[lpLoop].posY+importantSquares[lpLoop].sizeY );
	      }
	    }
	  }
	  break;

	  case ANIMATION_ALPHA:
	  {
	    // From 0 to 255 at ratio 0.4, alphaStep is 102 and alpha is 102. In the reverse direction,
	    // 255 - 102 gives 153, so alternate cycles fade back.
	    float alphaRange = (float)(m_animateAlphaEnd-m_animateAlphaStart);
	    int alphaStep = (int)(animRatio*alphaRange);
	    if (m_animationDirection == -1)
	    {
              alphaStep = (int)alphaRange - alphaStep;
	    }
	    short newAlpha = (short)(m_animateAlphaStart + alphaStep);

	    for (lpLoop=0;lpLoop<importantSquares.length;lpLoop++)
            {
              if ( importantSquares[lpLoop].beingAnimated )
	      {
                if (m_animateFrameType == ANIMATION_FRAME_BASE)
		{
                  importantSquares[lpLoop].baseAlpha=newAlpha;
		}
                else if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
		{
                  importantSquares[lpLoop].extraAlpha=newAlpha;
		}
                else 
		{
                  importantSquares[lpLoop].floaterAlpha=newAlpha;
		}
                invalidate( importantSquares[lpLoop].posX, importantSquares[lpLoop].posY, importantSquares[lpLoop].posX+importantSquares[lpLoop].sizeX, importantSquares[lpLoop].posY+importantSquares[lpLoop].sizeY );
	      }
	    }
	  }
	  break;
	  // Frame index = elapsed / frame time + the square's offset, which lets squares show
	  // different phases. Outside the array a square keeps its last loaded image. Direction is not
	  // read, so each cycle plays the frames forward from the first.
	  case ANIMATION_FRAME:
	  {
	    int targetFramePlace=0;
	    for (lpLoop=0;lpLoop<importantSquares.length;lpLoop++)
            {
              if ( importantSquares[lpLoop].beingAnimated )
	      {
	        targetFramePlace=(int)( (now-m_animateTimeStart) / m_animationFrameTime );
		targetFramePlace+=importantSquares[lpLoop].frameAnimOffset;
		if ( (targetFramePlace >= 0) && (targetFramePlace < m_animateFrameDrawableIDs.length) ) 
                {
                  if (m_animateFrameType == ANIMATION_FRAME_BASE)
		  {
                    loadBaseImage( importantSquares[lpLoop].id , m_animateFrameDrawableIDs[targetFramePlace] ,Bitmap.Config.ARGB_8888);
		  }
		  else
		  {
                    if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT)
	  	    {
                      loadHighlightImage( importantSquares[lpLoop].id , m_animateFrameDrawableIDs[targetFramePlace] );
	  	    }
	  	    else
	  	    {
                      loadFloaterImage(importantSquares[lpLoop].id , m_animateFrameDrawableIDs[targetFramePlace] ,importantSquares[lpLoop].floaterTypeID,Bitmap.Config.ARGB_8888);
	  	    }
	          }
                }
              }
            }
	  }
	  break;
	  // Each piece starts later by its offset, in percent of the duration. With offset 20 a piece
	  // begins at raw ratio 0.2 and arrives at 1.2.
	  case ANIMATION_MOVE_MULTI_OFFSET:
	  {

	    boolean allDone=true;
	    for (lpLoop=0;lpLoop<importantSquares.length;lpLoop++)
            {
              if ( importantSquares[lpLoop].beingAnimated )
	      {
		// each piece starts later by its offset (in percent of the duration)
		float tmpAnimRatio = rawAnimRatio - ((float)importantSquares[lpLoop].frameAnimOffset/100.0f);
		if (tmpAnimRatio < 0.0f) tmpAnimRatio=0.0f;
		else if (tmpAnimRatio > 1.0f) tmpAnimRatio=1.0f;

		if (tmpAnimRatio < 1.0f) allDone=false;
    		// Easing of (sin(pi*r - pi/2) + 1) / 2, which equals (1 - cos(pi*r)) / 2: 0 at r 0,
    		// about 0.146 at 0.25, 0.5 at 0.5 and 1 at 1, starting and stopping slowly.
    		double shift = Math.sin((tmpAnimRatio * Math.PI) - (Math.PI/2))+1.0f;
		shift=shift/2.0f;

    		int targetX = (int) (importantSquares[lpLoop].animShiftX * shift);
    		int targetY = (int) (importantSquares[lpLoop].animShiftY * shift);


		// The eased factor never exceeds 1, so this clamp only guards against the offset passing
		// the full shift.
		if ( Math.abs(targetX) > Math.abs(importantSquares[lpLoop].animShiftX) ) 
		{
	          targetX = importantSquares[lpLoop].animShiftX;
		}
		if ( Math.abs(targetY) > Math.abs(importantSquares[lpLoop].animShiftY) )
		{
	          targetY = importantSquares[lpLoop].animShiftY;
		}
		setDragShift_Single( importantSquares[lpLoop],targetX,targetY,true);
	      }
	    }
	    // Setting the duration to 0 makes the end check pass. Otherwise now is set to 0 so the end
	    // check fails and frames continue past the nominal duration until the last delayed piece
	    // arrives.
	    if (allDone)
	    {
		//stop the animation
		m_animateTimeDuration=0;
	    }
	    else
	    {
		//keep running until every piece has arrived
		now=0;
	    }
	  }
	  break;
	  // Same easing as the offset branch, but the square's animStart is added so each piece
	  // travels from its own starting offset.
	  case ANIMATION_MOVE_MULTI_SHIFT:
	  {
    	    double shift = Math.sin((animRatio * Math.PI) - (Math.PI/2))+1.0f;
	    shift=shift/2.0f;
	    int targetX;
	    int targetY;
	    for (lpLoop=0;lpLoop<importantSquares.length;lpLoop++)
            {
              if ( importantSquares[lpLoop].beingAnimated )
	      {
    		targetX = (int) (importantSquares[lpLoop].animShiftX * shift);
    		targetY = (int) (importantSquares[lpLoop].animShiftY * shift);


		if ( Math.abs(targetX) > Math.abs(importantSquares[lpLoop].animShiftX) ) 
		{
	          targetX = importantSquares[lpLoop].animShiftX;
		}
		if ( Math.abs(targetY) > Math.abs(importantSquares[lpLoop].animShiftY) )
		{
	          targetY = importantSquares[lpLoop].animShiftY;
		}
		setDragShift_Single( importantSquares[lpLoop],importantSquares[lpLoop].animStartX+targetX,importantSquares[lpLoop].animStartY+targetY,true);
	      }
	    }
	  }
	  break;
	  // Each animating square moves by its own animShift, offset from its layout position and
	  // scaled by the shared easing factor.
	  case ANIMATION_MOVE_MULTI:
	  {
    	    double shift = Math.sin((animRatio * Math.PI) - (Math.PI/2))+1.0f;
	    shift=shift/2.0f;
	    int targetX;
	    int targetY;
	    for (lpLoop=0;lpLoop<importantSquares.length;lpLoop++)
            {
              if ( importantSquares[lpLoop].beingAnimated )
	      {
    		targetX = (int) (importantSquares[lpLoop].animShiftX * shift);
    		targetY = (int) (importantSquares[lpLoop].animShiftY * shift);

		if ( Math.abs(targetX) > Math.abs(importantSquares[lpLoop].animShiftX) ) 
		{
	          targetX = importantSquares[lpLoop].animShiftX;
		}
		if ( Math.abs(targetY) > Math.abs(importantSquares[lpLoop].animShiftY) )
		{
	          targetY = importantSquares[lpLoop].animShiftY;
		}
		setDragShift_Single( importantSquares[lpLoop],targetX,targetY,true);
	      }
	    }
	  }
	  break;
	  // Every animating square gets the same offset, start shift + end shift * easing, so
	  // m_animateMoveEndShift is a displacement from the start, not an absolute point. Rotation is
	  // interpolated the same way and truncated to whole degrees. Any non-zero rotation range
	  // widens the invalidated area in setDragShift.
	  case ANIMATION_MOVE:
	  {
    	    double shift = Math.sin((animRatio * Math.PI) - (Math.PI/2))+1.0f;
	    shift=shift/2.0f;

    	    int targetX = (int) (m_animateMoveEndShiftX * shift);
    	    int targetY = (int) (m_animateMoveEndShiftY * shift);
    	    int targetRotation = (int) ((m_animateRotateEnd-m_animateRotateStart)*shift);

    	    boolean needToRotateForShape=(m_animateRotateEnd-m_animateRotateStart != 0);
    
	    if ( Math.abs(targetX) > Math.abs(m_animateMoveEndShiftX) ) 
	    {
	      targetX = m_animateMoveEndShiftX;
	    }
	    if ( Math.abs(targetY) > Math.abs(m_animateMoveEndShiftY) )
	    {
	      targetY = m_animateMoveEndShiftY;
	    }

    	    setDragShift(m_animateMoveStartShiftX+targetX,m_animateMoveStartShiftY+targetY,m_animateRotateStart+targetRotation,needToRotateForShape);
	  }
	  break;
	  // Fall distance grows with the square of the step count: scaler 2 at step 5 gives (5*2)^2 =
	  // 100 pixels below the start shift. Each square's offset delays it by that many steps. A
	  // square that reaches the end shift is pinned there with a forced update, and once all have
	  // landed the duration is set to 0 to end the animation. X stays at the start shift
	  // throughout.
	  case ANIMATION_MOVE_DROP:
	  {
	    boolean allDone = true;
	    for (lpLoop=0;lpLoop<importantSquares.length;lpLoop++)
            {
              if ( importantSquares[lpLoop].beingAnimated )
	      {
		int animCount = (int)((now-m_animateTimeStart)/m_animationFrameTime);
		animCount-=importantSquares[lpLoop].frameAnimOffset;
		if (animCount < 0) animCount=0;
                  int targetX = m_animateMoveStartShiftX;
                  int targetY=(m_animateMoveStartShiftY+(int)(((float)animCount*m_animateMoveDropSpeedScaler)*(animCount*m_animateMoveDropSpeedScaler)));
		  if ( targetY >= m_animateMoveEndShiftY )
		  {
		    setDragShift_Single( importantSquares[lpLoop],targetX,m_animateMoveEndShiftY,true);
		  }
		  else
		  {
		    setDragShift_Single( importantSquares[lpLoop],targetX,targetY,false);
		    allDone=false;
		  }
	      }
	    }
	    if (allDone)
	    {
		//stop the animation
		m_animateTimeDuration=0;
	    }
	  }
	  break;
	}

        // Queues the next frame only while the animation is running; after cleanup the handler is
        // null and frames stop.
        if (mRedrawHandler!=null)
	  mRedrawHandler.sleep(m_animationFrameTime);
      }
      if ( now >= m_animateTimeStart + m_animateTimeDuration )
      {	
        m_animateDone = true;
      }
    }
  }

  /**
   * Duration is slices times milliseconds per slice: 10 slices at 30 ms gives 300 ms. The
   * immediate animationUpdate call draws the first step and queues the next. A passive fade keeps
   * input enabled throughout.
   */
  public void setupAnimation_Alpha(int aAlphaStart,int aAlphaEnd,int aPartAnimating,int aTimeSlices,int aRepeats,int aWaitSlices,boolean aPassive)
  {
    m_animationPassive = aPassive;
    if (m_animationPassive)
    {
      viewAccessMode = MODE_GAMEPLAY;
    }
    else
    {
      viewAccessMode = MODE_ANIMATING;
    }
    m_animationType = ANIMATION_ALPHA;
    m_animateFrameType = aPartAnimating;
    m_animationFrameTime=aWaitSlices;
    m_animateFrameRepeats=aRepeats;
    m_animationDirection=1;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = aTimeSlices*aWaitSlices;
    
    m_animateAlphaStart=aAlphaStart;
    m_animateAlphaEnd=aAlphaEnd;
    
    animationUpdate();
  }

  /**
   * Scale never repeats, since repeats are 0, and runs for aTimeSlices steps of aWaitSlices
   * milliseconds.
   */
  public void setupAnimation_Scale(float aScaleStartX,float aScaleStartY,float aScaleEndX,float aScaleEndY,int aTimeSlices,int aWaitSlices,boolean aPassive)
  {
    m_animationPassive = aPassive;
    if (m_animationPassive)
    {
      viewAccessMode = MODE_GAMEPLAY;
    }
    else
    {
      viewAccessMode = MODE_ANIMATING;
    }
    m_animationType = ANIMATION_SCALE;
    m_animationFrameTime=aWaitSlices;
    m_animateFrameRepeats=0;
    m_animationDirection=1;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = aTimeSlices*aWaitSlices;
    
    m_animateScaleStartX=aScaleStartX;
    m_animateScaleStartY=aScaleStartY;
    m_animateScaleEndX=aScaleEndX;
    m_animateScaleEndY=aScaleEndY;
    
    animationUpdate();
  }

  /**
   * Duration gives one step per extra frame plus aTimeSlices steps for the last frame. With four
   * frames, one slice and 50 ms, it is 200 ms: elapsed 120 shows frame 2, and 150-199 ms shows
   * frame 3. m_animationDirection is not reset here.
   */
  public void setupAnimation_Frame(int aFlattenedStepsDrawableID[],int aTimeSlices,int aPartAnimating,int aRepeats,int aWaitSlices,boolean aPassive)
  {
    m_animationPassive = aPassive;
    if (m_animationPassive)
    {
      viewAccessMode = MODE_GAMEPLAY;
    }
    else
    {
      viewAccessMode = MODE_ANIMATING;
    }
    m_animationType = ANIMATION_FRAME;
    m_animateFrameType = aPartAnimating;
    m_animationFrameTime=aWaitSlices;
    m_animateFrameRepeats=aRepeats;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = (aFlattenedStepsDrawableID.length-1+aTimeSlices)*aWaitSlices;
    
    m_animateFrameDrawableIDs=aFlattenedStepsDrawableID;

    animationUpdate();
  }

  /**
   * Moves every already-marked square by a shared offset; callers mark squares first with
   * setBeingAnimated_*. The first frame comes after one delay, not at once. Duration is
   * aFrameCount frames of aDuration milliseconds each.
   */
  public void setupAnimation(int aStartShiftX,int aStartShiftY,int aEndShiftX,int aEndShiftY,float aStartRotation,float aEndRotation,int aFrameCount,int aDuration) 
  {
    viewAccessMode = MODE_ANIMATING;
    m_animationPassive=false;
    m_animationType = ANIMATION_MOVE;
    m_animationFrameTime=aDuration;
    m_animateFrameRepeats=0;
    m_animateMoveStartShiftX = aStartShiftX;
    m_animateMoveStartShiftY = aStartShiftY;
    m_animateMoveEndShiftX = aEndShiftX;
    m_animateMoveEndShiftY = aEndShiftY;
    m_animateRotateStart=aStartRotation;
    m_animateRotateEnd=aEndRotation;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = aFrameCount*aDuration;
    
    //start off redraw event
    if (mRedrawHandler != null)
      mRedrawHandler.sleep(m_animationFrameTime);
  }

  /**
   * Moves each marked square by its own animShift, set beforehand with setBeingAnimated_FromTo or
   * a sibling method.
   */
  public void setupAnimation_Multi(int aFrameCount,int aDuration) 
  {
    viewAccessMode = MODE_ANIMATING;
    m_animationPassive=false;
    m_animationType = ANIMATION_MOVE_MULTI;
    m_animationFrameTime=aDuration;
    m_animateFrameRepeats=0;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = aFrameCount*aDuration;
    
    //start off redraw event
    if (mRedrawHandler != null)
      mRedrawHandler.sleep(m_animationFrameTime);
  }

  /**
   * aFrameCount * aDuration is the run time of an undelayed piece; delayed pieces keep the
   * animation running past it.
   */
  public void setupAnimation_Multi_Offset(int aFrameCount,int aDuration) 
  {
    viewAccessMode = MODE_ANIMATING;
    m_animationPassive=false;
    m_animationType = ANIMATION_MOVE_MULTI_OFFSET;
    m_animationFrameTime=aDuration;
    m_animateFrameRepeats=0;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = aFrameCount*aDuration;
    
    //start off redraw event
    if (mRedrawHandler != null)
      mRedrawHandler.sleep(m_animationFrameTime);
  }


  /**
   * Like setupAnimation_Multi, but each square's animStart is added to its eased shift.
   */
  public void setupAnimation_Multi_Shift(int aFrameCount,int aDuration) 
  {
    viewAccessMode = MODE_ANIMATING;
    m_animationPassive=false;
    m_animationType = ANIMATION_MOVE_MULTI_SHIFT;
    m_animationFrameTime=aDuration;
    m_animateFrameRepeats=0;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = aFrameCount*aDuration;
    
    //start off redraw event
    if (mRedrawHandler != null)
      mRedrawHandler.sleep(m_animationFrameTime);
  }


  /**
   * The start square is marked before both squares are checked, so with an unknown end id it stays
   * marked while no animation starts. Otherwise the end shift is the pixel distance between the
   * two squares. The starting rotation is applied at once, so the piece is drawn at that angle
   * before the first frame.
   */
  public void setupAnimation_Auto(int aStartSquareID,int aEndSquareID,float aStartRotation,float aEndRotation,int aFrameCount,int aDuration) 
  {
    setBeingAnimated_SquareID(aStartSquareID);
    GridSquareBase startSquare = getSquare(aStartSquareID);
    GridSquareBase endSquare = getSquare(aEndSquareID);
    if ( (startSquare != null) && (endSquare != null) )
    {
      viewAccessMode = MODE_ANIMATING;
      m_animationPassive=false;
      m_animationType = ANIMATION_MOVE;
      m_animationFrameTime=aDuration;
      m_animateFrameRepeats=0;
      m_animateMoveStartShiftX = 0;
      m_animateMoveStartShiftY = 0;
      m_animateMoveEndShiftX = endSquare.posX-startSquare.posX;
      m_animateMoveEndShiftY = endSquare.posY-startSquare.posY;
      m_animateRotateStart=aStartRotation;
      m_animateRotateEnd=aEndRotation;
      startSquare.floaterRotation=m_animateRotateStart;
        
      m_animateDone = false;
      m_animateTimeStart = SystemClock.uptimeMillis();
      m_animateTimeDuration = aFrameCount*aDuration;
      
      //start off redraw event
      if (mRedrawHandler != null)
        mRedrawHandler.sleep(m_animationFrameTime);
    }
  }


  /**
   * The duration is set to 10000 frames so the timer does not end the drop; the drop branch ends
   * it when every square has landed. aEndShiftX is stored, but the drop branch keeps X at the
   * start shift.
   */
  public void setupAnimation_Drop(int aStartShiftX,int aStartShiftY,int aEndShiftX,int aEndShiftY,float aYScaler,int aDuration)
  {
    viewAccessMode = MODE_ANIMATING;
    m_animationPassive=false;
    m_animationType = ANIMATION_MOVE_DROP;
    m_animationFrameTime=aDuration;
    m_animateFrameRepeats=0;
    m_animateMoveStartShiftX = aStartShiftX;
    m_animateMoveStartShiftY = aStartShiftY;
    m_animateMoveEndShiftX = aEndShiftX;
    m_animateMoveEndShiftY = aEndShiftY;
    m_animateRotateStart=0;
    m_animateRotateEnd=0;
    m_animateMoveDropSpeedScaler=aYScaler;
      
    m_animateDone = false;
    m_animateTimeStart = SystemClock.uptimeMillis();
    m_animateTimeDuration = 10000*aDuration;
    
    //start off redraw event
    if (mRedrawHandler != null)
      mRedrawHandler.sleep(m_animationFrameTime);
  }

  /**
   * As setupAnimation_Drop with a zero start shift and the end shift taken from the gap between
   * two squares; an unknown end id leaves the start square marked with no animation.
   */
  public void setupAnimation_Drop_Auto(int aStartSquareID,int aEndSquareID,float aYScaler,int aDuration)
  {
    setBeingAnimated_SquareID(aStartSquareID);
    GridSquareBase startSquare = getSquare(aStartSquareID);
    GridSquareBase endSquare = getSquare(aEndSquareID);
    if ( (startSquare != null) && (endSquare != null) )
    {
      viewAccessMode = MODE_ANIMATING;
      m_animationPassive=false;
      m_animationType = ANIMATION_MOVE_DROP;
      m_animationFrameTime=aDuration;
      m_animateFrameRepeats=0;
      m_animateMoveStartShiftX = 0;
      m_animateMoveStartShiftY = 0;
      m_animateMoveEndShiftX = endSquare.posX-startSquare.posX;
      m_animateMoveEndShiftY = endSquare.posY-startSquare.posY;
      m_animateRotateStart=0;
      m_animateRotateEnd=0;
      m_animateMoveDropSpeedScaler=aYScaler;
        
      m_animateDone = false;
      m_animateTimeStart = SystemClock.uptimeMillis();
      m_animateTimeDuration = 10000*aDuration;
      
      //start off redraw event
      if (mRedrawHandler != null)
        mRedrawHandler.sleep(m_animationFrameTime);
    }
  }


  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // While the game is over, input is swallowed unless the subclass allows it.
    if ( isGameOver() )
    {
      if (inputNotAllowInEndGame()) 
      {
        return mTouchBooleanOnConsume;
      }
    }
    mCurrentPointerTime = event.getEventTime();
    mCurrentPointerPressure = event.getPressure();

    if (viewAccessMode == MODE_GAMEPLAY)
    {

      // API level 5 and above uses the pointer-id based path through PointerAPIWrapper. Older
      // levels read only the single pointer from the event.
      int newDroidAPIVersion = Integer.parseInt(Build.VERSION.SDK);
      boolean useMultitouchCodePaths = (newDroidAPIVersion>=5);
    if (!useMultitouchCodePaths)
    {
    mCurrentPointerX = (short) event.getX();
    mCurrentPointerY = (short) event.getY();
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
      {
        mPointerDownTime = mCurrentPointerTime;
        // Clearing first drops leftover shifts and any running animation before the new touch
        // chooses a piece.
        clearAllDraggingAndAnimation();

        if (!selectPieceFromPointer((short) event.getX(), (short) event.getY())) 
	{
          return mTouchBooleanOnConsume;
        }

        // A piece that may not be dragged is unselected again unless
        // mKeepSelectionAfterPointerPress is set. When dragging is off, the selection stays and
        // acts as a tap selection.
        if ( mDraggingAllowed && (!gameSpecificIsLegalDragTarget(mHighlightedID)) && (!mKeepSelectionAfterPointerPress) )
        {
          //selecting this part isn't allowed so cancel it
          clearAllDraggingAndAnimation();
          mHighlightedID = -1;
          mPieceSelected = false;
        }

	break;
      }
      case MotionEvent.ACTION_MOVE:
      {
        if ( (mPieceSelected) && (mHighlightedID >= 0) && (mDraggingAllowed) )
        {
          gameSpecificDragFunction((short) event.getX(), (short) event.getY());
        }
	break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      {
    	mPointerUpTime= mCurrentPointerTime;
        if ( (mPieceSelected) && (mHighlightedID >= 0) && (mDraggingAllowed) )
        {
          gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
        }
	break;
      }
    }
    } else
    {
    mCurrentPointerX = (short) event.getX();
    mCurrentPointerY = (short) event.getY();
    
    int action = PointerAPIWrapper.getActionType(event);
    
    // a secondary pointer going up ends the drag as well
    if (PointerAPIWrapper.isACTION_POINTER_UP_event(event))
    {
      action = MotionEvent.ACTION_UP;
    }

    switch (action) 
    {
        case MotionEvent.ACTION_DOWN: 
        {
          mPointerDownTime = mCurrentPointerTime;
            // Save the ID of this pointer
            mActivePointerId = PointerAPIWrapper.getPointerId(event,0);

            clearAllDraggingAndAnimation();

        if (!selectPieceFromPointer((short) event.getX(), (short) event.getY())) 
	{
          return mTouchBooleanOnConsume;
        }

        if ( mDraggingAllowed && (!gameSpecificIsLegalDragTarget(mHighlightedID)) && (!mKeepSelectionAfterPointerPress) )
        {
          //selecting this part isn't allowed so cancel it
          clearAllDraggingAndAnimation();
          mHighlightedID = -1;
          mPieceSelected = false;
        }

            break;
        }
        case MotionEvent.ACTION_MOVE: 
	{
            // Find the index of the active pointer and fetch its position
            if (mActivePointerId != INVALID_POINTER_ID) 
            {
	if ( (mPieceSelected) && (mHighlightedID >= 0) && (mDraggingAllowed) )
        {
              // The position comes from the remembered pointer, so a second finger on the screen
              // does not move the piece.
              final int pointerIndex = PointerAPIWrapper.findPointerIndex(event,mActivePointerId);
              final float x = PointerAPIWrapper.getXFromIndex(event,pointerIndex);
              final float y = PointerAPIWrapper.getYFromIndex(event,pointerIndex);
    		  mCurrentPointerX = (short) x;
                  mCurrentPointerY = (short) y;
          gameSpecificDragFunction(mCurrentPointerX, mCurrentPointerY);
        }
            
                // Repaints the whole view on every move while a pointer is tracked, selected or
                // not.
                invalidate(); 
            }
            break;
        }
        case MotionEvent.ACTION_UP: 
        case MotionEvent.ACTION_CANCEL: 
        {
    	mPointerUpTime= mCurrentPointerTime;
        // Drag end passes the event's first-pointer coordinates, not the remembered pointer's.
        mActivePointerId = INVALID_POINTER_ID;


	if ( (mPieceSelected) && (mHighlightedID >= 0) && (mDraggingAllowed) )
        {
          gameSpecificFinishDrag( (short) event.getX(), (short) event.getY() );
        }

            break;
        }
    }

    }
    // Touches handled in gameplay mode are always consumed; other modes return
    // mTouchBooleanOnConsume.
    return true;
    }
    return mTouchBooleanOnConsume;
  }

  /**
   * Highlights show only outside touch mode and with focus, that is, during key or trackball
   * navigation. The other getters are defaults a subclass can override.
   */
  public boolean getRenderHighlights()
  {
    return ( (!isInTouchMode()) && (mHasFocus) );
  }

  public boolean getRenderHighlightsOnAnim()
  {
    return false;
  }

  public boolean getRenderHighlightsLast()
  {
    return false;
  }

  public boolean getRenderHighlightsAlways()
  {
    return false;
  }
  public boolean getIgnoreSelectedPieceForHighlights()
  {
    return false;
  }

  /**
   * Paints in layers: background, second background, base images, resting floaters, then animating
   * or forced-last floaters together with overlays, and finally the foreground. Squares meeting
   * the clip rectangle are marked for rendering and unmarked after painting. Base, resting floater
   * and overlay layers skip unmarked squares, while animating floaters are painted whatever the
   * clip. importantSquares must already exist, so refreshGridPositions must have run.
   */
  @Override
  public void onDraw(Canvas canvas) 
  {
    super.onDraw(canvas);
    if (!mViewInitialised) return;
    if (gridDefinition == null ) return;
    boolean highlightsRequired=getRenderHighlights();
    boolean highlightsRequiredOnAnim=false;
    if ( (getRenderHighlightsOnAnim()) && (highlightsRequired) )
    {
      highlightsRequiredOnAnim=true;
    }
    boolean highlightsLast=getRenderHighlightsLast();
    boolean alwaysHighlight=getRenderHighlightsAlways();
    boolean ignoreSelectedPieceHighlight=getIgnoreSelectedPieceForHighlights();

     Rect canvasRect = canvas.getClipBounds();
     Rect rectOfSquare=new Rect();

    mPaint.setAlpha(255);
    for (int nLoop=0;nLoop<importantSquares.length;nLoop++)
    {
      GridSquareBase targetSquare=importantSquares[nLoop];
      rectOfSquare.set(targetSquare.posX,targetSquare.posY,targetSquare.posX+targetSquare.sizeX,targetSquare.posY+targetSquare.sizeY);
      if (Rect.intersects(canvasRect,rectOfSquare))
      {
        targetSquare.needsRendering=true;
      }
    }


     // In the rotated layout the top-left corner belongs to the last row's first square, because
     // rows run right to left.
     if (mBitmapBackground != null)
     {
       if (mRotate90Degrees)
       {
         canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
       }
       else
       {
         canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
       }
     }
     if (mBitmapBackground2 != null)
     {
       if (mRotate90Degrees)
       {
         canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
       }
       else
       {
         canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
       }
     }

     //loop all squares and paint in the base elements
    for (int nLoop=0;nLoop<importantSquares.length;nLoop++)
    {
      GridSquareBase targetSquare=importantSquares[nLoop];
      // A negative index means the square has no base image; each square's own alpha is applied.
      if ((targetSquare.baseImageID >= 0) && (targetSquare.needsRendering))
      {
        mPaint.setAlpha(targetSquare.baseAlpha);
        canvas.drawBitmap( mBitmapArray[targetSquare.baseImageID], targetSquare.posX, targetSquare.posY, mPaint);
      }
    }

     //loop all squares and draw the floater elements
    for (int nLoop=0;nLoop<importantSquares.length;nLoop++)
    {
      GridSquareBase targetSquare=importantSquares[nLoop];
      if ( (targetSquare.floaterImageID >= 0) && (!targetSquare.beingAnimated) && (!targetSquare.forceRenderLast)
       && (targetSquare.needsRendering) )
      {
        // A fixed rotation turns the canvas about the square's centre; the matching restore below
        // uses the same test.
        if (targetSquare.floaterRotation_Fixed != 0.0f)
        {
	  canvas.save();
          canvas.rotate(targetSquare.floaterRotation_Fixed,targetSquare.posX+targetSquare.floaterShiftX+(targetSquare.sizeX/2),targetSquare.posY+targetSquare.floaterShiftY+(targetSquare.sizeY/2));
        }
        // A square qualifies when its id (or floater type, in type-based movement) equals
        // mHighlightedID, or when every highlight is forced. A selected piece gets full opacity,
        // while a focused but unselected one gets half (128).
        if ( ( (highlightsRequired) && (!highlightsLast) ) && (targetSquare.highlightImageID >= 0) && (((mFloaterTypeBasedMovement ? targetSquare.floaterTypeID : targetSquare.id) == mHighlightedID) || (alwaysHighlight) ) )
        {
          if ( (mPieceSelected) || (ignoreSelectedPieceHighlight) )
	  {
            mPaint.setAlpha(255);
	  }
	  else
	  {	
            mPaint.setAlpha(128);
	  }
          canvas.drawBitmap( mBitmapArray[targetSquare.highlightImageID], targetSquare.posX+targetSquare.floaterShiftX, targetSquare.posY+targetSquare.floaterShiftY, mPaint);
        }
        mPaint.setAlpha(targetSquare.floaterAlpha);
        canvas.drawBitmap( mBitmapArray[targetSquare.floaterImageID], targetSquare.posX+targetSquare.floaterShiftX, targetSquare.posY+targetSquare.floaterShiftY, mPaint);
	if (targetSquare.extraImageID >= 0)
	{
	  try {
        	mPaint.setAlpha(targetSquare.extraAlpha);
        	canvas.drawBitmap(mBitmapArray[targetSquare.extraImageID], targetSquare.posX + targetSquare.floaterShiftX + targetSquare.extraShiftX, targetSquare.posY + targetSquare.floaterShiftY + targetSquare.extraShiftY, mPaint);
	  }
	  catch (Throwable e)
	  {
          targetSquare.extraImageID = targetSquare.extraImageID;
	  }
	}
        // Same highlight test as above, drawn on top of the floater when highlightsLast is true.
        if ( ( (highlightsRequired) && (highlightsLast) ) && (targetSquare.highlightImageID >= 0) && (((mFloaterTypeBasedMovement ? targetSquare.floaterTypeID : targetSquare.id) == mHighlightedID) || (alwaysHighlight) ) )
        {
          if ( (mPieceSelected)  || (ignoreSelectedPieceHighlight) )
	  {
            mPaint.setAlpha(255);
	  }
	  else
	  {	
            mPaint.setAlpha(128);
	  }
          canvas.drawBitmap( mBitmapArray[targetSquare.highlightImageID], targetSquare.posX+targetSquare.floaterShiftX, targetSquare.posY+targetSquare.floaterShiftY, mPaint);
        }
        if (targetSquare.floaterRotation_Fixed != 0.0f)
        {
          canvas.restore();
        }
      }
    }

     //loop all squares, paint in any BEING DRAGGED elements
    for (int nLoop=0;nLoop<importantSquares.length;nLoop++)
    {
      GridSquareBase targetSquare=importantSquares[nLoop];
      // Drawn after all resting floaters so moving pieces pass above them. The save is paired with
      // the restore at the end of this block by an identical condition, and the two tests must
      // stay the same or the canvas stack goes out of balance.
      if ( (targetSquare.floaterImageID >= 0) && ( (targetSquare.beingAnimated) || (targetSquare.forceRenderLast) ) ) 
      {
	if ( (targetSquare.floaterRotation != 0.0f) || (targetSquare.scaleX != 1.0f) || (targetSquare.scaleY != 1.0f) ) 
	canvas.save();
        if (targetSquare.floaterRotation != 0.0f)
        {
          canvas.rotate(targetSquare.floaterRotation,targetSquare.posX+targetSquare.floaterShiftX+(targetSquare.sizeX/2),targetSquare.posY+targetSquare.floaterShiftY+(targetSquare.sizeY/2));
        }

        if ((targetSquare.scaleX != 1.0f) || (targetSquare.scaleY != 1.0f) )
        {
          canvas.scale(targetSquare.scaleX,targetSquare.scaleY,targetSquare.posX+targetSquare.floaterShiftX+(targetSquare.sizeX/2),targetSquare.posY+targetSquare.floaterShiftY+(targetSquare.sizeY/2));
        }

        // While animating, highlights also need getRenderHighlightsOnAnim to return true.
        if ( ((highlightsRequired) && (highlightsRequiredOnAnim) ) && (!highlightsLast) && (targetSquare.highlightImageID >= 0) && (((mFloaterTypeBasedMovement ? targetSquare.floaterTypeID : targetSquare.id) == mHighlightedID) || (alwaysHighlight)) )
        {
          if ( (mPieceSelected) || (ignoreSelectedPieceHighlight) )
	  {
            mPaint.setAlpha(255);
	  }
	  else
	  {	
            mPaint.setAlpha(128);
	  }
          canvas.drawBitmap( mBitmapArray[targetSquare.highlightImageID], targetSquare.posX+targetSquare.floaterShiftX, targetSquare.posY+targetSquare.floaterShiftY, mPaint);
        }

        mPaint.setAlpha(targetSquare.floaterAlpha);
        canvas.drawBitmap( mBitmapArray[targetSquare.floaterImageID], targetSquare.posX+targetSquare.floaterShiftX, targetSquare.posY+targetSquare.floaterShiftY, mPaint);

	
	if (targetSquare.extraImageID >= 0)
	{
  	  try {
        	mPaint.setAlpha(targetSquare.extraAlpha);
        	canvas.drawBitmap(mBitmapArray[targetSquare.extraImageID], targetSquare.posX + targetSquare.floaterShiftX + targetSquare.extraShiftX, targetSquare.posY + targetSquare.floaterShiftY + targetSquare.extraShiftY, mPaint);
	}
	catch (Throwable e)
	{
          targetSquare.extraImageID = targetSquare.extraImageID;
	}
        mPaint.setAlpha(255);
	}

        if (  ((highlightsRequired) && (highlightsRequiredOnAnim) ) && (highlightsLast) && (targetSquare.highlightImageID >= 0) && (((mFloaterTypeBasedMovement ? targetSquare.floaterTypeID : targetSquare.id) == mHighlightedID) || (alwaysHighlight) ) )
        {
          if ( (mPieceSelected) || (ignoreSelectedPieceHighlight) )
	  {
            mPaint.setAlpha(255);
	  }
	  else
	  {	
            mPaint.setAlpha(128);
	  }
          canvas.drawBitmap( mBitmapArray[targetSquare.highlightImageID], targetSquare.posX+targetSquare.floaterShiftX, targetSquare.posY+targetSquare.floaterShiftY, mPaint);
        }
	if ( (targetSquare.floaterRotation != 0.0f) || (targetSquare.scaleX != 1.0f) || (targetSquare.scaleY != 1.0f) ) 
          canvas.restore();
      }
      // Overlays share this loop, so a moving floater from a later square is painted over an
      // earlier square's overlay, and under its own.
      if ((targetSquare.overlayImageID >= 0) && (targetSquare.needsRendering))
      {
        mPaint.setAlpha(targetSquare.overlayAlpha);
        canvas.drawBitmap( mBitmapArray[targetSquare.overlayImageID], targetSquare.posX, targetSquare.posY, mPaint);
      }
      // Cleared here so the next draw only repaints squares its clip or a load call marks again.
      targetSquare.needsRendering=false;
    }
     if (mBitmapForeground != null)
     {
       mPaint.setAlpha(255);
       if (mRotate90Degrees)
       {
         canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
       }
       else
       {
         canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
       }
     }
  }

  /**
   * aIDList is [row][column]; the size arrays must have the same shape. Each square receives its
   * column index and then its row index. Positions and importantSquares are not set until
   * refreshGridPositions runs.
   */
  public void defineGrid(short[][] aIDList,short[][] aSquareSizeList_X,short[][] aSquareSizeList_Y) 
  {
    gridDefinition = new GridSquareBase[aIDList.length][];
    for (int x = 0; x < aIDList.length; x++)
    {
      gridDefinition[x] = new GridSquareBase[aIDList[x].length];
    }
    for (int x = 0; x < aIDList.length; x++)
    {
      for (int y = 0; y < aIDList[x].length; y++)
      {
        gridDefinition[x][y] = new GridSquareBase(aIDList[x][y],(short)y,(short)x,aSquareSizeList_X[x][y],aSquareSizeList_Y[x][y]);
      }
    }
  }

  public void refreshGridPositions(int aWidth, int aHeight) 
  {
    clearAllDraggingAndAnimation();
    // Zero or negative sizes return before the bitmap cache is cleared, so existing images
    // survive.
    if ((aWidth <= 0) || (aHeight <= 0)) return;
    if (mRotate90Degrees)
    {
      int tempVal = aWidth;
      aWidth = aHeight;
      aHeight = tempVal;
    }
    clearAllBitmaps();
    int fullEstateX;
    int fullEstateY;
    //calculate the total estate available
    {
	int estateTotalY = 0;
        for (int lpLoop = 0; lpLoop < gridDefinition.length; lpLoop++)
        {
          estateTotalY += gridDefinition[lpLoop][0].estateY;
        }
        fullEstateY = estateTotalY;
	
	int estateTotalX = 0;
        for (int lpLoop = 0; lpLoop < gridDefinition[0].length; lpLoop++)
        {
          estateTotalX += gridDefinition[0][lpLoop].estateX;
        }
        fullEstateX = estateTotalX;
    }
    // The smaller ratio keeps squares in proportion. For 8x8 estate units in a 400x600 view, the
    // ratios are 50 and 75, so the scale is 50 and a one-unit square becomes 50x50 pixels.
    float squareWidthRatio = (float) aWidth / (float) fullEstateX;
    float squareHeightRatio = (float) aHeight / (float) fullEstateY;
    float squareScale = squareWidthRatio;
    if (squareHeightRatio < squareScale)
    {
      squareScale = squareHeightRatio;
    }
    for (int lpY = 0; lpY < gridDefinition.length; lpY++)
    {
      for (int lpX = 0; lpX < gridDefinition[lpY].length; lpX++)
      {
        gridDefinition[lpY][lpX].sizeX = (short)(gridDefinition[lpY][lpX].estateX * squareScale);
        gridDefinition[lpY][lpX].sizeY = (short)(gridDefinition[lpY][lpX].estateY * squareScale);
    	gridDefinition[lpY][lpX].extraSizeX = gridDefinition[lpY][lpX].sizeX;
    	gridDefinition[lpY][lpX].extraSizeY = gridDefinition[lpY][lpX].sizeY;
    	gridDefinition[lpY][lpX].customSizeX = gridDefinition[lpY][lpX].sizeX;
    	gridDefinition[lpY][lpX].customSizeY = gridDefinition[lpY][lpX].sizeY;
      }
    }
    mGridWidth = 0;
    mGridHeight = 0;
    for (int lpY = 0; lpY < gridDefinition.length; lpY++)
    {
      mGridHeight += gridDefinition[lpY][0].sizeY;
    }
    for (int lpX = 0; lpX < gridDefinition[0].length; lpX++)
    {
      mGridWidth += gridDefinition[0][lpX].sizeX;
    }
    // Centres the grid: in the example above the grid is 400x400, so shiftX is 0 and shiftY is 300
    // - 200 = 100.
    int shiftX = (aWidth / 2) - (mGridWidth / 2);
    int shiftY = (aHeight / 2) - (mGridHeight / 2);

    short nextX=0;
    short nextY=0;

    if (mRotate90Degrees)
    {
      nextY = (short) shiftY;
      for (int lpY = 0; lpY < gridDefinition.length; lpY++)
      {
        nextX = 0;
        for (int lpX = 0; lpX < gridDefinition[lpY].length; lpX++)
        {
    	  // Rotated layout: rows run right to left along X and columns run top to bottom along Y,
    	  // in the swapped width and height.
    	  gridDefinition[lpY][lpX].posX = (short)(aHeight - nextY - gridDefinition[lpY][lpX].sizeY);
          gridDefinition[lpY][lpX].posY = (short)(shiftX + nextX);
          nextX += gridDefinition[lpY][lpX].sizeX;
        }
        nextY += gridDefinition[lpY][0].sizeY;
      }
    }
    else
    {
      nextY = (short) shiftY;
      for (int lpY = 0; lpY < gridDefinition.length; lpY++)
      {
        nextX = (short) shiftX;
        for (int lpX = 0; lpX < gridDefinition[lpY].length; lpX++)
        {
          gridDefinition[lpY][lpX].posX = nextX;
          gridDefinition[lpY][lpX].posY = nextY;
          nextX += gridDefinition[lpY][lpX].sizeX;
        }
        nextY += gridDefinition[lpY][0].sizeY;
      }
    }
    // Runs after positions are set but before importantSquares is rebuilt, so the hook must not
    // rely on that array.
    postRefreshGridPositionsSpecific( aWidth , aHeight );

      // collect every square that has an id
      int count=0;
      // The first pass counts and the second fills in row-major order; that order also sets which
      // square paints first within each onDraw pass.
      for (int x = 0; x < gridDefinition.length; x++)
      {
        for (int y = 0; y < gridDefinition[x].length; y++)
        {
          if (gridDefinition[x][y].id != -1) count++;
        }
      }
      importantSquares = new GridSquareBase[count];
      int count2=0;
      for (int x = 0; x < gridDefinition.length; x++)
      {
        for (int y = 0; y < gridDefinition[x].length; y++)
        {
          if (gridDefinition[x][y].id != -1) 
	  {
            importantSquares[count2]=gridDefinition[x][y];
	    count2++;
	  }
        }
      }
  }

  /**
   * Changes ids without rebuilding importantSquares, so squares moving to or from id -1 take
   * effect only at the next refreshGridPositions.
   */
  public void setGridIDs(short[][] aGridIDs)
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        {
	  gridDefinition[x][y].id = aGridIDs[x][y];
        }
      }
    }
  }

  /**
   * Values are bitmap cache indices, not drawable ids, since onDraw indexes mBitmapArray with them
   * directly.
   */
  public void setGridBackImages(short[][] aGridImages)
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        {
	  gridDefinition[x][y].baseImageID = aGridImages[x][y];
        }
      }
    }
  }

  /**
   * Also cache indices, read directly by onDraw as floater images.
   */
  public void setGridFloatImages(short[][] aGridImages)
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        {
	  gridDefinition[x][y].floaterImageID = aGridImages[x][y];
        }
      }
    }
  }
  
  /**
   * Relative widths in estate units; refreshGridPositions multiplies each by the common scale to
   * get pixel sizes.
   */
  public void setGridEstateX(short[][] aSquareEstateSize)
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        {
	  gridDefinition[x][y].estateX = aSquareEstateSize[x][y];
        }
      }
    }
  }

  /**
   * Relative heights in estate units, scaled the same way as the widths.
   */
  public void setGridEstateY(short[][] aSquareEstateSize)
  {
    for (int x = 0; x < gridDefinition.length; x++)
    {
      for (int y = 0; y < gridDefinition[x].length; y++)
      {
        {
	  gridDefinition[x][y].estateY = aSquareEstateSize[x][y];
        }
      }
    }
  }

}
