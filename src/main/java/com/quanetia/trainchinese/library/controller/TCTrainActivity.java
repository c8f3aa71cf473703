/*
 * Runs a flashcard training session. Card IDs from the intent become TCTrainingPage entries in a
 * shared list, which is shuffled and shown in a ViewPager. The inner adapter builds each page's
 * training layout lazily. Button taps and layout callbacks go through trainedCard, which updates
 * the card in TCCardStore and sets the page outcome. After a delay it either moves to the next
 * page or opens TCSleepActivity. Moving past the last page calls nextRound. That drops finished
 * pages, resets and reshuffles the rest, or ends the activity when none remain.
 */
package com.quanetia.trainchinese.library.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCView;
import com.quanetia.trainchinese.library.view.TC3DViewSwapper;
import com.quanetia.trainchinese.library.view.TCAbstractCardTrainingLayout;
import com.quanetia.trainchinese.library.view.TCAbstractCardTrainingLayoutListener;
import com.quanetia.trainchinese.library.view.TCDictationCardTrainingLayout;
import com.quanetia.trainchinese.library.view.TCMessageTrainingLayout;
import com.quanetia.trainchinese.library.view.TCMultipleChoiceTrainingLayout;
import com.quanetia.trainchinese.library.view.TCRegularCardTrainingLayout;
import com.quanetia.trainchinese.library.view.TCTrainingPage;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity is the listener for its own buttons, for the pager, and for every training layout
 * it creates. All user input therefore comes back into the methods below and is routed by the
 * current page.
 */
public class TCTrainActivity extends TCActivityWithBackground implements TCAbstractCardTrainingLayoutListener, View.OnClickListener, View.OnLongClickListener, ViewPager.OnPageChangeListener, TCPlatformContext {

    /**
     * Intent extra keys read in onCreate. Method 0 shows the tips button and new-mode tips. Method
     * 1 builds multiple-choice layouts and hides know, don't-know and reveal. Silent suppresses
     * automatic audio and the zero-volume warning.
     */
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_CARD_IDS = "card-ids";
    public static final String EXTRA_SILENT = "silent";
    
    private static final String LOG_TAG = "TCTrainActivity";
    
    /**
     * Values stored in TCTrainingPage.outcome. Only UNSEEN pages get enabled answer buttons.
     * nextRound removes pages marked KNEW_SLEPT, KNEW_LEARNED or UNTRAINABLE, and resets every
     * other page to UNSEEN.
     */
    public static final int OUTCOME_UNSEEN = 0;
    public static final int OUTCOME_DIDNT_KNOW = 1;
    public static final int OUTCOME_KNEW = 2;
    public static final int OUTCOME_KNEW_SLEPT = 3;
    public static final int OUTCOME_KNEW_LEARNED = 4;
    public static final int OUTCOME_UNTRAINABLE = 5;
    
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. Each page keeps its outcome
     * and mode across a restart, together with the pager position.
     */
    public static final String STATE_PAGES = "pages";
    public static final String STATE_SAVED_PAGE = "saved-page";

    /**
     * Keys handed to TCUser.oneTimeTip. The matching toast appears only when that call returns
     * true.
     */
    private static final String TIP_LONG_TAP_KNOW = "long-tap-know";
    private static final String TIP_SWIPE_BETWEEN_CARDS = "swipe-between-cards";
    
