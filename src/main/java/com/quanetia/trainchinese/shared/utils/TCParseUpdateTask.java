/*
 * Reads a synch file of newline-terminated text lines ("verbs"), some followed by binary payloads,
 * on a background task and applies each line to the card store, the shared store, user settings
 * and an audio directory. onPreExecute resets the per-run state and suppresses card store
 * broadcasts. doInBackground loads every card into cardCache, then calls processNextVerb
 * repeatedly, publishing percent progress, until the data ends, a verb fails, the task is
 * cancelled or an abort verb arrives. onPostExecute saves the user parameters collected from '?'
 * lines, rereads both stores' structure files, removes unused audio, calls the listener, and
 * finally re-enables broadcasts with one full change broadcast.
 */
package com.quanetia.trainchinese.shared.utils;

import android.util.Pair;

import com.quanetia.trainchinese.platform.TCPlatformAsyncTask;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformCryptoUtils;
import com.quanetia.trainchinese.platform.TCPlatformFileUtils;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCFile;
import com.quanetia.trainchinese.shared.model.TCSharedStore;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Progress values are whole percentages; the result pairs an overall parse success flag with an
 * error text that may be null.
 */
public class TCParseUpdateTask extends TCPlatformAsyncTask<Void, Integer, Pair<Boolean, String>> {

	private TCPlatformContext context;
	private TCCardStore cardStore;
	private TCSharedStore sharedStore;

	private static final String LOG_TAG = "TCParseUpdateTask";

	/**
	 * A verb line longer than this many bytes makes processNextVerb return false, which ends
	 * parsing as a failure.
	 */
	public static final int kTCVerbBufferSize = 65536;
	/**
	 * Progress is published only once more than this many bytes have been consumed since the last
	 * published update.
	 */
	public static final int kTCBytesBetweenProgressUpdates = 5000;

	public interface Listener {
		public void onParseSynchFileProgress(int progress);
		/**
		 * success is true only when parsing and saving the user parameters both succeeded; info
		 * and feedback are null when nothing was collected; errorString is the user-save error
		 * when parsing succeeded, otherwise the parse error.
		 */
		public void onParseSynchFileFinished(boolean success, String info, String feedback, String errorString, List<TCUser.Statistic> days, List<TCUser.Statistic> weeks, List<TCUser.Statistic> months);
	}

	private Listener listener;

	/**
	 * Static, so every instance reuses the same array; each call to processNextVerb overwrites it
	 * from index 0.
	 */
	private static final byte[] verbBuffer = new byte[kTCVerbBufferSize];

	/**
	 * Upper bound on how many sleeping card IDs and wakeup days the 'B' verb fetches from the
	 * store.
	 */
	private static final int MAX_SLEEPING_CARDS_TO_ADJUST = 1000;

	/**
	 * When true, 'A' audio payloads are passed through TCPlatformCryptoUtils.encryptData before
	 * they are written to disk.
	 */
	public static boolean ENCRYPT_AUDIO = false;

	public static void setEncryptAudio(boolean encryptAudio) {
		TCParseUpdateTask.ENCRYPT_AUDIO = encryptAudio;
	}

	private TCUser user;
	private String path;

	/**
	 * Filled by '?' verbs, with later keys overwriting earlier ones; read only in onPostExecute.
	 */
	private HashMap<String,String> userParametersAndValues;
	/**
	 * Loaded at the start of doInBackground; '+'/'~' put newly created cards in it and '-' removes
	 * entries, so later lines of the same file see those changes.
	 */
	private Map<Integer,TCCard> cardCache;
	private volatile boolean passedCriticalSection; // set once audio data has come in; an abort after that still counts as success
	/**
	 * aborted is set by the '>' verb; running is cleared by onCancelled and is checked before each
	 * verb, so cancelling stops the loop before the next line.
	 */
	private volatile boolean aborted, running = true;
	int cardsRead = 0;
	private String infoString, feedbackString;
	/**
	 * Every card touched by '+', '~' or 'P' gets this one timestamp as its last tested date,
	 * whatever the parse duration.
	 */
	private long startedTime;
	/**
	 * A decoder from newDecoder() reports malformed input, so a line that is not valid UTF-8
	 * throws CharacterCodingException, which ends doInBackground as a failure.
	 */
	private static final CharsetDecoder UTF8Decoder = Charset.forName("UTF-8").newDecoder();
	private File mp3Dir;
	private List<TCUser.Statistic> days, weeks, months;

