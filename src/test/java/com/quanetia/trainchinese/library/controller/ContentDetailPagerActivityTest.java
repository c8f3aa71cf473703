/*
 * Each test runs on a device prepared in setUp: the shared stores are forgotten, AsyncTasks run
 * inline, disk space is reported, and the bundled assets are installed. Tests that need a card
 * first fake a synch with syncUser(), which writes a server reply file and parses it, then import
 * words into list LIST with addCard(). open() starts a word page from a plain home activity and
 * builds the pager from the intent it asked to start. returnTo() later feeds a started screen's
 * result back, so multi-screen flows run one step at a time.
 */
package com.quanetia.trainchinese.library.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quanetia.stubserver.StubServer;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.view.HanziDecompositionLayout;
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout;
import com.quanetia.trainchinese.library.view.TCEnhancedTextView;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.shared.model.*;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;
import com.quanetia.trainchinese.shared.utils.TCOutputStream;
import com.quanetia.trainchinese.shared.utils.TCParseUpdateTask;
import com.quanetia.trainchinese.shared.utils.TCVersionedAssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** The word pages as the browser, the trainer and deep links open them, and the screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class ContentDetailPagerActivityTest {
	/**
	 * The ID of the list syncUser() creates; addCard() imports into it and the tests read it back.
	 */
	private static final int LIST = 3;
	/**
	 * A bare activity whose context backs cx and from which the word pages are started.
	 */
	private Activity home;
	private TCPlatformContext cx;

	@Before
	public void setUp() throws Exception {
		// a fresh device; the server is started only by the test that needs it (one server a JVM)
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each store class is passed to forget with the name of its shared field, and the default
		// preferences are dropped, so no state survives from an earlier test in the same JVM.
		ServerTestSupport.forget(TCCardStore.class, "sharedCardStore");
		ServerTestSupport.forget(TCUser.class, "shared");
		ServerTestSupport.forget(TCDictionaryStore.class, "sharedDictionaryStore");
		ServerTestSupport.forget(TCTempStore.class, "sharedTempStore");
		TCPlatformPreferences.sharedDefaultPreferences = null;
		TCContentBridge.resetLastListsImportedInto();
		home = Robolectric.buildActivity(Activity.class).setup().get();
		cx = TCPlatformContext.Implementation.platformContextFromContext(home);
		// The data directory reports 100000 blocks, all free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		List<Object> installed = new ArrayList<>();
		// The callback collects the assets that loaded; after idling, exactly three must have
		// loaded.
		TCVersionedAssetManager.loadAndUpdateAssets(cx, (ok, failed, location) -> installed.addAll(ok), true,
				TCDictionaryStore.getShared(cx), HanziDecompositionIndex.shared, HanziIndex.shared);
		idle();
		assertEquals(3, installed.size());
	}

	/** The user as a login and the sync's reply leave them: verified, free, with the card root, its default list and list 3. */
	private void syncUser() throws Exception {
		// Username and password are set as a login would set them, before the reply is parsed.
		TCUser.getShared(cx).setUsername("li", false).setPassword("secret", true);
		// Seconds since the epoch. inAWeek - 7 * 86400 is the current second, so the last synch is
		// now, and the subscription and week-0 time end seven days later.
		long inAWeek = System.currentTimeMillis() / 1000 + 7 * 86400;
		ByteArrayOutputStream structure = new ByteArrayOutputStream();
		TCOutputStream out = new TCOutputStream(structure, false);
		// The structure block: an encoded 1, a space, then root group 1, default list 2 under it
		// and list LIST under it, each written with its parent ID.
		out.writeEncodedInt(1);
		out.writeByte((byte) ' ');
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, 1, 0, 0, 0, "", false), 0);
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, 2, 2, 0, 0, "Без списка", false), 1);
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, LIST, 1, 0, 0, "HSK 1", false), 1);
		// The reply uses the same verb, TAB and key:value form as the upload files. S carries the
		// byte length of the structure block written after the brace, e.g. S:57 when
		// structure.size() is 57.
		String head = "?:user\tlastSuccessfulSynchDate:" + (inAWeek - 7 * 86400) + "\tuserId:7\tuserKind:0\tmaxNumberLists:10\tsubscExpiration:"
				+ inAWeek + "\ttimeWk0:" + inAWeek + "\tcardsWk0:20\nT:1\tS:" + structure.size() + "{\n";
		File reply = new File(cx.getDir("private", 0), "synchFromServer.dat");
		try (FileOutputStream file = new FileOutputStream(reply)) {
			file.write(head.getBytes(StandardCharsets.UTF_8));
			file.write(structure.toByteArray());
			// Two newlines close the reply after the raw block.
			file.write("\n\n".getBytes(StandardCharsets.UTF_8));
		}
		// With the inline executor the parse runs at execute, and idling delivers its result
		// before syncUser returns.
		new TCParseUpdateTask(cx, reply.getPath(), null).execute();
		idle();
	}

	private void addCard(TCStore from, int wordID) {
		// Imports one word from the given store into list LIST; the listener fails the test on
		// abort and ignores the added cards.
		TCContentBridge.importIntoCardStore(cx, new int[] { wordID }, TCCardStore.getShared(cx).getGroupWithID(LIST), from, new TCContentBridge.AddedCardsListener() {
			public void onAddedCards(List<TCAbstractContent> c, TCCardStore s, TCUser u, boolean all, boolean limit, boolean assigned, boolean upgrade) {}
			public void onAborted(int reason) { fail(); }
		});
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a word's page as the browser does (with its section's words) or a deep link does (the word alone). */
	private ContentDetailPagerActivity open(int wordID, int... related) {
		// Robolectric does not launch the page, so the intent it was started with is taken from
		// home and built into the activity; with no related IDs, null is passed.
		ContentDetailPagerActivity.startDetailsActivity(home, wordID, related.length > 0 ? related : null, 159);
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		ContentDetailPagerActivity pager = Robolectric.buildActivity(ContentDetailPagerActivity.class, intent).setup().get();
		idle();
		return pager;
	}

	/**
	 * Only children that are detail rows are kept, so index 0 is the first row even when other
	 * views come before it.
	 */
	private static List<TCAbstractContentDetailLayout> rows(View page, int id) {
		ViewGroup group = page.findViewById(id);
		List<TCAbstractContentDetailLayout> rows = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof TCAbstractContentDetailLayout) rows.add((TCAbstractContentDetailLayout) group.getChildAt(i));
		return rows;
	}

	private static View page(Activity a) {
		// The decor view, so searches cover the whole window.
		return a.getWindow().getDecorView();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static AlertDialog dialog() {
		// Always the most recently created alert dialog, so call it only after the click that
		// opens the wanted one has been idled.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Hands the result of the activity the page started back to the page. */
	private static void returnTo(Activity pager, Activity started) {
		// Consumes the next intent the page started for a result, so that intent must still be
		// queued; the tests that looked at it earlier used peek, not get.
		shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivityForResult().intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle();
	}

	@Test
	public void aWordsPageShowsItsMeasureWordsExamplesAndLists() {
		// Word 30 comes from the installed dictionary assets, so this test needs no synch.
		ContentDetailPagerActivity pager = open(30);
		assertEquals("猫", ((TCAbstractContentDetailLayout) pager.findViewById(R.id.primaryContentDetailLayout)).getContent().getChineseSimplified());
		assertEquals("只", rows(page(pager), R.id.measureWordsLayout).get(0).getContent().getChineseSimplified());
		assertEquals(85, rows(page(pager), R.id.detailExamplesLayout).get(0).getContent().getWordID());
		assertEquals("Животные", rows(page(pager), R.id.detailListsLayout).get(0).getContent().getTranslation());
		assertEquals(View.VISIBLE, pager.findViewById(R.id.detailListsLayout).getVisibility());
		assertEquals(View.VISIBLE, pager.findViewById(R.id.learnThisLayout).getVisibility());
		// outside the EEA the consent is recorded without asking
		assertEquals(1, TCUser.getShared(cx).getAdConsentType());
	}

	@Test
	public void theCharactersTabShowsEachCharactersParts() {
		ContentDetailPagerActivity pager = open(30);
		// The characters tab hides the examples and lists each character's parts in order.
		click(pager, R.id.charactersTabSegment);
		ViewGroup characters = pager.findViewById(R.id.detailCharactersLayout);
		HanziDecompositionLayout cat = (HanziDecompositionLayout) characters.getChildAt(0);
		assertEquals("猫", cat.getViewModel().getCharacter());
		assertEquals("māo", ((TextView) cat.findViewById(R.id.hanziRomanisationTextView)).getText().toString());
		List<TCAbstractContentDetailLayout> parts = rows(cat, R.id.hanziPartsLayout);
		assertEquals("犭", parts.get(0).getContent().getChineseSimplified());
		assertEquals("苗", parts.get(1).getContent().getChineseSimplified());
		assertEquals(View.GONE, pager.findViewById(R.id.detailExamplesLayout).getVisibility());
	}

	@Test
	public void aCardsModesAreChangedThenItIsLearnedThenDeleted() throws Exception {
		syncUser();
		addCard(TCDictionaryStore.getShared(cx), 30);
		ContentDetailPagerActivity pager = open(30);
		TCCardStore store = TCCardStore.getShared(cx);
		// The card's mode bits before the change.
		byte modes = store.getContentWithID(30).getTrainingModeSet();

		click(pager, R.id.trainingSettingsButton);
		shadowOf(dialog().getListView()).performItemClick(0);    // the first mode off
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The expected set clears the bit of the first mode in the set: if modes is 6 and that
		// first mode is 1, then 6 & ~2 gives 4.
		assertEquals(modes & ~(1 << TCCardTrainingUtils.modesInSet(modes, false)[0]), store.getContentWithID(30).getTrainingModeSet());

		click(pager, R.id.trainingSettingsButton);
		// The delete button in the modes dialog opens the delete-or-learned choice.
		dialog().findViewById(R.id.detail_modes_delete_button).performClick();
		choose(R.id.delete_or_learned_learned);
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_FINISH, store.getContentWithID(30).getStatus());
		// The card's status line must end with the localized name of the new status.
		assertTrue(((TextView) pager.findViewById(R.id.detailCardTextView)).getText().toString().endsWith(TCL10NUtils.nameOfCardStatus(cx, TCCard.STATUS_PHONE_REQUESTS_FINISH)));

		click(pager, R.id.trainingSettingsButton);    // a learned card goes straight to the choice
		choose(R.id.delete_or_learned_delete);
		// kept, marked for the next sync to delete, out of its list, and no longer trained
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_DELETE, store.getContentWithID(30).getStatus());
		assertEquals(0, store.getContentsOfGroup(cx, store.getGroupWithID(LIST)).size());
		assertEquals(View.GONE, pager.findViewById(R.id.trainingSettingsButton).getVisibility());
	}

	@Test
	public void notesAreSavedAndShownOnTheCardsPage() throws Exception {
		syncUser();
		addCard(TCDictionaryStore.getShared(cx), 30);
		ContentDetailPagerActivity pager = open(30);
		click(pager, R.id.detailNotesButton);
		// peek leaves the intent queued for returnTo.
		Intent started = shadowOf(pager).peekNextStartedActivityForResult().intent;
		ActivityController<TCNotesActivity> notesScreen = Robolectric.buildActivity(TCNotesActivity.class, started).setup();
		TCNotesActivity notes = notesScreen.get();
		((EditText) notes.findViewById(R.id.notes_activity_editor)).setText("  мяукает ");
		notesScreen.pause().stop().restart().start().resume(); // left and come back to before saving: the text stays
		// Saving finishes the notes screen with its result, which returnTo then hands to the page.
		click(notes, R.id.notes_activity_button_save);
		assertTrue(notes.isFinishing());
		returnTo(pager, notes);
		// The stored and shown notes are trimmed of the spaces typed around them.
		assertEquals("мяукает", TCCardStore.getShared(cx).getContentWithID(30).getNotes());
		assertEquals("мяукает", ((TextView) pager.findViewById(R.id.detailNotesTextView)).getText().toString());
	}

	@Test
	public void pagingGoesToTheNextRelatedWord() {
		// Word 51 opened among 51, 52 and 53, so the pager has three pages and starts on the
		// first.
		ContentDetailPagerActivity pager = open(51, 51, 52, 53);
		TextView index = pager.findViewById(R.id.detailIndexTextView);
		// The index shows position and count with arrows only where a neighbour exists: none back
		// on the first page, both on the second, after a move without animation.
		assertEquals("1 из 3 ▶", index.getText().toString());
		((ViewPager) pager.findViewById(R.id.contentDetailPager)).setCurrentItem(1, false);
		idle();
		assertEquals("◀ 2 из 3 ▶", index.getText().toString());
		assertEquals(52, (int) pager.getViewModel().getWordID().getValue());
		boolean shown = false;
		// Several page fragments can exist at once, so the check looks for one that is resumed,
		// carries word-id 52 in its arguments and shows word 52.
		for (Fragment page : pager.getSupportFragmentManager().getFragments())
			shown |= page.isResumed() && page.getArguments().getInt("word-id") == 52
					&& ((TCAbstractContentDetailLayout) page.requireView().findViewById(R.id.primaryContentDetailLayout)).getContent().getWordID() == 52;
		assertTrue(shown);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)    // real text measures, to tap where the link is drawn
	public void aTappedLinkInTheTextSearchesIt() throws Exception {
		syncUser();
		// a word whose meaning refers to another in brackets, as dictionary entries do
		TCTempStore.getShared(cx).assignContents(Collections.<TCAbstractContent>singletonList(
				new TCDictionaryEntry(90, "谢", "謝", null, "xie4", "благодарить, см. [谢谢]", "гл", null, "", null, null)));
		// The entry lives only in the temp store, so addCard takes it from there.
		addCard(TCTempStore.getShared(cx), 90);
		ContentDetailPagerActivity pager = open(90);
		// The meaning line is found as the primary layout's child whose text contains '['.
		TCEnhancedTextView meaning = null;
		ViewGroup primary = pager.findViewById(R.id.primaryContentDetailLayout);
		for (int i = 0; i < primary.getChildCount(); i++)
			if (((TextView) primary.getChildAt(i)).getText().toString().contains("[")) meaning = (TCEnhancedTextView) primary.getChildAt(i);
		Layout layout = meaning.getLayout();
		// Two past '[' lands inside the bracketed word: in a text "см. [谢谢]" the '[' is at 4, and
		// offset 6 is the second 谢.
		int at = meaning.getText().toString().indexOf('[') + 2;
		// Layout coordinates are shifted by the total padding to give view coordinates; y is the
		// middle of the line that holds the offset.
		float x = layout.getPrimaryHorizontal(at) + meaning.getTotalPaddingLeft(), y = (layout.getLineTop(layout.getLineForOffset(at)) + layout.getLineBottom(layout.getLineForOffset(at))) / 2f + meaning.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point make a tap on the link.
		meaning.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		meaning.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();

		Intent search = shadowOf(pager).getNextStartedActivityForResult().intent;
		assertEquals(TCBrowserActivity.Picker.class.getName(), search.getComponent().getClassName());
		TCBrowserActivity.Picker picker = Robolectric.buildActivity(TCBrowserActivity.Picker.class, search).setup().get();
		// A second of looper time lets the picker's search run before its text and results are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("谢谢", picker.getGroupLayout().getSearchText().trim());
		ListView results = picker.getGroupLayout().getResultsList();
		// The search must find word 52 at position 1 of the results.
		assertEquals(52, ((TCAbstractContent) results.getItemAtPosition(1)).getWordID());
	}

	@Test
	public void thePickerAddsTheWordToTheChosenListAsACard() throws Exception {
		syncUser();
		ContentDetailPagerActivity pager = open(30);
		click(pager, R.id.learnThisButton);
		// Learn this starts the picker for a result; peek keeps the intent for returnTo.
		Intent started = shadowOf(pager).peekNextStartedActivityForResult().intent;
		ActivityController<TCBrowserActivity.Picker> pickerScreen = Robolectric.buildActivity(TCBrowserActivity.Picker.class, started).setup();
		TCBrowserActivity.Picker picker = pickerScreen.get();
		idle();
		ListView lists = picker.getGroupLayout().getResultsList();
		// Child index equals adapter position only while the list is at its top, as it is right
		// after setup; the group is matched by identity with the store's own instance.
		CheckBox hsk = null;
		for (int i = 0; i < lists.getChildCount(); i++)
			if (lists.getItemAtPosition(i) == TCCardStore.getShared(cx).getGroupWithID(LIST)) hsk = lists.getChildAt(i).findViewById(R.id.checkbox);
		hsk.performClick();
		pickerScreen.pause().stop().restart().start().resume(); // left and come back to: the choice stays
		idle();
		// The action button confirms the choice; returnTo then hands the picker's result to the
		// page.
		click(picker, R.id.picker_activity_button_action);
		returnTo(pager, picker);

		TCCardStore store = TCCardStore.getShared(cx);
		// The list must now hold exactly word 30 as a card, and the page must show the card
		// settings.
		assertArrayEquals(new int[] { 30 }, TCAbstractContent.wordIDsInList(store.getContentsOfGroup(cx, store.getGroupWithID(LIST))));
		assertEquals(View.VISIBLE, pager.findViewById(R.id.cardSettingsLayout).getVisibility());
	}

	@Test
	public void aPremiumListIsShownButNotOpenedForAFreeUser() throws Exception {
		syncUser();
		ContentDetailPagerActivity pager = open(66);
		// For a free user, the first list row of word 66 is shown but has no click listener.
		TCAbstractContentDetailLayout list = rows(page(pager), R.id.detailListsLayout).get(0);
		assertEquals("Техника", list.getContent().getTranslation());
		assertFalse(list.hasOnClickListeners());
	}

	@Test
	public void theDiscussionsButtonShowsTheWordsCountAndOpensThem() throws Exception {
		// The account and two discussions on word 30 must exist on the server before the page is
		// opened.
		StubServer server = StubServer.start();
		Map<String, String> account = new HashMap<>();
		account.put("uname", "nina");
		account.put("pw", "pengyou9");
		account.put("email", "nina@mail.example");
		server.accounts.register(account, System.currentTimeMillis());
		for (String text : new String[] { "мяу", "гав" }) {
			HttpURLConnection c = (HttpURLConnection) new URL(server.address + "/v1/a_all/wordDiscussion.php").openConnection();
			c.setDoOutput(true);
			// Each post is a form body with the word, the language, the account's server ID and
			// the text; the server must answer OK.
			c.getOutputStream().write(("wordId=30&tcLanguage=ru&userId=" + server.accounts.account("nina").id + "&text=" + text).getBytes(StandardCharsets.UTF_8));
			assertEquals("OK", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		syncUser();
		ContentDetailPagerActivity pager = open(30, 30, 31);
		TextView discussions = pager.findViewById(R.id.detailDiscussionsButton);
		// The button shows the discussion count for the current word, 2 here, and on word 31,
		// which has no discussions, the hint instead.
		assertEquals(TCL10NUtils.discussionsString(cx, 2), discussions.getText().toString());
		((ViewPager) pager.findViewById(R.id.contentDetailPager)).setCurrentItem(1, false);
		assertEquals(pager.getString(R.string.discussions_hint), discussions.getText().toString());
		((ViewPager) pager.findViewById(R.id.contentDetailPager)).setCurrentItem(0, false);
		click(pager, R.id.detailDiscussionsButton);
		Intent started = shadowOf(pager).getNextStartedActivityForResult().intent;
		assertEquals(TCDiscussionsActivity.class.getName(), started.getComponent().getClassName());
		// After paging back, the discussions screen is started for word 30.
		assertEquals(30, started.getIntExtra("wordID", 0));
	}

	private static void choose(int radio) {
		// Idles first so the choice dialog opened by the last click is the latest one, then picks
		// the radio button and confirms.
		idle();
		AlertDialog choice = dialog();
		choice.findViewById(radio).performClick();
		choice.findViewById(R.id.delete_or_learned_confirm).performClick();
		idle();
	}
}