    /**
     * Shared by the activity and TrainingPagerAdapter. Pager position i reads pages.get(i)
     * directly, so reordering or removing entries needs an adapter refresh like the one in
     * newRound.
     */
    private ArrayList<TCTrainingPage>   pages            = new ArrayList<TCTrainingPage>();
    /**
     * Pages left behind by nextCard. They are invalidated in onPageScrollStateChanged once the
     * pager is idle, so the redraw does not happen during the slide.
     */
    private ArrayList<TCTrainingPage>   pagesToInvalidate= new ArrayList<TCTrainingPage>();
    private ViewPager                   trainingPager;
    private TextView                    trainingCardIndexLabel;
    private TextView                    mainTitle, mainTitleMore, subTitle;
    private Button                      btnTips, btnDetails, btnNotes, btnProgress;
    private ImageButton                 btnListen, btnDontKnow, btnReveal, btnHint;
    private Toast                       trainingProgressToast;
    private ImageButton                 btnKnow;
    private boolean                     silent;
    private View                        progressBar, progressSpace;
    /**
     * 5dp converted to pixels in onCreate and used as padding on every page frame. On a screen
     * with density 2.0 this is 10 pixels.
     */
    private int                         pagePadding;
    private int                         method;
    /**
     * Milliseconds when the current card was loaded; it is set only when the card is non-null.
     * trainedCard uses it to reject answers within 500 ms and to measure answer time.
     */
    private long                        timeLoaded = 0;
    /**
     * Time of the previous back press, compared by onBackPressed to detect a deliberate double
     * press.
     */
    private long                        lastBackPressed = 0;
    
/**
 * Order matters here. Views are looked up before listeners and visibility are set, and the adapter
 * is attached before the delayed loadedCard reads the pages. Restored pages are reused as they
 * are, without a new shuffle.
 */
@Override
public void onCreate (Bundle state) {
    super.onCreate (state);
    setContentView (R.layout.train_activity);
    
        Bundle  intent = getIntent ().getExtras ();
        int[]   cardIDs;
        int     page = 0;
    
        // Without extras the method stops after setting the content view, so no pager, buttons or
        // pages are set up.
        if (intent == null) {
            return;
        }

        pages.clear ();

        // Restoring from state brings back the saved page order and outcomes, and the index of the
        // page that was showing. The pages list is then non-empty, so the fresh build below is
        // skipped.
        if (state != null) {
            ArrayList<TCTrainingPage> list = state.getParcelableArrayList (STATE_PAGES);

            if (list != null) {
                pages.addAll (list);
            }
            
            page = state.getInt (STATE_SAVED_PAGE, 0);
        }

        pagePadding = (int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 5, getResources ().getDisplayMetrics ());

        trainingPager = ((ViewPager)findViewById (R.id.train_pager));
        trainingPager.setOnPageChangeListener (this);
        trainingCardIndexLabel = ((TextView)findViewById (R.id.train_card_index));
        mainTitle = (TextView)findViewById (R.id.train_titlebar_maintitle);
        mainTitleMore = (TextView)findViewById (R.id.train_titlebar_maintitle_more);
        subTitle = (TextView)findViewById (R.id.train_titlebar_subtitle);
        btnTips = ((Button)findViewById (R.id.btnTips));
        btnDetails = ((Button)findViewById (R.id.btnDetails));
        btnNotes = ((Button)findViewById (R.id.btnNotes));
        btnListen = ((ImageButton)findViewById (R.id.btnListen));
        btnDontKnow = ((ImageButton)findViewById (R.id.btnDontKnow));
        btnReveal = ((ImageButton)findViewById (R.id.btnReveal));
        btnHint = ((ImageButton)findViewById (R.id.btnHint));
        btnKnow = ((ImageButton)findViewById (R.id.btnKnow));
        btnProgress = ((Button)findViewById (R.id.train_button_progress));
        progressBar = findViewById (R.id.train_progress_bar);
        progressSpace = findViewById (R.id.train_progress_space);
        
        // All eight buttons share onClick, which dispatches on view ID. Only btnKnow also gets a
        // long-click handler.
        for (View v : new View[] {btnTips, btnDetails, btnNotes, btnListen, btnDontKnow, btnReveal, btnHint, btnKnow}) {
            v.setOnClickListener (this);
        }
        
        btnKnow.setOnLongClickListener (this);
        
        this.method = intent.getInt (EXTRA_METHOD, 0);
        btnTips.setVisibility (this.method == 0 ? View.VISIBLE : View.GONE);
        this.silent = intent.getBoolean (EXTRA_SILENT, false);
        cardIDs = intent.getIntArray (EXTRA_CARD_IDS);
        
        // Build a list of the pages in the training. This is done here so that we can reshuffle
        // them later to get a new round.
        if (pages.size () == 0) {
            // A fresh session gets one page per card ID, shuffled. Each page starts with no
            // layout, so instantiateItem chooses its mode and builds its layout when the pager
            // first asks for it.
            for (int id : cardIDs) {
                pages.add (new TCTrainingPage (id));
            }
            
            Collections.shuffle (pages);
        }

        trainingPager.setAdapter (new TrainingPagerAdapter ());
        // With a limit of 1, only the current page and one neighbour on each side are kept built.
        // destroyItem drops layouts outside that window, and instantiateItem rebuilds them on
        // return.
        trainingPager.setOffscreenPageLimit (1);
        
        // Load the saved page once the pager has had time to lay out.
        final int savedPage = page;

        // The saved index is copied into a final local so the Runnable can capture it. The 500 ms
        // delay lets the pager instantiate pages first; otherwise loadedCard would find no layout
        // and only log a warning.
        trainingPager.postDelayed (new Runnable () {
            @Override
            public void run () {
                loadedCard (savedPage);
            }
        }, 500);
        
        // Warn about zero volume.
        if (!silent) {
            // The warning appears only in non-silent sessions, because those rely on auto-played
            // audio. It checks the music stream, which is the stream the volume check reads.
            AudioManager audioManager = (AudioManager)getSystemService (Context.AUDIO_SERVICE);
            
            if (audioManager != null && audioManager.getStreamVolume (AudioManager.STREAM_MUSIC) == 0) {
                TCPlatformDialogs.alert (this, R.string.alert_volume_zero).show ();
            }
        }
    }

@Override
protected void onSaveInstanceState (Bundle bundle) {
    super.onSaveInstanceState (bundle);

    // The page list is stored as parcelables so outcomes and modes survive a restart, and the
    // current index lets onCreate reload that card.
    bundle.putParcelableArrayList (STATE_PAGES, pages);
    bundle.putInt (STATE_SAVED_PAGE, trainingPager.getCurrentItem ());
}

@Override
public void onStart () {
    super.onStart ();
}

// ---------------------------------------------------------------------------------------------------------------------------------
// ViewPager.OnPageChangeListener
// ---------------------------------------------------------------------------------------------------------------------------------

@Override
public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
}

@Override
public void onPageScrollStateChanged (int state) {
    // Pages queued by nextCard are invalidated only when scrolling stops. The queue is then
    // cleared so each page is invalidated once per advance.
    if (state == ViewPager.SCROLL_STATE_IDLE) {
        for (TCTrainingPage page : pagesToInvalidate) {
            page.invalidateIn (trainingPager);
        }
        
        pagesToInvalidate.clear ();
    }
}

@Override
public void onPageSelected (int selectedPage) {
    loadedCard (selectedPage);
}

/**
 * Returns LinearLayout params carrying the given weight, so the progress bar and its spacer can
 * split the row proportionally. The view must already have layout params, because their width and
 * height are copied when the type differs.
 */
private LinearLayout.LayoutParams linearLayoutParamsForViewWithWeight (View view, float weight) {
    ViewGroup.LayoutParams  params = view.getLayoutParams ();
    
    if (!(params instanceof LinearLayout.LayoutParams)) {
        params = new LinearLayout.LayoutParams (params.width, params.height, weight);
    } else {
        ((LinearLayout.LayoutParams)params).weight = weight;
    }
    
    return (LinearLayout.LayoutParams)params;
}

/**
 * Refreshes the index label, progress bar, title bar and buttons for the page at index, then tells
 * its layout it is shown. Called on page selection, after a new round, and once after the initial
 * delay. Its effect depends on the page's outcome.
 */
