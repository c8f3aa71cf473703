/*
 * Drives the account screen, where one container shows the logged-out, packages or custom-store
 * fragment, chosen by showFragmentForUser from the user's verified state and showingPackages.
 * Creating an account posts the details to the server and then logs in. Logging in stores the name
 * and password and runs a synch in TCUpdateActivity, whose result decides what is shown next. The
 * logged-in fragments get prices and purchases through the billing helper. That helper is null
 * after a failed setup or after onDestroy, so every billing request checks it first.
 */
package com.quanetia.trainchinese.library.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.quanetia.trainchinese.library.R
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedInFragmentListener
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedInPackagesFragment
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedInStoreFragment
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedOutFragment
import com.quanetia.trainchinese.library.store.util.IabHelper
import com.quanetia.trainchinese.library.store.util.Inventory
import com.quanetia.trainchinese.platform.TCPlatformContext
import com.quanetia.trainchinese.platform.TCPlatformDialogs
import com.quanetia.trainchinese.shared.model.TCUser
import com.quanetia.trainchinese.shared.utils.TCDownloadTask
import com.quanetia.trainchinese.shared.utils.TCL10NUtils
import com.quanetia.trainchinese.shared.utils.TCServerConstants
import java.net.URLEncoder

/**
 * The account screen: logged out, it creates an account or logs in (a synch with the name and
 * password); logged in, it offers subscription packages or a custom subscription through billing.
 */
