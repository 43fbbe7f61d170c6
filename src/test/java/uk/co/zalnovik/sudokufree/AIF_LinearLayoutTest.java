/*
 * Tests AIF_LinearLayout, a vertical layout that on its first layout animates each child in
 * according to the animationStart attribute, animates them out on dismissLayout according to
 * animationEnd, staggers children by animationElementLag, and posts START and END messages to its
 * activity handler. Real view animations are switched on, and each animation is run to a chosen
 * time by hand through at(), so a message appears only when the test finishes the child it is tied
 * to. The handler here only records message codes, so the tests call animationEndMessageReceived
 * themselves to move STARTING to ACTIVE and ENDING to DEAD.
 */
package uk.co.zalnovik.sudokufree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.sudokufree.AIF_LinearLayout.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/** F7: AIF_LinearLayout entry and exit animations from its XML attributes, START/END messages and states. */
@RunWith(RobolectricTestRunner.class)
public class AIF_LinearLayoutTest
{
	/**
	 * Message codes in arrival order; the handler runs on the main looper, so a code shows up only
	 * after the looper is idled.
	 */
	final List<Integer> got = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message m)
		{
			got.add(m.what);
		}
	};

	@Before
	public void realViewAnimations()
	{
		// Children then run their animations and listeners as on a device; the setting is reset
		// afterwards so other tests keep Robolectric's default.
		ShadowView.setUseRealViewAnimations(true);
	}

	@After
	public void robolectricViewAnimations()
	{
		ShadowView.setUseRealViewAnimations(false);
	}

	/** A vertical layout of four 100x50 children from the given attribute pairs, animations allowed or not, laid out once. */
	AIF_LinearLayout layout(boolean aAnimate, String... aAttrs)
	{
		Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
		// Arguments come in name/value pairs: "start" and "end" pick those attributes, and any
		// other name sets the lag.
		for (int i = 0; i < aAttrs.length; i += 2)
			b.addAttribute(aAttrs[i].equals("start") ? R.attr.animationStart
				: aAttrs[i].equals("end") ? R.attr.animationEnd : R.attr.animationElementLag, aAttrs[i + 1]);
		AIF_LinearLayout l = new AIF_LinearLayout(RuntimeEnvironment.getApplication(), b.build());
		l.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < 4; i++)
			l.addView(new View(RuntimeEnvironment.getApplication()), new LinearLayout.LayoutParams(100, 50));
		l.setActivityHandler(handler);
		l.setAnimationsActive(aAnimate);
		// A 300x400 layout stacks the four 100x50 children at tops 0, 50, 100 and 150, which fixes
		// the translation distances checked below.
		l.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 300, 400);
		// Idling here delivers any message posted at layout time, as the layouts without
		// animations do.
		shadowOf(Looper.getMainLooper()).idle();
		return l;
	}

	Animation anim(AIF_LinearLayout l, int i)
	{
		return l.getChildAt(i).getAnimation();
	}

	/** Runs the animation from 0 to aTime ms and returns its transformation then. */
	static Transformation at(Animation a, long aTime)
	{
		// Child size 100x50 and parent size 300x400 are used so that relative values resolve the
		// same way each time, and a start time of 0 makes aTime count from the start; idling
		// afterwards delivers any message posted when the animation ends.
		a.initialize(100, 50, 300, 400);
		a.setStartTime(0);
		Transformation t = new Transformation();
		a.getTransformation(aTime, t);
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	/**
	 * Reads one entry of the 3x3 transformation matrix, indexed by Matrix constants such as
	 * MTRANS_X.
	 */
	static float value(Transformation t, int aIndex)
	{
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[aIndex];
	}

	@Test
	public void fadesInThenSlidesOutWithStartAndEndMessages()
	{
		// The lag value " 40 " has spaces around it and is still read as 40 ms per child, so child
		// 3 waits 120 ms.
		AIF_LinearLayout l = layout(true, "start", "fade", "end", "slide", "lag", " 40 ");
		assertEquals(STATE_STARTING, l.getLayoutState());
		assertTrue(got.isEmpty());
		for (int i = 0; i < 4; i++)
		{
			Animation a = anim(l, i);
			assertTrue(a instanceof AlphaAnimation);
			assertEquals(500, a.getDuration());
			assertEquals(40 * i, a.getStartOffset());
			assertFalse(l.getChildAt(i).isEnabled());
			assertEquals(0f, at(a, 0).getAlpha(), 0.001f);
		}
		assertTrue(got.isEmpty());
		// Finishing child 2 sends nothing; only child 3 finishing posts START.
		at(anim(l, 2), 10000);
		assertTrue(got.isEmpty());
		at(anim(l, 3), 10000);
		assertEquals(List.of(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START), got);
		// Dismissing while STARTING is ignored.
		l.dismissLayout();
		assertEquals(STATE_STARTING, l.getLayoutState());

		// Stands in for the activity acknowledging START: the layout turns ACTIVE and re-enables
		// its children.
		l.animationEndMessageReceived();
		assertEquals(STATE_ACTIVE, l.getLayoutState());
		for (int i = 0; i < 4; i++)
			assertTrue(l.getChildAt(i).isEnabled());
		// A second layout pass neither restarts the entry animations nor sends START again.
		l.requestLayout();
		l.layout(0, 0, 300, 400);
		assertEquals(1, got.size());

		l.dismissLayout();
		assertEquals(STATE_ENDING, l.getLayoutState());
		// Slide moves each child off a different edge: child 0 up by its 50 px height, child 1
		// left 100, child 2 right 100, child 3 down 200 so that its top at 150 ends at 350 and its
		// bottom at 400, the layout's bottom; child 0 takes 400 ms and the others 800.
		float[] x = {0, -100, 100, 0}, y = {-50, 0, 0, 200};
		long[] duration = {400, 800, 800, 800};
		for (int i = 0; i < 4; i++)
		{
			Animation a = anim(l, i);
			assertTrue(a instanceof TranslateAnimation);
			assertEquals(duration[i], a.getDuration());
			assertEquals(40 * i, a.getStartOffset());
			assertTrue(a.getFillAfter());
			assertFalse(l.getChildAt(i).isEnabled());
			Transformation end = at(a, 10000);
			assertEquals(x[i], value(end, Matrix.MTRANS_X), 0.01f);
			assertEquals(y[i], value(end, Matrix.MTRANS_Y), 0.01f);
		}
		assertEquals(List.of(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START, MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END), got);
		// Dismissing again while ENDING neither posts a message nor changes state.
		l.dismissLayout();
		assertEquals(2, got.size());
		l.animationEndMessageReceived();
		assertEquals(STATE_DEAD, l.getLayoutState());
	}

	@Test
	public void withoutAnimationsMessagesAreSentAtOnce()
	{
		// No attributes, an exit animation only, or animations switched off: each goes straight to
		// ACTIVE without child animations, and dismissing goes straight to DEAD.
		AIF_LinearLayout plain = layout(true);
		AIF_LinearLayout endOnly = layout(true, "end", "fade");
		AIF_LinearLayout off = layout(false, "start", "slide", "end", "slide");
		for (AIF_LinearLayout l : new AIF_LinearLayout[] {plain, endOnly, off})
		{
			assertEquals(STATE_ACTIVE, l.getLayoutState());
			assertNull(anim(l, 3));
			assertTrue(l.getChildAt(3).isEnabled());
			l.dismissLayout();
			assertEquals(STATE_DEAD, l.getLayoutState());
			assertNull(anim(l, 0));
		}
		// Each START was delivered inside layout(); the three ENDs arrive only on this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START, MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START,
			MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START, MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END,
			MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END, MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END), got);
	}

	@Test
	public void entryAnimationsByType()
	{
		// With no lag attribute the step is 100 ms. Cascade runs bottom first (offset 100*(3-i))
		// and starts child i at y = -50, i.e. 50+50i px above its place; slide uses the same
		// off-edge offsets as the exit; expand starts at scale 0.
		AIF_LinearLayout cascade = layout(true, "start", "cascade");
		AIF_LinearLayout slide = layout(true, "start", "slide");
		AIF_LinearLayout expand = layout(true, "start", "expand");
		float[] slideX = {0, -100, 100, 0}, slideY = {-50, 0, 0, 200};
		for (int i = 0; i < 4; i++)
		{
			Animation c = anim(cascade, i), s = anim(slide, i), e = anim(expand, i);
			assertEquals(500, c.getDuration());
			assertEquals(100 * (3 - i), c.getStartOffset());
			assertEquals(-50 - 50 * i, value(at(c, 0), Matrix.MTRANS_Y), 0.01f);
			assertEquals(i == 0 ? 400 : 800, s.getDuration());
			assertEquals(100 * i, s.getStartOffset());
			Transformation t = at(s, 0);
			assertEquals(slideX[i], value(t, Matrix.MTRANS_X), 0.01f);
			assertEquals(slideY[i], value(t, Matrix.MTRANS_Y), 0.01f);
			assertTrue(e instanceof ScaleAnimation);
			assertEquals(100 * i, e.getStartOffset());
			assertEquals(0f, value(at(e, 0), Matrix.MSCALE_X), 0.001f);
		}
		assertTrue(got.isEmpty());
		// Child 0 starts last in a cascade, yet finishing it sends nothing: START follows child 3,
		// whatever the offsets.
		at(anim(cascade, 0), 10000);
		assertTrue(got.isEmpty());
		at(anim(cascade, 3), 10000);
		at(anim(expand, 3), 10000);
		assertEquals(2, got.size());

		// Random picks one of the types; whichever it is, finishing child 3 posts START.
		AIF_LinearLayout random = layout(true, "start", "random");
		assertEquals(STATE_STARTING, random.getLayoutState());
		at(anim(random, 3), 10000);
		assertEquals(3, got.size());
	}

	@Test
	public void exitAnimationsByType()
	{
		for (String type : new String[] {"cascade", "fade", "expand", "random"})
		{
			// Built with animations off, so it is ACTIVE at once and only the exit animates;
			// clearing got drops the START from layout.
			AIF_LinearLayout l = layout(false, "start", "fade", "end", type);
			l.setAnimationsActive(true);
			got.clear();
			l.dismissLayout();
			assertEquals(STATE_ENDING, l.getLayoutState());
			for (int i = 0; i < 4; i++)
			{
				assertTrue(anim(l, i).getFillAfter());
				assertFalse(l.getChildAt(i).isEnabled());
			}
			if (type.equals("cascade"))
			{
				// Exit cascade reverses the stagger (child 0 waits 300 ms, child 3 none) and drops
				// child 3 by 400, the layout's height.
				assertEquals(300, anim(l, 0).getStartOffset());
				assertEquals(0, anim(l, 3).getStartOffset());
				assertEquals(400, value(at(anim(l, 3), 10000), Matrix.MTRANS_Y), 0.01f);
			}
			else if (type.equals("fade"))
				assertEquals(0f, at(anim(l, 1), 10000).getAlpha(), 0.001f);
			else if (type.equals("expand"))
				assertEquals(0f, value(at(anim(l, 1), 10000), Matrix.MSCALE_Y), 0.001f);
			int endAfter = -1;
			// Children are finished in the order 1, 2, 3, 0, and endAfter records which child's
			// finish first posts END: child 0 for cascade, whose offset is largest, and child 3
			// for the others; random is skipped since its type is not known.
			for (int i : new int[] {1, 2, 3, 0})
			{
				at(anim(l, i), 10000);
				if (endAfter < 0 && !got.isEmpty())
					endAfter = i;
			}
			assertEquals(List.of(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END), got);
			if (!type.equals("random"))
				assertEquals(type.equals("cascade") ? 0 : 3, endAfter);
		}
	}
}
