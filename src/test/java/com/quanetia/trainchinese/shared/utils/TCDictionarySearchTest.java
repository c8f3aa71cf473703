/*
 * Installs the bundled dictionary asset through TCVersionedAssetManager into a fresh store before
 * each test, then searches and browses it as the browser does. It checks the entries, groups and
 * suggestions that come back. Asset loading and TCSearchTask both report through callbacks, so
 * each one sets an AtomicBoolean and await pumps the Robolectric main looper until that flag
 * flips. The search helper stores the last result map and suggestion map in fields. The tests read
 * those maps by integer key: 0 holds character matches, 1 and 2 pinyin matches, and 4 Russian
 * translations, as the assertions show.
 */
package com.quanetia.trainchinese.shared.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.model.TCVersionedAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The bundled dictionary, installed on first start as the home screen does it, then read as the browser reads it. */
@RunWith(RobolectricTestRunner.class)
public class TCDictionarySearchTest {
	/**
	 * Set again before each test.
	 */
	private TCPlatformContext context;
	private TCDictionaryStore store;

	@Before
	public void installAssets() throws Exception {
		// An activity set up by Robolectric supplies the platform context that the stores and
		// tasks are built from.
		context = TCPlatformContext.Implementation.platformContextFromContext(Robolectric.buildActivity(Activity.class).setup().get());
		TCUser.getShared(context).cleanup(); // a fresh install: no user settings yet
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000); // a phone with 400 MB free
		store = TCDictionaryStore.getShared(context);
		// The lists and the flag are final so the callback lambda can fill them.
		final List<TCVersionedAsset> installed = new ArrayList<>(), failed = new ArrayList<>();
		final AtomicBoolean done = new AtomicBoolean();
		// The callback can arrive after this call returns, which is why the wait below is needed.
		TCVersionedAssetManager.loadAndUpdateAssets(context, (success, failure, location) -> {
			installed.addAll(success);
			failed.addAll(failure);
			done.set(true);
		}, true, store);
		await(done);
		assertEquals(1, installed.size());
		assertTrue(failed.isEmpty());
		// 76 is the number of entries the bundled asset holds once installed.
		assertEquals(76, store.getNumberOfEntries());
	}

	/**
	 * Polls up to 1000 times, idling the main looper and then sleeping 5 ms each round, so
	 * callbacks posted to the main thread can run. If the flag is still unset after about 5
	 * seconds, the assert fails the test.
	 */
	static void await(AtomicBoolean done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.get(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(done.get());
	}

	/**
	 * Overwritten by each search and read only after await returns.
	 */
	private HashMap<Integer, List<TCAbstractContent>> results;
	private HashMap<Integer, List<String>> suggestions;

	/** TCBrowserActivity.addDictionaryResults: variants corrected in Chinese text, then a TCSearchTask run. */
	private void search(String query) throws InterruptedException {
		// Only text with Chinese in it is variant-corrected, so a query such as 喫 finds the
		// entries of 吃.
		if (TCStringUtils.containsChinese(query)) query = store.getCorrectedCharacterVariantsIn(context, query);
		final AtomicBoolean done = new AtomicBoolean();
		new TCSearchTask(query, context, true, new TCSearchTask.Listener() {
			public void onSearchTaskFinished(TCSearchTask task, HashMap<Integer, List<TCAbstractContent>> r, HashMap<Integer, List<String>> s) {
				results = r;
				suggestions = s;
				done.set(true);
			}
			// Only the finished callback matters here; the start callback does nothing.
			public void onSearchTaskWillStart(TCSearchTask task) {}
		}, null).execute();
		await(done);
	}

	/**
	 * Joins the word ids with single spaces so that a whole list compares as one string; an empty
	 * list gives an empty string.
	 */
	private static String ids(List<TCAbstractContent> contents) {
		StringBuilder ids = new StringBuilder();
		for (TCAbstractContent c : contents) ids.append(ids.length() > 0 ? " " : "").append(c.getWordID());
		return ids.toString();
	}

	@Test
	public void searchByCharacters() throws Exception {
		search("猫");
		assertEquals("30 71 85", ids(results.get(0))); // 猫, 小猫, 我有一只猫。
		search("喫"); // a variant of 吃
		// The variant brings back the same entries as 吃.
		assertEquals("28 83", ids(results.get(0)));
		assertEquals("есть, кушать", results.get(0).get(0).getTranslation());
	}

	@Test
	public void searchByPinyinWithAndWithoutToneNumbersOrWithAccents() throws Exception {
		search("ni3 hao3");
		assertEquals("51 82", ids(results.get(1))); // 你好, 你好吗？
		search("nihao");
		// Without tone numbers, the same two entries come back.
		assertEquals("51 82", ids(results.get(1)));
		// Pinyin finds nothing under the Russian key.
		assertTrue(results.get(4).isEmpty());
		search("baba");
		assertEquals("60", ids(results.get(1)));
		search("míngtiān"); // accented pinyin
		assertEquals("65", ids(results.get(2)));
	}

	@Test
	public void searchByARussianWord() throws Exception {
		search("Кошка");
		// The capital К still matches the entries whose translation is кошка.
		assertEquals("30 85", ids(results.get(4)));
		assertEquals("猫", results.get(4).get(0).getChineseSimplified());
		// A Russian word yields no pinyin matches.
		assertTrue(results.get(1).isEmpty());
	}

	@Test
	public void misspelledWordYieldsSuggestions() throws Exception {
		search("кошко");
		assertTrue(results.get(4).isEmpty());
		// There is no match, but the nearest word is offered under the same key.
		assertEquals("кошка", suggestions.get(4).get(0));
	}

	@Test
	public void entryByIdWithItsTranslationAndLinkedExample() {
		// Fetched straight by id, with no search.
		TCAbstractContent cat = store.getContentWithID(30);
		assertEquals("猫", cat.getChineseSimplified());
		assertEquals("貓", cat.getChineseTraditional());
		assertEquals("māo", cat.getPinyin());
		assertEquals("сущ", cat.getWordType());
		assertEquals("кошка", cat.getTranslation());
		// The measure words are asked for in the traditional form.
		assertEquals("隻", cat.getMeasureWords(TCAbstractContent.CHINESE_FORM_TRADITIONAL));
		// The detail page loads the linked examples by id (the seek that starts at byte = id).
		List<TCAbstractContent> examples = store.getContentsWithIDs(cat.getLinkedIDsAsIntArray());
		assertEquals(1, examples.size());
		assertEquals("У меня есть кошка.", examples.get(0).getTranslation());
	}

	@Test
	public void folderListsAndTheirWords() {
		List<TCContentGroup> top = store.getChildrenOfGroup(store.getRoot(), true);
		// The root holds three top-level groups.
		assertEquals(3, top.size());
		TCContentGroup themes = store.getGroupWithID(300);
		TCStore s = TCContentBridge.storeForGroup(themes, context); // as the browser finds a group's store
		assertEquals(0, themes.getBehaviour());
		List<TCContentGroup> lists = s.getChildrenOfGroup(themes, true);
		assertEquals(3, lists.size());
		TCContentGroup animals = store.getGroupWithID(302);
		assertTrue(lists.contains(animals));
		// The summary count of 5 matches the five words listed below.
		assertEquals(5, animals.getSummaryCount());
		List<TCAbstractContent> words = s.getContentsOfGroup(context, animals);
		// Run as the browser does, before the ids are read.
		TCCardStore.getShared(context).replaceContentsWhereFound(words);
		assertEquals("30 31 47 71 72", ids(words));
		assertEquals("собака", words.get(1).getTranslation());
		// 13 unique ids across the theme group and all its descendants, each counted once.
		assertEquals(13, store.getUniqueContentIDsInGroupAndItsDescendants(context, themes).length);
	}

	@Test
	public void similarCharactersKeepTheFirstOne() {
		// The order matters: 太 must come first.
		assertArrayEquals(new String[] {"太", "犬", "天"}, store.getCharactersOftenMistakenFor(context, "大"));
	}
}
