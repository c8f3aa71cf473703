/*
 * Runs the settings screen the way a user taps through it, on a simulated fresh install for each
 * test. freshInstall clears the card store and user singletons and the shared preferences, then
 * builds a plain activity to supply the platform context every helper uses. Tests set state either
 * directly on the shared user or by feeding a sync reply through TCParseUpdateTask, install assets
 * where the user chose, open the settings screen, tap preferences by key and drive the dialogs
 * they show. Much of the work runs in the background, so helpers poll the main looper until the
 * expected dialog message, dialog dismissal or callback appears.
 */
package com.quanetia.trainchinese.library.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.shared.model.HanziDecompositionIndex;
import com.quanetia.trainchinese.shared.model.HanziIndex;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCParseUpdateTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The settings screen as the user taps through it, opened as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class TCPreferenceActivityTest {
	private Context app;
	private TCPlatformContext cx;
	private TCPreferenceActivity settings;

	@Before
	public void freshInstall() throws Exception {
		// Both singletons sit in private static fields with different names, chosen by the
		// ternary; nulling them makes the next getShared build fresh objects.
		for (Class<?> c : new Class<?>[] { TCCardStore.class, TCUser.class }) {
			Field f = c.getDeclaredField(c == TCUser.class ? "shared" : "sharedCardStore");
			f.setAccessible(true);
			f.set(null, null);
		}
		TCPlatformPreferences.sharedDefaultPreferences = null;
		app = RuntimeEnvironment.getApplication();
		// An activity, not the application, backs the context: the first-start test casts
		// getAndroidContext to Activity and shows the welcome dialog over it.
		cx = TCPlatformContext.Implementation.platformContextFromContext(Robolectric.buildActivity(Activity.class).setup().get());
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000); // 400 MB free
	}

	/** A sync reply: the verified free user with its settings, then the user's cards, one line each. */
	private void sync(String user, String... cards) throws Exception {
		// Epoch seconds plus 7×86400 = 604800, so the subscription expires a week after the test
		// runs.
		long inAWeek = System.currentTimeMillis() / 1000 + 7 * 86400;
		// The first line is the user record of tab-separated key:value pairs; user must start with
		// a tab so its pairs join the record, e.g. "\tlearningCondition:1".
		StringBuilder reply = new StringBuilder("?:user\tuserId:7\tuserKind:0\tmaxNumberLists:10\tsubscExpiration:" + inAWeek + user + "\n");
		// Each card becomes its own "+:" line, with stm:4 appended to every one.
		for (String card : cards) reply.append("+:").append(card).append("\tstm:4\n");
		File file = new File(app.getDir("private", 0), "synchFromServer.dat");
		// The extra newline leaves a blank line after the last record.
		try (FileOutputStream out = new FileOutputStream(file)) { out.write((reply + "\n").getBytes(StandardCharsets.UTF_8)); }
		// 0 while parsing, 1 on success and 2 on failure, so the wait ends either way and a failed
		// parse shows as a failed assertion rather than a timeout.
		AtomicInteger done = new AtomicInteger();
		new TCParseUpdateTask(cx, file.getPath(), new TCParseUpdateTask.Listener() {
			public void onParseSynchFileProgress(int progress) {}
			public void onParseSynchFileFinished(boolean success, String info, String feedback, String error, java.util.List<TCUser.Statistic> d, java.util.List<TCUser.Statistic> w, java.util.List<TCUser.Statistic> m) {
				done.set(success ? 1 : 2);
			}
		}).execute();
		until(() -> done.get() > 0);
		assertEquals(1, done.get());
	}

	/** The home screen's later starts: the assets where the user chose to keep them. */
	private void installAssets() throws Exception {
		AtomicInteger applied = new AtomicInteger();
		TCPreferenceActivity.applyAssetStoragePreferences(cx, new TCPreferenceActivity.AssetStorageListener() {
			// Counts onApplied calls whether or not success is true, so this waits for storage to
			// be applied without checking it worked; assertAssetsFound checks that where it
			// matters.
			public void onApplied(boolean success) { applied.incrementAndGet(); }
			public void onRequiresExternalStoragePermission() {}
		});
		until(() -> applied.get() > 0);
	}

	private void openSettings() {
		// Opened with the same explicit intent the home screen uses; idle then runs what creation
		// posted.
		settings = Robolectric.buildActivity(TCPreferenceActivity.class, new Intent(app, TCPreferenceActivity.class)).setup().get();
		idle();
	}

	private void tap(String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Clicks the first Preference row with the key; rows that are not Preferences are skipped,
		// and a missing key fails the test rather than tapping nothing.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// A click with no view is enough to trigger the preference; idle runs what the
				// click posted, such as showing its dialog.
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no " + key);
	}

	private static AlertDialog dialog() {
		// Whichever alert the last action showed; the helpers below read it after each step.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void click(Dialog dialog, int... ids) {
		// Clicks in the given order, so a radio choice is made before its save button, then idles
		// once.
		for (int id : ids) dialog.findViewById(id).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 2000 rounds of idling and 5 ms sleeps, about 10 seconds, before the final
		// assertion fails.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	private TCCard card(int wordID) {
		return (TCCard) TCCardStore.getShared(cx).getContentWithID(wordID);
	}

	@Test
	public void theChineseFormChosenIsTheFormTheDictionaryShows() throws Exception {
		// Internal storage is chosen, so installAssets puts the dictionary in the app's own
		// directories before the search below.
		TCUser.getShared(cx).setUseExternalStorage(false, true); // chosen on first start
		installAssets();
		openSettings();
		tap("chineseFormPref");
		// Simplified is preselected for a fresh user.
		assertTrue(((android.widget.RadioButton) dialog().findViewById(R.id.radioSimplified)).isChecked());
		click(dialog(), R.id.radioTraditionalThenSimplified, R.id.btnSaveChineseForm);
		// The confirmation appears at once, with no background work.
		assertEquals(app.getString(R.string.alert_chosen_chinese), message());
		TCUser user = TCUser.getShared(cx);
		assertEquals(TCAbstractContent.CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED, user.getChineseForm());
		assertTrue(user.getChineseFormChangedSinceSynch());

		// A word from the dictionary, shown in the form the user now reads
		TCAbstractContent cat = TCDictionaryStore.getShared(cx).searchChinese("猫", true).get(0);
		// Passing the user's stored form, not a fixed one, ties the setting to the display:
		// traditional-then-simplified puts 貓 first and 猫 second.
		TCAbstractContentDetailLayout shown = new TCAbstractContentDetailLayout(settings, cat, TCAbstractContentDetailLayout.DETAILS_SUMMARY, user.getChineseForm());
		assertEquals("貓", ((TextView) shown.getChildAt(0)).getText().toString());
		assertEquals("猫", ((TextView) shown.getChildAt(1)).getText().toString());
	}

	@Test
	public void aStricterLearningConditionFinishesOnlyTheCardsThatMeetIt() throws Exception {
		// Cards trained in translation only (mode set 1): net 4 right, and net 3 right
		sync("\tlearningCondition:1", "30\tCH:猫\ttmd:1\tST:0\tnTR:5\tnTW:1", "32\tCH:书\ttmd:1\tST:0\tnTR:3");
		openSettings();
		tap("learningConditionPref");
		// The sync set learningCondition:1, which the dialog shows as the relaxed choice.
		assertTrue(((android.widget.RadioButton) dialog().findViewById(R.id.radioLearningConditionRelaxed)).isChecked());
		click(dialog(), R.id.radioLearningConditionStrict, R.id.btnSaveLearningCondition);
		// Stricter: applied at once, with no question, behind a progress dialog
		String done = app.getString(R.string.condition_changed, 1);
		until(() -> done.equals(message()));

		TCUser user = TCUser.getShared(cx);
		// The strict choice is stored as 4.
		assertEquals(4, user.getLearningCondition());
		assertTrue(user.getLearningConditionChangedSinceSynch());
		// Card 30's net 4 right meets a condition of 4, so it is finished, set to sleep and marked
		// modified for the next sync.
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, card(30).getStatus());
		assertTrue(card(30).getModifiedSinceSynch());
		assertEquals(TCCard.STATUS_NORMAL, card(32).getStatus());
		// Card 32 has net 3, so 4 − 3 = 1 more right answer in mode 0 is still needed and it stays
		// normal.
		assertEquals(1, TCCardTrainingUtils.requiredMoreRightForPassInMode(card(32), 0, user.getLearningCondition()));
	}

	@Test
	public void defaultModesAreAppliedToAllCardsBeingLearnedAndLockedUntilTheNextSync() throws Exception {
		// All six modes by default; one card has passed all but traditional reading and recognition, one sleeps
		sync("\tmasterTrainingMode:63\tlearningCondition:2\tcharType:10",
				"30\tCH:猫\ttmd:63\tST:0\ttTR:1\ttCR:1\ttDR:1\ttTradDR:1", "32\tCH:书\ttmd:63\tST:0", "33\tCH:习\ttmd:63\tST:6");
		openSettings();
		tap("defaultPref");
		AlertDialog modes = dialog();
		// One row per mode.
		assertEquals(6, modes.getListView().getCount());
		// Untick traditional reading (1) and recognition (3), then submit
		shadowOf(modes).clickOnItem(1);
		shadowOf(modes).clickOnItem(3);
		// Submitting asks for confirmation before any card is touched.
		modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.confirm_apply_modes_to_all), message());
		// Confirming runs the update behind a progress dialog; until waits for its closing
		// message.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String done = app.getString(R.string.alert_just_changed_update_required);
		until(() -> done.equals(message()));

		// Modes 0, 2, 4 and 5 are those left ticked after unticking 1 and 3.
		int set = TCCardTrainingUtils.setWithModes(0, 2, 4, 5);
		TCUser user = TCUser.getShared(cx);
		assertEquals(set, user.getDefaultTrainingModes());
		assertTrue(user.getDefaultTrainingModesChangedSinceSynch());
		assertEquals(set, card(30).getTrainingModeSet());
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, card(30).getStatus()); // nothing left to pass
		// Card 32 had passed nothing, so it takes the new set and stays normal.
		assertEquals(set, card(32).getTrainingModeSet());
		assertEquals(TCCard.STATUS_NORMAL, card(32).getStatus());
		assertEquals(63, card(33).getTrainingModeSet()); // sleeping: untouched

		// A second change is refused until a sync clears the changed flag.
		tap("defaultPref");
		assertEquals(app.getString(R.string.alert_cant_change_update_required), message());
	}

	@Test
	public void storageMovesBetweenInternalAndExternalAndTheAssetsAreStillFound() throws Exception {
		TCUser user = TCUser.getShared(cx);
		user.setUseExternalStorage(false, true);
		installAssets();
		openSettings();
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("useExternalStoragePref");

		// Without the storage permissions the box goes back off and they are asked for
		tap("useExternalStoragePref");
		// The box goes back off and the stored choice is unchanged, so a refused move leaves
		// everything internal.
		assertFalse(box.isChecked());
		assertFalse(user.getUseExternalStorage());
		assertEquals(179, shadowOf(settings).getLastRequestedPermission().requestCode);

		// Granted permissions, mounted external storage and free space there are all needed before
		// the move can proceed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// The app-specific external files directory the assets should move into.
		File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files");
		moveStorage();
		assertTrue(box.isChecked());
		assertTrue(user.getUseExternalStorage());
		// offline.entries is moved, not copied: present in the external public folder and gone
		// from the internal one.
		assertTrue(new File(external, "public/offline.entries").exists());
		assertFalse(new File(app.getDir("public", 0), "offline.entries").exists());
		assertAssetsFound();

		// A second tap moves everything back; hanzi.index is again internal and no external hanzi
		// folder is left.
		moveStorage();
		assertFalse(user.getUseExternalStorage());
		assertTrue(new File(app.getDir("hanzi", 0), "hanzi.index").exists());
		assertFalse(new File(external, "hanzi").exists());
		assertAssetsFound();
	}

	/** Taps the storage box and waits for the assets' move behind its progress dialog. */
	private void moveStorage() throws Exception {
		tap("useExternalStoragePref");
		// Captured before waiting, so this same dialog is polled even if a later one is shown.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		until(() -> !progress.isShowing());
	}

	private void assertAssetsFound() {
		// Each lookup reads a different asset (dictionary entries, hanzi index, decomposition
		// index), so all three must be found where storage now points.
		assertEquals("猫", TCDictionaryStore.getShared(cx).getContentWithID(30).getChineseSimplified());
		assertNotNull(HanziIndex.shared.searchHanzi("猫", 0));
		assertNotNull(HanziDecompositionIndex.shared.decomposition("國", 20, 2));
	}

	@Test
	public void theFirstStartAsksWhereToKeepTheDictionaryThenInstallsItThere() throws Exception {
		Activity home = (Activity) cx.getAndroidContext();
		AtomicInteger applied = new AtomicInteger(), permissionAsked = new AtomicInteger();
		TCUser user = TCUser.getShared(cx);
		// A fresh user has not yet chosen where to keep the assets.
		assertFalse(user.sufficientUserDetailsForAssetManagement());
		TCPreferenceActivity.firstTimePreferences(cx, home, new TCPreferenceActivity.AssetStorageListener() {
			public void onApplied(boolean success) { applied.incrementAndGet(); }
			public void onRequiresExternalStoragePermission() { permissionAsked.incrementAndGet(); }
		});
		idle();
		AlertDialog welcome = dialog();
		assertEquals(View.GONE, welcome.findViewById(R.id.suggestedLanguagesLayout).getVisibility()); // the Russian app suggests no other

		click(welcome, R.id.btnStartUsing); // nothing chosen yet
		assertEquals(app.getString(R.string.alert_choose_storage), message());
		click(welcome, R.id.radioExternal, R.id.btnStartUsing); // no permission for the memory card
		// The listener's permission callback runs once and the dialog stays open for another
		// choice; nothing is saved yet.
		assertEquals(1, permissionAsked.get());
		assertTrue(welcome.isShowing());
		assertFalse(user.sufficientUserDetailsForAssetManagement());

		// Internal storage needs no permission, so the dialog closes and the install runs in the
		// background until onApplied.
		click(welcome, R.id.radioInternal, R.id.btnStartUsing);
		assertFalse(welcome.isShowing());
		until(() -> applied.get() > 0);
		assertTrue(user.sufficientUserDetailsForAssetManagement());
		assertFalse(user.getUseExternalStorage());
		// The assets landed in the internal public directory.
		assertTrue(new File(app.getDir("public", 0), "offline.entries").exists());
		assertAssetsFound();
	}
}
