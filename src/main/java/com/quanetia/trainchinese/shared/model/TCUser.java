/*
 * Stores the app's per-device and per-user settings as key-value preferences behind one shared
 * instance, with typed getters that supply a default when a key is absent and setters that stage
 * changes on a single editor and commit only when asked. Many setters return the instance, so
 * several can be chained and finished with save(); a change staged with commitNow false stays on
 * the editor until some later commit. Composite values are flattened into strings: product IDs,
 * messages seen, tips and failed searches as delimited text, training modes as an integer bit set
 * through TCCardTrainingUtils, and synch statistics and card limits as JSON arrays through the
 * nested Statistic and CardLimit classes. Several synched settings keep a changed-since-synch flag
 * that is written together with the value, and resetForUserChange clears the user-specific keys
 * while leaving the device-level ones.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformFileUtils;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class lets the rest of the app read from and write to the users preferences in a consistent way.
 */
public class TCUser
{
    /**
     * Values stored by setAdConsentType; getAdConsentType returns AD_CONSENT_NONE when nothing has
     * been stored yet.
     */
    public static final int AD_CONSENT_NONE    = 0;
    public static final int AD_CONSENT_PERSONALISED     = 1;
    public static final int AD_CONSENT_NON_PERSONALISED = 2;
    
    /**
     * Training method codes; getLastTrainingMethod falls back to 0, which is METHOD_HONESTY, when
     * no method has been recorded.
     */
    public static final int METHOD_HONESTY      = 0;
    public static final int METHOD_MULTICHOICE  = 1;
    public static final int METHOD_WRITER       = 2;
    public static final int METHOD_LISTENER     = 3;

    /**
     * Autofill codes; getLastAutofill falls back to 0, which is AUTOFILL_DIFFICULTY, when none has
     * been recorded.
     */
    public static final int AUTOFILL_DIFFICULTY = 0;
    public static final int AUTOFILL_SIMILARITY = 1;
    public static final int AUTOFILL_BOOKMARKED = 2;

    /**
     * Account kinds compared against getVerifiedKind. An unset kind reads as 0, which is
     * KIND_FREE, and only KIND_SUBSCRIBER passes the kind checks in isVerifiedLifetimeSubscriber
     * and isVerifiedUnlimitedLists.
     */
    public static final int KIND_FREE = 0;
    public static final int KIND_SUBSCRIBER = 1;
    public static final int KIND_TEACHER = 2;

    /**
     * Values kept by setTrainWithNotesType; getTrainWithNotesType returns 0, which is
     * TRAIN_WITHOUT_NOTES, when nothing is stored.
     */
    public static final int TRAIN_WITHOUT_NOTES = 0;
    public static final int TRAIN_ONLY_WITH_NOTES = 1;
    public static final int TRAIN_ALSO_WITH_NOTES = 2;

    /**
     * Written as 30*3, so the value is 90 days.
     */
    public static final int SHARED_LIST_EXPIRATION_DAYS = 30*3;
    public static final int MAX_WEEKLY_CARDS_IS_LIMITLESS = 100;
    /**
     * isVerifiedUnlimitedLists treats a stored maximum at or above this value as unlimited, so
     * 5000 or 6000 both qualify while 4999 does not.
     */
    public static final int MAX_LISTS_IS_LIMITLESS = 5000;
    /**
     * Expiry threshold in milliseconds: isVerifiedLifetimeSubscriber counts an expiry at or beyond
     * this value as a lifetime subscription.
     */
    public static final long MAX_EXPIRY_IS_LIFETIME = 1893456000000L;

    /**
     * Preference key names. Values already saved on a device sit under these exact strings, so
     * renaming a key makes the getters return their defaults and leaves the old value orphaned.
     */
    private static final String kTCUserPrefLastFirebaseCloudMessagingToken = "fcm-token";
    private static final String kTCUserPrefUseHTTPS = "use-https";
    private static final String kTCUserPrefAdConsentType = "ad-consent-type";
    private static final String kTCUserPrefLastLaunchedAppVersion = "last-launched-app-version";
    private static final String kTCUserPrefVersionUpdateMessage = "version-update-message";
    private static final String kTCUserPrefVersionUpdateURL = "version-update-url";
    private static final String kTCUserPrefPurchasedProductIDs = "purchased-product-ids";
    private static final String kTCUserPrefPendingPurchasedProductID = "pending-purchased-product-id";
    private static final String kTCUserPrefMessagesSeen = "messages-seen";
    private static final String kTCUserPrefLastNewsDate = "last-news-date";
    private static final String kTCUserPrefLastSynchDate = "last-synch-date";
    private static final String kTCUserPrefLastSynchResult = "last-synch-result";
    private static final String kTCUserPrefLastSynchStatisticsDays = "last-synch-statistics-days";
    private static final String kTCUserPrefLastSynchStatisticsWeeks = "last-synch-statistics-weeks";
    private static final String kTCUserPrefLastSynchStatisticsMonths = "last-synch-statistics-months";
    private static final String kTCUserPrefLastSynchComplete = "last-synch-complete";
    private static final String kTCUserPrefLastSynchMoreSynchsRequired = "last-synch-more-synchs-required";
    private static final String kTCUserPrefPerformedOCRCount = "performed-ocr-count";
    private static final String kTCUserPrefHideQuizPromo = "hide-quiz-promo";
    private static final String kTCUserPrefHideWriterPromo = "hide-writer-promo";
    private static final String kTCUserPrefChineseLevel = "chineseLevel";
    private static final String kTCUserPrefLockModeSettingsUntilSynch = "lock-modes";
    private static final String kTCUserPrefVerifiedHash = "v-secure";
    private static final String kTCUserPrefVerified = "v";
    private static final String kTCUserPrefVerifiedID = "v-id";
    private static final String kTCUserPrefVerifiedKind = "v-kind";
    private static final String kTCUserPrefVerifiedExpiry = "v-expires";
    private static final String kTCUserPrefVerifiedMaxLists = "v-device-max-lists";
    private static final String kTCUserPrefVerifiedCardLimits = "v-limits";