private void loadedCard (int index) {
    TCTrainingPage                  page = getPage (index);
    TCAbstractCardTrainingLayout    layout = (page == null ? null : page.trainingLayout);
    
    // The layout is null when the index is past the list or when the adapter has not built that
    // page yet.
    if (layout == null) {
        Log.w (LOG_TAG, "[[ WARNING: null TRAINING LAYOUT ON PAGE " + index + " (" + page + ") ]]");
        return;
    }
    
    TCUser              user = TCUser.getShared (this);
    int                 condition = user.getLearningCondition ();
    TCCard              card;
    int                 mode;
    
    // The label is 1-based: index 0 of 12 pages reads as card 1 of 12 through the card_index
    // format.
    trainingCardIndexLabel.setText (getString (R.string.card_index, (index + 1), pages.size ()));
    
    mode = layout.getTrainingMode ();
    card = layout.getCard ();

    // Progress across all modes sets the bar and spacer weights. For a value of 0.25 the bar gets
    // weight 0.25 and the spacer 0.75, so the bar fills a quarter of the row.
    float progressZeroToOne = (card == null ? 0 : TCCardTrainingUtils.progressTowardsPassesInAllModes (card, condition));

    progressBar.setLayoutParams (linearLayoutParamsForViewWithWeight (progressBar, progressZeroToOne));
    progressSpace.setLayoutParams (linearLayoutParamsForViewWithWeight (progressSpace, 1 - progressZeroToOne));
    
    if (card == null) {
        btnProgress.setCompoundDrawablesWithIntrinsicBounds (0, 0, 0, 0);
    } else {
        int unpassedModes = TCCardTrainingUtils.modesUnpassedByCard (card, condition).length;
        
        // The count text appears only when more than one mode remains. With exactly one left, or
        // none, the label is empty.
        if (unpassedModes > 1) {
            btnProgress.setText (TCL10NUtils.trainingModesStringShortExcludingNumber (this, unpassedModes));
        } else {
            btnProgress.setText ("");
        }

        // Two to six unpassed modes pick the matching remaining-count icon. Any other count (0, 1,
        // or more than 6) shows a star when the card has zero sleeping days, or a clock otherwise.
        btnProgress.setCompoundDrawablesWithIntrinsicBounds (0, (
            unpassedModes == 2 ? R.drawable.progress_remaining_2 :
                unpassedModes == 3 ? R.drawable.progress_remaining_3 :
                unpassedModes == 4 ? R.drawable.progress_remaining_4 :
                unpassedModes == 5 ? R.drawable.progress_remaining_5 :
                unpassedModes == 6 ? R.drawable.progress_remaining_6 :
                    (card.getSleepingDays () == 0 ? R.drawable.progress_star :
                        R.drawable.progress_clock)
        ), 0, 0);
    }

    // Pages without a card, such as message layouts, get blank titles and all training buttons
    // disabled. The method returns before timeLoaded is updated.
    if (card == null) {
        mainTitle.setText ("");
        subTitle.setText ("");
        mainTitleMore.setText ("");
        updateNotesButton (false);
        updateTrainingButtons (layout, false);
        return;
    }

    // Reset for every card shown, so trainedCard's 500 ms guard and usage timing count from this
    // moment.
    timeLoaded = (new Date ()).getTime ();
    
    // Element 0 is the mode name and element 1 its hint. showTrainingTips reads element 2 from the
    // same call as the mode overview.
    String [] labels = TCL10NUtils.getNameAndHintsForMode (this, mode, method, true);
    
    mainTitle.setText (labels[0]);
    subTitle.setText (labels[1]);
    
    // The third title line reflects the page's recorded outcome. The default branch covers
    // OUTCOME_UNSEEN and any unlisted value, and shows how many more right answers the current
    // mode needs.
    switch (page.outcome) {
        case OUTCOME_UNTRAINABLE:
            mainTitleMore.setTextColor (Color.GRAY);
            mainTitleMore.setText (R.string.card_untrainable);
            break;
            
        case OUTCOME_DIDNT_KNOW:
            mainTitleMore.setTextColor (Color.RED);
            mainTitleMore.setText (R.string.card_didnt_know);
            break;
            
        case OUTCOME_KNEW:
            mainTitleMore.setTextColor (Color.GREEN);
            mainTitleMore.setText (R.string.card_knew);
            break;
            
        case OUTCOME_KNEW_LEARNED:
            mainTitleMore.setTextColor (Color.GREEN);
            mainTitleMore.setText (R.string.card_learned);
            break;
            
        case OUTCOME_KNEW_SLEPT:
            mainTitleMore.setTextColor (Color.YELLOW);
            int days = card.getSleepingDays ();
            // Fewer than one sleeping day shows the waking-on-update text; otherwise the localised
            // day count is shown.
            mainTitleMore.setText (days < 1 ? getString (R.string.waking_on_update) :
                getString (R.string.sleeping_for_format, TCL10NUtils.daysString (this, days)));
            break;
            
        default:
            int right = TCCardTrainingUtils.requiredMoreRightForPassInMode (card, mode, condition);

            mainTitleMore.setTextColor (Color.LTGRAY);
            mainTitleMore.setText (getString (R.string.train_title_sub, right));
            
            // Auto-play audio for unseen cards when the layout asks for it.
            if (layout.audioRequiredOnPresentation () && !silent) {
                listen (card);
            }
            
            break;
    }
    
    updateNotesButton (card.hasNotes ());
    
    // New-mode tips are considered only for method 0, the same method that shows the tips button.
    if (method == 0) {
        checkForUnseenTip (layout);
    }

    // Answer, hint, details and notes buttons are enabled only while the page is unseen. An
    // answered card can be viewed but not answered again.
    updateTrainingButtons (layout, page.outcome == OUTCOME_UNSEEN);

    layout.shown ();
}

/**
 * Shows the tips dialog the first time a valid mode is seen, and records the mode as used first,
 * so the dialog appears once per mode for this user.
 */
private void checkForUnseenTip (TCAbstractCardTrainingLayout layout) {
    if (isFinishing ()) {
        return;
    }
    
    // Wait until the interface is fully up.
    if (btnListen == null || btnListen.getWidth () == 0) {
        return;
    }
    
    int mode = layout.getTrainingMode ();

    if (!TCCardTrainingUtils.isModeValid (mode)) {
        return;
    }
    
    TCUser  user = TCUser.getShared (this);
    
    if (!user.getModeUsed (mode)) {
        user.addUsedMode (mode, true);
        showTrainingTips (getString (R.string.new_mode, TCL10NUtils.getNameAndHintsForMode (this, mode, method, false)[0]));
    }
}

/**
 * Moves the pager to page and returns true. An index past the end, for example 5 when there are 5
 * pages, starts nextRound and returns false, so callers know no page was left behind.
 */
