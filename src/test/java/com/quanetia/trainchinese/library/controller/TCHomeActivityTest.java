/*
 * Drives the home activity end to end under Robolectric, as a user would. Each test opens it
 * through the package's launch intent, a share intent or a view intent, then taps list rows, tabs
 * and footer buttons, answers dialogs, and checks what the rows show. A row is compared as the
 * visible texts of its view tree, each set between bars, so a row showing 猫, māo, кошка and сущ
 * reads "|猫|māo|кошка|сущ|". Tests that need an account first register it on a stub server and
 * synch the device by running the update activity before the home screen starts. Background tasks
 * run at once on the calling thread, and the helpers call idle after each action.
 */
package com.quanetia.trainchinese.library.controller;

import static com.quanetia.trainchinese.library.controller.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quanetia.stubserver.StubAccounts;
import com.quanetia.stubserver.StubServer;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.controller.fragments.AccountLoggedOutFragment;
import com.quanetia.trainchinese.library.view.TCAbstractSectionedListAdapter.Section;
import com.quanetia.trainchinese.library.view.TCAbstractCardTrainingLayout;
import com.quanetia.trainchinese.library.view.TCListAdapter;
import com.quanetia.trainchinese.library.view.TCViewFlipper;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.shared.model.*;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The home screen as the user drives it, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class TCHomeActivityTest {
	/**
	 * Kept so that a test can destroy the activity or hand it a new intent after launch; the share
	 * test never sets it.
	 */
	private ActivityController<TCHomeActivity> controller;
	private TCHomeActivity home;

	@Before
	public void freshDevice() throws Exception {
		// Makes every paused AsyncTask run its background work synchronously on the thread that
		// executes it, so the work a tap starts has finished when the tap returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each call names a class and one of its shared-instance fields. Together with the two
		// resets below, this keeps state that one test leaves in statics from reaching the next
		// test; the first-start test relies on this to see the storage question.
		forget(TCCardStore.class, "sharedCardStore");
		forget(TCUser.class, "shared");
		forget(TCDictionaryStore.class, "sharedDictionaryStore");
		forget(TCSharedStore.class, "sharedSharedStore");
		forget(TCTempStore.class, "sharedTempStore");
		TCPlatformPreferences.sharedDefaultPreferences = null;
		TCContentBridge.resetLastListsImportedInto();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000); // 400 MB free
	}

	/** Starts the app as the launcher does (the manifest's launcher entry). */
	private void launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails the test if the manifest's launcher entry points at another activity, since launch
		// and start open the app this way.
		assertEquals(TCHomeActivity.class.getName(), launcher.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and becoming
		// visible.
		controller = Robolectric.buildActivity(TCHomeActivity.class, launcher).setup();
		home = controller.get();
		idle();
	}

	/** A later start: the dictionary's place was chosen at the first, and the tour seen. */
	private void start() {
		// Choosing internal storage before the launch lets a later start skip the storage question
		// that the first-start test answers by hand.
		TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(RuntimeEnvironment.getApplication())).setUseExternalStorage(false, true);
		launch();
		// The intent is taken and dropped so that a test's later getNextStartedActivity call
		// returns only what that test started.
		shadowOf(home).getNextStartedActivity(); // the tour, first time only
	}

	/** An account on the server (with these cards in a list), this device logged in and synched, as the account screen leaves it. */
	private StubAccounts.Account logIn(String name, int... words) {
		server = StubServer.start();
		Map<String, String> p = new HashMap<>();
		p.put("uname", name);
		p.put("pw", "pengyou5");
		p.put("email", name + "@mail.example");
		// This password must match the one set on the device's user below, and the writer test
		// expects it back in the writer's intent.
		server.accounts.register(p, System.currentTimeMillis());
		StubAccounts.Account account = server.accounts.account(name);
		// With no word ids, the account gets no cards and putGroup is never called, so no list
		// named Чтение exists; the tests that tap Чтение pass 30 and 31.
		for (int id : words) {
			Map<String, String> f = new HashMap<>();
			f.put("wID", "" + id);
			f.put("ST", "0");
			f.put("tmd", "5"); // its training modes
			account.putCard(f, System.currentTimeMillis());
			account.putGroup(3, 1, 1, "Чтение").words.add(id);
		}
		// Credentials go onto the device's user only after the server account exists; the update
		// activity built next synchs with them, so the cards and the list are on the device before
		// home starts.
		TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(RuntimeEnvironment.getApplication())).setUsername(name, false).setPassword("pengyou5", true);
		Robolectric.buildActivity(TCUpdateActivity.class).setup();
		idle();
		return account;
	}

	private ListView list() {
		return home.getGroupLayout().getResultsList();
	}

	/** Taps the list's row that shows this text (a group, word, header or home item). */
	private void tap(String text) {
		// The row's position is found from its shown text, then clicked for that position as an
		// item click.
		list().performItemClick(null, position(text), 0);
		idle();
	}

	private int position(String text) {
		// Returns the first row whose bar-joined texts contain the text as one whole piece. For
		// example, "кошка" finds "|猫|māo|кошка|сущ|" but not a row reading "|кошка с|". Called on
		// its own, this is an assertion that the row is shown.
		for (int i = 0; i < list().getCount(); i++)
			if (row(i).contains("|" + text + "|")) return i;
		// The message lists every row, so a failing test shows what the screen held.
		throw new AssertionError(text + " not in " + rows());
	}

	/** The texts a row shows, each between bars. */
	private String row(int position) {
		StringBuilder s = new StringBuilder("|");
		// A fresh view is built from the adapter for the position, so rows scrolled out of sight
		// can be read too.
		texts(list().getAdapter().getView(position, null, list()), s);
		return s.toString();
	}

	private static void texts(View view, StringBuilder s) {
		// An invisible or gone view is skipped together with all its children, so hidden labels
		// never enter a row's text.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty TextViews add nothing, which keeps empty pieces such as "||" out of a row.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) s.append(((TextView) view).getText()).append('|');
		// Children are walked depth first in order, so texts appear in the order of the view tree.
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), s);
	}

	private String rows() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list().getCount(); i++) s.append(row(i)).append('\n');
		return s.toString();
	}

	private void type(String text) {
		EditText box = home.getGroupLayout().getSearchBox();
		// Each setText replaces the whole text with a longer prefix. Typing "кошка с" after
		// "кошка" therefore goes through "к", "ко" and so on again; it does not append.
		for (int i = 1; i <= text.length(); i++) box.setText(text.substring(0, i)); // as typed, one letter at a time
		// Advancing the main looper by 300 ms runs whatever was posted with a delay of up to that
		// much; the result checks that follow depend on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private static void answer(int button) {
		// Clicks the button of whichever dialog is newest, so it must be called only while the
		// intended dialog is the latest one shown.
		latestDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void theFirstStartAsksWhereToKeepTheDictionaryInstallsItAndWelcomes() {
		launch();
		AlertDialog storage = latestDialog();
		// The internal choice is clicked before the start button, so the dictionary is placed in
		// app storage.
		storage.findViewById(R.id.radioInternal).performClick();
		storage.findViewById(R.id.btnStartUsing).performClick();
		idle();
		assertEquals(home.getString(R.string.confirm_welcome_preferences), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
		// Declining the welcome dialog still leaves the dictionary installed, as the next checks
		// show.
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Word 30 is the cat entry that the other tests search for and put on cards.
		assertEquals("кошка", TCDictionaryStore.getShared(home).getContentWithID(30).getTranslation());
		assertTrue(TCUser.getShared(home).sufficientUserDetailsForAssetManagement());
		assertEquals(TCTourActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Finding Темы after tapping the dictionary root shows that the installed dictionary's
		// folders can be browsed.
		tap(home.getString(R.string.root_dictionary));
		position("Темы");
	}

	@Test
	public void searchAsYouTypeShowsSectionsAndSuggestsASpelling() {
		start();
		type("кошка");
		// Row 0 is the section header naming how the query matched, and matches follow from row 1.
		assertEquals("|" + home.getString(R.string.results_translation) + "|", row(0));
		assertEquals("|猫|māo|кошка|сущ|", row(1));
		type("кошка с");
		EditText box = home.getGroupLayout().getSearchBox();
		box.getText().delete(box.length() - 1, box.length()); // a deletion that leaves a trailing space searches again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("|猫|māo|кошка|сущ|", row(1));
		type("ㄇㄠ"); // zhuyin
		// The same word, found by its zhuyin, falls under the pinyin section.
		assertEquals("|" + home.getString(R.string.results_pinyin) + "|", row(0));
		assertEquals("|猫|māo|кошка|сущ|", row(1));
		type("猫");
		assertEquals("|" + home.getString(R.string.results_chinese) + "|", row(0));
		assertEquals("|猫|māo|кошка|сущ|", row(1));
		// Each pass clicks the sort control once and checks which match is then second, at row 2.
		// The header view is rebuilt from the adapter each time, so the click reaches a fresh view
		// with its current listener.
		for (String order : new String[] { "|小猫|xiǎo māo|котенок|сущ|", "|我有一只猫。|wǒ yǒu yī zhī māo|У меня есть кошка.|фраза|" }) {
			list().getAdapter().getView(0, null, list()).findViewWithTag("201").performClick(); // sorted by translation, then by pinyin
			assertEquals(order, row(2));
		}
		// After the second click, the latest toast names the romanisation order, the one now in
		// force.
		assertEquals(home.getString(R.string.sort_order_romanisation), ShadowToast.getTextOfLatestToast());
		type("кошко");
		// A query with no match shows a did-you-mean header at row 0, and the suggested spelling
		// is a row that can be tapped.
		assertEquals("|" + home.getString(R.string.no_results_did_you_mean) + "|", row(0));
		// Tapping the suggestion puts it into the search box; its results appear only after the
		// looper is advanced again.
		tap("кошка");
		assertEquals("кошка", home.getGroupLayout().getSearchText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("|猫|māo|кошка|сущ|", row(1));
	}

	@Test
	public void aDictionaryFolderAndListAreOpenedAndLeftWithBack() {
		start();
		tap(home.getString(R.string.root_dictionary));
		tap("Темы");
		tap("Техника"); // a premium list: locked for a free user
		// The locked list shows a no-access row instead of its words.
		position(home.getString(R.string.premium_no_access));
		home.onBackPressed();
		tap("Животные");
		assertEquals(6, list().getCount()); // the list's header and its 5 words
		position("猫");
		home.onBackPressed();
		// Back from the list returns to the Темы folder, whose other lists, such as Семья, show
		// again.
		position("Семья");
		home.onBackPressed();
		// Two more backs leave the folder and then the dictionary, returning to the home items at
		// the root.
		home.onBackPressed();
		position(home.getString(R.string.root_dictionary));
		// a popular list, from its button above the dictionary
		popular("75");
		// The popular list tagged 75 opens as the food-and-drink list, with 茶 among its words.
		position("Еда и напитки");
		position("茶");
	}

	@Test
	public void aLoggedInUserOpensTheAccountFromALockedListAndLogsOut() {
		logIn("yulia");
		start();
		tap(home.getString(R.string.root_dictionary));
		tap("Темы");
		tap("Техника");
		// For a logged-in user, tapping the no-access row starts the account activity, which is
		// then built from that very intent.
		tap(home.getString(R.string.premium_no_access));
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		assertTrue(TCUser.getShared(account).getVerified());
		// Logging out swaps in the logged-out fragment and clears the user's verified flag.
		account.findViewById(R.id.accountLogOutButton).performClick();
		idle();
		assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.accountFragmentContainer) instanceof AccountLoggedOutFragment);
		assertFalse(TCUser.getShared(account).getVerified());
	}

	@Test
	public void theSearchHistoryIsKeptAcrossStartsAndCleared() {
		start();
		type("кошка");
		tap("猫"); // the word's page opens, and the query and the word are remembered
		// getNextStartedActivityForResult shows that the page was opened expecting a result.
		assertEquals(ContentDetailPagerActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The group layout is reset and the activity destroyed, so what the next start shows comes
		// from what was saved.
		home.getGroupLayout().reset();
		controller.pause().stop().destroy();
		start();
		// Under the recent-searches header, the opened word comes first and the query after it,
		// each on its own row.
		int recent = position(home.getString(R.string.recent_searches));
		assertEquals("|猫|māo|кошка|сущ|", row(recent + 1));
		assertEquals("|кошка|", row(recent + 2));
		tap(home.getString(R.string.recent_searches));
		// Tapping the header asks whether to clear; confirming removes the whole section.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(rows().contains(home.getString(R.string.recent_searches)));
	}

	private void press(int id) {
		home.getGroupLayout().getFooterView().findViewById(id).performClick();
		idle();
	}

	private void tab(int id) {
		home.findViewById(id).performClick();
		idle();
	}

	/** Long-presses the row showing this text and picks the context menu's item. */
	private void menu(String row, int item) {
		int at = position(row);
		// A row is a child of the ListView only while it is on screen, so the child index is the
		// position less the first visible position; for a row scrolled away, getChildAt gives
		// null.
		list().showContextMenuForChild(list().getChildAt(at - list().getFirstVisiblePosition()));
		// The context menu appears as a dialog whose list items are MenuItems, and each item with
		// the wanted id is clicked.
		AlertDialog menu = latestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) shadowOf(items).performItemClick(i);
		idle();
	}

	private void input(String text) {
		AlertDialog input = latestDialog();
		// The text field is taken as the first child of the dialog's custom view, so the dialog
		// must hold it there.
		EditText field = (EditText) ((ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0);
		field.setText(text);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void onTheCardsTabAListIsMadeFilledFromTheDictionaryRenamedSharedAndDeleted() throws Exception {
		// The returned account is kept for its id, which the shared link must contain.
		StubAccounts.Account marina = logIn("marina");
		start();
		tab(R.id.tabCards);
		press(R.id.btn_new_list);
		input("Еда");
		position("Еда");

		// the words of a dictionary list, imported into it through the picker
		tab(R.id.tabBrowse);
		popular("75");
		// Importing all of the popular list's words starts the list picker for a result.
		press(R.id.btn_import_all);
		Intent picking = shadowOf(home).getNextStartedActivityForResult().intent;
		forget(TCListAdapter.class, "iconForList"); // as when Android has ended the app behind the picker, so its list is the first
		// The picker is built from the intent that home sent, so it gets the same request a real
		// start would.
		TCBrowserActivity.Picker picker = Robolectric.buildActivity(TCBrowserActivity.Picker.class, picking).setup().get();
		idle();
		ListView lists = picker.getGroupLayout().getResultsList();
		// Every row holding the group named Еда is checked for a drawn icon and then clicked; rows
		// that are not TCContentGroup, such as headers, are passed over.
		for (int i = 0; i < lists.getCount(); i++)
			if (lists.getItemAtPosition(i) instanceof TCContentGroup && ((TCContentGroup) lists.getItemAtPosition(i)).getName().equals("Еда")) {
				assertNotNull(((BitmapDrawable) ((ImageView) lists.getAdapter().getView(i, null, lists).findViewById(R.id.icon)).getDrawable()).getBitmap());
				lists.performItemClick(null, i, 0);
			}
		idle();
		picker.findViewById(R.id.picker_activity_button_action).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed back to home by hand, as on a real
		// return.
		shadowOf(home).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		answer(DialogInterface.BUTTON_POSITIVE); // synch now
		synchStartedBy(home);
		tab(R.id.tabCards);
		tap("Еда");
		// The list now shows 6 unlearned cards, the popular list's words imported into it.
		assertEquals("|" + home.getString(R.string.card_list_unlearned, 6) + "|", row(1));
		assertEquals("|水|shuǐ|вода|сущ|", row(2));

		home.onBackPressed();
		menu("Еда", R.id.menu_item_group_share_clipboard);
		String link = ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The link carries the account id, the list's group id, a run of digits and six lowercase
		// hex characters.
		assertTrue(link, link.matches("http://www.vocab-share.example/contents.php\\?l=" + marina.id + "-" + TCCardStore.getShared(home).getGroupWithName("Еда").getGroupID() + "-\\d+-[0-9a-f]{6}"));
		assertEquals(home.getString(R.string.toast_share_clipboard_copied), ShadowToast.getTextOfLatestToast());
		// Renaming through the menu replaces the row Еда with Напитки.
		menu("Еда", R.id.menu_item_group_rename);
		input("Напитки");
		position("Напитки");
		menu("Напитки", R.id.menu_item_group_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		// After the delete, only the built-in heading and the Мои слова row remain; the 0 is one
		// of that row's shown texts.
		assertEquals("|Мои карточки|\n|Мои слова|0|\n", rows());
	}

	private void popular(String listID) {
		// Row 0 is rebuilt to reach the popular-list buttons above the dictionary. Each touchable
		// whose tag equals the id is clicked, so an unknown id clicks nothing.
		View popular = list().getAdapter().getView(0, null, list());
		for (View b : popular.findViewById(R.id.popularGroupsButtonViewGroup).getTouchables()) if (listID.equals(b.getTag())) b.performClick();
		idle();
	}

	@Test
	public void aListIsTrainedAndTheTrainerOpensWithItsCards() {
		logIn("pavel", 30, 31);
		start();
		tab(R.id.tabCards);
		tap("Чтение");
		press(R.id.btn_train_all);
		AlertDialog method = latestDialog();
		// The honesty method is already checked before any choice is made.
		assertTrue(((RadioButton) method.findViewById(R.id.training_method_honesty)).isChecked());
		method.findViewById(R.id.training_method_confirm).performClick();
		idle();
		Intent training = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(TCTrainActivity.class.getName(), training.getComponent().getClassName());
		TCTrainActivity trainer = Robolectric.buildActivity(TCTrainActivity.class, training).setup().get();
		// The trainer is given a second of looper time before its pages are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The intent carries both card ids in list order, and the index reads one of two.
		assertArrayEquals(new int[] { 30, 31 }, training.getIntArrayExtra("card-ids"));
		assertEquals("1 из 2", ((TextView) trainer.findViewById(R.id.train_card_index)).getText().toString());
		Set<Integer> shown = cards(trainer.findViewById(R.id.train_pager));
		assertFalse(shown.isEmpty());
		// The pager may hold only some of its pages at a time, so the check is that the cards
		// shown are among the two, not that both are shown.
		assertTrue(shown + "", Set.of(30, 31).containsAll(shown));
	}

	@Test
	public void theWriterAppGetsThePasswordOnlyWhenSignedAsThisAppIs() {
		StubAccounts.Account account = logIn("pavel", 30, 31);
		account.kind = 1; // a subscriber: the writer is told when the subscription ends
		// The expiry is in seconds: now plus 86400 × 30 = 2,592,000 s, which is thirty days ahead.
		account.expiry = System.currentTimeMillis() / 1000 + 86400 * 30;
		// Synching again carries the kind and expiry just changed on the server to the device.
		Robolectric.buildActivity(TCUpdateActivity.class).setup();
		idle();
		start();
		ShadowPackageManager packages = shadowOf(home.getPackageManager());
		// This app's signature is set by hand so that the writer's signature can be compared
		// against it.
		packages.getInternalMutablePackageInfo(home.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo writer = new PackageInfo();
		writer.packageName = "com.quanetia.chinesewriter";
		writer.signatures = new Signature[] { new Signature("0c0d") }; // another maker's app under that name
		packages.installPackage(writer);
		tab(R.id.tabCards);
		tap("Чтение");
		// The first pass runs while the two signatures differ and expects no password. At its end
		// the writer is given this app's signature, so the second pass expects the account
		// password. The username is sent both times.
		for (String expected : new String[] { null, "pengyou5" }) {
			press(R.id.btn_train_all);
			AlertDialog method = latestDialog();
			((RadioButton) method.findViewById(R.id.training_method_writer)).setChecked(true);
			method.findViewById(R.id.training_method_confirm).performClick();
			idle();
			Intent training = shadowOf(home).getNextStartedActivity();
			assertEquals("com.quanetia.chinesewriter", training.getComponent().getPackageName());
			assertEquals("pavel", training.getStringExtra("account-username"));
			assertEquals(expected, training.getStringExtra("account-password"));
			packages.getInternalMutablePackageInfo(writer.packageName).signatures = new Signature[] { new Signature("0a0b") };
		}
	}

	/** The cards the trainer's pages show. */
	private static Set<Integer> cards(View view) {
		// A TreeSet gives the ids in order and drops repeats of a card drawn on more than one
		// page.
		Set<Integer> ids = new TreeSet<>();
		if (view instanceof TCAbstractCardTrainingLayout) ids.add(((TCAbstractCardTrainingLayout) view).getCard().getWordID());
		// The walk continues inside a training layout, so nested ones are counted too.
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) ids.addAll(cards(((ViewGroup) view).getChildAt(i)));
		return ids;
	}

	@Test
	public void theHelpTabShowsTheHelpPageAndTheTourIsTakenToItsLastPage() {
		start();
		tab(R.id.tabHelp);
		// The help flipper is the second child of the flipper parent, and its current view is the
		// web view.
		TCViewFlipper flipper = (TCViewFlipper) ((ViewGroup) home.findViewById(R.id.home_activity_view_flipper_parent)).getChildAt(1);
		WebView help = (WebView) flipper.getCurrentView();
		assertEquals("file:///android_asset/help/index.htm", shadowOf(help).getLastLoadedUrl());
		// The update-cards button stays hidden on the help tab in this test, which has no login.
		assertEquals(View.GONE, home.findViewById(R.id.btnUpdateCards).getVisibility());
		home.findViewById(R.id.btnTour).performClick();
		Intent touring = shadowOf(home).getNextStartedActivity();
		TCTourActivity tour = Robolectric.buildActivity(TCTourActivity.class, touring).setup().get();
		ViewPager pages = tour.findViewById(R.id.tour_pager);
		assertEquals(7, pages.getAdapter().getCount());
		// The tour's tip is visible on the first of its 7 pages and hidden once the last page is
		// reached.
		assertEquals(View.VISIBLE, tour.findViewById(R.id.tour_tip).getVisibility());
		// Pages 1 to 6 are shown in turn without animation, ending on the last.
		for (int i = 1; i < 7; i++) pages.setCurrentItem(i, false);
		idle();
		assertEquals(View.INVISIBLE, tour.findViewById(R.id.tour_tip).getVisibility());
		for (int i = 0; i < pages.getChildCount(); i++) if (pages.getChildAt(i).hasOnClickListeners()) pages.getChildAt(i).performClick(); // the last page
		assertTrue(tour.isFinishing());
	}

	@Test
	public void textSharedFromAnotherAppIsLookedUp() {
		// The storage choice is made here directly, as start would make it, because this test
		// builds home from a share intent rather than the launcher's.
		TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(RuntimeEnvironment.getApplication())).setUseExternalStorage(false, true);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "кошка");
		Context app = RuntimeEnvironment.getApplication();
		// The first activity in this package that answers a plain-text send is found through the
		// package manager, and the share is aimed at its class.
		share.setClassName(app, app.getPackageManager().queryIntentActivities(share.setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
		home = Robolectric.buildActivity(TCHomeActivity.class, share).setup().get();
		// The looper is given 500 ms for the shared text to reach the search box and for its
		// results to show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("кошка", home.getGroupLayout().getSearchText());
		// The row helpers read from the home field, which is set directly here because launch was
		// not used.
		assertEquals("|猫|māo|кошка|сущ|", row(1));
	}

	@Test
	public void aLinkToOneWordOpensOnlyItsPage() {
		start();
		// The view intent reaches the running activity through newIntent, as a link opened while
		// the app is up would.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tc-dictionary://open?action=lookup&ids=30")));
		idle();
		assertEquals(ContentDetailPagerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(home).getNextStartedActivity()); // no picker of the one word over it
	}

	@Test
	public void backTwiceQuits() throws Exception {
		start();
		home.onBackPressed();
		// The first press only shows the quit toast; the activity keeps running.
		assertEquals(home.getString(R.string.confirm_quit_trainchinese), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		Thread.sleep(300); // the app reads the wall clock: a second press within 2.5 s, not at once
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
