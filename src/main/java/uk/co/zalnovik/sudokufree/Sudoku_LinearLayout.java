package uk.co.zalnovik.sudokufree;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class Sudoku_LinearLayout extends LinearLayout
{
	public Sudoku_LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurrentLayoutState = STATE_STARTING;
	}
	
	public static final int ANIMATION_NONE = 0;
	public static final int ANIMATION_FADE = 1;
	public static final int ANIMATION_CASCADE = 2;
	public static final int ANIMATION_SLIDE = 3;
	public static final int ANIMATION_EXPAND = 4;
	public static final int ANIMATION_RANDOM = 20;
	
	/**
	 * Index 0 repeats Control_1 so that index n holds the button for digit n. Callers read indices
	 * 1 to 9 only.
	 */
	private static final int[] number_buttons =
		{
			R.id.Control_1,
			R.id.Control_1, // We want 1-9, so just bodge it with this.
			R.id.Control_2,
			R.id.Control_3,
			R.id.Control_4,
			R.id.Control_5,
			R.id.Control_6,
			R.id.Control_7,
			R.id.Control_8,
			R.id.Control_9,
			R.id.Control_9
		};
	
	/**
	 * Index 0 repeats Difficulty1 so that index n holds the button for level n. Callers read
	 * indices 1 to 5 only.
	 */
	public static final int[] difficulty_buttons =
		{
			R.id.Difficulty1,
			R.id.Difficulty1, // We want 1-5, so just bodge it with this.
			R.id.Difficulty2,
			R.id.Difficulty3,
			R.id.Difficulty4,
			R.id.Difficulty5,
			R.id.Difficulty5
		};
	
	
	/**
	 * These message codes are sent to the Activity handler. The Activity is expected to call back
	 * into animationEndMessageReceived or animationEndMessageReceived_ModeChange.
	 */
	public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 0x2AF6;
	public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 0x2AF7;
	public static final int MESSAGE_MODE_CHANGE_ANIMOVER = 0x2AF5;
	public static final int MODE_CHANGE_TIME = 600;
	

	private Handler mActivityHandler;
	
	// AnimationListener to capture the last animation to finish and send a message back to the Activity.
	Animation.AnimationListener modeChangeListener = new Animation.AnimationListener()
	{	
		public void onAnimationEnd(Animation animation) {
			if(mActivityHandler != null)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MODE_CHANGE_ANIMOVER));			
			}
		}		
		public void onAnimationRepeat(Animation animation) {}		
		public void onAnimationStart(Animation animation) {}
	};
	
	// AnimationListener to capture the last animation to finish and send a message back to the Activity.
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{	
		public void onAnimationEnd(Animation animation) {
			if(mCurrentLayoutState == STATE_ENDING)
			{
				if(mActivityHandler != null)
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));			
				}
			}
			else if((mCurrentLayoutState == STATE_STARTING) || (mCurrentLayoutState == STATE_REMODING))
			{
				if(mActivityHandler != null)
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));			
				}
			}
		}		
		public void onAnimationRepeat(Animation animation) {}		
		public void onAnimationStart(Animation animation) {}
	};
	
	// This is a boolean for saying we want to start with the Level Preview stuff being active.
	public boolean mStartInPreview = true;
		
	public void setStartInPreview(boolean aStartInPreview)
	{
		mStartInPreview = aStartInPreview;
	}
	
	/**
	 * The lifecycle runs STARTING, then REMODING, then ACTIVE, then ENDING, then DEAD. REMODING
	 * returns to ACTIVE once the mode-change message is handled.
	 */
	public static final int STATE_STARTING = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_ENDING = 2;
	public static final int STATE_DEAD = 3;
	public static final int STATE_REMODING = 4;
	
	// Interpolators, used for animation
	// Just to keep a link at a convenient level for later use...
	public Interpolator mInterp_in = null;
	public Interpolator mInterp_out = null;
	
	// And the transitions we can make between play mode and level preview mode.
	public boolean mInPreviewMode = false;
	
	private int mCurrentLayoutState = STATE_STARTING;
	
	private boolean mAnimationsActive = true;

	// The Activity may turn off all the animation effects.
	public void setAnimationsActive(boolean aActive)
	{
		mAnimationsActive = aActive;
	}
	
	
	
	
	public void setActivityHandler(Handler aHandler)
	{
		mActivityHandler = aHandler;
	}

	public void setInterpolators(Interpolator aInterpIn, Interpolator aInterpOut)
	{
		mInterp_in = aInterpIn;
		mInterp_out = aInterpOut;
	}
	
	public int getLayoutState()
	{
		return mCurrentLayoutState;
	}
	
	
	/**
	 * This only does work during the first layout pass, while the state is still STARTING.
	 * startTransition moves the state on to REMODING, so later layout passes return early.
	 */
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// Just call up to the super!
		super.onLayout(changed, left, top, right, bottom);

		
		if(mCurrentLayoutState != STATE_STARTING)
			return;
		
		// Once laid out, set up the initial mode and start the fade-in.
		mInPreviewMode = !mStartInPreview;
		
		
		startTransition(mStartInPreview, true);
		
		// With animations off, mActivityHandler is dereferenced without a null check. It must be
		// set before the first layout.
		if(mAnimationsActive == false)
		{
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));			
			mCurrentLayoutState = STATE_ACTIVE;			
			return;
		}
		
       // The fade-in ends in state REMODING, so animationListener reports START.
       Animation anim = new AlphaAnimation(0.0f, 1.0f);
       anim.setDuration(500);
       anim.setStartOffset(0); 

       // The listener tells the Activity when the fade-in is over.
       anim.setAnimationListener(animationListener);
       
       // disable all the individual view buttons right now...
       setEnabled(false);
       
       // And run it.
       this.startAnimation(anim);		
	}
	
	
	
	/**
	 * This returns the board scale used in preview mode, which leaves room for one preview button
	 * on each side. Example: a 900px board with 90px buttons gives (900-90-90)/900 = 0.8. Both
	 * views must already be laid out, or the widths are 0 and the result is NaN or meaningless.
	 */
	public float getBoardPreviewScale()
	{
		ImageButton pButton = (ImageButton)findViewById(R.id.Puzzle_Prev);		

		SudokuGridView gridView = (SudokuGridView)findViewById(R.id.sudoku);		
		int nSudokuBoardWidth = gridView.getWidth();
		int nButtonWidth = pButton.getWidth();
		
		float newWidth = (float)(nSudokuBoardWidth - nButtonWidth - nButtonWidth);
				
		return (newWidth/(float)nSudokuBoardWidth);
	}
	
	
	public boolean getReadyForInput()
	{
		return ((mCurrentLayoutState == STATE_ACTIVE) && (mInPreviewMode == false));
	}
	
	public boolean getReadyForPreview()
	{
		return ((mCurrentLayoutState == STATE_ACTIVE) && (mInPreviewMode == true));
	}
	
	
	public void showContinueButton()
	{
		LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.ButtonContainer);
		buttonLayout.setVisibility(View.VISIBLE);
		buttonLayout.setEnabled(true);
		buttonLayout.setClickable(true);
		
		
		int targetLength = 600;

		Animation controlFade = new AlphaAnimation(1.0f, 0.0f);
		controlFade.setDuration(targetLength);
		controlFade.setFillBefore(true);
		controlFade.setFillAfter(true);
		
		LinearLayout pPanel = (LinearLayout)findViewById(R.id.control_panel_ingame);
		pPanel.startAnimation(controlFade);
		
		// And disable the control panel in game.
		pPanel.setClickable(false);
		findViewById(R.id.Control_Undo).setClickable(false);
		findViewById(R.id.Control_Clear).setClickable(false);
		findViewById(R.id.Control_Notes).setClickable(false);
		findViewById(R.id.Control_1).setClickable(false);
		findViewById(R.id.Control_2).setClickable(false);
		findViewById(R.id.Control_3).setClickable(false);
		findViewById(R.id.Control_4).setClickable(false);
		findViewById(R.id.Control_5).setClickable(false);
		findViewById(R.id.Control_6).setClickable(false);
		findViewById(R.id.Control_7).setClickable(false);
		findViewById(R.id.Control_8).setClickable(false);
		findViewById(R.id.Control_9).setClickable(false);
	}
		
	
	public void hideContinueButton()
	{
		LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.ButtonContainer);
		buttonLayout.setVisibility(View.INVISIBLE);
		buttonLayout.setEnabled(false);
		buttonLayout.setClickable(false);
		
		int targetLength = 600;

		Animation controlFade = new AlphaAnimation(0.0f, 1.0f);
		controlFade.setDuration(targetLength);
		controlFade.setFillBefore(true);
		controlFade.setFillAfter(true);
		
		LinearLayout pPanel = (LinearLayout)findViewById(R.id.control_panel_ingame);
		pPanel.startAnimation(controlFade);
		
		// And re-enable the control panel in game.
		pPanel.setClickable(true);
		findViewById(R.id.Control_Undo).setClickable(true);
		findViewById(R.id.Control_Clear).setClickable(true);
		findViewById(R.id.Control_Notes).setClickable(true);
		findViewById(R.id.Control_1).setClickable(true);
		findViewById(R.id.Control_2).setClickable(true);
		findViewById(R.id.Control_3).setClickable(true);
		findViewById(R.id.Control_4).setClickable(true);
		findViewById(R.id.Control_5).setClickable(true);
		findViewById(R.id.Control_6).setClickable(true);
		findViewById(R.id.Control_7).setClickable(true);
		findViewById(R.id.Control_8).setClickable(true);
		findViewById(R.id.Control_9).setClickable(true);		
	}
	
	
	// Turn on or off the preview buttons - just call for Visible or Invisible all at once.
	// Used when flipping mode.
	
	public void setButtonsVisible(boolean aForPreview, boolean aVisible)
	{
		// Turn off or on all the buttons we use, before we start the game or conduct initial animation.
		if(aForPreview == true)
		{
			(findViewById(R.id.Puzzle_Prev)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			(findViewById(R.id.Puzzle_Rewind)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			(findViewById(R.id.Puzzle_Next)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			(findViewById(R.id.Puzzle_Forward)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			(findViewById(R.id.Play_Puzzle)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			for(int loop=1;loop<=5;loop++) (findViewById(Sudoku_LinearLayout.difficulty_buttons[loop])).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
		}
		else
		{
			(findViewById(R.id.Control_Undo)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			(findViewById(R.id.Control_Notes)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			(findViewById(R.id.Control_Clear)).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
			for(int loop=1;loop<=9;loop++) (findViewById(number_buttons[loop])).setVisibility(aVisible? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	
	
	/**
	 * This does nothing if the layout is already in the requested mode. An instant call gives
	 * every animation the same start and end values, and zero duration where set, so views jump to
	 * their final positions. Only a non-instant call attaches modeChangeListener.
	 */
	public void startTransition(boolean aToPreview, boolean aInstant)
	{
		if(mInPreviewMode != aToPreview)
		{
			// Make sure all the different things, that may be turned off, are now turned on!
			// Do it now, if we must, just to keep the animation complications down if we 'interrupt'.
			setButtonsVisible(true,true);
			setButtonsVisible(false,true);
		
			// And do more, in terms of the little 'pop-ups' that may appear on screen. 
			View overlay = findViewById(R.id.new_record);
			if(overlay != null)
			{
				overlay.clearAnimation();					
				overlay.setVisibility(View.INVISIBLE);
			}
			
			ImageButton pPrev = (ImageButton)findViewById(R.id.Puzzle_Prev);
			ImageButton pFRev = (ImageButton)findViewById(R.id.Puzzle_Rewind);
			ImageButton pNext = (ImageButton)findViewById(R.id.Puzzle_Next);
			ImageButton pFF = (ImageButton)findViewById(R.id.Puzzle_Forward);
			
			// The little aside sets of preview buttons, so those nice animations work
			// properly, must be contained!
			LinearLayout pPrevSet = (LinearLayout)findViewById(R.id.Puzzle_Prev_Set);
			LinearLayout pNextSet = (LinearLayout)findViewById(R.id.Puzzle_Next_Set);
			
			SudokuGridView pSudoku = (SudokuGridView)findViewById(R.id.sudoku);

			// The Control_Panel, for play mode
			LinearLayout pPanel = (LinearLayout)findViewById(R.id.control_panel_ingame);
			
			// The buttons for difficulty level selection
			LinearLayout pDifficulty = (LinearLayout)findViewById(R.id.control_panel_difficulty);
			// The text giving the level name
			FrameLayout pLevel = (FrameLayout)findViewById(R.id.LevelContainer);
			// That 'play' button.
			Button pPlay = (Button)findViewById(R.id.Play_Puzzle);
			
			LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.ButtonContainer);
			
			
			// The board size must be measured before this point. The scale pivot is the centre of
			// the board.
			int boardScaleWidth = pSudoku.getWidth();
			int boardScaleHeight = pSudoku.getHeight();
			float absoluteTarget = 1.0f;
			float finalScalePointX = absoluteTarget;
			float finalScalePointY = absoluteTarget;
			
			if(aToPreview == true)
			{
				float newWidth = (float)(boardScaleWidth - pPrev.getWidth() - pPrev.getWidth());
				finalScalePointX = newWidth/(float)boardScaleWidth;
				finalScalePointY = finalScalePointX;
			}
			
			float initialScalePointX = 1.0f;
			float initialScalePointY = 1.0f;
			
			// Instant: start equals end, so no visible motion. Animated to preview: 1.0 shrinks to
			// the preview scale. Animated to play: the preview scale grows back to 1.0.
			if(aInstant == true)
			{
				initialScalePointX = finalScalePointX;
				initialScalePointY = finalScalePointY;
			}
			else
			{
				if(aToPreview == true)
				{
					// nothing, already correct
				}
				else
				{	
					// First, scale the scale of the thing!
					float newWidth = (float)(boardScaleWidth - pPrev.getWidth() - pPrev.getWidth());
					initialScalePointX = newWidth/(float)boardScaleWidth;
					initialScalePointY = initialScalePointX;				
				}
				
				if(aToPreview == false)
				{
					finalScalePointX = 1.0f;
					finalScalePointY = 1.0f;
				}
			}
			
			Animation pAn = new ScaleAnimation( initialScalePointX, finalScalePointX,
												initialScalePointY, finalScalePointY,
												boardScaleWidth/2, boardScaleHeight/2);

			pAn.setDuration(aInstant? 0 : MODE_CHANGE_TIME);
			pAn.setFillBefore(true);
			pAn.setFillAfter(true);
			// Only mInterp_in is tested, yet entering preview uses mInterp_out. Both should be set
			// together through setInterpolators. The same rule applies to every block below.
			if(mInterp_in != null)
			{
				if(aToPreview == true)
				{
					pAn.setInterpolator(this.mInterp_out);
				}
				else
				{
					pAn.setInterpolator(mInterp_in);
				}
			}
			
			if(aInstant == false)
			{
				// Set the listener against the final-most animation.
		    	pAn.setAnimationListener(modeChangeListener);
			}
			
			// And do it
			pSudoku.startAnimation(pAn);
	        pSudoku.setEnabled(!aToPreview);
	        
	        // lockBoard is called on every change, in both directions.
	        pSudoku.lockBoard();
	        
	        
	        // The board only takes focus in play mode.
	        
	        pSudoku.setFocusable(!aToPreview);
	        
	        // We also have to tell the board whether it is in preview mode.
	        pSudoku.setInPreviewMode(aToPreview,aInstant);
	        
	        
	        
			// The left preview set (two buttons)
			int still = 0;
			// The left set sits at -width when hidden and at 0 when shown. Animated: entering
			// slides -width to 0, leaving slides 0 to -width. Instant: it stays fixed at its final
			// offset.
			int inX = aInstant? 0 : -pPrev.getWidth();
			int outX = aInstant? -pPrev.getWidth() : 0;			
			int startX = 0;
			int endX = 0;
			if(aToPreview == true)
			{
				startX = inX;
				endX = still;
			}
			else
			{
				startX = outX;
				endX = -pPrev.getWidth();
			}
			
	        pAn = new TranslateAnimation(startX, endX, 0,0);
	        pAn.setDuration(aInstant? 0 : MODE_CHANGE_TIME);
	        pAn.setFillBefore(true);
	        pAn.setFillAfter(true);
			if(mInterp_in != null)
			{
				if(aToPreview == true)
				{
					pAn.setInterpolator(this.mInterp_out);
				}
				else
				{
					pAn.setInterpolator(mInterp_in);
				}
			}
	        pPrevSet.startAnimation(pAn);
	        pPrev.setEnabled(aToPreview);
	        pPrev.setClickable(aToPreview);
	        pFRev.setEnabled(aToPreview);
	        pFRev.setClickable(aToPreview);
	        
	        
			// The right preview set (two buttons)
	        inX = aInstant? 0 : pPrev.getWidth();
			outX = aInstant? pPrev.getWidth() : 0;

			if(aToPreview == true)
			{
				startX = inX;
				endX = still;
			}
			else
			{
				startX = outX;
				endX = pPrev.getWidth();
			}

	        pAn = new TranslateAnimation(startX, endX, 0,0);
	        pAn.setDuration(aInstant? 0 : MODE_CHANGE_TIME);
	        pAn.setFillBefore(true);
	        pAn.setFillAfter(true);
			if(mInterp_in != null)
			{
				if(aToPreview == true)
				{
					pAn.setInterpolator(this.mInterp_out);
				}
				else
				{
					pAn.setInterpolator(mInterp_in);
				}
			}
	        pNextSet.startAnimation(pAn);
	        pNext.setEnabled(aToPreview);
	        pNext.setClickable(aToPreview);
	        pFF.setEnabled(aToPreview);
	        pFF.setClickable(aToPreview);
	        
	        
	        // Slide the in-game control panel out or in.
			inX = aInstant? pPanel.getHeight() : 0;
			outX = aInstant? 0 : pPanel.getHeight();
			
			if(aToPreview == true)
			{
				startX = inX;
				endX = pPanel.getHeight();
			}
			else
			{
				startX = outX;
				endX = still;
			}

	        pAn = new TranslateAnimation(still, still, startX, endX);
	        pAn.setDuration(aInstant? 0 : MODE_CHANGE_TIME);
	        pAn.setFillBefore(true);
	        pAn.setFillAfter(true);
			if(mInterp_in != null)
			{
				if(aToPreview == true)
				{
					pAn.setInterpolator(this.mInterp_out);
				}
				else
				{
					pAn.setInterpolator(mInterp_in);
				}
			}
	        pPanel.startAnimation(pAn);
	        pPanel.setEnabled(!aToPreview);
	        pPanel.setClickable(!aToPreview);
	        
	        // And guess what - we need to keep manually flipping the 'ClickableMode' on all the little buttons
	        // in pPanel, otherwise, well, they are click listening all by themselves.
			findViewById(R.id.Control_Undo).setClickable(!aToPreview);
			findViewById(R.id.Control_Clear).setClickable(!aToPreview);
			findViewById(R.id.Control_Notes).setClickable(!aToPreview);
			
			findViewById(R.id.Control_1).setClickable(!aToPreview);
			findViewById(R.id.Control_2).setClickable(!aToPreview);
			findViewById(R.id.Control_3).setClickable(!aToPreview);
			findViewById(R.id.Control_4).setClickable(!aToPreview);
			findViewById(R.id.Control_5).setClickable(!aToPreview);
			findViewById(R.id.Control_6).setClickable(!aToPreview);
			findViewById(R.id.Control_7).setClickable(!aToPreview);
			findViewById(R.id.Control_8).setClickable(!aToPreview);
			findViewById(R.id.Control_9).setClickable(!aToPreview);

	        
	        
	        // Slide the difficulty panel in or out.
			inX = aInstant? 0 : pDifficulty.getHeight();
			outX = aInstant? pDifficulty.getHeight() : 0;
			
			if(aToPreview == true)
			{
				startX = inX;
				endX = still;
			}
			else
			{
				startX = outX;
				endX = pDifficulty.getHeight();
			}
			
	        pAn = new TranslateAnimation(still, still, startX, endX);
	        pAn.setDuration(aInstant? 0 : MODE_CHANGE_TIME);
	        pAn.setFillBefore(true);
	        pAn.setFillAfter(true);
			if(mInterp_in != null)
			{
				if(aToPreview == true)
				{
					pAn.setInterpolator(this.mInterp_out);
				}
				else
				{
					pAn.setInterpolator(mInterp_in);
				}
			}
	        pDifficulty.startAnimation(pAn);
	        pDifficulty.setEnabled(aToPreview);
	        pDifficulty.setClickable(aToPreview);
	        
	        // And now, disable or enable the related difficulty buttons!
	        findViewById(R.id.Difficulty1).setClickable(aToPreview);
	        findViewById(R.id.Difficulty2).setClickable(aToPreview);
	        findViewById(R.id.Difficulty3).setClickable(aToPreview);
	        findViewById(R.id.Difficulty4).setClickable(aToPreview);
	        findViewById(R.id.Difficulty5).setClickable(aToPreview);
	        
	        // Fade the level text in or out.
	        
			float alphaStart = aToPreview? 1.0f : 0.0f;
			float alphaEnd = aToPreview? 1.0f : 0.0f;
			if(aInstant == true)
			{
				// leave everything as is
			}
			else
			{
				alphaStart = aToPreview? 0.0f : 1.0f;			
				alphaEnd = aToPreview? 1.0f : 0.0f;			
			}

	        pAn = new AlphaAnimation( alphaStart, alphaEnd);

	        // The duration here is not zeroed for instant calls, unlike the other animations.
	        pAn.setDuration(MODE_CHANGE_TIME);
	        pAn.setFillBefore(true);
	        pAn.setFillAfter(true);
	        
	        pLevel.startAnimation(pAn);
	        pLevel.setEnabled(true);
	        
	        // And with the Play Puzzle button as well
	        pPlay.startAnimation(pAn);
	        pPlay.setEnabled(aToPreview);
	        pPlay.setClickable(aToPreview);
	        
	        
	        
	        // In case we are coming from the end of a game, hide the continue buttons.
	        buttonLayout.setVisibility(View.INVISIBLE);
	        buttonLayout.setEnabled(false);
	        buttonLayout.setClickable(false);
	        
			// And set the internal state.
    		mCurrentLayoutState = STATE_REMODING;
    		mInPreviewMode = aToPreview;
	        
	        // An instant change has no end callback to tidy up. This hides the button set of the
	        // mode just left.
	        if(aInstant == true)
	        {
	    		setButtonsVisible((aToPreview==false)?true:false,false);
	        }
		}
	}
	
	
	
	
	
	
	/**
	 * This only acts from ACTIVE, so repeated calls or calls during a transition are ignored. With
	 * animations off, the handler must be set.
	 */
	public void dismissLayout()
	{
		if(mCurrentLayoutState != STATE_ACTIVE)
			return;
	
		if(mAnimationsActive == false)
		{
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));					
			mCurrentLayoutState = STATE_DEAD;
			return;
		}
		
		mCurrentLayoutState = STATE_ENDING;
		
		// Fade out every child; the last one reports back when done.
		int howMany = getChildCount();
		// All children fade together, since the start offset is always 0. Only the last child
		// reports completion. With no children, nothing reports and the state stays ENDING.
		for(int loop=0;loop<howMany;loop++)
		{
			View child = getChildAt(loop);
	        Animation anim = new AlphaAnimation(1.0f, 0.0f);
	        anim.setDuration(500);
	        anim.setStartOffset(loop*0); 
	        anim.setFillAfter(true);
	        if(loop == howMany - 1)
	        {
	        	anim.setAnimationListener(animationListener);
	        }
	        child.startAnimation(anim);
	        // Disabling each child blocks input while the fade-out runs.
	        child.setEnabled(false);
		}
	}
	

	
	
	
	
	// Called after the mode change animation has finished.
	public void animationEndMessageReceived_ModeChange()
	{
		// Re-set the state 'from STARTING'
		if((mCurrentLayoutState == STATE_STARTING) || (mCurrentLayoutState == STATE_REMODING))
		{
    		mCurrentLayoutState = STATE_ACTIVE;
    		
    		if(mInPreviewMode == false)
    		{
		        ImageButton pPrev = (ImageButton)findViewById(R.id.Puzzle_Prev);		        
		        ImageButton pNext = (ImageButton)findViewById(R.id.Puzzle_Next);
		        Button nextButton = (Button)findViewById(R.id.Play_Puzzle);
		        
		        pPrev.setClickable(false);
		        pNext.setClickable(false);
		        nextButton.setClickable(false);		        
    		}
		}
	}
	
	
	
	
	
	
	
	/**
	 * This handles START and END messages. START re-enables every child, undoing a disable done
	 * before the fade.
	 */
	public void animationEndMessageReceived()
	{
		if(mCurrentLayoutState == STATE_ENDING)
		{
    		mCurrentLayoutState = STATE_DEAD;
		}
		else if((mCurrentLayoutState == STATE_STARTING) || (mCurrentLayoutState == STATE_REMODING))
		{
    		mCurrentLayoutState = STATE_ACTIVE;

    		int howMany = getChildCount();
    		for(int loop=0;loop<howMany;loop++)
    		{
    			View child = getChildAt(loop);
    			child.setEnabled(true);		
    		}
    		
		}
	}
}
