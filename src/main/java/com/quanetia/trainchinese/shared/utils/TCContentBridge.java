/*
 * Static helpers that connect the card and dictionary stores to training, list management and
 * server requests. Multiple-choice training builds distractors either from characters the
 * dictionary lists as often confused or by searching groups and random entries, dropping its
 * filters one by one as iterations pass. List suggestions pick words from groups chosen by student
 * level, by similarity to the list's contents or by bookmarks. Import, assignment, renaming and
 * removal check limits first, then show dialogs, run store work in a background task and report
 * through listener callbacks, with onAborted carrying a reason code. Shared static state holds the
 * one cached audio word ID, the discussion counts with their pending listeners, and the last lists
 * imported into.
 */
package com.quanetia.trainchinese.shared.utils;

import android.util.SparseIntArray;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.platform.TCPlatformFileUtils;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.platform.TCPlatformMediaUtils;
import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCDictionaryEntry;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCSharedStore;
import com.quanetia.trainchinese.shared.model.TCStore;
import com.quanetia.trainchinese.shared.model.TCTempStore;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instances and every member is static, so each mutable field below is state shared by
 * every caller in the process.
 */
public class TCContentBridge
{
  /**
   * Chooses which of the two audio URLs downloadAudioForContent requests. The flag is static, so
   * it affects every later download until it is changed again.
   */
  public static void setDecryptAudio(boolean decrypt)
  {
    DECRYPT_AUDIO = decrypt;
  }
  
  /**
   * Fisher–Yates shuffle in place using the shared Random. Each position i, walking down from the
   * end, swaps with a random index in 0..i, so every order is equally likely. Arrays of length 0
   * or 1 are left unchanged.
   */
  private static void shuffle(int[] ids)
  {
    for (int i=ids.length-1; i>0; i--) {
      int j = random.nextInt(i+1);
      int tmp = ids[j];
      ids[j] = ids[i];
      ids[i] = tmp; }}
  
  /**
   * Builds the answer options for one multiple-choice question: up to n distractors plus c itself.
   * For modes 4 and 5 it first makes distractors by swapping characters of the word for characters
   * the dictionary lists as often mistaken for them. The group or dictionary search below runs
   * only if that step produced nothing. Returns null if the dictionary root has no groups to fall
   * back on. If no distractor is found, the list holds only c.
   */
  public static List<TCAbstractContent> alternativesForMultipleChoiceTraining(TCPlatformContext cx, TCAbstractContent c, int n, int trainingMode)
  {
    TCDictionaryStore dstore = TCDictionaryStore.getShared(cx);
    List<TCAbstractContent> alts = new ArrayList<TCAbstractContent>();
    
    String wordType = c.getWordType();
    String translation = c.getTranslation();
    if (wordType == null) wordType = "";
    if (translation == null) translation = "";
    // Punctuation matching applies only to phrases. For other word types both flags stay false,
    // and the phrase check in the loop is skipped.
    boolean translationIsPhrase = TCL10NUtils.isWordTypePhraseInLanguage(wordType, dstore.getLanguage());
    boolean translationHasQuestionMark = translationIsPhrase ? translation.endsWith("?") : false;
    boolean translationHasExclamationMark = translationIsPhrase ? translation.endsWith("!") : false;
    // The syllable count is the number of space-separated pinyin tokens, e.g. "ni3 hao3" gives 2.
    // Calling split means c must have non-null pinyin here.
    int pinyinSyllableCount = c.getPinyin().split(" ").length;
    // one extra syllable of tolerance for every four syllables, none for dictation
    int allowedSyllableCountDifference = !TCCardTrainingUtils.isModeDictation(trainingMode) ? pinyinSyllableCount / 4 : 0;
    // Mode 0 is the only mode in which the distractor's word type does not have to match.
    boolean caresAboutType = (trainingMode != 0);
    
    int numberOfAlternativesFromMouseOver = 0;
    // Only modes 5 and 4 build distractors from confusable characters, using the traditional and
    // the simplified form of the word respectively.
    if ((trainingMode == 4) || (trainingMode == 5)) {
      String word = (trainingMode == 5) ? c.getChineseTraditional() : c.getChineseSimplified();
      int wordLength = (word == null) ? 0 : word.length();
      if ((word != null) && (wordLength > 0)) {
        List<Pair<Integer, String>> possibleReplacements = new ArrayList<Pair<Integer, String>>();
        // Collects every (char index, confusable string) pair over the word. i is advanced inside
        // the body, so position is the index of the single char taken by substring.
        for (int i=0; i<word.length(); ) {
          int position = i++;
          String character = word.substring(position, i);
          for (String alt : dstore.getCharactersOftenMistakenFor(cx, character)) {
            possibleReplacements.add(Pair.of(position, alt)); }}
        int numberOfPossibleReplacements = possibleReplacements.size();
        if (numberOfPossibleReplacements > 0) {
          List<String> usedAlternatives = new ArrayList<String>();
          int desiredNumberOfAlternatives = n;
          // Caps the work at four shuffles per wanted distractor per pair, e.g. n = 3 with 5 pairs
          // allows 60 attempts before giving up.
          int maximumAttempts = 4 * desiredNumberOfAlternatives * numberOfPossibleReplacements;
          // Each candidate applies half of the pairs, and at least one: 5 pairs give 2
          // replacements per candidate, 1 pair gives 1.
          int numberOfReplacementsPerAlternative = Math.max(numberOfPossibleReplacements / 2, 1);
          StringBuilder builder = new StringBuilder();
          for (int iteration=0; (numberOfAlternativesFromMouseOver<desiredNumberOfAlternatives) && (iteration<maximumAttempts); iteration++) {
            Collections.shuffle(possibleReplacements);
            // Resets the builder to the original word for each attempt. On the first pass the
            // builder is empty, and replace with an end past its length simply inserts the word.
            builder.replace(0, word.length(), word);
            String finalCandidate = null;
            for (int i=0; i<numberOfReplacementsPerAlternative; i++) {
              // Writes only the first char of the replacement string at the recorded index. After
              // each replacement the partial result is checked. The last partial that differs from
              // the word and has not been used yet becomes the candidate.
              builder.setCharAt(possibleReplacements.get(i).getKey(), possibleReplacements.get(i).getValue().charAt(0));
              String candidateSoFar = builder.toString();
              if ((!candidateSoFar.equals(word)) && (!usedAlternatives.contains(candidateSoFar))) {
                finalCandidate = candidateSoFar; }}
            if (finalCandidate != null) {
              numberOfAlternativesFromMouseOver++;
              usedAlternatives.add(finalCandidate);
              // Synthetic cards get IDs -1, -2, … in order, so each is distinct within the
              // returned list. The candidate string fills both character fields, and every other
              // field stays null.
              alts.add(new TCCard(-numberOfAlternativesFromMouseOver, finalCandidate, finalCandidate, null, null, null, null, null, null)); }}}}}
    
    int numberOfAlternativesFromOtherSources = 0;
    int iteration = 0;
    // Group or random search runs only when the confusable-character step produced no distractor,
    // so the two sources never mix in one result.
    if (numberOfAlternativesFromMouseOver == 0) {
      // The search starts from the groups that contain c, so early distractors share a theme with
      // the answer.
      List<TCContentGroup> groupsToCheck = dstore.getGroupsContainingContent(cx, c, false);
      int numberOfgroupsToCheck = groupsToCheck.size();
      // Each group's ID array is fetched and shuffled once, then reused on later visits. Taken
      // slots are overwritten with -1 in the cached array so they are skipped next time.
      HashMap<Integer, int[]> shuffledGroupContentIDsCache = new HashMap<Integer, int[]>();
      int[] shuffledGroupContentIDs = null;
      // Modes 0 to 3 draw distractors from groups. Every other mode picks random dictionary
      // entries instead.
      boolean gettingFromGrouping = (trainingMode == 2) || (trainingMode == 1) || (trainingMode == 3) || (trainingMode == 0);
      int maximumIterations = NUM_ITERATIONS_BEFORE_BAIL;
      
      int sufficientIterationsToConsiderCaresAboutCommonGroup = NUM_ITERATIONS_CARING_ABOUT_COMMON_GROUP;
      int sufficientIterationsToConsiderCaresAboutCommonPinyinLoose = NUM_ITERATIONS_CARING_ABOUT_COMMON_PINYIN_LOOSE;
      int sufficientIterationsToConsiderCaresAboutCommonPinyinExact = NUM_ITERATIONS_CARING_ABOUT_COMMON_PINYIN_EXACT;
      int sufficientIterationsToConsiderCaresAboutCommonWordType = NUM_ITERATIONS_CARING_ABOUT_COMMON_WORD_TYPE;
      int sufficientIterationsToConsiderCaresAboutPhraseType = NUM_ITERATIONS_CARING_ABOUT_PHRASE_TYPE;
      int sufficientIterationsToConsiderCaresAboutCommonContent = NUM_ITERATIONS_CARING_ABOUT_COMMON_CONTENT;
      
      boolean caresAboutCommonGroup = gettingFromGrouping ? true : false;
      while ((numberOfAlternativesFromOtherSources<n) && (iteration<maximumIterations)) {
        iteration++;
        TCAbstractContent alt = null;
        int altWordID = -1;
        int[] groupContentIDs = null;
        if (gettingFromGrouping) {
          if (shuffledGroupContentIDs != null) {
            // keep drawing from the group that supplied the previous alternative
            groupContentIDs = shuffledGroupContentIDs;
            shuffledGroupContentIDs = null; }
          else {
            // Switches to all top-level dictionary groups when c belongs to no group, or once 500
            // iterations pass while still restricted to c's groups. After the switch the flag is
            // off, and only an emptied candidate list causes another fetch.
            if ((numberOfgroupsToCheck == 0) || ((caresAboutCommonGroup) && (iteration>sufficientIterationsToConsiderCaresAboutCommonGroup))) {
              groupsToCheck = dstore.getDescendantsOfGroup(dstore.getRoot(), 1);
              numberOfgroupsToCheck = groupsToCheck.size();
              if (numberOfgroupsToCheck == 0) {
                return null; }
              caresAboutCommonGroup = false; }
            int groupToCheckIndex = (int)(Math.random() * numberOfgroupsToCheck);
            TCContentGroup group = groupsToCheck.get(groupToCheckIndex);
            // Unsuitable groups are dropped from the candidate list so they cannot be drawn again.
            // The iteration still counts toward every threshold.
            if (!dstore.isGroupSuitableForThemedMatching(group)) {
              if (groupsToCheck.remove(group)) {
                numberOfgroupsToCheck--; }
              continue; }
            groupContentIDs = shuffledGroupContentIDsCache.get(group.groupID);
            if (groupContentIDs == null) {
              groupContentIDs = dstore.getUniqueContentIDsInGroupAndItsDescendants(cx, group);
              shuffle(groupContentIDs);
              shuffledGroupContentIDsCache.put(group.groupID, groupContentIDs); }}
          int cardsCount = groupContentIDs.length;
          // Groups with fewer than two IDs are skipped but not removed, so the same group can be
          // drawn again later.
          if (cardsCount < 2) {
            continue; }
          int i = 0;
          // Takes the first slot that is neither -1 (already taken) nor the ID of an alternative
          // already chosen. If no slot qualifies, the iteration is wasted.
          for (; i<cardsCount; i++) {
            altWordID = groupContentIDs[i];
            if ((altWordID != -1) && (!TCAbstractContent.listContainsContentWithWordID(altWordID, alts))) {
              break; }}
          if (i >= cardsCount) {
            continue; }
          alt = dstore.getContentWithID(altWordID);
          // Marks the slot as taken even when the lookup returns null or the candidate is rejected
          // further down, so each ID is tried at most once per cached group.
          groupContentIDs[i] = -1;
          if (alt == null) {
            continue; }}
        else {
          alt = dstore.getRandomDictionaryEntry();
          if (alt == null) {
            continue; }
          altWordID = alt.getWordID(); }
        
        String altWordType = alt.getWordType();
        String altTranslation = alt.getTranslation();
        if ((altTranslation == null) || (altTranslation.length() == 0)) {
          continue; }
        // Syllable filters loosen as iterations pass. Before 1700 the tolerance is d. Until 1900
        // it is (d+2)*2. After that there is no limit. Example: c has 5 syllables, so d = 5/4 = 1.
        // A candidate first needs 4–6 syllables, then anything from 1 to 11. In dictation d is 0,
        // so an exact match is needed first, then a difference of at most 4.
        if (iteration < sufficientIterationsToConsiderCaresAboutCommonPinyinLoose) {
          int altPinyinSyllableCount = alt.getPinyin().split(" ").length;
          int tolerance = (iteration < sufficientIterationsToConsiderCaresAboutCommonPinyinExact) ? allowedSyllableCountDifference : (allowedSyllableCountDifference + 2) * 2;
          int pinyinSyllableCountDifference = Math.abs(altPinyinSyllableCount - pinyinSyllableCount);
          if (pinyinSyllableCountDifference > tolerance) {
            continue; }}
        // Before iteration 1100 the word type must equal c's exactly, with null treated as the
        // empty string. Mode 0 skips this check.
        if ((caresAboutType) && (iteration < sufficientIterationsToConsiderCaresAboutCommonWordType)) {
          if (!wordType.equals(altWordType)) {
            continue; }}
        // Before iteration 1300, a phrase's distractor must agree with the answer on ending in "?"
        // and on ending in "!".
        if ((translationIsPhrase) && (iteration < sufficientIterationsToConsiderCaresAboutPhraseType)) {
          if (translationHasQuestionMark != altTranslation.endsWith("?")) {
            continue; }
          if (translationHasExclamationMark != altTranslation.endsWith("!")) {
            continue; }}
        
        // Until iteration 2300, a candidate is rejected if it matches the answer, or any
        // alternative already accepted, in whatever parts the mode compares. After that, such
        // overlaps are allowed.
        if ((iteration < sufficientIterationsToConsiderCaresAboutCommonContent) && (TCCardTrainingUtils.contentPartsMatchInMultiChoiceTrainingMode(alt, c, trainingMode))) {
          continue; }
        if (iteration < sufficientIterationsToConsiderCaresAboutCommonContent) {
          boolean altMatchesExistingAltInWhateverWayIsCriticalForTheExerciseMode = false;
          for (TCAbstractContent a : alts) {
            if (TCCardTrainingUtils.contentPartsMatchInMultiChoiceTrainingMode(alt, a, trainingMode)) {
              altMatchesExistingAltInWhateverWayIsCriticalForTheExerciseMode = true;
              break; }}
          if (altMatchesExistingAltInWhateverWayIsCriticalForTheExerciseMode) {
            continue; }}
        // While still limited to c's groups, the group that just supplied an alternative is kept
        // for the next iteration. Once that limit lifts, every iteration draws a fresh random
        // group.
        if ((gettingFromGrouping) && (caresAboutCommonGroup)) {
          shuffledGroupContentIDs = groupContentIDs; }
        
        alts.add(alt);
        numberOfAlternativesFromOtherSources++; }
    }
    // The correct answer is always appended, so a non-null result is never empty.
    alts.add(c);
    
    // With no distractors the list stays unshuffled, and a warning logs the number of search
    // iterations and the mode's display name.
    if ((numberOfAlternativesFromMouseOver + numberOfAlternativesFromOtherSources) == 0) {
      TCPlatformLog.w("TCContentBridge", String.format("[[ ALTERNATIVES FAILED AFTER %d ITERATIONS; ID: %d; MODE: %s ]]",
          iteration, c.getWordID(), TCL10NUtils.getNameAndHintsForMode(cx, trainingMode, 0, false)[0])); }
    else {
      Collections.shuffle(alts); }
    
    return alts;
  }
  
