/*
 * Backs a detail screen for one dictionary word. Setting wordID loads the card or dictionary
 * entry, then starts async lookups that fill LiveData for notes, measure words, linked examples,
 * other definitions and groups containing the entry. Selecting the characters or combined tab
 * builds a per-character breakdown by chaining a decomposition lookup, a dictionary fetch and a
 * hanzi search, then publishing one HanziViewModel per character. That load returns early while
 * wordID or content is unset, and setting wordID later does not start it, so wordID must be
 * assigned before the tab.
 */
package com.quanetia.trainchinese.library.viewmodel

import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.platform.TCPlatformContext
import com.quanetia.trainchinese.shared.model.HanziDecomposition
import com.quanetia.trainchinese.shared.model.HanziDecompositionIndex
import com.quanetia.trainchinese.shared.model.HanziIndex
import com.quanetia.trainchinese.shared.model.TCAbstractContent
import com.quanetia.trainchinese.shared.model.TCCard
import com.quanetia.trainchinese.shared.model.TCContentGroup
import com.quanetia.trainchinese.shared.model.TCDictionaryStore
import com.quanetia.trainchinese.shared.model.TCHanziResult
import com.quanetia.trainchinese.shared.model.TCUser
import com.quanetia.trainchinese.shared.utils.TCContentBridge
import com.quanetia.trainchinese.shared.utils.TCStringUtils

class ContentDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Non-null asserted, so construction throws if no platform context can be built from the
     * application context.
     */
    val platformContext = TCPlatformContext.Implementation.platformContextFromContext(application.applicationContext)!!

    private val _content = MutableLiveData<TCAbstractContent?>()
    val content: LiveData<TCAbstractContent?> = _content

    private val _examples = MutableLiveData<List<TCAbstractContent>>()
    val examples: LiveData<List<TCAbstractContent>> = _examples

    private val _otherDefinitions = MutableLiveData<List<TCAbstractContent>>()
    val otherDefinitions: LiveData<List<TCAbstractContent>> = _otherDefinitions

    private val _relatedGroups = MutableLiveData<List<TCContentGroup>>()
    val relatedGroups: LiveData<List<TCContentGroup>> = _relatedGroups

    private val _measureWords = MutableLiveData<TCAbstractContent?>()
    val measureWords: LiveData<TCAbstractContent?> = _measureWords

    private val _hanziViewModels = MutableLiveData<List<HanziViewModel>>()
    val hanziViewModels: MutableLiveData<List<HanziViewModel>> = _hanziViewModels

    val notes = MutableLiveData<String>()

    private val boldSpan = StyleSpan(Typeface.BOLD)
    private val greySpan = ForegroundColorSpan(Color.GRAY)

    /**
     * Backing value for wordID; reloadContent and loadCharacters both return at once while it is
     * null.
     */
    private var _wordID: Int? = null
    /**
     * Every assignment re-fetches content, even of the same ID; assigning null leaves all LiveData
     * unchanged because reloadContent returns immediately.
     */
    var wordID: Int?
        get() = _wordID
        set(value) {
            _wordID = value
            // Content changed, so we need to reload
            reloadContent()
        }

    /**
     * Only CHARACTERS and COMBINED start the character load; setting RELATED_ENTRIES just stores
     * the value.
     */
    var tab: Tab = Tab.RELATED_ENTRIES
        set(value) {
            field = value

            if (value == Tab.CHARACTERS || value == Tab.COMBINED) {
                loadCharacters()
            }
        }

    /**
     * Word ID the character breakdown was last started for, so toggling tabs for the same word
     * does not repeat the work.
     */
    private var _charactersLoadedForWordID: Int? = null
    private val charactersLoadedForWordID
        get() = _charactersLoadedForWordID

    fun reloadContent() {
        val wordID = _wordID ?: return
        val tcUser = TCUser.getShared(platformContext)

        // Card if one exists, otherwise the dictionary entry
        val content = TCContentBridge.getCardWithWordIDOrDictionaryEntryIfNotFound(platformContext, wordID)
        // Published before the async lookups start; null content ends the reload here, leaving the
        // other LiveData as they were.
        _content.value = content

        content?.let {
            val chineseForm = tcUser.getChineseForm()

            if (content is TCCard) {
                // Populate notes

                notes.value = content.getNotes()
            }

            // Measure words, link lists and related groups are each filled only while their
            // LiveData is still null, so once set they are kept across later reloads.
            if (_measureWords.value == null) {
                // Populate measure words

                val mwArray = it.getMeasureWordsArray(TCAbstractContent.getPrimaryChineseType(chineseForm))
                // The check uses the user's primary form, but the display joins both forms, e.g.
                // simplified [个, 位] becomes "个, 位". The result is wrapped in a TCCard with ID 0
                // carrying only the two Chinese strings.
                if (mwArray.isNotEmpty()) {
                    val mwSimplified = it.getMeasureWordsArray(TCAbstractContent.CHINESE_FORM_SIMPLIFIED)
                    val mwSimplifiedString = mwSimplified.joinToString(", ")
                    val mwTraditional = it.getMeasureWordsArray(TCAbstractContent.CHINESE_FORM_TRADITIONAL)
                    val mwTraditionalString = mwTraditional.joinToString(", ")
                    val mwDisplayString = TCCard(0, mwSimplifiedString, mwTraditionalString, null, null, null, null, null, null)
                    _measureWords.value = mwDisplayString
                }
            }

            val dictionaryStore = TCDictionaryStore.getShared(platformContext)

            if (_otherDefinitions.value == null) {
                // Populate link lists

                var linkedIDs = it.getLinkedIDsAsIntArray()
                // A card with no links of its own borrows them from the dictionary entry with the
                // same word ID; if that lookup returns null, the empty array is kept.
                if (linkedIDs.isEmpty() && content is TCCard) {
                    // Try getting linked IDs from corresponding dictionary entry
                    val simpleCard = dictionaryStore.getContentWithID(content.getWordID())
                    linkedIDs = simpleCard?.getLinkedIDsAsIntArray() ?: linkedIDs
                }
                // The definitions search starts inside the examples callback, so examples are
                // always published first.
                dictionaryStore.getContentsWithIDsAsync(linkedIDs) { examples ->
                    _examples.value = examples
                    // Searches by the simplified text, then drops any result whose wordID equals
                    // this content's, so the entry does not list itself.
                    dictionaryStore.searchAsync(it.getChineseSimplified(), 0, true, null) { definitions ->
                        // Remove this entry from the list
                        _otherDefinitions.value = definitions.filter { definition -> definition.wordID != it.wordID }
                    }
                }
            }

            if (_relatedGroups.value == null) {
                // Populate related groups

                dictionaryStore.getGroupsContainingContentAsync(platformContext, it) { groups ->
                    _relatedGroups.value = groups
                }
            }
        }
    }

    private fun loadCharacters() {
        val wordID = _wordID ?: return

        // The ID is recorded before the checks below, so an early return still counts as loaded
        // for this word.
        if (charactersLoadedForWordID == wordID) {
            return
        }

        _charactersLoadedForWordID = wordID

        // Load character view models

        val item = content.value ?: return
        val tcUser = TCUser.getShared(platformContext)

        val chineseForm = tcUser.getChineseForm()
        // The language_offset resource is parsed with toInt, which throws NumberFormatException if
        // it is not numeric.
        val offsetInt = platformContext.getString(R.string.language_offset).toInt()
        val chineseString = item.getPrimaryChinese(chineseForm)
        val romanisationType = tcUser.getRomanisationType()

        val chineseArray = mutableListOf<String>()
        val pinyinArray = mutableListOf<String>()

        // Splits the Chinese into characters with one pinyin syllable each. mapIndexed below
        // indexes pinyinArray by chineseArray positions, so it relies on this succeeding; on
        // failure nothing is published.
        if (!TCStringUtils.parseChineseAndPinyinIntoMatchingArrays(chineseString, item.getPinyin(), chineseArray, pinyinArray, true)) {
            return
        }

        // Three async steps run in sequence: decompositions of each character, dictionary entries
        // for all word IDs they list, then a hanzi search over the characters plus their
        // deduplicated parts. Only the innermost callback publishes.
        HanziDecompositionIndex.shared.decompositionsAsync(
            platformContext,
            chineseArray,
            chineseForm,
            offsetInt
        ) { decompositions ->
            val allChinese = (chineseArray + decompositions.flatMap { it.parts }).distinct()
            // Chinese forms 20 and 21 search hanzi with type 2, all others with type 0
            val useVariantSearch = chineseForm == 20 || chineseForm == 21
            val hanziSearchType = if (useVariantSearch) 2 else 0
            val wordIDs = decompositions.flatMap { it.wordIDs }

            val dictionaryStore = TCDictionaryStore.getShared(platformContext)
            dictionaryStore.getContentsWithIDsAsync(wordIDs.toIntArray()) { dictionaryEntries ->
                HanziIndex.shared.searchHanziAsync(allChinese, hanziSearchType) { hanziResults ->
                    _hanziViewModels.value = chineseArray.mapIndexed { index, hanzi ->
                        val pinyin = pinyinArray[index]

                        // Type 1 converts the pinyin to numeric form, and type 2 converts it
                        // through numeric form to zhuyin. Any other value keeps the pinyin as
                        // parsed.
                        val romanisation = when (romanisationType) {
                            1 -> TCStringUtils.getNumericFromPinyin(pinyin)
                            2 -> TCStringUtils.getZhuyinFromNumeric(TCStringUtils.getNumericFromPinyin(pinyin))
                            else -> pinyin
                        }

                        // A character with no decomposition gets no entries and null decomposition
                        // and parts.
                        val decomposition = decompositions.firstOrNull { it.character == hanzi }

                        val entries = if (decomposition != null) {
                            dictionaryEntries.filter { entry -> decomposition.wordIDs.contains(entry.wordID) }
                        } else {
                            emptyList()
                        }
                        // Entries are split by exact pinyin equality. E.g. with entries hǎo and
                        // hào and syllable hǎo, primary holds hǎo and other stays empty. With
                        // syllable hao neither matches, so both go to other.
                        val primaryEntries = entries.filter { entry -> entry.pinyin == pinyin }
                        // Other pronunciations are only listed when none match this pinyin
                        val otherEntries = if (primaryEntries.isEmpty()) {
                            entries.filter { entry -> entry.pinyin != pinyin }
                        } else {
                            emptyList()
                        }

                        // toSet keeps one copy of a repeated part in first-seen order. Parts the
                        // hanzi search missed get a bare TCHanziResult, so every listed part has a
                        // result.
                        HanziViewModel(
                            hanzi,
                            hanziResults.firstOrNull { it.character == hanzi },
                            romanisation,
                            primaryEntries,
                            otherEntries,
                            decomposition,
                            decomposition?.parts?.toSet()?.map { hv ->
                                hanziResults.firstOrNull { it.character == hv } ?: TCHanziResult(hv)
                            }
                        )
                    }
                }
            }
        }
    }

    private fun sortedDefinitions(
        definitions: List<TCHanziResult.TCHanziDefinition>,
        preferredPinyin: String?,
        preferringRadical: Boolean = false
    ): List<TCHanziResult.TCHanziDefinition> {
        // Each sort is stable and keeps earlier order within ties: HSK level first, then radicals
        // ahead (false sorts before true), then preferred pinyin ahead. E.g. [1 mā, 3 ma] with
        // preferred ma becomes [3 ma, 1 mā].
        var list = definitions.sortedBy { it.hskLevel }
        // A definition counts as a radical when its wordType equals either literal; all others
        // keep their relative order after them.
        if (preferringRadical) {
            // Radical definitions first
            list = list.sortedBy { it.wordType != "radical" && it.wordType != "\u043a\u043b\u044e\u0447" }
        }
        return if (preferredPinyin != null) list.sortedBy { it.pinyin != preferredPinyin } else list
    }

    private fun stringFromDefinitions(
        definitions: List<TCHanziResult.TCHanziDefinition>,
        includeFirstPinyin: Boolean = true
    ): CharSequence {
        // Runs of the same pinyin share a line separated by "; ", and each pinyin change starts a
        // new line with the pinyin in bold. E.g. (hǎo, adj, good), (hǎo, adv, very), (hào, verb,
        // to like) gives "hǎo ADJ. good; ADV. very" then "hào VERB. to like". With
        // includeFirstPinyin false, the first run has no pinyin.
        val builder = SpannableStringBuilder()
        var lastPinyin: String? = null
        definitions.forEachIndexed { index, definition ->
            if (definition.pinyin != lastPinyin && (index != 0 || includeFirstPinyin)) {
                // New pronunciation starts on its own line
                if (index != 0) {
                    builder.append("\n")
                }
                builder.appendCompat(definition.pinyin, boldSpan)
                builder.append(" ")
            } else if (index != 0) {
                // No separator is added after a translation that already ends in ';' or '.'.
                if (!builder.endsWith(";") && !builder.endsWith(".")) {
                    builder.append("; ")
                }
            }
            lastPinyin = definition.pinyin
            builder.appendCompat(definition.wordType.uppercase(java.util.Locale.getDefault()), greySpan)
            // A word type that already ends in a period gets no second one.
            if (!builder.endsWith(".") && !builder.endsWith(". ")) {
                builder.appendCompat(". ", greySpan)
            }
            builder.append(definition.translation)
        }
        return builder
    }

    enum class Tab {
        RELATED_ENTRIES,
        CHARACTERS,
        COMBINED
    }

    /**
     * Holds the data for one character cell: romanisation already converted to the user's setting,
     * entries split by pronunciation, and resolved parts, which are null when there is no
     * decomposition.
     */
    data class HanziViewModel(
        val character: String,
        val hanziResult: TCHanziResult?,
        val romanisation: String,
        val primaryEntries: List<TCAbstractContent>,
        val otherEntries: List<TCAbstractContent>,
        val decomposition: HanziDecomposition?,
        val parts: List<TCHanziResult>?
    )
}

// Appends text with the given span applied to it
fun SpannableStringBuilder.appendCompat(text: CharSequence, what: Any) {
    // The span covers exactly the appended text; SPAN_EXCLUSIVE_EXCLUSIVE keeps it from extending
    // over text appended afterwards.
    val start = length
    append(text)
    setSpan(what, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
