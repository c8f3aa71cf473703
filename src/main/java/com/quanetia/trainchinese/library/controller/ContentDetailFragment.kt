/*
 * Shows the detail screen for one dictionary entry or card, whose word ID comes from the fragment
 * arguments. onCreate stores that ID in the view model and observes its LiveData streams: content,
 * measure words, other definitions, examples, related groups, hanzi view models and notes. Each
 * observer rebuilds one section of the inflated view and then calls updateLayoutVisibilities,
 * which shows or hides sections based on the current tab and on whether a section holds any rows.
 * Taps reach onClick or the layout listener callbacks, which start picker, popup, notes or pager
 * activities. onActivityResult sends OK results back to finishAddingCards, finishAssigningLists,
 * onRequestSearch or reloadContent. Between onAttach and onDetach, a broadcast receiver reloads
 * the content whenever the card store reports a major root change.
 */
package com.quanetia.trainchinese.library.controller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.quanetia.shared.appgallery.TCAppGalleryActivity
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.library.android.TCBundle
import com.quanetia.trainchinese.library.android.TCView
import com.quanetia.trainchinese.library.view.HanziDecompositionLayout
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayoutListener
import com.quanetia.trainchinese.library.view.TCEnhancedTextView
import com.quanetia.trainchinese.library.view.TCScrollView
import com.quanetia.trainchinese.library.viewmodel.ContentDetailViewModel
import com.quanetia.trainchinese.platform.TCPlatformContext
import com.quanetia.trainchinese.platform.TCPlatformDialogs
import com.quanetia.trainchinese.shared.model.TCAbstractContent
import com.quanetia.trainchinese.shared.model.TCCard
import com.quanetia.trainchinese.shared.model.TCCardStore
import com.quanetia.trainchinese.shared.model.TCContentGroup
import com.quanetia.trainchinese.shared.model.TCDictionaryEntry
import com.quanetia.trainchinese.shared.model.TCDictionaryStore
import com.quanetia.trainchinese.shared.model.TCStore
import com.quanetia.trainchinese.shared.model.TCUser
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils
import com.quanetia.trainchinese.shared.utils.TCContentBridge
import com.quanetia.trainchinese.shared.utils.TCL10NUtils
import com.quanetia.trainchinese.shared.utils.TCStringUtils

import info.hoang8f.android.segmented.SegmentedGroup

/**
 * Acts as the click listener for its own buttons and generated rows, and as the listener for hanzi
 * decomposition and content detail layouts, so each of those callbacks is handled in one place
 * with access to the shared view model.
 */
