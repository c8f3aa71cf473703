/*
 * Runs one dictionary search off the calling thread and hands the results, grouped by result type,
 * to a listener. The constructor decides from the raw query whether it was wrapped in quotes, then
 * keeps a sanitised copy. doInBackground classifies that copy, turns accented pinyin or zhuyin
 * into numeric pinyin, queries the dictionary store, and passes every list through the card store.
 * The returned map keeps insertion order, which for plain text tells the listener which list ranks
 * first. The listener hears from onPreExecute and, unless the search was empty or cancelled, from
 * onPostExecute.
 */
package com.quanetia.trainchinese.shared.utils;

import com.quanetia.trainchinese.platform.TCPlatformAsyncTask;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class TCSearchTask extends TCPlatformAsyncTask<Void, Void, HashMap<Integer, List<TCAbstractContent>>> {
	public String query;
	/**
	 * Caller-supplied value that is never read here; listeners get it back through the task object
	 * they receive.
	 */
	public Object tag;
	private Listener listener;
	private boolean translationMode;
	private TCDictionaryStore dictionaryStore;
	private TCCardStore cardStore;
	/** Whether contents should be swapped for their card equivalent, if it can be found in the cards table */
	private boolean replaceWithCardsWhereFound;
	/** Suggestion lists keyed by result type */
	public HashMap<Integer, List<String>> suggestions;

	public TCSearchTask(String query, TCPlatformContext platformContext, boolean replaceWithCardsWhereFound, Listener
			listener, Object objectAssociatedToTask) {
		// This must run before the query field is replaced by its sanitised form. Straight double
		// quotes at both ends qualify, as does a curly opening quote ended by a curly closing or
		// opening quote; a lone straight quote also passes, since it both starts and ends the
		// string.
		this.translationMode = query != null && ((query.startsWith("\"") && query.endsWith("\""))
				|| (query.startsWith("“") && (query.endsWith("”") || query.endsWith("“"))));
		this.query = TCStringUtils.sanitise(query, true, true);
		this.listener = listener;
		this.dictionaryStore = TCDictionaryStore.getShared(platformContext);
		this.cardStore = TCCardStore.getShared(platformContext);
		this.tag = objectAssociatedToTask;
		this.replaceWithCardsWhereFound = replaceWithCardsWhereFound;
		// Initialise empty
		this.suggestions = new HashMap<>();
	}

	/** Returns the content array that was fed in, after replacing some contents with the cards in our SQL database */
	private List<TCAbstractContent> performReplacements(List<TCAbstractContent> droidContents) {
		// Returns the very list it was given, so any swap for cards has to happen inside that
		// list.
		this.cardStore.replaceContentsWhereFound(droidContents);
		return droidContents;
	}

	@Override
	protected HashMap<Integer, List<TCAbstractContent>> doInBackground(Void... params) {
		// Insertion order is kept, so the order of the put calls below is the order the listener
		// iterates.
		HashMap<Integer, List<TCAbstractContent>> results = new LinkedHashMap<>();
		int searchType = TCStringUtils.estimateTextTypeForSearch(this.query);
		String base;
		// Convert accented pinyin (2) and zhuyin (3) to numeric pinyin
		switch (searchType) {
			case 2:
				base = TCStringUtils.getNumericFromPinyin(this.query);
				break;
			case 3:
				base = TCStringUtils.getNumericFromZhuyin(this.query);
				break;
			default:
				base = this.query;
		}
		// The converted text is sanitised again; null here means nothing is left to search.
		base = TCStringUtils.sanitise(base, true, false);
		// Nothing to search for, or the task was cancelled
		if (base == null || this.isCancelled()) {
			// A null result makes onPostExecute skip the listener entirely.
			return null;
		}
		switch (searchType) {
			case 0:
				// Chinese search, or translation from Chinese if the query was wrapped in quotes
				if (this.translationMode)
					results.put(
							0,
							this.performReplacements(this.dictionaryStore.translateFromChinese(base))
					);
				else
					results.put(
							0,
							this.performReplacements(this.dictionaryStore.searchChinese(base))
					);
				break;
			case 1:
				// Perform a numeric pinyin search
				results.put(
						1,
						this.performReplacements(this.dictionaryStore.searchNumericPinyin(base))
				);
				break;
			case 2:
				// Same search as numeric pinyin
				results.put(
						2,
						this.performReplacements(this.dictionaryStore.searchNumericPinyin(base))
				);
				break;
			case 3:
				// Same search as numeric pinyin
				results.put(
						3,
						this.performReplacements(this.dictionaryStore.searchNumericPinyin(base))
				);
				break;
			// Plain text may be a translation or toneless pinyin, so both searches run and their
			// lists are keyed 4 and 1.
			default:
				List<String> translationSuggestions = new ArrayList<>();
				List<TCAbstractContent> translationResults = this.performReplacements(this.dictionaryStore
						.searchTranslation(base, translationSuggestions));
				// Cancellation is checked after each search; a task cancelled here returns before
				// any suggestions are stored.
				if (this.isCancelled())
					return null;
				List<TCAbstractContent> numericPinyinResults = this.performReplacements(
						this.dictionaryStore.searchNumericPinyin(base));
				if (this.isCancelled())
					return null;
				this.suggestions.put(4, translationSuggestions);
				String[] pinyinWords;
				// Translation results come first when they outnumber pinyin results, or when the
				// text is longer than three characters and appears in the word list for search
				// type 2. That list is fetched only when the count test fails and the length test
				// passes. For example, 3 translation and 7 pinyin results for "ma" put pinyin
				// first.
				if (translationResults.size() > numericPinyinResults.size() || (base.length() > 3 &&
						(pinyinWords = this.dictionaryStore.getWordsForSearchType(2)) != null &&
						ArrayUtils.contains(pinyinWords, base))) {
					// Translation results first
					results.put(4, translationResults);
					results.put(1, numericPinyinResults);
				} else {
					// Pinyin results first
					results.put(1, numericPinyinResults);
					results.put(4, translationResults);
				}
				break;
		}

		return results;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The listener is dereferenced unchecked, so it must not be null.
		this.listener.onSearchTaskWillStart(this);
	}

	@Override
	protected void onPostExecute(HashMap<Integer, List<TCAbstractContent>> resultLists) {
		// Only the plain-text branch fills suggestions, so other searches pass null to the
		// listener and leave this public field null afterwards.
		if (this.suggestions.size() == 0)
			this.suggestions = null;
		if (resultLists != null)
			this.listener.onSearchTaskFinished(this, resultLists, this.suggestions);
	}

	public interface Listener {
		/** Call-back method where the results of the search are returned, keyed by result type, together with
		 * any suggestions. */
		void onSearchTaskFinished(TCSearchTask task, HashMap<Integer, List<TCAbstractContent>> resultLists,
		                          HashMap<Integer, List<String>> suggestions);

		void onSearchTaskWillStart(TCSearchTask task);
	}
}
