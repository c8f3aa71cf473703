/*
 * Hides the content detail fragment's ad banner and logs an analytics event when a banner ad fails
 * to load.
 */
package com.quanetia.trainchinese.library.controller

import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.quanetia.trainchinese.library.R

internal class ContentDetailAdListener(private val fragment: ContentDetailFragment) : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {
        // The fragment may have no view, or its view may lack the banner layout; in either case
        // nothing happens.
        if (fragment.view != null)
            if (fragment.view!!.findViewById<View?>(R.id.adBannerLayout) != null) {
                fragment.view!!.findViewById<LinearLayout>(R.id.adBannerLayout)!!.visibility = View.GONE
                fragment.firebaseAnalytics.logEvent("detail_ad_failed", null)
            }
    }

}
