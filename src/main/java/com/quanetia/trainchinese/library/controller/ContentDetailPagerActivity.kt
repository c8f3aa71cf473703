/*
 * Shows a swipeable pager of word detail pages, one fragment per ID in a related-word list, and
 * keeps an index label and a discussions button in step with the page on screen. The view model
 * holds the related IDs and a live current wordID. Selecting a page writes wordID, whose observer
 * redraws the label, while changes to the discussion counts redraw the button. onCreate must store
 * relatedWordIDs before attaching the adapter, because the adapter reads its size and entries from
 * the view model. After resume, an ad-consent prompt may be requested once per view model.
 */
package com.quanetia.trainchinese.library.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.library.view.ZoomOutPageTransformer
import com.quanetia.trainchinese.library.viewmodel.ContentDetailPagerViewModel
import com.quanetia.trainchinese.platform.TCPlatformDialogs
import com.quanetia.trainchinese.shared.model.TCUser
import com.quanetia.trainchinese.shared.utils.TCL10NUtils
import kotlinx.android.synthetic.main.activity_content_detail_pager.*

class ContentDetailPagerActivity : FragmentActivity(), ViewPager.OnPageChangeListener {

    // Being lazy, the view model is fetched only on first use. It outlives configuration changes,
    // so relatedWordIDs and adConsentRequested survive rotation.
    val viewModel: ContentDetailPagerViewModel by lazy { ViewModelProviders.of(this).get(ContentDetailPagerViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_detail_pager)

        detailDiscussionsButton.setOnClickListener {
            val user = TCUser.getShared(viewModel.platformContext)
            // Unverified users go to AccountActivity instead of the discussions screen.
            if (!user.verified) {
                startActivity(Intent(this, AccountActivity::class.java))
                return@setOnClickListener
            }

            // Before a wordID is set, for example when the intent had no extras, tapping the
            // button does nothing.
            val wordID = viewModel.wordID.value ?: return@setOnClickListener
            // This request code is matched in onActivityResult, which then reloads the discussion
            // counts.
            startActivityForResult(Intent(this, TCDiscussionsActivity::class.java).putExtra("wordID", wordID), IntentRequests.REQUEST_FOR_DISCUSSIONS)
        }

        // Without extras the pager gets no adapter and no observers, so only the button listener
        // is active.
        val extras = intent.extras ?: return
        val wordID = extras.getInt(EXTRA_WORD_ID)
        // With no related-IDs key the list is just [wordID], a single page. If the key is present
        // but holds null, the list is empty and the pager has zero pages.
        val relatedWordIDs = if (extras.containsKey(EXTRA_RELATED_WORD_IDS)) extras.getIntArray(EXTRA_RELATED_WORD_IDS) ?: intArrayOf() else intArrayOf(wordID)

        viewModel.relatedWordIDs = relatedWordIDs
        viewModel.wordID.value = wordID

        contentDetailPager.setPageTransformer(true, ZoomOutPageTransformer())
        contentDetailPager.adapter = ScreenSlidePagerAdapter(supportFragmentManager)
        // indexOf returns -1 if wordID is not in the related list.
        contentDetailPager.currentItem = relatedWordIDs.indexOf(wordID)
        // The listener is added after the initial position is set, so that jump does not call
        // onPageSelected; wordID was already written directly above.
        contentDetailPager.addOnPageChangeListener(this)

        // LiveData delivers its current value when the activity starts, so the title bar is also
        // drawn for the initial word.
        viewModel.wordID.observe(this, Observer {
            updateTitleBar()
        })

        viewModel.discussionCounts.observe(this, Observer {
            updateDiscussionsButton()
        })
    }

