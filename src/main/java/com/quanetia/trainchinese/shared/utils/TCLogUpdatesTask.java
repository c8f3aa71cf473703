/*
 * Builds the two upload files for a synch in one background pass and reports progress and the
 * result through an optional Listener. The card loop writes one line per card into the
 * card-changes file. It picks the add, modify or unchanged verb from the card's flags and
 * meanwhile collects the word IDs that have no audio file. Only after that file is closed is the
 * user-changes file written, because its last line needs that list. Every line is built by line(),
 * and any exception ends the pass with false, which onPostExecute hands to the listener.
 */
package com.quanetia.trainchinese.shared.utils;

import com.quanetia.trainchinese.platform.TCPlatformAsyncTask;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.shared.model.SynchField;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the files a synch uploads, one verb line each, fields "key:value" after TABs (the form of the
 * server's replies): the card changes ("+:wordID" a card new on this device, with its content and card
 * fields; "~:wordID" a changed card, with its card fields; "=:wordID" an unchanged one) and the user
 * changes ("?:username" with the device and changed settings; "S:" the fruitless searches; "M:" the
 * cards without audio).
 */
public class TCLogUpdatesTask extends TCPlatformAsyncTask<Void, Integer, Boolean> {
	private static final String LOG_TAG = "TCLogUpdatesTask";

	public interface Listener {
		public void onCreateSynchFileProgress(int progress);
		public void onCreateSynchFileFinished(boolean success);
	}

	/**
	 * Both paths are opened with FileOutputStream, so an existing file at either path is replaced
	 * from its start; the text is written as UTF-8.
	 */
	private final TCPlatformContext context;
	private final String cardChangesPath, userChangesPath;
	private final Listener listener;

