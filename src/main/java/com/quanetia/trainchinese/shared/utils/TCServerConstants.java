/*
 * Holds the server endpoints, request and response key names, level codes and single-byte message
 * markers. Each endpoint is computed once, when the class is initialised, by at(), which can
 * replace the scheme and host with a value from a system property while keeping the path and
 * query. The remaining members are fixed values with no logic.
 */
package com.quanetia.trainchinese.shared.utils;

/**
 * All constants related to sending or receiving information to/from the server, as well as some miscellaneous
 * constants.
 */
public final class TCServerConstants {
	/** The one setting: a server address (system property "trainchinese.server", e.g. "https://127.0.0.1:8443") that takes
	 * the place of the host in every URL below; when it is unset the code's own host stays. */
	private static String at(String url) {
		// The property is read on each call, but every caller is a static final initialiser, so
		// only its value when the class is initialised matters; setting it later changes nothing.
		String server = System.getProperty("trainchinese.server");
		int path = url.indexOf('/', 8);
		// A URL with nothing after the host becomes just the property value. Otherwise everything
		// from that slash, query string included, is appended to the property value as given, so a
		// trailing slash in the property would double the path's leading slash.
		return server == null ? url : server + (path < 0 ? "" : url.substring(path));
	}

	/**
	 * This is the only endpoint ending in a slash, so a page name can be appended without adding a
	 * separator.
	 */
	public static final String URL_DISCUSSIONS_BASE = at("http://www.langapp.example/v1/a_all/");

	public static final String URL_HOME = at("http://www.langapp.example");
	public static final String URL_PRIVACY_POLICY = at("https://www.langapp.example/v2/mprivacy.php?rAp=0");
	/**
	 * URL_SERVER_DATE and URL_MEDIA resolve to the same address, and URL_MEDIA_ENCRYPTED only adds
	 * a query parameter to it, so code cannot tell these endpoints apart by URL alone.
	 */
	public static final String URL_SERVER_DATE = at("http://www.langapp.example/v1/synch/search.php");
	public static final String URL_SYNCH = at("http://www.langapp.example/v1/synch/synchiPhone5.91.php");
	public static final String URL_MEDIA = at("http://www.langapp.example/v1/synch/search.php");
	public static final String URL_MEDIA_ENCRYPTED = at("http://www.langapp.example/v1/synch/search.php?enc=1");
	public static final String URL_NOTIFICATIONS = at("http://www.langapp.example/v1/notifications/tcNotifications.php");
	public static final String URL_DISCUSSIONS = at("http://www.langapp.example/v1/a_all/wordDiscussion.php");
	public static final String URL_DISCUSSIONS_COUNT = at("http://www.langapp.example/v1/a_all/wordDiscussion_asw.php");
	public static final String URL_FEEDBACK = at("http://www.langapp.example/v1/a_user/feedback.php");
	/** The URL for upgrading subscriptions online */
	public static final String URL_UPGRADE_ONLINE = at("http://www.langapp.example/v2/viewMultiSuscription.php?iphone=1&");
	/** Where to verify if receipts are valid */
	public static final String URL_VERIFY_RECEIPT = at("https://www.langapp.example/v1/o_admin/listenGoogle.php");
	/**
	 * Like every endpoint, its query string survives the host swap, since at() keeps everything
	 * after the first path slash.
	 */
	public static final String URL_CREATE_ACCOUNT = at("http://www.langapp.example/v1/synch/register.php?a=3");

	/**
	 * The level codes run from 1 to 6 in declaration order. Native speaker is 8, so 7 is not one
	 * of these values, and 0 means no level is known.
	 */
	public static final int LEVEL_UNKNOWN = 0;
	public static final int LEVEL_NEW_TO_CHINESE = 1;
	public static final int LEVEL_BEGINNER = 2;
	public static final int LEVEL_ELEMENTARY = 3;
	public static final int LEVEL_INTERMEDIATE = 4;
	public static final int LEVEL_UPPER_INTERMEDIATE = 5;
	public static final int LEVEL_ADVANCED = 6;
	public static final int LEVEL_NATIVE_SPEAKER = 8;

	/**
	 * Each of these constants is the exact key string exchanged with the server. Renaming a Java
	 * constant changes nothing on the wire, but changing its value changes which key is sent or
	 * looked up.
	 */
	public static final String paramUserUserID = "userId";
	public static final String paramUserUserBookmarkedLists = "bookmarked";
	public static final String paramUserLastSuccessSynch = "lastSuccessfulSynchDate";
	public static final String paramUserSecondsTillMidnight = "secondsTillMidnight";
	public static final String paramUserDeviceTag = "deviceTag";
	public static final String paramUserStartMode = "startTrainingMode";
	public static final String paramUserUseHTTPS = "useHttps";
	public static final String paramUserMoreSynchs = "moreSynchs";
	public static final String paramUserDesiredActive = "numDesiredActive";
	public static final String paramUserLastSynchResult = "lastSynchResult";
	public static final String paramUserMaxCardsPerList = "maxCardsPerLists";
	public static final String paramUserMaxLists = "maxNumberLists";
	public static final String paramUserLimitAmountFormat = "cardsWk";
	public static final String paramUserLimitEndDateFormat = "timeWk";
	public static final String paramUserFirstSleepingDays = "daysBetweenRep";

