package uk.co.zalnovik.sudokufree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that places the nine chosen-number boxes above the digit buttons in the control panel on
 * every layout pass.
 */
public class SudokuLayout extends FrameLayout
{
	public final static int CONTROL_PANEL_1_LENGTH = 9;
	
	public final static int[] chosenViews = new int[]{R.id.Chosen1, R.id.Chosen2, R.id.Chosen3, R.id.Chosen4,
		R.id.Chosen5, R.id.Chosen6, R.id.Chosen7, R.id.Chosen8, R.id.Chosen9};

	public SudokuLayout(Context aContext, AttributeSet attr) 
	{
		super(aContext, attr);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// Now update / position the chosen number boxes to try to be above the chosen finger pos
		View mainV = this.findViewById(R.id.MainLayout);
		View digitV = this.findViewById(R.id.control_panel_full);
		View digitH = this.findViewById(R.id.control_panel_numbers);
		// The digit row's position is relative to the control panel, so the panel offset is added
		// to get this layout's coordinates.
		int digitTop = digitV.getTop() + digitH.getTop();
		int digitLeft = digitV.getLeft() + digitH.getLeft();
		int height = 0;
		int width = 0;
		// The box height is taken from the box width, so the boxes are treated as square.
		height = this.findViewById(R.id.Chosen1).getWidth(); // should be square
		width = digitV.getWidth() / CONTROL_PANEL_1_LENGTH;	// TODO:  this should be based on getWidth in the cells themselves
		
		for(int i = 0; i < CONTROL_PANEL_1_LENGTH; i++)
		{
			int l_new = digitLeft + i * width;

			// Centre it over the cell
			l_new += width / 2;
			l_new -= height / 2;
			int r_new = l_new + height;
			int hack = 0;
			// Boxes at the edges are shifted inward by the overhang and keep their size.
			if (l_new < 0)	// pull in from left
			{
				hack = -l_new;
				l_new += hack;
				r_new += hack;
			}
			if (r_new > mainV.getRight())	// pull in from right
			{
				hack = r_new - mainV.getRight();
				l_new -= hack;
				r_new -= hack;
			}
			
			int box_top = digitTop - height;
			findViewById(chosenViews[i]).layout(l_new, box_top, r_new, digitTop);
			// Boxes are hidden after each layout pass; something else has to make them visible
			// again.
			findViewById(chosenViews[i]).setVisibility(INVISIBLE);	// quick hide
		}
	}
}