	/**
	 * Only fetches the shared store and user objects; all per-run state is set up in onPreExecute.
	 */
	public TCParseUpdateTask(TCPlatformContext context, String path, Listener listener) {
		this.context=context;
		cardStore = TCCardStore.getShared(context);
		sharedStore = TCSharedStore.getShared(context);
		this.path = path;
		user = TCUser.getShared(context);
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		cardStore.setBroadcastsSuppressed(true);
		passedCriticalSection = false;
		aborted = false; // reset abort flag
		infoString = "";
		feedbackString = "";
		userParametersAndValues = new HashMap<String,String>();
		startedTime = (new Date()).getTime();
		mp3Dir = context.getDir("mp3", 0);
		days = new ArrayList<TCUser.Statistic>();
		weeks = new ArrayList<TCUser.Statistic>();
		months = new ArrayList<TCUser.Statistic>();
	}

	@Override
	protected Pair<Boolean, String> doInBackground(Void ... voids) {

		// Without a card map nothing can be applied, so the task fails with no error text.
		cardCache = cardStore.getAllCardsMappedByWordID();

		if (cardCache==null) {
			return new Pair<>(false, null);
		}

		InputStream inputStream = null;
		DataInputStream dataInputStream;
		int verbsProcessed = 0;
		long bytesRemainingAfterLastProgressUpdate = 0;
		boolean success = false;
		String errorString = null;

		try {
			inputStream = new FileInputStream(path);

			try {
				// The bytes available before reading serve as the total size for progress; an
				// empty file fails with "<< NO DATA >>".
				int availableBytes = inputStream.available();

				if (availableBytes == 0) {
					TCPlatformLog.e(LOG_TAG, "<< NO DATA >>");
					inputStream.close();
					return new Pair<>(false, "<< NO DATA >>");
				}
				else {
					bytesRemainingAfterLastProgressUpdate = (long)availableBytes;
				}

				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
				dataInputStream = new DataInputStream(bufferedInputStream);

				boolean shouldProcess = true;

				// The loop ends on cancellation, a false return from processNextVerb, an abort
				// verb, or when no bytes remain.
				while (running && shouldProcess) {

					++verbsProcessed;

					if (shouldProcess && !processNextVerb(dataInputStream)) {
						shouldProcess = false;
					}

					if (aborted) {
						// After an abort, the run counts as successful only if an 'A' audio verb
						// was processed before it.
						success = passedCriticalSection;
						break;
					}

					// Zero available bytes is taken as the end of the data, leaving shouldProcess
					// true so the run succeeds.
					int currentAvailableBytes = dataInputStream.available();

					if (currentAvailableBytes != 0) {

						long bytesRemaining = (long)currentAvailableBytes;

						// Example: a 100000-byte file with 94000 bytes left has consumed 6000
						// since the start; 6000 > 5000, so 6% is published and 94000 becomes the
						// new baseline.
						if (bytesRemainingAfterLastProgressUpdate - bytesRemaining > kTCBytesBetweenProgressUpdates) {

							double fractionProcessed = (double)(availableBytes - currentAvailableBytes) / (double)availableBytes;
							publishProgress((int)(fractionProcessed * 100));
							bytesRemainingAfterLastProgressUpdate = bytesRemaining;
						}
					}
					else {
						break;
					}
				}

				if (!aborted) {
					// Without an abort, success is false only when a verb returned false.
					success = shouldProcess;
				}
			}
			catch (Exception e) {
				// Exceptions thrown while processing verbs (end of stream, number parsing,
				// decoding) land here, so success stays false and the error text carries the verb
				// count and stack trace.
				errorString = "<< FAILED AFTER " + verbsProcessed + " VERBS >>\n" + StringUtils.join(e.getStackTrace(), "\n");
			}
		}
		catch (Exception e2) {
			errorString = "<< FAILED AFTER " + verbsProcessed + " VERBS >>\n" + StringUtils.join(e2.getStackTrace(), "\n");
		}

		try {
			inputStream.close();
		}
		catch (Exception e1) {
		}

		return new Pair<>(success, errorString);
	}