	// User preferences
	public static final String paramUserChineseForm = "charType";
	public static final String paramUserChineseLevel = "chineseLevel";
	public static final String paramUserLearningCondition = "learningCondition";
	public static final String paramUserLanguage = "language";
	public static final String paramUserKind = "userKind";
	public static final String paramUserVersion = "tcSwVersion";
	public static final String paramUserDeviceClass = "phoneChars";
	public static final String paramUserDeviceTime = "localPhoneTime";
	public static final String paramUserSubscriptionEnds = "subscExpiration";


	public static final String paramExampleExampleIDs = "all";
	public static final String paramExampleExampleID = "ID";

	/**
	 * The card keys keep right, wrong and passes counters as matching sets for each training mode,
	 * with separate simplified and traditional keys. Counter keys differ only by their prefix
	 * letter or by their final letter.
	 */
	public static final String paramCardReceivedPrefix = "_";
	public static final String paramCardModifiedDate = "lMd";
	public static final String paramCardRegularUsage = "uR";
	public static final String paramCardDictationUsage = "uD";
	public static final String paramCardNotes = "com";
	public static final String paramCardFriendsNotes = "fcom";
	public static final String paramCardNumRecognitionRight = "nAR";
	public static final String paramCardNumRecognitionWrong = "nAW";
	public static final String paramCardNumTranslationRight = "nTR";
	public static final String paramCardNumTranslationWrong = "nTW";
	public static final String paramCardNumSimpReadingRight = "nCR";
	public static final String paramCardNumSimpReadingWrong = "nCW";
	public static final String paramCardNumSimpDictationRight = "nDR";
	public static final String paramCardNumSimpDictationWrong = "nDW";
	public static final String paramCardNumTradReadingRight = "nTradCR";
	public static final String paramCardNumTradReadingWrong = "nTradCW";
	public static final String paramCardNumTradDictationRight = "nTradDR";
	public static final String paramCardNumTradDictationWrong = "nTradDW";
	public static final String paramCardNumRecognitionPasses = "tAR";
	public static final String paramCardNumTranslationPasses = "tTR";
	public static final String paramCardNumSimpReadingPasses = "tCR";
	public static final String paramCardNumSimpDictationPasses = "tDR";
	public static final String paramCardNumTradReadingPasses = "tTradCR";
	public static final String paramCardNumTradDictationPasses = "tTradDR";
	public static final String paramCardStatus = "ST";

	/**
	 * The history keys are single letters, so none may be reused by another key in the same
	 * history message.
	 */
	public static final String paramHistoryLearned = "L";
	public static final String paramHistoryUnlearned = "U";
	public static final String paramHistoryPartial = "P";
	public static final String paramHistoryTimescale = "T";
	public final static int timescaleDays = 4; // Values of the timescale parameter
	public final static int timescaleWeeks = 5;
	public final static int timescaleMonths = 6;

	/**
	 * These training-mode keys sit apart from the other user keys but share their form: plain key
	 * strings with no prefix.
	 */
	public static final String paramUserApplyMasterToAll = "masterAffectsExisting";
	public static final String paramUserMasterMode = "masterTrainingMode";
	public static final String paramUseFlexibleTraining = "flexTraining";

	public final static String paramLogProcessedToLine = "line";

	// Verbs identifying the different purposes of the synchronisation messages
	public final static byte verbUserInfo = '?';
	/**
	 * These twenty verbs, including verbUserInfo above, are single distinct ASCII characters
	 * stored as bytes. A verb can therefore be compared with one received byte without any text
	 * decoding.
	 */
	public final static byte verbSynchFeedback = '!';
	public final static byte verbHistory = '@';
	public final static byte verbAddAudio = 'A';
	public final static byte verbWakeupDates = 'B';
	public final static byte verbSharedStructure = 'V';
	public final static byte verbPrivateStructure = 'T';
	public final static byte verbSynchInfo = 'i';
	public final static byte verbSharedContents = 'W';
	public final static byte verbPrivateContents = 'U';
	public final static byte verbAddExample = 'X';
	public final static byte verbServerProcessed = 'P';
	public final static byte verbLogProcessed = 'Q';
	public final static byte verbAddCard = '+';
	public final static byte verbModifyCard = '~';
	public final static byte verbDeleteCard = '-';
	public final static byte verbCardUnchanged = '=';
	public final static byte verbAbort = '>';
	public final static byte verbFruitlessSearches = 'S';
	public final static byte verbMissingAudio = 'M';

	/**
	 * Subtracting charZero from an ASCII digit byte yields that digit's value; for example, the
	 * byte for '7' minus charZero is 7.
	 */
	public final static byte charZero = (byte) '0';
	public final static byte charColon = ':';
	/**
	 * Tab and newline are single bytes, so a byte stream can be split on them directly, without
	 * decoding characters first.
	 */
	public final static byte charTab = '\t';
	public final static byte charNewLine = '\n';
	/**
	 * The opening curly brace is one byte like the others, so a reader can test a single byte to
	 * spot it.
	 */
	public final static byte charCurlyOpen = '{';
}
