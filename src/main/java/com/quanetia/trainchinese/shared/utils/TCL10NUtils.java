/*
 * Turns numeric codes and counts into display strings in the app's language, reading most text
 * from string resources through the platform context. The count helpers compare the language_code
 * resource to "ru" on each call. For Russian they bypass resources and take one of three
 * hard-coded forms from russianPluralForm. Other languages pick a singular or plural resource by
 * whether the count is exactly 1. Most code lookups fall back to an "unknown" resource or to "?",
 * and userInfo and getCommaSeparatedNamesForModes build their text from the other helpers.
 */
package com.quanetia.trainchinese.shared.utils;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDateUtils;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 *  Form-related and i18n utilities
 */
public final class TCL10NUtils
{
	/**
	 * Built lazily on the first formatRelativeDate call with the locale named by that context's
	 * language_code, then reused by every later call, so a later language change does not alter
	 * its locale.
	 */
	private static PrettyTime prettyTime = null;

	// Russian plural forms, ordered for russianPluralForm()
	private static final String[] RUSSIAN_CARD_FORMS = {"карточка", "карточки", "карточек"};
	private static final String[] RUSSIAN_LIST_FORMS = {"список", "списка", "списков"};
	private static final String[] RUSSIAN_DAY_FORMS = {"день", "дней", "дней"};
	private static final String[] RUSSIAN_MODE_FORMS = {"режим", "режимы", "режимов"};
	private static final String[] RUSSIAN_DISCUSSION_FORMS = {"Обсуждение", "Обсуждения", "Обсуждений"};
	/**
	 * Unlike the word arrays above, these two hold %d patterns; callers fill them with
	 * String.format after picking a form, instead of putting the number in front.
	 */
	private static final String[] RUSSIAN_OCR_USAGE_FORMS = {"Используйте еще %d раз", "Используйте еще %d раза", "Используйте еще %d раз"};
	private static final String[] RUSSIAN_TIMES_MORE_FORMATS = {"более %d раза", "более %d раз", "более %d раз"};

	private TCL10NUtils() {}

	public static String formatRelativeDate(TCPlatformContext context, Date when)
	{
		if (prettyTime==null) {
			prettyTime = new PrettyTime(new Locale(context.getString(R.string.language_code)));
		}
		return prettyTime.format(when);
	}

	/**
	 * Determine if a part of speech is a "phrase" in the given language code (1 = id, 2 = ru, other codes use English)
	 */
	public static boolean isWordTypePhraseInLanguage(String wordType, int languageCode)
	{
		// Matching is by prefix only, so a longer label starting with the stem also counts as a
		// phrase, and case 1 accepts either of two stems.
		switch (languageCode) {
			case 2:
				return wordType.startsWith("фраза");
			case 1:
				return wordType.startsWith("id") || wordType.startsWith("fr");
			default:
				return wordType.startsWith("phr");
		}
	}

	/**
	 * Measure word and noun part-of-speech abbreviations for the given language, joined by the separator.
	 */
	public static String getMeasureWordAbbreviationsForLanguage(int languageCode, char separator)
	{
		String ret = "";
		switch (languageCode) {
			case 2:
				ret = "сч.слово._сущ.";
				break;
			case 1:
				ret = "p.med._s.";
				break;
			default:
				ret = "m._n.";
				break;
		}
		// The templates put '_' between the two abbreviations; e.g. languageCode 0 with separator
		// '|' gives "m.|n.".
		return ret.replace('_', separator);
	}

	public static String userKind(TCPlatformContext context, int kind)
	{
		String result;
		switch (kind) {
			case 1:
				result = context.getString(R.string.user_kind_subscriber);
				break;
			case 2:
				result = context.getString(R.string.user_kind_teacher);
				break;
			default:
				result = context.getString(R.string.user_kind_free);
				break;
		}
		return result;
	}

