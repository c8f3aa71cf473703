/*
 * Tracks one card's progress through training: its outcome, hint level, whether it is revealed and
 * whether audio is in use. The hint methods switch on trainingMode and usingAudio to decide
 * whether Chinese, romanisation or translation shows at a given hint level.
 * resetExceptCardAndMethod clears the per-attempt fields and is also run by the constructor.
 * Equality looks only at the card.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;

/**
 * This class describes the current state of a card in training.
 */
public class TCTrainingState {
    public static final int MAXIMUM_POSSIBLE_HINT_LEVEL = 10;
    
    /**
     * These values index DEBUG_OUTCOME_NAMES in toString, so a new outcome needs a name at the
     * same position there.
     */
    public static final int OUTCOME_UNSEEN = 0;
    public static final int OUTCOME_DIDNT_KNOW = 1;
    public static final int OUTCOME_KNEW = 2;
    public static final int OUTCOME_KNEW_SLEPT = 3;
    public static final int OUTCOME_KNEW_LEARNED = 4;
    public static final int OUTCOME_UNTRAINABLE = 5;
    // Indexed by outcome value.
    private static final String[] DEBUG_OUTCOME_NAMES = {"Unseen", "Didn't know", "Knew", "Slept", "Learned", "Untrainable"};
    
    public TCCard card;
    
    // Training method of the card.
    public int method;
    
    // Mode-specific data for the current trainingMode.
    public Object data;
    /**
     * At -1 every hint method falls to its default branch and returns 0 or false.
     */
    public int trainingMode = -1;
    public int outcome = 0;
    public int hintLevel = 0;
    public boolean revealed = false;
    /**
     * resetExceptCardAndMethod does not touch this flag, so it carries over across resets.
     */
    public boolean usingAudio = false;
    
    
    public TCTrainingState(TCCard card, int method) {
        this.card = card;
        this.method = method;
        
        resetExceptCardAndMethod();
    }
    
    
    /**
     * Whether the card will still be trainable at this point. Does not take into account hint level.
     */
    public boolean isStillTrainable() {
        // Only unseen, didn't-know and knew outcomes leave a card trainable.
        return outcome != OUTCOME_KNEW_LEARNED && outcome != OUTCOME_KNEW_SLEPT && outcome != OUTCOME_UNTRAINABLE;
    }
    
    
    public boolean shouldDisplayAsIfRevealed() {
        // With method 1, OUTCOME_KNEW gives false, because only untrainable cards count as
        // revealed. With any other method, every outcome except unseen gives true.
        return method == 1 ? outcome == OUTCOME_UNTRAINABLE : outcome != OUTCOME_UNSEEN;
    }
    
    
    public void resetExceptCardAndMethod() {
        data = null;
        trainingMode = -1;
        outcome = 0;
        hintLevel = 0;
        revealed = false;
    }
    
    
    /**
     * With usingAudio set, modes 3 to 5 give 2; otherwise they give 1, the same as modes 0 to 2.
     */
    public int hintLevelAtWhichToStartRemovingAlternatives() {
        switch (trainingMode) {
            case 0:
            case 1:
            case 2: return 1;
            case 3:
            case 4:
            case 5: return usingAudio ? 2 : 1;
            default:
                return 0;
        }
    }
    
    
    /**
     * In mode 3 with audio, Chinese shows from hint level 2, romanisation from level 1 and
     * translation from level 3. Without audio, romanisation always shows, Chinese shows from level
     * 1 and translation from level 2.
     */
    public boolean wouldShowChineseAtHintLevel(int hintLevel) {
        switch (trainingMode) {
            case 0: return hintLevel > 0;
            case 1:
            case 2: return true;
            case 3: return usingAudio ? hintLevel > 1 : hintLevel > 0;
            case 4:
            case 5: return usingAudio ? hintLevel > 2 : hintLevel > 1;
            default:
                return false;
        }
    }
    
    
    public boolean wouldShowRomanisationAtHintLevel(int hintLevel) {
        switch (trainingMode) {
            case 0: return hintLevel > 1;
            case 1:
            case 2: return hintLevel > 0;
            case 3:
            case 4:
            case 5: return usingAudio ? hintLevel > 0 : true;
            default:
                return false;
        }
    }
    
    
    /**
     * In mode 0, translation always shows, so the Chinese and romanisation checks decide what a
     * hint reveals.
     */
    public boolean wouldShowTranslationAtHintLevel(int hintLevel) {
        switch (trainingMode) {
            case 0: return true;
            case 1:
            case 2: return hintLevel > 1;
            case 3: return usingAudio ? hintLevel > 2 : hintLevel > 1;
            case 4:
            case 5: return usingAudio ? hintLevel > 1 : hintLevel > 0;
            default:
                return false;
        }
    }
    
    
    /**
     * An outcome outside 0 to 5 indexes past DEBUG_OUTCOME_NAMES and throws.
     */
    @Override
    public String toString() {
        // A trainingMode without a name (such as -1 after a reset) is printed as its number; a null
        // card throws, so only call this on a state with a card set.
        return String.format("%s { card: %s; trainingMode: %s; outcome: %s; hintLevel: %d; revealed: %s; usingAudio: %s }", super.toString(), card.toString(), trainingMode >= 0 && trainingMode < TCCardTrainingUtils.DEBUG_TRAINING_MODE_NAMES.length ? TCCardTrainingUtils.DEBUG_TRAINING_MODE_NAMES[trainingMode] : String.valueOf(trainingMode), DEBUG_OUTCOME_NAMES[outcome], hintLevel, revealed, usingAudio);
    }
    
    
    @Override
    public boolean equals(Object other) {
        // Cards match when they are the same reference, including both null, or when both are
        // non-null and TCCard.equals holds, so mode, outcome and hints are ignored.
        if (other instanceof TCTrainingState) {
            TCTrainingState otherTrainingState = (TCTrainingState) other;
            if (otherTrainingState == null) {
                return false;
            } else if (otherTrainingState.card == this.card || (this.card != null && otherTrainingState.card != null && this.card.equals(otherTrainingState.card))) {
                // Only the card is compared.
                return true;
            }
        }
        
        // Null and objects of any other type are never equal to a training state.
        return false;
    }
}