  /**
   * Proposes up to maximumNumberToReturn contents for group, never returning words already in it.
   * suggestionMethod picks the source groups: descendants of the group for currentStudentLevel,
   * themed groups holding the list's current words, or the user's bookmarked lists. Bookmarked
   * sources are walked in order. The other methods sample at random. Unknown methods and empty
   * sources return an empty list, never null.
   */
  public static List<TCAbstractContent> suggestContentsForList(
      TCPlatformContext cx, TCContentGroup group, int maximumNumberToReturn, int suggestionMethod, int currentStudentLevel)
  {
    TCCardStore cstore = TCCardStore.getShared(cx);
    TCDictionaryStore dstore = TCDictionaryStore.getShared(cx);
    TCUser u = TCUser.getShared(cx);
    List<TCContentGroup> groupsToChooseFrom = new ArrayList<TCContentGroup>();
    List<TCAbstractContent> startingContents = cstore.getContentsOfGroup(cx, group);
    if (startingContents == null) {
      startingContents = new ArrayList<TCAbstractContent>(); }
    int[] existingWordIDs = TCAbstractContent.wordIDsInList(startingContents);
    // Sorted so that Arrays.binarySearch can test membership below.
    Arrays.sort(existingWordIDs);
    List<TCAbstractContent> suggestions = new ArrayList<TCAbstractContent>();
    
    if (suggestionMethod == SUGGESTION_METHOD_DIFFICULTY) {
      TCContentGroup levelGroup = dstore.getGroupForStudentLevel(currentStudentLevel);
      if (levelGroup == null) {
        return suggestions; }
      // A level group with any behaviour other than 0 yields no suggestions. Otherwise its
      // descendants become the sources.
      if (levelGroup.behaviour != 0) {
        return suggestions; }
      groupsToChooseFrom.addAll(dstore.getDescendantsOfGroup(levelGroup, 1)); }
    else if (suggestionMethod == SUGGESTION_METHOD_SIMILARITY) {
      // Similarity needs existing words to compare against, so an empty list gets no suggestions.
      if (startingContents.size() == 0) {
        return suggestions; }
      for (TCContentGroup g : dstore.getGroupsContainingContents(cx, startingContents, false)) {
        if (!groupsToChooseFrom.contains(g)) {
          if (dstore.isGroupSuitableForThemedMatching(g)) {
            groupsToChooseFrom.add(g); }}}}
    else if (suggestionMethod == SUGGESTION_METHOD_BOOKMARKED) {
      String bookmarkedIDs = u.getBookmarkedLists();
      if ((bookmarkedIDs == null) || (bookmarkedIDs.length() == 0)) {
        return suggestions; }
      // Bookmarks are stored as space-separated encoded group IDs. Unknown IDs are skipped.
      // Behaviour-0 groups contribute their descendants, and any other group contributes itself.
      String[] bookmarkedIDArray = bookmarkedIDs.split(" ");
      if (bookmarkedIDArray.length == 0) {
        return suggestions; }
      for (String encID : bookmarkedIDArray) {
        int groupID = TCStringUtils.intFromEncodedString(encID);
        TCContentGroup g = dstore.getGroupWithID(groupID);
        if (g != null) {
          if (g.behaviour == 0) {
            groupsToChooseFrom.addAll(dstore.getDescendantsOfGroup(g, 1)); }
          else {
            groupsToChooseFrom.add(g); }}}}
    else {
      return suggestions; }
    
    int numberOfGroupsToChooseFrom = groupsToChooseFrom.size();
    if (numberOfGroupsToChooseFrom == 0) {
      return suggestions; }
    
    // Caches each group's contents for the random path, so a group drawn repeatedly is fetched
    // from the store only once.
    HashMap<TCContentGroup, List<TCAbstractContent>> groupContentsCache = new HashMap<TCContentGroup, List<TCAbstractContent>>();
    
    // The bookmarked path takes candidates in group order, with no randomness, and stops as soon
    // as the maximum is reached.
    if (suggestionMethod == SUGGESTION_METHOD_BOOKMARKED) {
      int numberOfSuggestionsSoFar = 0;
      for (TCContentGroup g : groupsToChooseFrom) {
        List<TCAbstractContent> candidates = dstore.getContentsOfGroup(cx, g);
        if ((candidates == null) || (candidates.size() == 0)) {
          continue; }
        candidateLoop:
          for (TCAbstractContent candidate : candidates) {
            int wordID = candidate.getWordID();
            for (TCAbstractContent s : suggestions) {
              if (s.getWordID() == wordID) {
                continue candidateLoop; }}
            // Here a word is skipped if it is already in the list or already exists anywhere in
            // the card store.
            boolean willBeRenewingThisCard = Arrays.binarySearch(existingWordIDs, wordID) > -1;
            if (!willBeRenewingThisCard) {
              willBeRenewingThisCard = cstore.getContentWithID(wordID) != null; }
            if (!willBeRenewingThisCard) {
              suggestions.add(candidate);
              numberOfSuggestionsSoFar++;
              if (numberOfSuggestionsSoFar >= maximumNumberToReturn) {
                return suggestions; }}}
        if (numberOfSuggestionsSoFar >= maximumNumberToReturn) {
          break; }}}
    else {
      int numberOfSuggestionsSoFar = 0;
      int iteration = 0, numberOfSuggestionsNeeded = maximumNumberToReturn;
      // Random sampling stops after 100 draws per requested suggestion, e.g. 10 wanted allows 1000
      // draws. Small or overlapping groups can therefore return fewer.
      int sufficientIterationsToFulfilAllNeeds = numberOfSuggestionsNeeded * 100;
      for (; (numberOfSuggestionsSoFar<numberOfSuggestionsNeeded) && (iteration<sufficientIterationsToFulfilAllNeeds); iteration++) {
        TCContentGroup groupToCheck = groupsToChooseFrom.get((int)(Math.random() * numberOfGroupsToChooseFrom));
        List<TCAbstractContent> suggestionsFromThatGroup = groupContentsCache.get(groupToCheck);
        if (suggestionsFromThatGroup == null) {
          suggestionsFromThatGroup = dstore.getContentsOfGroup(cx, groupToCheck);
          groupContentsCache.put(groupToCheck, suggestionsFromThatGroup); }
        int numberOfSuggestionsFromThatGroup = (suggestionsFromThatGroup == null) ? 0 : suggestionsFromThatGroup.size();
        if (numberOfSuggestionsFromThatGroup <= 0) {
          continue; }
        TCAbstractContent suggestion = suggestionsFromThatGroup.get((int)(Math.random() * numberOfSuggestionsFromThatGroup));
        int wordID = suggestion.getWordID();
        boolean alreadyHaveSuggestion = false;
        for (TCAbstractContent s : suggestions) {
          if (s.getWordID() == wordID) {
            alreadyHaveSuggestion = true;
            break; }}
        // On this path only the list's own words are excluded. Words held as cards elsewhere in
        // the card store can still be suggested.
        boolean willBeRenewingThisCard = Arrays.binarySearch(existingWordIDs, wordID) > -1;
        if ((!alreadyHaveSuggestion) && (!willBeRenewingThisCard)) {
          suggestions.add(suggestion);
          numberOfSuggestionsSoFar++; }}}
    return suggestions;
  }
  
