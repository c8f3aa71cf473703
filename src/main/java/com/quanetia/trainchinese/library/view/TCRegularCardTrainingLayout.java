/*
 * Presents one card as three flippers for characters, romanisation and translation, each showing
 * either an empty placeholder or its text. onCardChanged clears the previous card's views and
 * decides which parts start shown: all of them when preRevealed, the saved flags from a Bundle, or
 * a fresh start. It then builds the flippers with weights 0.4, 0.3 and 0.3. Each hint calls
 * advanceState, which reveals the next hidden part in an order set by the training mode. The three
 * showing flags are the shared state that saving, hinting and isRevealed all read.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCFonts;
import com.quanetia.trainchinese.library.android.TCSpan;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

public class TCRegularCardTrainingLayout extends TCAbstractCardTrainingLayout {
 
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * When true, every card is shown fully revealed, and saved flags are ignored.
     */
    private boolean preRevealed;

    /**
     * Passed to TCSpan only when tone colours are on; otherwise null takes its place.
     */
    private static final int TONE_COLOURS[] = new int[] {
        Color.rgb(255, 22, 11),
        Color.rgb(255, 102, 0),
        Color.rgb(92, 238, 0),
        Color.rgb(60, 190, 255),
        Color.WHITE
    };

    private boolean useToneColours;
    /**
     * Always true here, so the tone span is built whenever tones were parsed.
     */
    private boolean drawToneMarks = true;
    
    /**
     * Each flag says whether the matching flipper shows its text; all three true means the card is
     * revealed.
     */
    private boolean showingChinese, showingPinyin, showingTranslation;
    private TCViewFlipper chineseFlipper, pinyinFlipper, translationFlipper;

    /**
     * Shown for mode 3 in an audio-first presentation before anything is revealed; advanceState
     * removes it.
     */
    private TCMessageTrainingLayout messageLayout;

    private static final String STATE_SHOWING_CHINESE       = "chinese";
    private static final String STATE_SHOWING_PINYIN        = "pinyin";
    private static final String STATE_SHOWING_TRANSLATION   = "translation";

    public TCRegularCardTrainingLayout(TCPlatformContext platformContext, int trainingMode, boolean preRevealed) {
        super(platformContext, trainingMode);
        
        TCUser user = TCUser.getShared(platformContext);
        useToneColours  = user.getShowToneColours();

        this.preRevealed = preRevealed;
    	setWeightSum(1f);
    }

    @Override
    protected void onCardChanged(TCCard card, Bundle extra) {
        // Removes only the views this class added for the previous card and nulls their
        // references.
        if (messageLayout != null) {
            removeView(messageLayout);
            messageLayout = null;
        }
        if (chineseFlipper != null) {
            removeView(chineseFlipper);
            chineseFlipper = null;
        }
        if (pinyinFlipper != null) {
            removeView(pinyinFlipper);
            pinyinFlipper = null;
        }
        if (translationFlipper != null) {
            removeView(translationFlipper);
            translationFlipper = null;
        }
        
        if (preRevealed) {
            showingChinese      = true;
            showingPinyin       = true;
            showingTranslation  = true;
        } else {
            // A fresh card starts with every part hidden.
            if (extra == null) {
                showingChinese      = false;
                showingPinyin       = false;
                showingTranslation  = false;

                // In audio-first modes nothing is revealed yet. Only mode 3 adds a listen message,
                // filling the layout with weight 1; other modes add nothing.
                if (audioAvailable && audioRequiredOnPresentation()) {
                    switch (trainingMode) {
                        case 3:
                            messageLayout = new TCMessageTrainingLayout(this.platformContext, getContext().getString(R.string.mode_hint_recognition), Color.GRAY, R.drawable.message_listen);
                            LinearLayout.LayoutParams messageLayoutPars = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            messageLayoutPars.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                            messageLayoutPars.weight = 1f;
                            addView(messageLayout, messageLayoutPars);
                            break;

                    }
                } else {
                    // Otherwise the first part is revealed at once. The flippers are still null
                    // here, so only the flags change, and the flippers built below already show
                    // that part.
                    advanceState();
                }
            } else {
                // Keys missing from the Bundle read as false.
                showingChinese      = extra.getBoolean(STATE_SHOWING_CHINESE);
                showingPinyin       = extra.getBoolean(STATE_SHOWING_PINYIN);
                showingTranslation  = extra.getBoolean(STATE_SHOWING_TRANSLATION);
            }
        }
        
        int[] tones = null;
        // Tones are parsed only when all three parts are shown, for example on a preRevealed card
        // or one restored from getBundleWithRevealedState. A card revealed step by step through
        // hints keeps plain text.
        if (useToneColours && isRevealed()) {
            tones = TCStringUtils.parseChineseAndPinyinIntoToneArray(card.getChineseSimplified(), card.getPinyin(), true);
        }

        // The mode and the chineseForm setting decide between traditional and simplified
        // characters.
        chineseFlipper = createFlipper(
                TCCardTrainingUtils.modeOrChineseFormRequireTraditionalChinese(trainingMode, chineseForm) ?
                        card.getChineseTraditional() : card.getChineseSimplified(),
                TCFonts.chineseTypeface(platformContext.getAndroidContext()),
                Color.WHITE,
                0.4f, showingChinese, tones);
        addView(chineseFlipper);

        // The romanisation type is read from the user for each card.
        pinyinFlipper = createFlipper(
                card.getRomanisationOfType(TCUser.getShared(platformContext).getRomanisationType()),
                TCFonts.primaryLatinTypeface(platformContext.getAndroidContext()),
                Color.LTGRAY,
                0.3f, showingPinyin, null);
        addView(pinyinFlipper);

        translationFlipper = createFlipper(
                TCSpan.getSpannableTranslationGivenTrainWithNotesType(TCUser.getShared(platformContext), card, true),
                TCFonts.secondaryLatinTypeface(platformContext.getAndroidContext()),
                Color.WHITE,
                0.3f, showingTranslation, null);
        addView(translationFlipper);
    }

    @Override
    public boolean audioRequiredOnPresentation() {
        return TCCardTrainingUtils.modeRequiresAudio(getTrainingMode());
    }



    @Override
    public void shown() {

    }

    @Override
    public boolean trainingButtonsRequired() {
        return true;
    }


    @Override
    public void hint() {
        advanceState();
    }
    
    /**
     * Reveals exactly one more part per call. Once all three are shown, or when the mode is
     * outside 0 to 5, nothing changes.
     */
    private void advanceState() {
        
        if (messageLayout != null) {
            removeView(messageLayout);
            messageLayout = null;
        }
        
        boolean previousShowingChinese      = showingChinese;
        boolean previousShowingPinyin       = showingPinyin;
        boolean previousShowingTranslation  = showingTranslation;

        // Example for mode 0: the first call shows the translation, the second the characters, the
        // third the romanisation.
        switch (getTrainingMode()) {

            case 0:
                if (!showingTranslation)        { showingTranslation       = true; }
                else if (!showingChinese)       { showingChinese            = true; }
                else if (!showingPinyin)        { showingPinyin             = true; }
                break;
            case 1:
            case 2:
                if (!showingChinese)            { showingChinese            = true; }
                else if (!showingPinyin)        { showingPinyin             = true; }
                else if (!showingTranslation)   { showingTranslation        = true; }
                break;
            case 3:
                if (!showingPinyin)             { showingPinyin             = true; }
                else if (!showingChinese)       { showingChinese            = true; }
                else if (!showingTranslation)   { showingTranslation        = true; }
                break;
            case 4:
            case 5:
                if (!showingPinyin)             { showingPinyin             = true; }
                else if (!showingTranslation)   { showingTranslation        = true; }
                else if (!showingChinese)       { showingChinese            = true; }
                break;
        }

        // Only parts that just became visible are flipped. The null checks cover the call from
        // onCardChanged, which happens before the flippers exist.
        if (chineseFlipper != null && showingChinese && !previousShowingChinese) {
            revealFlipper(chineseFlipper);
        }
        if (pinyinFlipper != null && showingPinyin && !previousShowingPinyin) {
            revealFlipper(pinyinFlipper);
        }
        if (translationFlipper != null && showingTranslation && !previousShowingTranslation) {
            revealFlipper(translationFlipper);
        }
    }

    private TCViewFlipper createFlipper(CharSequence text, Typeface typeface, int color, float weight, boolean show, int[] tones) {
        Context context = getContext();
        
        TCViewFlipper rvf = new TCViewFlipper(context);
        LinearLayout.LayoutParams vPars = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        vPars.weight = weight;
        rvf.setLayoutParams(vPars);
        rvf.setPadding(5, 0, 5, 0);

        // Child 0 is an empty placeholder and child 1 the text, so displayed child 0 means hidden
        // and 1 means shown.
        View placeholder = new View(context);
        placeholder.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        rvf.addView(placeholder);

        // Plain text is used when no tones were passed. Otherwise the text gets tone marks, and
        // TONE_COLOURS as well when tone colours are on.
        CharSequence coloredText = (tones == null || !(useToneColours || drawToneMarks)) ?
                text :
                TCSpan.spannableChineseWithToneColoursAndMarks(text.toString(), tones, useToneColours ? TONE_COLOURS : null, 0xFFFFFFFF, 0);
        TCAutosizingTextView tv = new TCAutosizingTextView(context, typeface, coloredText, false, color);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rvf.addView(tv);
        rvf.setDisplayedChild((show) ? 1 : 0);

        // Revealed text slides in from the left.
        rvf.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
        rvf.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));

        return rvf;
    }
    
    private void revealFlipper(TCViewFlipper flipper) {
        flipper.setDisplayedChild(1);
    }

    /**
     * All three flags true. Passed back as the extra to onCardChanged, this shows the whole card,
     * with tone spans when tone colours are on.
     */
    @Override
    public Bundle getBundleWithRevealedState() {
        Bundle b = new Bundle();
        b.putBoolean(STATE_SHOWING_CHINESE,     true);
        b.putBoolean(STATE_SHOWING_PINYIN,      true);
        b.putBoolean(STATE_SHOWING_TRANSLATION, true);
        return b;
    }

    @Override
    public Bundle getBundleWithState() {
        Bundle b = new Bundle();
        b.putBoolean(STATE_SHOWING_CHINESE,     showingChinese);
        b.putBoolean(STATE_SHOWING_PINYIN,      showingPinyin);
        b.putBoolean(STATE_SHOWING_TRANSLATION, showingTranslation);
        return b;

    }

    @Override
    public boolean hasHints() {
        // True while any of the three parts is still hidden.
        return (!showingChinese || !showingTranslation || !showingPinyin);
    }

    @Override
    public boolean isRevealed() {
        return !hasHints();
    }
}
