/*
 * Holds the stateless rules that take a card through training: which modes apply, how a grade
 * changes the card's counters and status, and how long the card then sleeps. Mode numbers pick
 * among the six per-mode counter groups on TCCard through the private switch helpers, so every
 * counter read or write goes through one mapping. Grading calls addToCardRight or addToCardWrong,
 * which update the counters and, once nothing in the card's set is unpassed, call cardLearned to
 * set the status the phone requests. The sleep screen calls getRecommendedSleepingDays, passes the
 * result to getSleepingDayAlternatives, and compares the chosen sleep with
 * getSleepingDaysRequiredForNextRound.
 */
package com.quanetia.trainchinese.shared.utils;

import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;

import java.util.Arrays;
import java.util.Random;

/**
 * The training rules. Modes: 0 translation, 1 reading (traditional), 2 reading (simplified), 3 recognition,
 * 4 dictation (simplified), 5 dictation (traditional); 8 is random, a start mode that picks any unpassed mode.
 * A mode set is a bitmask of 1 << mode; only a selection shows random, as 256.
 *
 * A card's counters describe its current learning cycle. A mode is passed once its passes counter is set, or
 * while its right answers outnumber its wrong ones by the learning condition (1 relaxed, 2 normal, 4 strict).
 * When every mode of its set is passed, the card asks to sleep for its sleeping days (status 16), or, with no
 * sleeping days left, to finish (status 18).
 */
public class TCCardTrainingUtils {
	/**
	 * Lies outside isModeValid's range of 0 to 5, so setWithModes skips it, while isModeInSet and
	 * nextActiveTrainingMode treat it as a special case.
	 */
	public static final int MODE_RANDOM = 8;
	/**
	 * Bits 0 to 5 of a set are the only mode bits the helpers read. A new mode would need this
	 * count and every per-mode switch below to grow together.
	 */
	private static final int NUMBER_OF_MODES = 6;

	/**
	 * Indexed by mode number. The two "?" entries fill indexes 6 and 7 so that index 8 lines up
	 * with random.
	 */
	public static final String[] DEBUG_TRAINING_MODE_NAMES = {"Translation", "Reading (traditional)", "Reading (simplified)",
			"Recognition", "Dictation (simplified)", "Dictation (traditional)", "?", "?", "Random"};

	/** The sleeps the sleep screen offers, in days; 0 sleeps until the next update. */
	private static final int[] SLEEPING_DAY_STEPS = {0, 1, 2, 3, 5, 7, 10, 14, 21, 30, 45, 60, 90, 120, 180, 365};
	/** On a last pass the offered sleeps end here; the sleep screen adds one day more for finishing. */
	private static final int LAST_PASS_LONGEST_SLEEP = 30;

	/**
	 * One generator shared by all callers, used only to pick a random unpassed mode.
	 */
	private static final Random random = new Random();

	// ---------------------------------------------------------------------------------------------
	// Modes
	// ---------------------------------------------------------------------------------------------

	public static boolean isModeValid(int mode) {
		// Random (8) fails this test, which is how the set helpers keep it out of a bitmask's low
		// six bits.
		return (mode >= 0) && (mode < NUMBER_OF_MODES);
	}

	public static boolean isModeDictation(int mode) {
		return (mode == 4) || (mode == 5);
	}

	/**
	 * Recognition asks by ear; the dictations may too, as the word is heard before its pinyin is shown.
	 */
	public static boolean modeRequiresAudio(int mode) {
		return (mode == 3) || isModeDictation(mode);
	}

	/**
	 * The traditional modes ask for traditional characters and the simplified ones for simplified; the others
	 * follow the user's primary Chinese form.
	 */
	public static boolean modeOrChineseFormRequireTraditionalChinese(int mode, int chineseForm) {
		if ((mode == 1) || (mode == 5)) {
			return true;
		}

		if ((mode == 2) || (mode == 4)) {
			return false;
		}

		// Reached by translation, recognition, random and any other value. Only the primary form
		// counts here, not the secondary one.
		return TCAbstractContent.getPrimaryChineseType(chineseForm) == TCAbstractContent.CHINESE_FORM_TRADITIONAL;
	}

