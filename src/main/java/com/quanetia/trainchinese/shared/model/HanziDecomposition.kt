/*
 * Holds the parsed data for one Chinese character: the word IDs it belongs to, how its parts are
 * arranged, and the parts themselves. It also holds the HSK level, frequency rank, radical and an
 * optional YouTube ID.
 */
package com.quanetia.trainchinese.shared.model

data class HanziDecomposition(val character: String, val wordIDs: List<Int>, val layout: Layout, val parts: List<String>,
                              val hskLevel: Int, val frequencyRank: Int, val radical: String, val youTubeID: String?) {

    /**
     * Each representation string must match the layout column of an index line exactly, or
     * fromString throws.
     */
    enum class Layout(val representation: String) {
        SINGLE("一"),
        SUPERPOSITION("+"),
        DOUBLE_HORIZONTAL("吅"),
        DOUBLE_VERTICAL("吕"),
        CONTAINED_TOP_RIGHT("⿺"),
        CONTAINED_TOP("⿶"),
        CONTAINED_BOTTOM("⿵"),
        CONTAINED_RIGHT("⿷"),
        CONTAINED_BOTTOM_LEFT("⿹"),
        CONTAINED_BOTTOM_RIGHT("⿸"),
        CONTAINED_CENTERED("⿴"),
        DOUBLE_CONTAINED("回"),
        QUADRUPLE("叕"),
        SPLIT_THRICE_VERTICAL("⿳"),
        SPLIT_TWICE_HORIZONTAL("⿰"),
        SPLIT_TWICE_VERTICAL("⿱"),
        VERTICAL_WITH_COVER("冖"),
        TRIPLE_VERTICAL_ONE_THEN_TWO("品"),
        TRIPLE_VERTICAL_TWO_THEN_ONE("咒"),
        TRIPLE_HORIZONTAL("弼");
    }

    /**
     * Kept empty so that fromString can be declared as an extension on it.
     */
    companion object {}

}
