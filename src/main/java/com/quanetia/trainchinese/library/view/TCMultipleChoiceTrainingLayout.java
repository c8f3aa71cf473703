/*
 * Runs a multiple-choice drill for one card: a question view and one flipper per answer choice,
 * laid out with equal weights inside a weight sum of 1. When a card arrives, onCardChanged either
 * restores the choices and their states from a saved Bundle or loads alternatives on a background
 * task through fillChoices, and then addChoiceViews builds the views. The choiceStates array is
 * the shared state. Hints, taps and saved bundles all write it, and updateChoiceStates copies it
 * onto the flippers. The first accepted tap locks the round through the submitted flag and reports
 * right or wrong to the listener shortly after.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCFonts;
import com.quanetia.trainchinese.library.android.TCSpan;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TCMultipleChoiceTrainingLayout extends TCAbstractCardTrainingLayout {
    
    private final static String LOG_TAG = TCMultipleChoiceTrainingLayout.class.getSimpleName();

    /**
     * Each state value is also the index of the flipper child that displays it. This matches the
     * order in which createFlipper adds the children: placeholder, unselected, right, wrong.
     */
    private final static int CHOICE_STATE_HIDDEN = 0;
    private final static int CHOICE_STATE_UNSELECTED = 1;
    private final static int CHOICE_STATE_SELECTED_RIGHT = 2;
    private final static int CHOICE_STATE_SELECTED_WRONG = 3;

    boolean useToneColours;
    int romanisationType;

    TCAutosizingTextView questionView = null;
    String[] choices = null;
    /**
     * Stays -1 when none of the loaded alternatives carries the card's word ID.
     */
    int choiceIndexOfAnswer = -1;
    int[] choiceStates = null;

    /**
     * False while the question is hidden for an audio-first mode; the next hint shows it again.
     */
    boolean questionVisible = true;

    /**
     * Set by the first accepted tap so that later taps are ignored. It is cleared only when
     * choices are freshly loaded, and it is not saved in the state Bundle.
     */
    boolean submitted = false;

    private static final String STATE_CHOICE_INDEX_OF_ANSWER = "choice-index-of-answer";
    private static final String STATE_CHOICES = "choices";
    private static final String STATE_CHOICE_STATES = "choice-states";
    private static final String STATE_QUESTION_VISIBLE = "question-visible";

    /**
     * Created once and reused. It is added before the background load, and addChoiceViews removes
     * it along with every other child.
     */
    ProgressBar pb;

    public TCMultipleChoiceTrainingLayout(TCPlatformContext platformContext, int trainingMode) {
        super(platformContext, trainingMode);

        setPadding(5, 5, 5, 5);
        setWeightSum(1f);

        
        // The romanisation preference is read only here, so a change to it takes effect only for a
        // newly constructed layout.
        TCUser user = TCUser.getShared(platformContext);
        useToneColours = user.getShowToneColours();
        romanisationType = user.getRomanisationType();

        pb = new ProgressBar(getContext());
        pb.setIndeterminate(true);
        LinearLayout.LayoutParams pbPars = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pbPars.gravity = Gravity.CENTER;
        pb.setLayoutParams(pbPars);
    }

    // need to call fillChoices(card) before this will work
    
    private int[] getChoiceIndexesWithState(int state, boolean includeCorrectAnswer) {
        // Collects, in ascending order, the indexes whose state equals the requested one,
        // optionally skipping the answer, and returns an empty array when no states exist. For
        // example, states [1,1,1,1] with answer 2 and includeCorrectAnswer false give [0,1,3].
        ArrayList<Integer> correctAnswers = new ArrayList<Integer>();
        if (choiceStates != null) {
            for (int i = 0; i < choiceStates.length; i++) {
                if (choiceStates[i] == state && (includeCorrectAnswer || i != choiceIndexOfAnswer)) {
                    correctAnswers.add(i);
                }
            }
        }
        int[] ci = new int[correctAnswers.size()];
        int j = 0;
        for (int i : correctAnswers) {
            ci[j++] = i;
        }
        return ci;
    }
    
    @Override
    public void hint() {
        // The first hint reveals a hidden question; only later hints remove choices.
        if (!questionVisible) {
            if (questionView != null) {
                questionView.setVisibility(View.VISIBLE);
                questionVisible = true;
            }
            return;
        }
        int[] choiceIndexes = getChoiceIndexesWithState(CHOICE_STATE_UNSELECTED, false);
        if (choiceIndexes.length == 0) {
            return;
        }
        // Hides one wrong choice at random. With candidates [0,1,3], Math.random()*3 truncates to
        // 0, 1 or 2 and so picks choice 0, 1 or 3. The answer is never a candidate, so hints
        // cannot remove it.
        choiceStates[choiceIndexes[(int) (Math.random() * choiceIndexes.length)]] = CHOICE_STATE_HIDDEN;
        updateChoiceStates();
    }

    @Override
    public boolean hasHints() {
        if (choiceStates == null) {
            return false;
        }
        // More hints remain while the question is hidden or any wrong choice is still unselected.
        return (!questionVisible || getChoiceIndexesWithState(CHOICE_STATE_UNSELECTED, false).length > 0);
    }

    @Override
    public boolean isRevealed() {
        if (choiceStates == null) {
            return false;
        }
        for (int i = 0; i < choiceStates.length; i++) {
            if (i == choiceIndexOfAnswer) {
                // Only the answer's own state decides the result: it counts as revealed once it is
                // anything other than unselected. When choiceIndexOfAnswer is -1, the loop never
                // matches and the result is false.
                return (choiceStates[i] != CHOICE_STATE_UNSELECTED);
            }
        }
        return false;
    }


    @Override
    public void shown() {}


    @Override
    public Bundle getBundleWithState() {
        // onCardChanged reads these four keys back, so a restored layout rebuilds its views
        // without fetching alternatives again.
        Bundle b = new Bundle();
        b.putInt(STATE_CHOICE_INDEX_OF_ANSWER, choiceIndexOfAnswer);
        b.putStringArray(STATE_CHOICES, choices);
        b.putIntArray(STATE_CHOICE_STATES, choiceStates);
        b.putBoolean(STATE_QUESTION_VISIBLE, questionVisible);
        return b;
    }


    @Override
    public Bundle getBundleWithRevealedState() {
        Bundle b = new Bundle();
        b.putInt(STATE_CHOICE_INDEX_OF_ANSWER, choiceIndexOfAnswer);
        b.putStringArray(STATE_CHOICES, choices);
        b.putBoolean(STATE_QUESTION_VISIBLE, questionVisible);

        // Builds a finished view without touching live state: the answer is marked right and every
        // other choice is hidden.
        int[] states = new int[choiceStates.length];
        for (int i = 0; i < states.length; i++) {
            states[i] = (i == choiceIndexOfAnswer) ? CHOICE_STATE_SELECTED_RIGHT : CHOICE_STATE_HIDDEN;
        }
        b.putIntArray(STATE_CHOICE_STATES, states);
        return b;
    }


    @Override
    protected void onCardChanged(final TCCard card, Bundle extra) {
        // Saved state is used only when both the choices and their states come back non-null;
        // otherwise fresh choices are loaded.
        if (extra != null) {
            choices = extra.getStringArray(STATE_CHOICES);
            choiceStates = extra.getIntArray(STATE_CHOICE_STATES);
            choiceIndexOfAnswer = extra.getInt(STATE_CHOICE_INDEX_OF_ANSWER, -1);
            questionVisible = extra.getBoolean(STATE_QUESTION_VISIBLE, true);
        } else {
            // Clearing both forces a fresh load, so choices left over from the previous card are
            // never reused.
            choices = null;
            choiceStates = null;
        }

        if (choices == null || choiceStates == null) {
            submitted = false;
            // Alternatives are fetched off the UI thread, while onPreExecute and onPostExecute run
            // on it, so the progress bar and the choice views are changed only on the UI thread.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    addView(pb);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return fillChoices(card);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        addChoiceViews(card);
                    } else {
                        // On failure the layout is left empty, which also removes the progress
                        // bar.
                        removeAllViews();
                    }
                }
            }.execute();
        } else {
            addChoiceViews(card);
        }
    }


    /**
     * Synchronized on the layout, so two loads started by quick card changes cannot run this
     * method at the same time on one instance.
     */
    private synchronized boolean fillChoices(TCCard card) {
        // Asks for 3 alternatives for the card and keeps them in the order returned. A null result
        // is treated as an empty list.
        List<TCAbstractContent> distractor_content = TCContentBridge.alternativesForMultipleChoiceTraining(this.platformContext, card, 3, getTrainingMode());
        if (distractor_content == null) {
            distractor_content = new ArrayList<TCAbstractContent>();
        }
        choices = new String[distractor_content.size()];

        choiceIndexOfAnswer = -1;

        int i = 0;
        for (TCAbstractContent content : distractor_content) {
            choices[i] = TCCardTrainingUtils.getMultiChoiceAnswerPartInTrainingMode(content, trainingMode, romanisationType);
            // A matching word ID marks which returned entry is the card itself, and therefore the
            // right answer.
            if (content.getWordID() == card.getWordID()) {
                choiceIndexOfAnswer = i;
            }
            i++;
        }

        choiceStates = new int[choices.length + 1];
        // Every choice starts unselected, so it shows its plain background.
        Arrays.fill(choiceStates, CHOICE_STATE_UNSELECTED);
        return true;
    }

    @Override
    public boolean audioRequiredOnPresentation() {
        return (TCCardTrainingUtils.modeRequiresAudio(getTrainingMode()));
    }
    
    private void addChoiceViews(final TCCard card) {
        // Clears the progress bar or the views of an earlier card before rebuilding.
        removeAllViews();
        final Context context = getContext();

        final int trainingMode = getTrainingMode();
        CharSequence text;
        // Mode 1 asks with traditional characters, mode 2 with simplified, modes 3 to 5 with
        // romanisation, and any other mode with the translation.
        switch (trainingMode) {
            case 1:  text = card.getChineseTraditional(); break;
            case 2:  text = card.getChineseSimplified(); break;
            case 3:
            case 4:
            case 5:
                     text = card.getRomanisationOfType(romanisationType); break;
            default: text = TCSpan.getSpannableTranslationGivenTrainWithNotesType(TCUser.getShared(platformContext), card, true); break;
        }
        questionView = createChoiceView(context, text, 0, null);
        LinearLayout.LayoutParams vPars = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // The question and the choices share the weight sum equally. With 4 choices, each of the 5
        // views gets 0.2.
        vPars.weight = 1f / (choices.length + 1);
        questionView.setLayoutParams(vPars);
        addView(questionView);
        
        // In audio-first modes the question stays hidden until a hint shows it. INVISIBLE rather
        // than GONE keeps the choices in place.
        if (audioAvailable && audioRequiredOnPresentation()) {
            questionVisible = false;
            questionView.setVisibility(INVISIBLE); // invisible so the view still takes up its space
        }

        if (choices == null) {
            return;
        }
        int i = 0;
        for (String choice : choices) {
            // The post-increment gives each flipper its position, which its click listener uses to
            // index choiceStates.
            TCViewFlipper flipper = createFlipper(context, choice, i++, null);
            addView(flipper);
        }
        updateChoiceStates();
    }

    private void updateChoiceStates() {
        final int count = getChildCount();
        int choiceIndex = -1;
        // Walks the children in order and counts only flippers, so the n-th flipper shows
        // choiceStates[n].
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof TCViewFlipper) {
                choiceIndex++;
                int state = choiceStates[choiceIndex];

                TCViewFlipper flipper = (TCViewFlipper)v;
                // Only flippers whose state changed are switched.
                if (flipper.getDisplayedChild() != state) {
                    flipper.setDisplayedChild(state);
                }
            }
        }
    }


    @Override
    public boolean trainingButtonsRequired() {
        return false;
    }

    private TCViewFlipper createFlipper(Context context, String text, final int choiceIndex, int[] tones) {
        TCViewFlipper rvf = new TCViewFlipper(context);
        LinearLayout.LayoutParams vPars = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        vPars.weight = 1f / (choices.length + 1);
        rvf.setLayoutParams(vPars);
        rvf.setPadding(0, 0, 0, 1);

        // Child 0 is a zero-size placeholder. Showing it hides a choice, while the flipper keeps
        // its weighted slot.
        View placeholder = new View(context);
        placeholder.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        rvf.addView(placeholder);

        rvf.addView(createChoiceView(context, text, R.drawable.multi_choice_unselected, tones));
        rvf.addView(createChoiceView(context, text, R.drawable.multi_choice_selected_right, tones));
        rvf.addView(createChoiceView(context, text, R.drawable.multi_choice_selected_wrong, tones));
        rvf.setDisplayedChild(CHOICE_STATE_UNSELECTED);

        rvf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps on hidden or already marked choices and any tap after the round was
                // submitted.
                if (choiceStates[choiceIndex] != CHOICE_STATE_UNSELECTED || submitted) {
                    return;
                }
                submitted = true;
                boolean right = false;
                // For example, with answer 2, tapping choice 2 gives states [0,0,2,0], while
                // tapping choice 0 gives [3,0,1,0]. A wrong pick leaves the answer unselected and
                // hides the others.
                for (int i = 0; i < choiceStates.length; i++) {
                    if (i == choiceIndex) {
                        if (i == choiceIndexOfAnswer) {
                            choiceStates[i] = CHOICE_STATE_SELECTED_RIGHT;
                            right = true;
                        } else {
                            choiceStates[i] = CHOICE_STATE_SELECTED_WRONG;
                        }
                    } else {
                        if (i == choiceIndexOfAnswer) {
                            choiceStates[i] = (right) ? CHOICE_STATE_SELECTED_RIGHT : CHOICE_STATE_UNSELECTED;
                        } else {
                            choiceStates[i] = CHOICE_STATE_HIDDEN;
                        }
                    }
                }
                updateChoiceStates();
                final boolean fRight = right;
                // The result is posted with a 30 ms delay, so the listener runs after the flippers
                // have been switched.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onTrainingLayoutSubmitted(TCMultipleChoiceTrainingLayout.this, fRight);
                    }
                }, 30);
            }
        });

        // Fades the choices between states.
        rvf.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        rvf.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));

        return rvf;
    }


    /**
     * Shared by the question and the choices. A drawable of 0 clears the background, which is how
     * the question view ends up with none.
     */
    private static TCAutosizingTextView createChoiceView(Context context, CharSequence label, int drawable, int[] tones) {
        TCAutosizingTextView view = new TCAutosizingTextView(
                context,
                TCFonts.primaryLatinTypeface(context),
                label,
                false,
                Color.WHITE);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.setBackgroundResource(drawable);
        return view;
    }

}