  /**
   * The next group ID is one above the larger of the store's highest ID and the highest ID the
   * user recorded since synch. Example: store max 40, recorded 45, gives 46. removeGroup records
   * deleted IDs there, so a deleted group's ID is not handed out again.
   */
  public static int suggestedIDForNewGroup(TCPlatformContext cx, TCStore store)
  {
    return Math.max(store.getMaximumGroupID(), TCUser.getShared(cx).getMaximumGroupIDSinceSynch()) + 1;
  }
  
  /**
   * Group types 1, 2 and 3 map to the card, shared and temporary stores. Any other value,
   * including 0, falls back to the dictionary store.
   */
  public static TCStore storeForGroupType(int groupType, TCPlatformContext cx)
  {
    switch (groupType) {
      case 1: return TCCardStore.getShared(cx);
      case 2: return TCSharedStore.getShared(cx);
      case 3: return TCTempStore.getShared(cx); }
    return TCDictionaryStore.getShared(cx);
  }
  
  public static TCStore storeForGroup(TCContentGroup group, TCPlatformContext cx)
  {
    return storeForGroupType(group.type, cx);
  }
  
  public interface TempStoreCreatedListener
  {
    public void onTempStoreCreated(TCTempStore store);
  }
  
  /**
   * Looks up each measure word in the background by searching for it plus a language-dependent
   * suffix, and takes the first hit. A word with no hit gets a placeholder entry with ID -1 and
   * the not-found text as its translation. Output order follows measureWords. On the main thread
   * the temporary store's contents are replaced with the result before listener receives that
   * store.
   */
  public static void createTempStoreForMeasureWords(final TCPlatformContext cx, final List<String> measureWords, final TempStoreCreatedListener listener)
  {
    TCPlatformDialogs.progressWithBackgroundTask(cx, cx.getString(R.string.common_wait), new TCPlatformDialogs.OnTaskListener<List<TCAbstractContent>>()
    {
      public List<TCAbstractContent> taskInBackground(TCPlatformContext context)
      {
        TCDictionaryStore dstore = TCDictionaryStore.getShared(context);
        String notFound = context.getString(R.string.measure_words_no_entry);
        final String language;
        // The suffix depends on the dictionary language value: 1, 2, or anything else. It is
        // appended with its leading space for searching and stored trimmed as the placeholder's
        // word type.
        switch (dstore.getLanguage()) {
          case 1: language = " p.med. s."; break;
          case 2: language = " \u0441\u0447.\u0441\u043b\u043e\u0432\u043e. \u0441\u0443\u0449."; break;
          default: language = " m. n."; break; }
        List<TCAbstractContent> matches = new ArrayList<TCAbstractContent>();
        for (String measureWord : measureWords) {
          List<TCAbstractContent> results = dstore.searchChinese(measureWord + language);
          if (results.size() == 0) {
            matches.add(new TCDictionaryEntry(-1, measureWord, null, notFound, null, null, language.trim(), null, null, null, null)); }
          else {
            TCAbstractContent word = results.get(0);
            matches.add(word); }}
        return matches;
      }
      public void finishOnMain(TCPlatformContext context, List<TCAbstractContent> result)
      {
        TCTempStore store = TCTempStore.getShared(context);
        store.assignContents(result);
        listener.onTempStoreCreated(store);
      }
    }).show();
  }
  
  /**
   * Prefers the user's card with this ID and falls back to the dictionary entry. The card store is
   * skipped while it has no root. Returns null when neither store has the ID.
   */
  public static TCAbstractContent getCardWithWordIDOrDictionaryEntryIfNotFound(TCPlatformContext cx, int wordID)
  {
    TCCardStore cstore = TCCardStore.getShared(cx);
    TCAbstractContent card = cstore.getRoot() == null ? null : cstore.getContentWithID(wordID);
    if (card == null) {
      card = TCDictionaryStore.getShared(cx).getContentWithID(wordID); }
    return card;
  }
  
  /**
   * These codes are passed to onAborted. The same numbers are reused by other listener interfaces,
   * so a code only has meaning together with its listener type.
   */
  public interface AssignedCardsListener extends Listener
  {
    public static final int REASON_CANCELED = 0;
    public static final int REASON_LISTS_FULL = 1;
    
    public void onAssignedCards(List<TCAbstractContent> cards, TCCardStore cstore, TCUser user, boolean exclusively);
  }
  
  /**
   * Gives the cards with contentIDs exactly the lists in lists, through the card store's exclusive
   * assignment. An empty, non-null list set asks for confirmation first. Otherwise each list is
   * checked against the per-list card limit, and the first overflow shows an alert and aborts with
   * REASON_LISTS_FULL. A null lists skips both checks.
   */
  public static void assignExistingCardsExclusivelyToListsOrDeleteIfNone(final TCPlatformContext cx, int[] contentIDs, final List<TCContentGroup> lists, final AssignedCardsListener listener)
  {
    final TCCardStore cstore = TCCardStore.getShared(cx);
    final List<TCAbstractContent> cards = cstore.getContentsWithIDs(contentIDs);
    final TCUser user = TCUser.getShared(cx);
    
    if ((lists != null) && (lists.size() == 0)) {
      TCPlatformDialogs.confirm(cx, R.string.common_are_you_sure, R.string.confirm_assign_no_lists, new TCPlatformDialogs.OnYesNoListener()
      {
        public void onYes()
        {
          confirmAssignLists(cx, user, cstore, cards, lists, listener);
        }
        public void onNo()
        {
          listener.onAborted(AssignedCardsListener.REASON_CANCELED);
        }
      }).show(); }
    else {
      int numberOfCards = contentIDs.length;
      int listMaxLength = user.getMaximumCardsPerList();
      
      if (lists != null) {
        for (TCContentGroup list : lists) {
          int[] listIDs = cstore.getUniqueContentIDsInGroupAndItsDescendants(cx, list);
          // Cards already in the list are taken out of its count so they are not counted twice.
          // Example: limit 100, a list of 95 that already holds 3 of 5 moving cards gives 92 + 5 =
          // 97, which fits.
          listIDs = ArrayUtils.removeElements(listIDs, contentIDs);
          
          int numberOfListCards = listIDs.length;
          if (numberOfListCards + numberOfCards > listMaxLength) {
            TCPlatformDialogs.alert(cx, cx.getString(R.string.alert_lists_full_many_cards, listMaxLength), new TCPlatformDialogs.OnDismissListener()
            {
              @Override
              public void onDismiss()
              {
                listener.onAborted(AssignedCardsListener.REASON_LISTS_FULL);
              }
            }).show();
            return; }}}
      
      confirmAssignLists(cx, user, cstore, cards, lists, listener); }
  }
  
  /**
   * Runs the exclusive assignment in a background task. On success the listener gets the cards
   * with false for exclusively. On failure it gets REASON_UNKNOWN.
   */
  private static void confirmAssignLists(final TCPlatformContext cx, final TCUser user, final TCCardStore cstore, final List<TCAbstractContent> cards, final List<TCContentGroup> lists, final AssignedCardsListener listener)
  {
    TCPlatformDialogs.progressWithBackgroundTask(cx, cx.getString(R.string.common_wait), new TCPlatformDialogs.OnTaskListener<Boolean>()
    {
      public Boolean taskInBackground(TCPlatformContext context)
      {
        return cstore.assignContentsExclusively(context, cards, lists);
      }
      public void finishOnMain(TCPlatformContext context, Boolean result)
      {
        if (result) {
          listener.onAssignedCards(cards, cstore, user, false); }
        else {
          listener.onAborted(Listener.REASON_UNKNOWN); }}
    }).show();
  }
  