	/**
	 * The part of a content that a multiple-choice answer shows: the Chinese for translation and the dictations,
	 * the romanisation for reading, the translation for recognition.
	 */
	public static String getMultiChoiceAnswerPartInTrainingMode(TCAbstractContent content, int mode, int romanisationType) {
		switch (mode) {
			case 1:
			case 2:
				return content.getRomanisationOfType(romanisationType);
			case 3:
				return content.getTranslationDelinked();
			case 5:
				return content.getChineseTraditional();
			// Modes 0 and 4 fall to this branch, and so do random and any unknown value, all
			// showing simplified Chinese.
			default:
				return content.getChineseSimplified();
		}
	}

	public static boolean contentPartsMatchInMultiChoiceTrainingMode(TCAbstractContent content1, TCAbstractContent content2, int mode) {
		// Both sides use numeric pinyin whatever the user's romanisation setting, so two readings
		// are compared in the same spelling. A null part on the first content never matches, and
		// case is ignored.
		String part = getMultiChoiceAnswerPartInTrainingMode(content1, mode, TCAbstractContent.ROMANISATION_TYPE_PINYIN_NUMERIC);

		return (part != null) && part.equalsIgnoreCase(getMultiChoiceAnswerPartInTrainingMode(content2, mode, TCAbstractContent.ROMANISATION_TYPE_PINYIN_NUMERIC));
	}

	// ---------------------------------------------------------------------------------------------
	// Mode sets
	// ---------------------------------------------------------------------------------------------

	/**
	 * Modes that are not valid, such as random, add nothing.
	 */
	public static int setWithModes(int... modes) {
		// Starts empty, so no arguments, or only invalid ones, give 0. Example: setWithModes(0, 3,
		// 8) gives 1 + 8 = 9.
		int set = 0;

		for (int mode : modes) {
			if (isModeValid(mode)) {
				set = setByAddingMode(set, mode);
			}
		}

		return set;
	}

	public static int setWithAllModes() {
		// Gives 63, with bits 0 to 5 all set.
		return setWithModes(0, 1, 2, 3, 4, 5);
	}

	public static int setByAddingMode(int set, int mode) {
		// Takes any mode unchecked: 8 would set bit 256, the selection bit for random. Adding a
		// mode that is already present leaves the set unchanged.
		return set | (1 << mode);
	}

	/**
	 * Random counts as in every set, since it picks among the set's modes.
	 */
	public static boolean isModeInSet(int mode, int set) {
		// Random passes even for an empty set. Other modes outside 0 to 5 never pass, whatever
		// bits the set carries.
		return (mode == MODE_RANDOM) || (isModeValid(mode) && ((set & (1 << mode)) != 0));
	}

	/**
	 * The valid modes of the set in ascending order, then random if asked for.
	 */
	public static int[] modesInSet(int set, boolean includeRandom) {
		// Has one slot more than the modes so random fits after all six. It is trimmed to the used
		// count on return.
		int[] modes = new int[NUMBER_OF_MODES + 1];
		int count = 0;

		// Bits above 5 are never read, so a selection's random bit 256 never turns into a mode
		// here.
		for (int mode = 0; mode < NUMBER_OF_MODES; mode++) {
			if ((set & (1 << mode)) != 0) {
				modes[count++] = mode;
			}
		}

		if (includeRandom) {
			modes[count++] = MODE_RANDOM;
		}

		return Arrays.copyOf(modes, count);
	}

	public static int[] modesInSet(byte set, boolean includeRandom) {
		// Masking with 0xFF reads the byte as 0 to 255, so a stored set with bit 7 set does not
		// sign-extend into a negative int.
		return modesInSet(set & 0xFF, includeRandom);
	}

	/**
	 * Whether each of the modes has its bit in the set (bit 8, 256, for random).
	 */
	public static boolean[] selectionsInSet(int[] modes, int set) {
		boolean[] selections = new boolean[modes.length];

		for (int i = 0; i < modes.length; i++) {
			// Example: modes {0, 3, 8} with set 256 + 1 give {true, false, true}.
			selections[i] = (set & (1 << modes[i])) != 0;
		}

		return selections;
	}

	public static boolean[] selectionsInSet(int[] modes, byte set) {
		// Without the mask, a byte with bit 7 set would sign-extend and set bit 8 too, showing
		// random as selected. With it, a byte set never selects random.
		return selectionsInSet(modes, set & 0xFF);
	}

