/*
 * Applies the training modes chosen in a dialog to a card. If a mode stays active for the user's
 * learning condition, the card is saved and the fragment reloads its content; otherwise the user
 * must confirm that the card will sleep.
 */
package com.quanetia.trainchinese.library.controller

import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.platform.TCPlatformDialogs
import com.quanetia.trainchinese.shared.model.TCCard
import com.quanetia.trainchinese.shared.model.TCCardStore
import com.quanetia.trainchinese.shared.model.TCUser
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils

internal class TrainingModesListener(
    private val content: TCCard,
    private val user: TCUser,
    private val cardStore: TCCardStore,
    private val fragment: ContentDetailFragment
) : TCPlatformDialogs.OnChooseModesListener {

    override fun onChooseModes(chosenModes: IntArray) {
        // The chosen mode ids are packed into one set value, stored in a byte field.
        content.trainingModeSet = TCCardTrainingUtils.setWithModes(*chosenModes).toByte()
        // Searching from -1, a result of -1 means no active mode was found.
        if (TCCardTrainingUtils.nextActiveTrainingMode(content, -1, user.learningCondition) != -1) {
            cardStore.updateCard(fragment.activityContext, content, true)
            fragment.viewModel.reloadContent()
        } else {
            TCPlatformDialogs.confirm(
                fragment.activityContext, R.string.confirm_card_will_sleep,
                object : TCPlatformDialogs.OnYesNoListener {
                    override fun onYes() {
                        // Confirming marks the card learned before it is saved and the content
                        // reloads.
                        TCCardTrainingUtils.cardLearned(content, false)
                        cardStore.updateCard(fragment.activityContext, content, true)
                        fragment.viewModel.reloadContent()
                    }

                    // Declining calls the store's refreshCard on the card, and nothing is saved.
                    override fun onNo() {
                        cardStore.refreshCard(content)
                    }
                }).show()
        }
    }

    override fun onChooseLearnOrDelete() {
        fragment.learnOrDelete()
    }
}
