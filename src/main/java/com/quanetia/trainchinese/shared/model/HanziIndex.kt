/*
 * Reads per-character hanzi information from one index file in a downloaded asset and wraps it as
 * TCHanziResult. The path is unset until finalPathDeterminedOrChanged runs, and until then
 * searchHanzi returns null. searchHanziAsync runs searchHanzi for each character on the shared
 * instance in a background task. The collected results are then passed to the handler.
 */
package com.quanetia.trainchinese.shared.model

import com.quanetia.trainchinese.platform.TCPlatformAsyncTask
import com.quanetia.trainchinese.platform.TCPlatformContext

import java.io.File

class HanziIndex private constructor() : TCVersionedAsset {

    companion object {
        @JvmField
        val shared = HanziIndex()
    }

    private var pathToIndex: String? = null

    fun searchHanziAsync(characters: List<String>, characterMode: Int, handler: (List<TCHanziResult>) -> Unit) {
        SearchAsyncTask(characters, characterMode, handler).executeInParallel()
    }

    /**
     * Only the first char of character is sought; the file is opened anew for each call.
     */
    fun searchHanzi(character: String, characterMode: Int): TCHanziResult? {

        val pathToIndex = pathToIndex ?: return null
        val decoder = TCFile.newUTF8Decoder()
        val file = TCFile(pathToIndex, "r")
        val info = character.toCharArray().first().let { hanzi ->
            file.seekCharacter(decoder, hanzi, '\t'.toByte(), 0, file.length().toInt())
        }

        file.tryClose()
        // drop(2) removes the first two characters of the matched line text, not two fields,
        // before the rest is parsed.
        return info?.drop(2)?.let { TCHanziResult(character, it, characterMode) }

    }

    private class SearchAsyncTask(
        private val characters: List<String>, private val characterMode: Int, private val handler: (List<TCHanziResult>) -> Unit
    ): TCPlatformAsyncTask<Void, Void, List<TCHanziResult>>() {

        override fun doInBackground(vararg params: Void): List<TCHanziResult> {

            val results = mutableListOf<TCHanziResult>()
            for (character in characters) {
                try {
                    // Failures are caught one character at a time, so one failing lookup drops
                    // only that character and the rest still run.
                    shared.searchHanzi(character, characterMode)?.let { results.add(it) }
                } catch (e: Throwable) {
                    print("!")
                }
            }
            return results

        }

        override fun onPostExecute(results: List<TCHanziResult>) {
            handler(results)
        }

    }

    /**
     * The path is joined directly, so it must end with a separator; the result reports whether
     * hanzi.index exists.
     */
    override fun finalPathDeterminedOrChanged(context: TCPlatformContext?, path: String?): Boolean {
        pathToIndex = path + "hanzi.index"
        return File(pathToIndex).exists()
    }

    /**
     * Asset metadata for TCVersionedAsset: approximate size, asset file name and version.
     */
    override fun getApproximateFinalSize() = 9800000L

    override fun getPathToAsset() = "hanzi.mp3"

    override fun getLatestVersion() = "4.2"

}