  public interface AddedCardsListener extends Listener
  {
    public static final int REASON_NO_USER = 0;
    public static final int REASON_NEED_UPDATE = 1;
    public static final int REASON_LIST_LIMIT = 2;
    public static final int REASON_NO_LIST = 3;
    
    public void onAddedCards(
        List<TCAbstractContent> cards,
        TCCardStore cstore,
        TCUser user,
        boolean includedAllMissingCards,
        boolean reachedCardLimit,
        boolean assignedToLists,
        boolean confirmWasShown);
  }
  
  /**
   * Wraps the single list in a new list and delegates to the list-based overload.
   */
  public static void importIntoCardStore(TCPlatformContext cx, int[] contentIDs, TCContentGroup list, TCStore storeToImportFrom, AddedCardsListener listener)
  {
    ArrayList<TCContentGroup> listsToImportInto = new ArrayList<TCContentGroup>();
    listsToImportInto.add(list);
    importIntoCardStore(cx, contentIDs, listsToImportInto, storeToImportFrom, listener);
  }
  
  /**
   * Adds the words with contentIDs to the card store, copying missing ones from storeToImportFrom,
   * then assigns every requested card to every list. Checks run in a fixed order: lists present,
   * user details sufficient, list space, card limit. Each failure calls onAborted with its own
   * reason, after an alert where one is shown. The import runs in the background with store
   * broadcasts suppressed. The main-thread finish turns them back on and broadcasts once before
   * reporting.
   */
  public static void importIntoCardStore(final TCPlatformContext cx, int[] contentIDs, final List<TCContentGroup> lists, final TCStore storeToImportFrom, final AddedCardsListener listener)
  {
    final TCUser user = TCUser.getShared(cx);
    
    if (lists.size() == 0) {
      listener.onAborted(AddedCardsListener.REASON_NO_LIST);
      return; }
    
    if (!user.sufficientUserDetailsForSynch()) {
      TCPlatformDialogs.alert(cx, R.string.alert_get_started, new TCPlatformDialogs.OnDismissListener()
      {
        @Override
        public void onDismiss()
        {
          listener.onAborted(AddedCardsListener.REASON_NO_USER);
        }
      }).show();
      return; }
    
    int numberOfToAddCards = contentIDs.length;
    int maximumCardsPerList = user.getMaximumCardsPerList();
    for (TCContentGroup g : lists) {
      int numberUsed = g.getSummaryCount();
      // Space is judged from each list's summary count, as if every requested card were new to it.
      // Example: limit 100, 98 used, 3 requested gives -1, so the import aborts.
      int numberSpaceLeft = maximumCardsPerList - numberUsed - numberOfToAddCards;
      if (numberSpaceLeft < 0) {
        TCPlatformDialogs.alert(cx, cx.getString(
            numberOfToAddCards > 1 ? R.string.alert_lists_full_many_cards : R.string.alert_lists_full_one_card,
                maximumCardsPerList), new TCPlatformDialogs.OnDismissListener()
        {
          @Override
          public void onDismiss()
          {
            listener.onAborted(AddedCardsListener.REASON_LIST_LIMIT);
          }
        }).show();
        return; }}
    
    final TCCardStore cstore = TCCardStore.getShared(cx);
    final List<TCAbstractContent> newCards = new ArrayList<TCAbstractContent>();
    final List<TCAbstractContent> extantCards = new ArrayList<TCAbstractContent>();
    final int userKind = user.getVerifiedKind();
    // Only user kind 0 is metered. Other kinds get a limit one above the request, so it cannot run
    // out during this import. A null limit for kind 0 aborts with REASON_NEED_UPDATE.
    final TCUser.CardLimit verifiedCardLimit = (userKind == 0) ? user.getVerifiedCardLimitApplicableNow() : new TCUser.CardLimit(numberOfToAddCards + 1, new Date());
    if (verifiedCardLimit == null) {
      TCPlatformDialogs.alert(cx, R.string.alert_update_to_continue, new TCPlatformDialogs.OnDismissListener()
      {
        @Override
        public void onDismiss()
        {
          listener.onAborted(AddedCardsListener.REASON_NEED_UPDATE);
        }
      }).show();
      return; }
    TCPlatformDialogs.progressWithBackgroundTask(cx, cx.getString(R.string.common_wait), new TCPlatformDialogs.OnTaskListener<boolean[]>()
    {
      public boolean[] taskInBackground(TCPlatformContext context)
      {
        // Suppressed so that each addCard does not broadcast on its own. finishOnMain re-enables
        // broadcasts and sends a single change for newCards.
        cstore.setBroadcastsSuppressed(true);
        
        boolean assignedToListsSuccessfully = true;
        byte trainingModes = user.getDefaultTrainingModes();
        boolean reachedCardLimit = false;
        boolean includedAllMissingCards = true;
        // A word that is already a card is reused as is. A new card is created only while the
        // limit has room, and each success decrements the limit.
        for (int toAddWordID : contentIDs) {
          TCAbstractContent card = cstore.getContentWithID(toAddWordID);
          if (card != null) {
            extantCards.add(card);
            continue; }
          // With the limit used up, this missing word is skipped. That sets reachedCardLimit and
          // marks that not all missing cards were included.
          if (verifiedCardLimit.numberOfCards <= 0) {
            reachedCardLimit = true;
            if (card == null) {
              includedAllMissingCards = false; }
            continue; }
          TCAbstractContent contentToImport = storeToImportFrom.getContentWithID(toAddWordID);
          if (contentToImport == null) {
            includedAllMissingCards = false;
            continue; }
          TCCard newCard = new TCCard(
              contentToImport.getWordID(),
              contentToImport.getChineseSimplified(),
              contentToImport.getChineseTraditional(),
              contentToImport.getPinyin(),
              contentToImport.getNumericPinyin(),
              contentToImport.getTranslation(),
              contentToImport.getWordType(),
              contentToImport.getMeasureWordsSimplified(),
              contentToImport.getMeasureWordsTraditional());
          // New cards take the source's linked IDs and start with reset learning statistics.
          newCard.setLinkedIDs(contentToImport.getLinkedIDs());
          newCard.resetLearningStatistics();
          // The card returned by addCard replaces the local one and is the one collected. A null
          // return counts as a missing card.
          if ((newCard = cstore.addCard(context, newCard, trainingModes, user.getFirstSleepingDays(), true)) == null) {
            includedAllMissingCards = false; }
          else {
            newCards.add(newCard);
            verifiedCardLimit.numberOfCards--; }}
        
        // Only the metered kind saves the decremented limit back to the user.
        if (userKind == 0) {
          user.updateVerifiedCardLimitAndSave(verifiedCardLimit); }
        // New cards join the existing ones so that every requested word is assigned to every list
        // in one call.
        extantCards.addAll(newCards);
        assignedToListsSuccessfully = cstore.assignContents(context, TCStore.AssignmentHelper.manyToMany(extantCards, lists), null);
        
        // The target lists are remembered only when they all share one parent.
        // getAndVerifyExistenceOfLastListsImportedInto reads them later.
        if ((assignedToListsSuccessfully) && (cstore.getParentsOfGroups(lists).size() == 1)) {
          lastListsImportedInto = new ArrayList<TCContentGroup>();
          lastListsImportedInto.addAll(lists); }
        
        // Results pass to the main thread in a fixed order: [0] all missing cards included, [1]
        // limit reached, [2] assignment succeeded.
        return new boolean[] { includedAllMissingCards, reachedCardLimit, assignedToListsSuccessfully };
      }
      public void finishOnMain(final TCPlatformContext context, final boolean[] finishResult)
      {
        cstore.setBroadcastsSuppressed(false);
        cstore.broadcastChange(context, false, newCards);
        
        final boolean includedAllMissingCards = finishResult[0];
        final boolean reachedCardLimit = finishResult[1];
        final boolean assignedToListsSuccessfully = finishResult[2];
        // When the limit was hit, a confirm dialog sets confirmWasShown. Yes reports true at once.
        // No first shows a reminder alert and reports false after it is dismissed.
        if (reachedCardLimit) {
          TCPlatformDialogs.confirm(context, includedAllMissingCards ? R.string.confirm_limit_all_added : R.string.confirm_limit_not_all_added, new TCPlatformDialogs.OnYesNoListener()
          {
            public void onYes()
            {
              listener.onAddedCards(extantCards, cstore, user, includedAllMissingCards, reachedCardLimit, assignedToListsSuccessfully, true);
            }
            public void onNo()
            {
              TCPlatformDialogs.alert(context, R.string.alert_subscriptions_reminder, new TCPlatformDialogs.OnDismissListener()
              {
                @Override
                public void onDismiss()
                {
                  listener.onAddedCards(extantCards, cstore, user, includedAllMissingCards, reachedCardLimit, assignedToListsSuccessfully, false);
                }
              }).show();
            }
          }).show(); }
        else {
          int numberOfCardsAdded = newCards.size();
          if (numberOfCardsAdded > 0) {
            String message = (numberOfCardsAdded == 1) ? context.getString(R.string.toast_card_added) : context.getString(R.string.toast_cards_added,
                TCL10NUtils.cardsString(context, numberOfCardsAdded, false));
            TCUser.CardLimit limit = user.getVerifiedCardLimitApplicableNow();
            if (limit != null) {
              message = message + " " + context.getString(R.string.toast_limit_suffix, TCL10NUtils.cardsString(context, limit.numberOfCards, true)); }
            // The badge shows "+" when no limit applies, "-" when more than 100 cards remain, and
            // otherwise the count itself, e.g. 7 shows "7".
            TCPlatformDialogs.customToast(context,
                limit == null ? "+" : limit.numberOfCards > 100 ? "-" : "" + limit.numberOfCards,
                    message, R.layout.detail_limits_toast_layout, R.id.toastLimitText, R.id.toastMessageText).show(); }
          // The import-failed alert appears only when cards were added but list assignment failed.
          // The listener is called in every case.
          if (numberOfCardsAdded > 0) {
            if (!assignedToListsSuccessfully) {
              TCPlatformDialogs.alert(context, R.string.alert_import_failed).show(); }}
          
          listener.onAddedCards(extantCards, cstore, user, includedAllMissingCards, reachedCardLimit, assignedToListsSuccessfully, false);
        }
      }
    }).show();
  }
  
