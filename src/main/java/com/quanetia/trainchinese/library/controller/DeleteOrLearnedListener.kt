/*
 * Handles a card's delete-or-learned radio dialog, fading the option that does not apply when the
 * dialog is shown and passing the chosen action to the detail fragment.
 */
package com.quanetia.trainchinese.library.controller

import android.view.View
import android.view.ViewGroup
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.library.android.TCView
import com.quanetia.trainchinese.platform.TCPlatformDialogs
import com.quanetia.trainchinese.shared.model.TCCard
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils

internal class DeleteOrLearnedListener(
    private val content: TCCard,
    private val fragment: ContentDetailFragment
) : TCPlatformDialogs.OnRadioResponsesListener {
    /**
     * An untrainable card has its learned option faded; a trainable card has its unlearn option
     * faded.
     */
    override fun onShow(layout: ViewGroup) {
        (if (!TCCardTrainingUtils.isCardTrainable(content))
            layout.findViewById<View>(R.id.delete_or_learned_learned)
        else
            layout.findViewById<View>(R.id.delete_or_learned_unlearn)
                ).let { TCView.fadeDisable(it) }
    }

    override fun onChooseRadioResponses(
        layout: ViewGroup,
        allSelectionsMade: Boolean,
        radioGroupSelections: IntArray
    ): Boolean {
        // Without a full selection, an alert is shown and false is returned with the card
        // untouched.
        if (!allSelectionsMade) {
            TCPlatformDialogs.alert(fragment.activityContext, R.string.alert_choose_delete_or_learned).show()
            return false
        }
        // Only the first radio group is read; any id other than delete or unlearn falls through to
        // learnedCard.
        when (radioGroupSelections[0]) {
            R.id.delete_or_learned_delete -> fragment.deleteCard()
            R.id.delete_or_learned_unlearn -> fragment.unlearnCard()
            else -> fragment.learnedCard()
        }
        return true
    }

}