	/**
	 * Adds to the set translation, recognition, and the reading and dictation of each Chinese form the user
	 * reads.
	 */
	public static int setWithModesInSetAndAllApplicableToChineseForm(int set, int chineseForm) {
		// Translation and recognition need no particular form, so they are added whatever
		// chineseForm holds. Bits already in the set are kept and never cleared.
		set |= setWithModes(0, 3);

		// Primary and secondary forms are treated alike, and a form that is neither simplified nor
		// traditional adds nothing. Example: primary simplified with no secondary adds 1 + 8 + 4 +
		// 16 = 29.
		for (int form : new int[] {TCAbstractContent.getPrimaryChineseType(chineseForm), TCAbstractContent.getSecondaryChineseType(chineseForm)}) {
			if (form == TCAbstractContent.CHINESE_FORM_SIMPLIFIED) {
				set |= setWithModes(2, 4);
			} else if (form == TCAbstractContent.CHINESE_FORM_TRADITIONAL) {
				set |= setWithModes(1, 5);
			}
		}

		return set;
	}

	public static int setWithModesInSetAndAllApplicableToChineseForm(byte set, int chineseForm) {
		// The 0xFF mask keeps a byte with bit 7 set from turning into a negative int.
		return setWithModesInSetAndAllApplicableToChineseForm(set & 0xFF, chineseForm);
	}

	// ---------------------------------------------------------------------------------------------
	// Card progress
	// ---------------------------------------------------------------------------------------------

	private static int rightInMode(TCCard card, int mode) {
		// Random and any value outside 0 to 5 read as 0. Such a mode therefore counts as unpassed
		// for any positive condition.
		switch (mode) {
			case 0: return card.getNumTranslationRight();
			case 1: return card.getNumTraditionalReadingRight();
			case 2: return card.getNumSimplifiedReadingRight();
			case 3: return card.getNumRecognitionRight();
			case 4: return card.getNumSimplifiedDictationRight();
			case 5: return card.getNumTraditionalDictationRight();
			default: return 0;
		}
	}

	/**
	 * Uses the same mode-to-counter mapping as rightInMode and passesInMode. All three must change
	 * together.
	 */
	private static int wrongInMode(TCCard card, int mode) {
		switch (mode) {
			case 0: return card.getNumTranslationWrong();
			case 1: return card.getNumTraditionalReadingWrong();
			case 2: return card.getNumSimplifiedReadingWrong();
			case 3: return card.getNumRecognitionWrong();
			case 4: return card.getNumSimplifiedDictationWrong();
			case 5: return card.getNumTraditionalDictationWrong();
			default: return 0;
		}
	}

	/**
	 * A nonzero value here makes the mode count as passed, whatever its rights and wrongs are now.
	 */
	private static int passesInMode(TCCard card, int mode) {
		switch (mode) {
			case 0: return card.getNumTranslationPasses();
			case 1: return card.getNumTraditionalReadingPasses();
			case 2: return card.getNumSimplifiedReadingPasses();
			case 3: return card.getNumRecognitionPasses();
			case 4: return card.getNumSimplifiedDictationPasses();
			case 5: return card.getNumTraditionalDictationPasses();
			default: return 0;
		}
	}

	/**
	 * Modes outside 0 to 5 are ignored, so recording a pass for random changes nothing.
	 */
	private static void setPassesInMode(TCCard card, int mode, int passes) {
		switch (mode) {
			case 0: card.setNumTranslationPasses(passes); break;
			case 1: card.setNumTraditionalReadingPasses(passes); break;
			case 2: card.setNumSimplifiedReadingPasses(passes); break;
			case 3: card.setNumRecognitionPasses(passes); break;
			case 4: card.setNumSimplifiedDictationPasses(passes); break;
			case 5: card.setNumTraditionalDictationPasses(passes); break;
		}
	}

	private static boolean isModePassedByCard(TCCard card, int mode, int condition) {
		// Example with condition 2: 5 right and 3 wrong give a margin of 2, a pass. 5 right and 4
		// wrong give 1, still unpassed unless a pass was recorded earlier.
		return (passesInMode(card, mode) > 0) || (rightInMode(card, mode) - wrongInMode(card, mode) >= condition);
	}

	public static int requiredMoreRightForPassInMode(TCCard card, int mode, int condition) {
		// The shortfall includes every wrong above the rights. With condition 2, 0 right and 3
		// wrong need 5 more rights.
		return isModePassedByCard(card, mode, condition) ? 0 : condition - (rightInMode(card, mode) - wrongInMode(card, mode));
	}

	/**
	 * The modes whose pass is recorded, whether or not they are still in the card's set.
	 */
	public static int[] modesPassedByCard(TCCard card) {
		int set = 0;

		for (int mode = 0; mode < NUMBER_OF_MODES; mode++) {
			// Looks at all six modes, not only the card's set, and ignores rights and wrongs.
			if (passesInMode(card, mode) > 0) {
				set = setByAddingMode(set, mode);
			}
		}

		return modesInSet(set, false);
	}

