/*
 * Drives TCCardTrainingUtils through a card's training life, using cards built the way the sync
 * writes them. It covers rights and wrongs per training mode, passes under different learning
 * conditions, the sleep a card requests once every mode is passed, and the finish on its last
 * pass. Each test takes the TCUser from getShared for the Robolectric application and clears it
 * afterwards, so the user's defaults are the same in every test. Those defaults are the first
 * sleeping days, the learning condition and the default modes. Mode sets are built with
 * setWithModes and read back with modesInSet, and conditions are passed as plain ints such as 1, 2
 * and 4.
 */
package com.quanetia.trainchinese.shared.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCCardTrainingUtilsTest {

	/**
	 * Built anew for each test, since JUnit makes a fresh instance per test; the tests read it
	 * only for its defaults.
	 */
	private final TCUser user = TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(RuntimeEnvironment.getApplication()));

	@After
	public void dropUser() {
		// Clearing after every test keeps one test's user state out of the next, because every
		// test gets its user from getShared.
		user.cleanup();
	}

	/** A card as the sync writes it: status, mode set, sleeping days, and zeroed passes of translation and recognition. */
	private static TCCard syncedCard(TCCard card, int status, int modeSet, int sleepingDays) {
		// Keys are the sync's field names, with every value as a string.
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("ST", "" + status);
		fields.put("tmd", "" + modeSet);
		fields.put("stm", "" + sleepingDays);
		// Zeroing all six counters means a card that is resynced partway through a test starts
		// again with no rights or wrongs in any mode.
		for (String counter : new String[] {"nTR", "nTW", "tTR", "nAR", "nAW", "tAR"}) {
			fields.put(counter, "0");
		}
		// The same card is filled in and returned, so a card can be resynced in place.
		card.applySynchFieldsFromHashMapWithMainValue(fields, "7");
		return card;
	}

	@Test
	public void rightAnswersPassEachModeThenTheCardSleepsAndOnItsLastPassIsLearned() {
		// At condition 2 each mode needs two rights to pass, as the asserts that follow show.
		int normal = 2;
		TCCard card = syncedCard(new TCCard(), 0, TCCardTrainingUtils.setWithModes(0, 3), user.getFirstSleepingDays());

		assertEquals(0, TCCardTrainingUtils.nextActiveTrainingMode(card, 0, normal));
		assertEquals(2, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, 0, normal));
		TCCardTrainingUtils.addToCardRight(card, 0, 1, normal);
		assertEquals(1, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, 0, normal));
		// 0.25 is one right out of the four that two modes need at condition 2.
		assertEquals(0.25f, TCCardTrainingUtils.progressTowardsPassesInAllModes(card, normal), 0.001f);
		TCCardTrainingUtils.addToCardRight(card, 0, 1, normal);

		// modesPassedByCard takes no condition; the unpassed list is judged at the condition
		// given.
		assertArrayEquals(new int[] {0}, TCCardTrainingUtils.modesPassedByCard(card));
		assertArrayEquals(new int[] {3}, TCCardTrainingUtils.modesUnpassedByCard(card, normal));
		// With mode 0 passed, the next active mode after 0 is 3, the only other mode in the set.
		assertEquals(3, TCCardTrainingUtils.nextActiveTrainingMode(card, 0, normal));
		assertEquals(TCCard.STATUS_NORMAL, card.getStatus());

		// A long tap on Know grants what the mode still needs
		TCCardTrainingUtils.addToCardRight(card, 3, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, 3, normal), normal);
		// Passing the last unpassed mode makes the card ask to sleep for the user's first sleeping
		// days, which are 5 with the defaults.
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, card.getStatus());
		assertEquals(5, card.getSleepingDays());
		// -1 means no mode is left to train.
		assertEquals(-1, TCCardTrainingUtils.nextActiveTrainingMode(card, 0, normal));
		assertEquals(1f, TCCardTrainingUtils.progressTowardsPassesInAllModes(card, normal), 0.001f);
		// A card that requests sleep is not trainable until the sync gives it a new status.
		assertFalse(TCCardTrainingUtils.isCardTrainable(card));

		// Woken by the sync with no sleeping days left: its next pass is its last
		syncedCard(card, 1, TCCardTrainingUtils.setWithModes(0, 3), 0);
		assertTrue(TCCardTrainingUtils.isCardTrainable(card));
		TCCardTrainingUtils.addToCardRight(card, 0, 2, normal);
		TCCardTrainingUtils.addToCardRight(card, 3, 2, normal);
		// With no sleeping days left, passing both modes asks to finish instead of to sleep.
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_FINISH, card.getStatus());
		assertTrue(TCCardTrainingUtils.isCardFinished(card.getStatus()));
	}

	@Test
	public void aWrongAnswerCostsOneMoreRight() {
		// This is the user's default condition; with it, a single wrong leaves two rights still
		// needed.
		int relaxed = user.getLearningCondition();
		TCCard card = syncedCard(new TCCard(), 0, TCCardTrainingUtils.setWithModes(3), 3);

		TCCardTrainingUtils.addToCardWrong(card, 3, 1);
		// Wrongs in mode 3 are kept in the recognition counter.
		assertEquals(1, card.getNumRecognitionWrong());
		assertEquals(2, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, 3, relaxed));
		// Progress stays at 0 after a wrong; it does not go below it.
		assertEquals(0f, TCCardTrainingUtils.progressTowardsPassesInAllModes(card, relaxed), 0.001f);

		TCCardTrainingUtils.addToCardRight(card, 3, 1, relaxed);
		// One right after the wrong is not yet a pass.
		assertEquals(TCCard.STATUS_NORMAL, card.getStatus());
		TCCardTrainingUtils.addToCardRight(card, 3, 1, relaxed);
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, card.getStatus());
	}

	@Test
	public void aStricterConditionNeedsMoreRightsAndARelaxedOneLetsTheCardSleep() {
		int relaxed = 1, normal = 2, strict = 4;
		TCCard card = syncedCard(new TCCard(), 0, TCCardTrainingUtils.setWithModes(0, 3), 3);

		// The condition given with each right decides whether that call passes the mode: one right
		// passes mode 0 at condition 1, while two rights leave mode 3 short at condition 4.
		TCCardTrainingUtils.addToCardRight(card, 0, 1, relaxed);
		TCCardTrainingUtils.addToCardRight(card, 3, 2, strict);

		// The translation pass is kept under a stricter condition; recognition needs 4 rights there
		assertArrayEquals(new int[] {3}, TCCardTrainingUtils.modesUnpassedByCard(card, strict));
		assertEquals(2, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, 3, strict));
		// 0.75 counts the kept pass as a full four rights plus mode 3's two: six of eight.
		assertEquals(0.75f, TCCardTrainingUtils.progressTowardsPassesInAllModes(card, strict), 0.001f);

		// Under a laxer condition nothing is left to train, so the settings let the card sleep
		assertEquals(-1, TCCardTrainingUtils.nextActiveTrainingMode(card, 0, normal));
		TCCardTrainingUtils.cardLearned(card, false);
		// With false, cardLearned leaves the card requesting sleep.
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, card.getStatus());

		// Unlearning a card left with no modes starts it again with the user's default modes
		card.setTrainingModeSet((byte) 0);
		TCCardTrainingUtils.cardUnlearnedWithTrainingModesIfNone(card, user.getDefaultTrainingModes(), user.getFirstSleepingDays());
		assertEquals(TCCard.STATUS_NORMAL, card.getStatus());
		// The empty set is replaced by the default modes, which for a fresh user are all modes.
		assertEquals(TCCardTrainingUtils.setWithAllModes(), card.getTrainingModeSet());
		// Unlearning also zeroes the rights, so mode 3 again needs two at condition 2.
		assertEquals(2, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, 3, normal));
		// Sleeping days go back to the first sleeping days, 5.
		assertEquals(5, card.getSleepingDays());
		// The unlearn is counted for the next sync.
		assertEquals(1, card.getCardUnlearnedSinceSynch());
	}

	@Test
	public void modeSetsAndTheNextActiveMode() {
		// Passing true adds mode 8 to the list; a set with all bits on, byte -1, still lists only
		// 0 to 5 when false is passed.
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 8}, TCCardTrainingUtils.modesInSet(TCCardTrainingUtils.setWithAllModes(), true));
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, TCCardTrainingUtils.modesInSet((byte) -1, false));
		// Random makes an empty set, so the start-mode dialog selects it as 256
		assertEquals(0, TCCardTrainingUtils.setWithModes(8));
		// The selection 256 marks only the third option, mode 8.
		assertArrayEquals(new boolean[] {false, false, true}, TCCardTrainingUtils.selectionsInSet(new int[] {0, 3, 8}, 256));
		// Mode 8 counts as being in the set that holds only mode 2.
		assertTrue(TCCardTrainingUtils.isModeInSet(8, TCCardTrainingUtils.setWithModes(2)));
		// Simplified readers are offered the simplified reading and dictation, both forms all modes
		assertArrayEquals(new int[] {0, 2, 3, 4}, TCCardTrainingUtils.modesInSet(TCCardTrainingUtils.setWithModesInSetAndAllApplicableToChineseForm(TCCardTrainingUtils.setWithModes(0), 10), false));
		// Form 21 applied to an empty set yields every mode.
		assertEquals(TCCardTrainingUtils.setWithAllModes(), TCCardTrainingUtils.setWithModesInSetAndAllApplicableToChineseForm((byte) 0, 21));

		TCCard card = syncedCard(new TCCard(), 0, TCCardTrainingUtils.setWithModes(1, 4, 5), 3);
		// This dictation pass leaves mode 4 passed, since the random pick below only ever returns
		// 1 or 5.
		card.setNumSimplifiedDictationPasses(1);
		assertEquals(5, TCCardTrainingUtils.nextActiveTrainingMode(card, 4, 2));
		// A start of -1 gives the first unpassed mode, 1.
		assertEquals(1, TCCardTrainingUtils.nextActiveTrainingMode(card, -1, 2));
		// Asking for the mode after 8 picks a random unpassed mode.
		int random = TCCardTrainingUtils.nextActiveTrainingMode(card, 8, 2);
		assertTrue(random == 1 || random == 5);
		card.setTrainingModeSet((byte) 0);
		// With an empty set there is nothing to train.
		assertEquals(-1, TCCardTrainingUtils.nextActiveTrainingMode(card, -1, 2));
	}

	@Test
	public void sleepingDayChoices() {
		// The first sleep doubles with each earlier pass
		assertEquals(5, TCCardTrainingUtils.getRecommendedSleepingDays(0, user.getFirstSleepingDays()));
		// 5 doubled once for each of two earlier passes gives 20.
		assertEquals(20, TCCardTrainingUtils.getRecommendedSleepingDays(2, 5));

		// The recommended 20 is placed among the fixed choices; a recommendation of 45 widens the
		// list up to 90.
		assertArrayEquals(new int[] {0, 1, 2, 3, 5, 7, 10, 14, 20, 21, 30}, TCCardTrainingUtils.getSleepingDayAlternatives(20, false));
		assertArrayEquals(new int[] {0, 1, 2, 3, 5, 7, 10, 14, 21, 30, 45, 60, 90}, TCCardTrainingUtils.getSleepingDayAlternatives(45, false));
		// A sleep of 20 days makes the next round need 10.
		assertEquals(10, TCCardTrainingUtils.getSleepingDaysRequiredForNextRound(20));

		// A last pass offers sleeps up to 30 days; the sleep screen makes the top one finish the card
		int[] lastPass = TCCardTrainingUtils.getSleepingDayAlternatives(80, true);
		assertEquals(30, lastPass[lastPass.length - 1]);
		// STATUS_KEEPING counts as finished, while a request to sleep does not.
		assertTrue(TCCardTrainingUtils.isCardFinished(TCCard.STATUS_KEEPING));
		assertFalse(TCCardTrainingUtils.isCardFinished(TCCard.STATUS_PHONE_REQUESTS_SLEEP));
	}
}