private boolean gotoPage (int page) {
    if (page + 1 > pages.size ()) {
        nextRound ();
        return false;
    } else {
        trainingPager.setCurrentItem (page, true);
        return true;
    }
}

/**
 * Walks the list in place. Each page is either removed or kept with its layout, mode and outcome
 * cleared, so the next round picks a fresh mode per card. Afterwards i equals the number of kept
 * pages.
 */
private void nextRound () {
    // Drop the finished pages and reset the rest for a new round.
    int i = 0;
    while (i < pages.size ()) {
        TCTrainingPage  page = pages.get (i);
        
        if (page.outcome == OUTCOME_KNEW_LEARNED || page.outcome == OUTCOME_KNEW_SLEPT || page.outcome == OUTCOME_UNTRAINABLE) {
            pages.remove (i);
            
            // Note that we don't increment 'i' here, as we've just shifted everything back by one!
        } else {
            page.trainingLayout = null; // Discard the mode, the outcome and the reference to the training layout - for a new round.
            page.trainingMode = -1;
            page.outcome = OUTCOME_UNSEEN;
            
            i++;
        }
    }
    
    // No pages left means every card ended learned, sleeping or untrainable. An alert is shown and
    // the activity finishes when it is dismissed, unless the activity is already finishing.
    if (i == 0) {
        if (!isFinishing ()) {
            TCPlatformDialogs.alert (this, R.string.trained_all_cards, new TCPlatformDialogs.OnDismissListener () {
                @Override
                public void onDismiss () {
                    finish ();
                }
            }).show ();
        }
    } else {
        // Confirm, if desired.
        if (TCUser.getShared (this).getConfirmNewRound ()) {
            TCPlatformDialogs.confirm (this, R.string.trained_all_cards_once, new TCPlatformDialogs.OnYesNoListener () {
                @Override
                public void onYes () {
                    newRound ();
                }

                @Override
                public void onNo () {
                    finish ();
                }
            }).show ();
        } else {
            newRound ();
        }
    }
}

/**
 * Reshuffles the surviving pages and restarts the pager at position 0. Because nextRound cleared
 * every layout, getItemPosition reports POSITION_NONE for old views and the adapter rebuilds them
 * for the new order.
 */
private void newRound () {
    // Check that we have pages to shuffle.
    if (pages.size () == 0) {
        return;
    }

    // Remember the last page, so that it doesn't come up first again right after it was shown.
    TCTrainingPage  doNotReplaceLastOnIPad = pages.get (pages.size () - 1);

    // Stop the UI from doing anything funny while the shuffle's going on.
    PagerAdapter    pagerAdapter = trainingPager.getAdapter ();
    
    // startUpdate and finishUpdate bracket the reorder as one adapter update. The adapter is then
    // notified and set again, so the pager rebuilds from the new order.
    pagerAdapter.startUpdate (trainingPager);

    // Shuffle.
    Collections.shuffle (pages);

    // Move that page to the end if it landed first.
    if (pages.get (0) == doNotReplaceLastOnIPad) {
        pages.remove (doNotReplaceLastOnIPad);
        pages.add (doNotReplaceLastOnIPad);
    }

    // Let the pager update again.
    pagerAdapter.finishUpdate (trainingPager);
    pagerAdapter.notifyDataSetChanged ();
    trainingPager.setCurrentItem (0);
    trainingPager.setAdapter (pagerAdapter);
    
    // Load the card.
    loadedCard (0);
}

/**
 * Shows the small status icon at the left of the notes button when the card has notes, and clears
 * it otherwise.
 */
private void updateNotesButton (boolean hasNotes) {
    if (btnNotes == null) {
        return;
    }
    
    btnNotes.setCompoundDrawablesWithIntrinsicBounds (hasNotes ? getResources ().getDrawable (R.drawable.mini_status) : null, null, null, null);
}

/**
 * fadeSetEnabled is used for each button here. Hint also needs the layout to have hints, and
 * reveal needs the layout not yet revealed. Method 1 hides know, don't-know and reveal altogether.
 */
private void updateTrainingButtons (TCAbstractCardTrainingLayout layout, boolean allowKnownButtons) {
    TCView.fadeSetEnabled (btnHint, allowKnownButtons && layout.hasHints ());
    TCView.fadeSetEnabled (btnDetails, allowKnownButtons);
    TCView.fadeSetEnabled (btnNotes, allowKnownButtons);
    
    if (this.method != 1) {
        TCView.fadeSetEnabled (btnDontKnow, allowKnownButtons);
        TCView.fadeSetEnabled (btnKnow, allowKnownButtons);
        TCView.fadeSetEnabled (btnReveal, allowKnownButtons && !layout.isRevealed ());
    } else {
        btnDontKnow.setVisibility (View.GONE);
        btnKnow.setVisibility (View.GONE);
        btnReveal.setVisibility (View.GONE);
    }
}

/**
 * Picks the layout class in order. Multiple choice is used for method 1, dictation for modes 4 and
 * 5, and the regular card layout for everything else and for every revealed build. It then
 * attaches this activity as listener and loads the card with the given state.
 */
private TCAbstractCardTrainingLayout newTrainingLayout (TCCard card, int mode, Bundle state, boolean reveal) {
    TCUser                          user = TCUser.getShared (this);
    int                             chineseForm = user.getChineseForm ();
    TCAbstractCardTrainingLayout    trainingLayout;
    
    if (!reveal && this.method == 1) {
        trainingLayout = new TCMultipleChoiceTrainingLayout (this, chineseForm);
    } else if (!reveal && (mode == 4 || mode == 5)) {
        trainingLayout = new TCDictationCardTrainingLayout (this, chineseForm);
    } else {
        trainingLayout = new TCRegularCardTrainingLayout (this, chineseForm, reveal);
    }
    
    boolean shouldAutoPlayAudio = !silent;
    
    trainingLayout.setListener (this);
    trainingLayout.setCard (card, mode, shouldAutoPlayAudio, state);
    
    // A revealed build calls setCard a second time with the layout's own revealed-state bundle, so
    // the card opens already showing its answer.
    if (reveal) {
        trainingLayout.setCard (card, mode, shouldAutoPlayAudio, trainingLayout.getBundleWithRevealedState ());
    }
    
    return trainingLayout;
}

