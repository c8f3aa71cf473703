/*
 * Robolectric tests of the character screen's stroke animation. start() first installs the
 * decomposition and stroke indexes through a throwaway activity. It then launches the character
 * activity with a character and a mode extra, and returns the view at the root of its content. One
 * test advances the main looper's clock to step the animation frame by frame. The other checks the
 * message shown when the index has no strokes for a character.
 */
package com.quanetia.trainchinese.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.quanetia.trainchinese.library.controller.TCCharacterActivity;
import com.quanetia.trainchinese.shared.model.HanziDecompositionIndexTest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** In this package to read the view's animation progress. */
@RunWith(RobolectricTestRunner.class)
public class TCCharacterActivityTest {

	/**
	 * The index install has to finish before the activity is built, because the test asks
	 * canAnimate() straight after setup. The cast assumes the hanzi view is the first child of the
	 * content root.
	 */
	private TCHanziView start(String character) throws Exception {
		HanziDecompositionIndexTest.install(Robolectric.buildActivity(Activity.class).setup().get());
		// As the dictation training's hint starts it, traditional mode 2
		Intent intent = new Intent().putExtra("character", character).putExtra("hanzi-mode", 2);
		Activity activity = Robolectric.buildActivity(TCCharacterActivity.class, intent).setup().get();
		return (TCHanziView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void animatesTheCharactersStrokesFromTheIndex() throws Exception {
		TCHanziView view = start("學");
		assertTrue(view.canAnimate());
		// 1000 ms a stroke at 20 frames a second, over the 16 strokes of 學
		assertEquals(1f / (20 * 16), view.completenessPerFrame, 1e-6f);
		// Eight seconds at 20 frames a second is 160 frames, and 160 × 1/320 gives the 0.5
		// asserted next.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertEquals(0.5f, view.completeness, 0.01f);
		// Laying out and drawing into a real bitmap mid-animation checks that a draw goes through
		// while progress is still partial.
		view.layout(0, 0, 300, 300);
		view.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		// Nine more seconds makes 17 in all, past the 16 s that 16 strokes need, so completeness
		// must stop at exactly 1 and not overshoot.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(1f, view.completeness, 0f);
		// A character that has strokes shows no toast at all.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void saysSoForACharacterWithoutStrokes() throws Exception {
		TCHanziView view = start("龍");
		// 龍 has no strokes in the installed index, so the screen shows the toast instead of
		// animating.
		assertEquals(false, view.canAnimate());
		assertEquals("We don't have an animation for this character yet. Stay tuned for the next update!", ShadowToast.getTextOfLatestToast());
	}
}