    private static final String kTCUserPrefFirstSleepingDays = "first-sleeping-days";
    private static final String kTCUserPrefFruitlessSearches = "fruitless-searches";
    private static final String kTCUserPrefModesUsed = "modes-used";
    private static final String kTCUserPrefBookmarkedLists = "bookmarked-lists";
    private static final String kTCUserPrefTipsSeen = "tips-seen";
    private static final String kTCUserPrefMaximumGroupIDSinceSynch = "max-group-id";
    private static final String kTCUserPrefLastTrainingSilent = "last-training-silent";
    private static final String kTCUserPrefLastTrainingMethod = "last-training-method";
    private static final String kTCUserPrefLastTrainingFolder = "last-training-folder";
    private static final String kTCUserPrefLastTrainingFolderLists = "last-training-folder-lists";
    private static final String kTCUserPrefLastAutofill = "last-autofill";
    private static final String kTCUserPrefAnimationSpeed = "animation-speed";
    private static final String kTCUserPrefSendSearchFeedback = "sendSearchFeedbackPref";
    private static final String kTCUserPrefSeenAppCount = "seen-app-count";
    private static final String kTCUserPrefUseFlexibleTraining = "useFlexibleTraining";
    private static final String kTCUserPrefUseFlexibleTrainingChanged = "useFlexibleTraining-changed";
    private static final String kTCUserPrefConfirmNewRound = "confirmNewRoundPref";
    private static final String kTCUserPrefDownloadAudioWhenAddingCard = "alwaysDownloadAudioPref";
    private static final String kTCUserPrefFasterMultichoice = "fasterMultichoicePref";
    private static final String kTCUserPrefDefaultTrainingModes = "dtm";
    private static final String kTCUserPrefDefaultTrainingModesChanged = "dtm-changed";
    private static final String kTCUserPrefStartTrainingMode = "stm";
    private static final String kTCUserPrefStartTrainingModeChanged = "stm-changed";
    private static final String kTCUserPrefLearningCondition = "lc";
    private static final String kTCUserPrefLearningConditionChanged = "lc-changed";
    private static final String kTCUserPrefTrainWithNotesType = "trainWithNotesTypePref";
    private static final String kTCUserPrefChineseForm = "chinese-form";
    private static final String kTCUserPrefChineseFormChanged = "chinese-form-changed";
    private static final String kTCUserPrefPassword = "pw";
    private static final String kTCUserPrefUsername = "uname";
    private static final String kTCUserPrefDeviceID = "device-ID";
    private static final String kTCUserPrefUseLargeFonts = "use-large-fonts";
    private static final String kTCUserPrefUseLessEffects = "use-less-effects";
    private static final String kTCUserPrefToneColours = "toneColoursPref";
    private static final String kTCUserPrefRomanisationType = "romanisationTypePref";
    private static final String kTCUserPrefDrawToneMarks = "toneMarksPref";
    private static final String kTCUserPrefMinCardsRequested = "mcr";
    private static final String kTCUserPrefUseExternalStorage = "useExternalStoragePref";

    /**
     * Used by getLearningCondition when no learning condition is stored, including after
     * resetForUserChange removes it.
     */
    private static final int DEFAULT_LEARNING_CONDITION = 1;
    /**
     * Computed once, when the class is loaded, from TCCardTrainingUtils, and returned by
     * getDefaultTrainingModes until the user stores their own set.
     */
    private static final int DEFAULT_DEFAULT_TRAINING_MODES = TCCardTrainingUtils.setWithAllModes();
    private static final int DEFAULT_START_TRAINING_MODE = 0;
    /**
     * Returned by getVerifiedMaxLists while no verified maximum is stored, so an unverified user
     * reads 2.
     */
    private static final int DEFAULT_MAX_LISTS = 2;

    /**
     * The single instance handed out by getShared; cleanup sets it back to null so the next
     * getShared call builds a fresh one.
     */
    private static TCUser shared = null;

    /**
     * Read side of the store; every getter reads through it.
     */
    private TCPlatformPreferences prefs;
    /**
     * The one editor shared by every setter. Changes staged on it with commitNow false are written
     * by whichever commit comes next, so a later setter with commitNow true, or save(), also
     * writes those earlier pending changes.
     */
    private TCPlatformPreferences.Editor prefsEditor;

    /**
     * Private so instances come only from getShared; both the preferences and their editor are
     * fetched once here and reused for the object's lifetime.
     */
    private TCUser(TCPlatformContext context)
    {
        prefs = TCPlatformPreferences.getDefaultShared(context);
        prefsEditor = prefs.edit();
    }

    /**
     * Builds the instance on first call; later calls return that same instance and ignore the
     * context passed in.
     */
    public static TCUser getShared(TCPlatformContext context)
    {
        if (shared == null)
        {
            shared = new TCUser(context);
        }

        return shared;
    }
    
    /**
     * Drops only the static reference; an instance a caller still holds keeps working on its own
     * preferences and editor.
     */
    public void cleanup()
    {
        shared = null;
    }

    // Returns the stored device identifier, creating and saving one on first use.
    public String getDeviceIdentifier(TCPlatformContext context)
    {
        // A stored identifier wins, so the value stays the same across launches once it has been
        // saved.
        String value = prefs.getString(kTCUserPrefDeviceID, null);
        if (value != null)
        {
            return value;
        }
        // First use: obtain an identifier from the platform and commit it at once, so every later
        // call reads the saved value instead of generating another one.
        String deviceIdentifier = TCPlatformFileUtils.getUniqueDeviceID(context);
        prefsEditor.putString(kTCUserPrefDeviceID, deviceIdentifier);
        prefsEditor.commit();
        return deviceIdentifier;
    }

    // Returns if the user has ever saved some options relating to how assets are stored on the device.
    // If they haven't, they probably haven't been asked yet.
    public boolean sufficientUserDetailsForAssetManagement()
    {
        // Uses key presence, so a saved value of either true or false counts; only a device where
        // setUseExternalStorage was never committed returns false.
        return prefs.contains(kTCUserPrefUseExternalStorage);
    }

    // Returns if the user has saved a username and password, thus implying they have logged in before.
    public boolean sufficientUserDetailsForSynch()
    {
        // Both must be present; a username saved without a password still returns false.
        return getUsername() != null && getPassword() != null;
    }

    // Returns if the user has saved enough details to download their missing media.
    public boolean sufficientUserDetailsForMediaDownload()
    {
        // Same check as sufficientUserDetailsForSynch: both a username and a password must be
        // stored.
        return getUsername() != null && getPassword() != null;
    }

    /*
        Removes the settings tied to the current user, keeping the device ID and
        the settings that belong to the device rather than to any specific user.
    */
    public void resetForUserChange()
    {
        // Keys left in place include the device ID, purchased and pending product IDs, ad consent,
        // tips and messages seen, display options such as fonts, tone colours and romanisation,
        // and the external storage choice.
        prefsEditor.remove(kTCUserPrefUsername);
        prefsEditor.remove(kTCUserPrefPassword);
        prefsEditor.remove(kTCUserPrefLastSynchDate);
        prefsEditor.remove(kTCUserPrefLastSynchResult);
        prefsEditor.remove(kTCUserPrefLastSynchComplete);
        prefsEditor.remove(kTCUserPrefLastSynchMoreSynchsRequired);
        prefsEditor.remove(kTCUserPrefMinCardsRequested);
        prefsEditor.remove(kTCUserPrefDefaultTrainingModes);
        prefsEditor.remove(kTCUserPrefDefaultTrainingModesChanged);
        prefsEditor.remove(kTCUserPrefStartTrainingMode);
        prefsEditor.remove(kTCUserPrefStartTrainingModeChanged);
        prefsEditor.remove(kTCUserPrefLockModeSettingsUntilSynch);
        prefsEditor.remove(kTCUserPrefFirstSleepingDays);
        prefsEditor.remove(kTCUserPrefLearningCondition);
        prefsEditor.remove(kTCUserPrefLearningConditionChanged);
        prefsEditor.remove(kTCUserPrefVerified);
        prefsEditor.remove(kTCUserPrefVerifiedID);
        prefsEditor.remove(kTCUserPrefVerifiedKind);
        prefsEditor.remove(kTCUserPrefVerifiedExpiry);
        prefsEditor.remove(kTCUserPrefVerifiedMaxLists);
        prefsEditor.remove(kTCUserPrefVerifiedCardLimits);
        prefsEditor.remove(kTCUserPrefBookmarkedLists);
        prefsEditor.remove(kTCUserPrefModesUsed);
        prefsEditor.remove(kTCUserPrefChineseForm);
        prefsEditor.remove(kTCUserPrefChineseFormChanged);
        prefsEditor.remove(kTCUserPrefUseFlexibleTraining);
        prefsEditor.remove(kTCUserPrefUseFlexibleTrainingChanged);
        prefsEditor.remove(kTCUserPrefMaximumGroupIDSinceSynch);
        prefsEditor.remove(kTCUserPrefChineseLevel);
        prefsEditor.remove(kTCUserPrefFruitlessSearches);
        prefsEditor.remove(kTCUserPrefLastTrainingFolder);
        prefsEditor.remove(kTCUserPrefLastTrainingFolderLists);
        prefsEditor.remove(kTCUserPrefLastSynchStatisticsDays);
        prefsEditor.remove(kTCUserPrefLastSynchStatisticsWeeks);
        prefsEditor.remove(kTCUserPrefLastSynchStatisticsMonths);
        // Commits at once, which also writes any changes other setters left pending on the shared
        // editor.
        prefsEditor.commit();
    }

