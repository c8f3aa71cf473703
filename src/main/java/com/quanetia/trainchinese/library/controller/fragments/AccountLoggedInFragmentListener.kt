/*
 * Callbacks the host context implements so the logged-in account screen can ask it to log out,
 * open subscription screens, look up product inventory or start a purchase.
 */
package com.quanetia.trainchinese.library.controller.fragments

import com.quanetia.trainchinese.library.store.util.Inventory
import com.quanetia.trainchinese.platform.TCPlatformContext

interface AccountLoggedInFragmentListener : TCPlatformContext {
    fun onAccountLoggedInFragmentTappedLogOut()
    fun onAccountLoggedInFragmentRequestedCustomSubscription()
    fun onAccountLoggedInFragmentRequestedSubscriptionPackages()
    fun onAccountLoggedInFragmentRequestedSubscriberBenefits()
    /**
     * The result arrives later through completion; the packages fragment treats a null inventory
     * as a failed lookup and keeps purchasing disabled.
     */
    fun onAccountLoggedInFragmentRequestedInventory(productIds: List<String>, completion: (inventory: Inventory?) -> Unit)
    fun onAccountLoggedInFragmentRequestedPurchase(productId: String)
}