  /**
   * Returns how many more lists a verified user may create, e.g. max 10 with 7 existing gives 3.
   * Unverified users get 0. A user at or over the maximum also gets 0, and sees the upgrade prompt
   * only if it is requested.
   */
  public static int numberOfListsAvailableOrPromptToUpgrade(TCPlatformContext cx, boolean promptToUpgradeIfNoneAvailable)
  {
    TCCardStore cstore = TCCardStore.getShared(cx);
    TCUser user = TCUser.getShared(cx);
    if (!user.getVerified()) {
      return 0; }
    List<TCContentGroup> existingLists = cstore.getDescendantsOfGroup(cstore.getRoot(), 1);
    int numberOfExistingLists = existingLists.size();
    int maximumNumberOfListsAllowed = user.getVerifiedMaxLists();
    if (numberOfExistingLists >= maximumNumberOfListsAllowed) {
      if (promptToUpgradeIfNoneAvailable) {
        TCPlatformDialogs.upgradeForMoreLists(cx); }
      return 0; }
    return maximumNumberOfListsAllowed - numberOfExistingLists;
  }
  
  public interface RenamedGroupListener extends Listener
  {
    public void onRenamedGroup(TCCardStore cstore, TCContentGroup group);
  }
  
  /**
   * Prompts for a new name for a type-1 group in the card store and renames it there. A null
   * context, a null group, the root, other types and behaviour 2 return silently. Blank input
   * closes the prompt without a change. A name equal to a sibling's, ignoring case, shows an alert
   * and then reopens the prompt prefilled with the rejected text.
   */
  public static void renameGroup(final TCPlatformContext context, final TCContentGroup group, String preset, final RenamedGroupListener listenerOrNull)
  {
    if (context == null) {
      return; }
    
    final TCCardStore cstore = TCCardStore.getShared(context);
    // Siblings are captured once, before the dialog opens, and every input is compared against
    // this snapshot.
    final List<TCContentGroup> siblings = cstore.getSiblingsOfGroup(group);

    if ((group == null) || (group.equals(cstore.getRoot())) || (group.type != 1) ||
        (group.behaviour == 2)) {
      return; }
    
    TCPlatformDialogs.input(context, context.getString(R.string.rename_message), "", true, preset, new TCPlatformDialogs.OnInputListener()
    {
      @Override
      public void onInput(final String text)
      {
        String trimmedText = text.trim();
        if (trimmedText.length() == 0) {
          return; }
        for (TCContentGroup sibling : siblings) {
          if (text.equalsIgnoreCase(sibling.name)) {
            TCPlatformDialogs.alert(context, context.getString(R.string.rename_invalid_used), new TCPlatformDialogs.OnDismissListener()
            {
              @Override
              public void onDismiss()
              {
                // Re-entering renameGroup runs all the checks again and captures a fresh sibling
                // list.
                renameGroup(context, group, text, listenerOrNull);
              }
            }).show();
            return; }}
        cstore.renameGroup(context, group, text);
        
        if (listenerOrNull != null) {
          listenerOrNull.onRenamedGroup(cstore, group); }}
    }).show();
  }
  
  /**
   * Static and kept only in memory. Set by an import into lists that share one parent. Cleared by
   * resetLastListsImportedInto, or when none of the lists survive.
   */
  private static ArrayList<TCContentGroup> lastListsImportedInto = null;
  
  /**
   * Keeps only the remembered groups whose ID still resolves in the card store to a group with
   * behaviour 1, and stores the trimmed list back. Returns null rather than an empty list.
   */
  public static ArrayList<TCContentGroup> getAndVerifyExistenceOfLastListsImportedInto(TCPlatformContext cx)
  {
    if (lastListsImportedInto == null) {
      return null; }
    
    TCCardStore cstore = TCCardStore.getShared(cx);
    ArrayList<TCContentGroup> survivingGroups = new ArrayList<TCContentGroup>();
    for (TCContentGroup g : lastListsImportedInto) {
      TCContentGroup survivor = cstore.getGroupWithID(g.getGroupID());
      if ((survivor != null) && (survivor.behaviour == 1)) {
        survivingGroups.add(g); }}
    lastListsImportedInto = survivingGroups;
    if (survivingGroups.size() == 0) {
      lastListsImportedInto = null; }
    
    return lastListsImportedInto;
  }
  
  public static void resetLastListsImportedInto()
  {
    lastListsImportedInto = null;
  }
  
  public interface RemovedGroupListener extends Listener
  {
    public static final int REASON_CANCELED = 0;
    public static final int REASON_NON_EMPTY_FOLDER = 1;
    public static final int REASON_NOT_REMOVABLE = 2;
    public static final int REASON_NOT_IN_CARD_STORE = 3;
    
    public void onRemovedGroup(TCCardStore cstore, TCContentGroup parentOfRemovedGroup);
  }
  
  /**
   * Deletes a card-store group after checks: it must descend from the root and have a parent.
   * Behaviour 0 is removed only when it has no children. Behaviour 1 may ask for confirmation
   * first. Any other behaviour is refused. Before deleting, the background task records the
   * group's ID as the user's highest since synch if it is larger, so suggestedIDForNewGroup stays
   * above it.
   */
  public static void removeGroup(final TCPlatformContext context, final TCContentGroup group, boolean promptBeforeRemoving, final RemovedGroupListener listener)
  {
    final TCCardStore cstore = TCCardStore.getShared(context);
    
    if (!cstore.isGroupDescendedFromRoot(group)) {
      listener.onAborted(RemovedGroupListener.REASON_NOT_IN_CARD_STORE);
      return; }
    
    final TCContentGroup parent = cstore.getParentOfGroup(group);
    if (parent == null) {
      listener.onAborted(RemovedGroupListener.REASON_NOT_REMOVABLE);
      return; }
    
    switch (group.behaviour) {
      default: listener.onAborted(RemovedGroupListener.REASON_NOT_REMOVABLE); return;
      case 0:
        if (cstore.getChildrenOfGroup(group, false).size() > 0) {
          TCPlatformDialogs.alert(context, R.string.alert_folder_has_children).show();
          listener.onAborted(RemovedGroupListener.REASON_NON_EMPTY_FOLDER);
          return; }
        break;
      case 1:
        if (promptBeforeRemoving) {
          TCPlatformDialogs.confirm(context, R.string.app_name, R.string.confirm_delete_list, new TCPlatformDialogs.OnYesNoListener()
          {
            public void onYes()
            {
              // Confirmation re-enters with promptBeforeRemoving false. The checks run again, and
              // the group is then deleted without a second prompt.
              removeGroup(context, group, false, listener);
            }
            public void onNo()
            {
              listener.onAborted(RemovedGroupListener.REASON_CANCELED);
            }
          }).show();
          return; }
        break; }
    
    TCPlatformDialogs.progressWithBackgroundTask(context, context.getString(R.string.common_wait), new TCPlatformDialogs.OnTaskListener<Boolean>()
    {
      @Override
      public Boolean taskInBackground(TCPlatformContext context)
      {
        TCUser user = TCUser.getShared(context);
        user.setMaximumGroupIDSinceSynchIfGreaterThanExisting(group.getGroupID(), true);
        return cstore.deleteGroup(context, group);
      }

      @Override
      public void finishOnMain(final TCPlatformContext context, Boolean result)
      {
        if (result) {
          listener.onRemovedGroup(cstore, parent); }
        else {
          listener.onAborted(Listener.REASON_UNKNOWN); }
      }
    }).show();
  }
  
  public interface SentFeedbackListener extends Listener
  {
    public static final int REASON_CANCELED = 0;
    
    public void onSentFeedback();
  }
  
  /**
   * Posts a report about content with the user's text. Returns false, aborting with
   * REASON_CANCELED, when the text is null or empty or content is null. Otherwise returns true
   * once the request starts. A progress dialog covers the request, and success shows a
   * confirmation alert. A REASON_UNKNOWN failure is reported as REASON_CANCELED. listener may be
   * null.
   */
  public static final boolean sendContentFeedback(final TCPlatformContext cx, TCAbstractContent content, String text, final SentFeedbackListener listener)
  {
    if ((text == null) || (text.length() == 0) || (content == null)) {
      if (listener != null) {
        listener.onAborted(SentFeedbackListener.REASON_CANCELED); }
      return false; }
    
    final TCPlatformDialogs.Showable senderProgress = TCPlatformDialogs.progress(cx, cx.getString(R.string.contacting_server), true, null);
    senderProgress.show();
    
    TCUser user = TCUser.getShared(cx);
    TCDownloadTask handler = new TCDownloadTask(cx, CONTENT_FEEDBACK_URL, "POST", 60, user, new TCDownloadTask.Listener()
    {
      public void onDownloadFinished(String finalResponseText)
      {
        senderProgress.hide();
        if (listener != null) {
          listener.onSentFeedback(); }
        TCPlatformDialogs.alert(cx, R.string.report_sent).show();
      }
      public TCPlatformContext onDownloadFailed(int reasonCode)
      {
        senderProgress.hide();
        if (reasonCode == Listener.REASON_UNKNOWN) {
          reasonCode = SentFeedbackListener.REASON_CANCELED; }
        if (listener != null) {
          listener.onAborted(reasonCode); }
        return cx;
      }
      public void onDownloadProgress(int percent)
      {
      }
    });
    handler.addParameter(CONTENT_FEEDBACK_PARAM_KIND_FIELD_TITLE, CONTENT_FEEDBACK_PARAM_KIND_VALUE_REPORT);
    handler.addParameter(CONTENT_FEEDBACK_PARAM_USER_ID_FIELD_TITLE, user.getVerifiedID());
    handler.addParameter(CONTENT_FEEDBACK_PARAM_WORD_ID_FIELD_TITLE, "" + content.getWordID());
    handler.addParameter(CONTENT_FEEDBACK_PARAM_LANGUAGE_FIELD_TITLE, cx.getString(R.string.language_code));
    handler.addParameter(CONTENT_FEEDBACK_PARAM_COMMENT_FIELD_TITLE, text);
    handler.executeInParallel();
    return true;
  }
  
