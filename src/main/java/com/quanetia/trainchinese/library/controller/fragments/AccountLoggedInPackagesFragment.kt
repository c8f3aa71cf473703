/*
 * Shows the logged-in user's name and info beside three subscription packages, and lets the user
 * pick one and buy it through the host. onAttach requires the host context to implement
 * AccountLoggedInFragmentListener, which then supplies user data, prices and purchase handling.
 * onViewCreated builds the package holders, preselects the middle package, disables purchasing and
 * asks the host for inventory. The inventory completion fills in prices and re-enables purchasing
 * only when an inventory arrives.
 */
package com.quanetia.trainchinese.library.controller.fragments

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.shared.model.TCUser
import com.quanetia.trainchinese.shared.utils.TCL10NUtils

class AccountLoggedInPackagesFragment : Fragment() {

    private var listener: AccountLoggedInFragmentListener? = null
    /**
     * Index 1 is the default selection, and this order sets the order of product ids sent for the
     * inventory lookup.
     */
    private var packageViewHolders = arrayOf<AccountPackageViewHolder>()

    // Enables the purchase button and dims it while disabled
    private var purchaseEnabled = true; set(value) {
        field = value
        // The setter calls requireView, which throws when no view exists, so this may only be
        // assigned while the view is alive.
        requireView().findViewById<Button>(R.id.accountPackagePurchaseButton).isEnabled = value
        requireView().findViewById<Button>(R.id.accountPackagePurchaseButton).alpha = if (value) 1f else 0.5f
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_logged_in_packages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onAttach runs before onViewCreated, so listener is already set here unless the fragment
        // was detached.
        val user = TCUser.getShared(listener)

        requireView().findViewById<TextView>(R.id.accountNameTextView).text = user.username
        val info = TCL10NUtils.userInfo(listener)
        // The info string is parsed as HTML; when none is available yet, the common wait text is
        // shown instead.
        if (info != null) {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text = Html.fromHtml(info)
        } else {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text = getString(R.string.common_wait)
        }

        // Each holder pairs a product id with its layout, its price label and the string resources
        // shown when it is selected; casual and serious share one bonus resource.
        this.packageViewHolders = arrayOf(
                AccountPackageViewHolder("com.quanetia.trainchinese.subs.3.10", requireView().findViewById<ViewGroup>(R.id.accountLayoutCasual), requireView().findViewById<TextView>(R.id.accountPriceCasual), R.string.account_package_casual_time, R.string.account_package_casual_lists, R.string.account_store_or_package_lists_bonus),
                AccountPackageViewHolder("com.quanetia.trainchinese.subs.6.30", requireView().findViewById<ViewGroup>(R.id.accountLayoutSerious), requireView().findViewById<TextView>(R.id.accountPriceSerious), R.string.account_package_serious_time, R.string.account_package_serious_lists, R.string.account_store_or_package_lists_bonus),
                AccountPackageViewHolder("com.quanetia.trainchinese.subs.lifetime", requireView().findViewById<ViewGroup>(R.id.accountLayoutLifetime), requireView().findViewById<TextView>(R.id.accountPriceLifetime), R.string.account_package_lifetime_time, R.string.account_package_lifetime_lists, R.string.account_package_lifetime_bonus)
        )

        for (holder in this.packageViewHolders) {
            // This placeholder stays in place if the inventory has no details for the product.
            holder.priceTextView.text = "..."
            holder.parentLayout.isClickable = true
            holder.parentLayout.setOnClickListener {
                this.selectPackage(holder.productId)
            }
        }

        // The second holder (subs.6.30) starts selected, and purchasing stays off until prices are
        // known.
        this.selectPackage(this.packageViewHolders[1].productId)
        this.purchaseEnabled = false

        this.listener?.onAccountLoggedInFragmentRequestedInventory(
                this.packageViewHolders.map { it.productId }
        ) { inventory ->
            for (holder in this.packageViewHolders) {
                // A null inventory gives null details for every holder, so all placeholders
                // remain.
                val skuDetails = inventory?.getSkuDetails(holder.productId)
                if (skuDetails != null) {
                    holder.priceTextView.text = skuDetails.price
                }
            }
            // A failed lookup leaves the purchase button disabled and dimmed at half alpha.
            this.purchaseEnabled = inventory != null
        }

        requireView().findViewById<Button>(R.id.accountPackagePurchaseButton).setOnClickListener {
            for (holder in this.packageViewHolders) {
                // selectPackage leaves exactly one layout selected, so one tap sends one purchase
                // request, with the button disabled first to block repeat taps.
                if (holder.parentLayout.isSelected) {
                    this.purchaseEnabled = false
                    this.listener?.onAccountLoggedInFragmentRequestedPurchase(holder.productId)
                }
            }
        }

        requireView().findViewById<Button>(R.id.accountPackagesSeeStoreButton).setOnClickListener {
            this.listener?.onAccountLoggedInFragmentRequestedCustomSubscription()
        }

        requireView().findViewById<Button>(R.id.accountPackageBenefitsButton).setOnClickListener {
            this.listener?.onAccountLoggedInFragmentRequestedSubscriberBenefits()
        }

        requireView().findViewById<Button>(R.id.accountLogOutButton).setOnClickListener {
            this.listener?.onAccountLoggedInFragmentTappedLogOut()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the listener fails at attach time with a
        // RuntimeException.
        if (context is AccountLoggedInFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Once this is cleared, the safe calls below turn later taps and callbacks into no-ops.
        listener = null
    }

    private fun selectPackage(productId: String) {
        // first throws NoSuchElementException for an unknown id; the callers only pass ids taken
        // from the holders.
        val holder = this.packageViewHolders.first { it.productId == productId }

        for (thisHolder in this.packageViewHolders) {
            // This marks the matching layout selected and clears every other one.
            thisHolder.parentLayout.isSelected = thisHolder == holder
        }

        // The three detail texts come from the chosen holder's resources and are rendered as HTML.
        requireView().findViewById<TextView>(R.id.accountPackageTimeText).text = Html.fromHtml(this.getString(holder.timeTextResId))
        requireView().findViewById<TextView>(R.id.accountPackageListsText).text = Html.fromHtml(this.getString(holder.listsTextResId))
        requireView().findViewById<TextView>(R.id.accountPackageBonusText).text = Html.fromHtml(this.getString(holder.bonusTextResId))
    }
}