class AccountActivity : FragmentActivity(), TCPlatformContext, AccountLoggedInFragmentListener,
    AccountLoggedOutFragment.OnFragmentInteractionListener {

    /**
     * The two request codes only need to differ, because onActivityResult sends REQUEST_SYNCH to
     * its own branch and everything else to the billing helper.
     */
    companion object {
        private const val REQUEST_SYNCH = 183
        private const val REQUEST_PURCHASE = 1591
        private const val BILLING_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

        /** Opens the website's subscription page for the user. */
        fun startWebsiteActivityForUpgrades(context: TCPlatformContext) {
            // A missing username becomes an empty one; it is URL-encoded in UTF-8 before being
            // appended to the upgrade address.
            val username = TCUser.getShared(context).username ?: ""
            val uri = Uri.parse(TCServerConstants.URL_UPGRADE_ONLINE + "uname=" + URLEncoder.encode(username, "UTF-8"))
            // NEW_TASK lets this start from a context that is not an activity.
            context.androidContext.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private var billing: IabHelper? = null
    /**
     * True shows the packages fragment and false the custom store; it matters only once the user
     * is verified.
     */
    private var showingPackages = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        // Subscribers start on the custom store; everyone else starts on the packages.
        showingPackages = TCUser.getShared(this).verifiedKind != TCUser.KIND_SUBSCRIBER
        val helper = IabHelper(this, BILLING_PUBLIC_KEY)
        billing = helper
        // The logged-in screens ask for prices as they open, so they are shown once billing is set up.
        helper.startSetup { result ->
            if (!result.isSuccess) billing = null
            // Runs whether setup succeeded or not; after a failure the fragments find billing null
            // and get no prices.
            showFragmentForUser()
        }
    }

    override fun onDestroy() {
        // Nulling the helper makes later inventory and purchase requests return at once instead of
        // using a disposed helper.
        billing?.dispose()
        billing = null
        super.onDestroy()
    }

    private fun showFragmentForUser() {
        // Setup and purchase callbacks can arrive after the activity has started closing, and no
        // fragment is committed then.
        if (isFinishing) return
        // An unverified user gets the logged-out screen whatever showingPackages holds.
        val fragment: Fragment = when {
            !TCUser.getShared(this).verified -> AccountLoggedOutFragment()
            showingPackages -> AccountLoggedInPackagesFragment()
            else -> AccountLoggedInStoreFragment()
        }
        // commitAllowingStateLoss is used because callbacks may arrive after the state has been
        // saved, when a plain commit throws.
        supportFragmentManager.beginTransaction().replace(R.id.accountFragmentContainer, fragment).commitAllowingStateLoss()
    }

    override fun onAccountLoggedOutFragmentTappedLogIn() {
        TCAccountDialog.logIn(this) { name, _, password -> logIn(name, password) }
    }

    override fun onAccountLoggedOutFragmentTappedCreateAccount() {
        TCAccountDialog.createAccount(this) { name, email, password ->
            val progress = TCPlatformDialogs.progress(this, getString(R.string.common_wait), true)
            progress.show()
            val task = TCDownloadTask(this, TCServerConstants.URL_CREATE_ACCOUNT, "POST", 30, null, object : TCDownloadTask.Listener {
                override fun onDownloadFinished(response: String?) {
                    // The progress dialog is hidden on every outcome, including failure.
                    progress.hide()
                    // The server answers as to a synch: an abort line names the refusal.
                    val refusal = response?.lines()?.firstOrNull { it.startsWith(">:") }?.substring(2)
                    // Any line starting with >: counts and the first one wins; its two-character
                    // marker is cut off before the message is looked up.
                    if (refusal != null) {
                        TCPlatformDialogs.alert(this@AccountActivity, getString(R.string.common_error),
                            TCL10NUtils.alertMessageForAbortedSynch(this@AccountActivity, refusal)).show()
                    } else {
                        logIn(name, password)
                    }
                }

                override fun onDownloadProgress(percent: Int) {}

                override fun onDownloadFailed(reason: Int): TCPlatformContext {
                    progress.hide()
                    return this@AccountActivity
                }
            })
            // These are sent as POST parameters over HTTPS, together with the app's language code
            // from the resources.
            task.addParameter("uname", name)
            task.addParameter("email", email)
            task.addParameter("pw", password)
            task.addParameter("language", languageCode)
            task.setUseHTTPS(true)
            task.execute()
        }
    }

    /** Logging in is a synch with the new name and password; the server verifies the user or refuses. */
    private fun logIn(name: String, password: String) {
        val user = TCUser.getShared(this)
        // The previous user's state is reset before the new name and password go in, so the synch
        // runs for the new account only.
        user.resetForUserChange()
        user.setUsername(name, false).setPassword(password, true)
        // Stats are suppressed for this synch, and its result comes back under REQUEST_SYNCH.
        startActivityForResult(Intent(this, TCUpdateActivity::class.java).putExtra(TCUpdateActivity.EXTRA_SUPPRESS_STATS, true), REQUEST_SYNCH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The synch's result code is not checked; the user's verified flag alone decides what
        // follows.
        if (requestCode == REQUEST_SYNCH) {
            // A refused login leaves no name and password behind.
            if (!TCUser.getShared(this).verified) TCUser.getShared(this).resetForUserChange()
            // Recomputed because the login may have changed the user's kind, so a subscriber lands
            // on the custom store.
            showingPackages = TCUser.getShared(this).verifiedKind != TCUser.KIND_SUBSCRIBER
            showFragmentForUser()
        } else {
            // Every other result, including the purchase flow's, goes to the billing helper when
            // there is one.
            billing?.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAccountLoggedInFragmentTappedLogOut() {
        // The screen is rebuilt from the user's state after the reset.
        TCUser.getShared(this).resetForUserChange()
        showFragmentForUser()
    }

    override fun onAccountLoggedInFragmentRequestedCustomSubscription() {
        showingPackages = false
        showFragmentForUser()
    }

    override fun onAccountLoggedInFragmentRequestedSubscriptionPackages() {
        showingPackages = true
        showFragmentForUser()
    }

    override fun onAccountLoggedInFragmentRequestedSubscriberBenefits() {
        startActivity(Intent(this, SubscriberBenefitsActivity::class.java))
    }

    override fun onAccountLoggedInFragmentRequestedInventory(productIds: List<String>, completion: (inventory: Inventory?) -> Unit) {
        // Without billing, the completion gets null at once; return completion(null) calls it and
        // leaves the function.
        val helper = billing ?: return completion(null)
        try {
            // Every failure reaches the fragment as a null inventory, whether it is a failed
            // result, a missing helper or another billing operation already running.
            helper.queryInventoryAsync(true, null, productIds) { result, inventory -> completion(if (result.isSuccess) inventory else null) }
        } catch (e: IabHelper.IabAsyncInProgressException) {
            completion(null)
        }
    }

    override fun onAccountLoggedInFragmentRequestedPurchase(productId: String) {
        // Without billing, a purchase tap does nothing.
        val helper = billing ?: return
        val user = TCUser.getShared(this)
        try {
            // The username, or an empty string when there is none, is passed as the flow's last
            // argument.
            helper.launchPurchaseFlow(this, productId, REQUEST_PURCHASE, { result, purchase ->
                if (result.isFailure) {
                    TCPlatformDialogs.alert(this, R.string.common_store_purchase_failed).show()
                } else {
                    // On success the SKU is recorded on the user; the fragment is rebuilt after
                    // either outcome.
                    user.addPurchasedProductID(purchase.sku, true)
                    TCPlatformDialogs.alert(this, R.string.common_store_thank_you).show()
                }
                showFragmentForUser()
            }, user.username ?: "")
        } catch (e: IabHelper.IabAsyncInProgressException) {
            // Thrown while another billing operation is still running; the user is told instead of
            // a second flow being started.
            TCPlatformDialogs.alert(this, R.string.google_store_synchronising).show()
        }
    }

    override fun getLanguageCode(): String = getString(R.string.language_code)

    override fun getAndroidContext(): Activity = this
}