	// given a string reason code, produce a human-readable synch abort message!
	public static String alertMessageForAbortedSynch(TCPlatformContext context, String reason)
	{
		// The raw reason is logged before mapping, so codes that end up with the generic message
		// are still visible in the log.
		TCPlatformLog.w(">>>", "[[ ABORTED SYNCH WITH MESSAGE \"" + reason + "\" ]]");
		String message;
		// Comparisons are exact and case-sensitive; several codes share a message, and any code
		// not listed gets the generic update-failed text.
		if (reason.equals("UserPasswordFailure") || reason.equals("WRONG_PASSWORD")) {
			message = context.getString(R.string.alert_bad_password);
		} else if (reason.equals("WRONG_NICKNAME") || reason.equals("NICKNAME_TOO_LONG") || reason.equals("NICKNAME_TOO_SHORT")) {
			message = context.getString(R.string.alert_bad_nickname);
		} else if (reason.equals("WRONG_EMAIL")) {
			message = context.getString(R.string.alert_bad_account_email);
		} else if (reason.equals("EMAIL_ALREADY_USED")) {
			message = context.getString(R.string.alert_email_already_used);
		} else if (reason.equals("NICKNAME_ALREADY_USED")) {
			message = context.getString(R.string.alert_nickname_already_used);
		} else if (reason.equals("REGISTRATION_IN_PROCESS")) {
			message = context.getString(R.string.alert_registration_in_process);
		} else {
			message = context.getString(R.string.alert_update_failed);
		}
		return message;
	}

	public static String nameForRootGroup(TCPlatformContext context, TCContentGroup group)
	{
		// A null group and a type outside 0, 1 and 2 both give the literal "?" rather than a
		// resource string.
		if (group == null) {
			return "?";
		}
		switch (group.type) {
			case 2:
				return context.getString(R.string.root_shared);
			case 0:
				return context.getString(R.string.root_dictionary);
			case 1:
				return context.getString(R.string.my_trainchinese);
			default:
				return "?";
		}
	}

	public static String nameForChineseLevel(TCPlatformContext context, int level)
	{
		// Levels 7 and 8 share the native-speaker text, and any unlisted level, including 0, gives
		// the unknown-level text.
		switch(level) {
			case 2:
					return context.getString(R.string.level_beginner);
			case 3:
					return context.getString(R.string.level_elementary);
			case 4:
					return context.getString(R.string.level_intermediate);
			case 5:
					return context.getString(R.string.level_upper_intermediate);
			case 6:
					return context.getString(R.string.level_advanced);
			case 1:
					return context.getString(R.string.level_new_to_chinese);
			case 7:
			case 8:
					return context.getString(R.string.level_native_speaker);
			default:
				return context.getString(R.string.level_unknown);
		}
	}

	public static String nameOfCardStatus(TCPlatformContext context, int status)
	{
		// Several codes share a label (0 and 1 active, 6 and 16 sleeping); unlisted statuses leave
		// the switch and get the literal "?".
		switch (status) {
			case 0:
			case 1:
				return context.getString(R.string.status_active);
			case 28:
				return context.getString(R.string.status_keeping);
			case 18:
				return context.getString(R.string.status_finished);
			case 19:
				return context.getString(R.string.status_will_delete);
			case 6:
			case 16:
				return context.getString(R.string.status_sleeping);
		}
		return "?";
	}

	/**
	 * Get the correct plural form for a number of (Russian) things.
	 */
	public static String russianPluralForm(String[] forms, int number)
	{
		// Form 0 when the last digit is 1 except for 11, form 1 for last digits 2 to 4 outside the
		// teens, form 2 otherwise. Traces: 21 gives form 0; 11 fails the first test and its last
		// digit 1 fails the second, so form 2; 23 gives form 1; 13 gives form 2 because 13 lies
		// between 10 and 19. Zero and negative numbers have remainders of zero or below and always
		// land on form 2.
		int lastDigit = (number % 10);
		if (lastDigit == 1 && (number % 100 != 11)) {
			return forms[0];
		} else if ((lastDigit >= 2 && lastDigit <= 4) && (number % 100 < 10 || number % 100 >= 20)) {
			return forms[1];
		} else {
			return forms[2];
		}
	}