class ContentDetailFragment : Fragment(), View.OnClickListener,
    HanziDecompositionLayout.OnDetailClickListener, TCAbstractContentDetailLayoutListener {
    /**
     * Holds the context the receiver was registered on, so that unregistering uses the same
     * context. It is null while nothing is registered, which makes stopListeningToCardStore a
     * no-op in that state.
     */
    private var cardStoreChangeAttachedContext: Context? = null
    /**
     * Set when the user switches tabs and cleared by updateLayoutVisibilities once the loading
     * spinner is hidden. The scroll to the tab bar therefore waits until loading has finished.
     */
    private var pendingScroll = false
    /**
     * Assigned in onCreate. The promo button handlers created in onCreateView use it, and
     * onCreateView always runs after onCreate, so it is set by then.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    companion object {
        /**
         * Read with Bundle.getInt, so when arguments exist but lack this key the view model
         * receives 0 rather than null. It gets null only when there are no arguments at all.
         */
        const val EXTRA_WORD_ID = "word-id"
    }

    /**
     * Created on first access and scoped to this fragment, so it survives configuration changes
     * together with the LiveData the observers below depend on.
     */
    internal val viewModel by lazy {
        ViewModelProviders.of(this).get(ContentDetailViewModel::class.java)
    }

    /**
     * Keeps the most recently shown highlight popup so that its item click can dismiss it. Each
     * new highlight replaces it.
     */
    private var popupWindow: ListPopupWindow? = null

    /**
     * Handles card store broadcasts registered in startListeningToCardStore. Only a true
     * "major-root-change" extra triggers a reload; other card store broadcasts, and any broadcast
     * without extras, are ignored.
     */
    private val cardStoreChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras ?: return

            if (extras.getBoolean("major-root-change")) {
                viewModel.reloadContent()
            }
        }
    }

    /**
     * Rebuilt from the current activity on every access rather than cached, so it follows the
     * activity the fragment is attached to at call time.
     */
    internal val activityContext: TCPlatformContext
        get() = TCPlatformContext.Implementation.platformContextFromContext(activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Analytics is initialised from the view model's platform context. firebaseAnalytics must
        // be assigned before any logEvent call in the click handlers.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.viewModel.platformContext.androidContext)
        firebaseAnalytics.logEvent("detail_viewed", null)

        // The shared user is fetched once and captured by every observer below. Its fields, such
        // as chineseForm and adConsentType, are read when each emission arrives, not at this
        // point.
        val user = TCUser.getShared(viewModel.platformContext)

        viewModel.wordID = arguments?.getInt(ContentDetailFragment.EXTRA_WORD_ID)

        // These observers call requireView(). LiveData delivers values only once this fragment is
        // at least started, which is after onCreateView has returned a view.
        viewModel.content.observe(this, {
            // The primary layout receives the platform context before setContent, so it already
            // has that context when it renders the new content.
            requireView().findViewById<TCAbstractContentDetailLayout>(R.id.primaryContentDetailLayout).setPlatformContext(viewModel.platformContext)
            requireView().findViewById<TCAbstractContentDetailLayout>(R.id.primaryContentDetailLayout).setContent(it, user.chineseForm)

            // Load ad
            val shouldShowAds = (user.adConsentType != 0) && (user.verifiedKind != 1)
            // When ads are off, the whole banner layout is hidden. It is never shown again by this
            // observer, even if a later emission would allow ads.
            if (shouldShowAds) {
                val adView = AdView(activity)
                adView.adListener = ContentDetailAdListener(this)
                // COMBINED is the tab forced by onCreateView when the layout has no tab segments.
                // That layout gets the larger banner, and the tabbed layouts get the standard one.
                if (viewModel.tab == ContentDetailViewModel.Tab.COMBINED) {
                    adView.adSize = AdSize.LARGE_BANNER
                }
                else {
                    adView.adSize = AdSize.BANNER
                }
                adView.adUnitId = getString(R.string.admob_detail_banner_id)
                // A new AdView is inserted at index 0 on every content emission. Any earlier banner
                // is destroyed and removed first, so only one banner remains.
                val bannerLayout = requireView().findViewById<LinearLayout>(R.id.adBannerLayout)
                (0 until bannerLayout.childCount).mapNotNull { index -> bannerLayout.getChildAt(index) as? AdView }.forEach { oldAdView ->
                    oldAdView.destroy()
                    bannerLayout.removeView(oldAdView)
                }
                bannerLayout.addView(adView, 0)

                val extras = Bundle()

                // Request non-personalised ads only
                if (user.adConsentType == 2) {
                    extras.putString("npa", "1")
                }

                // The network extras bundle is always attached. When the consent type is not 2 it
                // is simply empty.
                val adRequest = AdRequest.Builder().
                    addNetworkExtrasBundle(AdMobAdapter::class.java, extras).
                    build()
                adView.loadAd(adRequest)
            } else requireView().findViewById<LinearLayout>(R.id.adBannerLayout).visibility = View.GONE

            // Whether the content is a TCCard decides the layout mode: card settings and notes for
            // cards, or the "learn this" prompt for plain entries.
            val card = it as? TCCard
            if (card != null) {
                requireView().findViewById<LinearLayout>(R.id.cardSettingsLayout).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.learnThisLayout).visibility = View.GONE

                val groups = TCCardStore.getShared(viewModel.platformContext).getGroupsContainingContent(viewModel.platformContext, card, false)

                // The button label comes from the number of groups that contain this card, for
                // example a count of 3 produces the localised string for three lists.
                requireView().findViewById<Button>(R.id.listsButton).text = TCL10NUtils.listsString(viewModel.platformContext, groups.size, false)

                // The progress fraction is scaled by 100 and truncated toward zero, so 0.456
                // becomes 45 and 0.999 becomes 99.
                requireView().findViewById<ProgressBar>(R.id.cardProgressBar).progress = (TCCardTrainingUtils.progressTowardsPassesInAllModes(card, user.learningCondition) * 100).toInt()

                val modes = TCCardTrainingUtils.modesInSet(card.trainingModeSet, false)
                val cardStatusString = TCL10NUtils.nameOfCardStatus(viewModel.platformContext, card.status.toInt())
                // The localised "passed none" text is used as the fallback when no modes are
                // passed. The two checks below compare against that same string to decide whether
                // any modes exist.
                val modesString = TCL10NUtils.getCommaSeparatedNamesForModes(viewModel.platformContext, modes, getString(R.string.passed_none), true)
                // When cardDeleted is true, only the training settings button is hidden; the
                // progress rows still follow modesString.
                val cardDeleted = card.status.toInt() == 19

                requireView().findViewById<View>(R.id.cardProgressBar).showIf(modesString != getString(R.string.passed_none))
                requireView().findViewById<View>(R.id.detailModesTextView).showIf(modesString != getString(R.string.passed_none))
                requireView().findViewById<View>(R.id.trainingSettingsButton).showIf(!cardDeleted)

                requireView().findViewById<TextView>(R.id.detailCardTextView).text = "${getString(R.string.card)} — $cardStatusString"
                requireView().findViewById<TextView>(R.id.detailModesTextView).text = modesString

                requireView().findViewById<LinearLayout>(R.id.detailNotesLayout).visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.cardSettingsLayout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.learnThisLayout).visibility = View.VISIBLE

                // Only the button label differs between verified and unverified users. Both labels
                // lead to createCard through onClick.
                val learnThisButtonText = if (user.verified) R.string.add_to_cards else R.string.detail_create_flash_card
                requireView().findViewById<Button>(R.id.learnThisButton).text = getString(learnThisButtonText)

                requireView().findViewById<LinearLayout>(R.id.detailNotesLayout).visibility = View.GONE
            }
        })

        // All measure words are shown in one row built from the whole emitted value, with style 2.
        // onClick uses that style to recognise the measure words row.
        viewModel.measureWords.observe(this, {
            val layout = requireView().findViewById<ViewGroup>(R.id.measureWordsLayout)
            (0..layout.childCount).mapNotNull { index -> layout.getChildAt(index) as? TCAbstractContentDetailLayout }.forEach { layout.removeView(it) }
            // Style 2 tags this row as measure words for onClick.
            val childLayout = TCAbstractContentDetailLayout(viewModel.platformContext, it, 2, user.chineseForm)
            childLayout.setDrawAccessory(true)
            childLayout.setOnClickListener(this)

            requireView().findViewById<LinearLayout>(R.id.measureWordsLayout).addView(childLayout)

            updateLayoutVisibilities()
        })

        // One row is added per other definition, with style 4. Tapping a row pages through these
        // same definitions in ContentDetailPagerActivity.
        viewModel.otherDefinitions.observe(this, {
            val layout = requireView().findViewById<ViewGroup>(R.id.otherDefinitionsLayout)
            (0..layout.childCount).mapNotNull { index -> layout.getChildAt(index) as? TCAbstractContentDetailLayout }.forEach { layout.removeView(it) }

            it.forEach {
                val childLayout = TCAbstractContentDetailLayout(viewModel.platformContext, it, 4, user.chineseForm)
                childLayout.setDrawAccessory(true)
                childLayout.setOnClickListener(this)

                requireView().findViewById<LinearLayout>(R.id.otherDefinitionsLayout).addView(childLayout)
            }

            updateLayoutVisibilities()
        })

        // One row is added per example, with style 1. In onClick, examples are the fallback
        // sibling list for any tapped row that is neither measure words nor a related list.
        viewModel.examples.observe(this, {
            val layout = requireView().findViewById<ViewGroup>(R.id.detailExamplesLayout)
            (0..layout.childCount).mapNotNull { index -> layout.getChildAt(index) as? TCAbstractContentDetailLayout }.forEach { layout.removeView(it) }

            it.forEach {
                val childLayout = TCAbstractContentDetailLayout(viewModel.platformContext, it, 1, user.chineseForm)
                childLayout.setDrawAccessory(true)
                childLayout.setOnClickListener(this)

                requireView().findViewById<LinearLayout>(R.id.detailExamplesLayout).addView(childLayout)
            }

            updateLayoutVisibilities()
        })

        // Each related group is shown through a TCDictionaryEntry that carries only its name, with
        // style 3. The group itself is stored in the row's tag for onClick.
        viewModel.relatedGroups.observe(this, {
            val layout = requireView().findViewById<ViewGroup>(R.id.detailListsLayout)
            (0..layout.childCount).mapNotNull { index -> layout.getChildAt(index) as? TCAbstractContentDetailLayout }.forEach { layout.removeView(it) }
            // Read at each emission, so a change in verification status is reflected the next time
            // related groups arrive.
            val verifiedUser = TCUser.getShared(viewModel.platformContext).verifiedKind == 1

            it.forEach {
                val dictionaryEntry = TCDictionaryEntry(null, it.name, null)
                // A premium group shown to an unverified user gets the subscribers-only caption
                // and no click listener, so tapping it does nothing.
                val childLayout = TCAbstractContentDetailLayout(viewModel.platformContext, dictionaryEntry, 3, 0, if (verifiedUser || !it.isPremium) null else getString(R.string.subscribers_only))
                childLayout.tag = it
                if (verifiedUser || !it.isPremium) childLayout.setOnClickListener(this)
                childLayout.setDrawAccessory(true)

                requireView().findViewById<LinearLayout>(R.id.detailListsLayout).addView(childLayout)
            }

            updateLayoutVisibilities()
        })

        // Decomposition rows report detail taps to this fragment through the listener set on each
        // row, not through onClick.
        viewModel.hanziViewModels.observe(this, {
            val layout = requireView().findViewById<ViewGroup>(R.id.detailCharactersLayout)
            (0..layout.childCount).mapNotNull { index -> layout.getChildAt(index) as? HanziDecompositionLayout }.forEach { layout.removeView(it) }

            it.forEach {
                val childLayout = HanziDecompositionLayout(requireContext(), null)
                childLayout.viewModel = it
                childLayout.listener = this

                requireView().findViewById<LinearLayout>(R.id.detailCharactersLayout).addView(childLayout)
            }

            // After this emission hanziViewModels has a value, so updateLayoutVisibilities can
            // hide the spinner when it runs below.
            updateLayoutVisibilities()
        })

        viewModel.notes.observe(this, {
            requireView().findViewById<TextView>(R.id.detailNotesTextView).text = it

            // Only the notes text view is hidden when notes are null or empty. The surrounding
            // notes layout, with its edit button, stays as the content observer left it.
            requireView().findViewById<View>(R.id.detailNotesTextView).showIf(!it.isNullOrEmpty())
        })
    }

    /**
     * The receiver is tied to attachment rather than to the view, so reloads can be requested even
     * while no view exists.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        startListeningToCardStore()
    }

    override fun onDetach() {
        super.onDetach()

        stopListeningToCardStore()
    }

    /**
     * Without a context it returns before registering, and cardStoreChangeAttachedContext stays
     * null so the matching stop call does nothing.
     */
    private fun startListeningToCardStore() {
        val context = context ?: return

        val filter = IntentFilter()
        filter.addAction("com.quanetia.trainchinese.broadcasts.CardStore")
        context.registerReceiver(cardStoreChangeReceiver, filter)
        cardStoreChangeAttachedContext = context
    }

    private fun stopListeningToCardStore() {
        (cardStoreChangeAttachedContext)?.unregisterReceiver(cardStoreChangeReceiver)
        cardStoreChangeAttachedContext = null
    }

    /**
     * Tab CHARACTERS hides the related sections, RELATED_ENTRIES hides the characters, and
     * COMBINED shows both. A related section is also shown only when it holds at least one
     * generated row.
     */
    private fun updateLayoutVisibilities() {
        val showRelatedSections = viewModel.tab != ContentDetailViewModel.Tab.CHARACTERS
        val showCharacters = viewModel.tab != ContentDetailViewModel.Tab.RELATED_ENTRIES

        requireView().findViewById<View>(R.id.measureWordsLayout).showIf(showRelatedSections && requireView().findViewById<ViewGroup>(R.id.measureWordsLayout).let { group -> (0..group.childCount).any { group.getChildAt(it) is TCAbstractContentDetailLayout } })
        requireView().findViewById<View>(R.id.detailExamplesLayout).showIf(showRelatedSections && requireView().findViewById<ViewGroup>(R.id.detailExamplesLayout).let { group -> (0..group.childCount).any { group.getChildAt(it) is TCAbstractContentDetailLayout } })
        requireView().findViewById<View>(R.id.detailListsLayout).showIf(showRelatedSections && requireView().findViewById<ViewGroup>(R.id.detailListsLayout).let { group -> (0..group.childCount).any { group.getChildAt(it) is TCAbstractContentDetailLayout } })

        requireView().findViewById<View>(R.id.otherDefinitionsLayout).showIf(showRelatedSections && requireView().findViewById<ViewGroup>(R.id.otherDefinitionsLayout).let { group -> (0..group.childCount).any { group.getChildAt(it) is TCAbstractContentDetailLayout } })
        // The characters section needs at least one decomposition row only on the CHARACTERS tab.
        // On COMBINED, showRelatedSections is true, so it is shown even when empty.
        requireView().findViewById<View>(R.id.detailCharactersLayout).showIf(showCharacters && (showRelatedSections || requireView().findViewById<ViewGroup>(R.id.detailCharactersLayout).let { group -> (0..group.childCount).any { group.getChildAt(it) is HanziDecompositionLayout } }))

        // The spinner stands for characters that have not loaded yet. It shows while
        // hanziViewModels has never emitted and the current tab can display characters.
        requireView().findViewById<View>(R.id.detailSpinner).showIf(showCharacters && (viewModel.hanziViewModels.value == null))

        // The combined layout has no segments, so tabs is null there and no scroll ever happens.
        val tabs = view?.findViewById<SegmentedGroup>(R.id.detailTabSegments)
        if (tabs != null && pendingScroll) {
            // isShown reflects the spinner visibility just set above. The pending scroll is
            // consumed only once loading is done, and a later call retries while it is still
            // pending.
            if (!requireView().findViewById<ProgressBar>(R.id.detailSpinner).isShown) {
                pendingScroll = false
                // Scroll the tabs into view once loading has finished
                requireView().findViewById<TCScrollView>(R.id.detailScrollView).postDelayed({
                    // The 300 ms delay gives the sections time to lay out. By then the fragment
                    // may have left its activity, and the check stops the scroll in that case.
                    if (activity == null) return@postDelayed
                    // Leaves an 8dp margin above the tab bar: at a density of 2.0 this is 16px, so
                    // the view scrolls to tabs.top minus 16.
                    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
                    requireView().findViewById<TCScrollView>(R.id.detailScrollView).smoothScrollTo(0, tabs.top - px)
                }, 300)
            }
        }

        // The empty-tab message appears only on RELATED_ENTRIES, and only when the spinner and all
        // four related sections are hidden. It depends on the showIf calls above running first,
        // because isShown reads the visibility they just set.
        requireView().findViewById<View>(R.id.detailNoTabContents).showIf(showRelatedSections && !showCharacters && !requireView().findViewById<ProgressBar>(R.id.detailSpinner).isShown &&
                !requireView().findViewById<LinearLayout>(R.id.measureWordsLayout).isShown &&
                !requireView().findViewById<LinearLayout>(R.id.detailExamplesLayout).isShown &&
                !requireView().findViewById<LinearLayout>(R.id.otherDefinitionsLayout).isShown &&
                !requireView().findViewById<LinearLayout>(R.id.detailListsLayout).isShown)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_content_detail, container, false)

        view.findViewById<Button>(R.id.detailNotesButton).setOnClickListener(this)

        view.findViewById<Button>(R.id.listenButton).setOnClickListener(this)

        // These sections start hidden and become visible only through updateLayoutVisibilities
        // once their observers have added rows.
        view.findViewById<LinearLayout>(R.id.measureWordsLayout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.otherDefinitionsLayout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.detailExamplesLayout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.detailListsLayout).visibility = View.GONE

        // A layout without segments always uses COMBINED. With segments, the tab keeps whatever
        // value the view model already holds until the user checks a segment.
        if (view.findViewById<SegmentedGroup>(R.id.detailTabSegments) == null) {
            viewModel.tab = ContentDetailViewModel.Tab.COMBINED
        }
        else {
            // The characters segment maps to CHARACTERS, and any other checked segment maps to
            // RELATED_ENTRIES.
            view.findViewById<SegmentedGroup>(R.id.detailTabSegments)?.setOnCheckedChangeListener { _, _ ->
                viewModel.tab = if (this.view?.findViewById<SegmentedGroup>(R.id.detailTabSegments)?.checkedRadioButtonId == R.id.charactersTabSegment) ContentDetailViewModel.Tab.CHARACTERS else ContentDetailViewModel.Tab.RELATED_ENTRIES

                pendingScroll = true
                updateLayoutVisibilities()
            }
        }

        // Hidden until the content observer decides between the card settings and this prompt.
        view.findViewById<LinearLayout>(R.id.learnThisLayout).showIf(false)

        view.findViewById<Button>(R.id.learnThisButton).setOnClickListener(this)

        view.findViewById<Button>(R.id.trainingSettingsButton).setOnClickListener(this)
        view.findViewById<Button>(R.id.listsButton).setOnClickListener(this)

        view.findViewById<TCAbstractContentDetailLayout>(R.id.primaryContentDetailLayout).setListener(this)

        val user = TCUser.getShared(viewModel.platformContext)
        // The promotions container is optional in the layout. The promo is added only when the
        // language_code resource is "en" and the user has not dismissed it.
        view.findViewById<LinearLayout>(R.id.detailContentPromotionsLayout)?.let {
                contentPromotionLayout ->
            if (getString(R.string.language_code) != "en" || user.hideQuizPromo) return@let
            val promoLayout = inflater.inflate(R.layout.promo_challenges, container, false)

            contentPromotionLayout.addView(promoLayout)

            promoLayout.findViewById<Button>(R.id.installQuizFromPromoButton).setOnClickListener {
                TCAppGalleryActivity.openStore(activity, "com.trainchinese.quiz", 27)
                firebaseAnalytics.logEvent("detail_installquizfrompromo", null)
            }

            promoLayout.findViewById<Button>(R.id.dismissQuizFromPromoButton).setOnClickListener {
                // Records the dismissal on the user, then hides only this inflated promo, which
                // leaves the container in place.
                user.setHideQuizPromo(true, true)
                firebaseAnalytics.logEvent("detail_dismissquizpromo", null)
                promoLayout.visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Notes can only be edited for cards. An OK result with extras comes back as REQUEST_FOR_NOTES
     * and triggers reloadContent.
     */
    private fun editNotes() {
        val context = activity ?: return
        val card = viewModel.content.value as? TCCard ?: return

        startActivityForResult(Intent(context, TCNotesActivity::class.java).putExtra("wordID", card.wordID), IntentRequests.REQUEST_FOR_NOTES)
    }

    /**
     * Buttons are matched by identity against the views in the current layout. Any other view is
     * expected to be a generated row, and rows are told apart by their style and their parent.
     */
    override fun onClick(view: View?) {
        val context = activity ?: return

        when {
            view == this.view?.findViewById<View>(R.id.listenButton) -> listen()
            view == this.view?.findViewById<View>(R.id.detailNotesButton) -> editNotes()
            view == this.view?.findViewById<View>(R.id.learnThisButton) -> createCard()
            view == this.view?.findViewById<View>(R.id.listsButton) -> assignCardLists()
            view == this.view?.findViewById<View>(R.id.trainingSettingsButton) -> trainingSettings()
            view is TCAbstractContentDetailLayout -> {
                if (view.style == 2) {
                    // Measure words
                    firebaseAnalytics.logEvent("detail_tapped_measure_words", null)
                    val user = TCUser.getShared(viewModel.platformContext)
                    // The measure words string is split on commas, so "a,b" gives two entries. The
                    // tap ends here when there is no content or no measure words.
                    val measureWords = viewModel.content.value?.getMeasureWords(user.chineseForm)?.split(",")
                    if (measureWords == null) return

                    // The temporary store is handed back in the callback, and its root opens in
                    // the picker as both the starting group and the root.
                    TCContentBridge.createTempStoreForMeasureWords(activityContext, measureWords, {
                        val extra = TCBundle.contentGroupAsExtra(it.root)

                        startActivityForResult(
                            Intent(context, TCBrowserActivity.Picker::class.java).
                                putExtra("picket-title", getString(R.string.measure_words_title)).
                                putExtra("group", extra).
                                putExtra("root-group", extra).
                                putExtra("pickers-selectable-contents", true),
                            IntentRequests.REQUEST_FOR_MEASURE_WORDS
                        )
                    })
                }
                else if (view.parent == this.view?.findViewById<View>(R.id.detailListsLayout)) {
                    // Related list
                    firebaseAnalytics.logEvent("detail_tapped_related_list", null)
                    // The tag holds the group set by the related groups observer. A row without a
                    // group tag is ignored.
                    val group = view.tag as? TCContentGroup ?: return
                    val extra = TCBundle.contentGroupAsExtra(group)

                    startActivityForResult(
                        Intent(context, TCBrowserActivity.Picker::class.java).
                            putExtra("picket-title", getString(R.string.tab_browse)).
                            putExtra("root-group", extra).
                            putExtra("group", extra).
                            putExtra("pickers-selectable-contents", true),
                        IntentRequests.REQUEST_FOR_SEARCH
                    )
                }
                else {
                    // Another definition or example: page through its siblings
                    var wordIDs = when (view.parent) {
                        this.view?.findViewById<View>(R.id.otherDefinitionsLayout) -> {
                            viewModel.otherDefinitions.value?.map { it.wordID }?.toIntArray()
                        }
                        else -> {
                            viewModel.examples.value?.map { it.wordID }?.toIntArray()
                        }
                    } ?: IntArray(0)

                    // The tapped word is put first when it is missing from the list. For example,
                    // siblings [5, 7] with a tap on 9 become [9, 5, 7].
                    if (!wordIDs.contains(view.content.wordID)) {
                        wordIDs = intArrayOf(view.content.wordID) + wordIDs
                    }
                    ContentDetailPagerActivity.startDetailsActivity(context, view.content.wordID, wordIDs, null)
                }
            }
        }
    }

    /**
     * Content without a word ID (0) cannot open a detail page, so its simplified Chinese text is
     * searched instead.
     */
    override fun onRequestDetailsFrom(detailLayout: TCAbstractContentDetailLayout, relatedWordIDs: IntArray) {
        val activity = activity ?: return

        // Without a word ID, search for the text instead
        if (detailLayout.content.wordID == 0) {
            onRequestSearch(detailLayout.content.chineseSimplified)
        }
        else {
            firebaseAnalytics.logEvent("detail_tapped_detail", null)

            val wordID = detailLayout.content.wordID

            val wordIDsList = mutableListOf<Int>()
            // Zero IDs are dropped before paging, so related IDs [3, 0, 8] become [3, 8].
            relatedWordIDs.forEach {
                if (it != 0) wordIDsList.add(it)
            }
            val wordIDs = wordIDsList.toIntArray()

            ContentDetailPagerActivity.startDetailsActivity(activity, wordID, wordIDs, null)
        }
    }

    override fun onDetailLayoutRequestedSearch(layout: TCAbstractContentDetailLayout, query: String) {
        onRequestSearch(query)
    }

    override fun onRequestSearch(query: String) {
        firebaseAnalytics.logEvent("detail_search", null)

        // Opens the dictionary picker with the query pre-filled and the search started. An OK
        // result with this request code is not handled in onActivityResult.
        startActivityForResult(
                Intent(activity, TCBrowserActivity.Picker::class.java).
                        putExtra("picket-title", getString(R.string.search_dictionary)).
                        putExtra("start-search", true).
                        putExtra("search-field-visible", true).
                        putExtra(Intent.EXTRA_TEXT, query).
                        putExtra("pickers-selectable-contents", true),
                IntentRequests.REQUEST_FOR_SEARCH
        )
    }

    private fun onRequestAnimations(text: String, detailPart: Int, ofFullText: String) {
        var lookup: CharSequence = text
        // Sanitising can yield null or empty text, and the popup is then not opened at all.
        lookup = TCStringUtils.sanitise(lookup.toString(), false, true) ?: return
        if (lookup.isEmpty()) return

        val intent = Intent(activity, TCDetailPopupActivity::class.java)

        when (detailPart) {
            // Parts 0 and 1 are Chinese text. Part 0 requests conversion (hanzi-mode 2) when the
            // user's Chinese form is 20 or 21, and part 1 requests it in exactly the opposite
            // case.
            0, 1 -> {
                val userChineseForm = TCUser.getShared(viewModel.platformContext).chineseForm
                val convertHanzi = if (detailPart == 0) (userChineseForm == 20 || userChineseForm == 21) else (userChineseForm != 20 && userChineseForm != 21)
                intent.putExtra(
                    "hanzi-mode",
                    if (convertHanzi) 2 else 0
                )
                val chineses = mutableListOf<String>()
                val pinyins = mutableListOf<String>()
                val content = viewModel.content.value
                // The full text is parsed, not the selection, so each Chinese piece lines up with
                // its pinyin. The selection is applied afterwards as a filter.
                TCStringUtils.parseChineseAndPinyinIntoMatchingArrays(
                    ofFullText,
                    content?.pinyin,
                    chineses,
                    pinyins
                )

                // When the parsed lists differ in length or are empty, an alert is shown and the
                // popup is not opened.
                if (chineses.size != pinyins.size || chineses.size == 0) {
                    TCPlatformDialogs.alert(viewModel.platformContext, R.string.alert_chinese_parsing_error).show()
                    return
                }

                val uniqueChineses = ArrayList<String>()
                val uniquePinyins = ArrayList<String>()

                // Keep each pair only once, with the pinyin converted to the user's romanisation
                val romanisationType = TCUser.getShared(viewModel.platformContext).romanisationType
                for (i in chineses.indices) {
                    val chinese = chineses[i]
                    // Romanisation type 1 gets the numeric form, and type 2 gets zhuyin derived
                    // from that numeric form. Any other type keeps the pinyin as parsed.
                    val pinyin = when (romanisationType) {
                        1 -> {
                            TCStringUtils.getNumericFromPinyin(pinyins[i])
                        }
                        2 -> {
                            TCStringUtils.getZhuyinFromNumeric(TCStringUtils.getNumericFromPinyin(pinyins[i]))
                        }
                        else -> {
                            pinyins[i]
                        }
                    }

                    // This is a substring test on the selection, so a pair is kept only when its
                    // whole Chinese piece lies inside the selected text.
                    if (!lookup.contains(chinese)) {
                        // User's selection didn't cover this pair
                        continue
                    }
                    // The two lists are checked separately, so a pair is skipped whenever its
                    // Chinese and its pinyin have each been kept already, even if they came from
                    // different pairs.
                    if (uniqueChineses.contains(chinese) && uniquePinyins.contains(pinyin)) {
                        continue
                    }

                    uniqueChineses.add(chinese)
                    uniquePinyins.add(pinyin)
                }

                intent.putExtra("chineses", uniqueChineses.toTypedArray())
                intent.putExtra("pinyins", uniquePinyins.toTypedArray())
            }
            2 -> {
                // Only need to do space-separated parsing
                val parts = lookup.split(" ".toRegex()).dropLastWhile {
                    it.isEmpty()
                }.toTypedArray()
                intent.putExtra("pinyins", parts)
            }
            3 -> {
                val parts = lookup.split(" ".toRegex()).dropLastWhile {
                    it.isEmpty()
                }.toTypedArray()
                intent.putExtra("translations", parts)
            }
        }

        startActivityForResult(intent, IntentRequests.REQUEST_FOR_POPUP)
    }

    override fun onRequestYouTubeVideo(youTubeId: String) {
        firebaseAnalytics.logEvent("detail_tapped_youtube", null)

        // ACTION_VIEW lets the system choose the app that handles the YouTube link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$youTubeId&rel=0"))
        startActivity(intent)
    }

    private fun createCard() {
        val cardStore = TCCardStore.getShared(viewModel.platformContext)
        // Without a card store root, the user is sent to the account screen instead of the list
        // picker.
        if (cardStore.root == null) {
            firebaseAnalytics.logEvent("detail_tapped_signup", null)
            startActivity(Intent(activity, AccountActivity::class.java))
            return
        }
        firebaseAnalytics.logEvent("detail_tapped_create_card", null)

        val lastTouchedContentGroups = TCContentBridge.getAndVerifyExistenceOfLastListsImportedInto(viewModel.platformContext)
        // The picker opens in the parent of the first list the user last imported into, or at the
        // root when no such lists exist. Those lists are passed as pre-checked.
        val lastTouchedContentGroup = if (lastTouchedContentGroups.isNullOrEmpty()) null else cardStore.getParentOfGroup(lastTouchedContentGroups[0])
        // Content that is not a TCDictionaryEntry ends the call here, after the create-card event
        // has already been logged.
        val content = viewModel.content.value as? TCDictionaryEntry ?: return
        startActivityForResult(
            Intent(activity, TCBrowserActivity.Picker::class.java).
            putExtra("group", TCBundle.contentGroupAsExtra(lastTouchedContentGroup ?: cardStore.root!!)).
            putExtra("picker-checked-groups", TCBundle.contentGroupsAsExtra(lastTouchedContentGroups)).
            putExtra("root-group", TCBundle.contentGroupAsExtra(cardStore.root!!)).
            putExtra("picker-tip", getString(R.string.assign_lists_picker_tip)).
            putExtra("picker-checkable-group-behaviours", intArrayOf(1)).
            putExtra("picker-action-title", getString(R.string.common_submit)).
            putExtra("picker-content-ids", TCAbstractContent.wordIDsOf(content)),
            IntentRequests.REQUEST_FOR_ADD_CARD_TO_LISTS
        )
    }

    private fun listen() {
        // Without a word ID, nothing is logged or played.
        val wordID = viewModel.wordID ?: return
        firebaseAnalytics.logEvent("detail_listen", null)
        TCView.disableTemporarily(view?.findViewById<View>(R.id.listenButton))

        TCContentBridge.playAudioForContent(activityContext, wordID, true)
    }

    /**
     * Called only after cards are added, with andPlay false, when the user has chosen to download
     * audio on adding cards.
     */
    private fun downloadSoundForContent(andPlay: Boolean) {
        val wordID = viewModel.wordID ?: return
        TCContentBridge.downloadAudioForContent(activityContext, wordID, andPlay)
    }

    /**
     * Handles the OK result of assignCardLists. Both the word IDs and the checked groups must be
     * present, or nothing happens.
     */
    private fun finishAssigningLists(intent: Bundle) {
        val wordIDs = intent.getIntArray("picker-content-ids")
        val listsListened = TCBundle.getContentGroups(intent, "picker-checked-groups")
        if (wordIDs != null && listsListened != null) {
            TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(activityContext, wordIDs, listsListened, object : TCContentBridge.AssignedCardsListener {
                override fun onAssignedCards(cards: List<TCAbstractContent>, cardStore: TCCardStore, user: TCUser, deletedSome: Boolean) {
                    viewModel.reloadContent()
                }

                override fun onAborted(reason: Int) {
                    // Only reason -1 produces an alert. Other abort reasons are silent.
                    if (reason == -1) {
                        TCPlatformDialogs.alert(activityContext, R.string.alert_import_failed).show()
                        return
                    }
                }
            })
        }
    }

    private fun finishAddingCards(intent: Bundle) {
        // Nothing is imported when the view model has no word ID, and also when the picker
        // returned no checked lists.
        viewModel.wordID ?: return

        val wordIDs = intent.getIntArray("picker-content-ids")
        val lists = TCBundle.getContentGroups(intent, "picker-checked-groups")
        if (wordIDs != null && lists != null && lists.isNotEmpty()) {
            val dictionaryStore = TCDictionaryStore.getShared(activityContext) as TCStore
            TCContentBridge.importIntoCardStore(activityContext, wordIDs, lists, dictionaryStore, object : TCContentBridge.AddedCardsListener {
                override fun onAddedCards(cards: List<TCAbstractContent>, cardStore: TCCardStore, user: TCUser, addedAllMissing: Boolean, reachedUserLimit: Boolean, assignedToLists: Boolean, wouldLikeToSeeUpgrades: Boolean) {
                    if (user.downloadAudioWhenAddingCard) {
                        downloadSoundForContent(false)
                    }
                    viewModel.reloadContent()

                    // The account screen opens only after the reload has been requested, when the
                    // import reports that upgrades should be shown.
                    if (wouldLikeToSeeUpgrades) {
                        startActivity(Intent(activity, AccountActivity::class.java))
                    }
                }

                override fun onAborted(reason: Int) {
                    return
                }

            })
        }
    }

    private fun trainingSettings() {
        firebaseAnalytics.logEvent("detail_training_settings", null)

        val card = viewModel.content.value as? TCCard ?: return

        // A card that cannot be trained gets the delete-or-learned dialog instead of the modes
        // dialog.
        if (!TCCardTrainingUtils.isCardTrainable(card)) {
            learnOrDelete()
            return
        }

        val user = TCUser.getShared(activityContext)
        val cardStore = TCCardStore.getShared(activityContext)

        // Offers the card's own modes together with those that apply to the user's Chinese form,
        // and pre-selects the ones already in the card's set.
        val unlockedModes = TCCardTrainingUtils.setWithModesInSetAndAllApplicableToChineseForm(card.trainingModeSet, user.chineseForm)
        val unlocked = TCCardTrainingUtils.modesInSet(unlockedModes, false)
        val selectedModes = TCCardTrainingUtils.selectionsInSet(unlocked, card.trainingModeSet)

        val passedModes = TCCardTrainingUtils.modesPassedByCard(card)
        val passedModesString = TCL10NUtils.getCommaSeparatedNamesForModes(activityContext, passedModes, getString(R.string.passed_none), true)
        val title = getString(R.string.passed_format, passedModesString)
        val deleteOrUnlearn = !TCCardTrainingUtils.isCardTrainable(card)

        TCPlatformDialogs.trainingModes(
            activityContext,
            R.layout.detail_modes_title,
            R.id.detail_modes_title_main, R.id.detail_modes_title_sub, R.id.detail_modes_delete_button,
            getString(R.string.detail_training_settings),
            title,
            getString(if (deleteOrUnlearn) R.string.delete_or_unlearn_card else R.string.delete_or_learned_card),
            true,
            unlocked,
            selectedModes,
            TrainingModesListener(
                card,
                user,
                cardStore,
                this
            )
        ).show()
    }

    /**
     * Builds a single-radio-group dialog with no extra IDs. The listener receives the card and
     * this fragment.
     */
    internal fun learnOrDelete () {
        val card = viewModel.content.value as? TCCard ?: return

        TCPlatformDialogs.customRadioResponses(
            activityContext,
            getString(R.string.delete_or_learned_title),
            true,
            R.layout.delete_or_learned_dialog,
            intArrayOf(R.id.delete_or_learned_radio_group),
            IntArray(0),
            R.id.delete_or_learned_confirm,
            DeleteOrLearnedListener(card, this)
        ).show()
    }

    /**
     * Changes the card in place, saves it, and reloads so that every section reflects the new
     * state. learnedCard follows the same order.
     */
    internal fun unlearnCard() {
        val card = viewModel.content.value as? TCCard ?: return
        val user = TCUser.getShared(activityContext)
        TCCardTrainingUtils.cardUnlearnedWithTrainingModesIfNone(card, user.defaultTrainingModes, user.firstSleepingDays)
        TCCardStore.getShared(activityContext).updateCard(activityContext, card, true)
        viewModel.reloadContent()
    }

    internal fun learnedCard() {
        val card = viewModel.content.value as? TCCard ?: return
        TCCardTrainingUtils.cardLearned(card, true)
        TCCardStore.getShared(activityContext).updateCard(activityContext, card, true)
        viewModel.reloadContent()
    }

    internal fun deleteCard() {
        val card = viewModel.content.value as? TCCard ?: return
        // Passes this card's ID with null lists. The success callback reloads, and aborts are
        // ignored.
        TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(activityContext, intArrayOf(card.wordID), null, object : TCContentBridge.AssignedCardsListener {
            override fun onAssignedCards(cards: List<TCAbstractContent>, cardStore: TCCardStore, user: TCUser, deletedSome: Boolean) {
                viewModel.reloadContent()
            }
            override fun onAborted(reason: Int) {
                return
            }
        })
    }

    private fun assignCardLists() {
        firebaseAnalytics.logEvent("detail_tapped_assign_lists", null)

        // Opens the picker at the card store root with the card's current lists checked. The
        // result comes back as REQUEST_FOR_ASSIGN_CARD_TO_LISTS.
        val card = viewModel.content.value as? TCCard ?: return
        val cardStore = TCCardStore.getShared(viewModel.platformContext)
        val lists = cardStore.getGroupsContainingContent(viewModel.platformContext, card, false)
        val root = cardStore.root

        startActivityForResult(
            Intent(activity, TCBrowserActivity.Picker::class.java).
            putExtra("group", TCBundle.contentGroupAsExtra(root)).
            putExtra("root-group", TCBundle.contentGroupAsExtra(root)).
            putExtra("picker-tip", getString(R.string.assign_lists_picker_tip)).
            putExtra("picker-checkable-group-behaviours", intArrayOf(1)).
            putExtra("picker-checked-groups", TCBundle.contentGroupsAsExtra(lists)).
            putExtra("picker-action-title", getString(R.string.common_submit)).
            putExtra("picker-content-ids", TCAbstractContent.wordIDsOf(card)),
            IntentRequests.REQUEST_FOR_ASSIGN_CARD_TO_LISTS
        )
    }

    override fun onDetailLayoutHighlightedText(
        layout: TCAbstractContentDetailLayout,
        textView: TCEnhancedTextView,
        textSelected: String,
        ofFullText: String,
        detailPart: Int,
    ) {
        val context = context ?: return
        // Each action's position matches the when branch in the item listener below: 0 copies, 1
        // searches and 2 opens the popup activity.
        val actions = arrayOf(
                getString(R.string.copy_format, textSelected),
                getString(R.string.search_dictionary),
                getString(R.string.detail_popup_activity_label))
        val adapter = ArrayAdapter(context, R.layout.detail_popup_list_item, actions)

        val popup = ListPopupWindow(context)
        popup.setAdapter(adapter)
        val maxContentWidth = adapter.measuredWidth(context)
        // Centres the popup on the last touch, with a minimum offset of 8. A touch at x = 100 with
        // content 300 wide gives -50, which is raised to 8.
        popup.horizontalOffset = Math.max(textView.lastTouchedX - (maxContentWidth / 2), 8)
        popup.anchorView = textView
        popup.isModal = true
        popup.height = ListPopupWindow.WRAP_CONTENT
        popup.width = ListPopupWindow.WRAP_CONTENT
        popup.setContentWidth(maxContentWidth + 30)
        // popupWindow is assigned right after show(), so by the time an item is clicked it refers
        // to this popup.
        popup.setOnItemClickListener { parent, view, position, id ->
            popupWindow?.dismiss()

            when (position) {
                0 -> {
                    val clip = ClipData.newPlainText("trainchinese", textSelected)
                    // The clipboard service is cast with as?, so a missing service skips the copy
                    // without failing.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(clip)
                }
                1 -> onRequestSearch(textSelected)
                2 -> onRequestAnimations(textSelected, detailPart, ofFullText)
            }
        }
        popup.show()

        popupWindow = popup
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results go to the superclass and are not handled here.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Results without extras are dropped, and this includes the notes result, which then does
        // not trigger a reload.
        val bundle = data?.extras ?: return

        when (requestCode) {
            // The popup activity can return a text to search. Search and measure-word picker
            // results are not handled by this when block.
            IntentRequests.REQUEST_FOR_POPUP -> bundle.getString("text")?.let { onRequestSearch(it) }
            IntentRequests.REQUEST_FOR_NOTES -> viewModel.reloadContent()
            IntentRequests.REQUEST_FOR_ADD_CARD_TO_LISTS -> finishAddingCards(bundle)
            IntentRequests.REQUEST_FOR_ASSIGN_CARD_TO_LISTS -> finishAssigningLists(bundle)
        }
    }
}
