/*
 * Shows the detail for one Hanzi character: a stroke animation with play and search buttons, its
 * romanisation, an optional YouTube button, dictionary entries collapsed behind an "n more" row, a
 * layout image and numbered component parts. The view inflates its own layout in init, and each
 * assignment of viewModel rebuilds every dynamic container from scratch through updateViews.
 * Clicks on entry and part rows come back to onClick, which either expands the hidden entries or
 * passes the row and its siblings' word IDs to listener.
 */
package com.quanetia.trainchinese.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.library.controller.showIf
import com.quanetia.trainchinese.library.viewmodel.ContentDetailViewModel
import com.quanetia.trainchinese.platform.TCPlatformContext
import com.quanetia.trainchinese.shared.model.TCDictionaryEntry
import com.quanetia.trainchinese.shared.model.TCHanziResult
import com.quanetia.trainchinese.shared.model.TCUser
import java.util.Locale

class HanziDecompositionLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), View.OnClickListener {

    companion object {
        /**
         * Primary and secondary entries share one count, so with 1 primary and 3 secondary entries
         * only the first 2 rows are visible and a "2 more" row is appended.
         */
        val MAX_ENTRIES_TO_SHOW = 2
    }

    /**
     * Assigning null keeps whatever views the previous model built, because updateViews returns
     * early.
     */
    var viewModel: ContentDetailViewModel.HanziViewModel? = null
        set(value) {
            field = value
            updateViews()
        }

