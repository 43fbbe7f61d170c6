package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Class to monitor the rendering of Ads.
 * If any ad is rendering frequently, over an extended period of time, we assume that 
 * something has happened to it and kill it off.
 * 
 * No synchronisation is used; all calls are expected on the UI thread.
 *
 */


public class AdsMonitor extends FrameLayout
{
	//Handler codes from parent/manager...
	public final static int MESSAGE_ADSMONITOR_KILL_AD		= 15000;

	/**
	 * A frame that arrives less than 100 ms after the previous one continues a rendering session.
	 * A session that lasts longer than this cut-off triggers a single kill message.
	 */
	public final static int CUT_OFF_TIME		= 3000; //ms = 3 seconds
	public long mLastRenderTime	= 0;
	public long mRenderingSessionStart = -1;

	public boolean mKillDone = false;
	
	
    /** Parent activity handler to send messages to */
    protected Handler			mActivityHandler		= null;

    

	/**
	 * setWillNotDraw(false) is needed because a FrameLayout skips onDraw by default, and without
	 * it the monitor would never see a frame.
	 */
	public AdsMonitor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setWillNotDraw(false);
	}
	
    
	/**
	 * This clears mKillDone so that a newly attached handler can be sent one more kill message.
	 */
	public void InitAdsMonitor(Handler aActivityHandler) 
	{
		mActivityHandler = aActivityHandler;
		mKillDone = false;
	}
	

	
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        long lTimeNow = SystemClock.elapsedRealtime();
        
        // On the first frame the gap comes out as 0, so the session starts from this frame.
        if (mLastRenderTime == 0) {
        	mLastRenderTime = lTimeNow;
        }
        
        long lFrameGap = lTimeNow - mLastRenderTime;
        
        if (lFrameGap < 100) 
        {
            if (mRenderingSessionStart == -1) 
            {
            	// The session is backdated to the previous frame. With frames at 0, 50 and 100 ms,
            	// the session starts at 0.
            	mRenderingSessionStart = mLastRenderTime;
            }
        } 
        else 
        {
        	mRenderingSessionStart = -1;	//if this gap was longer, then we're not rendering frequently.
        }
        

        if (mRenderingSessionStart != -1) 
        {
        	long lAdsRenderTime = lTimeNow - mRenderingSessionStart;
        	
        	// mKillDone limits this to one message per InitAdsMonitor, even if rendering continues
        	// past the cut-off.
        	if (lAdsRenderTime > CUT_OFF_TIME && !mKillDone) 
        	{
				if (mActivityHandler != null) 
				{
			        Message lMessage = mActivityHandler.obtainMessage(MESSAGE_ADSMONITOR_KILL_AD);
			        mActivityHandler.sendMessage(lMessage);
				}
				
				mKillDone = true;
        	}
        }
        
        
        mLastRenderTime = lTimeNow;
    }
}
