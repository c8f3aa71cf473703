/*
 * Keeps the state behind a pager of content details: the word on display, the related word IDs and
 * their discussion counts, which are published as LiveData. Assigning relatedWordIDs starts a
 * download of counts for every related word. reloadDiscussionCount refreshes only the current
 * word's entry once a map exists; otherwise it falls back to the full download. An aborted
 * download leaves the current value unchanged.
 */
package com.quanetia.trainchinese.library.viewmodel

import android.app.Application
import android.util.SparseIntArray

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.quanetia.trainchinese.platform.TCPlatformContext
import com.quanetia.trainchinese.shared.utils.TCContentBridge

class ContentDetailPagerViewModel(application: Application) : AndroidViewModel(application) {

	/**
	 * The non-null assertion makes construction throw if no platform context can be derived.
	 */
	val platformContext = TCPlatformContext.Implementation.platformContextFromContext(application.applicationContext)!!

	val wordID = MutableLiveData<Int>()

	var adConsentRequested = false

	var relatedWordIDs = intArrayOf()
		set(value) {
			field = value
			// Every assignment starts a new download, even when the array is unchanged.
			reloadDiscussionCounts()
		}

	val discussionCounts = MutableLiveData<SparseIntArray>()

	private fun reloadDiscussionCounts() {
		TCContentBridge.downloadDiscussionCounts(platformContext, relatedWordIDs, object : TCContentBridge.DiscussionCountsListener {
			override fun onDiscussionCountsDetermined(discussionsCounts: SparseIntArray?) {
				// Replaces the whole map; a null result makes the next reloadDiscussionCount do a
				// full download.
				discussionCounts.value = discussionsCounts
			}
			override fun onAborted(reason: Int) {}
		})
	}

	fun reloadDiscussionCount() {
		if (discussionCounts.value == null) reloadDiscussionCounts()
		else {
			val wordID = wordID.value ?: return
			TCContentBridge.downloadDiscussionCounts(platformContext, intArrayOf(wordID), object : TCContentBridge.DiscussionCountsListener {
				override fun onDiscussionCountsDetermined(discussionsCounts: SparseIntArray?) {
					// SparseIntArray.get gives 0 for a missing key, so a reply without this word
					// records 0.
					val count = discussionsCounts?.get(wordID) ?: return
					val map = discussionCounts.value ?: return
					map.put(wordID, count)
					// The same map is reassigned after being changed in place so that observers
					// are notified.
					discussionCounts.value = map
				}
				override fun onAborted(reason: Int) {}
			})
		}
	}

}
