/*
 * Robolectric tests of the card store as the screens use it, through TCContentBridge and the
 * store's own methods. setUp resets the singletons and gives the user a login. It then applies a
 * sync reply with a weekly limit of 5 cards and an empty list 3, and fills the temp store with
 * entries 101 to 103 to import from. The helpers append every listener callback to results in
 * order, so tests read results by index, and each async step is followed by idle(). The tests
 * cover imports, the card and list limits, group editing with its log, assignment, status counts,
 * list deletion and reloading the store from disk.
 */
package com.quanetia.trainchinese.shared.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.quanetia.trainchinese.library.android.TCBundle;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCOutputStream;
import com.quanetia.trainchinese.shared.utils.TCParseUpdateTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The card store as the screens use it, set up by a sync reply the way the server sends it. */
@RunWith(RobolectricTestRunner.class)
public class TCCardStoreTest {
	/**
	 * These ids match the groups that sync() writes.
	 */
	private static final int ROOT = 1, DEFAULT_LIST = 2;
	private TCPlatformContext cx;
	private TCCardStore store;
	/**
	 * A successful import appends two entries, the ids and then the limit flag. An abort appends
	 * one reason, and an assignment appends its exclusive flag.
	 */
	private final List<Object> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		forget(TCCardStore.class, "sharedCardStore");
		forget(TCUser.class, "shared");
		TCPlatformPreferences.sharedDefaultPreferences = null;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		cx = TCPlatformContext.Implementation.platformContextFromContext(activity);
		// as the login screen would, then the sync's verified fields and card limit
		TCUser.getShared(cx).setUsername("li", false).setPassword("secret", true);
		store = TCCardStore.getShared(cx);
		sync(5, 0);
		// The temp store is the source that importWords draws from.
		TCTempStore.getShared(cx).assignContents(Arrays.<TCAbstractContent>asList(word(101, "你好", "привет"), word(102, "谢谢", "спасибо"), word(103, "再见", "до свидания")));
	}

	private static void forget(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private static TCDictionaryEntry word(int id, String zh, String translation) {
		// Both Chinese forms use the same text, with the same pinyin for every entry.
		return new TCDictionaryEntry(id, zh, zh, null, "ni3", translation, "сущ.", null, "", null, null);
	}

	/** A sync reply: the verified user with a weekly card limit, and the card root with its default list and a list of listCount cards. */
	private void sync(int cardLimit, int listCount) throws Exception {
		// In seconds. The last sync date is now, one week before the limit and subscription times.
		long inAWeek = System.currentTimeMillis() / 1000 + 7 * 86400;
		ByteArrayOutputStream structure = new ByteArrayOutputStream();
		TCOutputStream out = new TCOutputStream(structure, false);
		out.writeEncodedInt(1);
		out.writeByte((byte) ' ');
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, ROOT, 0, 0, 0, "", false), 0);
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, DEFAULT_LIST, 2, 0, 0, "Без списка", false), ROOT);
		// listCount becomes list 3's count as the server reports it; aFullListTakesNoMoreCards
		// sets 99.
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, 3, 1, 0, listCount, "HSK 1", false), ROOT);
		String head = "?:user\tlastSuccessfulSynchDate:" + (inAWeek - 7 * 86400) + "\tuserId:7\tuserKind:0\tmaxNumberLists:10\tsubscExpiration:" + inAWeek + "\ttimeWk0:" + inAWeek
				+ "\tcardsWk0:" + cardLimit + "\nT:1\tS:" + structure.size() + "{\n";
		File reply = new File(cx.getDir("private", 0), "synchFromServer.dat");
		FileOutputStream file = new FileOutputStream(reply);
		file.write(head.getBytes(StandardCharsets.UTF_8));
		file.write(structure.toByteArray());
		file.write("\n\n".getBytes(StandardCharsets.UTF_8));
		file.close();
		new TCParseUpdateTask(cx, reply.getPath(), null).execute();
		idle();
	}

	private static void idle() {
		// Runs the main-looper tasks that are due without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}

	private TCContentGroup list(int id) {
		return store.getGroupWithID(id);
	}

	private TCContentGroup newGroup(String name, int behaviour, TCContentGroup parent) {
		// The tests pass 0 for a folder and 1 for a list. The suggested ids come in order, giving
		// 4, 5 and 6 in the tests below.
		TCContentGroup group = new TCContentGroup(1, TCContentBridge.suggestedIDForNewGroup(cx, store), behaviour, 0, 0, name, false);
		assertTrue(store.assignGroupToParent(cx, group, parent, true, true));
		return group;
	}

	private void importWords(TCContentGroup list, int... ids) {
		TCContentBridge.importIntoCardStore(cx, ids, list, TCTempStore.getShared(cx), new TCContentBridge.AddedCardsListener() {
			public void onAddedCards(List<TCAbstractContent> cards, TCCardStore cstore, TCUser user, boolean all, boolean limit, boolean assigned, boolean confirm) {
				results.add(TCAbstractContent.wordIDsInList(cards));
				results.add(limit);
			}
			public void onAborted(int reason) {
				results.add(reason);
			}
		});
		idle();
	}

	private void assign(List<TCContentGroup> lists, int... ids) {
		// A null list of lists leaves the card in no list at all, which the delete-if-none path
		// then handles.
		TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(cx, ids, lists, new TCContentBridge.AssignedCardsListener() {
			public void onAssignedCards(List<TCAbstractContent> cards, TCCardStore cstore, TCUser user, boolean exclusively) {
				results.add(exclusively);
			}
			public void onAborted(int reason) {
				results.add(reason);
			}
		});
		idle();
	}

	private int[] idsIn(TCContentGroup group) {
		return TCAbstractContent.wordIDsInList(store.getContentsOfGroup(cx, group));
	}

	private String groupLog() throws Exception {
		// Read as UTF-8 because the log holds group names in Cyrillic.
		return new String(Files.readAllBytes(store.getGroupLogFile(cx).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void addsDictionaryWordsToAListAsCardsAndBroadcastsThem() throws Exception {
		importWords(list(3), 101, 102);

		// The ids come first and then the limit flag, here false because 2 cards fit under 5.
		assertArrayEquals(new int[] { 101, 102 }, (int[]) results.get(0));
		assertEquals(false, results.get(1));
		assertArrayEquals(new int[] { 101, 102 }, idsIn(list(3)));
		assertEquals(2, list(3).getSummaryCount());
		TCCard card = store.getContentWithID(102);
		assertEquals("спасибо", card.getTranslation());
		assertEquals(TCCard.STATUS_NORMAL, card.getStatus());
		assertTrue(card.getNewOnDevice() && card.getModifiedSinceSynch());
		assertEquals(TCUser.getShared(cx).getDefaultTrainingModes(), card.getTrainingModeSet());
		// A limit of 5 minus the 2 cards imported leaves 3, which the limit toast also shows.
		assertEquals(3, TCUser.getShared(cx).getVerifiedCardLimitApplicableNow().numberOfCards);
		assertEquals("3", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastLimitText)).getText().toString());
		// One log line per import: the list id, then the ids added.
		assertEquals("+\t3\t101,102\n", groupLog());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the store's change notice, carrying the sorted ids affected.
		Intent broadcast = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.quanetia.trainchinese.broadcasts.CardStore", broadcast.getAction());
		assertArrayEquals(new int[] { 101, 102 }, broadcast.getIntArrayExtra("affected-sorted-ids"));
	}

	@Test
	public void freeCardLimitStopsTheImportAndNeedsAnAccount() throws Exception {
		// A new reply with a limit of 1: 101 goes in, 102 is stopped, and the limit flag is true.
		sync(1, 0);
		importWords(list(3), 101, 102);
		// Declining the subscription offer brings a reminder dialog, which the neutral button
		// closes.
		click(AlertDialog.BUTTON_NEGATIVE);    // no subscription
		click(AlertDialog.BUTTON_NEUTRAL);     // the reminder
		assertArrayEquals(new int[] { 101 }, (int[]) results.get(0));
		assertEquals(true, results.get(1));
		assertEquals(1, store.getCardCount());

		// With the user reset, the next import aborts. Its reason lands at index 2, after the
		// first import's two entries.
		TCUser.getShared(cx).resetForUserChange();
		importWords(list(3), 103);
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(TCContentBridge.AddedCardsListener.REASON_NO_USER, results.get(2));
		assertNull(store.getContentWithID(103));
	}

	@Test
	public void aFullListTakesNoMoreCards() throws Exception {
		// 99 of the list's 100 cards are already taken, so adding two is refused and nothing is
		// added; the reason is the only entry, at index 0.
		sync(5, 99);    // the server's list already holds 99 of 100 cards
		importWords(list(3), 101, 102);
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(TCContentBridge.AddedCardsListener.REASON_LIST_LIMIT, results.get(0));
		assertEquals(0, store.getCardCount());
	}

	@Test
	public void foldersAndListsAreMadeRenamedMovedAndDeleted() throws Exception {
		TCContentGroup root = store.getRoot();
		TCContentGroup folder = newGroup("Еда", 0, root);
		TCContentGroup fruit = newGroup("Фрукты", 1, folder);
		assertEquals(Arrays.asList(folder, fruit), Arrays.asList(list(4), list(5)));
		assertEquals(folder, store.getParentOfGroup(fruit));
		// A second list with the same name in the same folder gets " 2" appended.
		assertEquals("Фрукты 2", newGroup("Фрукты", 1, folder).getName());

		assertTrue(store.renameGroup(cx, fruit, "Овощи"));
		// the move picker hands both groups back as extras
		Bundle extras = new Bundle();
		extras.putString("picker-group", TCBundle.contentGroupAsExtra(fruit));
		extras.putString("group", TCBundle.contentGroupAsExtra(root));
		store.assignGroupToParent(cx, TCBundle.getContentGroup(extras, "picker-group"), TCBundle.getContentGroup(extras, "group"), true, true);
		assertEquals(root, store.getParentOfGroup(list(5)));
		assertEquals("Овощи", list(5).getName());

		TCContentBridge.removeGroup(cx, list(5), true, new TCContentBridge.RemovedGroupListener() {
			public void onRemovedGroup(TCCardStore cstore, TCContentGroup parent) {
				results.add(parent);
			}
			public void onAborted(int reason) {
				results.add(reason);
			}
		});
		idle();
		// removeGroup asks for confirmation, and the listener runs only after the positive button.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(root, results.get(0));
		assertNull(list(5));
		assertEquals(5, TCUser.getShared(cx).getMaximumGroupIDSinceSynch());
		// Each G line is an id, its parent, the behaviour and the name, written for every create,
		// rename and move. Group 5 appears as created under 4, renamed under 4, and moved under 1,
		// then D records its deletion.
		assertEquals("G\t4\t1\t0\tЕда\nG\t5\t4\t1\tФрукты\nG\t6\t4\t1\tФрукты 2\nG\t5\t4\t1\tОвощи\nG\t5\t1\t1\tОвощи\nD\t5\n", groupLog());
	}

	@Test
	public void aCardIsAssignedToOtherListsAndDeletedWithNone() throws Exception {
		TCContentGroup greetings = newGroup("Приветствия", 1, store.getRoot());
		importWords(list(3), 101);
		// The assignment takes the card out of list 3. Its flag is at index 2, after the import's
		// two entries.
		assign(Arrays.asList(greetings, list(DEFAULT_LIST)), 101);
		assertEquals(false, results.get(2));
		assertEquals(Arrays.asList(list(DEFAULT_LIST), greetings), store.getGroupsContainingContent(cx, store.getContentWithID(101), true));
		assertEquals(0, list(3).getSummaryCount());

		// With no lists the card is only marked for deletion: it can still be fetched, but it no
		// longer counts.
		assign(null, 101);
		assertEquals(Collections.emptyList(), store.getGroupsContainingContent(cx, store.getContentWithID(101), true));
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_DELETE, store.getContentWithID(101).getStatus());
		assertEquals(0, store.getCardCount());
		// put in a list again, it is kept
		assign(Arrays.asList(greetings), 101);
		assertEquals(TCCard.STATUS_NORMAL, store.getContentWithID(101).getStatus());
	}

	@Test
	public void countsCardsByStatusAsTheHomeScreenShows() throws Exception {
		importWords(list(3), 101, 102, 103);
		TCCard slept = store.getContentWithID(102), awake = store.getContentWithID(103);
		// 102 asks to sleep for 2 days but was last tested 3 days ago, which is the one card due
		// to wake.
		slept.setStatus(TCCard.STATUS_PHONE_REQUESTS_SLEEP);
		slept.setSleepingDays(2);
		slept.setLastTestedDate(new Date(System.currentTimeMillis() - 3 * 86400000L));
		store.updateCard(cx, slept, true);
		awake.setStatus(TCCard.STATUS_SLEEPING);
		awake.setSleepingDays(5);
		store.updateCard(cx, awake, true);

		assertEquals(3, store.getCardCount());
		assertEquals(1, store.getCardCountWithEitherStatus(0, 1));
		assertEquals(2, store.getCardCountWithEitherStatus(16, 6));
		assertEquals(1, store.getCardCountDueToWake());
		// List 3 holds all three cards, so its count and the root's count agree.
		assertEquals(1, store.getCardCountWithEitherStatusInList(cx, (byte) 0, (byte) 1, list(3)));
		assertEquals(1, store.getCardCountWithEitherStatusInList(cx, (byte) 0, (byte) 1, store.getRoot()));
	}

	@Test
	public void aDeletedListsCardsGoUnlessInAnotherList() throws Exception {
		TCContentGroup other = newGroup("Другой", 1, store.getRoot());
		importWords(list(3), 101, 102);
		importWords(other, 102);
		// 101 is only in list 3, so it is marked for deletion. 102 is also in the other list, so
		// it stays normal there.
		assertTrue(store.deleteGroup(cx, list(3)));

		assertEquals(TCCard.STATUS_PHONE_REQUESTS_DELETE, store.getContentWithID(101).getStatus());
		assertEquals(TCCard.STATUS_NORMAL, store.getContentWithID(102).getStatus());
		assertArrayEquals(new int[] { 102 }, idsIn(other));
		assertEquals(Collections.singletonList(other), store.getGroupsContainingContent(cx, store.getContentWithID(102), true));
	}

	@Test
	public void theStoreIsReadBackAfterARestart() throws Exception {
		TCContentGroup folder = newGroup("Еда", 0, store.getRoot());
		TCContentGroup fruit = newGroup("Фрукты", 1, folder);
		importWords(fruit, 103, 101);
		store.logGroupTrace(cx, "UNTRAINABLE 101\n{}");
		// Dropping the shared store makes the next getShared rebuild it from its files.
		forget(TCCardStore.class, "sharedCardStore");

		store = TCCardStore.getShared(cx);
		assertEquals(folder, store.getParentOfGroup(list(5)));
		assertEquals("Фрукты", list(5).getName());
		assertEquals(2, list(5).getSummaryCount());
		assertArrayEquals(new int[] { 103, 101 }, idsIn(list(5)));
		// The root's children are the default list, list 3 and the folder.
		assertEquals(3, store.getChildrenOfGroup(store.getRoot(), false).size());
		assertEquals("до свидания", store.getContentWithID(103).getTranslation());
		assertFalse(store.isGroupLogMissingOrEmpty(cx));
		// After clearing, only the trace line is left in the log.
		store.clearGroupLog(cx, 3);
		assertEquals("#\tUNTRAINABLE 101 {}\n", groupLog());
	}
}
