/*
 * Parses one tab-separated index line into a HanziDecomposition. Once the first field (the
 * character) is dropped, fields 0 to 5 hold the word IDs, HSK level, frequency rank, radical,
 * layout symbol and parts. The YouTube ID sits at languageOffset + 7. The size check needs
 * languageOffset + 9 raw fields; for example, offset 0 needs at least 9.
 */
package com.quanetia.trainchinese.shared.model

import com.quanetia.trainchinese.shared.utils.TCStringUtils

fun HanziDecomposition.Companion.fromString(string: String, languageOffset: Int): HanziDecomposition? {

    val substrings = string.split("\t")
    if (substrings.size < languageOffset + 9) return null

    val character = substrings[0]
    val decomposition = substrings.drop(1)
    val wordIDs = decomposition[0].split(" ").map { TCStringUtils.intFromEncodedString(it) }
    // A non-numeric HSK level becomes 999, but a non-numeric rank on the next line throws.
    val hskLevel = decomposition[1].toIntOrNull() ?: 999
    val frequencyRank = decomposition[2].toInt()
    val radical = decomposition[3]
    val layoutSymbol = decomposition[4]
    val layout = HanziDecomposition.Layout.values().first { it.representation == layoutSymbol }
    val parts = decomposition[5].split(" ").toMutableList()
    val youTubeID = decomposition[languageOffset + 7].takeIf { it.isNotEmpty() }

    // Two-part triple layouts are padded to three parts: [A,B] becomes [A,B,B] here, [A,A,B]
    // below, and [A,B,A] for TRIPLE_HORIZONTAL.
    if (layout == HanziDecomposition.Layout.TRIPLE_VERTICAL_ONE_THEN_TWO && parts.size == 2) {
        parts.add(parts[1])
    }
    if (layout == HanziDecomposition.Layout.TRIPLE_VERTICAL_TWO_THEN_ONE && parts.size == 2) {
        parts.add(0, parts[0])
    }
    if (layout == HanziDecomposition.Layout.TRIPLE_HORIZONTAL && parts.size == 2) {
        parts.add(parts[0])
    }

    return HanziDecomposition(character, wordIDs, layout, parts, hskLevel, frequencyRank, radical, youTubeID)

}