/**
 * Records one answer. yesNo above zero counts as right and is passed to addToCardRight; zero or
 * below counts as wrong, and its negation goes to addToCardWrong. The card is then saved and the
 * page outcome set, and after nextCardIn ms the next page or the flexible sleep screen follows.
 */
private void trainedCard (final TCAbstractCardTrainingLayout layout, int yesNo, int nextCardIn) {
    // Prevent this happening too soon after the card loads.
    Date        currentTime = new Date ();
    long        now = currentTime.getTime ();
          
    // Answers within 500 ms of the card loading are ignored, which stops a tap meant for the
    // previous card from counting against this one.
    if (now - timeLoaded < 500) {
       Log.i (">>>", "TOO SOON: " + (now - timeLoaded));
       return;
    }
    
    // Buttons are disabled before anything else, so a second tap during the delay cannot record
    // the same card twice.
    updateTrainingButtons (layout, false);
    
    TCCard      card = layout.getCard ();
    TCUser      user = TCUser.getShared (this);
    int         mode = layout.getTrainingMode ();
    int         condition = user.getLearningCondition ();
    
    card.setLastTestedDate (currentTime);
    
    boolean isTypingMode = (this.method == 0 && (mode == 4 || mode == 5));
    
    // Usage time is recorded in tenths of a second and capped. A 2.3 s answer records 23, and
    // anything over 10 s records 100 outside typing modes. In typing mode the cap is 200 per
    // simplified character, so 400 for two characters.
    card.addUsage (isTypingMode, (int)Math.min ((now - timeLoaded) / 100, (isTypingMode ? card.getChineseSimplified ().length () * 200 : 100)));
    
    int outcome = OUTCOME_UNSEEN;
    String message = null;
    boolean have10Cards = false;
    boolean haveLearned = false;
    boolean flexibleLearning = user.getUseFlexibleTraining ();
    
    if (yesNo > 0) {
        TCCardTrainingUtils.addToCardRight (card, mode, yesNo, condition);
        
        byte status = card.getStatus ();
        
        // The code treats status 6 or 16 as the card going to sleep: it reads the sleeping days
        // for the toast and later marks the page KNEW_SLEPT. Status 18 leads to KNEW_LEARNED. With
        // flexible training on, no toast is shown, because TCSleepActivity opens instead.
        if (status == 6 || status == 16) {
            if (!flexibleLearning) {
                int sleepingDays = card.getSleepingDays ();
                
                if (sleepingDays == 1) {
                    message = getString (R.string.trained_will_sleep_1day);
                } else {
                    message = getString (R.string.trained_will_sleep_days, TCL10NUtils.daysString (this, sleepingDays));
                }
            }
            
            have10Cards = true;
        } else if (status == 18) {
            if (!flexibleLearning) {
                message = getString (R.string.trained_learned);
            }
            
            haveLearned = true;
        } else {
            // For other statuses, the passed-mode toast appears once no more right answers are
            // required in this mode.
            boolean deservesOne = (TCCardTrainingUtils.requiredMoreRightForPassInMode (card, mode, condition) < 1);

            if (deservesOne) {
                String moduleName = TCL10NUtils.getNameAndHintsForMode (this, mode, method, true)[0];

                message = getString (R.string.trained_mode, moduleName);
            }
        }
    } else {
        TCCardTrainingUtils.addToCardWrong (card, mode, -yesNo);
    }

    // At most one toast is shown, in priority order. A progress message replaces any earlier one.
    // Otherwise the swipe tip is asked for, and only if that returns false the long-tap tip, which
    // requires a single right answer in method 0.
    if (message != null) {
        if (trainingProgressToast != null) {
            trainingProgressToast.cancel ();
        }

        trainingProgressToast = TCPlatformDialogs.customToast (this, Html.fromHtml (message), R.layout.train_toast_layout, R.id.toastText);
        trainingProgressToast.setGravity (Gravity.TOP, 0, 0);
        trainingProgressToast.show ();
    } else if (TCUser.getShared (this).oneTimeTip (TIP_SWIPE_BETWEEN_CARDS)) {
        Toast   toast = Toast.makeText (this, getString (R.string.toast_swipe_cards), Toast.LENGTH_LONG);
        
        toast.setGravity (Gravity.CENTER, 0, 0);
        toast.show ();
    } else if (yesNo == 1 && this.method == 0 && TCUser.getShared (this).oneTimeTip (TIP_LONG_TAP_KNOW)) {
        Toast   toast = Toast.makeText (this, getString (R.string.toast_long_tap_know), Toast.LENGTH_LONG);
        
        toast.setGravity (Gravity.CENTER, 0, 0);
        toast.show ();
    }

    // The card is written back to the store before the page outcome is set, so it has its new
    // counts and last-tested date.
    TCCardStore.getShared (this).updateCard (this, card, true);

	final TCTrainingPage page = getPage (card);
    
    if (page != null) {
        // Learned wins over sleeping, which wins over a plain right or wrong result.
        outcome = (haveLearned ? OUTCOME_KNEW_LEARNED : (have10Cards ? OUTCOME_KNEW_SLEPT : (yesNo > 0 ? OUTCOME_KNEW : OUTCOME_DIDNT_KNOW)));
        
        page.outcome = outcome;
    } else {
        Log.w (LOG_TAG, "[[ PAGE FOR CARD NO LONGER EXISTS!! ]]");
    }
    
    // The pager stays disabled until nextCard runs, either directly after the delay or from
    // onActivityResult after the flexible sleep screen.
    trainingPager.setEnabled (false);

    final boolean presentFlexibleTraining = flexibleLearning && (have10Cards || haveLearned);
    
    layout.postDelayed (new Runnable () {
       @Override
       public void run () {
            if (presentFlexibleTraining) {
               startFlexibleTrainingActivity (page);
            } else {
               nextCard (page);
            }
		}
	}, nextCardIn);
}