    public String getUsername()
    {
        // Returns null rather than an empty string when no username is saved, which the
        // sufficientUserDetails checks depend on.
        return prefs.getString(kTCUserPrefUsername, null);
    }

    /**
     * Stages the value on the shared editor; with commitNow false it is written only by a later
     * commit such as save() or another setter called with commitNow true. Returning this lets
     * calls be chained, as the other setters of this form also allow.
     */
    public TCUser setUsername(String username, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefUsername, username);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public String getPassword()
    {
        return prefs.getString(kTCUserPrefPassword, null);
    }

    public TCUser setPassword(String password, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefPassword, password);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getChineseLevel()
    {
        // Defaults to 0 when no level has been stored or after resetForUserChange removes it.
        return prefs.getInt(kTCUserPrefChineseLevel, 0);
    }

    public TCUser setChineseLevel(int level, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefChineseLevel, level);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getLastSynchMoreSynchsRequired()
    {
        // Defaults to 0 when no synch has stored a count.
        return prefs.getInt(kTCUserPrefLastSynchMoreSynchsRequired, 0);
    }

    public TCUser setLastSynchMoreSynchsRequired(int moreSynchsRequired, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefLastSynchMoreSynchsRequired, moreSynchsRequired);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public boolean getHideQuizPromo()
    {
        return prefs.getBoolean(kTCUserPrefHideQuizPromo, false);
    }

    public TCUser setHideQuizPromo(boolean hideQuizPromo, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefHideQuizPromo, hideQuizPromo);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public boolean getHideWriterPromo()
    {
        return prefs.getBoolean(kTCUserPrefHideWriterPromo, false);
    }

    public TCUser setHideWriterPromo(boolean hideWriterPromo, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefHideWriterPromo, hideWriterPromo);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getAdConsentType()
    {
        return prefs.getInt(kTCUserPrefAdConsentType, AD_CONSENT_NONE);
    }

    public TCUser setAdConsentType(int adConsentType, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefAdConsentType, adConsentType);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public String getLastLaunchedAppVersion()
    {
        // Defaults to an empty string rather than null, so a first launch can be compared with the
        // current version string without a null check.
        return prefs.getString(kTCUserPrefLastLaunchedAppVersion, "");
    }

    public TCUser setLastLaunchedAppVersion(String version, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefLastLaunchedAppVersion, version);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    /**
     * Returns a two-element array of message then URL only when both keys are stored; if either is
     * missing the result is null.
     */
    public String[] getVersionUpdateMessageAndURLOrNull()
    {
        String message = prefs.getString(kTCUserPrefVersionUpdateMessage, null);
        String url = prefs.getString(kTCUserPrefVersionUpdateURL, null);
        if (message != null && url != null)
        {
            return new String[] { message, url };
        }
        else
        {
            return null;
        }
    }