  /**
   * True when this word is the one held in the shared download cache, or when the card store
   * already has an audio file for it.
   */
  public static final boolean audioAvailableLocallyForContent(TCPlatformContext cx, int wordID)
  {
    boolean audioAvailable = (cachedAudioWordID == wordID);
    if (!audioAvailable) {
      return TCCardStore.getShared(cx).getExistingAudioFileForWordID(cx, wordID) != null; }
    return true;
  }
  
  /**
   * Tries sources in order: the cached download for this word, then the card store's file, then,
   * if requested, a fresh download that plays when it finishes. Returns false only when nothing
   * local exists and no download was requested. A true from the download path means the request
   * started, not that it succeeded.
   */
  public static final boolean playAudioForContent(final TCPlatformContext cx, final int wordID, boolean downloadIfNotAvailable)
  {
    if (cachedAudioWordID == wordID) {
      String cachedPath = TCPlatformFileUtils.pathToInternalStorage(cx, "audio") + CACHED_AUDIO_DOWNLOAD_PATH;
      TCPlatformMediaUtils.playAudioFile(new File(cachedPath));
      return true; }
    
    File existingAudioFile = TCCardStore.getShared(cx).getExistingAudioFileForWordID(cx, wordID);
    
    if (existingAudioFile != null) {
      TCPlatformMediaUtils.playAudioFile(existingAudioFile);
      return true; }
    
    if (!downloadIfNotAvailable) {
      return false; }
    
    return downloadAudioForContent(cx, wordID, true);
  }
  
  /**
   * Downloads one word's audio into a single cache file under internal storage, overwriting the
   * previous download. Users without sufficient details get an alert and false. The progress
   * dialog's cancel button cancels the request.
   */
  public static boolean downloadAudioForContent(final TCPlatformContext cx, final int wordID, final boolean playAfterward)
  {
    TCUser user = TCUser.getShared(cx);

    if (!user.sufficientUserDetailsForMediaDownload()) {
      TCPlatformLog.w("TCContentBridge", "[[ Insufficient user details for audio download ]]");
      TCPlatformDialogs.alert(cx, R.string.alert_audio_online).show();
      return false; }
      
    String filePath = TCPlatformFileUtils.pathToInternalStorage(cx, "audio") + CACHED_AUDIO_DOWNLOAD_PATH;
    final TCDownloadTask audioDownloader = new TCDownloadTask(cx, DECRYPT_AUDIO ? AUDIO_DOWNLOAD_URL_ENCRYPTED : AUDIO_DOWNLOAD_URL, "GET", filePath, 30, user, null);
    final TCPlatformDialogs.Showable downloaderProgress = TCPlatformDialogs.progress(cx,
        cx.getString(R.string.downloading_audio), true, new TCPlatformDialogs.OnCancelListener()
        {
          @Override
          public void onCancel()
          {
            audioDownloader.cancel(true);
          }
        });
    
    // Set before the request so the other audio methods treat this word as the cached one. The
    // callbacks reset it to -1 unless the file stays in the cache.
    cachedAudioWordID = wordID;
    
    audioDownloader.setListener(new TCDownloadTask.Listener()
    {
      public void onDownloadFinished(String finalResponseText)
      {
        if (downloaderProgress != null) {
          downloaderProgress.hide(); }
        String filePath = TCPlatformFileUtils.pathToInternalStorage(cx, "audio") + CACHED_AUDIO_DOWNLOAD_PATH;
        File downloadedFile = new File(filePath);
        // File.length returns 0 for both an empty file and a missing one, so either case counts as
        // no audio.
        if (downloadedFile.length() == 0) {
          TCPlatformDialogs.alert(cx, R.string.alert_no_audio).show();
          cachedAudioWordID = -1; }
        else {
          TCCardStore cstore = TCCardStore.getShared(cx);
          TCAbstractContent card = cstore.getContentWithID(wordID);
          File newFile;
          // When the word is one of the user's cards, the download is moved to that card's own
          // audio file, with any old file deleted first, and the cache marker is cleared.
          // Otherwise it stays in the cache file, still marked with this word ID.
          if (card != null) {
            newFile = cstore.getAudioFileForWordID(cx, wordID);
            try { newFile.delete(); } catch (Exception ex) { }
            downloadedFile.renameTo(newFile);
            cachedAudioWordID = -1; }
          else {
            newFile = downloadedFile; }
          if (playAfterward) {
            TCPlatformMediaUtils.playAudioFile(newFile); }}
      }
      
      public TCPlatformContext onDownloadFailed(int reasonCode)
      {
        if (downloaderProgress != null) {
          downloaderProgress.hide(); }
        int errorMessage;
        // Reason codes 1 and 0 get their own messages. Any other code gets the generic no-audio
        // message.
        switch (reasonCode) {
          default: errorMessage = R.string.toast_no_audio; break;
          case 1: errorMessage = R.string.toast_audio_network_problem; break;
          case 0: errorMessage = R.string.toast_audio_authentication; break; }
        TCPlatformDialogs.alert(cx, errorMessage).show();
        cachedAudioWordID = -1;
        return null;
      }
      public void onDownloadProgress(int percent)
      {
      }
    });
    downloaderProgress.show();
    audioDownloader.addParameter("audioForWordId", "" + wordID);
    audioDownloader.executeInParallel();
    return true;
  }
  
  /**
   * Base of the callback interfaces. Subinterfaces add REASON_* codes beside REASON_UNKNOWN, and
   * the same number can mean different things in different subinterfaces.
   */
  public interface Listener
  {
    public static final int REASON_UNKNOWN = -1;
    
    public void onAborted(int reason);
  }
  
  public interface DiscussionCountsListener extends Listener
  {
    public void onDiscussionCountsDetermined(SparseIntArray discussionCountsForWordIDs);
  }
  
  /**
   * Detaches listener from every word it waits on. A download still in flight then skips it when
   * it notifies.
   */
  public static void cancelPendingDiscussionCounts(DiscussionCountListener listener)
  {
    removeDiscussionCountListener(listener);
  }
  
  public interface DiscussionCountListener extends Listener
  {
    public void onDiscussionCountDetermined(int wordID, int count);
  }
  
  /**
   * Registers listener under wordID in insertion order. A set keeps a listener added twice for the
   * same word only once. Synchronized on the class, like the notify and remove helpers.
   */
  private static synchronized void addDiscussionCountListener(int wordID, DiscussionCountListener listener)
  {
    Set<DiscussionCountListener> listeners = discussionCountListeners.get(wordID);
    if (listeners == null) {
      listeners = new LinkedHashSet<DiscussionCountListener>(); }
    listeners.add(listener);
    discussionCountListeners.put(wordID, listeners);
  }
  
  /**
   * For each word, calls every registered listener with the cached count, or 0 when none is
   * cached, then optionally drops that word's listeners. The reason argument is not used here, so
   * listeners receive only a count.
   */
  private static synchronized void notifyDiscussionCountListeners(int[] wordIDs, int reason, boolean removeAllListeners)
  {
    for (int i=0; i<wordIDs.length; i++) {
      int wordID = wordIDs[i];
      Set<DiscussionCountListener> listeners = discussionCountListeners.get(wordID);
      if (listeners == null) {
        continue; }
      for (DiscussionCountListener l : listeners) {
        Integer count = discussionCounts.get(wordID);
        l.onDiscussionCountDetermined(wordID, (count == null) ? 0 : count); }
      if (removeAllListeners) {
        discussionCountListeners.remove(wordID); }}
  }
  
  private static synchronized void removeDiscussionCountListener(DiscussionCountListener listener)
  {
    for (int wordID : discussionCountListeners.keySet()) {
      Set<DiscussionCountListener> listeners = discussionCountListeners.get(wordID);
      if (listeners != null) {
        listeners.remove(listener); }}
  }
  
  /**
   * null means no count is cached, which makes downloadDiscussionsCounts request it. Locks on the
   * map itself, not on the class.
   */
  public static Integer getDiscussionCountForWordID(int wordID)
  {
    synchronized (discussionCounts) {
      return discussionCounts.get(wordID); }
  }
  
  /**
   * Drops the cached count so the next downloadDiscussionsCounts call fetches it again.
   */
  public static void resetDiscussionCountForWordID(int wordID)
  {
    synchronized (discussionCounts) {
      discussionCounts.remove(wordID); }
  }
  
  /**
   * Gets discussion counts for wordIDs through the shared cache. Only uncached IDs are requested,
   * as a comma-separated list, but listener is registered for all of them. If every ID is cached,
   * listeners are notified at once and nothing is sent. On a response, counts are stored only when
   * the server returns exactly one per requested ID, in order. In every outcome each word's
   * listeners are notified once and removed.
   */
  public static void downloadDiscussionsCounts(TCPlatformContext cx, final int[] wordIDs, final DiscussionCountListener listener)
  {
    StringBuilder wordIDsStringBuilder = new StringBuilder();
    final List<Integer> requestedWordIDs = new ArrayList<Integer>();
    for (int wordID : wordIDs) {
      Integer existingCount = getDiscussionCountForWordID(wordID);
      if (existingCount == null) {
        requestedWordIDs.add(wordID);
        wordIDsStringBuilder.append(wordID).append(","); }
      addDiscussionCountListener(wordID, listener); }
    if (wordIDsStringBuilder.length() == 0) {
      notifyDiscussionCountListeners(wordIDs, -1, true);
      return;}
    // Removes the trailing comma, e.g. "12,34," becomes "12,34".
    wordIDsStringBuilder.deleteCharAt(wordIDsStringBuilder.length() - 1);
    
    TCDownloadTask.Listener handler = new TCDownloadTask.Listener()
    {
      public void onDownloadFinished(String finalResponseText)
      {
        int[] wordIDDiscussionCounts = TCStringUtils.intsFromEncodedString(finalResponseText, " ");
        // A wrong number of counts leaves the cache untouched, so these words report 0 now and are
        // requested again on the next call.
        if (requestedWordIDs.size() == wordIDDiscussionCounts.length) {
          synchronized (discussionCounts) {
            for (int i=0; i<requestedWordIDs.size(); i++) {
              int wordID = requestedWordIDs.get(i);
              discussionCounts.put(wordID, wordIDDiscussionCounts[i]); }}}
        notifyDiscussionCountListeners(wordIDs, Listener.REASON_UNKNOWN, true);
      }
      public TCPlatformContext onDownloadFailed(int reasonCode)
      {
        notifyDiscussionCountListeners(wordIDs, reasonCode, true);
        return null;
      }
      public void onDownloadProgress(int percent)
      {
      }
    };
    TCDownloadTask discussionCountDownloader = new TCDownloadTask(cx, DISCUSSION_COUNTS_DOWNLOAD_URL, "GET", CONNECTION_TIMEOUT_FOR_DISCUSSION_COUNTS, null, handler);
    discussionCountDownloader.addParameter(DISCUSSION_COUNTS_PARAM_WORD_ID_FIELD_TITLE, "" + wordIDsStringBuilder.toString());
    discussionCountDownloader.addParameter(DISCUSSION_COUNTS_PARAM_LANGUAGE_FIELD_TITLE, cx.getLanguageCode());
    discussionCountDownloader.addParameter(DISCUSSION_COUNTS_PARAM_NO_REGIONS_FIELD_TITLE, DISCUSSION_COUNTS_PARAM_NO_REGIONS_VALUE);
    discussionCountDownloader.executeInParallel();
  }
  
