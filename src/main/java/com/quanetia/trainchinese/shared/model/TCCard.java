/*
 * Models one study card for a word: its stored learning counters, status code, sleep timing, notes
 * and per-day usage strings, persisted through ORMLite annotations and exchanged with a synch peer
 * as string key/value maps. Each constructor fills static reflection caches once, listing the
 * SynchField-annotated fields and indexing them by synch parameter and by field name.
 * applySynchFieldsFromHashMapWithMainValue writes incoming strings into fields through the
 * parameter index. applySynchFieldsFromObjectToHashMapAndGetMainValue and getJSONSummary read this
 * class's own synch fields back out. Underscore-prefixed counters shadow the plain ones and are
 * filled either by incoming synch values or by copyCountersToReceivedCounters.
 */
package com.quanetia.trainchinese.shared.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "cards")
public class TCCard extends TCAbstractContent {
	private final static String LOG_TAG = "TCCard";

	/**
	 * These strings equal the status and lastTestedDate field names, which ORMLite uses as column
	 * names when no columnName is given, so they can name those columns in queries.
	 */
	public final static String FIELD_STATUS = "status";
	public final static String FIELD_LAST_TESTED_DATE = "lastTestedDate";

	/**
	 * Codes held in the byte status field; isSleeping treats only STATUS_SLEEPING and
	 * STATUS_PHONE_REQUESTS_SLEEP as asleep, and cardsWithStatus or cardsWithEitherStatus select
	 * cards by these values.
	 */
	public final static byte STATUS_NORMAL = 0;
	public final static byte STATUS_JUST_WOKE_UP = 1;
	public final static byte STATUS_SLEEPING = 6;
	public final static byte STATUS_PHONE_REQUESTS_SLEEP = 16;
	public final static byte STATUS_PHONE_REQUESTS_FINISH = 18;
	public final static byte STATUS_PHONE_REQUESTS_DELETE = 19;
	public final static byte STATUS_KEEPING = 0x1C;

	/**
	 * Either of the two sleep codes, 6 or 16, counts as asleep;
	 * getDateDueToWakeOrNullIfNotSleepingOrUnknown relies on this test before computing a wake
	 * date.
	 */
	public boolean isSleeping() {
		return (this.status == STATUS_PHONE_REQUESTS_SLEEP) || (this.status == STATUS_SLEEPING);
	}

	@DatabaseField
	@SynchField(parameter = "LA")
	@VersionField(minVersion = 4)
	int cardUnlearnedSinceSynch;

	public int getCardUnlearnedSinceSynch() {
		return this.cardUnlearnedSinceSynch;
	}

	public void setCardUnlearnedSinceSynch(int cardModifiedSinceSynch) {
		this.cardUnlearnedSinceSynch = cardModifiedSinceSynch;
	}

	/**
	 * Static caches shared by every card: the synch fields of this class, the same list followed
	 * by those of TCAbstractContent, the combined list keyed by synch parameter, and the class
	 * list keyed by field name.
	 */
	private static List<Field> _sharedClassFields = null;
	private static List<Field> _sharedAbstractAndClassFields = null;

	private static HashMap<String, Field> _sharedAbstractAndClassFieldsBySynchParam = null;
	private static HashMap<String, Field> _sharedClassFieldsByName = null;

	/**
	 * The reflection caches are static and built lazily by the constructors. Class fields come
	 * first and TCAbstractContent fields after.
	 */
	public TCCard() {
		// ORMLite builds loaded cards through this no-argument constructor, so cards read from the
		// database also trigger the cache fill.
		initSharedFields();
	}