	public static String daysString(TCPlatformContext context, int number)
	{
		String daysString;
		// Russian output is the number, a space and the declined word; other languages choose the
		// singular resource only when number is exactly 1, so 0 gets the plural.
		if ("ru".equals(context.getString(R.string.language_code))) {
			daysString = number + " " + russianPluralForm(TCL10NUtils.RUSSIAN_DAY_FORMS, number);
		} else {
			int pluralForm = (number == 1) ? R.string.day_form_singular : R.string.day_form_plural;
			daysString = number + " " + context.getString(pluralForm);
		}
		return daysString;
	}

	public static String timesMoreString(TCPlatformContext context, int number)
	{
		String timesMoreString;
		if ("ru".equals(context.getString(R.string.language_code))) {
			String plural = russianPluralForm(TCL10NUtils.RUSSIAN_TIMES_MORE_FORMATS, number);
			// The chosen pattern carries a %d, so the number is inserted by String.format; other
			// languages pass it as a format argument to the plural resource.
			timesMoreString = String.format(plural, number);
		} else {
			timesMoreString = (number == 1) ? context.getString(R.string.times_more_1) : context.getString(R.string.times_more_n, number);
		}
		return timesMoreString;
	}

	public static String discussionsString(TCPlatformContext context, int number)
	{
		String discussionsString;
		// The count of 1 is tested before the language, so every language uses discussions_1 for
		// it. The Russian branch returns only the declined word without the number; e.g. 5 gives
		// the third form.
		if (number==1) {
			discussionsString = context.getString(R.string.discussions_1);
		} else if ("ru".equals(context.getString(R.string.language_code))) {
			discussionsString = russianPluralForm(TCL10NUtils.RUSSIAN_DISCUSSION_FORMS, number);
		} else {
			discussionsString = context.getString(R.string.discussions_n, number);
		}
		return discussionsString;
	}

	public static String cardsString(TCPlatformContext context, int number, boolean forUser)
	{
		String cardsString;
		// For a user's allowance, counts above 100 show the unlimited text instead of a number;
		// e.g. 150 with forUser true gives card_unlimited, while 150 with false gives "150" and
		// the plural word.
		if (forUser && number > 100) {
			cardsString = context.getString(R.string.card_unlimited);
		} else if ("ru".equals(context.getString(R.string.language_code))) {
			cardsString = number + " " + russianPluralForm(TCL10NUtils.RUSSIAN_CARD_FORMS, number);
		} else {
			int pluralForm = (number == 1) ? R.string.card_singular : R.string.card_plural;
			cardsString = number + " " + context.getString(pluralForm);
		}
		return cardsString;
	}

	public static String listsString(TCPlatformContext context, int number, boolean forUser)
	{
		String listsString;
		// Same pattern as cardsString, but the unlimited threshold for lists is above 5000.
		if (forUser && number > 5000) {
			listsString = context.getString(R.string.list_unlimited);
		} else if ("ru".equals(context.getString(R.string.language_code))) {
			listsString = number + " " + russianPluralForm(TCL10NUtils.RUSSIAN_LIST_FORMS, number);
		} else {
			int pluralForm = (number == 1) ? R.string.list_singular : R.string.list_plural;
			listsString = number + " " + context.getString(pluralForm);
		}
		return listsString;
	}

	public static String ocrUsagesString(TCPlatformContext context, int number)
	{
		String ocrUsagesString;
		// As with discussions, 1 is checked before the language and has its own resource; the
		// Russian pattern then gets the number through String.format.
		if (number == 1) {
			ocrUsagesString = context.getString(R.string.ocr_usage_single);
		} else if ("ru".equals(context.getString(R.string.language_code))) {
			String plural = russianPluralForm(RUSSIAN_OCR_USAGE_FORMS, number);
			ocrUsagesString = String.format(plural, number);
		} else {
			ocrUsagesString = context.getString(R.string.ocr_usage_plural, number);
		}
		return ocrUsagesString;
	}

