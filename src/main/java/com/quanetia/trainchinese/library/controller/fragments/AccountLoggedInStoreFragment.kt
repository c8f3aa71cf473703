/*
 * Shows the signed-in account and a store for subscription packages, chosen with one segmented
 * group for list amounts and one for month amounts. onViewCreated reads the shared user to decide
 * which groups stay visible and builds one product view holder per id from the remaining buttons.
 * It then asks the listener for inventory to fill in prices and preselects default buttons. Every
 * checked change runs updateSelectedProduct, which finds the holder matching both checked buttons
 * and refreshes price, bonus texts and the purchase button. The listener exists only between
 * onAttach and onDetach, and view lookups use requireView, so this work is tied to the view's
 * lifetime.
 */
package com.quanetia.trainchinese.library.controller.fragments

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.library.controller.AccountActivity
import com.quanetia.trainchinese.library.view.TCTogglingRadioButton
import com.quanetia.trainchinese.platform.TCPlatformContext
import com.quanetia.trainchinese.shared.model.TCUser
import com.quanetia.trainchinese.shared.utils.TCL10NUtils
import info.hoang8f.android.segmented.SegmentedGroup
import java.text.NumberFormat
import java.util.Currency

class AccountLoggedInStoreFragment : Fragment() {
    /**
     * The host activity is stored here; several places also cast it to TCPlatformContext, so the
     * host must implement both types or those casts throw.
     */
    private var listener: AccountLoggedInFragmentListener? = null
    private val productIdBase = "com.quanetia.trainchinese.subs"
    /**
     * Maps each list radio button id to its list amount. linkedMapOf keeps insertion order, which
     * the default-selection loop relies on to pick 30 as the first amount above 10. The map is
     * emptied when list buttons are hidden.
     */
    private val listButtonsAndAmounts = linkedMapOf(
        R.id.listButton10 to 10,
        R.id.listButton30 to 30,
        R.id.listButton60 to 60
    )
    /**
     * Month button ids to month counts, in the same ordered form, so the default selection is 6
     * months. The map is emptied when month buttons are hidden.
     */
    private val monthButtonsAndAmounts = linkedMapOf(
        R.id.monthButton3 to 3,
        R.id.monthButton6 to 6,
        R.id.monthButton12 to 12
    )
    /**
     * Filled once in onViewCreated from the two maps, after they may have been cleared, so it only
     * holds products the user can select.
     */
    private val packageViewHolders = ArrayList<AccountStoreProductViewHolder>()

    /**
     * An unchecked group reports -1, which becomes null so that it matches holders built with null
     * for that part. For example, list 30 checked with no month checked matches the "...0.30"
     * holder.
     */
    private fun getSelectedPackageViewHolder(): AccountStoreProductViewHolder? {
        val selectedListResId =
            (requireView().findViewById<View>(R.id.listSegmentedGroup) as SegmentedGroup).checkedRadioButtonId
                .let { if (it == -1) null else it }
        val selectedMonthResId =
            (requireView().findViewById<View>(R.id.monthSegmentedGroup) as SegmentedGroup).checkedRadioButtonId
                .let { if (it == -1) null else it }
        return packageViewHolders.find {
            it.listButtonResId == selectedListResId && it.monthButtonResId == selectedMonthResId
        }
    }

    private var purchaseEnabled = true