	/**
	 * Builds the caches in dependency order: the combined list copies the class list, the
	 * parameter map reads the combined list, and the name map reads the class list, so the blocks
	 * cannot be reordered. Each block runs only while its cache is still null, so later
	 * constructor calls do no reflection.
	 */
	private void initSharedFields() {
		if (_sharedClassFields == null) {
			_sharedClassFields = new ArrayList<Field>();

			// Synch fields declared in this class
			for (Field f : Arrays.asList(this.getClass().getDeclaredFields())) {
				// Only fields carrying SynchField enter the caches; fields such as
				// modifiedSinceSynch, newOnDevice or lastTestedDate are stored by ORMLite but
				// never synched through these maps.
				if (f.isAnnotationPresent(SynchField.class)) {
					_sharedClassFields.add(f);
				}
			}
		}

		if (_sharedAbstractAndClassFields == null) {
			_sharedAbstractAndClassFields = new ArrayList<Field>();
			_sharedAbstractAndClassFields.addAll(_sharedClassFields);

			// Followed by the synch fields of TCAbstractContent
			for (Field f : Arrays.asList(TCAbstractContent.class.getDeclaredFields())) {
				if (f.isAnnotationPresent(SynchField.class)) {
					_sharedAbstractAndClassFields.add(f);
				}
			}
		}

		if (_sharedAbstractAndClassFieldsBySynchParam == null) {
			_sharedAbstractAndClassFieldsBySynchParam = new HashMap<String, Field>();
			SynchField annotation;

			for (Field f : _sharedAbstractAndClassFields) {
				annotation = f.getAnnotation(SynchField.class);
				// If two fields declared the same parameter, the one later in the combined list
				// would replace the earlier one in this map.
				_sharedAbstractAndClassFieldsBySynchParam.put(annotation.parameter(), f);
			}
		}

		if (_sharedClassFieldsByName == null) {
			_sharedClassFieldsByName = new HashMap<String, Field>();

			for (Field f : _sharedClassFields) {
				// Keyed by Java field name so copyCountersToReceivedCounters can find the plain
				// counter for an underscore-prefixed one by dropping its first character.
				_sharedClassFieldsByName.put(f.getName(), f);
			}
		}
	}

	public TCCard(int wordID, String simplified, String traditional, String pinyin, String translation, String notes,
			String regularUsage, String translationUsage, String dictationUsage) {
		super(wordID, simplified, traditional, pinyin, translation, notes, regularUsage, translationUsage,
				dictationUsage);
		initSharedFields();
	}

	/**
	 * Returns a new list, in input order, of the cards whose status equals the given code; the
	 * byte status is widened to int, so passing STATUS_KEEPING (0x1C, that is 28) matches cards
	 * with status 28. Null entries are skipped because instanceof is false for null, and the input
	 * list is not changed.
	 */
	public static List<TCCard> cardsWithStatus(List<TCCard> _allCards, int status) {
		List<TCCard> _cardsWithStatus = new ArrayList<TCCard>();

		for (TCAbstractContent abs : _allCards) {
			if (abs instanceof TCCard) {
				TCCard card = (TCCard) abs;

				if (card.status == status) {
					_cardsWithStatus.add(card);
				}
			}
		}

		return _cardsWithStatus;
	}

	/**
	 * Same filter over a mixed collection: non-card entries and nulls are skipped, and a card is
	 * kept if its status matches either code. Passing STATUS_SLEEPING and
	 * STATUS_PHONE_REQUESTS_SLEEP yields exactly the cards isSleeping reports as asleep.
	 */
	public static List<TCCard> cardsWithEitherStatus(Collection<TCAbstractContent> allCards, int status1, int status2) {
		List<TCCard> _cardsWithStatus = new ArrayList<TCCard>();

		for (TCAbstractContent abs : allCards) {
			if (abs instanceof TCCard) {
				TCCard card = (TCCard) abs;

				if ((card.status == status1) || (card.status == status2)) {
					_cardsWithStatus.add(card);
				}
			}
		}

		return _cardsWithStatus;
	}

	/**
	 * Has neither DatabaseField nor SynchField, so ORMLite does not persist it and the synch
	 * caches do not include it.
	 */
	@VersionField(maxVersion = 2, minVersion = 0)
	int trainingID;

	@DatabaseField
	@SynchField(parameter = "tmd")
	byte trainingMode;

	public byte getTrainingModeSet() {
		return this.trainingMode;
	}

	public void setTrainingModeSet(byte trainingModeSet) {
		this.trainingMode = trainingModeSet;
	}

	/**
	 * Incoming "ST" values are parsed with Byte.parseByte, so a value outside -128..127 throws
	 * NumberFormatException during synch.
	 */
	@DatabaseField
	@SynchField(parameter = "ST")
	byte status;