	public TCLogUpdatesTask(TCPlatformContext context, String cardChangesPath, String userChangesPath, Listener listener) {
		this.context = context;
		this.cardChangesPath = cardChangesPath;
		this.userChangesPath = userChangesPath;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		TCUser user = TCUser.getShared(context);
		TCCardStore cardStore = TCCardStore.getShared(context);
		StringBuilder missingAudio = new StringBuilder();
		try {
			List<TCCard> cards = cardStore.getAllCards();
			Writer writer = new OutputStreamWriter(new FileOutputStream(cardChangesPath), "UTF-8");
			// A null card list writes an empty card file and publishes no progress, because the
			// loop condition checks for null before calling size().
			for (int i = 0; cards != null && i < cards.size(); i++) {
				TCCard card = cards.get(i);
				int wordID = card.getWordID();
				if (card.getNewOnDevice() || card.getModifiedSinceSynch() || card.getModifiedNotesSinceSynch()) {
					HashMap<String, String> fields = new HashMap<String, String>();
					// The card's own synch fields go in first. The returned main value is not
					// used, since the word ID is the line's main part.
					card.applySynchFieldsFromObjectToHashMapAndGetMainValue(fields);
					if (card.getNewOnDevice()) {
						// Only for a card new on this device are content fields added as well:
						// every field declared directly on TCAbstractContent that carries
						// @SynchField, except the main-value one and any whose value is null,
						// under the annotation's parameter name. getDeclaredFields does not
						// include fields declared in subclasses or superclasses.
						for (Field f : TCAbstractContent.class.getDeclaredFields()) {
							SynchField synchField = f.getAnnotation(SynchField.class);
							if (synchField == null || synchField.mainValue()) continue;
							// setAccessible lets non-public fields be read; a reflection error
							// here ends the whole pass through the catch below.
							f.setAccessible(true);
							Object value = f.get(card);
							if (value != null) fields.put(synchField.parameter(), "" + value);
						}
					}
					Date modified = card.getLastTestedDate();
					// Milliseconds since the epoch of the last test, or of the current time when
					// the card was never tested.
					fields.put(TCServerConstants.paramCardModifiedDate, "" + (modified != null ? modified : new Date()).getTime());
					if (card.getRegularUsage() != null) fields.put(TCServerConstants.paramCardRegularUsage, card.getRegularUsage());
					if (card.getDictationUsage() != null) fields.put(TCServerConstants.paramCardDictationUsage, card.getDictationUsage());
					// Notes are sent when they changed, or for a new card that has notes; null
					// notes go out as an empty value rather than being left out.
					if (card.getModifiedNotesSinceSynch() || (card.getNewOnDevice() && card.hasNotes()))
						fields.put(TCServerConstants.paramCardNotes, card.getNotes() == null ? "" : card.getNotes());
					writer.write(line(card.getNewOnDevice() ? TCServerConstants.verbAddCard : TCServerConstants.verbModifyCard, "" + wordID, fields));
				} else {
					writer.write(line(TCServerConstants.verbCardUnchanged, "" + wordID, null));
				}
				// Every card, changed or not, is checked for a local audio file. IDs without one
				// join a comma-separated list such as 12,40,7; the separator is added only once
				// the builder is non-empty, so there is no leading comma.
				if (cardStore.getExistingAudioFileForWordID(context, wordID) == null) {
					missingAudio.append(missingAudio.length() > 0 ? "," : "").append(wordID);
				}
				// Multiplying before dividing gives whole percents: with 3 cards the steps are 33,
				// 66 and 100.
				publishProgress((i + 1) * 100 / cards.size());
			}
			writer.close();

			HashMap<String, String> fields = new HashMap<String, String>();
			Date lastSynch = user.getLastSuccessfulSynchDate();
			// now is read before the fields change. Setting HOUR_OF_DAY to 24 on the default
			// lenient calendar rolls it to 00:00 of the next day. Milliseconds are kept, so at
			// 23:00:00.500 the span is 3,600,000 ms, sent as 3600 seconds.
			Calendar midnight = Calendar.getInstance();
			long now = midnight.getTimeInMillis();
			midnight.set(Calendar.HOUR_OF_DAY, 24);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 0);
			fields.put(TCServerConstants.paramUserDeviceTag, user.getDeviceIdentifier(context));
			fields.put(TCServerConstants.paramUserVersion, TCPlatformContext.Implementation.getAppVersion(context));
			fields.put(TCServerConstants.paramUserDeviceClass, TCPlatformContext.Implementation.getDeviceClass(context));
			fields.put(TCServerConstants.paramUserDeviceTime, "" + now / 1000);
			fields.put(TCServerConstants.paramUserSecondsTillMidnight, "" + (midnight.getTimeInMillis() - now) / 1000);
			// All times go out in whole seconds; a user who never synched successfully sends 0.
			fields.put(TCServerConstants.paramUserLastSuccessSynch, "" + (lastSynch == null ? 0 : lastSynch.getTime() / 1000));
			// Settings are sent only when changed since the last synch; the master mode and its
			// apply-to-all flag always travel together.
			if (user.getDefaultTrainingModesChangedSinceSynch()) {
				fields.put(TCServerConstants.paramUserMasterMode, "" + user.getDefaultTrainingModes());
				fields.put(TCServerConstants.paramUserApplyMasterToAll, user.getLockModeSettingsUntilNextSynch() ? "1" : "0");
			}
			if (user.getStartTrainingModeChangedSinceSynch())
				fields.put(TCServerConstants.paramUserStartMode, "" + TCCardTrainingUtils.setWithModes(user.getStartTrainingMode()));
			if (user.getLearningConditionChangedSinceSynch())
				fields.put(TCServerConstants.paramUserLearningCondition, "" + user.getLearningCondition());
			if (user.getChineseFormChangedSinceSynch())
				fields.put(TCServerConstants.paramUserChineseForm, "" + user.getChineseForm());
			if (user.getUseFlexibleTrainingChangedSinceSynch())
				fields.put(TCServerConstants.paramUseFlexibleTraining, user.getUseFlexibleTraining() ? "1" : "0");

			writer = new OutputStreamWriter(new FileOutputStream(userChangesPath), "UTF-8");
			// The user line always comes first, with the username as its main part; the
			// fruitless-search and missing-audio lines follow only when they have content.
			writer.write(line(TCServerConstants.verbUserInfo, user.getUsername(), fields));
			if (user.getFruitlessSearches().length() > 0)
				writer.write(line(TCServerConstants.verbFruitlessSearches, user.getFruitlessSearches(), null));
			if (missingAudio.length() > 0)
				writer.write(line(TCServerConstants.verbMissingAudio, missingAudio.toString(), null));
			writer.close();
			return true;
		} catch (Exception e) {
			TCPlatformLog.e(LOG_TAG, "<< FAILED TO WRITE THE SYNCH FILES >>", e);
			return false;
		}
	}

	/**
	 * Builds one line: the verb as a character, ':', the escaped main part (null becomes empty),
	 * then each field as TAB key:value with only the value escaped, then a newline. Field order
	 * follows HashMap iteration and is not fixed. For verb '=', main 42 and no fields, the line is
	 * =:42 and a newline, provided toSynchParam leaves digits unchanged.
	 */
	private static String line(byte verb, String main, Map<String, String> fields) {
		StringBuilder line = new StringBuilder().append((char) verb).append(':').append(TCStringUtils.toSynchParam(main == null ? "" : main));
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				line.append('\t').append(field.getKey()).append(':').append(TCStringUtils.toSynchParam(field.getValue()));
			}
		}
		return line.append('\n').toString();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The listener is optional; without one, progress and the result are dropped.
		if (listener != null) listener.onCreateSynchFileProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) listener.onCreateSynchFileFinished(success);
	}
}