	/**
	 * Reads one line into verbBuffer, decodes it, reads or skips any payload announced at its end,
	 * splits it into a main value and key/value parameters, and applies it by its first character.
	 * Returns false only for an overlong line or an invalid payload size; blank, short and
	 * unrecognized lines return true; I/O and parse errors are thrown to doInBackground.
	 */
	private boolean processNextVerb(DataInputStream inputStream)
			throws IOException {

		// readByte returns a signed value and throws EOFException at the end of the stream instead
		// of returning -1.
		int b = inputStream.readByte();
		// verbSize is the index of the last stored byte, so the line length is verbSize + 1 and -1
		// means nothing stored.
		int verbSize = -1;

		while (b != -1 && b != '\n' && verbSize + 1 < kTCVerbBufferSize) {

			verbBuffer[++verbSize] = (byte)b;

			b = inputStream.readByte();

		}

		// empty line?
		if (verbSize < 2) {
			// ignore
			return true;
		}

		// The loop stops at verbSize = kTCVerbBufferSize - 1 when the buffer is full; if the byte
		// read after that is not a newline, the line did not fit in the buffer.
		if (verbSize >= kTCVerbBufferSize - 1 && b != '\n') {
			TCPlatformLog.e(LOG_TAG, "(( ERROR: RAN OUT OF BUFFER SPACE @ " + verbSize + " ))");
			return false;
		}

		// Only the verbSize + 1 bytes of this line are decoded; older bytes left in the static
		// buffer are ignored.
		CharBuffer verbString = UTF8Decoder.decode(ByteBuffer.wrap(verbBuffer, 0, verbSize + 1));
		String verbNSString = verbString.toString();

		// too short after decoding
		if (verbNSString.length() < 2) {
			// ignore
			return true;
		}

		// A line is recognized only when its second character is ':' and its first is one of the
		// listed verb characters.
		int verb = verbNSString.charAt(0);
		boolean verbRecognized = false;

		if (verbNSString.charAt(1) == ':') {
			switch (verb) {
				case '+':
				case '~':
				case 'A':
				case 'P':
				case '-':
				case 'X':
				case '@':
				case '?':
				case 'i':
				case '!':
				case '>':
				case 'T':
				case 'U':
				case 'V':
				case 'W':
				case 'Q':
				case 'B':
					verbRecognized = true;
			}
		}

		byte [] payload = null;
		int payloadSize = 0;

		// A line ending in '{' announces a payload whose byte count lies between the last ':' and
		// the '{'; for example "A:17\tS:300{" gives payloadSize 300.
		if (verbNSString.charAt(verbNSString.length() - 1) == '{') {

			int sizeIndex = verbNSString.lastIndexOf(":");

			if (sizeIndex > -1) {

				payloadSize = Integer.parseInt(verbNSString.substring(sizeIndex + 1, verbNSString.length() - 1));

				// The size must fit within the bytes currently available from the stream,
				// otherwise parsing stops as a failure.
				if (payloadSize < 0 || payloadSize > inputStream.available()) {
					TCPlatformLog.e(LOG_TAG, "(( ERROR: INVALID PAYLOAD SIZE " + payloadSize + " ))");
					return false;
				}

				if (verbRecognized) {
					payload = new byte[payloadSize];
					inputStream.read(payload);
					// The two bytes that follow the payload are skipped as well, so the next
					// readByte starts after them.
					inputStream.skipBytes(2);
				}
				else {
					// Unrecognized verbs still consume their payload and the two following bytes,
					// keeping the stream aligned on the next line.
					inputStream.skipBytes(payloadSize + 2); // need to skip payload on unrecognized verb
				}
			}
		}

		// we just skip unknown verbs at this point
		if (!verbRecognized) {
			return true;
		}

		String mainParam = null;
		HashMap <String,String> paramsAndValues = new HashMap<String,String>();
		// Components are tab separated; the first component's value becomes mainParam and the rest
		// fill the map by key. A component without ':' makes substring throw, ending the run as a
		// failure.
		String [] components = verbNSString.split("\t");
		boolean first = true;

		for (String component : components) {

			int colon = component.indexOf(':');

			String key = component.substring(0, colon);
			String value = component.substring(colon + 1);

			if (first) {
				mainParam = value;
			}
			else {
				paramsAndValues.put(key, value);
			}

			first = false;
		}

		switch (verb) {
			case 'i':
				// "||" in an info line becomes an HTML line break; each entry ends with a blank
				// line.
				infoString = infoString + mainParam.replace("||", "<br/>") + "<br/><br/>";
				break;

			case '!':
				TCPlatformLog.w(LOG_TAG, "[[ FEEDBACK: " + mainParam + " ]]");
				feedbackString = feedbackString + mainParam + "<br/><br/>";
				break;

			case '>': { // abort command

				// The abort message is stored as the last synch result; doInBackground stops after
				// this call and onPostExecute then skips recording success or failure.
				aborted = true;
				user.setLastSynchResult(mainParam, true);
				return true;
			}

			case '?':
				userParametersAndValues.putAll(paramsAndValues);
				break;

			case '@': {
				// mainParam is in seconds, e.g. 86400 becomes 86400000 ms. The T, L, P and U
				// parameters are required, since parseInt fails on a missing key; types other than
				// 4, 5 and 6 are dropped.
				long dateInt = Long.parseLong(mainParam) * 1000; // millisecond instead of second precision
				int stat_type = Integer.parseInt(paramsAndValues.get("T"));
				int stat_untested = Integer.parseInt(paramsAndValues.get("L"));
				int stat_priority = Integer.parseInt(paramsAndValues.get("P"));
				int stat_unlearned = Integer.parseInt(paramsAndValues.get("U"));

				TCUser.Statistic statistic = new TCUser.Statistic(dateInt, stat_unlearned, stat_priority, stat_untested);

				switch (stat_type) {
					case 4:
						days.add(statistic);
						break;

					case 5:
						weeks.add(statistic);
						break;

					case 6:
						months.add(statistic);
						break;
				}

				break;
			}

			case 'T': {
				// The T, U, V and W verbs each overwrite one store file with the whole payload;
				// onPostExecute rereads the structure files afterwards.
				FileOutputStream stream = new FileOutputStream(cardStore.getStructureFileOrNull(context));
				stream.write(payload);
				stream.close();
				break;
			}

			case 'U': {
				FileOutputStream stream = new FileOutputStream(cardStore.getWritableContentsFileOrNull(context));
				stream.write(payload);
				stream.close();
				break;
			}

			case 'V': {
				FileOutputStream stream = new FileOutputStream(sharedStore.getStructureFileOrNull(context));
				stream.write(payload);
				stream.close();
				break;
			}

			case 'W': {
				FileOutputStream stream = new FileOutputStream(sharedStore.getWritableContentsFileOrNull(context));
				stream.write(payload);
				stream.close();
				break;
			}

			case 'A': {
				// audio data has come in: from now on an abort counts as success

				if (!passedCriticalSection)
					passedCriticalSection = true;

				String cardString = mainParam;
				// An ID not found in the cache is ignored; its payload has already been consumed.
				int cardID = Integer.valueOf(cardString);
				TCCard card = cardCache.get(cardID);

				if (card == null)
					break;

				int wordID = card.getWordID();

				// delete any existing audio file
				File existingFile = new File(mp3Dir, wordID + ".mp3");

				if (existingFile.exists()) {
					existingFile.delete();
				}

				FileOutputStream writer = new FileOutputStream(existingFile);

				if (ENCRYPT_AUDIO) {
					byte encryptedData[] = TCPlatformCryptoUtils.encryptData(payload);
					writer.write(encryptedData);
				}
				else {
					writer.write(payload);
				}

				writer.close();

				// The recorded size is the payload length before any encryption.
				card.setAudioSize(payloadSize);
				cardStore.updateCard(context, card, false);
				break;
			}

			case 'X': {
				Integer cardID = Integer.valueOf(mainParam);
				TCCard card = cardCache.get(cardID);

				if (card == null)
					break;

				// "all" replaces the whole linked ID list; otherwise the single "ID" value is
				// added.
				if (paramsAndValues.containsKey("all"))
					card.setLinkedIDs(paramsAndValues.get("all"));
				else {
					card.addLinkedID(paramsAndValues.get("ID"));
				}

				break;
			}

			// Both verbs take a comma-separated ID list; each ID updates its cached card or
			// creates one, applies the same parameters to every card, and saves it with updateCard
			// or addCard accordingly.
			case '+':
			case '~':
				String cardIDs = mainParam;
				String[] cardIDList = cardIDs.split(",");

				for (String w : cardIDList) {
					++cardsRead;

					Integer cardID = Integer.valueOf(w);
					TCCard card = cardCache.get(cardID);
					boolean updatingExistingCard = card != null;

					if (!updatingExistingCard) {
						card = new TCCard();
						cardCache.put(cardID, card);
					}

					card.applySynchFieldsFromHashMapWithMainValue(paramsAndValues, w);
					card.copyCountersToReceivedCounters();

					if (paramsAndValues.containsKey("com")) {
						// "com" replaces the notes outright after converting the value with
						// TCStringUtils.fromSynchParam.
						String note = TCStringUtils.fromSynchParam(paramsAndValues.get("com"));
						card.setNotes(note, false);
					}

					// "fcom" is appended only when it contains ']' and the text up to that ']' is
					// not already in the notes; e.g. "[abc] hi" is appended after a blank line
					// unless the notes already contain "[abc]".
					if (paramsAndValues.containsKey("fcom")) {
						String note = paramsAndValues.get("fcom");
						int index = note.indexOf("]");
						String str;

						if (index == -1) {
							str = null;
						}
						else {
							str = note.substring(0, index+1);
						}

						if (str != null && str.length() > 0) {
							String previousNotes = card.getNotes();

							if (previousNotes == null || !previousNotes.contains(str)) {

								if (previousNotes == null) {
									card.setNotes(note, false);
								}
								else {
									card.setNotes(previousNotes + "\n\n" + note, false);
								}
							}
						}
					}

					// Clearing the synch flags means the values just received are not treated as
					// local changes.
					card.setLastTestedDate(new Date(startedTime));
					card.setNewOnDevice(false);
					card.setModifiedSinceSynch(false);
					card.setModifiedNotesSinceSynch(false);
					card.setCardUnlearnedSinceSynch(0);

					if (updatingExistingCard) {
						cardStore.updateCard(context, card, false);
					}
					else {
						cardStore.addCard(context, card);
					}
				}

				break;

			// IDs missing from the cache are logged and skipped; the status remapping only touches
			// cards with status 16 or 18.
			case 'P': {
				String cards = mainParam;
				String[] cardList = cards.split(",");
				TCCard card;

				for (String w : cardList) {
					Integer cardID = Integer.valueOf(w);
					card = cardCache.get(cardID);

					if (card == null) {
						TCPlatformLog.w(LOG_TAG, "[[ WARNING: card " + w + " was supposed to exist! ]]");
						continue;
					}

					byte cardStatus = card.getStatus();

					switch (cardStatus) {
						case 16:
							card.setStatus((byte) 6);
							break;

						case 18:
							card.setStatus((byte) 28);
							break;

						default:
							break;
					}

					card.copyCountersToReceivedCounters();

					card.setLastTestedDate(new Date(startedTime));
					card.setNewOnDevice(false);
					card.setModifiedSinceSynch(false);
					card.setModifiedNotesSinceSynch(false);
					card.setCardUnlearnedSinceSynch(0);
					card.clearUsage();

					cardStore.updateCard(context, card, false);
				}

				break;
			}

			case 'Q': {
				// A main value of 1 clears the maximum group ID and the whole group log; any other
				// value clears the log only up to the given positive "line".
				boolean invalidate = Integer.parseInt(mainParam) == 1;

				if (invalidate) {
					user.clearMaximumGroupIDSinceSynch(true);
					cardStore.clearGroupLog(context);
				}
				else {
					int line = Integer.parseInt(paramsAndValues.get("line"));
					TCPlatformLog.w(LOG_TAG, "[[ WARNING: Private group changes processed only to line: " + line + " ]]");

					if (line > 0) {
						cardStore.clearGroupLog(context, line);
					}
				}

				break;
			}

			case 'B': {
				// Arrays.binarySearch below needs sleepingIDs sorted ascending, which relies on
				// the store returning them in order.
				int [] sleepingIDs = new int[MAX_SLEEPING_CARDS_TO_ADJUST];
				int [] wakeups = new int[MAX_SLEEPING_CARDS_TO_ADJUST];

				int nSleepingCards = cardStore.getOrderedSleepingCardIDsAndWakeupDaysSinceJan2010(sleepingIDs, wakeups);

				HashMap<Integer,List<Integer>> adjustmentsByChange = new HashMap<Integer,List<Integer>>();

				if (nSleepingCards > 0) {

					// Trimming to the filled count keeps unused zero slots out of the binary
					// search.
					if (nSleepingCards < MAX_SLEEPING_CARDS_TO_ADJUST) {
						int [] smallerSleepingIDs = new int[nSleepingCards];
						System.arraycopy(sleepingIDs, 0, smallerSleepingIDs, 0, nSleepingCards);
						sleepingIDs = smallerSleepingIDs;
					}

					int [] parsedInt = new int[2];
					boolean isSeparator = true;
					int index = 0;
					int dueDay = 0;

					// A '!' marks the next number as the due day; the numbers after it are card
					// IDs belonging to that day, until the next '!' or a parsed -1.
					while (index < payloadSize) {

						if (payload[index] == '!') {
							isSeparator = true;
							++index;
						}

						index = TCFile.setEncodedInt(payload, index, payloadSize, (byte)' ', parsedInt, 0);

						if (parsedInt[0] == -1)
							break;

						if (isSeparator) {
							dueDay = parsedInt[0];
							isSeparator = false;
						}
						else {
							int cardID = parsedInt[0];
							int sleepingIndex = Arrays.binarySearch(sleepingIDs, cardID);

							if (sleepingIndex > -1) {
								// Example: a card whose wakeup value is 3 has alreadyWokeDay 4;
								// with dueDay 5 its change is 1, so its ID is listed under key 1.
								// Cards already on their due day are left out.
								int alreadyWokeDay = 1 + wakeups[sleepingIndex];

								if (alreadyWokeDay != dueDay) {
									int change = dueDay - alreadyWokeDay;
									List<Integer> changeList = adjustmentsByChange.get(change);

									if (changeList == null) {
										changeList = new ArrayList<Integer>();
										adjustmentsByChange.put(change, changeList);
										changeList.add(cardID);
									}
									else {
										changeList.add(cardID);
									}
								}
							}
						}

						++index;
					}

					cardStore.applySleepingDaysAdjustments(adjustmentsByChange);
				}
				else {
					TCPlatformLog.w(LOG_TAG, "[[ COULDN'T FETCH ORDERED CARD IDs AND WAKEUP DAYS OR FOUND NONE SLEEPING ]]");
				}

				return true;
			}

			// Each listed ID is deleted from the store and dropped from the cache so later verbs
			// no longer find it.
			case '-': {
				String cardList = mainParam;
				String [] liveIDs = cardList.split(",");

				for (String id : liveIDs) {
					Integer cardID = Integer.valueOf(id);
					TCCard card = cardCache.get(cardID);
					cardStore.deleteCard(context, card);
					cardCache.remove(cardID);
				}

				break;
			}

			default:
				break;
		}

		return true;
	}