	public byte getStatus() {
		return this.status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	/**
	 * Appends the wordID, the same value equals uses as the card's identity.
	 */
	public String toString() {
		return super.toString() + " (wordID = " + wordID + ")";
	}

	/**
	 * Within this class numPasses changes only through ORMLite loading or synch under "nPa";
	 * resetLearningStatistics leaves it as is.
	 */
	@DatabaseField
	@SynchField(parameter = "nPa")
	int numPasses;

	public int getNumPasses() {
		return this.numPasses;
	}

	@DatabaseField
	@SynchField(parameter = "nCR")
	int numSimplifiedReadingRight;

	@DatabaseField
	@SynchField(parameter = "nCW")
	int numSimplifiedReadingWrong;

	@DatabaseField
	@SynchField(parameter = "nDR")
	int numSimplifiedDictationRight;

	@DatabaseField
	@SynchField(parameter = "nDW")
	int numSimplifiedDictationWrong;

	@DatabaseField
	@SynchField(parameter = "nTradCR")
	int numTraditionalReadingRight;

	@DatabaseField
	@SynchField(parameter = "nTradCW")
	int numTraditionalReadingWrong;

	@DatabaseField
	@SynchField(parameter = "nTradDR")
	int numTraditionalDictationRight;

	@DatabaseField
	@SynchField(parameter = "nTradDW")
	int numTraditionalDictationWrong;

	@DatabaseField
	@SynchField(parameter = "nAR")
	int numRecognitionRight;

	@DatabaseField
	@SynchField(parameter = "nAW")
	int numRecognitionWrong;

	@DatabaseField
	@SynchField(parameter = "nTR")
	int numTranslationRight;

	@DatabaseField
	@SynchField(parameter = "nTW")
	int numTranslationWrong;

	/**
	 * Each inc method adds points with plain int addition, so a negative argument lowers the
	 * counter; the underscore-prefixed mirrors are not touched.
	 */
	public void incNumSimplifiedReadingRight(int points) {
		this.numSimplifiedReadingRight += points;
	}

	public void incNumSimplifiedReadingWrong(int points) {
		this.numSimplifiedReadingWrong += points;
	}

	public void incNumSimplifiedDictationRight(int points) {
		this.numSimplifiedDictationRight += points;
	}

	public void incNumSimplifiedDictationWrong(int points) {
		this.numSimplifiedDictationWrong += points;
	}

	public void incNumTraditionalReadingRight(int points) {
		this.numTraditionalReadingRight += points;
	}

	public void incNumTraditionalReadingWrong(int points) {
		this.numTraditionalReadingWrong += points;
	}

	public void incNumTraditionalDictationRight(int points) {
		this.numTraditionalDictationRight += points;
	}

	public void incNumTraditionalDictationWrong(int points) {
		this.numTraditionalDictationWrong += points;
	}

	public void incNumRecognitionRight(int points) {
		this.numRecognitionRight += points;
	}

	public void incNumRecognitionWrong(int points) {
		this.numRecognitionWrong += points;
	}

	public void incNumTranslationRight(int points) {
		this.numTranslationRight += points;
	}

	public void incNumTranslationWrong(int points) {
		this.numTranslationWrong += points;
	}

	/**
	 * These setters replace counters directly with no range check, and the mirrors stay as they
	 * were.
	 */
	public void setNumTranslationRight(int _numTranslationMasterPoints) {
		this.numTranslationRight = _numTranslationMasterPoints;
	}

	public int getNumTranslationRight() {
		return this.numTranslationRight;
	}

	public void setNumSimplifiedReadingRight(int _numReadingMasterPoints) {
		this.numSimplifiedReadingRight = _numReadingMasterPoints;
	}

	public int getNumSimplifiedReadingRight() {
		return this.numSimplifiedReadingRight;
	}

	public void setNumSimplifiedDictationRight(int numDictationRight) {
		this.numSimplifiedDictationRight = numDictationRight;
	}

	public int getNumSimplifiedDictationRight() {
		return this.numSimplifiedDictationRight;
	}

	public void setNumTraditionalReadingRight(int _numReadingMasterPoints) {
		this.numTraditionalReadingRight = _numReadingMasterPoints;
	}

	public int getNumTraditionalReadingRight() {
		return this.numTraditionalReadingRight;
	}

	public void setNumTraditionalDictationRight(int numDictationRight) {
		this.numTraditionalDictationRight = numDictationRight;
	}

	public int getNumTraditionalDictationRight() {
		return this.numTraditionalDictationRight;
	}

	public void setNumRecognitionRight(int numRecognitionRight) {
		this.numRecognitionRight = numRecognitionRight;
	}

	public int getNumRecognitionRight() {
		return this.numRecognitionRight;
	}

	public void setNumTranslationWrong(int _numTranslationMasterPoints) {
		this.numTranslationWrong = _numTranslationMasterPoints;
	}

	public int getNumTranslationWrong() {
		return this.numTranslationWrong;
	}

	public void setNumSimplifiedReadingWrong(int numReadingWrong) {
		this.numSimplifiedReadingWrong = numReadingWrong;
	}

	public int getNumSimplifiedReadingWrong() {
		return this.numSimplifiedReadingWrong;
	}

	public void setNumSimplifiedDictationWrong(int numDictationWrong) {
		this.numSimplifiedDictationWrong = numDictationWrong;
	}

	public int getNumSimplifiedDictationWrong() {
		return this.numSimplifiedDictationWrong;
	}

	public void setNumTraditionalReadingWrong(int numReadingWrong) {
		this.numTraditionalReadingWrong = numReadingWrong;
	}

	public int getNumTraditionalReadingWrong() {
		return this.numTraditionalReadingWrong;
	}

	public void setNumTraditionalDictationWrong(int numDictationWrong) {
		this.numTraditionalDictationWrong = numDictationWrong;
	}

	public int getNumTraditionalDictationWrong() {
		return this.numTraditionalDictationWrong;
	}

	public void setNumRecognitionWrong(int numRecognitionWrong) {
		this.numRecognitionWrong = numRecognitionWrong;
	}

	public int getNumRecognitionWrong() {
		return this.numRecognitionWrong;
	}

	/**
	 * Pass counters have no inc methods here; they change only through their setters, ORMLite
	 * loading or synch.
	 */
	@DatabaseField
	@SynchField(parameter = "tTR")
	int numTranslationPasses;

	public void setNumTranslationPasses(int translationPasses) {
		this.numTranslationPasses = translationPasses;
	}

	public int getNumTranslationPasses() {
		return this.numTranslationPasses;
	}

	@DatabaseField
	@SynchField(parameter = "tCR")
	int numSimplifiedReadingPasses;

	public void setNumSimplifiedReadingPasses(int _readingPasses) {
		this.numSimplifiedReadingPasses = _readingPasses;
	}

	public int getNumSimplifiedReadingPasses() {
		return this.numSimplifiedReadingPasses;
	}

	@DatabaseField
	@SynchField(parameter = "tDR")
	int numSimplifiedDictationPasses;

	public void setNumSimplifiedDictationPasses(int numDictationPasses) {
		this.numSimplifiedDictationPasses = numDictationPasses;
	}

	public int getNumSimplifiedDictationPasses() {
		return this.numSimplifiedDictationPasses;
	}

	@DatabaseField
	@SynchField(parameter = "tTradCR")
	int numTraditionalReadingPasses;

	public void setNumTraditionalReadingPasses(int _readingPasses) {
		this.numTraditionalReadingPasses = _readingPasses;
	}

	public int getNumTraditionalReadingPasses() {
		return this.numTraditionalReadingPasses;
	}

	@DatabaseField
	@SynchField(parameter = "tTradDR")
	int numTraditionalDictationPasses;

	public void setNumTraditionalDictationPasses(int numDictationPasses) {
		this.numTraditionalDictationPasses = numDictationPasses;
	}

	public int getNumTraditionalDictationPasses() {
		return this.numTraditionalDictationPasses;
	}

	@DatabaseField
	@SynchField(parameter = "tAR")
	int numRecognitionPasses;

	public void setNumRecognitionPasses(int numRecognitionPasses) {
		this.numRecognitionPasses = numRecognitionPasses;
	}

	public int getNumRecognitionPasses() {
		return this.numRecognitionPasses;
	}

	@DatabaseField
	@VersionField(minVersion = 3)
	boolean newOnDevice;

	public boolean getNewOnDevice() {
		return this.newOnDevice;
	}

	public void setNewOnDevice(boolean _newOnDevice) {
		this.newOnDevice = _newOnDevice;
	}

	/**
	 * DATE_LONG stores the date as epoch milliseconds in a long column; with no SynchField, synch
	 * never sets it.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	Date lastTestedDate;

	public void setLastTestedDate(Date lastTestedDate) {
		this.lastTestedDate = lastTestedDate;
	}

	public Date getLastTestedDate() {
		return this.lastTestedDate;
	}

	/**
	 * Moves the last test time 5000 ms later, so a card last tested at T becomes T + 5000;
	 * lastTestedDate must be non-null, since getTime is called on it.
	 */
	public void notchUpLastTestedDate() {
		int oneCycle = 5000; // (5000 ms...)

		this.lastTestedDate = new Date(this.lastTestedDate.getTime() + oneCycle);
	}

	@DatabaseField
	@SynchField(parameter = "NA")
	int numAudio;

	@DatabaseField
	@SynchField(parameter = "NE")
	int numExamples;

	/**
	 * Local flag only: no SynchField, so it is never sent or received through the synch maps.
	 */
	@DatabaseField
	boolean modifiedSinceSynch;

	public boolean getModifiedSinceSynch() {
		return this.modifiedSinceSynch;
	}

	public void setModifiedSinceSynch(boolean modifiedSinceSynch) {
		this.modifiedSinceSynch = modifiedSinceSynch;
	}

	/**
	 * Set to true by setNotes when the change is external; setNotes never clears it, only
	 * setModifiedNotesSinceSynch can.
	 */
	@DatabaseField
	boolean modifiedNotesSinceSynch;

	public boolean getModifiedNotesSinceSynch() {
		return this.modifiedNotesSinceSynch;
	}

	public void setModifiedNotesSinceSynch(boolean modifiedNotesSinceSynch) {
		this.modifiedNotesSinceSynch = modifiedNotesSinceSynch;
	}

	@DatabaseField
	@SynchField(parameter = "stm")
	int sleepingDays;

	public int getSleepingDays() {
		return this.sleepingDays;
	}

	public void setSleepingDays(int sleepingDays) {
		this.sleepingDays = sleepingDays;
	}

	/**
	 * Will return null if word is not sleeping or if not enough info to determine wake-up date
	 */
	public Date getDateDueToWakeOrNullIfNotSleepingOrUnknown() {
		// Wake date is the last test time plus sleepingDays whole days; the long literal makes the
		// product 64-bit, so large day counts do not wrap. For example, 3 sleeping days add 3 ×
		// 86400000 = 259200000 ms.
		if (isSleeping() && (this.lastTestedDate != null)) {
			return new Date(this.lastTestedDate.getTime() + (this.sleepingDays * 86400000L));
		}

		return null;
	}

	// Counters prefixed with an underscore mirror the counters of the same name without it
	// (see copyCountersToReceivedCounters)
	@DatabaseField
	@SynchField(parameter = "_tAR")
	@VersionField(minVersion = 3)
	int _numRecognitionPasses;

	@DatabaseField
	@SynchField(parameter = "_nAR")
	@VersionField(minVersion = 3)
	int _numRecognitionRight;

	@DatabaseField
	@SynchField(parameter = "_nAW")
	@VersionField(minVersion = 3)
	int _numRecognitionWrong;

	@DatabaseField
	@SynchField(parameter = "_tDR")
	@VersionField(minVersion = 3)
	int _numSimplifiedDictationPasses;

	@DatabaseField
	@SynchField(parameter = "_nDR")
	@VersionField(minVersion = 3)
	int _numSimplifiedDictationRight;

	@DatabaseField
	@SynchField(parameter = "_nDW")
	@VersionField(minVersion = 3)
	int _numSimplifiedDictationWrong;

	@DatabaseField
	@SynchField(parameter = "_tCR")
	@VersionField(minVersion = 3)
	int _numSimplifiedReadingPasses;

	@DatabaseField
	@SynchField(parameter = "_nCR")
	@VersionField(minVersion = 3)
	int _numSimplifiedReadingRight;

	@DatabaseField
	@SynchField(parameter = "_nCW")
	@VersionField(minVersion = 3)
	int _numSimplifiedReadingWrong;

	@DatabaseField
	@SynchField(parameter = "_tTradDR")
	@VersionField(minVersion = 3)
	int _numTraditionalDictationPasses;

	@DatabaseField
	@SynchField(parameter = "_nTradDR")
	@VersionField(minVersion = 3)
	int _numTraditionalDictationRight;

	@DatabaseField
	@SynchField(parameter = "_nTradDW")
	@VersionField(minVersion = 3)
	int _numTraditionalDictationWrong;

	@DatabaseField
	@SynchField(parameter = "_tTradCR")
	@VersionField(minVersion = 3)
	int _numTraditionalReadingPasses;

	@DatabaseField
	@SynchField(parameter = "_nTradCR")
	@VersionField(minVersion = 3)
	int _numTraditionalReadingRight;

	@DatabaseField
	@SynchField(parameter = "_nTradCW")
	@VersionField(minVersion = 3)
	int _numTraditionalReadingWrong;

	@DatabaseField
	@SynchField(parameter = "_tTR")
	@VersionField(minVersion = 3)
	int _numTranslationPasses;

	@DatabaseField
	@SynchField(parameter = "_nTR")
	@VersionField(minVersion = 3)
	int _numTranslationRight;

	@DatabaseField
	@SynchField(parameter = "_nTW")
	@VersionField(minVersion = 3)
	int _numTranslationWrong;

	/**
	 * This class's notes field has no SynchField, so note changes are tracked only through
	 * modifiedNotesSinceSynch.
	 */
	@DatabaseField
	String notes;

	/**
	 * Both null and the empty string count as having no notes.
	 */
	public boolean hasNotes() {
		return (this.notes != null) && (this.notes.length() > 0);
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes, boolean external) {
		this.notes = notes;

		// A false flag leaves modifiedNotesSinceSynch as it was rather than clearing it.
		if (external) {
			this.setModifiedNotesSinceSynch(external);
		}
	}

	/**
	 * Usage history: entries of "!", a 2-char day code, a 2-char counter and a 3-char total, each value encoded with
	 * TCStringUtils.encodedStringFromInt
	 */
	@DatabaseField
	@VersionField(minVersion = 3)
	String regularUsage;

	/**
	 * Same entry format as regularUsage; addUsage chooses between the two by its isDictation
	 * argument.
	 */
	@DatabaseField
	@VersionField(minVersion = 3)
	String dictationUsage;

	public String getRegularUsage() {
		return this.regularUsage;
	}

	public String getDictationUsage() {
		return this.dictationUsage;
	}

	/**
	 * Resets to empty strings; addUsage treats empty and null alike as no history.
	 */
	public void clearUsage() {
		this.regularUsage = "";
		this.dictationUsage = "";
	}

	/**
	 * Update / add card usage for today
	 */
	public boolean addUsage(boolean isDictation, int addition) {
		String usage = isDictation ? this.dictationUsage : this.regularUsage;

		// Days elapsed since the reference date
		Date idzDate = new Date();
		// Integer division by 1000 and then 86400 already yields whole days, so the floor changes
		// nothing for non-negative values; for example, 3 days and 5 hours after the reference
		// gives nowSeg 3.
		long diffCode = idzDate.getTime() - 1262275200000L; // (in msec)
		long nowSeg = (long) Math.floor(diffCode / 1000 / 86400);

		// (always 2-digit for day mask)
		String nowDiffCode = StringUtils.leftPad(TCStringUtils.encodedStringFromInt((int) nowSeg), 2);
		// Left-padding with spaces keeps the day code at two characters, so every entry starts
		// with a three-character mask and the fixed offsets below line up.
		String weekMask = "!" + nowDiffCode;

		// A null history counts as not found; indexOf returns the first entry with today's mask,
		// and since new entries are prepended that is the newest one.
		int weekIndex = (usage == null) ? -1 : usage.indexOf(weekMask);
		String updUsage;

		// Day was found:
		if (weekIndex > -1) {
			// If the entry does not have the expected length, bail!
			int endOfCurrentUsage = usage.indexOf("!", weekIndex + 1);

			// A well-formed entry is 8 characters ("!", 2 day, 2 points, 3 count), so the next "!"
			// must sit exactly 8 past the mask. Anything else, including a last entry with no
			// closing "!", returns false with the usage unchanged.
			if (endOfCurrentUsage != (weekIndex + 8)) {
				return false;
			}

			// Offsets 3..5 hold the points field and 5..8 the count field; trim drops the padding
			// spaces before decoding.
			int currentPoints = TCStringUtils.intFromEncodedString(usage.substring(weekIndex + 3, weekIndex + 5)
					.trim());
			int originalCount = TCStringUtils.intFromEncodedString(usage.substring(weekIndex + 5, endOfCurrentUsage)
					.trim());

			// Capped at their maximum values
			currentPoints++;
			originalCount += addition;

			// Points rise by one per call and are capped at 1000; the count grows by addition and
			// is capped at 10000. For example, points 4 and count 20 with addition 5 become 5 and
			// 25.
			currentPoints = Math.min(currentPoints, 1000);
			originalCount = Math.min(originalCount, 10000);

			String updPoints = StringUtils.leftPad(TCStringUtils.encodedStringFromInt(currentPoints, 2), 2);
			String updCount = StringUtils.leftPad(TCStringUtils.encodedStringFromInt(originalCount, 3), 3);

			int usageLen = usage.length();
			// Rebuilds the string around the entry: the prefix through the day mask, the new 5
			// characters, then everything from the next "!" on, so other days are untouched.
			updUsage = usage.substring(0, weekIndex + 3) + updPoints + updCount
					+ usage.substring(endOfCurrentUsage, usageLen);
		} else { // Day was not found
			// A new day's entry is prepended: mask, the fixed two characters " $" in the points
			// slot, the padded addition, then the old history, or a closing "!" when there was
			// none. With empty history the result is "!" + day + " $" + count + "!", 9 characters.
			String addUsage = StringUtils.leftPad(TCStringUtils.encodedStringFromInt(addition, 3), 3);
			updUsage = weekMask + " $" + addUsage + (StringUtils.isEmpty(usage) ? "!" : usage);
		}

		// Writes back only to the string that was read, so the other usage history is untouched.
		if (isDictation) {
			this.dictationUsage = updUsage;
		} else {
			this.regularUsage = updUsage;
		}

		return true;
	}

	@DatabaseField
	@SynchField(parameter = "aZi")
	long audioSize;

	public long getAudioSize() {
		return this.audioSize;
	}

	public void setAudioSize(long audioSize) {
		this.audioSize = audioSize;
	}

	public void setNumAudio(int numAudio) {
		this.numAudio = numAudio;
	}

	/**
	 * Zeroes the 18 plain pass, right and wrong counters; the underscore-prefixed mirrors,
	 * numPasses, status, sleep data and usage strings keep their values.
	 */
	public void resetLearningStatistics() {
		numSimplifiedDictationPasses = 0;
		numSimplifiedDictationRight = 0;
		numSimplifiedDictationWrong = 0;
		numSimplifiedReadingPasses = 0;
		numSimplifiedReadingRight = 0;
		numSimplifiedReadingWrong = 0;
		numTraditionalDictationPasses = 0;
		numTraditionalDictationRight = 0;
		numTraditionalDictationWrong = 0;
		numTraditionalReadingPasses = 0;
		numTraditionalReadingRight = 0;
		numTraditionalReadingWrong = 0;

		numRecognitionPasses = 0;
		numRecognitionRight = 0;
		numRecognitionWrong = 0;

		numTranslationPasses = 0;
		numTranslationRight = 0;
		numTranslationWrong = 0;
	}

	/**
	 * Identity is wordID alone, so two cards for the same word but with different counters are
	 * equal, and List.contains or indexOf match on wordID.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof TCCard)) {
			return false;
		}

		return (((TCCard) o).getWordID() == this.wordID);
	}

	/**
	 * Copies each plain counter into its underscore-prefixed twin, found by stripping the first
	 * character, so _numTranslationRight takes numTranslationRight. Underscore fields with no
	 * plain twin are skipped. It uses the class-only name map, so TCAbstractContent fields are not
	 * copied. Any reflection failure prints the stack trace and returns false, and copies already
	 * made stay in place, in unspecified HashMap order.
	 */
	public boolean copyCountersToReceivedCounters() {
		try {
			for (Field f : _sharedClassFieldsByName.values()) {
				String fName = f.getName();

				if (fName.startsWith("_")) {
					Field fFrom = _sharedClassFieldsByName.get(fName.substring(1));

					if (fFrom == null) {
						continue;
					}

					f.setInt(this, fFrom.getInt(this));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * A non-null mainValue becomes wordID. Each key is looked up as a synch parameter across class
	 * and TCAbstractContent fields; unknown keys are skipped, and the value is parsed by field
	 * type: int, byte, long, Date from epoch millis, otherwise stored as text. A value that fails
	 * to parse throws NumberFormatException out of the method, keeping changes made before it;
	 * only IllegalAccessException becomes false.
	 */
	public boolean applySynchFieldsFromHashMapWithMainValue(HashMap<String, String> _internal, String mainValue) {
		if (mainValue != null) {
			this.wordID = Integer.parseInt(mainValue);
		}

		try {
			for (String key : _internal.keySet()) {
				String value = _internal.get(key);

				Field f = _sharedAbstractAndClassFieldsBySynchParam.get(key);

				if (f == null) {
					continue;
				}

				Class<?> fieldType = f.getType();

				if (fieldType.equals(Integer.TYPE)) {
					f.setInt(this, Integer.parseInt(value));
				} else if (fieldType.equals(Byte.TYPE)) {
					f.setByte(this, Byte.parseByte(value));
				} else if (fieldType.equals(Long.TYPE)) {
					f.setLong(this, Long.parseLong(value));
				} else if (fieldType.equals(Date.class)) { // millis from epoch
					f.set(this, new Date(Long.parseLong(value)));
				} else {
					// Default is a String field
					f.set(this, value);
				}

				// If there is an underscore-prefixed counterpart of this field, set it too:
				f = _sharedAbstractAndClassFieldsBySynchParam.get("_" + key);

				// Because of the lookup above, applying "nAR" = "7" also sets _numRecognitionRight
				// to 7, so a received value fills both the counter and its mirror; a key that
				// already starts with "_" finds no twin.
				if ((f != null) && f.getType().equals(Integer.TYPE)) {
					f.setInt(this, Integer.parseInt(value));
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Reads only this class's synch fields, not those of TCAbstractContent, storing each as
	 * parameter to text; a status byte of 6 becomes "6", which Byte.parseByte reads back. A field
	 * flagged mainValue is returned instead of stored, the last one if several are flagged, and
	 * null if none is. Access errors are logged and that field is skipped.
	 */
	public String applySynchFieldsFromObjectToHashMapAndGetMainValue(HashMap<String, String> _internal) {
		ArrayList<Field> classFields = new ArrayList<Field>();
		classFields.addAll(_sharedClassFields);

		String mainValue = null;

		for (Field f : classFields) {
			SynchField annotation = f.getAnnotation(SynchField.class);

			try {
				// This one is the main value!
				if (annotation.mainValue()) {
					mainValue = "" + f.get(this);
					continue;
				}

				_internal.put(annotation.parameter(), "" + f.get(this));
			} catch (IllegalArgumentException e) {
				TCPlatformLog
				.e(LOG_TAG, "<< IllegalArgumentException WHILE SAVING SYNCH FIELDS TO HASHMAP >>", e);
			} catch (IllegalAccessException e) {
				TCPlatformLog.e(LOG_TAG, "<< IllegalAccessException FOR " + f.getName() + " >>", e);
			}
		}

		return mainValue;
	}

	/**
	 * Builds a JSON-like object from the same map, with every value quoted as a string, keys in
	 * HashMap order, and the main value left out.
	 */
	public String getJSONSummary() {
		StringBuilder sbCard = new StringBuilder("{");
		HashMap<String, String> convDic = new HashMap<String, String>();

		this.applySynchFieldsFromObjectToHashMapAndGetMainValue(convDic);

		for (String k : convDic.keySet()) {
			sbCard.append("\"" + k + "\": \"" + convDic.get(k) + "\", ");
		}

		int trimAt = sbCard.length();

		// Length 1 means only "{" was written, giving "{}"; otherwise the replace turns the comma
		// of the final ", " into the closing brace.
		if (trimAt == 1) {
			sbCard.append("}");
		} else {
			sbCard.replace(trimAt - 2, trimAt - 1, "}");
		}

		return sbCard.toString();
	}
}