    override fun onPostResume() {

        super.onPostResume()

        val user = TCUser.getShared(viewModel.platformContext)
        // The prompt is skipped if it was already requested, if a non-zero consent type is stored,
        // or if verifiedKind is 1.
        if (viewModel.adConsentRequested || user.adConsentType != 0 || user.verifiedKind == 1) {
            return
        }

        // The flag is set before the asynchronous request, so another resume during the request
        // does not start a second one.
        viewModel.adConsentRequested = true

        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIDs = arrayOf(getString(R.string.admob_publisher_id))
        consentInformation.requestConsentInfoUpdate(publisherIDs, object : ConsentInfoUpdateListener {

            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                
                // The callback can arrive after the activity has begun closing, and then no dialog
                // is shown.
                if (isFinishing) {
                    return
                }

                // When the location is known to be outside the EEA, type 1 is stored without
                // asking.
                if (!consentInformation.isRequestLocationInEeaOrUnknown) {
                    user.setAdConsentType(1, true)
                    return
                }

                // The three buttons store types 1, 2 and 0. Choosing the subscription stores 0, so
                // the check in onPostResume allows the prompt again for a later view model.
                TCPlatformDialogs.customButtonResponses(this@ContentDetailPagerActivity, R.layout.pref_dialog_consent, intArrayOf(R.id.consentPersonalisedButton, R.id.consentNonPersonalisedButton, R.id.consentBuySubscriptionButton)) {
                    when (it) {
                        R.id.consentPersonalisedButton -> user.setAdConsentType(1, true)
                        R.id.consentNonPersonalisedButton -> user.setAdConsentType(2, true)
                        R.id.consentBuySubscriptionButton -> {
                            user.setAdConsentType(0, true)
                            startActivity(Intent(this@ContentDetailPagerActivity, AccountActivity::class.java))
                        }
                    }
                }.show()
            }

            // On failure adConsentRequested stays true, so there is no retry while this view model
            // lives.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
            }
        })
    }

    private fun updateTitleBar() {

        val relatedWordIDsLength = viewModel.relatedWordIDs.size
        // An index of -1 hides the label, both for single-word lists and when wordID is missing
        // from the list.
        val indexIn = if (relatedWordIDsLength > 1) viewModel.relatedWordIDs.indexOf(viewModel.wordID.value ?: 0) else -1
        if (indexIn != -1) {
            val l = if (indexIn == 0) "" else "◀ "
            val r = if (indexIn == relatedWordIDsLength - 1) "" else " ▶"
            // Example with three words: index 0 shows "1 of 3 ▶"-style text, index 1 shows arrows
            // on both sides, and index 2 shows only "◀ ".
            detailIndexTextView.text = l + getString(R.string.card_index, indexIn + 1, relatedWordIDsLength) + r
            detailIndexTextView.visibility = View.VISIBLE
        }
        else {
            detailIndexTextView.visibility = View.GONE
        }
    }

    private fun updateDiscussionsButton() {

        val wordID = viewModel.wordID.value ?: return
        val count = viewModel.discussionCounts.value?.get(wordID)
        // A missing or zero count shows the hint text instead of a count.
        detailDiscussionsButton.text = if (count == null || count == 0) getString(R.string.discussions_hint) else TCL10NUtils.discussionsString(viewModel.platformContext, count)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK results trigger a reload.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            IntentRequests.REQUEST_FOR_DISCUSSIONS -> viewModel.reloadDiscussionCount()
        }
    }

    override fun onPageSelected(position: Int) {

        // Positions past the end of the list leave wordID unchanged.
        if (position < viewModel.relatedWordIDs.size) {
            viewModel.wordID.value = viewModel.relatedWordIDs[position]
        }

        // This is called directly because the wordID observer redraws only the title bar, and the
        // counts observer fires only when the counts themselves change.
        updateDiscussionsButton()
    }
    override fun onPageScrollStateChanged(state: Int) = Unit
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    // The state adapter builds one ContentDetailFragment per related ID and passes the ID as a
    // fragment argument under EXTRA_WORD_ID.
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return viewModel.relatedWordIDs.size
        }

        override fun getItem(position: Int): Fragment {

            val fragment = ContentDetailFragment()
            val bundle = Bundle()
            bundle.putInt(EXTRA_WORD_ID, viewModel.relatedWordIDs[position])
            fragment.arguments = bundle
            return fragment
        }
    }

    companion object {

        /**
         * The same key is read from the launching intent and from each page fragment's arguments.
         */
        const val EXTRA_WORD_ID = "word-id"
        const val EXTRA_RELATED_WORD_IDS = "related-word-ids"

        const val RESULT_EXTRA_SEARCH_TEXT = "text"

        @JvmStatic
        fun startDetailsActivity(sourceActivity: Activity, wordID: Int, relatedWordIDs: IntArray?, requestId: Int?) {

            val intent = Intent(sourceActivity, ContentDetailPagerActivity::class.java)
            intent.putExtra(EXTRA_WORD_ID, wordID)
            if (relatedWordIDs != null) {
                intent.putExtra(EXTRA_RELATED_WORD_IDS, relatedWordIDs)
            }

            if (requestId != null) {
                sourceActivity.startActivityForResult(intent, requestId)
            }
            else {
                sourceActivity.startActivity(intent)
            }
        }
    }
}
