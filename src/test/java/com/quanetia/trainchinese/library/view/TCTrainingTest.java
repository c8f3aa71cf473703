/*
 * Robolectric tests of the trainer over cards placed by a simulated server sync. setUp clears the
 * shared singletons and gives the user a login. sync() writes a reply file and parses it into the
 * card store, and train() launches the trainer the way the home screen does. The helpers tap,
 * page, choice, stroke and jump drive the screens, and text reads a TextView's text. AsyncTasks
 * run inline and the main looper is idled explicitly, so each step has finished before the next
 * assertion. The tests cover know/don't-know grading, multiple choice, dictation with a note and a
 * reveal, choosing a sleep length, and auto-adding words to a list.
 */
package com.quanetia.trainchinese.library.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quanetia.trainchinese.library.android.TCBundle;
import com.quanetia.trainchinese.library.controller.TCAutoAddActivity;
import com.quanetia.trainchinese.library.controller.TCBrowserActivity;
import com.quanetia.trainchinese.library.controller.TCNotesActivity;
import com.quanetia.trainchinese.library.controller.TCSleepActivity;
import com.quanetia.trainchinese.library.controller.TCTrainActivity;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCFileBackedStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.model.HanziIndex;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCVersionedAsset;
import com.quanetia.trainchinese.shared.utils.TCVersionedAssetManager;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCOutputStream;
import com.quanetia.trainchinese.shared.utils.TCParseUpdateTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import androidx.viewpager.widget.ViewPager;

/** The trainer as the home screen starts it, on cards a sync has brought; in this package to read the cards' pages. */
@RunWith(RobolectricTestRunner.class)
public class TCTrainingTest {
	/**
	 * Platform context built from a throwaway activity, shared by sync, installAssets and the
	 * intents.
	 */
	private TCPlatformContext cx;
	private TCCardStore store;
	/**
	 * Set by train() and read by tap, text and page, so train() must run before any of them.
	 */
	private TCTrainActivity trainer;

	@Before
	public void setUp() throws Exception {
		// Makes AsyncTask.execute run on the calling thread, so the parse and import tasks finish
		// before the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The card store, the user and the default preferences are static singletons. They are
		// cleared before any getShared call so that each test starts empty and bound to its own
		// context.
		forget(TCCardStore.class, "sharedCardStore");
		forget(TCUser.class, "shared");
		TCPlatformPreferences.sharedDefaultPreferences = null;
		cx = TCPlatformContext.Implementation.platformContextFromContext(Robolectric.buildActivity(Activity.class).setup().get());
		// Gives the shared user a login before the card store is first created.
		TCUser.getShared(cx).setUsername("li", false).setPassword("secret", true);
		store = TCCardStore.getShared(cx);
	}