/**
 * Re-enables the pager and moves one page on. The page just left is queued for invalidation only
 * when the move happened; after a new round it is not queued.
 */
private void nextCard (TCTrainingPage lastPage) {
    trainingPager.setEnabled (true);
    if (gotoPage (trainingPager.getCurrentItem () + 1) && lastPage != null) {
        pagesToInvalidate.add (lastPage);
    }
}

/**
 * Opens the notes screen for the current card's word ID. onActivityResult reloads the card
 * afterwards so the notes icon stays correct.
 */
private void editNotes () {
    TCTrainingPage                  currentPage = getCurrentPage ();
    final TCAbstractCardTrainingLayout    baseLayout = (currentPage == null ? null : currentPage.trainingLayout);
    
    if (baseLayout != null) {
        startActivityForResult (new Intent (this, TCNotesActivity.class).putExtra ("wordID", baseLayout.getCard ().getWordID ()), IntentRequests.REQUEST_FOR_NOTES);
    }
}

/**
 * The view and text arrays are parallel. Their first entry pairs a null view with the mode
 * overview, and each later entry explains one button. Without a training layout, general help text
 * is shown instead.
 */
private void showTrainingTips (String alternateTitle) {
    TCTrainingPage                  currentPage = getCurrentPage ();
    TCAbstractCardTrainingLayout    trainingLayout = (currentPage == null ? null : currentPage.trainingLayout);
    String                          title;
    String                          overview;
    
    if (trainingLayout != null) {
        String []   titleInfo = TCL10NUtils.getNameAndHintsForMode (this, trainingLayout.getTrainingMode (), method, false);
        
        title = titleInfo[0];
        overview = titleInfo[2];
    } else {
        title = getString (R.string.training_help);
        overview = getString (R.string.not_currently_training);
    }
    
    TCPlatformDialogs.viewTips (this, alternateTitle == null ? title : alternateTitle,
    new View[] {null, btnListen, btnDontKnow, btnReveal, btnHint, btnKnow},
    new CharSequence[] {overview, getText (R.string.btnListen_tip), getText (R.string.btnDontKnow_tip), getText (R.string.btnReveal_tip), getText (R.string.btnHint_tip), getText (R.string.btnKnow_tip)},
    R.layout.view_tip_layout, R.id.tipImage, R.id.tipText).show ();
}

/**
 * Opens details for the current card. onActivityResult may mark the page untrainable afterwards or
 * pass the details result on.
 */
private void showCardDetails () {
    TCTrainingPage                  currentPage = getCurrentPage ();
    TCAbstractCardTrainingLayout    trainingLayout = (currentPage == null ? null : currentPage.trainingLayout);
    
    if (trainingLayout == null) {
        return;
    }
    
    ContentDetailPagerActivity.startDetailsActivity (this, trainingLayout.getCard ().getWordID (), null, IntentRequests.REQUEST_FOR_DETAIL);
}

/**
 * Opens TCSleepActivity for the card on the current page, with its word ID and primary Chinese
 * form. The result is handled as REQUEST_FOR_FLEXIBLE_SLEEP, which advances with nextCard.
 */
private void startFlexibleTrainingActivity (final TCTrainingPage lastPage) {
    TCTrainingPage                  currentPage = getCurrentPage ();
    TCAbstractCardTrainingLayout    layout = (currentPage == null ? null : currentPage.trainingLayout);
    
    if (layout == null) {
        return;
    }
    
    TCUser      user = TCUser.getShared (this);
    TCCard      card = layout.getCard ();
    int         chineseForm = user.getChineseForm ();
    Intent      flexibleLearningIntent = new Intent (this, TCSleepActivity.class);
    
    flexibleLearningIntent.putExtra ("card-id", card.getWordID ());
    flexibleLearningIntent.putExtra ("chinese-form", TCCard.getPrimaryChineseType (chineseForm));
    
    startActivityForResult (flexibleLearningIntent, IntentRequests.REQUEST_FOR_FLEXIBLE_SLEEP);
}

/**
 * Replaces the current page's layout with a revealed copy and animates the swap. accepted skips
 * the dictation warning, which is why the dialog's yes calls reveal(true).
 */
private void reveal (boolean accepted) {
    TCTrainingPage                  currentPage = getCurrentPage ();
    TCAbstractCardTrainingLayout    oldLayout = (currentPage == null ? null : currentPage.trainingLayout);
    
    if (oldLayout == null) {
        return;
    }
    
    // Warn the user before revealing a dictation card where only the first of several characters was entered.
    if (!accepted && oldLayout instanceof TCDictationCardTrainingLayout) {
        TCDictationCardTrainingLayout   dictationLayout = (TCDictationCardTrainingLayout)oldLayout;
        
        if (dictationLayout.onlyHasSubmissionForFirstOfMultipleCharacters ()) {
            TCPlatformDialogs.confirm (this, getString (R.string.app_name), getString (R.string.dictation_single_entry_warning, dictationLayout.getNumberOfChineses ()),new TCPlatformDialogs.OnYesNoListener () {

                @Override
                public void onYes () {
                    reveal (true);
                }

                @Override
                public void onNo () {
                }
            }).show ();
            
            return;
        }
    }
    
    TCCard              card = oldLayout.getCard ();
    // Built with reveal false but seeded from the old layout's revealed-state bundle, so the same
    // layout kind (multiple choice, dictation or regular) returns with its answer shown.
    final TCAbstractCardTrainingLayout    newLayout = newTrainingLayout (card, oldLayout.getTrainingMode (), oldLayout.getBundleWithRevealedState (), false);
    
    newLayout.setVisibility (View.INVISIBLE);
    
    // The page now points at the new layout, so later button handlers and trainedCard act on the
    // revealed view rather than the one being animated away.
    currentPage.trainingLayout = newLayout;
    
    // Update the audio for the reveal version.
    if (!silent) {
        listen (card);
    }
    
    ViewGroup   parent = (ViewGroup)oldLayout.getParent ();
    
    // The new layout joins the same page frame while invisible. TC3DViewSwapper animates from the
    // old layout to the new one.
    parent.addView (newLayout);
    
    (new TC3DViewSwapper (oldLayout, newLayout, parent, true)).start ();
    
    updateTrainingButtons (newLayout, true);
    
    // shown is delayed by 250 ms so the new layout is notified after the swap has begun.
    newLayout.postDelayed (new Runnable () {
        @Override
        public void run () {
            newLayout.shown ();
        }
    }, 250);
}

