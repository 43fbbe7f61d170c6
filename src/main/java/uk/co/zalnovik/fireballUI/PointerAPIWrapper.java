package uk.co.zalnovik.fireballUI;

import android.view.MotionEvent;

/**
 * This is a static wrapper for the MotionEvent pointer API calls.
 * They are not present before Android2.0 (API5) and so we must construct in separate class
 * so it can be loaded dynamically.
 *
 */


public class PointerAPIWrapper {

	
	
	/**
	 * Every call in this class needs API 5+. Route calls here only after a version check.
	 */
	static int getPointerCount(MotionEvent event)
	{
		return event.getPointerCount();
	}
	
	
	static int getPointerId(MotionEvent event, int aIndex)
	{
		return event.getPointerId(aIndex);
	}
	
	
	static int findPointerIndex(MotionEvent event, int aID)
	{
		return event.findPointerIndex(aID);
	}
	
	
    static int getActionType(MotionEvent event) 
    {
    	// The mask strips the pointer-index bits, so multi-pointer actions compare equal to their
    	// base action.
    	return (event.getAction()&MotionEvent.ACTION_MASK);
    }
    
    
    static boolean isACTION_POINTER_UP_event(MotionEvent event)
    {
    	if (getActionType(event) == MotionEvent.ACTION_POINTER_UP) {
    		return true;
    	}
    	return false;
    }
    
    
    /**
     * Coordinates are truncated toward zero when converted to int.
     */
    static int getXFromIndex(MotionEvent event, int aIndex)
    {
    	return (int)event.getX(aIndex);
    }

    
    static int getYFromIndex(MotionEvent event, int aIndex)
    {
    	return (int)event.getY(aIndex);
    }
    
}
