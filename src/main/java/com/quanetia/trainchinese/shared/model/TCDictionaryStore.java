/*
 * Serves a read-only dictionary stored in files: lookup of entries by ID, random entries, search
 * by Chinese, pinyin or translation, character variant and similar-character lookups, and fixed
 * content groups. finalPathDeterminedOrChanged must run first, because it sets the static paths to
 * the entries, info and per-type index files; until then the open helpers return null and most
 * lookups give null, 0 or an empty result. A search loads a sorted key list and byte offsets for
 * its type from a JSON offsets file once. It then binary-searches each query component there,
 * reads scored search stubs from the index file and intersects them, and finally reads the chosen
 * entries from the entries file by byte offset. Structure and contents come from bundled assets
 * through the base class, and every write hook returns null.
 */
package com.quanetia.trainchinese.shared.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quanetia.trainchinese.platform.TCPlatformAsyncTask;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformFileUtils;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.utils.TCFileUtils;
import com.quanetia.trainchinese.shared.utils.TCInputStream;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class TCDictionaryStore extends TCFileBackedStore implements TCVersionedAsset {
	
	// Public -- Configurable
	
	public static final int MAX_SEARCH_RESULTS = 100;
	public static final int MAX_SIMILAR_RESULTS = 20;
	/**
	 * Caps how many index words prefix expansion may append, counted over the whole query rather
	 * than per component.
	 */
	public static final int MAX_PARTIAL_COMPONENTS = 32;
	/**
	 * Minimum length handed to the pinyin splitter when a pinyin query contains no spaces.
	 */
	public static final int MIN_LENGTH_FOR_PARTIAL_COMPONENTS = 2;
	/**
	 * Distance matching runs only for first components of at least this length, and a candidate is
	 * kept only when its Levenshtein distance is strictly below MIN_DISTANCE_MATCHING_DISTANCE, so
	 * 4 is the largest accepted.
	 */
	public static final int MIN_LENGTH_FOR_DISTANCE_MATCHING = 2;
	public static final int MIN_DISTANCE_MATCHING_DISTANCE = 5;

	/**
	 * The search types double as indexes into pathToIndexes and pathToIndexOffsets and as keys of
	 * the index maps; NUM_LANGUAGES sizes those arrays and is also passed to readDictionaryEntry.
	 */
	public static final int SEARCH_CHINESE = 0;
	public static final int SEARCH_PINYIN = 1;
	public static final int SEARCH_TRANSLATION = 2;
	public static final int NUM_LANGUAGES = 3;
	
	// Private variables
	
	private static final String LOG_TAG = "TCDictionaryStore";
	
	private static final String kTCDictionaryArchiveFile = "public.mp3";
	private static final String kTCVariantsIndexFile = "variants.mp3";
	private static final String kTCSimilarIndexFile = "similarChars.mp3";
	private static final long kTCDictionaryFinalSize = 33401315;
	private static final String kTCLatestDictionaryVersion = "5.1";
	
	/**
	 * Number of random picks tried before a random lookup gives up and returns null.
	 */
	private static final int RANDOM_ATTEMPTS = 50;
	
	/**
	 * Sentinel position for entries whose word type matches none of the requested types; being
	 * larger than any real position, it sorts them after every matched entry.
	 */
	private static final int NOT_FOUND = 0x8000;
	/**
	 * Added to a stub's score when its component index equals the query position of the component
	 * that found it.
	 */
	private static final int kTCContentSearchResultExtraBonusOrdered = 200;
	private static final int kTCContentSearchResultExtraPenaltyPerOrderDistance = 2;
	
	// Private storage
	
	private long contentsLength = 0;
	private long similarIndexLength = 0;
	private long variantsIndexLength = 0;
	private long entriesLength = 0;
	
	/**
	 * Per-search-type file paths, filled in by finalPathDeterminedOrChanged.
	 */
	private String[] pathToIndexOffsets = new String[NUM_LANGUAGES];
	private String[] pathToIndexes = new String[NUM_LANGUAGES];
	/**
	 * Parallel per-search-type arrays loaded by preloadSecondaryIndex: a sorted key list and, at
	 * the same position, the byte offset of that key's stubs in the index file.
	 */
	private Map<Integer, String[]> indexStrings = new HashMap<Integer, String[]>();
	private Map<Integer, int[]> indexOffsets = new HashMap<Integer, int[]>();
	
	private List<TCContentGroup> cachedRootLists = null;
	private Map<Integer, int[]> cachedListContents = null;
	
	private static TCDictionaryStore sharedDictionaryStore;
	/**
	 * Shared by all instances; 0 means the info file has not yet been read successfully.
	 */
	private static int highestEntryID = 0;
	
	/**
	 * Static, and set only by finalPathDeterminedOrChanged; while null, the open helpers return
	 * null.
	 */
	private static String pathToInfo;
	private static String pathToEntries;
	private static final String PATH_TO_STRUCTURE = "public.structure.mp3";
	private static final String PATH_TO_CONTENTS = "public.stubs.mp3";
	/**
	 * Language offset from resources. Values 1 and 2 change query normalization and the
	 * translation index file, and any other value takes the default branches.
	 */
	private int language;
	
	// Public lifecycle methods
	
	protected TCDictionaryStore(TCPlatformContext context) {
		super(context, 0);
		// Integer.parseInt throws NumberFormatException if the resource is not a decimal integer,
		// so construction fails in that case.
		this.language = Integer.parseInt(context.getString(R.string.language_offset));
	}
	
	public int getLanguage() {
		return this.language;
	}
	
	public static TCDictionaryStore getShared(TCPlatformContext context) {
		// Creates the instance lazily on the first call; later calls ignore their context
		// argument.
		if ( sharedDictionaryStore == null ) {
			sharedDictionaryStore = new TCDictionaryStore(context);
		}
		return sharedDictionaryStore;
	}
	
	// Overrides TCFileBackedStore methods

	@Override
	public int[] getUniqueContentIDsInGroupsAndTheirDescendants(
			TCPlatformContext context, TCContentGroup... groups) {
		// Special case -- caching results for a single group with behaviour 1, since it's used multiple times
		if (groups != null && groups.length == 1 && groups[0].behaviour == 1) {
			int parentID = groups[0].groupID;
			// The map is created on first use; a group ID already stored returns its array without
			// calling the base class.
			if ( cachedListContents == null ) {
				cachedListContents = new HashMap<Integer, int[]>();
			} else if ( cachedListContents.containsKey(parentID) ) {
				return cachedListContents.get(parentID);
			}
			int[] groupContentIDs = super.getUniqueContentIDsInGroupsAndTheirDescendants(context, groups);

			cachedListContents.put(parentID, groupContentIDs);
			
			// The same array instance is handed to every later caller for this group, so callers
			// must not modify it.
			return groupContentIDs;
		}
		return super.getUniqueContentIDsInGroupsAndTheirDescendants(context, groups);
	}

	@Override
	public List<TCContentGroup> getDescendantsOfGroup(TCContentGroup group,
			int... depth) {
		// Only a depth-one listing of the root is cached; any other group or depth goes to the
		// base class on every call.
		if ( this.root.equals(group) && depth.length == 1 && depth[0] == 1 ) {
			// Cleared only by finalPathDeterminedOrChanged, so it keeps the listing from the first
			// request until the path changes.
			if ( cachedRootLists == null ) {
				cachedRootLists = super.getDescendantsOfGroup(group, depth);
			}
			return new ArrayList<TCContentGroup> (cachedRootLists); // create copy, since this is going to be messed up
		} else {
			return super.getDescendantsOfGroup(group, depth);
		}
	}

	// Overrides TCFileBackedStore methods for finding each file

	@Override
	protected InputStream openStructureInputStream(TCPlatformContext context)
			throws IOException {
		// Structure and contents are read from bundled assets, not from the downloaded dictionary
		// folder.
		return TCPlatformFileUtils.openInputStreamToAsset(context, PATH_TO_STRUCTURE);
	}

	@Override
	protected InputStream openContentsInputStream(TCPlatformContext context)
			throws IOException {
		return TCPlatformFileUtils.openInputStreamToAsset(context, PATH_TO_CONTENTS);
	}

	@Override
	protected OutputStream openStructureOutputStream(TCPlatformContext context)
			throws IOException {
		return null; // This is read-only
	}

	@Override
	protected OutputStream openContentsOutputStream(TCPlatformContext context)
			throws IOException {
		return null; // This is read-only
	}

	@Override
	protected File getStructureFileOrNull(TCPlatformContext context) {
		return null; // This is read-only
	}

	@Override
	protected File getWritableContentsFileOrNull(TCPlatformContext context) {
		return null; // This is read-only
	}
	
	/**
	 * These helpers return null before the path is set or when opening fails; callers own the
	 * returned file and must tryClose it.
	 */
	private TCFile openInfoFile() {
		if ( null == pathToInfo ) {
			return null;
		}
		try {
			return new TCFile(pathToInfo, "r");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private TCFile openIndexFile(int searchType) {
		String _indexFile = pathToIndexes[searchType];
		if (null == _indexFile) {
			return null;
		}
		try {
			return new TCFile(_indexFile, "r");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private TCFile openEntriesFile() {
		if ( null == pathToEntries ) {
			return null;
		}
		try {
			return new TCFile(pathToEntries, "r");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private long getEntriesLength() throws IOException {
		if (null == pathToEntries) {
			return 0;
		}
		// File.length returns 0 for a missing file, which leaves the cache unset so the length is
		// read again next time. This length bounds every ID seek in the entries file.
		if ( this.entriesLength == 0 ) {
			this.entriesLength = new File(pathToEntries).length();
			TCPlatformLog.w(LOG_TAG, "[[ WARNING: SOUGHT ENTRIES LENGTH (was "+this.entriesLength+" bytes) ]]");
		}
		return this.entriesLength;
	}
	
	@Override
	protected long getContentsLength(TCPlatformContext context) throws IOException {
		if ( this.contentsLength == 0 ) {
			this.contentsLength = TCPlatformFileUtils.getAssetFileLength(context, PATH_TO_CONTENTS);
			TCPlatformLog.w(LOG_TAG, "[[ WARNING: SOUGHT CONTENTS LENGTH (was "+this.contentsLength+" bytes) ]]");
		}
		return this.contentsLength;
	}
	
	/**
	 * Reads the first encoded int of the info file, and gives 0 when the file is unavailable or
	 * unreadable. Unlike the highest ID, this count is not cached.
	 */
	public int getNumberOfEntries() {
		TCFile infoFile = openInfoFile();
		int entriesCount = 0;
		if ( infoFile != null ) {
			try {
				entriesCount = infoFile.readEncodedInt((byte) 32);
			} catch (IOException e) {
				e.printStackTrace();
			}
			infoFile.tryClose();
		}
		return entriesCount;
	}
	
	public int getHighestEntryID() {
		// Reads the first two ints of the info file and keeps the larger, so the result is never
		// below the entry count. Example: a count of 1200 and a stored highest ID of 1450 give
		// 1450.
		if ( highestEntryID == 0 ) {
			TCFile infoFile = openInfoFile();
			if ( infoFile != null ) {
				try {
					int entriesCount = infoFile.readEncodedInt((byte) 32);
					int _highestEntryID = infoFile.readEncodedInt((byte) 32);
					highestEntryID = Math.max(entriesCount, _highestEntryID);
				} catch (IOException e) {
					e.printStackTrace();
				}
				infoFile.tryClose();
			}
		}
		return highestEntryID;
	}
	
	public TCDictionaryEntry getFastRandomDictionaryEntry(TCPlatformContext context) {
		CharsetDecoder decoder = TCFile.newUTF8Decoder();
		try {
			TCFile entriesFile = openEntriesFile();
			if ( null == entriesFile ) {
				return null;
			}
			
			long byteOffset;
			long numberOfBytes = this.getContentsLength(context);
			
			for ( int attempt = 0; attempt < RANDOM_ATTEMPTS; ++attempt ) {
				// Picks a random offset in [0, numberOfBytes). skipUntilNextEntry then moves
				// forward to an entry boundary so the read below starts on a full entry. An offset
				// near the end can hit EOF, which costs one attempt.
				byteOffset = (long) (Math.random() * numberOfBytes);

				entriesFile.seek(byteOffset);
				try {
					entriesFile.skipUntilNextEntry();
				} catch ( EOFException eofException ) { 
					// Reached the end of the entries file -- try another offset
					continue;
				}
				
				// Okay, we should be nicely placed at the start of a complete entry
				TCDictionaryEntry entry = entriesFile.readDictionaryEntry(decoder, this.language, NUM_LANGUAGES);
				// A null entry also uses up an attempt; after RANDOM_ATTEMPTS failures the method
				// returns null.
				if ( entry != null ) {
					// Success!
					entriesFile.tryClose();
					return entry;
				}
			}
			
			// If we've made it here, all attempts failed, so make sure we close the file
			entriesFile.tryClose();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public TCDictionaryEntry getRandomDictionaryEntry() {
		int randomID;
		// Reads the static cache directly and only falls back to the info file while it is 0; a 0
		// after that means there is no usable info file and nothing to pick from.
		int maxID = TCDictionaryStore.highestEntryID;
		if ( maxID == 0 ) {
			maxID = this.getHighestEntryID();
		}
		if ( maxID == 0 ) {
			return null;
		}
		
		TCFile entriesFile = openEntriesFile();
		if ( null == entriesFile ) {
			return null;
		}
			
		for ( int attempt = 0; attempt < RANDOM_ATTEMPTS; ++attempt ) {
			// Picks an ID in [0, maxID). An ID with no entry makes getContentWithID return null,
			// and the loop simply tries again.
			randomID = (int) (Math.random() * maxID);
			TCDictionaryEntry contents = (TCDictionaryEntry) this.getContentWithID(randomID, entriesFile);
			if ( null != contents ) {
				// Success!
				entriesFile.tryClose();
				return contents;
			}
		}
		entriesFile.tryClose();
		return null;
	}
	
	/**
	 * Looks up an entry in a file the caller opened and still owns; it neither opens nor closes
	 * it, so getRandomDictionaryEntry can reuse one handle across all attempts. Returns null when
	 * the ID seek fails or on an I/O error.
	 */
	public TCAbstractContent getContentWithID(int contentID, TCFile entriesFile) {
		try {
			TCDictionaryEntry entry = null;
			// The seek is bounded by the entries file length, and the entry is read from wherever
			// the seek left the file.
			if ( entriesFile.seekEncodedInt(contentID, (byte) 9, 0, (int)getEntriesLength()) ) {
				// Ready for the details
				entry = entriesFile.readDictionaryEntry(TCFile.newUTF8Decoder(), this.language, NUM_LANGUAGES);
			}
			return entry;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public TCAbstractContent getContentWithID(int contentID) {
		// Opens and closes its own handle. Catching Exception also turns a failed length lookup or
		// a malformed entry into a null result.
		TCFile entriesFile = openEntriesFile();
		if ( null == entriesFile ) {
			return null;
		}
		TCDictionaryEntry entry = null;
		try {
			if ( entriesFile.seekEncodedInt(contentID, (byte) 9, 0, (int)getEntriesLength()) ) {
				// Ready for the details
				entry = entriesFile.readDictionaryEntry(TCFile.newUTF8Decoder(), this.language, NUM_LANGUAGES);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		entriesFile.tryClose();
		return entry;
	}
	
	@Override
	public void addContentsForIDs(int[] contentIDs, int numberOfContentIDsToAdd, List<TCAbstractContent> contentsList) {
		// IDs of 0 are skipped and IDs the seek cannot find add nothing, so contentsList may grow
		// by fewer items than contentIDs holds. An I/O error stops at the failing ID and keeps the
		// entries already added. One decoder is reused for every read.
		TCFile entriesFile = openEntriesFile();
		if ( null == entriesFile ) {
			return;
		}

		CharsetDecoder decoder = TCFile.newUTF8Decoder();
		try {
			for ( int contentID : contentIDs ) {
				if ( contentID != 0 ) {
					// Seek to this content with id
					if ( entriesFile.seekEncodedInt(contentID, (byte) 9, contentID, (int)getEntriesLength()) ) {
						// Ready for the details
						TCDictionaryEntry dictionaryEntry = entriesFile.readDictionaryEntry(decoder, this.language, NUM_LANGUAGES);
						contentsList.add(dictionaryEntry);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		entriesFile.tryClose();
	}
	
	// Dictionary search methods
	
	public String[] getWordsForSearchType(int searchType) {
		// Returns null until preloadSecondaryIndex has loaded that search type.
		return indexStrings.get(searchType);
	}
	
	/**
	 * Synchronized, and does nothing once both arrays for the type are present. Both maps are
	 * written only after both arrays are fully read, so a failure leaves the type unloaded and the
	 * next call retries.
	 */
	public synchronized void preloadSecondaryIndex(int searchType) {
		String[] strings = indexStrings.get(searchType);
		int[] offsets = indexOffsets.get(searchType);
		if (offsets == null || strings == null) {
			// Load secondary index
			try {
				TCPlatformLog.w(LOG_TAG, "[[ FIRST TIME OFFSETS PROCESSING FOR SEARCH TYPE " + searchType + " ]]");
				
				// Fixed capacity: more than 80000 keys or offsets overflow these arrays, the
				// exception is caught, and the type stays unloaded.
				int maxKeys = 80000;
				int keyCount = 0;
				strings = new String[maxKeys];

		        JsonFactory factory = new JsonFactory();
		        JsonParser parser = factory.createJsonParser(new File(this.pathToIndexOffsets[searchType]));

				// The JSON contains keys and offsets, in separate arrays
				
		        parser.nextToken();
				// The two tokens skipped here, plus the one skipped between the lists, fit an
				// outer JSON array holding two arrays: first the key strings, then the int offsets
				// in the same order. Example: [["a","ab"],[0,57]] gives "ab" the stub offset 57.
				parser.nextToken();
				
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					strings[keyCount] = parser.getText();
					++keyCount;

				}
				// Trimmed to the count actually read, so binary search sees only real keys.
				strings = ArrayUtils.subarray(strings, 0, keyCount);
				parser.nextToken();

				int[] _offsets = new int[maxKeys];
				int offsetCount = 0;
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					_offsets[offsetCount] = parser.getIntValue();
					++offsetCount;
				}
				_offsets = ArrayUtils.subarray(_offsets, 0, offsetCount);
				
				parser.close();
				
				indexStrings.put(searchType, strings);
				indexOffsets.put(searchType, _offsets);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Splits Chinese text into dictionary words from the end backwards. For the current end it
	 * tries substrings from the longest (start 0) to the shortest, and the first with results is
	 * consumed; only the text before it is searched next. If nothing ending at end matches, the
	 * last character is dropped. Example: with no match for "ABC", "BC" or "C", it tries "AB",
	 * "B", then "A".
	 */
	public synchronized List<TCAbstractContent> translateFromChinese(String chinese) {
		
		List<TCAbstractContent> completeList = new ArrayList<TCAbstractContent>();
		int end = chinese.length();
		int start = 0;
		array_terminate_byte_char:
		while (true) {
			while (start != end) {
				String chineseToTranslate = chinese.substring(start, end);
				List<TCAbstractContent> currentSearchResults = this.searchChinese(chineseToTranslate, true);
				List<TCAbstractContent> tempFilteredList = new ArrayList<TCAbstractContent>();
				
				// Filter out breaking down radicals (these aren't useful to show after translation)
				for (TCAbstractContent content : currentSearchResults) {
					// Entries of either radical word type are removed, so a substring whose only
					// matches are radicals counts as no match.
					if ("radical".equals(content.getWordType()) || "ключ".equals(content.getWordType()) ) {
						tempFilteredList.add(content);
					}
				}
				currentSearchResults.removeAll(tempFilteredList);
				
				if (!currentSearchResults.isEmpty()) {
					completeList.addAll(0, currentSearchResults); // insert at start for best ordering
					// continue with the text before the part just consumed
					end = start;
					start = 0;
					continue array_terminate_byte_char;
				}
				
				start += 1;
				// When start reaches end with end above 1, end shrinks by one. With end at 1,
				// start equal to end ends the inner loop and the method returns what it has
				// collected.
				if ((start == end) && (end > 1)) {
					// Try again with character one less for last character
					end -= 1;
					start = 0;
				}
			}
			break;
		}
		return completeList;
	}
	
	/**
	 * Runs search on a background task and passes the list to completionHandler in onPostExecute.
	 * Because search is synchronized, parallel tasks still run one search at a time on this store.
	 */
	public synchronized void searchAsync(String searchQuery, int searchType, boolean exactChineseMatch, List<String> translationSuggestions
			, TCFileBackedStore.ContentsHandler completionHandler) {
			SearchAsyncTask searchAsyncTask = new SearchAsyncTask(searchQuery, searchType, exactChineseMatch, translationSuggestions, completionHandler);
			searchAsyncTask.executeInParallel();
	}
	
	// Deliberately not public
	private class SearchAsyncTask extends TCPlatformAsyncTask<Void, Void, List<TCAbstractContent>>{
		private final String searchText;
		private final int searchType; 
		private final boolean exactChineseMatch;
		private final List<String> suggestions;
		private final TCFileBackedStore.ContentsHandler handler;
		
		SearchAsyncTask(String text, int type, boolean exactChineseMatch, List<String> suggestions, ContentsHandler handler) {
		    this.searchText = text;
		    this.searchType = type;
		    this.exactChineseMatch = exactChineseMatch;
		    this.suggestions = suggestions;
		    this.handler = handler;
		    
		}
		@Override
		protected List<TCAbstractContent> doInBackground(Void... params) {
			return search(this.searchText, this.searchType, this.exactChineseMatch, this.suggestions);
		}
		
		@Override
		  protected void onPostExecute(List<TCAbstractContent> result) {
		      handler.onComplete(result);
		}
	}
	
	public synchronized List<TCAbstractContent> search(String searchQuery, int searchType, boolean exactChineseMatch, List<String> translationSuggestions) {
		// TODO: break this down into actual method-length methods
		List<TCAbstractContent> closeResults = new ArrayList<TCAbstractContent>();
		ArrayList<String> possibleWordTypes = new ArrayList<String>();
		// The query is lower-cased and trimmed before any matching, so only lower-case index keys
		// can match exactly.
		searchQuery = searchQuery.toLowerCase().trim();
		
		StringBuffer sb = new StringBuffer();
		// With TCStringUtils.UNICODE_WORDS prepended, the regex takes runs of word characters each
		// followed by one or more periods. Every match is cut out of the query and kept as a
		// requested word type.
		Pattern pattern = Pattern.compile(TCStringUtils.UNICODE_WORDS + "\\b([\\w]+[.]+)+");
		
		// pull word types (like "n." or "pr. n.") out of the query
		Matcher matcher = pattern.matcher(searchQuery);
		while ( matcher.find() ) {
			String wordType = matcher.group(0);
			// Language 0 drops every period, language 2 only the trailing one, and other languages
			// keep them. The slashes let the later sort match a whole type. Example with language
			// 0: "bank n." searches "bank" with the type "/n/".
			if ( this.language == 0 ) {
				wordType = wordType.replace(".", "");
			} else if ( this.language == 2 ) {
				if ( wordType.endsWith(".") )
					wordType = wordType.substring(0, wordType.length()-1); // remove just last period
			}
			possibleWordTypes.add("/" + wordType + "/");
			matcher.appendReplacement(sb, "");
		}
		
		matcher.appendTail(sb);
		searchQuery = sb.toString().trim();
		
		// fix accents (for translation)
		if ( searchType == SEARCH_TRANSLATION && this.language == 1 ) {
			// Accents are folded only for translation queries in language 1; for example "canción"
			// searches "cancion".
			searchQuery = searchQuery.replace("á", "a");
			searchQuery = searchQuery.replace("é", "e");
			searchQuery = searchQuery.replace("í", "i");
			searchQuery = searchQuery.replace("ó", "o");
			searchQuery = searchQuery.replace("ú", "u");
			searchQuery = searchQuery.replace("ñ", "n");
		}

		List<String> queryComponents;
		
		int searchQueryLength = searchQuery.length();
		boolean isChineseExactMatch = exactChineseMatch && searchType == SEARCH_CHINESE; // sort length must match for Chinese words too
		
		switch (searchType) {
		case SEARCH_CHINESE:
			// The lookahead splits between each pair of chars, giving one component per char
			// without an empty first element.
			queryComponents = new ArrayList<String>(Arrays.asList(searchQuery.split("(?!^)")));
			break;
		case SEARCH_PINYIN:
			// TODO: deal with numbers?
			// Also, should consider doing non-fully-spelled-out pinyin-prefix searching, for example: sh => shou, shuo, shui...but this breaks ü (v) support

			searchQuery = searchQuery.replace("ü", "v"); // <-- ü is searched as v
			// After ü has become v, a query without spaces is divided by the pinyin splitter,
			// while a spaced query gives one component per token between non-word characters.
			if (!searchQuery.contains(" ")) {
				queryComponents = TCStringUtils.uniquePinyinComponentsOfString(searchQuery, MIN_LENGTH_FOR_PARTIAL_COMPONENTS);
			} else {
				queryComponents = new ArrayList<String>(Arrays.asList(searchQuery.split("[^\\w]")));
			}
			break;

		default: // search translation
			queryComponents = new ArrayList<String>(Arrays.asList(searchQuery.split(TCStringUtils.UNICODE_WORDS + "[^\\w]")));
		}
		
		// An empty component list ends the search before any file is opened.
		if (queryComponents.size() == 0) {
			return closeResults;
		}
		
		this.preloadSecondaryIndex(searchType);
		
		// Arrays.binarySearch below needs indexWords in ascending String order, and
		// wordsOffsets[i] is the stub offset for indexWords[i].
		String[] indexWords = indexStrings.get(searchType);
		int[] wordsOffsets = indexOffsets.get(searchType);
		if ( null == wordsOffsets || null == indexWords ) {
			TCPlatformLog.e(LOG_TAG, "<< CAN'T SEARCH: NO OFFSETS >>");
			return closeResults;
		}
		
		TCFile searchIndexFile = openIndexFile(searchType);
		if (searchIndexFile == null) {
			TCPlatformLog.e(LOG_TAG, "<< CAN'T SEARCH: NO INDEX >>");
			return closeResults;
		}
		
		// Each early return below closes the files that are already open.
		TCFile entriesFile = openEntriesFile();
		if (entriesFile == null) {
			TCPlatformLog.e(LOG_TAG, "<< CAN'T SEARCH: NO ENTRIES >>");
			searchIndexFile.tryClose();
			return closeResults;
		}
		
		// queries caches decoded stubs by component text, so a repeated component reads the index
		// once. entriesToFetch keeps one stub per entry offset, carrying the combined score.
		// entriesAlreadyFetched counts the matching stubs per entry offset.
		Map<String, List<TCSearchStub>> queries = new HashMap<String, List<TCSearchStub>>();
		Map<Integer, TCSearchStub> entriesToFetch = new HashMap<Integer, TCSearchStub>();
		Map<Integer, Integer> entriesAlreadyFetched = new HashMap<Integer, Integer>();
		int min_query_length = 1;
		if (searchType == SEARCH_TRANSLATION) {
			min_query_length = 2; // TODO: 1 or 2? what about in other languages?
		}
		// The loop bound includes componentsAddedAsPrefix, which grows as prefix expansion appends
		// keys, so appended components are processed later in the same loop.
		int originalNumberOfQueryComponents = queryComponents.size();
		int componentsAddedAsPrefix = 0;
		boolean addedFirstTotalResult = false;
		List<Integer> wordsCountToLookFor = new ArrayList<Integer>();
		
		// index of the original component each added prefix component came from
		Map<Integer, Integer> componentsAdded = new HashMap<Integer, Integer>();
		for ( int component_index = 0; component_index < originalNumberOfQueryComponents + componentsAddedAsPrefix; ++component_index ) {
			String queryComponent;
			try {
				// Components shorter than min_query_length are skipped, except the one-letter
				// translation words "i" and "y"; for the other search types only empty components
				// are skipped.
				queryComponent = queryComponents.get(component_index);
				
				// Don't skip if it's a different part of speech tag (might be only one character, like "v.")
				if (queryComponent.length() < min_query_length &&
						(searchType != SEARCH_TRANSLATION || (	!queryComponent.equals("i") &&
																!queryComponent.equals("y") ))) {
					continue;
				}
				
				// Counts this component across the whole list, appended keys included. Only stubs
				// whose occurrences value is at least this count are used. Example: pinyin "ma ma"
				// gives 2.
				int occurrencesOfComponent = 0;
				for ( String object : queryComponents ) {
					if ( object.equals(queryComponent) ) {
						occurrencesOfComponent += 1;
					}
				}
				
				List<TCSearchStub> indexStubsDecoded = queries.get(queryComponent);
				if ( null == indexStubsDecoded ) {
					int wordPosition = Arrays.binarySearch(indexWords, queryComponent);
					
					if (wordPosition < 0) { // it's not in there :( ; note that positive numbers mean that the item DOES exist in the array
						
						// Only translation components get prefix expansion or suggestions; a
						// Chinese or pinyin component that is missing from the index is simply
						// skipped.
						if (component_index > originalNumberOfQueryComponents || searchType != SEARCH_TRANSLATION) { // needs to be original query components, since we're now appending :(
							continue;
						}
						
						// binarySearch returned minus the insertion point, minus 1. For example,
						// -4 means the component would sit at position 3, the first key greater
						// than it.
						wordPosition = -wordPosition - 1; // convert into the position we would insert this partial item (since it's the index of the next greater element)
						if (wordPosition == indexWords.length ||
								!indexWords[wordPosition].startsWith(queryComponent)) {
							
							// NOT FOUND
							
							// Time for distance matching, for better suggestions
							if ( component_index == 0 && translationSuggestions != null && queryComponent.length() >= MIN_LENGTH_FOR_DISTANCE_MATCHING ) {
								// Match the first letter (if we can't find it, not too likely we'll find this word we're looking for)
								String searchString = queryComponent.substring(0, 1);
								
								// Scans the contiguous run of keys that begin with the component's
								// first letter, starting where that letter would sort.
								int wordIndex = Arrays.binarySearch(indexWords, searchString);
								if ( wordIndex < 0 )
									wordIndex = -wordIndex - 1;
								List<StringIntPair> results = new ArrayList<StringIntPair>();
								while ( wordIndex < indexWords.length ) {
									if ( indexWords[wordIndex].startsWith(searchString) ) {
										
										int distance = StringUtils.getLevenshteinDistance(indexWords[wordIndex], queryComponent);
										// Keeps only distances 0 to 4. The list is then sorted by
										// distance and at most five words go into
										// translationSuggestions. Example: "recieve" against
										// "receive" has distance 2.
										if ( distance < MIN_DISTANCE_MATCHING_DISTANCE ) {
											results.add(new StringIntPair(indexWords[wordIndex], distance));
										}
										wordIndex++;
									} else {
										break;
									}
								}
								// Collections.sort is stable, so equal distances keep their scan
								// order, which is alphabetical.
								Collections.sort(results, new Comparator<StringIntPair>() {
							        @Override
							        public int compare(StringIntPair result1, StringIntPair result2) {
							            return Integer.valueOf(result1.theInt).compareTo(Integer.valueOf(result2.theInt));
							        }
							    });
								results = results.subList(0, Math.min(5, results.size()));
								for ( StringIntPair result : results ) {
									translationSuggestions.add(result.theString);
								}
							}
							
							continue;
						}
						// A component of two or more letters that only prefixes keys is replaced
						// by those keys. Each following key that starts with it is appended, up to
						// MAX_PARTIAL_COMPONENTS in total, and componentsAdded records its source
						// component. The prefix itself reads no stubs.
						if ( queryComponent.length() >= 2 ) {
							while (componentsAddedAsPrefix < MAX_PARTIAL_COMPONENTS &&
								wordPosition < indexWords.length &&
								indexWords[wordPosition].startsWith(queryComponent)) {
								queryComponents.add(indexWords[wordPosition]);
								componentsAdded.put(componentsAdded.size(), component_index);
								++componentsAddedAsPrefix;
								++wordPosition;
							}
							continue;
						}
					}
					
					// Okay, look up the stubs and cache them
					long wordsByteOffset = wordsOffsets[wordPosition];
					
					// Reached on an exact hit, or for a one-letter translation component that is
					// only a prefix; in that case wordPosition is the first key starting with it,
					// and that key's stubs are read. The decoded list is cached under the
					// component text.
					searchIndexFile.seek(wordsByteOffset);
					indexStubsDecoded = searchIndexFile.readSearchStubs(this.language);
					queries.put(queryComponent, indexStubsDecoded);
				}
				
				// iterate over indexStubsDecoded and perform the AND
				for (TCSearchStub stubDecoded : indexStubsDecoded) {
					
					if (occurrencesOfComponent > stubDecoded.occurrences) {
						continue;
					}
					// Exact Chinese searches drop stubs whose sortLength differs from the query
					// length.
					if (isChineseExactMatch && stubDecoded.sortLength != searchQueryLength) {
						continue;
					}
					
					// Fetch this entry
					TCSearchStub searchResultMatch = entriesToFetch.get(stubDecoded.byteOffset);
					// Once a query with several original components has collected an entry,
					// appended prefix components may only add to entries already present and never
					// introduce new ones.
					if (!(originalNumberOfQueryComponents > 1 && addedFirstTotalResult
							&& component_index >= originalNumberOfQueryComponents
							&& searchResultMatch == null)) {
						
						int componentIndexValue = 0;
						// componentsAdded is keyed by order of addition, so subtracting the
						// original count finds the source. For example, with 2 originals,
						// component 3 is the second appended key and maps to the original that
						// produced it.
						if ( component_index >= originalNumberOfQueryComponents ) { // we're searching for an added component (which will always be false for chinese)
							componentIndexValue = componentsAdded.get(component_index - originalNumberOfQueryComponents);
						} else {
							componentIndexValue = component_index;
						}
						if (stubDecoded.componentIndex == componentIndexValue) {
							stubDecoded.addToBonusOrPenalty(kTCContentSearchResultExtraBonusOrdered);
						}
						
						if (searchResultMatch == null) {
							// The frequency bonus applies only to a newly collected stub whose
							// score is already above 1200, and it scales by search type. With
							// frequency 100, translation gains 400, pinyin 100 and Chinese 10.
							if (stubDecoded.bonusOrPenalty > 1200) {
								if ( searchType == SEARCH_TRANSLATION ) {
									stubDecoded.addToBonusOrPenalty((int) (40.0 * Math.sqrt(stubDecoded.frequency)));
								} else if ( searchType == SEARCH_PINYIN) {
									stubDecoded.addToBonusOrPenalty((int) (10.0 * Math.sqrt(stubDecoded.frequency)));
								} else if ( searchType == SEARCH_CHINESE) {
									stubDecoded.addToBonusOrPenalty((int) (1.0 * Math.sqrt(stubDecoded.frequency)));
								}
							}
							entriesToFetch.put(stubDecoded.byteOffset, stubDecoded);
							addedFirstTotalResult = true; // optimization for queries with more than 1 word (in the whole query) to ignore matches that failed even on the second word
						} else {
							// The entry has already been matched by another component, so combine the bonuses
							searchResultMatch.addToBonusOrPenalty(stubDecoded.bonusOrPenalty);
						}
						
						// Counts every matching stub for the entry, whether it created the record
						// or added to one; this count, not the score, decides the filter below.
						Integer numberOfComponentsFound = entriesAlreadyFetched.get(stubDecoded.byteOffset);
						if (numberOfComponentsFound == null)
							entriesAlreadyFetched.put(stubDecoded.byteOffset, 1);
						else
							entriesAlreadyFetched.put(stubDecoded.byteOffset, numberOfComponentsFound + 1);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				searchIndexFile.tryClose();
				entriesFile.tryClose();
				return closeResults;
			}
		}
		
		// The index file is no longer needed once every component's stubs have been collected.
		searchIndexFile.tryClose();
		
		// Since we're done collecting stubs, now it's time to filter through them:
		// only accept entries matched by enough components
		int numberOfQueryComponents = queryComponents.size();
		// Non-exact searches need every component to hit when there are fewer than 3, otherwise
		// all but two; the count includes appended keys, so 5 components need 3 hits. Exact
		// Chinese needs one hit per query character.
		if(!isChineseExactMatch) {
			if ( numberOfQueryComponents < 3 ) {
				// Only accept results which match all components of the query
				wordsCountToLookFor.add(queryComponents.size());
			} else {
				// Accept results which match all but 2 of the components
				wordsCountToLookFor.add(numberOfQueryComponents - 2);
			}
		} else {
			// Exact Chinese matches need as many matched components as the query has characters
			wordsCountToLookFor.add(searchQueryLength);
		}
		CharsetDecoder decoder = TCFile.newUTF8Decoder();
		// wordsCountToLookFor holds exactly one threshold, so this loop runs once.
		for (int runningNumberOfQueryComponents : wordsCountToLookFor) {
			// Sort the collected stubs
			TCSearchStub[] finalSearchEntries = new TCSearchStub[entriesToFetch.size()];
			finalSearchEntries = entriesToFetch.values().toArray(finalSearchEntries);
			// The sort uses TCSearchStub's own ordering, and only the first 50 sorted stubs are
			// considered. A search therefore returns at most 50 entries, and candidates below the
			// threshold still use up those places.
			Arrays.sort(finalSearchEntries);
			int maxResultsCandidates = Math.min(finalSearchEntries.length, 50);
			
			for ( int i = 0; i < maxResultsCandidates; ++i) {
				int byteOffset = finalSearchEntries[i].byteOffset;
				Integer componentsFound = entriesAlreadyFetched.get(byteOffset);
				if (componentsFound == null ||
						componentsFound.intValue() < runningNumberOfQueryComponents) {
					continue;
				}
				
				TCDictionaryEntry entry;
				try {
					// Seek to this content
					entriesFile.seek(byteOffset);
					entry = entriesFile.readDictionaryEntry(decoder, this.language, NUM_LANGUAGES);
					
					// An exact match must equal the query in either simplified or traditional
					// form.
					if ( isChineseExactMatch ) {
						if ( !entry.getChineseSimplified().equals(searchQuery) && !entry.getChineseTraditional().equals(searchQuery) ) {
							continue;
						}
					}

					closeResults.add(entry);
				} catch (IOException e) {
					e.printStackTrace();
					entriesFile.tryClose();
					return closeResults;
				}
			}
		}

		entriesFile.tryClose();
		
		if ( possibleWordTypes.size() > 0 ) {
			final String[] wordTypesArray = possibleWordTypes.toArray(new String[possibleWordTypes.size()]);
			
			// When word types were requested, entries are reordered by the position of the first
			// requested type they carry. The stable sort keeps score order among equal positions.
			Collections.sort(closeResults, new Comparator<TCAbstractContent>() {
				public int compare(TCAbstractContent o1, TCAbstractContent o2) {
					String o1Type = "/" + o1.getWordType() + "/";
					String o2Type = "/" + o2.getWordType() + "/";
					
					int first1 = NOT_FOUND;
					int first2 = NOT_FOUND;
					// Stops once both entries have a position. Entries matching no requested type
					// keep NOT_FOUND and go last, and equal positions return 0.
					for (int i = 0; i < wordTypesArray.length && (first1 == NOT_FOUND || first2 == NOT_FOUND); ++i) {
						if (first1 == NOT_FOUND
								&& o1Type.contains(wordTypesArray[i])) {
							first1 = i;
						}
						if (first2 == NOT_FOUND
								&& o2Type.contains(wordTypesArray[i])) {
							first2 = i;
						}
					}
					if (first1 != first2) {
						return first1 > first2 ? 1 : -1;
					}
					return 0;
				}
			});
		}
		
		return closeResults;
	}
	
	/**
	 * Chinese and pinyin searches pass no suggestion list, so distance matching can only run from
	 * searchTranslation with a non-null list.
	 */
	public List<TCAbstractContent> searchChinese(String queryComponentsString, boolean exact) {
		return this.search(queryComponentsString, SEARCH_CHINESE, exact, null);
	}
	
	public List<TCAbstractContent> searchChinese(String queryComponentsString) {
		return this.search(queryComponentsString, SEARCH_CHINESE, false, null);
	}
	
	public List<TCAbstractContent> searchNumericPinyin(String queryNumericPinyinComponentsString) {
		return this.search(queryNumericPinyinComponentsString, SEARCH_PINYIN, false, null);
	}

	public List<TCAbstractContent> searchTranslation(String queryTranslationComponentsString, List<String> translationSuggestions) {
		return this.search(queryTranslationComponentsString, SEARCH_TRANSLATION, false, translationSuggestions);
	}
	
	/**
	 * Pairs a suggested key with its edit distance so the candidates can be sorted.
	 */
	private class StringIntPair
	{
		String	theString;
		int		theInt;

		public StringIntPair(String _theString, int _theInt)
		{
			theString = _theString;
			theInt = _theInt;
		}
	}
	
	/**
	 * Levels 4 and 5 share one group and levels 6 to 8 another; level 3 and any unlisted level
	 * fall to the default group.
	 */
	public TCContentGroup getGroupForStudentLevel(int level) {
		int groupID;
		switch (level) {
			case 1:
				groupID = 458;
				break;
			case 2:
				groupID = 77;
				break;
			case 4:
			case 5:
				groupID = 115;
				break;
			case 6:
			case 7:
			case 8:
				groupID = 256;
				break;
			default:
				groupID = 73;
		}
		return this.getGroupWithID(groupID);
	}
	
	// Dictionary content groups
	
	public TCContentGroup getGroupForStudentLevels() {
		return this.getGroupWithID(25);
	}
	
	public TCContentGroup getGroupForFrequency() {
		return this.getGroupWithID(80);
	}
	
	public TCContentGroup getGroupForHSKLevels() {
		return this.getGroupWithID(88);
	}
	
	public TCContentGroup getGroupForCharacters() {
		return this.getGroupWithID(144);
	}
	
	/**
	 * Groups with fewer than 2 summary items never qualify, and three listed IDs always do.
	 * Otherwise the method climbs the parents: it returns false on meeting group 25, 80 or 88, the
	 * groups of getGroupForStudentLevels, getGroupForFrequency and getGroupForHSKLevels, including
	 * the starting group, and true on reaching the root.
	 */
	public boolean isGroupSuitableForThemedMatching(TCContentGroup group) {
		if (group.summaryCount < 2) {
			return false;
		}
		if (group.groupID == 374 ||
			group.groupID == 457 ||
			group.groupID == 840) {
			// These groups are always considered suitable
			return true;
		}
		while (group.groupID != 25 &&
			   group.groupID != 80 &&
			   group.groupID != 88) {
			
			// Go up to parent
			group = this.getParentOfGroup(group);
			if (group == null) {
				// At the root
				return true;
			}
			// Otherwise try again
		}
		return false;
	}

	public String getCorrectedCharacterVariantsIn(TCPlatformContext context, String text)
	{
		// Null or empty text gives an empty string; otherwise each character is replaced by its
		// entry in the variants asset when it has one.
		if (text == null || text.length() == 0)
		{
			return "";
		}

		StringBuilder retBuilder = new StringBuilder();
		TCInputStream inputStream;
		try {
			if (this.variantsIndexLength == 0) {
				this.variantsIndexLength = TCPlatformFileUtils.getAssetFileLength(context, kTCVariantsIndexFile);
			}
			
			inputStream = new TCInputStream(TCPlatformFileUtils.openInputStreamToAsset(context, kTCVariantsIndexFile), true);
			for (int codePointIndex = 0; codePointIndex < text.length(); ++codePointIndex)
			{
				int codePoint = text.codePointAt(codePointIndex);
				// Searches the variants asset up to its measured length. After a hit the first int
				// read is discarded and the second is the replacement, where -1 keeps the original
				// code point.
				boolean found = TCFileUtils.seekEncodedIntInInputStream(codePoint, inputStream, (byte) 32, (byte) 10, 0, (int) this.variantsIndexLength);
				if ( found )
				{
					inputStream.readEncodedInt((byte) 32);
					int correctedCodePoint = inputStream.readEncodedInt((byte) 32);
					if (correctedCodePoint != -1)
					{
						codePoint = correctedCodePoint;
					}
				}
				// Reset after every character, hit or miss, so each lookup starts from the reset
				// position rather than where the previous search stopped.
				inputStream.reset();
				retBuilder.appendCodePoint(codePoint);
			}
		} catch (IOException e) {
			// On an I/O error the characters converted so far are returned and the rest of the
			// text is dropped.
			e.printStackTrace();
			return retBuilder.toString();
		}
		try {
			inputStream.close();
		} catch (IOException e) {
		}
		return retBuilder.toString();
	}

	public String[] getCharactersOftenMistakenFor(TCPlatformContext context, String character)
	{
		// Anything other than a single char gives an empty array, as does a character absent from
		// the similar-characters asset or an I/O error.
		if (character == null || character.length() != 1)
		{
			return new String[] {};
		}
		try {
			TCInputStream inputStream;
			if (this.similarIndexLength == 0) {
				this.similarIndexLength = TCPlatformFileUtils.getAssetFileLength(context, kTCSimilarIndexFile);
			}
			
			String[] similarChars = new String[] {};

			inputStream = new TCInputStream(TCPlatformFileUtils.openInputStreamToAsset(context, kTCSimilarIndexFile), true);
			int codePoint = character.codePointAt(0);
			boolean found = TCFileUtils.seekEncodedIntInInputStream(codePoint, inputStream, (byte) 32, (byte) 10, 0, (int) this.similarIndexLength);
			if ( found )
			{
				inputStream.readEncodedInt((byte) 32);
				int[] codePoints = new int[MAX_SIMILAR_RESULTS];
				int maxCodePointIndex = 0;
				// Reads at most MAX_SIMILAR_RESULTS code points and stops early at -1, leaving
				// maxCodePointIndex as the number read. Example: three code points then -1 give a
				// three-character string, split into three one-character strings.
				for ( int codePointIndex = 0; codePointIndex + 1 <= MAX_SIMILAR_RESULTS; ++codePointIndex ) {
					int similarCodePoint = inputStream.readEncodedInt((byte) 32);
					if ( similarCodePoint == -1 ) {
						break;
					} else {
						codePoints[codePointIndex] = similarCodePoint;
					}
					maxCodePointIndex = codePointIndex + 1;
				}
				String similarCharacters = new String(codePoints, 0, maxCodePointIndex);
				// One string per character: the lookahead gives no empty first element on any Java
				// version (split("") gives one only before Java 8 / Android 7).
				similarChars = ArrayUtils.subarray(similarCharacters.split("(?!^)"), 0, maxCodePointIndex);
			} 
			
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			return similarChars;
		} catch (IOException e) {
			TCPlatformLog.w(LOG_TAG, "Error fetching similar characters for "+character);
			e.printStackTrace();
			return new String[] {};
		}
	}
	
	// Versioning
	
	@Override
	public String getPathToAsset() {
		// Values reported for the versioned asset: its file name, the expected final size in
		// bytes, and the latest version string.
		return kTCDictionaryArchiveFile;
	}
	
	@Override
	public long getApproximateFinalSize() {
		return kTCDictionaryFinalSize;
	}
	
	@Override
	public String getLatestVersion() {
		return kTCLatestDictionaryVersion;
	}

	@Override
	public boolean finalPathDeterminedOrChanged(TCPlatformContext context, String finalPathToAsset) {
		
		// Called with the folder of the unpacked dictionary. Paths are built by plain
		// concatenation, so finalPathToAsset must already end with a separator. Only the root-list
		// cache is cleared here.
		this.cachedRootLists = null;
		pathToEntries = finalPathToAsset + "offline.entries";
		pathToInfo = finalPathToAsset + "public.info";
		pathToIndexes[SEARCH_CHINESE] = finalPathToAsset + "offline.cindex";
		pathToIndexOffsets[SEARCH_CHINESE] = finalPathToAsset + "offline.cindex.offsets";
		pathToIndexes[SEARCH_PINYIN] = finalPathToAsset + "offline.pindex";
		pathToIndexOffsets[SEARCH_PINYIN] = finalPathToAsset + "offline.pindex.offsets";
		
		// Languages 2 and 1 get their own translation index files, and every other value uses the
		// default ones.
		switch (this.language) {
			case 2:
				pathToIndexes[SEARCH_TRANSLATION] = finalPathToAsset + "offline.ruindex";
				pathToIndexOffsets[SEARCH_TRANSLATION] = finalPathToAsset + "offline.ruindex.offsets";
				break;
			case 1:
				pathToIndexes[SEARCH_TRANSLATION] = finalPathToAsset + "offline.esindex";
				pathToIndexOffsets[SEARCH_TRANSLATION] = finalPathToAsset + "offline.esindex.offsets";
				break;
			default:
				pathToIndexes[SEARCH_TRANSLATION] = finalPathToAsset + "offline.enindex";
				pathToIndexOffsets[SEARCH_TRANSLATION] = finalPathToAsset + "offline.enindex.offsets";
				break;
		}
		
		// Reports success only when the entries file exists under the new folder.
		return new File(pathToEntries).exists();
	}
}
