/*
 * Each test starts from freshDevice() and a newly built AccountActivity, then drives it through
 * button taps and the account dialog. It passes the started synch to synchStartedBy(account), then
 * checks the shared TCUser, the fragment in the container and the server's account records.
 * Accounts for the login and store tests are made directly on the server by register(), without
 * going through the create flow.
 */
package com.quanetia.trainchinese.library.controller;

import static com.quanetia.trainchinese.library.controller.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedInPackagesFragment;
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedInStoreFragment;
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedOutFragment;
import com.quanetia.trainchinese.library.store.util.IabHelper;
import com.quanetia.trainchinese.library.store.util.SkuDetails;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account screen against the stand-in server: creating an account, logging in, the store. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	/**
	 * Replaced in the first test after the user is reset, so the helpers always act on the latest
	 * activity.
	 */
	private AccountActivity account;

	@Before
	public void setUp() throws Exception {
		freshDevice();
		account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// Idles the main looper so work queued during setup has run before the first assertion.
		idle();
	}

	/**
	 * Every tap is followed by an idle, so the dialogs and fragment changes the click queued are
	 * in place for the next step.
	 */
	private void tap(int button) {
		account.findViewById(button).performClick();
		idle();
	}

	/** Fills the account dialog (name, e-mail when asked, password) and confirms it. */
	private void enter(String name, String email, String password) {
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.accountDialogName)).setText(name);
		((EditText) dialog.findViewById(R.id.accountDialogEmail)).setText(email);
		((EditText) dialog.findViewById(R.id.accountDialogPassword)).setText(password);
		// Confirms with the positive button, then idles so whatever the confirmation queued has
		// run before the next check.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Object shownFragment() {
		return account.getSupportFragmentManager().findFragmentById(R.id.accountFragmentContainer);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Uses the server's parameter keys uname, pw and email, with the e-mail derived from the name;
	 * the current time is passed as the registration time.
	 */
	private void register(String name, String password) {
		Map<String, String> p = new HashMap<>();
		p.put("uname", name);
		p.put("pw", password);
		p.put("email", name + "@mail.example");
		server.accounts.register(p, System.currentTimeMillis());
	}

	@Test
	public void createsAnAccountAndLogsIntoIt_aTakenNameIsRefused() {
		assertTrue(shownFragment() instanceof AccountLoggedOutFragment);
		tap(R.id.createAccountButton);
		enter("lena", "lena@mail.example", "xiexie1");
		synchStartedBy(account);

		TCUser user = TCUser.getShared(account);
		assertTrue(user.getVerified());
		assertEquals(TCUser.KIND_FREE, user.getVerifiedKind());
		// The verified ID is the server's numeric account ID as a string.
		assertEquals("" + server.accounts.account("lena").id, user.getVerifiedID());
		assertTrue(shownFragment() instanceof AccountLoggedInPackagesFragment);
		assertEquals("lena", ((TextView) account.findViewById(R.id.accountNameTextView)).getText().toString());

		// Resetting the user and building a new activity returns to the logged-out state before
		// the second attempt.
		user.resetForUserChange();
		account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		idle();
		tap(R.id.createAccountButton);
		enter("lena", "other@mail.example", "zaijian2");
		// The taken name is refused with a message, no activity is started for a result, and the
		// server keeps the first account's e-mail.
		assertEquals(account.getString(R.string.alert_nickname_already_used), message(latestDialog()));
		assertNull(shadowOf(account).getNextStartedActivityForResult());
		assertEquals("lena@mail.example", server.accounts.account("lena").email);
	}

	@Test
	public void logsIn_aWrongPasswordIsRefused() {
		register("mark", "nihao12");
		tap(R.id.logInButton);
		enter("mark", "", "nihao13");
		TCUpdateActivity synch = synchStartedBy(account);
		// The refusal shows in the synch activity, so the expected text comes from its resources;
		// the user stays unverified with no username.
		assertEquals(synch.getString(R.string.alert_bad_password), message(latestDialog()));
		assertFalse(TCUser.getShared(account).getVerified());
		assertNull(TCUser.getShared(account).getUsername());
		assertTrue(shownFragment() instanceof AccountLoggedOutFragment);

		tap(R.id.logInButton);
		enter("mark", "", "nihao12");
		synchStartedBy(account);
		assertTrue(TCUser.getShared(account).getVerified());
		assertEquals("mark", TCUser.getShared(account).getUsername());
		assertTrue(shownFragment() instanceof AccountLoggedInPackagesFragment);
	}

	@Test
	public void storeOffersSubscriptions_anUnpaidPurchaseLeavesTheAccountFree() {
		register("olga", "pengyou1");
		// Two subscription products are listed, and no lifetime product.
		IabHelper.listProduct("com.quanetia.trainchinese.subs.6.30", new SkuDetails("6 months, 30 lists", "", 1490000000L, "RUB"));
		IabHelper.listProduct("com.quanetia.trainchinese.subs.6.10", new SkuDetails("6 months, 10 lists", "", 990000000L, "RUB"));
		tap(R.id.logInButton);
		enter("olga", "", "pengyou1");
		synchStartedBy(account);

		TextView serious = account.findViewById(R.id.accountPriceSerious);
		// The expected price is built by SkuDetails.getPrice from the same amount and currency, so
		// the check does not depend on how prices are formatted.
		assertEquals(new SkuDetails("", "", 1490000000L, "RUB").getPrice(), serious.getText().toString());
		// With no lifetime product listed, its price text stays "...".
		assertEquals("...", ((TextView) account.findViewById(R.id.accountPriceLifetime)).getText().toString());

		tap(R.id.accountPackagesSeeStoreButton);
		assertTrue(shownFragment() instanceof AccountLoggedInStoreFragment);
		account.findViewById(R.id.listButton10).performClick();
		idle();
		assertEquals(new SkuDetails("", "", 990000000L, "RUB").getPrice(),
				((TextView) account.findViewById(R.id.accountStorePriceText)).getText().toString());
		// The purchase must fail: the alert shows, the user stays free without the product
		// recorded, and the server's account kind stays 0.
		tap(R.id.accountStorePurchaseButton);

		assertEquals(account.getString(R.string.common_store_purchase_failed), message(latestDialog()));
		assertEquals(TCUser.KIND_FREE, TCUser.getShared(account).getVerifiedKind());
		assertFalse(TCUser.getShared(account).getProductPurchasedWithID("com.quanetia.trainchinese.subs.6.10"));
		assertEquals(0, server.accounts.account("olga").kind);
	}
}