/**
 * Returns false for a null card; otherwise it returns the result of playAudioForContent for the
 * card's word ID. The listen button is briefly disabled so repeated taps do not start several
 * plays.
 */
private boolean listen (TCCard card) {
    if (card == null) {
        return false;
    }
    
    TCView.disableTemporarily (btnListen, true);
    
    return TCContentBridge.playAudioForContent (this, card.getWordID (), true);
}

/**
 * A layout that finishes laying out late enables the answer buttons again, because the initial
 * update may have run before it was ready.
 */
@Override
public boolean onTrainingLayoutFinishedDelayedLayout (TCAbstractCardTrainingLayout layout, TCCard card) {
    updateTrainingButtons (layout, true);

    return true;
}

/**
 * Submissions from layouts use delays of 1000 ms for right and 4000 ms for wrong. With the faster
 * multichoice setting these become 333 and 1333 ms, through integer division by 3.
 */
@Override
public boolean onTrainingLayoutSubmitted (TCAbstractCardTrainingLayout layout, boolean success) {
    TCUser  user = TCUser.getShared (this);
    
    trainedCard (layout, success ? 1 : -1, (success ? 1000 : 4000) / (user.getFasterMultichoice () ? 3 : 1));

    return true;
}

/**
 * A long press on an enabled know button passes the number of right answers the mode still needs,
 * at least 1, as yesNo. With 3 still required, trainedCard gets 3 and advances without delay.
 */
@Override
public boolean onLongClick (View view) {
    if (!view.isEnabled ()) {
        return false;
    }

    TCTrainingPage                  page = getCurrentPage ();
    TCAbstractCardTrainingLayout    trainingLayout = (page == null ? null : page.trainingLayout);
    
    if (trainingLayout == null) {
        return false;
    }
    
    if (view.getId () == R.id.btnKnow) {
        TCUser  user = TCUser.getShared (this);
        TCCard  card = trainingLayout.getCard ();
        int     mode = trainingLayout.getTrainingMode ();
        int     condition = user.getLearningCondition ();
        int     passes = TCCardTrainingUtils.requiredMoreRightForPassInMode (card, mode, condition);

        trainedCard (trainingLayout, Math.max (1, passes), 0);
        return true;
    }
    
    return false;
}

/**
 * Disabled buttons and pages without a layout are ignored. Each ID maps to one action, and hint
 * re-runs the button update so hint can turn off when none remain.
 */
@Override
public void onClick (View view) {
    if (!view.isEnabled ()) {
        return;
    }

    TCTrainingPage                  page = getCurrentPage ();
    TCAbstractCardTrainingLayout    trainingLayout = (page == null ? null : page.trainingLayout);
    
    if (trainingLayout == null) {
        return;
    }
    
    int id = view.getId ();

    if (id == R.id.btnTips) {
        showTrainingTips (null);
    } else if (id == R.id.btnHint) {
        trainingLayout.hint ();
        updateTrainingButtons (trainingLayout, true);
    } else if (id == R.id.btnReveal) {
        reveal (false);
    } else if (id == R.id.btnListen) {
        listen (trainingLayout.getCard ());
    } else if (id == R.id.btnDontKnow) {
        trainedCard (trainingLayout, -1, 0);
    } else if (id == R.id.btnKnow) {
        trainedCard (trainingLayout, 1, 0);
    } else if (id == R.id.btnDetails) {
        showCardDetails ();
    } else if (id == R.id.btnNotes) {
        editNotes ();
    }
}

/**
 * Returns null when the pager position is past the end of the list, which can happen while the
 * list shrinks between rounds.
 */
private TCTrainingPage getCurrentPage () {
    return (getPage (trainingPager.getCurrentItem ()));
}

private TCTrainingPage getPage (int page) {
    if (page + 1 > pages.size ()) {
        return null;
    }
    
    return (pages.get (page));
}

/**
 * Linear search by word ID that returns the first matching page, or null when the card's page has
 * gone.
 */
private TCTrainingPage getPage (TCCard card) {
    int cardID = card.getWordID ();
    
    for (TCTrainingPage page : pages) {
        if (page.cardID == cardID) {
            return page;
        }
    }
    
    return null;
}

/**
 * Reads the activity's pages list directly. Each pager item is a padded FrameLayout whose first
 * child is that page's training layout.
 */