	/**
	 * Called from both onCancelled and onPostExecute, so unused audio is removed however the run
	 * ends.
	 */
	private void cleanup() {

		// delete abandoned audio files
		cardStore.removeUnusedAudioFiles(context);
	}

	@Override
	protected void onProgressUpdate(Integer ... progress) {

		if (listener != null) {
			listener.onParseSynchFileProgress(progress[0]);
		}
	}

	@Override
	protected void onCancelled() {
		running = false;
		cleanup();
	}

	@Override
	protected void onPostExecute(Pair<Boolean, String> result) {

		if (!aborted) {
			if (result.first) {
				Date date;

				try {
					// The parameter is in seconds; when it is missing, Long.parseLong(null) throws
					// NumberFormatException and the current time is used.
					long timeInSeconds = 1000 * Long.parseLong(userParametersAndValues.get("lastSuccessfulSynchDate"));
					date = new Date(timeInSeconds);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					date = new Date();
				}

				user.setLastSuccessfulSynchDate(date, false);
				user.setLastSynchResult("success", true);
			}
			else {
				user.setLastSynchResult("failure", true);
			}
		}

		boolean userSaved = false;
		String userSaveException = null;

		// only save params if we didn't get an error at the beginning
		if (result.first && !userParametersAndValues.isEmpty()) {

			// Any exception in this block skips the remaining settings, leaves userSaved false and
			// reaches the listener as the error string; a missing subscExpiration fails this way.
			try {
				// save values
				user.setUseHTTPS("1".equals(userParametersAndValues.get("useHttps")), false);
				user.setUseFlexibleTraining("1".equals(userParametersAndValues.get("flexTraining")), false, false);

				String userID = userParametersAndValues.get("userId");
				user.setVerifiedID(userID, false);

				// subscription expiration date
				long utcTS = 1000 * Long.parseLong(userParametersAndValues.get("subscExpiration"));
				user.setVerifiedExpiry(utcTS, false);
				user.setVerified(true, false);
				String bookmarked = userParametersAndValues.get("bookmarked");

				if (bookmarked != null) {
					user.setBookmarkedLists(bookmarked, false);
				}

				// Only values that parse as integers are kept; non-numeric ones are silently left
				// out.
				HashMap<String,Integer> intParametersAndValues = new HashMap<String,Integer>(userParametersAndValues.size());

				for (String key : userParametersAndValues.keySet()) {
					try {
						intParametersAndValues.put(key, Integer.valueOf(userParametersAndValues.get(key)));
					}
					catch (NumberFormatException e) {
						// no matter -- just don't add it
					}
				}

				user.setVerifiedKind(intParametersAndValues.get("userKind"), false);
				user.setVerifiedMaxLists(intParametersAndValues.get("maxNumberLists"), false);

				Integer moreSynchs = intParametersAndValues.get("moreSynchs");
				user.setLastSynchMoreSynchsRequired(moreSynchs != null ? moreSynchs : 0, false);

				Integer chineseLevel = intParametersAndValues.get("chineseLevel");

				if (chineseLevel != null) {
					user.setChineseLevel(chineseLevel, false);
				}

				Integer trainingMode = intParametersAndValues.get("startTrainingMode");

				if (trainingMode != null) {
					// Only the first mode returned by modesInSet is used as the start mode.
					user.setStartTrainingMode(TCCardTrainingUtils.modesInSet(trainingMode, true)[0], false, false);
				}

				trainingMode = intParametersAndValues.get("masterTrainingMode");

				if (trainingMode != null) {
					user.setDefaultTrainingModes(trainingMode, false, false);
				}

				Integer learningCondition = intParametersAndValues.get("learningCondition");

				if (learningCondition != null) {
					user.setLearningCondition(learningCondition, false, false);
				}

				Integer chineseCharType = intParametersAndValues.get("charType");

				if (chineseCharType != null) {
					user.setChineseForm(chineseCharType, false, false);
				}

				Integer firstDelay = intParametersAndValues.get("daysBetweenRep");

				if (firstDelay != null) {
					user.setFirstSleepingDays(firstDelay, true);
				}

				user.setLockModeSettingsUntilNextSynch(false, false);
				user.clearFruitlessSearches(false);
				// Existing card limits are cleared here before the weekly pairs below add new
				// ones.
				user.clearVerifiedCardLimits(false);
				user.save();

				int counter = 0;

				// Reads timeWk0/cardsWk0, timeWk1/cardsWk1 and so on until either key of a pair is
				// missing; with pairs 0 and 1 present, two limits are added.
				while (true) {
					String startDate = userParametersAndValues.get("timeWk" + counter);
					String reviews = userParametersAndValues.get("cardsWk" + counter);

					if (startDate != null && reviews != null) {
						long dateInt = 1000 * Long.parseLong(startDate);
						int maxReviews = Integer.parseInt(reviews);
						user.addVerifiedCardLimitAndSave(maxReviews, new Date(dateInt));

						++counter;
					}
					else {
						break;
					}
				}

				userSaved = true;
			}
			catch (Exception e) {
				userSaveException = "<< ERROR PARSING USER INFO (" + TCPlatformFileUtils.freeInternalSpace() + " BYTES FREE) >>\n" + e + "\n" + StringUtils.join(e.getStackTrace(), "\n");
			}
		}

		try {
			// Structure files may have been replaced by T, U, V or W verbs, so both stores reread
			// them; failures are logged or ignored.
			cardStore.readStructure(context);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			sharedStore.readStructure(context);
		} catch (IOException e) {
		}

		cleanup();

		if (listener != null) {
			// Finished is reported only after the structures are reread and unused audio removed.
			listener.onParseSynchFileFinished(result.first && userSaved, infoString.length() > 0 ? infoString : null, feedbackString.length() > 0 ? feedbackString : null, result.first ? userSaveException : result.second, days, weeks, months);
		}

		// Broadcasts were suppressed since onPreExecute; one full broadcast replaces the per-card
		// ones.
		cardStore.setBroadcastsSuppressed(false);

		// broadcast change in full
		cardStore.broadcastChange(context, true);
	}

}
