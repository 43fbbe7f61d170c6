package uk.co.zalnovik.sudokufree;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

/**
 * Child container that plays an entry animation on its first layout and an exit animation on
 * dismissLayout, reporting each finish to the activity handler. State only moves STARTING to
 * ACTIVE to ENDING to DEAD.
 */
public class AIF_LinearLayout extends LinearLayout
{
	public final static int ANIMATION_NONE = 0;
	public final static int ANIMATION_FADE = 1;
	public final static int ANIMATION_CASCADE = 2;
	public final static int ANIMATION_SLIDE = 3;
	public final static int ANIMATION_EXPAND = 4;
	public final static int ANIMATION_RANDOM = 20;
	
	public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 0x2AF6;
	public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 0x2AF7;
	
	public final static int STATE_STARTING = 0;
	public final static int STATE_ACTIVE = 1;
	public final static int STATE_ENDING = 2;
	public final static int STATE_DEAD = 3;
	
	private Handler mActivityHandler;  
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    	@Override
    	public void onAnimationEnd(Animation animation)
    	{
        	// Only the animation given this listener calls back, so one START or END message is
        	// sent per run.
        	if (mCurrentLayoutState == STATE_ENDING)
        	{
        		if (mActivityHandler != null)
        		{
        			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
        		}
        	}
        	else if (mCurrentLayoutState == STATE_STARTING)
        	{
        		if (mActivityHandler != null)
        		{
        			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
        		}
        	}
    	}
    	@Override
    	public void onAnimationRepeat(Animation animation) {}
    	@Override
    	public void onAnimationStart(Animation animation) {}
    };
    
	// Interpolators
    public Interpolator mInterp_in = null;
    public Interpolator mInterp_out = null;

	/**
	 * Starts at STARTING so the first onLayout runs the entry animation; later layout passes
	 * return early once the entry animation has started or the state has moved on.
	 */
	private int mCurrentLayoutState = STATE_STARTING;
	private boolean mEntryAnimationStarted = false;
	private boolean mAnimationsActive = true;	// define whether allowed to actually display animations or not	
	private int mAnimationStart = ANIMATION_NONE;
	private int mAnimationEnd = ANIMATION_NONE;
	private int mAnimationElementLag = 100;
	
	public AIF_LinearLayout(Context aContext, AttributeSet attr) 
	{
		super(aContext, attr);
		
		mCurrentLayoutState = STATE_STARTING;
		
		TypedArray styled = getContext().obtainStyledAttributes(
		        attr,R.styleable.AIF_AnimatedLayout);
		String xmlValue = styled.getString(R.styleable.AIF_AnimatedLayout_animationStart);
		// The end animation is read only inside this block, so with no start attribute the end
		// stays NONE even if the end attribute is set.
		if (xmlValue != null)
		{
			if (xmlValue.contentEquals("none"))
				mAnimationStart = ANIMATION_NONE;
			else if (xmlValue.contentEquals("fade"))
				mAnimationStart = ANIMATION_FADE;
			else if (xmlValue.contentEquals("cascade"))
				mAnimationStart = ANIMATION_CASCADE;
			else if (xmlValue.contentEquals("slide"))
				mAnimationStart = ANIMATION_SLIDE;	
			else if (xmlValue.contentEquals("expand"))
				mAnimationStart = ANIMATION_EXPAND;
			else if (xmlValue.contentEquals("random"))
				mAnimationStart = ANIMATION_RANDOM;

			xmlValue = styled.getString(R.styleable.AIF_AnimatedLayout_animationEnd);
			if (xmlValue != null)
			{
				if (xmlValue.contentEquals("none"))
					mAnimationEnd = ANIMATION_NONE;
				else if (xmlValue.contentEquals("fade"))
					mAnimationEnd = ANIMATION_FADE;
				else if (xmlValue.contentEquals("cascade"))
					mAnimationEnd = ANIMATION_CASCADE;
				else if (xmlValue.contentEquals("slide"))
					mAnimationEnd = ANIMATION_SLIDE;
				else if (xmlValue.contentEquals("expand"))
					mAnimationEnd = ANIMATION_EXPAND;
				else if (xmlValue.contentEquals("random"))
					mAnimationEnd = ANIMATION_RANDOM;
			}
		}
		// Element lag in milliseconds; a non-numeric value throws NumberFormatException from the
		// constructor.
		xmlValue = styled.getString(R.styleable.AIF_AnimatedLayout_animationElementLag);
		if (xmlValue != null)
			mAnimationElementLag = Integer.parseInt(xmlValue.trim());
		styled.recycle();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// onLayout runs on every layout pass, so this guard keeps the entry animation from
		// restarting while it runs and STARTING is the only state that animates.
		if ((mCurrentLayoutState != STATE_STARTING) || mEntryAnimationStarted)
			return;
		if ((mAnimationStart == ANIMATION_NONE) || !mAnimationsActive)
		{
			// no animation, or forceblocked;  set as active and return
	        if (mActivityHandler != null)
	        {
	    		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
	        }
			// Without animations no listener fires, so the state is set here directly instead of
			// through animationEndMessageReceived.
			mCurrentLayoutState = STATE_ACTIVE;
			return;
		}

		int fAnimation = mAnimationStart;
		if (fAnimation == ANIMATION_RANDOM)
		{
			Random rand = new Random();
			// nextInt(4) gives 0 to 3, so this picks 1 to 4: FADE, CASCADE, SLIDE or EXPAND.
			fAnimation = 1 + rand.nextInt(4);	// all except NONE & RANDOM
		}
		mEntryAnimationStarted = true;
		Animation anim;
    	int count = getChildCount();
    	for (int i = 0; i < count; i++) 
    	{
    		anim = null;
    		View v = getChildAt(i);
    		short vLeft = (short)v.getLeft();	// positions truncated to short
    		short vTop = (short)v.getTop();
    		short vWidth = (short)v.getWidth();
    		short vHeight = (short)v.getHeight();
    		if (fAnimation == ANIMATION_SLIDE)
    		{ 
    			if (i == 0)
    			{
    				// Starts one full child height plus its top above its slot, so it enters from
    				// just off the top edge; a child at top 0 and height 50 starts at -50.
    				anim = new TranslateAnimation(0, 0, -vTop-vHeight, 0);
    				anim.setDuration(400);	
    			}
    			else if (i == count-1)
    			{
    				anim = new TranslateAnimation(0, 0, vTop+vHeight, 0);
    				anim.setDuration(800);	
    			}
    			else if ((i % 2) == 1)
    			{
    				anim = new TranslateAnimation(-vLeft-vWidth, 0, 0, 0);
    				anim.setDuration(800);	
    			}
    			else
    			{
    				anim = new TranslateAnimation(vLeft+vWidth, 0, 0, 0);
    				anim.setDuration(800);	
    			}
    			if (mInterp_in != null)
    				anim.setInterpolator(mInterp_in);
    			// With the default lag of 100, child 3 starts 300 ms after child 0.
    			anim.setStartOffset(mAnimationElementLag*i);	
    		}
    		else if (fAnimation == ANIMATION_CASCADE)
    		{ 
    			anim = new TranslateAnimation(0, 0, -vTop-vHeight, 0);
				anim.setDuration(500);
    			if (mInterp_in != null)
    				anim.setInterpolator(mInterp_in);
				// With 4 children and lag 100, offsets are 300, 200, 100, 0.
				anim.setStartOffset((count-i-1)*mAnimationElementLag);	// start the bottom immediately, and the others after it
    		}
    		else if (fAnimation == ANIMATION_FADE)
    		{ 
    			anim = new AlphaAnimation(0, 1);
    			anim.setDuration(500);
				anim.setStartOffset(i*mAnimationElementLag);	// stagger elements
    		}
    		else if (fAnimation == ANIMATION_EXPAND)
    		{
    			anim = new ScaleAnimation(0, 1, 0, 1, vWidth/2, vHeight/2);
    			anim.setDuration(500);
    			if (mInterp_in != null)
    				anim.setInterpolator(mInterp_in);
    			anim.setStartOffset(i*mAnimationElementLag);
    		}
    		if (anim != null)
    		{
    	    	// Under SLIDE the last child has the longest offset, but under CASCADE it has
    	    	// offset 0 and may finish first, so the START message can arrive before the others
    	    	// have landed.
    	    	if (i == count-1)	// set listener only for the end of the queue
    	    		anim.setAnimationListener(animationListener);
            	// Children stay disabled until animationEndMessageReceived re-enables them after
            	// the START message is handled.
            	v.setEnabled(false);
    			v.startAnimation(anim);
    		}
    	}
	}

	public void dismissLayout()
	{
		// Start a pile of animations, and set listener to the last one to signify this layout's dead
		// Only allow this to happen once:  must be fully LIVE before can dismiss
		if (mCurrentLayoutState != STATE_ACTIVE)
			return;		// already / still ending, or never got started! 
		if ((mAnimationEnd == ANIMATION_NONE) || !mAnimationsActive)
		{
			// no animation, or forceblocked;  set as dead and return
	        if (mActivityHandler != null)
	        	mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
			mCurrentLayoutState = STATE_DEAD;
			return;
		}
		// Set before the animations start so the listener reads ENDING and sends the END message.
		mCurrentLayoutState = STATE_ENDING;
		
		Animation anim;
		int fAnimation = mAnimationEnd;
		if (fAnimation == ANIMATION_RANDOM)
		{
			Random rand = new Random();
			fAnimation = 1 + rand.nextInt(4);	// all except NONE & RANDOM
		}
    	int count = getChildCount();
    	for (int i = 0; i < count; i++) 
    	{
    		anim = null;

    		View v = getChildAt(i);
    		short vLeft = (short)v.getLeft();	// positions truncated to short
    		short vTop = (short)v.getTop();
    		short vWidth = (short)v.getWidth();
    		short vHeight = (short)v.getHeight();
    		int pHeight = getHeight();	// TODO:  parent may be larger than this
    		if (fAnimation == ANIMATION_SLIDE)
    		{ 
    			if (i == 0)
    			{
    				anim = new TranslateAnimation(0, 0, 0,-vTop-vHeight);
        			anim.setDuration(400);	
    			}
    			else if (i == count-1)
    			{
    				anim = new TranslateAnimation(0, 0, 0,vTop+vHeight);
    				anim.setDuration(800);	
    			}
    			else if ((i % 2) == 1)
    			{
    				anim = new TranslateAnimation(0, -vLeft-vWidth, 0, 0);
    				anim.setDuration(800);	
    			}
    			else
    			{
    				anim = new TranslateAnimation(0, vLeft+vWidth, 0, 0);
    				anim.setDuration(800);	
    			}
				anim.setStartOffset(i*mAnimationElementLag);	// stagger elements
				// Without fill-after the children would jump back into place when the exit
				// animation ends.
				anim.setFillAfter(true);	// stay off-screen afterwards
    			if (mInterp_out != null)
    				anim.setInterpolator(mInterp_out);
    	    	if (i == count-1)	// set listener only for the end of the queue
    	    		anim.setAnimationListener(animationListener);
    		}
    		else if (fAnimation == ANIMATION_CASCADE)
    		{ 
    			anim = new TranslateAnimation(0, 0, 0, pHeight);
				anim.setDuration(500);
				anim.setStartOffset((count-1-i)*mAnimationElementLag);	// end the bottom immediately, and the others after it
				anim.setFillAfter(true);
    			if (mInterp_out != null)
    				anim.setInterpolator(mInterp_out);
    	    	// In the exit cascade child 0 has the largest offset (count-1)*lag, so it finishes
    	    	// last and carries the listener.
    	    	if (i == 0)	// set listener only for the end of the queue
    	    		anim.setAnimationListener(animationListener);
     		}
    		else if (fAnimation == ANIMATION_FADE)
    		{
    			anim = new AlphaAnimation(1, 0);
    			anim.setDuration(500);
				anim.setStartOffset(i*mAnimationElementLag);	// stagger elements
				anim.setFillAfter(true);
    	    	if (i == count-1)	// set listener only for the end of the queue
    	    		anim.setAnimationListener(animationListener);
     		}
    		else if (fAnimation == ANIMATION_EXPAND)
    		{
    			anim = new ScaleAnimation(1, 0, 1, 0, vWidth/2, vHeight/2);
    			anim.setDuration(500);
				anim.setStartOffset(i*mAnimationElementLag);	// stagger elements
				anim.setFillAfter(true);
    			if (mInterp_out != null)
    				anim.setInterpolator(mInterp_out);
    	    	if (i == count-1)	// set listener only for the end of the queue
    	    		anim.setAnimationListener(animationListener);
    		}
    		
    		if (anim != null)
    		{
    			v.startAnimation(anim);
    			v.setEnabled(false);
     		}
    	} 
    	
	}

	/**
	 * Called by the owner when it handles one of this layout's messages. It moves the state
	 * forward and re-enables children after the entry animation. ENDING becomes DEAD here, but the
	 * no-animation path sets DEAD itself.
	 */
	public void animationEndMessageReceived()
	{
		// Deal with differently depending on current state
		if (mCurrentLayoutState == STATE_ENDING)
		{
			mCurrentLayoutState = STATE_DEAD;
		}
		else if (mCurrentLayoutState == STATE_STARTING)
		{
			mCurrentLayoutState = STATE_ACTIVE;
			
			// also must enable all the children
	    	int count = getChildCount();
	    	for (int i = 0; i < count; i++) 
	    	{
	    		View v = getChildAt(i);
	    		v.setEnabled(true);
	    	}
		}
	}
	
	public void setActivityHandler(Handler aHandler)
	{
		mActivityHandler = aHandler;
	}
	
	/**
	 * Takes effect only if set before the first layout pass or before dismissLayout; it does not
	 * stop animations already running.
	 */
	public void setAnimationsActive(boolean aActive)
	{
		// call BEFORE doing anything on layout for this to do anything
		mAnimationsActive = aActive;
	}
	
	public void setInterpolators(Interpolator aIn, Interpolator aOut)
	{
		mInterp_in = aIn;
		mInterp_out = aOut;
	}
	
	public int getLayoutState()
	{
		return mCurrentLayoutState;
	}
}