private class TrainingPagerAdapter extends PagerAdapter {
    
/**
 * Locates a view by finding the page whose layout is the frame's first child. A frame with no
 * child, or whose layout no page holds after nextRound clears them, gives POSITION_NONE, so the
 * pager drops and recreates it.
 */
@Override
public int getItemPosition (Object object) {
    ViewGroup                       container = (ViewGroup)object;
    TCAbstractCardTrainingLayout    layout = (TCAbstractCardTrainingLayout)container.getChildAt (0);
    int                             position = 0;

    if (layout == null) {
        return POSITION_NONE;
    }

    for (TCTrainingPage page : pages) {
        if (page.trainingLayout == layout) {
            return position;
        }

        position += 1;
    }

    return POSITION_NONE;
}

@Override
public int getCount () {
    return pages.size ();
}

/**
 * Builds the frame for a position and creates the training layout only when the page has none. The
 * frame is added at index 0 of the pager and returned as the key that isViewFromObject matches.
 */
@Override
public Object instantiateItem (View collection, int page) {
    TCTrainingPage page0 = getPage (page);
    
    if (page0 == null) {
        Log.e (LOG_TAG, "<< ERROR: null PAGE AT POSITION " + page + "! >>");
        return null;
    }

    FrameLayout     layout = new FrameLayout (TCTrainActivity.this);
    
    layout.setLayoutParams (new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    layout.setPadding (pagePadding, pagePadding, pagePadding, pagePadding);

    if (page0.trainingLayout == null) {
        TCCard                          card = TCCardStore.getShared (TCTrainActivity.this).getContentWithID (page0.cardID);
        TCAbstractCardTrainingLayout    trainingLayout;
        
        if (card != null) {
            // The mode is chosen once per round: -1 means none chosen yet. A restored or revisited
            // page keeps its mode.
            if (page0.trainingMode == -1) {
                TCUser  user = TCUser.getShared (TCTrainActivity.this);
                
                page0.trainingMode = TCCardTrainingUtils.nextActiveTrainingMode (card, user.getStartTrainingMode (), user.getLearningCondition ());
            }
            
            // Still -1 after choosing means the card has no active mode. The page shows an error
            // message layout, and the store is pushed to resync such cards.
            if (page0.trainingMode == -1) {
                TCCardStore.getShared (TCTrainActivity.this).logGroupTrace (TCTrainActivity.this, "UNTRAINABLE " + page0.cardID + " " + card.getJSONSummary ());

                // Mark all untrainable cards as modified so that they get synchronised again.
                if (!card.getModifiedSinceSynch ()) {
                    markUntrainableCardsAsModified ();
                }

                trainingLayout = new TCMessageTrainingLayout (TCTrainActivity.this, getString (R.string.card_problem_update), Color.RED, R.drawable.card_error);
            } else {
                // Answered pages are rebuilt revealed, so scrolling back to one shows its answer
                // rather than a fresh question.
                trainingLayout = newTrainingLayout (card, page0.trainingMode, null, page0.outcome != OUTCOME_UNSEEN);
            }
        } else {
            // A card ID not found in the store gets an error message layout instead of a training
            // layout.
            trainingLayout = new TCMessageTrainingLayout (TCTrainActivity.this, getString (R.string.card_error, "2"), Color.RED, R.drawable.card_error);
        }
        
        layout.addView (trainingLayout, 0);
        page0.trainingLayout = trainingLayout;
    }
    
    ((ViewPager)collection).addView (layout, 0);

    return layout;
}

/**
 * Clears the page's layout so instantiateItem builds a new one. The bounds check allows for
 * positions already removed from the list by nextRound.
 */
@Override
public void destroyItem (ViewGroup collection, int position, Object view) {
    if (position + 1 <= pages.size ()) {
        pages.get (position).trainingLayout = null; // The layout is created again when the page is instantiated.
    }
    
    ((ViewPager)collection).removeView ((View)view);
}

/**
 * Each pager item's key object is its own frame view, so the match is by identity.
 */
@Override
public boolean isViewFromObject (View view, Object object) {
    return view != null && view == object;
}
}

/**
 * Saves every card with status 0 or 1 that has no active training mode, so it is marked modified.
 * Store broadcasts are suppressed during the loop and turned back on at the end.
 */
private void markUntrainableCardsAsModified () {
    TCCardStore store = TCCardStore.getShared (this);
    TCUser user = TCUser.getShared (this);
    List<TCCard> uncertainCards = store.getAllCardsWithEitherStatus (0, 1);

    store.setBroadcastsSuppressed (true);
    
    for (TCCard card : uncertainCards) {
        if (TCCardTrainingUtils.nextActiveTrainingMode (card, user.getStartTrainingMode (), user.getLearningCondition ()) == -1) {
            Log.w (LOG_TAG, "[[ MARKING UNTRAINABLE CARD: " + card.getWordID () + " ]]");
            store.updateCard (this, card, true);
        }
    }

    store.setBroadcastsSuppressed (false);
}

/**
 * The flexible sleep screen always advances, whatever its result code. Other results reload the
 * current card from the store into its layout, then act on details and notes.
 */
@Override
protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
    TCTrainingPage                  page = getCurrentPage ();
    
    if (requestCode == IntentRequests.REQUEST_FOR_FLEXIBLE_SLEEP) {
        nextCard (page);
        return;
    }

    TCAbstractCardTrainingLayout    baseLayout = (page == null ? null : page.trainingLayout);
    
    if (baseLayout != null) {
        TCCard  oldData = baseLayout.getCard ();
        TCCard  newData = (oldData == null ? null : TCCardStore.getShared (this).getContentWithID (oldData.getWordID ()));
        
        if (newData != null) {
            baseLayout.updateCard (newData);
        }
        
        // An unseen card that became untrainable while in details is marked untrainable, redrawn
        // and skipped.
        if (requestCode == IntentRequests.REQUEST_FOR_DETAIL && page.outcome == OUTCOME_UNSEEN && !TCCardTrainingUtils.isCardTrainable (newData)) {
            page.outcome = OUTCOME_UNTRAINABLE;
            page.invalidateIn (trainingPager);
            gotoPage (trainingPager.getCurrentItem () + 1);
            
            return;
        } else {
            updateNotesButton (newData == null ? false : newData.hasNotes ());
        }
    }
    
    if (resultCode != RESULT_OK) {
        return;
    }
    
    // An OK result from details is passed to this activity's caller, and training ends.
    if (requestCode == IntentRequests.REQUEST_FOR_DETAIL) {
        setResult (resultCode, data);
        finish ();
    }
}

/**
 * A press between 160 ms and 2500 ms after the previous one exits. A press at 1000 ms after the
 * first exits; one at 100 ms only shows the toast again. The timestamp is updated on every press.
 */
@Override
public void onBackPressed () { 
    long    now = System.currentTimeMillis ();
    
    if (now > lastBackPressed + 160 && now < lastBackPressed + 2500) {
        // Intentional double press to exit!
        super.onBackPressed ();
    } else {
        Toast   toast = Toast.makeText (this, R.string.confirm_quit_training, Toast.LENGTH_SHORT);
        
        toast.setGravity (Gravity.CENTER, 0, 0);
        toast.show ();
    }
    
    lastBackPressed = System.currentTimeMillis ();
}
    
// ---------------------------------------------------------------------------------------------------------------------------------
// TCPlatformContext
// ---------------------------------------------------------------------------------------------------------------------------------

@Override
public String getLanguageCode () {
    // TCPlatformContext hooks let shared code read the language code from resources and use this
    // activity as its Android context.
    return (getString (R.string.language_code));
}

@Override
public Context getAndroidContext () {
    return (this);
}
}