  public interface DiscussionsListener extends Listener
  {
    public void onDownloadDiscussionsFinished(String response);
  }
  
  /**
   * Fetches the raw discussion text for one word and passes it to listener unparsed. A null userID
   * is replaced by the current user's verified ID.
   */
  public static void downloadDiscussions(final TCPlatformContext cx, int wordID, boolean downloadsUserDiscussions, String userID, final DiscussionsListener listener)
  {
    TCDownloadTask.Listener discussionsDownloaderHandler = new TCDownloadTask.Listener()
    {
      public void onDownloadFinished(String finalResponseText)
      {
        listener.onDownloadDiscussionsFinished(finalResponseText);
      }
      public TCPlatformContext onDownloadFailed(int reasonCode)
      {
        listener.onAborted(reasonCode);
        return null;
      }
      public void onDownloadProgress(int percent)
      {
      }
    };
    TCDownloadTask discussionsDownloader = new TCDownloadTask(cx, DISCUSSIONS_DOWNLOAD_URL, "GET", CONNECTION_TIMEOUT_FOR_DISCUSSIONS_DOWNLOAD, null, discussionsDownloaderHandler);
    discussionsDownloader.addParameter(DISCUSSIONS_DOWNLOAD_PARAM_WORD_ID_FIELD_TITLE, "" + wordID);
    discussionsDownloader.addParameter(DISCUSSIONS_DOWNLOAD_PARAM_LANGUAGE_FIELD_TITLE, cx.getLanguageCode());
    discussionsDownloader.addParameter(DISCUSSIONS_DOWNLOAD_PARAM_USER_ID_FIELD_TITLE, (userID == null) ? TCUser.getShared(cx).getVerifiedID() : userID);
    discussionsDownloader.executeInParallel();
  }
  
  /**
   * Batch variant with no caching or registered listeners: requests counts for all wordIDs and
   * returns them keyed by word ID. An empty input answers at once with an empty array. A response
   * with the wrong number of counts also yields an empty array. Any failure is reported as
   * REASON_UNKNOWN.
   */
  public static void downloadDiscussionCounts(TCPlatformContext cx, final int[] wordIDs, final DiscussionCountsListener listener)
  {
    if (wordIDs.length == 0) {
      listener.onDiscussionCountsDetermined(new SparseIntArray());
      return; }
    StringBuilder wordIDsStringBuilder = new StringBuilder();
    for (int wordID : wordIDs) {
      wordIDsStringBuilder.append(wordID).append(","); }
    wordIDsStringBuilder.deleteCharAt(wordIDsStringBuilder.length() - 1);
    
    final SparseIntArray discussionCountsForWordIDs = new SparseIntArray();
    TCDownloadTask.Listener handler = new TCDownloadTask.Listener()
    {
      public void onDownloadFinished(String finalResponseText)
      {
        int[] wordIDDiscussionCounts = TCStringUtils.intsFromEncodedString(finalResponseText, " ");
        if (wordIDs.length == wordIDDiscussionCounts.length) {
          for (int i=0; i<wordIDs.length; i++) {
            discussionCountsForWordIDs.put(wordIDs[i], wordIDDiscussionCounts[i]); }}
        listener.onDiscussionCountsDetermined(discussionCountsForWordIDs);
      }
      public TCPlatformContext onDownloadFailed(int reasonCode)
      {
        listener.onAborted(Listener.REASON_UNKNOWN);
        return null;
      }
      public void onDownloadProgress(int percent)
      {
      }
    };
    TCDownloadTask discussionCountDownloader = new TCDownloadTask(cx, DISCUSSION_COUNTS_DOWNLOAD_URL, "GET", CONNECTION_TIMEOUT_FOR_DISCUSSION_COUNTS, null, handler);
    discussionCountDownloader.addParameter(DISCUSSION_COUNTS_PARAM_WORD_ID_FIELD_TITLE, "" + wordIDsStringBuilder.toString());
    discussionCountDownloader.addParameter(DISCUSSION_COUNTS_PARAM_LANGUAGE_FIELD_TITLE, cx.getLanguageCode());
    discussionCountDownloader.addParameter(DISCUSSION_COUNTS_PARAM_NO_REGIONS_FIELD_TITLE, DISCUSSION_COUNTS_PARAM_NO_REGIONS_VALUE);
    discussionCountDownloader.executeInParallel();
  }
  
  public interface NotificationsListener extends Listener
  {
    public static final int TYPE_UNSEEN_MESSAGE = 0;
    public static final int TYPE_APP_UPDATE = 1;
    
    public static final int REASON_NO_NETWORK = 0;
    
    public void onNotificationReceived(
        int notificationType,
        String plaintextMessage_maybeNull,
        byte[] inlineImageData_maybeNull,
        LinkedHashMap<String, String> buttonsToURLs);
  }
  
  /**
   * Asks the server for notifications for this app and device, and passes each one that qualifies
   * to listener. The response may be a single JSON object or an array. An app-update notification
   * is always delivered; other messages only when the user's seen-message check returns true.
   * Empty responses are ignored. A JSON error is printed and stops processing at that entry, after
   * earlier entries were already delivered.
   */
  public static void downloadNotifications(final TCPlatformContext cx, String appID, int sourceID, final NotificationsListener listener)
  {
    final TCUser user = TCUser.getShared(cx);
    
    TCDownloadTask downloader = new TCDownloadTask(cx, NOTIFICATIONS_DOWNLOAD_URL, "GET",
        NOTIFICATIONS_TIMEOUT_SECONDS, null, new TCDownloadTask.Listener()
    {
      public void onDownloadFinished(String response)
      {
        if ((response == null) || (response.length() == 0)) {
          return; }
        try {
          // Wraps a lone object so both shapes parse as an array: {...} becomes [{...}].
          if (response.startsWith("{")) {
            response = "[" + response + "]"; }
          JSONArray notificationArray = new JSONArray(response);
          int count = notificationArray.length();
          for (int i=0; i<count; i++) {
            JSONObject notification = notificationArray.getJSONObject(i);

            String messageID = notification.has(NOTIFICATION_TAG_RECEIVED_MESSAGE_ID) ? notification.getString(NOTIFICATION_TAG_RECEIVED_MESSAGE_ID) : null;
            
            boolean isAppUpdateNotification = NOTIFICATION_APP_UPDATE_ID.equals(messageID);
            boolean unseenOrUpdate = isAppUpdateNotification ? true : user.recordMessageSeenIfUnseenAndSave(messageID);
            
            if ((isAppUpdateNotification) || (unseenOrUpdate)) {
              String messageText = notification.getString(NOTIFICATION_TAG_RECEIVED_MESSAGE_TEXT);
              LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
              JSONArray buttonTitles = notification.getJSONArray(NOTIFICATION_TAG_RECEIVED_BUTTON_TITLES);
              JSONArray optionDestinations = notification.getJSONArray(NOTIFICATION_TAG_RECEIVED_DESTINATION_URLS);
              // Buttons pair titles with URLs by index, and extra entries in the longer array are
              // dropped. A repeated title keeps its first position but takes the later URL.
              for (int j=0; j<Math.min(buttonTitles.length(), optionDestinations.length()); j++) {
                options.put(buttonTitles.getString(j), optionDestinations.getString(j)); }
              
              String encodedImageData = notification.has(NOTIFICATION_TAG_RECEIVED_MESSAGE_IMAGE_DATA) ? notification.getString(NOTIFICATION_TAG_RECEIVED_MESSAGE_IMAGE_DATA) : null;
              byte[] imageData = null;
              try {
                // The image arrives as Base64 text. A missing, empty or undecodable value gives
                // null instead of dropping the notification.
                imageData = ((encodedImageData == null) || (encodedImageData.length() <= 0)) ? null : Base64Coder.decode(encodedImageData); } catch (Exception ex) { }
              listener.onNotificationReceived(
                  isAppUpdateNotification ? NotificationsListener.TYPE_APP_UPDATE : NotificationsListener.TYPE_UNSEEN_MESSAGE,
                  messageText,
                  imageData,
                  options); }}
        } catch (JSONException ex) {
          ex.printStackTrace(); }
      }
      public TCPlatformContext onDownloadFailed(int reasonCode)
      {
        if (listener != null) {
          listener.onAborted(NotificationsListener.REASON_NO_NETWORK); }
        return null;
      }
      public void onDownloadProgress(int percent)
      {
      }
    });
    // Username and last-synch time are sent only for verified users. The time is in whole seconds
    // since 1970 and never below 1, so a missing date is sent as 1.
    if (user.getVerified()) {
      downloader.addParameter(NOTIFICATION_TAG_SENT_USERNAME, user.getUsername());
      Date lastSuccessfulSynchDate = user.getLastSuccessfulSynchDate();
      long lastSuccessfulSynchTimeIntervalSince1970 = (lastSuccessfulSynchDate == null) ? 0 : (lastSuccessfulSynchDate.getTime() / 1000L);
      downloader.addParameter(NOTIFICATION_TAG_SENT_LAST_SUCCESSFUL_SYNCH_TIME_INTERVAL, "" + Math.max(lastSuccessfulSynchTimeIntervalSince1970, 1)); }
    downloader.addParameter(NOTIFICATION_TAG_SENT_DEVICE_ID, user.getDeviceIdentifier(cx));
    downloader.addParameter(NOTIFICATION_TAG_SENT_DEVICE_CLASS, TCPlatformContext.Implementation.getDeviceClass(cx));
    downloader.addParameter(NOTIFICATION_TAG_SENT_APP_ID, appID);
    downloader.addParameter(NOTIFICATION_TAG_SENT_APP_SOURCE_ID, "" + sourceID);
    downloader.addParameter(NOTIFICATION_TAG_SENT_APP_LANGUAGE_CODE, cx.getLanguageCode());
    downloader.addParameter(NOTIFICATION_TAG_SENT_APP_VERSION, TCPlatformContext.Implementation.getAppVersion(cx));
    downloader.executeInParallel();
  }
  