	public static int[] modesUnpassedByCard(TCCard card, int condition) {
		int set = 0;

		// Only modes of the card's current set are checked, each judged by its recorded pass and
		// its right-minus-wrong margin. An empty set gives an empty result.
		for (int mode : modesInSet(card.getTrainingModeSet(), false)) {
			if (!isModePassedByCard(card, mode, condition)) {
				set = setByAddingMode(set, mode);
			}
		}

		return modesInSet(set, false);
	}

	/**
	 * From 0 to 1: each mode of the set counts in full once passed, and otherwise by the share of the
	 * condition its rights less its wrongs make up.
	 */
	public static float progressTowardsPassesInAllModes(TCCard card, int condition) {
		int[] modes = modesInSet(card.getTrainingModeSet(), false);
		float progress = 0;

		// An empty set reports no progress rather than dividing by zero.
		if (modes.length == 0) {
			return 0;
		}

		for (int mode : modes) {
			// A negative margin counts as 0, never less. Example with condition 2 and set {0, 3}:
			// passed mode 0 gives 1, and mode 3 with 1 right and 0 wrong gives 0.5, so the result
			// is 1.5 / 2 = 0.75.
			progress += isModePassedByCard(card, mode, condition) ? 1 : Math.max(0, rightInMode(card, mode) - wrongInMode(card, mode)) / (float) condition;
		}

		return progress / modes.length;
	}

	/**
	 * The first unpassed mode of the card's set at or after the start mode, going round to the first; a random
	 * unpassed one for start mode 8; -1 when every mode is passed.
	 */
	public static int nextActiveTrainingMode(TCCard card, int startMode, int condition) {
		// Unpassed modes come back in ascending order, which the wrap-around search below relies
		// on.
		int[] modes = modesUnpassedByCard(card, condition);

		if (modes.length == 0) {
			return -1;
		}

		if (startMode == MODE_RANDOM) {
			return modes[random.nextInt(modes.length)];
		}

		// Example: unpassed {1, 3} with start 2 returns 3. Start 4 finds none at or above it and
		// wraps round to 1.
		for (int mode : modes) {
			if (mode >= startMode) {
				return mode;
			}
		}

		return modes[0];
	}

	public static boolean isCardTrainable(TCCard card) {
		// A null card counts as untrainable rather than throwing. Only the normal and just-woke-up
		// statuses are accepted.
		return (card != null) && ((card.getStatus() == TCCard.STATUS_NORMAL) || (card.getStatus() == TCCard.STATUS_JUST_WOKE_UP));
	}

	// ---------------------------------------------------------------------------------------------
	// Grading
	// ---------------------------------------------------------------------------------------------

	/**
	 * Counts the rights, records the mode's pass once the condition is met, and ends the cycle once all the
	 * card's modes are passed.
	 */
	public static void addToCardRight(TCCard card, int mode, int points, int condition) {
		// One answer may add more than one point. An invalid mode counts nothing, but the checks
		// below still run.
		switch (mode) {
			case 0: card.incNumTranslationRight(points); break;
			case 1: card.incNumTraditionalReadingRight(points); break;
			case 2: card.incNumSimplifiedReadingRight(points); break;
			case 3: card.incNumRecognitionRight(points); break;
			case 4: card.incNumSimplifiedDictationRight(points); break;
			case 5: card.incNumTraditionalDictationRight(points); break;
		}

		// The passes counter is set only while it is still 0, so a count already above 1 is never
		// lowered back to 1.
		if ((passesInMode(card, mode) == 0) && isModePassedByCard(card, mode, condition)) {
			setPassesInMode(card, mode, 1);
		}

		// Runs after the pass is recorded, so the answer that completes the last mode ends the
		// cycle at once. A card whose set is empty has no unpassed modes, so any right answer ends
		// its cycle.
		if (modesUnpassedByCard(card, condition).length == 0) {
			cardLearned(card, false);
		}
	}

	/**
	 * Each wrong point needs one more right for the mode to pass.
	 */
	public static void addToCardWrong(TCCard card, int mode, int points) {
		// No pass is cleared here. A mode whose pass is recorded stays passed however many wrongs
		// follow.
		switch (mode) {
			case 0: card.incNumTranslationWrong(points); break;
			case 1: card.incNumTraditionalReadingWrong(points); break;
			case 2: card.incNumSimplifiedReadingWrong(points); break;
			case 3: card.incNumRecognitionWrong(points); break;
			case 4: card.incNumSimplifiedDictationWrong(points); break;
			case 5: card.incNumTraditionalDictationWrong(points); break;
		}
	}