	public static String trainingModesStringShortExcludingNumber(TCPlatformContext context, int number)
	{
		String str;
		if ("ru".equals(context.getString(R.string.language_code))) {
			// Only the word is returned; number just selects its form, so callers place the count
			// themselves.
			str = russianPluralForm(TCL10NUtils.RUSSIAN_MODE_FORMS, number);
		} else {
			int pluralForm = (number == 1) ? R.string.training_mode_singular_short : R.string.training_mode_plural_short;
			str = context.getString(pluralForm);
		}
		return str;
	}

	public static String trainingModesString(TCPlatformContext context, int number)
	{
		String str;
		if ("ru".equals(context.getString(R.string.language_code))) {
			str = number + " " + russianPluralForm(TCL10NUtils.RUSSIAN_MODE_FORMS, number);
		} else {
			int pluralForm = (number == 1) ? R.string.training_mode_singular : R.string.training_mode_plural;
			str = number + " " + context.getString(pluralForm);
		}

		return str;
	}

	public static String userInfo(TCPlatformContext context)
	{
		// All limits are read from the shared user up front, but only the verified flag decides
		// whether any text is built; an unverified user gets null.
		TCUser user = TCUser.getShared(context);
		int kind = user.getVerifiedKind();
		int numberLists = user.getVerifiedMaxLists();
		int cardsInList = user.getMaximumCardsPerList();
		TCUser.CardLimit relevantCardLimit = user.getVerifiedCardLimitApplicableNow();

		String ret = null;
		if (user.getVerified()) {
			switch (kind) {
				case 1:
					Date expiryDate = user.getVerifiedExpiry();
					// is it after 2030?
					if (expiryDate.getTime() > 1893456000000L) {
						// user has lifetime subscription
						ret = context.getString(R.string.update_info_user_paid_lifetime, TCL10NUtils.listsString(context, numberLists, true), TCL10NUtils.cardsString(context, cardsInList, true));
					} else {
						// user has subscription that is not up yet
						String expiryDateString = TCPlatformDateUtils.formatDate(context, expiryDate);
						ret = context.getString(R.string.update_info_user_paid, expiryDateString, TCL10NUtils.listsString(context, numberLists, true), TCL10NUtils.cardsString(context, cardsInList, true));
					}
					break;
				case 2:
					// The paid and teacher texts pass forUser true, so more than 5000 lists or
					// more than 100 cards per list print as unlimited.
					ret = context.getString(R.string.update_info_user_teacher, TCL10NUtils.listsString(context, numberLists, true), TCL10NUtils.cardsString(context, cardsInList, true));
					break;
				default:
					// The free text takes three values: the list allowance, the card limit
					// applicable now (0 when none applies), and the per-list card maximum,
					// formatted with forUser false so it is always shown as a number and never as
					// unlimited.
					ret = context.getString(R.string.update_info_user_free, TCL10NUtils.listsString(context, numberLists, true), TCL10NUtils.cardsString(context, relevantCardLimit == null ? 0 : relevantCardLimit.numberOfCards, true), TCL10NUtils.cardsString(context, cardsInList, false));
			}
		}
		return ret;
	}

