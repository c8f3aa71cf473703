/*
 * Robolectric test of the character decomposition index, with a static install helper that the
 * character screen test reuses. install runs the versioned asset manager for the decomposition and
 * stroke indexes, polls the main looper for up to about 5 s, and requires both assets to be
 * reported installed. The test then asks for two characters asynchronously and one synchronously,
 * checking parts, word ids and layout for each form.
 */
package com.quanetia.trainchinese.shared.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.utils.TCVersionedAssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class HanziDecompositionIndexTest {

	/** Unpacks decomp.mp3 and hanzi.mp3 through the asset manager, as the settings screen does. */
	public static void install(Activity activity) throws Exception {
		// Gives the data directory block statistics so that space queries made while unpacking get
		// non-zero values.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		final List<TCVersionedAsset> installed = new ArrayList<>();
		TCVersionedAssetManager.loadAndUpdateAssets(TCPlatformContext.Implementation.platformContextFromContext(activity),
				(success, failure, location) -> installed.addAll(success), true, HanziDecompositionIndex.shared, HanziIndex.shared);
		// The callback arrives through the main looper, so the loop idles it between 10 ms sleeps.
		// It stops as soon as any asset is reported or after 500 rounds.
		for (int i = 0; i < 500 && installed.isEmpty(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
		assertEquals(2, installed.size());
	}

	@Test
	public void givesPartsAndWordIDsOfEachCharacterInItsForm() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		install(activity);
		final List<HanziDecomposition> found = new ArrayList<>();
		// As the word screen asks for the characters of 你好 (simplified form 10, Russian offset 2)
		HanziDecompositionIndex.shared.decompositionsAsync(TCPlatformContext.Implementation.platformContextFromContext(activity),
				Arrays.asList("你", "好"), 10, 2, list -> { found.addAll(list); return kotlin.Unit.INSTANCE; });
		// Polls the same way, until the lookup delivers its list.
		for (int i = 0; i < 500 && found.isEmpty(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }

		assertEquals(Arrays.asList("亻", "尔"), found.get(0).getParts());
		assertEquals(Arrays.asList(10), found.get(0).getWordIDs());
		assertEquals(HanziDecomposition.Layout.SPLIT_TWICE_HORIZONTAL, found.get(0).getLayout());
		assertEquals(Arrays.asList(9), found.get(1).getWordIDs());
		// The traditional list (form 20) has the traditional form, with the same word
		HanziDecomposition country = HanziDecompositionIndex.shared.decomposition("國", 20, 2);
		assertEquals(Arrays.asList("囗", "或"), country.getParts());
		assertEquals(Arrays.asList(7), country.getWordIDs());
		// The simplified form 10 has no entry for 國.
		assertTrue(HanziDecompositionIndex.shared.decomposition("國", 10, 2) == null);
	}
}