	/**
	 * Nulls a private static field by reflection. If the field is renamed, getDeclaredField throws
	 * and setup fails.
	 */
	static void forget(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** A sync reply: the verified free user (with flexible sleeps or not), the card root with its default list and list 3, and the cards' lines. */
	void sync(boolean flexible, String... cards) throws Exception {
		// Seconds, because the reply's times are in seconds: 7 × 86400 puts the subscription end
		// and the week's card-limit time one week ahead.
		long now = System.currentTimeMillis() / 1000;
		ByteArrayOutputStream structure = new ByteArrayOutputStream();
		// Builds the binary group block the parser reads: an encoded 1 and a space, then each
		// group with its parent id (root 1 under 0, lists 2 and 3 under 1).
		TCOutputStream out = new TCOutputStream(structure, false);
		out.writeEncodedInt(1);
		out.writeByte((byte) ' ');
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, 1, 0, 0, 0, "", false), 0);
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, 2, 2, 0, 0, "Без списка", false), 1);
		TCFileBackedStore.writeContentGroupWithParentGroupID(out, new TCContentGroup(1, 3, 1, 0, 0, "HSK 1", false), 1);
		// The user line is tab-separated key:value pairs. flexTraining follows the flexible flag,
		// and cardsWk0 allows 20 cards.
		StringBuilder reply = new StringBuilder("?:user\tlastSuccessfulSynchDate:" + now + "\tuserId:7\tuserKind:0\tmaxNumberLists:10\tsubscExpiration:"
				+ (now + 7 * 86400) + "\ttimeWk0:" + (now + 7 * 86400) + "\tcardsWk0:20\tflexTraining:" + (flexible ? 1 : 0) + "\n");
		for (String card : cards) {
			// Each card line the caller passes gets fixed trailing fields with every right, wrong
			// and time counter at zero.
			reply.append(card).append("\tST:0\tstm:5\tnTR:0\tnTW:0\ttTR:0\tnDR:0\tnDW:0\ttDR:0\tnAR:0\tnAW:0\ttAR:0\n");
		}
		File file = new File(cx.getDir("private", 0), "synchFromServer.dat");
		FileOutputStream stream = new FileOutputStream(file);
		// The S: header carries the byte length of the binary block, so structure.size() is read
		// only after all three groups are written. Two newlines close the block.
		stream.write(reply.append("T:1\tS:" + structure.size() + "{\n").toString().getBytes(StandardCharsets.UTF_8));
		stream.write(structure.toByteArray());
		stream.write("\n\n".getBytes(StandardCharsets.UTF_8));
		stream.close();
		// With the executor override the task parses inline. idle(0) then runs whatever it posted
		// to the main thread.
		new TCParseUpdateTask(cx, file.getPath(), null).execute();
		idle(0);
	}

	static void idle(long millis) {
		// Advances the shadow clock by millis and runs the tasks that become due. The plain idle()
		// below then runs anything those tasks posted for the current time.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As TCHomeActivity.startTraining starts it. */
	TCTrainActivity train(int method, boolean silent, int... ids) {
		// The card ids go as an int array. method picks the kind of training; the tests use 0 for
		// the know/don't-know and dictation pages and 1 for multiple choice.
		Intent intent = new Intent(cx.getAndroidContext(), TCTrainActivity.class).putExtra("method", method).putExtra("card-ids", ids).putExtra("silent", silent);
		trainer = Robolectric.buildActivity(TCTrainActivity.class, intent).setup().get();
		// 600 ms of shadow time lets the first card appear before the caller reads the screen.
		idle(600);
		return trainer;
	}

	/** The trainer takes no answer within 500 ms (its own clock) of showing a card. */
	void tap(int id) throws InterruptedException {
		// A real sleep, not shadow time, because the trainer measures the 500 ms on its own clock.
		// The extra 10 ms is margin.
		Thread.sleep(510);
		trainer.findViewById(id).performClick();
		idle(600);
	}

	String text(int id) {
		return ((TextView) trainer.findViewById(id)).getText().toString();
	}

	/** The bundled dictionary and stroke index, installed as on first start. */
	void installAssets() throws Exception {
		// Gives the data directory block statistics so that space queries made while unpacking get
		// non-zero values.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		List<TCVersionedAsset> installed = new ArrayList<>();
		// The callback collects the assets that succeeded. The loop below advances both the shadow
		// clock and real time by 10 ms a round, stops once anything is reported or after about 5
		// s, and exactly two assets must succeed.
		TCVersionedAssetManager.loadAndUpdateAssets(cx, (success, failure, location) -> installed.addAll(success), true, TCDictionaryStore.getShared(cx), HanziIndex.shared);
		for (int i = 0; i < 500 && installed.isEmpty(); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertEquals(2, installed.size());
	}

	/** The page on screen. */
	TCAbstractCardTrainingLayout page() {
		ViewPager pager = (ViewPager) trainer.findViewById(R.id.train_pager);
		// Lets the pager's swipe animation run. computeScroll then ends the scroll, so the current
		// frame's left edge lines up with the scroll position.
		idle(700);
		pager.computeScroll();    // as a frame drawn would: the swipe's scroll ends
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup frame = (ViewGroup) pager.getChildAt(i);
			// The frame on screen is the one whose left edge equals the pager's scroll x. A page
			// that replaces another is added after it, so the last child is the newest.
			if (frame.getLeft() == pager.getScrollX()) {
				return (TCAbstractCardTrainingLayout) frame.getChildAt(frame.getChildCount() - 1);
			}
		}
		// Null when no frame lines up, for example if the scroll has not settled.
		return null;
	}

	@Test
	public void knowAndDontKnowGradeTheCardsThenANewRoundStarts() throws Exception {
		sync(false, "+:101\tCH:猫\tTCH:貓\tPY:māo\tNP:mao1\tT:кошка\tWT:сущ\ttmd:1", "+:102\tCH:狗\tTCH:狗\tPY:gǒu\tNP:gou3\tT:собака\tWT:сущ\ttmd:1");
		// The true argument sets the intent's "silent" extra.
		train(0, true, 101, 102);
		// The index reads as position "из" (of) total, here card 1 of 2.
		assertEquals("1 из 2", text(R.id.train_card_index));

		tap(R.id.btnKnow);
		assertEquals("2 из 2", text(R.id.train_card_index));
		tap(R.id.btnDontKnow);

		TCCard known = store.getContentWithID(101), unknown = store.getContentWithID(102);
		// The trainer may show the two cards in either order, so the known card is whichever one
		// got the right answer, and the two are swapped if needed.
		if (known.getNumTranslationRight() == 0) {
			TCCard swap = known;
			known = unknown;
			unknown = swap;
		}
		assertEquals(1, known.getNumTranslationRight());
		assertEquals(1, known.getNumTranslationPasses());
		// A known card asks to sleep; the card answered with "don't know" stays normal.
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, known.getStatus());
		assertEquals(1, unknown.getNumTranslationWrong());
		assertEquals(TCCard.STATUS_NORMAL, unknown.getStatus());

		// The round is over: the slept card drops out, and the other comes again after a confirm
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(600);
		assertEquals("1 из 1", text(R.id.train_card_index));
		assertEquals("Осталось правильных ответов: 2", text(R.id.train_titlebar_maintitle_more));
	}

	/** The choice that reads as the card's Chinese, or one that does not. */
	static View choice(TCMultipleChoiceTrainingLayout page, boolean right) {
		// Scans only the flipper children. Child 1 of each flipper is the text compared with the
		// card's simplified Chinese. The first match wins, and the result is null if no choice
		// fits.
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof TCViewFlipper) {
				TCViewFlipper choice = (TCViewFlipper) page.getChildAt(i);
				if (((TCAutosizingTextView) choice.getChildAt(1)).internalText.equals(page.getCard().getChineseSimplified()) == right) {
					return choice;
				}
			}
		}
		return null;
	}

	@Test
	public void multipleChoiceTakesARightAnswerAndAWrongOne() throws Exception {
		installAssets();
		// translation and recognition; the dictionary's words 猫 and 狗
		sync(false, "+:30\tCH:猫\tTCH:貓\tPY:māo\tNP:mao1\tT:кошка\tWT:сущ\ttmd:9", "+:31\tCH:狗\tTCH:狗\tPY:gǒu\tNP:gou3\tT:собака\tWT:сущ\ttmd:9");
		train(1, true, 30, 31);
		TCMultipleChoiceTrainingLayout first = (TCMultipleChoiceTrainingLayout) page();
		// There must be at least two choices, so that a wrong one exists to pick later.
		assertTrue(first.choices.length > 1);
		// Multiple choice answers by tapping a choice, so the know button is hidden.
		assertEquals(View.GONE, trainer.findViewById(R.id.btnKnow).getVisibility());
		Thread.sleep(510);
		choice(first, true).performClick();
		// 1100 ms covers the answer feedback and the swipe to the next card.
		idle(1100);

		TCMultipleChoiceTrainingLayout second = (TCMultipleChoiceTrainingLayout) page();
		assertNotSame(first, second);
		Thread.sleep(510);
		View wrong = choice(second, false);
		wrong.performClick();
		// Only 100 ms, so the tapped flipper still shows its marked state, child 3, when it is
		// read.
		idle(100);
		assertEquals(3, ((TCViewFlipper) wrong).getDisplayedChild());    // marked wrong
		// Both cards are looked up by their page's word id, because their order is not fixed.
		TCCard right = store.getContentWithID(first.getCard().getWordID());
		assertEquals(1, right.getNumTranslationRight());
		assertEquals(1, right.getNumTranslationPasses());
		TCCard missed = store.getContentWithID(second.getCard().getWordID());
		assertEquals(1, missed.getNumTranslationWrong());
		assertEquals(0, missed.getNumTranslationRight());
	}

	/** All views of a type under a group, in order. */
	static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		// A depth-first pre-order walk that includes the starting view itself. The loop condition
		// skips views that are not groups.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	static void stroke(View area, float x0, float y0, float x1, float y1) {
		// Sends down, a move to the midpoint, a move to the end and up, 50 ms apart from the
		// current uptime, so the area records a three-point line.
		long t = android.os.SystemClock.uptimeMillis();
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void dictationIsDrawnRevealedAndCompared() throws Exception {
		installAssets();
		// The two characters give the two drawing areas asserted below.
		sync(false, "+:51\tCH:你好\tTCH:你好\tPY:nǐ hǎo\tNP:ni3 hao3\tT:здравствуйте\tWT:фраза\ttmd:16");    // dictation (simplified)
		train(0, true, 51);
		TCDictationCardTrainingLayout drawing = (TCDictationCardTrainingLayout) page();
		assertEquals("(фраза) здравствуйте", drawing.translationView.getText().toString());
		List<TCDrawingArea> areas = find(drawing, TCDrawingArea.class, new ArrayList<TCDrawingArea>());
		assertEquals(2, areas.size());
		assertTrue(areas.get(0).getWidth() > 0);
		// A horizontal stroke 80 px long at y = 40, centred across the first area.
		float middle = areas.get(0).getWidth() / 2f; // within the drawing square, which is centred in the area
		stroke(areas.get(0), middle - 40, 40, middle + 40, 40);
		// The first path's lines under an identity transform (offset 0, scale 1), kept to compare
		// after the note round trip.
		float[] drawn = areas.get(0).getPaths().get(0).getLinesTransformedBy(0, 0, 1, 1, false);

		// A note written meanwhile shows in the page, which keeps the drawing
		TCUser.getShared(cx).setTrainWithNotesType(2, true);
		tap(R.id.btnNotes);
		// The notes screen is built from the exact intent the trainer started, and its result is
		// handed back with receiveResult, as the system would deliver it.
		Intent request = shadowOf(trainer).getNextStartedActivityForResult().intent;
		ActivityController<TCNotesActivity> notes = Robolectric.buildActivity(TCNotesActivity.class, request).setup();
		((EditText) notes.get().findViewById(R.id.notes_activity_editor)).setText("ни + хао");
		notes.get().findViewById(R.id.notes_activity_button_save).performClick();
		shadowOf(trainer).receiveResult(request, Activity.RESULT_OK, shadowOf(notes.get()).getResultIntent());
		idle(100);
		// The same page object means the trainer updated the page in place, which is why the
		// drawing survives.
		assertSame(drawing, page());
		assertEquals("(фраза) здравствуйте - ни + хао", drawing.translationView.getText().toString());
		areas = find(drawing, TCDrawingArea.class, new ArrayList<TCDrawingArea>());
		// copyOf trims to the length recorded earlier, so only the original line is compared, with
		// 0.01 allowed for float rounding.
		assertArrayEquals(drawn, Arrays.copyOf(areas.get(0).getPaths().get(0).getLinesTransformedBy(0, 0, 1, 1, false), drawn.length), 0.01f);
		assertEquals(0, areas.get(1).getPaths().size());

		// Only the first of the two characters is drawn: the trainer asks before it reveals
		tap(R.id.btnReveal);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One second lets the comparison page replace the drawing page.
		idle(1000);
		TCDictationCardTrainingLayout compared = (TCDictationCardTrainingLayout) page();
		assertNotSame(drawing, compared);
		// A single child in the frame means the drawing page was removed once the comparison page
		// arrived.
		assertEquals(1, ((ViewGroup) compared.getParent()).getChildCount());    // turned in, the drawing page gone
		assertTrue(compared.isRevealed());
		assertFalse(trainer.findViewById(R.id.btnReveal).isEnabled());
		// Each character's strokes from the index beside the learner's stroke for 你
		List<TCHanziView> views = find(compared, TCHanziView.class, new ArrayList<TCHanziView>());
		// Two views for each character: per the comment above, views 0 and 2 hold the index's
		// strokes.
		assertEquals(4, views.size());
		assertTrue(views.get(0).canAnimate() && views.get(2).canAnimate());
		// The one stroke drawn for 你 is carried over to the compared page.
		assertEquals(1, compared.drawings.get(0).size());

		tap(R.id.btnDontKnow);
		// Don't know on a simplified dictation card counts one simplified-dictation miss.
		assertEquals(1, store.getContentWithID(51).getNumSimplifiedDictationWrong());
	}

	@Test
	public void aPassedCardSleepsAsLongAsTheLearnerChooses() throws Exception {
		// flexible = true turns on flexTraining in the reply, so a known card opens the sleep
		// screen.
		sync(true, "+:101\tCH:猫\tTCH:貓\tPY:māo\tNP:mao1\tT:кошка\tWT:сущ\ttmd:1");    // translation only; 5 days' sleep due
		train(0, true, 101);
		tap(R.id.btnKnow);
		// The trainer starts the sleep screen for a result and passes the card id. The card
		// already has its sleep request before any choice is made.
		Intent request = shadowOf(trainer).getNextStartedActivityForResult().intent;
		assertEquals(TCSleepActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(101, request.getIntExtra("card-id", 0));
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, store.getContentWithID(101).getStatus());

		TCSleepActivity sleep = Robolectric.buildActivity(TCSleepActivity.class, request).setup().get();
		TextView advice = (TextView) sleep.findViewById(R.id.sleep_activity_detail);
		Button confirm = (Button) sleep.findViewById(R.id.sleep_activity_confirm);
		assertEquals("Рекомендуемый срок", advice.getText().toString());
		// A 2-day jump gets the warning that the card will not move to the next round; 10 days
		// gets the confirmation.
		jump(sleep, "2");
		assertEquals("Слишком короткий срок: карточка не перейдёт в следующий круг", advice.getText().toString());
		jump(sleep, "10");
		assertEquals("Карточка перейдёт в следующий круг", advice.getText().toString());
		assertEquals("Отложить на 10 дней", confirm.getText().toString());
		confirm.performClick();
		// Confirming finishes the sleep screen and stores the 10 days on the card.
		assertTrue(sleep.isFinishing());
		TCCard card = store.getContentWithID(101);
		assertEquals(TCCard.STATUS_PHONE_REQUESTS_SLEEP, card.getStatus());
		assertEquals(10, card.getSleepingDays());

		// Back in the trainer: the slept card leaves, and with none left the training ends
		shadowOf(trainer).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle(600);
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Все карточки пройдены!", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(trainer.isFinishing());
	}

	/**
	 * Clicks every button under the slider whose label equals the days text. If none match,
	 * nothing is clicked and the next advice assertion fails.
	 */
	static void jump(Activity sleep, String days) {
		for (Button button : find(sleep.findViewById(R.id.sleep_activity_jump_slider), Button.class, new ArrayList<Button>())) {
			if (button.getText().toString().equals(days)) {
				button.performClick();
			}
		}
		idle(0);
	}

	@Test
	public void autoAddFillsAListWithWordsOfTheLearnersLevel() throws Exception {
		installAssets();
		sync(false);
		// List 3 comes from the sync reply.
		TCContentGroup list = store.getGroupWithID(3);
		// 你好 is in the list already, imported from the dictionary as the home screen imports
		TCContentBridge.importIntoCardStore(cx, new int[] {51}, list, TCDictionaryStore.getShared(cx), new TCContentBridge.AddedCardsListener() {
			public void onAddedCards(List<TCAbstractContent> cards, TCCardStore cstore, TCUser user, boolean all, boolean limit, boolean assigned, boolean confirm) {
			}
			public void onAborted(int reason) {
				fail();
			}
		});
		idle(0);
		assertEquals(1, store.getContentsOfGroup(cx, list).size());

		// As TCHomeActivity starts it: at most min(100 - 1, 20) cards
		Intent intent = new Intent(cx.getAndroidContext(), TCAutoAddActivity.class).putExtra("group", TCBundle.contentGroupAsExtra(list)).putExtra("max-cards", 20);
		TCAutoAddActivity autoAdd = Robolectric.buildActivity(TCAutoAddActivity.class, intent).setup().get();
		RadioButton difficulty = (RadioButton) autoAdd.findViewById(R.id.auto_fill_difficulty);
		assertTrue(difficulty.isChecked());
		assertEquals("По уровню (уровень не указан)", difficulty.getText().toString());
		// The bookmarked option is hidden in this setup.
		assertEquals(View.GONE, autoAdd.findViewById(R.id.auto_fill_bookmarked).getVisibility());
		((SeekBar) autoAdd.findViewById(R.id.auto_fill_amount)).setProgress(11);
		autoAdd.findViewById(R.id.auto_fill_confirm).performClick();
		idle(0);

		// The beginners' lists (74, 75) hold 12 words: all but 你好 are offered, checked, in the picker, and kept
		Intent picker = shadowOf(autoAdd).getNextStartedActivityForResult().intent;
		int[] offered = picker.getIntArrayExtra("picker-checked-content-ids");
		// Sorted, because the picker's order is not fixed.
		Arrays.sort(offered);
		assertArrayEquals(new int[] {24, 25, 28, 29, 49, 52, 53, 56, 57, 58, 61}, offered);

		// The picker is built from the intent auto-add started. Its action button keeps every
		// checked word, and the result is handed back.
		TCBrowserActivity.Picker chooser = Robolectric.buildActivity(TCBrowserActivity.Picker.class, picker).setup().get();
		chooser.findViewById(R.id.picker_activity_button_action).performClick();
		shadowOf(autoAdd).receiveResult(picker, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle(0);
		assertTrue(autoAdd.isFinishing());
		assertEquals(11, shadowOf(autoAdd).getResultIntent().getIntExtra("num-cards-added", 0));
		// 1 card before plus 11 added gives 12.
		assertEquals(12, store.getContentsOfGroup(cx, list).size());
	}
}
