/*
 * Holds the mutable state for one square of a grid: its id, its original grid cell, its board or
 * button association, its default layout in grid units, and its per-render image, alpha and
 * animation settings. The constructor resets the positioning group and the temporary group before
 * storing the identity fields, so a new square starts with unit sizes, zero shifts, full alpha, no
 * images and a pending render. Callers change the public fields directly, and either clear method
 * can be called again to reset its group alone.
 */
package uk.co.zalnovik.fireballUI;

public class GridSquareBase {

	public final static int SQUARE_TYPE_SPACE	= 0;
	public final static int SQUARE_TYPE_BOARD	= 1;
	public final static int SQUARE_TYPE_BUTTON	= 2;
	
	/**
	 * Sentinel that clearGridSquare_Temporary writes into each image ID field and floaterTypeID,
	 * meaning no image is set.
	 */
	public final static int SQUARE_NO_IMAGE		= -1;
	
	
	//basic identification/association of the square
	public short					id;
	public short					estateX;			//board square, or which button we are associated with
	public short					estateY;
	
	public short					gridPosX;			//original position of the square on the grid
	public short					gridPosY;


	//default positioning
	public short					posX;				// position in grid co-ordinates
	public short					posY;
	
	public short					sizeX;				//size in grid co-ordinates
	public short					sizeY;
	
	/**
	 * Neither clear method touches these floats, so on a new square they keep Java's default of
	 * 0.0 rather than 1.
	 */
	public float                    sizeX_f;
	public float                    sizeY_f;
	
	public short					extraSizeX;
	public short					extraSizeY;
	
	public short					extraShiftX;
	public short					extraShiftY;
	
	
	/**
	 * Reset to a size of 1 and a shift of 0, the same defaults as the extra size and shift pair.
	 */
	public short					customSizeX;
	public short					customSizeY;
	public short					customShiftX;
	public short					customShiftY;
	
	
	//temporary, view-related state - reset by clearGridSquare_Temporary
    public boolean					needsRendering;					//set true when a render is required
    public boolean					beingAnimated;
    public boolean					forceRenderLast;
    public short					forceRenderOrder;

    public short					frameAnimOffset;

    public short					floaterAlpha;
    public short					extraAlpha;
    public short					baseAlpha;
    public short					overlayAlpha;
    
    public short					baseImageID;
    public short					floaterImageID;
    public short					highlightImageID;
    public short					floaterTypeID;
 
    public short                    extraImageID;
	public short                    overlayImageID;
	public short                    overlay2ImageID;
	public short                    customImageID;
    
    //animation
    public float					floaterRotation;
    public float					floaterRotation_Fixed;
    
    public float					scaleX; 
    public float					scaleY;
    public short					floaterShiftX;
    public short					floaterShiftY;
    /**
     * Neither clear method touches these four, so they keep whatever value was last assigned.
     */
    public short					animShiftX;
    public short					animShiftY;
    public short					animStartX;
    public short					animStartY;
    
    

//================================================
	public GridSquareBase(short aIdIn, short aGridPosX, short aGridPosY, short aEstateXIn, short aEstateYIn)
	{
		// The clears run first so every layout and render field holds its default; they never
		// touch id, estate or gridPos, so the assignments below stand.
		clearGridSquare_Positioning();	
		clearGridSquare_Temporary();
		id = aIdIn;
		estateX = aEstateXIn;
		estateY = aEstateYIn;
		gridPosX = aGridPosX;
		gridPosY = aGridPosY;
	}

//================================================
	
	
	public void clearGridSquare_Positioning()
	{
		//positioning
		posX = 0;
		posY = 0;
		
		sizeX = 1;
		sizeY = 1;
		
		extraSizeX = 1;
		extraSizeY = 1;
		extraShiftX = 0;
		extraShiftY = 0;
		
		customSizeX = 1;
		customSizeY = 1;
		customShiftX = 0;
		customShiftY = 0;
	}


	public void clearGridSquare_Temporary()
	{
        // Starts true, so a cleared square counts as needing a render until a caller sets it
        // false.
        needsRendering = true;			// by default...

        floaterAlpha = 255;
        extraAlpha = 255;
        baseAlpha = 255;
        overlayAlpha = 255;
        
        baseImageID = SQUARE_NO_IMAGE;
        floaterImageID = SQUARE_NO_IMAGE;
        highlightImageID = SQUARE_NO_IMAGE;
        floaterTypeID = SQUARE_NO_IMAGE;

        extraImageID = SQUARE_NO_IMAGE;
	    overlayImageID = SQUARE_NO_IMAGE;
	    overlay2ImageID = SQUARE_NO_IMAGE;    
	    customImageID = SQUARE_NO_IMAGE;

		beingAnimated = false;
		forceRenderLast = false;
        forceRenderOrder = 0;

        frameAnimOffset = 0;

        floaterShiftX = 0;
        floaterShiftY = 0;
        
        floaterRotation = 0;
        floaterRotation_Fixed = 0;
        
        // A scale of 1.0 on both axes draws the floater at its unscaled size.
        scaleX = 1.0f;
        scaleY = 1.0f;
	}
}
