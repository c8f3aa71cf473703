/*
 * Starts the detail popup with the extras the word screen sends for two highlighted words, after
 * installing the hanzi decomposition data through a throwaway activity. It checks that there is
 * one row per word, with an animatable character view for each of the word's two characters, and
 * that a row's search button finishes the popup with RESULT_OK and that row's word under "text".
 */
package com.quanetia.trainchinese.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.view.TCHanziView;
import com.quanetia.trainchinese.shared.model.HanziDecompositionIndexTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCDetailPopupActivityTest {

	@Test
	public void showsAnAnimationForEachCharacterAndReturnsTheTextToSearch() throws Exception {
		HanziDecompositionIndexTest.install(Robolectric.buildActivity(Activity.class).setup().get());
		// As the word screen starts it for a highlighted 电脑 飞机
		Intent intent = new Intent().putExtra("hanzi-mode", 0)
				.putExtra("chineses", new String[] {"电脑", "飞机"}).putExtra("pinyins", new String[] {"diànnǎo", "fēijī"});
		TCDetailPopupActivity activity = Robolectric.buildActivity(TCDetailPopupActivity.class, intent).setup().get();

		ViewGroup rows = activity.findViewById(R.id.detail_popup_activity_scroll_layout);
		assertEquals(2, rows.getChildCount());
		for (int r = 0; r < 2; r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			// Only the first two children of a row are hanzi views; a cast on the spacer or the
			// buttons after them would fail.
			for (int c = 0; c < 2; c++) assertTrue(((TCHanziView) row.getChildAt(c)).canAnimate());
		}
		// Each row: two animations, a spacer, play, search and pinyin buttons; search returns the row's word
		((ImageButton) ((ViewGroup) rows.getChildAt(1)).getChildAt(4)).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("飞机", shadowOf(activity).getResultIntent().getStringExtra("text"));
	}
}