  /**
   * Logs the dictionary's highest entry ID, then calls alternativesForMultipleChoiceTraining for
   * every card in modes 0 to 5, asking for four distractors each time. The card is added once for
   * every mode whose result has size 1, meaning only the card itself. The collected word IDs are
   * logged at the end. Runs in a background task, and the finish step does nothing.
   */
  public static void runDictionaryDiagnostic(final TCPlatformContext cx)
  {
    TCPlatformDialogs.progressWithBackgroundTask(cx, "Running diagnostic", new TCPlatformDialogs.OnTaskListener<Void>()
    {
      public Void taskInBackground(TCPlatformContext context)
      {
        TCPlatformLog.w("diagnostic", "------------");
        TCPlatformLog.w("diagnostic", " DIAGNOSTIC");
        TCPlatformLog.w("diagnostic", "------------");
        TCDictionaryStore dstore = TCDictionaryStore.getShared(context);
        TCCardStore cstore = TCCardStore.getShared(context);
        TCPlatformLog.w("diagnostic", "Highest entry ID: " + dstore.getHighestEntryID());
        List<TCCard> contents = cstore.getAllCards();
        List<TCAbstractContent> failingAlternatives = new ArrayList<TCAbstractContent>();
        if ((contents != null) && (!contents.isEmpty())) {
          int contentCount = contents.size();
          TCPlatformLog.w("diagnostic", contentCount + "/4 cards/alternatives START");
          for (int i=0; i<contentCount; i++) {
            TCCard content = contents.get(i);
            // The percent is taken before the card is processed: the third of 8 cards (i = 2) logs
            // 200 / 8 = 25%.
            int csPercent = (i * 100) / contentCount;
            String translation = content.getTranslation();
            TCPlatformLog.w("diagnostic", String.format("%d%%: %s (%d)", csPercent, translation, content.getWordID()));
            for (int j = 0; j < 6; j++) {
              List<TCAbstractContent> alternatives = TCContentBridge.alternativesForMultipleChoiceTraining(context, content, 4, j);
              if (alternatives.size() != 1) {
                continue; }
              failingAlternatives.add(content); }}
          TCPlatformLog.w("diagnostic", contentCount + "/4 cards/alternatives FINISH"); }
        TCPlatformLog.w("diagnostic", "----------------------");
        TCPlatformLog.w("diagnostic", " FAILING ALTERNATIVES ");
        TCPlatformLog.w("diagnostic", "----------------------");
        TCPlatformLog.w("diagnostic", Arrays.toString(TCCard.wordIDsInList(failingAlternatives)));
        return null;
      }
      public void finishOnMain(TCPlatformContext context, Void result)
      {
      }
    }).show();
  }
  
  
  /**
   * Parameter names and fixed values below are sent to the server exactly as written.
   */
  private static final String CONTENT_FEEDBACK_URL = TCServerConstants.URL_FEEDBACK;
  
  private static final String CONTENT_FEEDBACK_PARAM_COMMENT_FIELD_TITLE = "comment";
  private static final String CONTENT_FEEDBACK_PARAM_KIND_FIELD_TITLE = "typeFeedBack";
  private static final String CONTENT_FEEDBACK_PARAM_KIND_VALUE_REPORT = "3";
  private static final String CONTENT_FEEDBACK_PARAM_USER_ID_FIELD_TITLE = "userId";
  private static final String CONTENT_FEEDBACK_PARAM_WORD_ID_FIELD_TITLE = "wordId";
  private static final String CONTENT_FEEDBACK_PARAM_LANGUAGE_FIELD_TITLE = "tcLanguage";
  
  private static final String AUDIO_DOWNLOAD_URL = TCServerConstants.URL_MEDIA;
  private static final String AUDIO_DOWNLOAD_URL_ENCRYPTED = AUDIO_DOWNLOAD_URL + "?enc=1";
  /**
   * The single cache file name under internal audio storage. Every download reuses it, so at most
   * one word's audio is cached at a time.
   */
  private static final String CACHED_AUDIO_DOWNLOAD_PATH = "audio.mp3";
  private static boolean DECRYPT_AUDIO = false;
  /**
   * -1 means no download is cached. Otherwise it holds the word whose audio the cache file
   * contains, or is about to contain.
   */
  private static int cachedAudioWordID = -1;
  
  private static final String DISCUSSION_COUNTS_DOWNLOAD_URL = TCServerConstants.URL_DISCUSSIONS_COUNT;
  private static final String DISCUSSION_COUNTS_PARAM_WORD_ID_FIELD_TITLE = "listWordId";
  private static final String DISCUSSION_COUNTS_PARAM_LANGUAGE_FIELD_TITLE = "tcLanguage";
  private static final String DISCUSSION_COUNTS_PARAM_NO_REGIONS_FIELD_TITLE = "xreg";
  private static final String DISCUSSION_COUNTS_PARAM_NO_REGIONS_VALUE = "21";
  private static final int CONNECTION_TIMEOUT_FOR_DISCUSSION_COUNTS = 5;
  /**
   * Public maps shared by all callers. The listener map is guarded by the class lock in the
   * private helpers, and the counts map by locking on itself.
   */
  public static final HashMap<Integer, Set<DiscussionCountListener>> discussionCountListeners = new HashMap<Integer, Set<DiscussionCountListener>>();
  public static final HashMap<Integer, Integer> discussionCounts = new HashMap<Integer, Integer>();
  
  private static final String DISCUSSIONS_DOWNLOAD_URL = TCServerConstants.URL_DISCUSSIONS;
  private static final String DISCUSSIONS_DOWNLOAD_PARAM_WORD_ID_FIELD_TITLE = "wordId";
  private static final String DISCUSSIONS_DOWNLOAD_PARAM_USER_ID_FIELD_TITLE = "userId";
  private static final String DISCUSSIONS_DOWNLOAD_PARAM_LANGUAGE_FIELD_TITLE = "tcLanguage";
  private static final int CONNECTION_TIMEOUT_FOR_DISCUSSIONS_DOWNLOAD = 15;
  
  public static final int NOTIFICATIONS_TIMEOUT_SECONDS = 10;
  private static final String NOTIFICATIONS_DOWNLOAD_URL = TCServerConstants.URL_NOTIFICATIONS;
  private static final String NOTIFICATION_APP_UPDATE_ID = "appUpdate";
  private static final String NOTIFICATION_TAG_RECEIVED_MESSAGE_ID = "id";
  private static final String NOTIFICATION_TAG_RECEIVED_MESSAGE_TEXT = "message";
  private static final String NOTIFICATION_TAG_RECEIVED_BUTTON_TITLES = "buttons";
  private static final String NOTIFICATION_TAG_RECEIVED_DESTINATION_URLS = "urls";
  private static final String NOTIFICATION_TAG_RECEIVED_MESSAGE_IMAGE_DATA = "imageData";
  private static final String NOTIFICATION_TAG_SENT_USERNAME = "uname";
  private static final String NOTIFICATION_TAG_SENT_LAST_SUCCESSFUL_SYNCH_TIME_INTERVAL = "lastSuccessfulSynchDate";
  private static final String NOTIFICATION_TAG_SENT_DEVICE_ID = "deviceTag";
  private static final String NOTIFICATION_TAG_SENT_DEVICE_CLASS = "phoneChars";
  private static final String NOTIFICATION_TAG_SENT_APP_ID = "appID";
  private static final String NOTIFICATION_TAG_SENT_APP_SOURCE_ID = "variant";
  private static final String NOTIFICATION_TAG_SENT_APP_LANGUAGE_CODE = "language";
  private static final String NOTIFICATION_TAG_SENT_APP_VERSION = "appVersion";
  
  /**
   * Values for suggestContentsForList's suggestionMethod. Any other value returns no suggestions.
   */
  public static final int SUGGESTION_METHOD_SIMILARITY = 0;
  public static final int SUGGESTION_METHOD_DIFFICULTY = 1;
  public static final int SUGGESTION_METHOD_BOOKMARKED = 2;
  
  /**
   * Iteration thresholds for the distractor search, so constraints lift one at a time: the common
   * group after 500, word type at 1100, phrase punctuation at 1300, exact syllables at 1700, loose
   * syllables at 1900, content matching at 2300. The search stops at 2900.
   */
  private static final int NUM_ITERATIONS_BEFORE_BAIL = 2900;
  private static final int NUM_ITERATIONS_CARING_ABOUT_COMMON_PINYIN_LOOSE = 1900;
  private static final int NUM_ITERATIONS_CARING_ABOUT_COMMON_PINYIN_EXACT = 1700;
  private static final int NUM_ITERATIONS_CARING_ABOUT_PHRASE_TYPE = 1300;
  private static final int NUM_ITERATIONS_CARING_ABOUT_COMMON_WORD_TYPE = 1100;
  private static final int NUM_ITERATIONS_CARING_ABOUT_COMMON_CONTENT = 2300;
  private static final int NUM_ITERATIONS_CARING_ABOUT_COMMON_GROUP = 500;
  
  /**
   * Used only by shuffle. Other random choices in this class use Math.random or
   * Collections.shuffle.
   */
  private static final Random random = new Random();
  
}