	// returns the mode's name, hint and info text
	public static String[] getNameAndHintsForMode(TCPlatformContext context, int modeCode, int writingSystem, boolean abbreviation)
	{
		int infoStringId, hintStringId, nameStringId;
		// Only dictation modes 4 and 5 read this flag, switching their hint and info to the
		// no-writing variants when writingSystem is 1.
		boolean equivalentMode = (writingSystem == 1);
		String modeName, modeHint;   // will be set
		// Each case sets modeName, modeHint and infoStringId, so the lookup after the switch
		// always has an id; abbreviation changes only the names of modes 1, 2, 4, 5 and 8.
		switch (modeCode) {
			case 0:
				modeName = context.getString(R.string.mode_translation);
				modeHint = context.getString(R.string.mode_hint_translation);
				infoStringId = R.string.mode_info_translation;
				break;
			case 2:
				if (abbreviation) {
					nameStringId = R.string.mode_reading_simp_ab;
				} else {
					nameStringId = R.string.mode_reading_simp;
				}
				modeName = context.getString(nameStringId);
				modeHint = context.getString(R.string.mode_hint_reading);
				infoStringId = R.string.mode_info_reading;
				break;
			case 1:
				if (abbreviation) {
					nameStringId = R.string.mode_reading_trad_ab;
				} else {
					nameStringId = R.string.mode_reading_trad;
				}
				modeName = context.getString(nameStringId);
				modeHint = context.getString(R.string.mode_hint_reading);
				infoStringId = R.string.mode_info_reading;
				break;
			case 3:
				modeName = context.getString(R.string.mode_recognition);
				modeHint = context.getString(R.string.mode_hint_recognition);
				infoStringId = R.string.mode_info_recognition;
				break;
			case 4:
				if (abbreviation) {
					nameStringId = R.string.mode_dictation_simp_ab;
				} else {
					nameStringId = R.string.mode_dictation_simp;
				}
				modeName = context.getString(nameStringId);
				hintStringId = equivalentMode ? R.string.mode_hint_dictation_no_writing : R.string.mode_hint_dictation;
				infoStringId = equivalentMode ? R.string.mode_info_dictation_no_writing : R.string.mode_info_dictation;
				modeHint = context.getString(hintStringId);
				break;
			case 5:
				nameStringId = (abbreviation) ? R.string.mode_dictation_trad_ab : R.string.mode_dictation_trad;
				modeName = context.getString(nameStringId);
				hintStringId = equivalentMode ? R.string.mode_hint_dictation_no_writing : R.string.mode_hint_dictation;
				infoStringId = equivalentMode ? R.string.mode_info_dictation_no_writing : R.string.mode_info_dictation;
				modeHint = context.getString(hintStringId);
				break;
			case 8:
				nameStringId = (abbreviation) ? R.string.mode_random_ab : R.string.mode_random;
				modeName = context.getString(nameStringId);
				modeHint = context.getString(R.string.mode_hint_random);
				infoStringId = R.string.mode_info_random;
				break;
			default:
				modeName = context.getString(R.string.mode_unknown);
				modeHint = context.getString(R.string.mode_hint_unknown);
				infoStringId = R.string.mode_info_unknown;
				break;
		}
		String modeInfo = context.getString(infoStringId);
		// The result order is fixed: index 0 is the name, 1 the hint, 2 the info text.
		return new String[]{modeName, modeHint, modeInfo};
	}

	public static String stringFromLearningCondition(TCPlatformContext context, int condition)
	{
		int resourceId;
		// Codes 1, 2 and 4 map to relaxed, normal and strict; any other value, such as 3, gives
		// the unknown text.
		switch (condition) {
			case 2:
				resourceId = R.string.learning_normal;
				break;
			case 1:
				resourceId = R.string.learning_relaxed;
				break;
			case 4:
				resourceId = R.string.learning_strict;
				break;
			default:
				resourceId = R.string.learning_unknown;
				break;
		}
		return context.getString(resourceId);
	}

	public static String getCommaSeparatedNamesForModes(TCPlatformContext context, int[] modes, String fallback, boolean abbreviation)
	{
		// An empty array returns fallback as given.
		if (modes.length == 0) {
			return fallback;
		} else {
			boolean isFirst = true;
			String modesString = "";
			for (int modeNumber : modes) {
				modesString = modesString.concat(isFirst ? "" : ", ");
				// Writing system 0 is passed because only element 0, the name, is used, and names
				// do not depend on it; e.g. modes {0, 3} give the translation name, a comma and
				// space, then the recognition name.
				String modeName = getNameAndHintsForMode(context, modeNumber, 0, abbreviation)[0];
				modesString = modesString.concat(modeName);
				// after first pass always do this -- fine for English
				isFirst = false;
			}

			return modesString;
		}
	}
}
