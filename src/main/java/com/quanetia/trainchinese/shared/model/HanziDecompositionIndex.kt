/*
 * Looks up character decompositions in per-script index files inside a downloaded asset.
 * finalPathDeterminedOrChanged must run first: it sets the simplified and traditional file paths
 * that every lookup reads. decomposition opens the chosen file and seeks the line for a
 * character's first char. It then hands that line to fromString. decompositionsAsync repeats this
 * for a list of characters on a background task and passes the results to the handler on
 * completion.
 */
package com.quanetia.trainchinese.shared.model

import com.quanetia.trainchinese.platform.TCPlatformAsyncTask
import com.quanetia.trainchinese.platform.TCPlatformContext

import java.io.File

class HanziDecompositionIndex private constructor() : TCVersionedAsset {

    companion object {
        @JvmField
        val shared = HanziDecompositionIndex()
    }

    private var pathToSimpIndex: String? = null
    private var pathToTradIndex: String? = null

    /**
     * The path is joined without a separator, so it must already end with one. Only the simplified
     * file's existence decides the result.
     */
    override fun finalPathDeterminedOrChanged(context: TCPlatformContext?, path: String?): Boolean {
        pathToSimpIndex = path + "simpl_decomposition.list"
        pathToTradIndex = path + "trad_decomposition.list"
        return File(pathToSimpIndex).exists()
    }

    fun decompositionsAsync(context: TCPlatformContext, characters: List<String>,
                            chineseForm: Int, language: Int, handler: (List<HanziDecomposition>) -> Unit
    ) {
        DecompositionsAsyncTask(this, context, characters, chineseForm, language, handler).executeInParallel()
    }

    /**
     * Only the first char of character is used; an empty string throws NoSuchElementException.
     */
    fun decomposition(character: String, chineseForm: Int, language: Int): HanziDecomposition? {

        val decoder = TCFile.newUTF8Decoder()
        // Type 10 selects the simplified index, anything else the traditional one
        val pathToIndex = if (TCAbstractContent.getPrimaryChineseType(chineseForm) == 10)
            pathToSimpIndex else pathToTradIndex

        val file = TCFile(pathToIndex, "r")
        val decomposition = character.toCharArray().first().let { hanzi ->
            file.seekCharacter(decoder, hanzi, '\t'.toByte(), 0, file.length().toInt())
        }
        file.tryClose()
        // The language value becomes fromString's column offset; a line that is too short or has
        // no match gives null.
        return if (decomposition != null) HanziDecomposition.fromString(decomposition, language)
        else null

    }

    private class DecompositionsAsyncTask(
            val index: HanziDecompositionIndex, val context: TCPlatformContext, val characters: List<String>,
            val chineseForm: Int, val language: Int, private val handler: (List<HanziDecomposition>) -> Unit
    ): TCPlatformAsyncTask<Void, Void, List<HanziDecomposition>>() {

        /**
         * Lookups run one after another. Characters without an entry are skipped, so the list can
         * be shorter than the input and is not index-aligned with it.
         */
        override fun doInBackground(vararg params: Void): List<HanziDecomposition> {
            val decompositions = mutableListOf<HanziDecomposition>()
            for (character in characters) {
                index.decomposition(character, chineseForm, language)?.let { decompositions.add(it) }
            }
            return decompositions
        }

        override fun onPostExecute(contents: List<HanziDecomposition>) {
            // The handler receives the list from onPostExecute.
            handler(contents)
        }

    }

    /**
     * These values describe the downloadable asset to TCVersionedAsset: an approximate size, the
     * asset file name and the version string.
     */
    override fun getApproximateFinalSize() = 5500000L

    override fun getPathToAsset() = "decomp.mp3"

    override fun getLatestVersion() = "1"

}