    /**
     * Keeps the flag and the button in step, and dims the disabled button to half opacity.
     */
    private fun setPurchaseEnabled(value: Boolean) {
        purchaseEnabled = value
        requireView().findViewById<Button>(R.id.accountStorePurchaseButton).isEnabled = value
        requireView().findViewById<Button>(R.id.accountStorePurchaseButton).alpha =
            if (value) 1.0f else 0.5f
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_logged_in_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val user = TCUser.getShared(listener as TCPlatformContext)
        requireView().findViewById<TextView>(R.id.accountNameTextView).text = user.username

        var showMonthButtons = false
        var showListButtons = false
        // Only when verifiedKind is 1 are groups hidden or made toggleable by subscription state:
        // lifetime plus unlimited lists hides both, lifetime shows lists, unlimited lists shows
        // months, and neither shows both. Any other kind keeps both groups with the non-toggling
        // blurb.
        if (user.verifiedKind == 1) {
            if (user.isVerifiedLifetimeSubscriber) {
                if (user.isVerifiedUnlimitedLists) {
                    showMonthButtons = false
                    showListButtons = false
                    requireView().findViewById<TextView>(R.id.blurbTextView)
                        .setText(R.string.account_blurb_lifetime_unlimited)
                } else {
                    showMonthButtons = false
                    showListButtons = true
                    requireView().findViewById<TextView>(R.id.blurbTextView)
                        .setText(R.string.account_blurb_lifetime)
                }
            } else {
                if (user.isVerifiedUnlimitedLists) {
                    showMonthButtons = true
                    showListButtons = false
                    requireView().findViewById<TextView>(R.id.blurbTextView)
                        .setText(R.string.account_blurb_unlimited)
                } else {
                    showMonthButtons = true
                    showListButtons = true
                    requireView().findViewById<TextView>(R.id.blurbTextView)
                        .setText(R.string.account_blurb_toggling)
                }
            }

            if (showMonthButtons) {
                monthButtonsAndAmounts.forEach {
                    // Ids missing from the layout are skipped, and any present button that is not
                    // a TCTogglingRadioButton is left unchanged.
                    if (view.findViewById<View>(it.key) != null) {
                        (view.findViewById<View>(it.key) as? TCTogglingRadioButton)?.setToggleable(
                            true
                        )
                    }
                }
            } else {
                // Clearing the map means no month products are built below, and month lookups in
                // the inventory callback and updateSelectedProduct return null.
                monthButtonsAndAmounts.clear()
                requireView().findViewById<View>(R.id.monthSegmentedGroup).visibility = View.GONE
                requireView().findViewById<View>(R.id.accountStoreMonthsBonusLayout).visibility =
                    View.GONE
            }

            if (showListButtons) {
                listButtonsAndAmounts.forEach {
                    if (view.findViewById<View>(it.key) != null) {
                        (view.findViewById<View>(it.key) as? TCTogglingRadioButton)?.setToggleable(
                            true
                        )
                    }
                }
            } else {
                listButtonsAndAmounts.clear()
                requireView().findViewById<View>(R.id.listSegmentedGroup).visibility = View.GONE
                requireView().findViewById<View>(R.id.accountStoreListBonusLayout).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.accountStoreOrPackageListBonusLayout).visibility =
                    View.GONE
            }

            // The see-packages link is kept only when both groups remain visible.
            if (!showMonthButtons || !showListButtons) {
                requireView().findViewById<View>(R.id.accountStoreSeePackagesOrTextView).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.accountStoreSeePackagesButton).visibility =
                    View.GONE
            }
        } else {
            requireView().findViewById<TextView>(R.id.blurbTextView)
                .setText(R.string.account_blurb_nontoggling)
        }

        val userInfoRaw = TCL10NUtils.userInfo(listener as TCPlatformContext)
        // Null user info shows the wait text instead of HTML.
        if (userInfoRaw != null) {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text =
                Html.fromHtml(userInfoRaw)
        } else {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text =
                getString(R.string.common_wait)
        }

        (requireView().findViewById<View>(R.id.monthSegmentedGroup) as SegmentedGroup).setOnCheckedChangeListener { _, _ -> updateSelectedProduct() }
        (requireView().findViewById<View>(R.id.listSegmentedGroup) as SegmentedGroup).setOnCheckedChangeListener { _, _ -> updateSelectedProduct() }

        (requireView().findViewById<View>(R.id.accountStoreSeePackagesButton)).setOnClickListener {
            listener?.onAccountLoggedInFragmentRequestedSubscriptionPackages()
        }

        // Product ids have the form <base>.<months>.<lists>, with 0 for a part that is not included
        listButtonsAndAmounts.forEach {
            // A list-only product with 0 months, such as "...subs.0.30".
            packageViewHolders.add(
                AccountStoreProductViewHolder(
                    "$productIdBase.0.${it.value}", it.key, null
                )
            )
            // A combined product for this list amount with each month amount, such as
            // "...subs.6.30". With both maps full this adds 9 ids, for 15 in total with the 3
            // list-only and 3 month-only ids.
            monthButtonsAndAmounts.forEach { otherMapEntry ->
                packageViewHolders.add(
                    AccountStoreProductViewHolder(
                        "$productIdBase.${otherMapEntry.value}.${it.value}",
                        it.key,
                        otherMapEntry.key
                    )
                )
            }
        }

        // Month-only products with 0 lists, such as "...subs.12.0".
        monthButtonsAndAmounts.forEach {
            packageViewHolders.add(
                AccountStoreProductViewHolder(
                    "$productIdBase.${it.value}.0", null, it.key
                )
            )
        }

        // Purchase stays disabled until inventory arrives and updateSelectedProduct finds a valid
        // selection.
        setPurchaseEnabled(false)

        val currencyFormatter = NumberFormat.getCurrencyInstance()
        // The callback's inventory may be null, and holders without SKU details are skipped, so
        // their price and pricePerDay stay null.
        listener?.onAccountLoggedInFragmentRequestedInventory(packageViewHolders.map { it.productId }) {
            packageViewHolders.forEach { viewHolder ->
                val details = it?.getSkuDetails(viewHolder.productId) ?: return@forEach
                viewHolder.price = details.price

                if (viewHolder.monthButtonResId != null) {
                    monthButtonsAndAmounts[viewHolder.monthButtonResId]?.let { months ->
                        // Price per day, counting each month as 30 days
                        val priceMicros = (details.priceAmountMicros / (30 * months))
                        // One formatter is shared, so its currency is reset for each SKU before
                        // formatting.
                        currencyFormatter.currency =
                            Currency.getInstance(details.priceCurrencyCode)
                        viewHolder.pricePerDay = currencyFormatter.format(
                            priceMicros.toDouble() / 1000000.0
                        )
                    }
                }

                // Runs inside the loop, so the display refreshes after each holder that received
                // details, not once at the end.
                updateSelectedProduct()
            }
        }

        // Checking a button fires the group listener, so updateSelectedProduct runs now with
        // whatever prices exist. If the map was cleared, nothing is checked.
        for (entry in listButtonsAndAmounts) {
            if (entry.value > 10) {
                (requireView().findViewById<View>(R.id.listSegmentedGroup) as SegmentedGroup).check(
                    entry.key
                )
                break
            }
        }

        // Preselects the first month amount above 3, which is 6 with the full map.
        for (entry in monthButtonsAndAmounts) {
            if (entry.value > 3) {
                (requireView().findViewById<View>(R.id.monthSegmentedGroup) as SegmentedGroup).check(
                    entry.key
                )
                break
            }
        }

        requireView().findViewById<View>(R.id.accountStoreBenefitsButton)
            .setOnClickListener {
                listener?.onAccountLoggedInFragmentRequestedSubscriberBenefits()
            }

        requireView().findViewById<View>(R.id.accountLogOutButton)
            .setOnClickListener {
                listener?.onAccountLoggedInFragmentTappedLogOut()
            }

        requireView().findViewById<View>(R.id.accountStorePurchaseButton)
            .setOnClickListener {
                // With no matching holder the tap does nothing.
                val productId = getSelectedPackageViewHolder()?.productId ?: return@setOnClickListener
                listener?.onAccountLoggedInFragmentRequestedPurchase(productId)
            }

        requireView().findViewById<View>(R.id.accountStoreOnlineButton)
            .setOnClickListener {
                // A detached fragment has a null listener, so the tap is ignored.
                listener?.let { context ->
                    AccountActivity.startWebsiteActivityForUpgrades(
                        context as TCPlatformContext
                    )
                }
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener interface, otherwise attaching throws.
        if (context is AccountLoggedInFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the clicks and inventory callback above do nothing after detach.
        listener = null
    }

    /**
     * Recomputes the whole store area from the current checked buttons and the holders' loaded
     * prices.
     */
    private fun updateSelectedProduct() {
        // No holder matches, for example when both groups are unchecked, so the price is cleared,
        // all bonus rows are hidden and purchase is disabled.
        val selectedPackage = getSelectedPackageViewHolder() ?: run {
            setPurchaseEnabled(false)
            requireView().findViewById<TextView>(R.id.accountStorePriceText).text = ""
            requireView().findViewById<View>(R.id.accountStoreListBonusLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.accountStoreOrPackageListBonusLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.accountStoreMonthsBonusLayout).visibility = View.GONE
            return
        }

        // pricePerDay is set only for holders with a month part whose details loaded.
        if (selectedPackage.pricePerDay != null) {
            requireView().findViewById<TextView>(R.id.accountStoreMonthsBonusText).text =
                Html.fromHtml(getString(R.string.account_store_months_bonus_format, selectedPackage.pricePerDay))
            requireView().findViewById<View>(R.id.accountStoreMonthsBonusLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.accountStoreMonthsBonusLayout).visibility = View.GONE
        }

        // Null when the list group is unchecked or the list map was cleared.
        val listsBonus = (requireView().findViewById<View>(R.id.listSegmentedGroup) as SegmentedGroup).let {
            if (it.checkedRadioButtonId == -1) null else listButtonsAndAmounts[it.checkedRadioButtonId]
        }

        if (listsBonus != null) {
            // The card count shown is listsBonus * 100, so 30 lists is shown as 3000 cards.
            requireView().findViewById<TextView>(R.id.accountStoreListAmountText).text =
                Html.fromHtml(
                    getString(
                        R.string.account_store_lists_bonus_format,
                        TCL10NUtils.cardsString(listener as TCPlatformContext, listsBonus * 100, false)
                    )
                )

            requireView().findViewById<View>(R.id.accountStoreListBonusLayout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.accountStoreOrPackageListBonusLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.accountStoreListBonusLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.accountStoreOrPackageListBonusLayout).visibility = View.GONE
        }

        // Null until this holder's details arrive from inventory.
        requireView().findViewById<TextView>(R.id.accountStorePriceText).text =
            selectedPackage.price

        val user = TCUser.getShared(listener as TCPlatformContext)
        // With verifiedKind 1, any matching package can be bought. Otherwise both a month and a
        // list button must be checked, so only combined packages enable purchase.
        if (user.verifiedKind == 1) {
            setPurchaseEnabled(true)
        } else {
            val monthBonus = (requireView().findViewById<View>(R.id.monthSegmentedGroup) as SegmentedGroup).let {
                if (it.checkedRadioButtonId == -1) null else monthButtonsAndAmounts[it.checkedRadioButtonId]
            }
            setPurchaseEnabled(monthBonus != null && listsBonus != null)
        }
    }
}