    /**
     * Read at click time, so it can be set before or after viewModel; while it is null, clicks
     * that would be forwarded do nothing.
     */
    var listener: OnDetailClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.hanzi_decomposition, this, true)
        orientation = LinearLayout.VERTICAL
    }

    override fun onClick(view: View?) {
        // Only entry and part rows are handled; this view registers itself as click listener only
        // on those rows.
        if (view !is TCAbstractContentDetailLayout) return
        // Style 3 is the collapsed "n more" entry: expand the hidden entries instead
        if (view.style == 3) {
            // After this loop the "n more" row itself is hidden, since its style is 3, and every
            // earlier hidden entry is shown.
            for (nestedView in findViewById<LinearLayout>(R.id.hanziCharacterLayout)
                    .nestedAbstractContentDetails
            ) {
                nestedView.showIf(nestedView.style != 3)
            }
            return
        }
        // The IDs come from every detail row in the clicked row's parent, in order and including
        // the clicked row, so a part click sends the part IDs and an entry click sends the entry
        // IDs; a parent that isn't a ViewGroup gives an empty array.
        listener?.onRequestDetailsFrom(
            view,
            ((view.parent as? ViewGroup)?.nestedAbstractContentDetails ?: emptyList())
                .map { it.content.wordID }.toIntArray()
        )
    }

    private fun updateViews() {
        val viewModel = this.viewModel ?: return
        val platformContext = TCPlatformContext.Implementation.platformContextFromContext(context)
        val character = viewModel.character
        val result = viewModel.hanziResult
        val speed = TCUser.getShared(platformContext).animationSpeed
        val chineseForm = TCUser.getShared(platformContext).chineseForm
        var counter = 0

        // Stroke view
        val hanziAnimation =
            result?.let { TCHanziAnimation(context, it, 0) } ?: TCHanziAnimation(
                context,
                TCHanziResult(character),
                0
            )
        val hanziView = TCHanziView(context, hanziAnimation, speed).apply {
            setOnClickListener { startAnimating() }
        }

        // Stroke view buttons
        findViewById<ImageButton>(R.id.hanziPlayButton).apply {
            setOnClickListener { hanziView.startAnimating() }
        }
        findViewById<ImageButton>(R.id.hanziSearchButton).apply {
            setOnClickListener { listener?.onRequestSearch(viewModel.character) }
        }
        // Clearing first stops repeated updates from stacking stroke views.
        findViewById<FrameLayout>(R.id.hanziViewParent).apply { removeAllViews() }.addView(hanziView)

        // Romanisation
        findViewById<TextView>(R.id.hanziRomanisationTextView).text = viewModel.romanisation

        // YouTube button
        viewModel.decomposition?.youTubeID?.let { youTubeID ->
            findViewById<Button>(R.id.hanziYouTubeButton).apply {
                setVisibility(VISIBLE)
                setOnClickListener { listener?.onRequestYouTubeVideo(youTubeID) }
            }
        } ?: findViewById<Button>(R.id.hanziYouTubeButton).setVisibility(GONE)

        // Primary dictionary entries, in place of an earlier model's
        findViewById<LinearLayout>(R.id.hanziCharacterLayout).removeAllViews()
        viewModel.primaryEntries.forEach {
            TCAbstractContentDetailLayout(
                platformContext, it, 6, chineseForm
            ).apply {
                setDrawAccessory(true)
                setOnClickListener(this@HanziDecompositionLayout)
                // counter is not reset between the two loops, so secondary entries are hidden once
                // the primaries have used up the limit.
                showIf(counter < MAX_ENTRIES_TO_SHOW)
                this@HanziDecompositionLayout.findViewById<LinearLayout>(R.id.hanziCharacterLayout)
                    .addView(this)
            }
            ++counter
        }

        // Secondary dictionary entries
        viewModel.otherEntries.forEach {
            TCAbstractContentDetailLayout(
                platformContext, it, 7, chineseForm
            ).apply {
                setDrawAccessory(true)
                setOnClickListener(this@HanziDecompositionLayout)
                showIf(counter < MAX_ENTRIES_TO_SHOW)
                this@HanziDecompositionLayout.findViewById<LinearLayout>(R.id.hanziCharacterLayout)
                    .addView(this)
            }
            ++counter
        }

        // "n more" dictionary entry
        if (counter > MAX_ENTRIES_TO_SHOW) {
            val numMore = counter - MAX_ENTRIES_TO_SHOW
            val text = context.getString(R.string.common_n_more, numMore)
            // Clicks on this placeholder row are handled by the style 3 branch of onClick and
            // never reach listener.
            val entry = TCDictionaryEntry(null, text, null)
            TCAbstractContentDetailLayout(
                platformContext, entry, 3, chineseForm
            ).apply {
                setOnClickListener(this@HanziDecompositionLayout)
                this@HanziDecompositionLayout.findViewById<LinearLayout>(R.id.hanziCharacterLayout)
                    .addView(this)
            }
        }

        // Layout image
        viewModel.decomposition?.layout?.name?.lowercase(Locale.getDefault())?.let { layoutName ->
            findViewById<ImageView>(R.id.hanziLayoutImage).apply {
                // The drawable is looked up by the layout enum name lowercased, so a drawable with
                // that exact name must exist in this package.
                setImageResource(
                    context.resources.getIdentifier(
                        layoutName, "drawable", context.packageName
                    )
                )
                visibility = VISIBLE
            }
        } ?: findViewById<ImageView>(R.id.hanziLayoutImage).setVisibility(GONE)


        // The language_offset string resource must hold an integer, or toInt throws.
        val languageIndex = context.getString(R.string.language_offset).toInt()
        findViewById<LinearLayout>(R.id.hanziPartsLayout).removeAllViews()
        viewModel.parts
            ?.forEachIndexed { index, chr ->
                val def = chr.getDefinitions(languageIndex)
                    .firstOrNull()
                val dict = TCDictionaryEntry(
                    chr.character,
                    def?.pinyin ?: "",
                    def?.translation ?: "",
                    def?.wordType ?: ""
                )
                // Parts without a definition get no click listener, so they cannot request
                // details; parts are numbered from 1.
                val detailLayout = TCAbstractContentDetailLayout(platformContext, dict, 8, 10).apply {
                    if (def != null) {
                        setOnClickListener(this@HanziDecompositionLayout)
                    }
                    setPartNumber(index + 1)
                }
                findViewById<LinearLayout>(R.id.hanziPartsLayout)
                    .addView(detailLayout)

            }
    }

    interface OnDetailClickListener {
        fun onRequestDetailsFrom(detailLayout: TCAbstractContentDetailLayout, relatedWordIDs: IntArray)
        fun onRequestYouTubeVideo(youTubeId: String)
        fun onRequestSearch(query: String)
    }
}