	/**
	 * Ends the card's cycle: it asks to sleep for its sleeping days, or to finish when it has none left or
	 * when learned for good.
	 */
	public static void cardLearned(TCCard card, boolean forGood) {
		// A card with 0 sleeping days left finishes instead of sleeping, just as a card learned
		// for good does.
		card.setStatus((forGood || card.getSleepingDays() == 0) ? TCCard.STATUS_PHONE_REQUESTS_FINISH : TCCard.STATUS_PHONE_REQUESTS_SLEEP);
	}

	/**
	 * Starts the card again as a new one, with the given modes if it has none.
	 */
	public static void cardUnlearnedWithTrainingModesIfNone(TCCard card, byte trainingModes, int firstSleepingDays) {
		card.resetLearningStatistics();

		// The card's own set wins when it holds any of modes 0 to 5. trainingModes is used only
		// when the card's set is empty.
		if (modesInSet(card.getTrainingModeSet(), false).length == 0) {
			card.setTrainingModeSet(trainingModes);
		}

		// firstSleepingDays becomes the sleep asked for when this new cycle ends, and the normal
		// status makes the card trainable again.
		card.setSleepingDays(firstSleepingDays);
		card.setStatus(TCCard.STATUS_NORMAL);
		// Counts each unlearning since the last synch, so several in a row add up.
		card.setCardUnlearnedSinceSynch(card.getCardUnlearnedSinceSynch() + 1);
	}

	// ---------------------------------------------------------------------------------------------
	// Sleeping
	// ---------------------------------------------------------------------------------------------

	/**
	 * Learned, whether or not the server has confirmed it yet.
	 */
	public static boolean isCardFinished(byte status) {
		return (status == TCCard.STATUS_PHONE_REQUESTS_FINISH) || (status == TCCard.STATUS_KEEPING);
	}

	/**
	 * The first sleep (at least a day), doubled for each earlier pass, up to a year.
	 */
	public static int getRecommendedSleepingDays(int previousPasses, int firstSleepingDays) {
		// The shift is capped at 9, so it cannot overflow. Example: a first sleep of 3 days after
		// 2 passes gives 3 << 2 = 12; after 9 or more passes 3 << 9 = 1536 is capped to 365; a
		// first sleep of 0 counts as 1.
		return Math.min(Math.max(firstSleepingDays, 1) << Math.min(previousPasses, 9), 365);
	}

	/**
	 * The sleeps offered, ascending from 0: up to twice the recommended one (at least up to 30 days) and
	 * including it, or on a last pass up to 30 days.
	 */
	public static int[] getSleepingDayAlternatives(int recommendedSleepingDays, boolean lastPass) {
		// Example: recommended 12 gives longest max(30, 24) = 30, and recommended 40 gives 80.
		int longest = lastPass ? LAST_PASS_LONGEST_SLEEP : Math.max(LAST_PASS_LONGEST_SLEEP, 2 * recommendedSleepingDays);
		// Has one slot beyond the steps, for the recommended sleep when it is not itself a step.
		int[] alternatives = new int[SLEEPING_DAY_STEPS.length + 1];
		int count = 0;

		// The steps must stay ascending, both for this early break and for the binary search
		// below.
		for (int days : SLEEPING_DAY_STEPS) {
			if (days > longest) {
				break;
			}

			alternatives[count++] = days;
		}

		// Example: recommended 12 is not a step, so the result is 0, 1, 2, 3, 5, 7, 10, 12, 14,
		// 21, 30. Recommended 14 is a step and adds nothing. On a last pass the recommended sleep
		// is never added.
		if (!lastPass && Arrays.binarySearch(alternatives, 0, count, recommendedSleepingDays) < 0) {
			alternatives[count++] = recommendedSleepingDays;
			Arrays.sort(alternatives, 0, count);
		}

		return Arrays.copyOf(alternatives, count);
	}

	/**
	 * A sleep of at least half the recommended one counts as a pass.
	 */
	public static int getSleepingDaysRequiredForNextRound(int recommendedSleepingDays) {
		// Integer division rounds the half up: 12 needs 6 days, 7 needs 4, 1 needs 1 and 0 needs
		// 0.
		return (recommendedSleepingDays + 1) / 2;
	}
}