    /**
     * Both values are staged together so getVersionUpdateMessageAndURLOrNull sees them as a pair
     * after the commit.
     */
    public TCUser setVersionUpdateMessageAndURL(String message, String url, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefVersionUpdateMessage, message);
        prefsEditor.putString(kTCUserPrefVersionUpdateURL, url);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    /**
     * Removing either key would already make the getter return null; both are removed so no half
     * of the pair is left stored.
     */
    public TCUser clearVersionUpdateMessageAndURL(boolean commitNow)
    {
        prefsEditor.remove(kTCUserPrefVersionUpdateMessage);
        prefsEditor.remove(kTCUserPrefVersionUpdateURL);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    /**
     * Keeps the creation stamps of seen messages as one comma-separated string and returns true
     * only when this stamp was not yet recorded, committing it immediately in that case.
     */
    public boolean recordMessageSeenIfUnseenAndSave(String messageCreatedAt)
    {
        String messagesSeen = prefs.getString(kTCUserPrefMessagesSeen, "");
        // Splitting on commas drops trailing empty strings, so a stored "b," splits to just ["b"]
        // and the trailing comma never matches an empty stamp.
        if (!ArrayUtils.contains(messagesSeen.split(","), messageCreatedAt))
        {
            // Prepends the new stamp: with "b," stored, recording "a" gives "a,b,", and a second
            // call with "a" then returns false.
            prefsEditor.putString(kTCUserPrefMessagesSeen, messageCreatedAt + "," + messagesSeen);
            prefsEditor.commit();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same ID twice stores it twice;
     * getProductPurchasedWithID still answers correctly because it only needs one match.
     */
    public TCUser addPurchasedProductID(String productID, boolean commitNow)
    {
        String[] oldPurchasedProductIDs = getPurchasedProductIDs();
        String[] allPurchasedProductIDs = ArrayUtils.add(oldPurchasedProductIDs, productID);
        setPurchasedProductIDs(allPurchasedProductIDs, commitNow);
        return this;
    }

    /**
     * Exact string match against the stored IDs, so case and surrounding spaces must match what
     * was stored.
     */
    public boolean getProductPurchasedWithID(String productID)
    {
        return ArrayUtils.contains(getPurchasedProductIDs(), productID);
    }

    /**
     * Joins with commas, so the IDs must not contain commas themselves or they would split into
     * separate entries on the next read.
     */
    public TCUser setPurchasedProductIDs(String[] allPurchasedProductIDs, boolean commitNow)
    {
        String purchasedProductIDsAsString = StringUtils.join(allPurchasedProductIDs, ",");
        prefsEditor.putString(kTCUserPrefPurchasedProductIDs, purchasedProductIDsAsString);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    /**
     * Splits the stored comma-joined string; when nothing is stored the empty default splits into
     * a one-element array holding an empty string rather than an empty array.
     */
    private String[] getPurchasedProductIDs()
    {
        String[] allPurchasedProductIDs = prefs.getString(kTCUserPrefPurchasedProductIDs, "").split(",");
        return allPurchasedProductIDs;
    }

    /**
     * Unlike getLastSuccessfulSynchDate this never returns null: an unset value becomes a Date at
     * millisecond 0, the start of the epoch.
     */
    public Date getLastNewsDate()
    {
        return new Date(prefs.getLong(kTCUserPrefLastNewsDate, 0));
    }

    public TCUser setLastNewsDate(Date newsDate, boolean commitNow)
    {
        // A null date is stored as 0, which reads back as the epoch date rather than null.
        prefsEditor.putLong(kTCUserPrefLastNewsDate, newsDate == null ? 0 : newsDate.getTime());
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public Date getLastSuccessfulSynchDate()
    {
        long millis = prefs.getLong(kTCUserPrefLastSynchDate, 0L);
        // 0 marks no successful synch, so both an unset key and a date stored as null come back as
        // null.
        return millis == 0 ? null : new Date(millis);
    }

    public String getPendingPurchasedProductID()
    {
        return prefs.getString(kTCUserPrefPendingPurchasedProductID, null);
    }

    public TCUser setPendingPurchasedProductID(String pendingPurchasedProductID, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefPendingPurchasedProductID, pendingPurchasedProductID);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public String getLastSynchResult()
    {
        return prefs.getString(kTCUserPrefLastSynchResult, null);
    }

    public TCUser setLastSuccessfulSynchDate(Date lastSuccessfulSynchDate, boolean commitNow)
    {
        // A null date is stored as 0, which getLastSuccessfulSynchDate turns back into null.
        prefsEditor.putLong(kTCUserPrefLastSynchDate, lastSuccessfulSynchDate == null ? 0 : lastSuccessfulSynchDate.getTime());
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public TCUser setLastSynchResult(String result, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefLastSynchResult, result);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    /**
     * Serialises one list of statistics under the given key; a null list removes the key, and a
     * serialisation failure removes it as well, so the getter then returns null instead of stale
     * data.
     */
    private TCUser setStatistics(List<Statistic> statistics, String key, boolean commitNow)
    {
        if (statistics == null)
        {
            prefsEditor.remove(key);
        }
        else
        {
            try
            {
                String asJSON = Statistic.statisticsToJSON(statistics);
                prefsEditor.putString(key, asJSON);
            }
            catch (JSONException e)
            {
                prefsEditor.remove(key);
            }
        }

        if (commitNow)
        {
            prefsEditor.commit();
        }
        return this;
    }

    /**
     * Returns null both when the key is absent and when the stored text fails to parse, so callers
     * can treat either as having no statistics.
     */
    private List<Statistic> getStatistics(String key)
    {
        String asJSON = prefs.getString(key, null);
        if (asJSON == null)
        {
            return null;
        }
        try
        {
            return Statistic.JSONToStatistics(asJSON);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * These three setters and the three matching getters share setStatistics and getStatistics,
     * each pair bound to its own key for daily, weekly or monthly figures.
     */
    public TCUser setLastSynchDailyStatistics(List<Statistic> lastSynchDailyStatistics, boolean commitNow)
    {
        return setStatistics(lastSynchDailyStatistics, kTCUserPrefLastSynchStatisticsDays, commitNow);
    }

    public TCUser setLastSynchWeeklyStatistics(List<Statistic> lastSynchWeeklyStatistics, boolean commitNow)
    {
        return setStatistics(lastSynchWeeklyStatistics, kTCUserPrefLastSynchStatisticsWeeks, commitNow);
    }

    public TCUser setLastSynchMonthlyStatistics(List<Statistic> lastSynchMonthlyStatistics, boolean commitNow)
    {
        return setStatistics(lastSynchMonthlyStatistics, kTCUserPrefLastSynchStatisticsMonths, commitNow);
    }

    public List<Statistic> getLastSynchDailyStatistics()
    {
        return getStatistics(kTCUserPrefLastSynchStatisticsDays);
    }

    public List<Statistic> getLastSynchWeeklyStatistics()
    {
        return getStatistics(kTCUserPrefLastSynchStatisticsWeeks);
    }

    public List<Statistic> getLastSynchMonthlyStatistics()
    {
        return getStatistics(kTCUserPrefLastSynchStatisticsMonths);
    }

    /**
     * Stored under a user-specific key that resetForUserChange removes.
     */
    public TCUser setMinimumCardsRequested(int minimumCardsRequested, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefMinCardsRequested, minimumCardsRequested);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public byte getDefaultTrainingModes()
    {
        // Narrowed to byte, so only the low eight bits of the stored int survive: a stored 0x1FF
        // reads back as 0xFF, which is -1 as a signed byte.
        return (byte)prefs.getInt(kTCUserPrefDefaultTrainingModes, DEFAULT_DEFAULT_TRAINING_MODES);
    }

    public boolean getDefaultTrainingModesChangedSinceSynch()
    {
        return prefs.getBoolean(kTCUserPrefDefaultTrainingModesChanged, false);
    }

    /**
     * Writes the value and its changed-since-synch flag together, so a caller must pass true when
     * the user changed it and false when the value came from a synch.
     */
    public TCUser setDefaultTrainingModes(int defaultTrainingModes, boolean changedSinceSynch, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefDefaultTrainingModes, defaultTrainingModes);
        prefsEditor.putBoolean(kTCUserPrefDefaultTrainingModesChanged, changedSinceSynch);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getStartTrainingMode()
    {
        // Defaults to 0 when no start mode has been stored.
        return prefs.getInt(kTCUserPrefStartTrainingMode, DEFAULT_START_TRAINING_MODE);
    }

    public boolean getStartTrainingModeChangedSinceSynch()
    {
        return prefs.getBoolean(kTCUserPrefStartTrainingModeChanged, false);
    }

    public TCUser setStartTrainingMode(int startTrainingMode, boolean changedSinceSynch, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefStartTrainingMode, startTrainingMode);
        prefsEditor.putBoolean(kTCUserPrefStartTrainingModeChanged, changedSinceSynch);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getChineseForm()
    {
        // Reads never return below 10: an unset key yields -1, which is raised to 10.
        return Math.max(prefs.getInt(kTCUserPrefChineseForm, -1), 10);
    }

    public boolean getChineseFormChangedSinceSynch()
    {
        return prefs.getBoolean(kTCUserPrefChineseFormChanged, false);
    }

    public TCUser setChineseForm(int chineseForm, boolean changedSinceSynch, boolean commitNow)
    {
        // The stored value is also raised to at least 10, so setting 5 stores 10.
        prefsEditor.putInt(kTCUserPrefChineseForm, Math.max(chineseForm, 10));
        prefsEditor.putBoolean(kTCUserPrefChineseFormChanged, changedSinceSynch);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    /**
     * Stored under a user-specific key that resetForUserChange removes, defaulting to false.
     */
    public boolean getLockModeSettingsUntilNextSynch()
    {
        return prefs.getBoolean(kTCUserPrefLockModeSettingsUntilSynch, false);
    }

    public TCUser setLockModeSettingsUntilNextSynch(boolean lockModeSettingsUntilNextSynch, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefLockModeSettingsUntilSynch, lockModeSettingsUntilNextSynch);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getLearningCondition()
    {
        // Defaults to DEFAULT_LEARNING_CONDITION, which is 1, when nothing is stored.
        return prefs.getInt(kTCUserPrefLearningCondition, DEFAULT_LEARNING_CONDITION);
    }

    public boolean getLearningConditionChangedSinceSynch()
    {
        return prefs.getBoolean(kTCUserPrefLearningConditionChanged, false);
    }

    public TCUser setLearningCondition(int learningCondition, boolean changedSinceSynch, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefLearningCondition, learningCondition);
        prefsEditor.putBoolean(kTCUserPrefLearningConditionChanged, changedSinceSynch);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getTrainWithNotesType()
    {
        // Defaults to 0, TRAIN_WITHOUT_NOTES, when nothing is stored.
        return prefs.getInt(kTCUserPrefTrainWithNotesType, 0);
    }

    public TCUser setTrainWithNotesType(int trainWithNotesType, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefTrainWithNotesType, trainWithNotesType);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    /**
     * Defaults to false when the preference has never been written.
     */
    public boolean getFasterMultichoice()
    {
        return prefs.getBoolean(kTCUserPrefFasterMultichoice, false);
    }

    public int getPerformedOCRCount()
    {
        return prefs.getInt(kTCUserPrefPerformedOCRCount, 0);
    }

    public TCUser incrementPerformedOCRCount(boolean commitNow)
    {
        // Reads the stored count through the getter and stages one more, so a count of 3 becomes
        // 4; the unset default of 0 becomes 1.
        int oldPerformedOCRCount = getPerformedOCRCount();
        prefsEditor.putInt(kTCUserPrefPerformedOCRCount, oldPerformedOCRCount + 1);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getSeenAppCount()
    {
        return prefs.getInt(kTCUserPrefSeenAppCount, 0);
    }

    public TCUser setSeenAppCount(int seenAppCount, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefSeenAppCount, seenAppCount);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getAnimationSpeed()
    {
        // Defaults to 1000 when no animation speed has been stored.
        return prefs.getInt(kTCUserPrefAnimationSpeed, 1000);
    }

    public TCUser setAnimationSpeed(int animationSpeed, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefAnimationSpeed, animationSpeed);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public boolean getDrawToneMarks()
    {
        return prefs.getBoolean(kTCUserPrefDrawToneMarks, false);
    }

    public int getRomanisationType()
    {
        // Stored as a decimal string rather than an int; an unset key reads as "-1".
        String setting = prefs.getString(kTCUserPrefRomanisationType, "-1");
        // Parsed and raised to at least 0, so the unset "-1" comes back as 0.
        return Math.max(Integer.valueOf(setting), 0);
    }

    public void setRomanisationType(int romanisationType, boolean commitNow)
    {
        // Negative inputs are raised to 0 before being stored as a string, so setting -2 stores
        // "0".
        prefsEditor.putString(kTCUserPrefRomanisationType, String.valueOf(Math.max(romanisationType, 0)));
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public void setShowToneColours(boolean showToneColours, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefToneColours, showToneColours);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public boolean getShowToneColours()
    {
        // Defaults to true, so tone colours are shown until the user turns them off.
        return prefs.getBoolean(kTCUserPrefToneColours, true);
    }

    public void setUseLargeFonts(boolean useLargeFonts, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefUseLargeFonts, useLargeFonts);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public boolean getUseLargeFonts()
    {
        return prefs.getBoolean(kTCUserPrefUseLargeFonts, false);
    }

    public void setUseLessEffects(boolean useLessEffects, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefUseLessEffects, useLessEffects);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public boolean getUseLessEffects()
    {
        return prefs.getBoolean(kTCUserPrefUseLessEffects, false);
    }

    public boolean getDownloadAudioWhenAddingCard()
    {
        // Defaults to true when the preference has never been written.
        return prefs.getBoolean(kTCUserPrefDownloadAudioWhenAddingCard, true);
    }

    public boolean getUseExternalStorage()
    {
        // Defaults to false; sufficientUserDetailsForAssetManagement tests whether this key exists
        // at all rather than reading its value.
        return prefs.getBoolean(kTCUserPrefUseExternalStorage, false);
    }

    public TCUser setUseExternalStorage(boolean useExternalStorage, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefUseExternalStorage, useExternalStorage);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public boolean getVerified()
    {
        // Defaults to false, and resetForUserChange removes it along with the other verified
        // values.
        return prefs.getBoolean(kTCUserPrefVerified, false);
    }

    public TCUser setVerified(boolean verified, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefVerified, verified);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public String getLastFirebaseCloudMessagingToken()
    {
        // Returns null when no token has been stored.
        return prefs.getString(kTCUserPrefLastFirebaseCloudMessagingToken, null);
    }

    public TCUser setLastFirebaseCloudMessagingToken(String token, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefLastFirebaseCloudMessagingToken, token);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public String getVerifiedID()
    {
        // Returns null when no verified ID has been stored.
        return prefs.getString(kTCUserPrefVerifiedID, null);
    }

    public TCUser setVerifiedID(String verifiedID, boolean commitNow)
    {
        prefsEditor.putString(kTCUserPrefVerifiedID, verifiedID);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getVerifiedKind()
    {
        // Defaults to 0, which is KIND_FREE.
        return prefs.getInt(kTCUserPrefVerifiedKind, 0);
    }

    public TCUser setVerifiedKind(int verifiedKind, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefVerifiedKind, verifiedKind);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public Date getVerifiedExpiry()
    {
        // Defaults to -1 when unset.
        long millis = prefs.getLong(kTCUserPrefVerifiedExpiry, -1L);
        // Both an unset key and a stored 0 or negative value mean no expiry and give null.
        if (millis <= 0)
        {
            return null;
        }
        return new Date(millis);
    }

    /**
     * Returns false when there is no expiry, so an account without an expiry date is never treated
     * as expired.
     */
    public boolean getVerifiedExpired()
    {
        Date expiryDate = getVerifiedExpiry();
        if (expiryDate == null)
        {
            return false;
        }
        // Strictly after: at the exact expiry millisecond this still returns false.
        return new Date().after(expiryDate);
    }

    public TCUser setVerifiedExpiry(Date verifiedExpiry, boolean commitNow)
    {
        // Stores the date as milliseconds through the long overload.
        return setVerifiedExpiry(verifiedExpiry.getTime(), commitNow);
    }

    public TCUser setVerifiedExpiry(long verifiedExpiry, boolean commitNow)
    {
        // A value of 0 or less stored here reads back from getVerifiedExpiry as no expiry.
        prefsEditor.putLong(kTCUserPrefVerifiedExpiry, verifiedExpiry);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public int getVerifiedMaxLists()
    {
        // Defaults to DEFAULT_MAX_LISTS, which is 2, when no verified maximum is stored.
        return prefs.getInt(kTCUserPrefVerifiedMaxLists, DEFAULT_MAX_LISTS);
    }

    public TCUser setVerifiedMaxLists(int verifiedMaxLists, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefVerifiedMaxLists, verifiedMaxLists);
        if (commitNow)
        {
            prefsEditor.commit();
        }

        return this;
    }

    public void clearVerifiedCardLimits(boolean commitNow)
    {
        // After removal getVerifiedCardLimits returns null, and so does
        // getVerifiedCardLimitApplicableNow.
        prefsEditor.remove(kTCUserPrefVerifiedCardLimits);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    /**
     * Returns null when no limits are stored or when the stored JSON cannot be parsed.
     */
    public ArrayList<CardLimit> getVerifiedCardLimits()
    {
        String asJSON = prefs.getString(kTCUserPrefVerifiedCardLimits, null);
        if (asJSON == null)
        {
            return null;
        }
        try
        {
            // A single entry missing its keys makes the whole parse throw, so one bad entry loses
            // the entire list.
            return CardLimit.JSONToCardLimits(asJSON);
        }
        catch (JSONException e)
        {
            // Parse failures are reported as null, which callers cannot tell apart from no limits
            // being stored.
            return null;
        }
    }

    public CardLimit getVerifiedCardLimitApplicableNow()
    {
        ArrayList<CardLimit> verifiedCardLimits = getVerifiedCardLimits();
        if (verifiedCardLimits == null)
        {
            return null;
        }

        // Picks the limit whose until-date is the nearest one strictly after the current time;
        // null if every stored limit has already passed.
        return CardLimit.earliestLimitAfter(verifiedCardLimits, new Date());
    }

    // Sets the number of cards of each stored limit with the same until-date as the given one, then saves.
    public TCUser updateVerifiedCardLimitAndSave(CardLimit limit)
    {
        ArrayList<CardLimit> verifiedCardLimits = getVerifiedCardLimits();
        for (CardLimit oldLimit : verifiedCardLimits)
        {
            // Date.equals compares exact milliseconds, so only limits with the same until-date to
            // the millisecond are changed, and every matching one is updated.
            if (oldLimit.untilDate.equals(limit.untilDate))
            {
                oldLimit.numberOfCards = limit.numberOfCards;
            }
        }
        // Writes the whole list back as JSON and commits it through save().
        return setVerifiedCardLimitsAndSave(verifiedCardLimits);
    }

    public TCUser addVerifiedCardLimitAndSave(int numberOfCards, Date untilDate)
    {
        // Wraps the values in a CardLimit and delegates, so both overloads end in the same
        // serialise-and-commit step.
        return addVerifiedCardLimitAndSave(new CardLimit(numberOfCards, untilDate));
    }

    public TCUser addVerifiedCardLimitAndSave(CardLimit limit)
    {
        ArrayList<CardLimit> verifiedCardLimits = getVerifiedCardLimits();
        // No stored list, or an unparsable one, starts a new list, which replaces the old stored
        // value when saved.
        if (verifiedCardLimits == null)
        {
            verifiedCardLimits = new ArrayList<>();
        }
        // Appended without checking for an existing limit with the same until-date, so two limits
        // may share one date.
        verifiedCardLimits.add(limit);

        return setVerifiedCardLimitsAndSave(verifiedCardLimits);
    }

    /**
     * Serialises the full list and commits it immediately.
     */
    public TCUser setVerifiedCardLimitsAndSave(ArrayList<CardLimit> verifiedCardLimits)
    {
        try
        {
            String asJSON = CardLimit.cardLimitsToJSON(verifiedCardLimits);
            prefsEditor.putString(kTCUserPrefVerifiedCardLimits, asJSON);
        }
        catch (JSONException e)
        {
            // On a serialisation failure nothing is staged or committed and the method returns
            // null instead of this, so a chained call on the result would fail.
            return null;
        }

        // save() commits this change along with anything else pending on the shared editor.
        return save();
    }

    public int getFirstSleepingDays()
    {
        // Defaults to 5 when no value is stored, including after resetForUserChange removes it.
        return prefs.getInt(kTCUserPrefFirstSleepingDays, 5);
    }

    public void setFirstSleepingDays(int firstSleepingDays, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefFirstSleepingDays, firstSleepingDays);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public int[] getModesUsed()
    {
        int modesUsedSet = prefs.getInt(kTCUserPrefModesUsed, 0);
        // Modes are stored as one integer bit set; TCCardTrainingUtils turns it into an array of
        // individual modes.
        return TCCardTrainingUtils.modesInSet(modesUsedSet, false);
    }

    public boolean getModeUsed(int mode)
    {
        int modesUsedSet = prefs.getInt(kTCUserPrefModesUsed, 0);
        // An unset key reads as 0, the empty set.
        return TCCardTrainingUtils.isModeInSet(mode, modesUsedSet);
    }

    public void addUsedMode(int mode, boolean commitNow)
    {
        int oldModesUsedSet = prefs.getInt(kTCUserPrefModesUsed, 0);
        // TCCardTrainingUtils combines the mode with the existing set, so calling this repeatedly
        // for the same mode is expected to leave the set as it was.
        int modesUsedSet = TCCardTrainingUtils.setByAddingMode(oldModesUsedSet, mode);
        prefsEditor.putInt(kTCUserPrefModesUsed, modesUsedSet);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public void setBookmarkedLists(String listsString, boolean commitNow)
    {
        // The string is stored exactly as given; this class does not parse or check its format.
        prefsEditor.putString(kTCUserPrefBookmarkedLists, listsString);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public String getBookmarkedLists()
    {
        // Defaults to an empty string rather than null when nothing is bookmarked.
        return prefs.getString(kTCUserPrefBookmarkedLists, "");
    }

    public boolean getTipSeen(String tipName)
    {
        String tipsSeen = prefs.getString(kTCUserPrefTipsSeen, "");
        // Tips are stored as names each followed by ";", so with "intro;swipe;" stored, a check
        // for "swipe" looks for "swipe;".
        return tipsSeen.contains(tipName + ";");
    }

    // Records the given named tip being seen and committed if it has not already
    // happened, and returns true in that case.
    public boolean oneTimeTip(String tipName)
    {
        if (getTipSeen(tipName))
        {
            return false;
        }
        // Always commits, so the tip stays recorded even if no other change is saved.
        addSeenTip(tipName, true);
        return true;
    }

    // Appends the given named tip to the tips seen, committing if asked.
    public void addSeenTip(String tipName, boolean commitNow)
    {
        String tipsSeen = prefs.getString(kTCUserPrefTipsSeen, "");
        // Appends without checking for an existing entry, so calling this twice for one tip stores
        // it twice; getTipSeen still returns true.
        tipsSeen += tipName + ";";
        prefsEditor.putString(kTCUserPrefTipsSeen, tipsSeen);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public int getMaximumGroupIDSinceSynch()
    {
        // Defaults to 0 when nothing has been recorded since the last clear.
        return prefs.getInt(kTCUserPrefMaximumGroupIDSinceSynch, 0);
    }

    public void clearMaximumGroupIDSinceSynch(boolean commitNow)
    {
        // Removing the key makes the next setMaximumGroupIDSinceSynchIfGreaterThanExisting compare
        // against 0.
        prefsEditor.remove(kTCUserPrefMaximumGroupIDSinceSynch);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public void setMaximumGroupIDSinceSynchIfGreaterThanExisting(int maximumGroupID, boolean commitNow)
    {
        int existingLatest = prefs.getInt(kTCUserPrefMaximumGroupIDSinceSynch, 0);
        // Only a strictly greater ID replaces the stored one: with 40 stored, 35 and 40 leave 40,
        // while 41 stores 41.
        if (maximumGroupID > existingLatest)
        {
            prefsEditor.putInt(kTCUserPrefMaximumGroupIDSinceSynch, maximumGroupID);
        }
        // Commits even when nothing changed here, which still writes any pending changes left on
        // the shared editor.
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public void setLastTrainingSilent(boolean lastTrainingSilent, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefLastTrainingSilent, lastTrainingSilent);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public boolean getLastTrainingSilent()
    {
        // Defaults to false when nothing has been recorded.
        return prefs.getBoolean(kTCUserPrefLastTrainingSilent, false);
    }

    public void setLastTrainingMethod(int lastTrainingMethod, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefLastTrainingMethod, lastTrainingMethod);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public int getLastTrainingMethod()
    {
        // Defaults to 0, METHOD_HONESTY, when nothing has been recorded.
        return prefs.getInt(kTCUserPrefLastTrainingMethod, 0);
    }

    /**
     * Returns the list IDs saved for a folder only when that folder is the one last saved; any
     * other folder gets an empty array.
     */
    public int[] getLastTrainingFolderListIDs(int thisFolderGroupID)
    {
        // -1 marks no saved folder, so a folder whose groupID is -1 would match an unset key here.
        int lastFolderGroupID = prefs.getInt(kTCUserPrefLastTrainingFolder, -1);
        if (lastFolderGroupID != thisFolderGroupID)
        {
            return new int[0];
        }
        String asString = prefs.getString(kTCUserPrefLastTrainingFolderLists, null);
        if (asString == null)
        {
            return new int[0];
        }
        // The IDs are comma-joined: "12,3,7" becomes [12, 3, 7], in the stored order.
        String[] individualListIDStrings = asString.split(",");
        int[] listIDs = new int[individualListIDStrings.length];
        for (int i=0; i < listIDs.length; i++)
        {
            try
            {
                listIDs[i] = Integer.parseInt(individualListIDStrings[i]);
            }
            catch (NumberFormatException e)
            {
                // One unparsable entry discards the whole saved selection and returns an empty
                // array rather than a partial one.
                TCPlatformLog.e("TCUser", "<< ERROR PARSING IDs IN \"" + asString + "\" >>");
                return new int[0];
            }
        }
        return listIDs;
    }

    public void clearLastTrainingFolderLists(TCContentGroup parentFolder, boolean commitNow)
    {
        // Removes both the folder and its list IDs so they cannot be left out of step with each
        // other.
        prefsEditor.remove(kTCUserPrefLastTrainingFolder);
        prefsEditor.remove(kTCUserPrefLastTrainingFolderLists);
        if (commitNow)
        {
            prefsEditor.commit();
        }

    }

    /**
     * Saves which lists of a folder were last trained; does nothing when the folder is null or the
     * lists yield no IDs, leaving any earlier saved selection in place.
     */
    public void setLastTrainingFolderLists(TCContentGroup parentFolder, Collection<TCContentGroup> lists, boolean commitNow)
    {
        if (parentFolder == null)
        {
            return;
        }
        // A TreeSet of strings drops duplicate IDs and sorts them as text, so IDs 3, 12 and 7 are
        // stored as "12,3,7".
        Set<String> allIDs = new TreeSet<>();
        for (TCContentGroup list : lists)
        {
            allIDs.add("" + list.groupID);
        }
        if (allIDs.size() == 0)
        {
            return;
        }
        // The folder ID and the list IDs are staged together, so getLastTrainingFolderListIDs can
        // match the lists to their folder.
        prefsEditor.putInt(kTCUserPrefLastTrainingFolder, parentFolder.groupID);
        prefsEditor.putString(kTCUserPrefLastTrainingFolderLists, StringUtils.join(allIDs, ","));
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public void setLastAutofill(int autofill, boolean commitNow)
    {
        prefsEditor.putInt(kTCUserPrefLastAutofill, autofill);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public int getLastAutofill()
    {
        return prefs.getInt(kTCUserPrefLastAutofill, 0);
    }

    public boolean getSendSearchFeedback()
    {
        // Defaults to true when the preference has never been written.
        return prefs.getBoolean(kTCUserPrefSendSearchFeedback, true);
    }

    public boolean getUseHTTPS()
    {
        // Defaults to true, so HTTPS is used until it is turned off.
        return prefs.getBoolean(kTCUserPrefUseHTTPS, true);
    }

    public void setUseHTTPS(boolean useHTTPS, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefUseHTTPS, useHTTPS);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public boolean getUseFlexibleTrainingChangedSinceSynch()
    {
        return prefs.getBoolean(kTCUserPrefUseFlexibleTrainingChanged, false);
    }

    public boolean getUseFlexibleTraining()
    {
        // Defaults to true; the value and its changed-since-synch flag are written together by the
        // setter below.
        return prefs.getBoolean(kTCUserPrefUseFlexibleTraining, true);
    }

    public void setUseFlexibleTraining(boolean useFlexibleTraining, boolean changedSinceSynch, boolean commitNow)
    {
        prefsEditor.putBoolean(kTCUserPrefUseFlexibleTraining, useFlexibleTraining);
        prefsEditor.putBoolean(kTCUserPrefUseFlexibleTrainingChanged, changedSinceSynch);
        if (commitNow)
        {
            prefsEditor.commit();
        }
    }

    public boolean getConfirmNewRound()
    {
        // Defaults to true when the preference has never been written.
        return prefs.getBoolean(kTCUserPrefConfirmNewRound, true);
    }

    public void recordFruitlessSearch(String fruitlessSearch, boolean commitImmediately)
    {
        String existing = prefs.getString(kTCUserPrefFruitlessSearches, "");
        // Each search is trimmed and ended with ";": with "ni hao;" stored, recording " xie "
        // gives "ni hao;xie;".
        String updated = existing + fruitlessSearch.trim() + ";";
        prefsEditor.putString(kTCUserPrefFruitlessSearches, updated);
        if (commitImmediately)
        {
            prefsEditor.commit();
        }
    }

    public void clearFruitlessSearches(boolean commitImmediately)
    {
        prefsEditor.remove(kTCUserPrefFruitlessSearches);
        if (commitImmediately)
        {
            prefsEditor.commit();
        }
    }

    public String getFruitlessSearches()
    {
        return prefs.getString(kTCUserPrefFruitlessSearches, "");
    }

    /**
     * Commits everything pending on the shared editor and returns this, so it can end a chain of
     * setters called with commitNow false.
     */
    public TCUser save()
    {
        prefsEditor.commit();
        return this;
    }

    /**
     * All three checks must pass: verified, of the subscriber kind, and an expiry at or beyond
     * MAX_EXPIRY_IS_LIFETIME.
     */
    public boolean isVerifiedLifetimeSubscriber()
    {
        if (!getVerified())
        {
            return false;
        }
        if (getVerifiedKind() != KIND_SUBSCRIBER)
        {
            return false;
        }
        Date expiresDate = getVerifiedExpiry();
        // A missing expiry fails this check, so a verified subscriber with no expiry date is not
        // counted as lifetime.
        if (expiresDate == null || expiresDate.getTime() < MAX_EXPIRY_IS_LIFETIME)
        {
            return false;
        }
        return true;
    }

    /**
     * True only for a verified subscriber whose stored maximum list count is at least
     * MAX_LISTS_IS_LIMITLESS.
     */
    public boolean isVerifiedUnlimitedLists()
    {
        if (!getVerified())
        {
            return false;
        }
        if (getVerifiedKind() != KIND_SUBSCRIBER)
        {
            return false;
        }
        // Unverified users fall back to DEFAULT_MAX_LISTS, 2, but they have already been rejected
        // by the checks above.
        if (getVerifiedMaxLists() < MAX_LISTS_IS_LIMITLESS)
        {
            return false;
        }
        return true;
    }

    public int getMaximumCardsPerList()
    {
        // A fixed value that does not depend on any stored setting or account kind.
        return 100;
    }

    // Statistics =================================================================
    public static class Statistic
    {
        /**
         * JSON field names written by toJSONObject and read by the JSONObject constructor;
         * changing one makes figures already stored read back as zeros.
         */
        private static final String kStatisticTimestampKey = "timestamp";
        private static final String kStatisticUnlearnedKey = "unlearned";
        private static final String kStatisticSleepingKey = "sleeping";
        private static final String kStatisticLearnedKey = "learned";

        /**
         * Timestamp of the figures, plus the number of unlearned, sleeping and learned cards at
         * that time.
         */
        public long timestamp;
        public int numUnlearned;
        public int numSleeping;
        public int numLearned;

        public Statistic(long timestamp, int numUnlearned, int numSleeping, int numLearned)
        {
            this.timestamp = timestamp;
            this.numUnlearned = numUnlearned;
            this.numSleeping = numSleeping;
            this.numLearned = numLearned;
        }

        /**
         * If any of the four keys is missing or of the wrong type, every field is set to 0, even
         * those already read, so a bad entry becomes an all-zero statistic instead of failing the
         * whole list.
         */
        public Statistic(JSONObject fromJSON)
        {
            try
            {
                this.timestamp = fromJSON.getLong(kStatisticTimestampKey);
                this.numUnlearned = fromJSON.getInt(kStatisticUnlearnedKey);
                this.numSleeping = fromJSON.getInt(kStatisticSleepingKey);
                this.numLearned = fromJSON.getInt(kStatisticLearnedKey);
            }
            catch (JSONException e)
            {
                this.timestamp = 0;
                this.numUnlearned = 0;
                this.numSleeping = 0;
                this.numLearned = 0;
            }
        }

        /**
         * Produces the four-key object that the JSONObject constructor reads back.
         */
        JSONObject toJSONObject() throws JSONException
        {
            JSONObject result = new JSONObject();
            result.put(kStatisticTimestampKey, timestamp);
            result.put(kStatisticUnlearnedKey, numUnlearned);
            result.put(kStatisticSleepingKey, numSleeping);
            result.put(kStatisticLearnedKey, numLearned);
            return result;
        }

        /**
         * Builds a JSON array with one object per statistic, in the collection's iteration order.
         */
        static String statisticsToJSON(Collection<Statistic> statistics) throws JSONException
        {
            JSONArray result = new JSONArray();
            for (Statistic statistic : statistics)
            {
                result.put(statistic.toJSONObject());
            }

            return result.toString();
        }

        /**
         * An element that is not a JSON object makes getJSONObject throw and the whole call fails,
         * while an object with missing keys becomes a zeroed statistic.
         */
        static ArrayList<Statistic> JSONToStatistics(String asJSON) throws JSONException
        {
            ArrayList<Statistic> result = new ArrayList<>();
            JSONArray asJSONArray = new JSONArray(asJSON);
            for (int i = 0; i < asJSONArray.length(); i++)
            {
                result.add(new Statistic(asJSONArray.getJSONObject(i)));
            }
            return result;
        }

        public int all()
        {
            // Total across the three groups: 10 unlearned, 5 sleeping and 20 learned give 35.
            return numUnlearned + numSleeping + numLearned;
        }

    }

    /**
     * A number of cards paired with an until-date, stored as a JSON array under the verified card
     * limits key and read back through JSONToCardLimits.
     */
    public static class CardLimit
    {
        /**
         * JSON field names shared by toJSONObject and the JSONObject constructor; renaming one
         * makes stored limits fail to parse.
         */
        private static final String kCardLimitNumberOfCardsKey = "numberOfCards";
        private static final String kCardLimitDateKey = "untilDate";
        public int numberOfCards;
        /**
         * Compared by exact millisecond in updateVerifiedCardLimitAndSave and earliestLimitAfter.
         */
        public Date untilDate;

        public CardLimit(int numberOfCards, Date untilDate)
        {
            this.numberOfCards = numberOfCards;
            this.untilDate = untilDate;
        }

        /**
         * Unlike Statistic, a missing key throws here, which fails the whole list in
         * JSONToCardLimits.
         */
        CardLimit(JSONObject fromJSON) throws JSONException
        {
            this.numberOfCards = fromJSON.getInt(kCardLimitNumberOfCardsKey);
            // The date is stored as milliseconds, so it round-trips through toJSONObject to the
            // same instant.
            this.untilDate = new Date(fromJSON.getLong(kCardLimitDateKey));
        }

        JSONObject toJSONObject() throws JSONException
        {
            JSONObject result = new JSONObject();
            result.put(kCardLimitNumberOfCardsKey, numberOfCards);
            result.put(kCardLimitDateKey, untilDate.getTime());
            return result;
        }

        /**
         * One JSON object per limit, in list order.
         */
        static String cardLimitsToJSON(ArrayList<CardLimit> cardLimits) throws JSONException
        {
            JSONArray result = new JSONArray();
            for (CardLimit cardLimit : cardLimits)
            {
                result.put(cardLimit.toJSONObject());
            }

            return result.toString();
        }

        /**
         * Rebuilds the limits in stored order; any malformed element makes the whole call throw.
         */
        static ArrayList<CardLimit> JSONToCardLimits(String asJSON) throws JSONException
        {
            ArrayList<CardLimit> result = new ArrayList<>();
            JSONArray asJSONArray = new JSONArray(asJSON);
            for (int i = 0; i < asJSONArray.length(); i++)
            {
                result.add(new CardLimit(asJSONArray.getJSONObject(i)));
            }
            return result;
        }

        /**
         * Returns the limit with the earliest until-date strictly after dateNow, or null when none
         * is later than it.
         */
        static CardLimit earliestLimitAfter(ArrayList<CardLimit> cardLimits, Date dateNow)
        {
            CardLimit closestCardLimit = null;
            long closestDueDate = -1;
            long now = dateNow.getTime();

            for (CardLimit cardLimit : cardLimits)
            {
                long cardLimitDate = cardLimit.untilDate.getTime();
                // Limits at or before now are skipped: with now at day 10 and limits until days 8,
                // 12 and 15, day 8 is ignored.
                if (cardLimitDate > now)
                {
                    // Strict comparison keeps the first limit found when two share the nearest
                    // date; in the example above the day 12 limit wins over day 15.
                    if (closestCardLimit == null || cardLimitDate < closestDueDate)
                    {
                        closestCardLimit = cardLimit;
                        closestDueDate = cardLimitDate;
                    }
                }
            }

            return closestCardLimit;
        }
    }
}
