/*
 * Shows a subscriber-benefits screen with four install buttons and a close button. Each install
 * button hands a package name to TCAppGalleryActivity.openStore to open that companion app's store
 * page, and the close button finishes the activity.
 */
package com.quanetia.trainchinese.library.controller

import android.app.Activity
import android.os.Bundle
import com.quanetia.shared.appgallery.TCAppGalleryActivity
import com.quanetia.trainchinese.library.R
import kotlinx.android.synthetic.main.activity_subscriber_benefits.*

class SubscriberBenefitsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriber_benefits)

        // All four buttons pass the same number 27 together with their own package name.
        accountBenefitsInstallButtonWriter.setOnClickListener { TCAppGalleryActivity.openStore(this, "com.quanetia.chinesewriterlite", 27) }
        accountBenefitsInstallButtonPinyin.setOnClickListener { TCAppGalleryActivity.openStore(this, "com.quanetia.pinyintrainerlite", 27) }
        accountBenefitsInstallButtonNumbers.setOnClickListener {TCAppGalleryActivity.openStore(this, "com.quanetia.numbertrainerlite", 27) }
        accountBenefitsInstallButtonAudio.setOnClickListener { TCAppGalleryActivity.openStore(this, "com.quanetia.chineselistenerlite", 27) }
        accountBenefitsCloseButton.setOnClickListener { finish() }
    }
}
