/*
 * Drives the OCR feature under Robolectric with native graphics, from the camera screen's buttons
 * through recognition on the highlight screen to the dictionary search and the store. setUp builds
 * a camera activity, clears the static preference and user state so each test starts as a new
 * install, and waits until the OCR assets are installed. Photos are rendered text compressed to
 * JPEG and handed back to the camera screen as an activity result; the intent it then starts is
 * used to build the highlight screen. drag simulates touches on that screen and recognised reads
 * back the text. Every gesture must be followed by advancing and idling the main looper, because
 * recognition is delayed and posted.
 */
package com.quanetia.trainchinese.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.store.TCStoreActivity;
import com.quanetia.trainchinese.library.store.util.IabHelper;
import com.quanetia.trainchinese.library.store.util.SkuDetails;
import com.quanetia.trainchinese.library.view.TCCropImageView;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.shared.model.TCOCRStorage;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.model.TCVersionedAsset;
import com.quanetia.trainchinese.shared.utils.TCVersionedAssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The OCR screens as the home screen's camera button reaches them, on Debian's tesseract (tess-two's stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCOCRTest {
	/**
	 * The product ID under which the store sells the feature and under which TCUser reports it as
	 * bought; it is both listed in IabHelper and made purchasable there.
	 */
	private static final String OCR = "com.quanetia.trainchinese.features.ocr";
	private TCOCRCameraActivity camera;

	@Before
	public void setUp() throws Exception {
		// Built first because the platform context below, and so the shared user and the asset
		// storage, are derived from this activity.
		camera = Robolectric.buildActivity(TCOCRCameraActivity.class).setup().get();
		// A new process: no user or settings kept from another test
		TCPlatformPreferences.sharedDefaultPreferences = null;
		// prefs and prefsEditor are private statics that outlive a single test, so reflection
		// nulls them and the asset versions are read again from the cleared preferences.
		for (String kept : new String[] {"prefs", "prefsEditor"}) {
			Field field = TCVersionedAssetManager.class.getDeclaredField(kept);
			field.setAccessible(true);
			field.set(null, null);
		}
		TCPlatformContext context = TCPlatformContext.Implementation.platformContextFromContext(camera);
		// Drops the usage count and purchases left by earlier tests; the first test's "nine uses
		// left" banner relies on starting from none.
		TCUser.getShared(context).cleanup();
		// chi_sim.mp3 unpacked as the home screen's start does
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		final List<TCVersionedAsset> installed = new ArrayList<>();
		// The listener only collects successes, so a failed install leaves the list empty and
		// settle's assertion fails once it times out.
		TCVersionedAssetManager.loadAndUpdateAssets(context, (success, failure, location) -> installed.addAll(success), true, TCOCRStorage.getShared());
		settle(() -> !installed.isEmpty());
	}

	@After
	public void tearDown() {
		// Products are listed and made purchasable through static calls, so they are reset after
		// each test and one test's purchase can't carry into the next.
		IabHelper.reset();
	}

	private static void settle(BooleanSupplier done) throws InterruptedException {
		// Up to 1500 rounds of idling the main looper and sleeping 10 ms, so background work gets
		// about 15 seconds; idling is needed because results are posted back to the main thread.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
		assertTrue(done.getAsBoolean());
	}

	private static void settleDialogs() throws InterruptedException {
		// No dialog at all counts as settled, so this returns at once when no progress dialog was
		// shown; otherwise it waits until the latest one is dismissed.
		settle(() -> { Dialog d = ShadowDialog.getLatestDialog(); return d == null || !d.isShowing(); });
	}

	/** Printed words, black on white in the bundled font, as a camera's JPEG. */
	private byte[] photo(String words, float degrees) {
		// A 700×200 white canvas; text at size 80 with its baseline at y=130 from x=40 lies wholly
		// inside it.
		Bitmap bitmap = Bitmap.createBitmap(700, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.createFromAsset(camera.getAssets(), "fonts/hei_simp.mp3"));
		paint.setTextSize(80);
		canvas.drawText(words, 40, 130, paint);
		Matrix turn = new Matrix();
		// setRotate turns about the origin, and createBitmap with a matrix shifts the result back
		// into view, so -90 yields a 200×700 bitmap rather than an empty one.
		turn.setRotate(degrees);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(bitmap, 0, 0, 700, 200, turn, true).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		return jpeg.toByteArray();
	}

	/** The screen the camera screen starts once it has the photo, with the engine ready. */
	private TCOCRHighlightActivity highlight(Intent pick, Intent result) throws InterruptedException {
		// Delivers the photo to the camera screen's onActivityResult; result is null for a capture
		// because the photo was written to the EXTRA_OUTPUT URI instead of being returned.
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, result);
		Intent intent = shadowOf(camera).getNextStartedActivity();
		// The default of -1 tells a missing extra from an explicit zero, so this checks that no
		// bottom crop is asked for.
		assertEquals(0f, intent.getFloatExtra(TCOCRHighlightActivity.EXTRA_IMAGE_BOTTOM_CROP, -1), 0);
		TCOCRHighlightActivity ocr = Robolectric.buildActivity(TCOCRHighlightActivity.class, intent).setup().get();
		// Waits out the engine's loading dialog before any touch reaches the image.
		settleDialogs();
		return ocr;
	}

	/** A finger pressed at one point of the image and lifted at another; recognition follows half a second later. */
	private static void drag(TCOCRHighlightActivity ocr, float fromX, float fromY, float toX, float toY) throws InterruptedException {
		TCCropImageView image = ocr.findViewById(R.id.image_view);
		float[] points = {fromX, fromY, toX, toY};
		// Arguments are image pixels; mapping them through the image matrix gives the view
		// coordinates the touch watcher receives, whatever scale the image is shown at.
		image.getImageMatrix().mapPoints(points);
		View watcher = ocr.findViewById(R.id.image_view_touch_watcher);
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and an index into points: DOWN at the first point (index 0), MOVE
		// and UP at the second (index 2). Equal points make a tap.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_UP, 2}})
			watcher.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], points[e[1]], points[e[1] + 1], 0));
		// Advances the clock by 500 ms so the delayed recognition runs; settleDialogs then waits
		// for its dialog to close.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		settleDialogs();
	}

	private static String recognised(TCOCRHighlightActivity ocr) {
		// The recognised text is the first child of the detail layout; the cast fails if that
		// child is missing or not a TextView.
		return ((TextView) ((ViewGroup) ocr.findViewById(R.id.ocr_detail_layout)).getChildAt(0)).getText().toString();
	}

	@Test
	public void recognisesPrintedWordsInACameraPhotoAndSearchesThem() throws Exception {
		camera.findViewById(R.id.button_camera).performClick();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The device's camera writes its photo where it was asked to
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Registered under the very URI the capture intent named, so the highlight screen reads
		// exactly these bytes.
		byte[] jpeg = photo("他们是老师", 0);
		shadowOf(camera.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg));
		TCOCRHighlightActivity ocr = highlight(capture, null);
		// A freshly cleaned user is left nine uses after this opening, so opening the screen
		// counts against the free allowance.
		assertEquals("Используйте еще 9 раз", ((TextView) ocr.findViewById(R.id.ocr_usage_title)).getText().toString());

		// A tap on the photo reads the whole of it (the frame starts over all of it)
		TCCropImageView image = ocr.findViewById(R.id.image_view);
		// A tap at the centre (350,100 of 700×200) while the frame still covers the whole photo
		// reads all five characters.
		drag(ocr, 350, 100, 350, 100);
		assertEquals("他们是老师", recognised(ocr));
		// Kept to check after the crop that the same bitmap object is still shown.
		Bitmap shown = image.getImageBitmap();
		// Dragging the frame's left-top corner to the fourth character leaves 老师
		drag(ocr, 0, 0, 270, 0);
		// At size 80 from x=40 each character is about 80 wide, so the fourth starts near 280 and
		// a left edge at 270 keeps only 老师; only the corner moved, the other edges stay on the
		// image bounds.
		assertEquals("老师", recognised(ocr));
		assertEquals(new android.graphics.RectF(270, 0, 700, 200), image.getActualCropRect());
		assertTrue(shown == image.getImageBitmap() && !shown.isRecycled());

		TextView search = ocr.findViewById(R.id.button_search_all);
		assertEquals("Искать «老师»", search.getText().toString());
		search.performClick();
		// The search is started for a result; the query carries the words in double quotes, and
		// start-search defaults to false when missing, so its presence is checked.
		ShadowActivity.IntentForResult started = shadowOf(ocr).getNextStartedActivityForResult();
		assertEquals(IntentRequests.REQUEST_FOR_SEARCH, started.requestCode);
		Intent picker = started.intent;
		assertEquals(TCBrowserActivity.Picker.class.getName(), picker.getComponent().getClassName());
		assertEquals("\"老师\"", picker.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(picker.getBooleanExtra("start-search", false));
	}

	@Test
	public void turnsAPhotoUprightByItsOrientation() throws Exception {
		camera.findViewById(R.id.button_gallery).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		// A phone held sideways: the picture is stored turned and its EXIF says to turn it back by 90°
		File file = new File(camera.getCacheDir(), "sideways.jpg");
		// -90 stores the text turned a quarter anticlockwise, as a 200×700 JPEG.
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(photo("他们是老师", -90)); }
		ExifInterface exif = new ExifInterface(file.getPath());
		// ORIENTATION_ROTATE_90 tells a reader to turn the picture 90° clockwise, undoing the -90
		// above.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		TCOCRHighlightActivity ocr = highlight(pick, new Intent().setData(Uri.fromFile(file)));
		TCCropImageView image = ocr.findViewById(R.id.image_view);
		// Width 700 proves the EXIF orientation was applied on loading; the stored pixels are 200
		// wide.
		assertEquals(700, image.getImageBitmap().getWidth());
		drag(ocr, 350, 100, 350, 100);
		assertEquals("他们是老师", recognised(ocr));

		// The rotate button turns it a quarter clockwise
		ocr.findViewById(R.id.button_rotate).performClick();
		// A quarter turn of the upright 700×200 image swaps its sides, so its width becomes 200.
		assertEquals(200, image.getImageBitmap().getWidth());
	}

	@Test
	public void locksAFreeUserAfterTenUsesUntilTheStoreSellsTheFeature() throws Exception {
		TCUser user = TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(camera));
		// Each call adds one use, so the count already equals MAX_NON_SUBSCRIBER_USAGES when the
		// highlight screen opens.
		for (int i = 0; i < TCOCRHighlightActivity.MAX_NON_SUBSCRIBER_USAGES; i++) user.incrementPerformedOCRCount(true);
		camera.findViewById(R.id.button_gallery).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		File file = new File(camera.getCacheDir(), "words.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(photo("老师", 0)); }
		TCOCRHighlightActivity ocr = highlight(pick, new Intent().setData(Uri.fromFile(file)));
		// The eleventh use: no photo to crop, the reminder and the buy button instead
		assertEquals(View.GONE, ocr.findViewById(R.id.image_view).getVisibility());
		assertEquals(View.VISIBLE, ocr.findViewById(R.id.text_purchase_reminder).getVisibility());
		ocr.findViewById(R.id.btnBuyFeature).performClick();
		Intent buy = shadowOf(ocr).getNextStartedActivity();

		// Listed before the store screen is built, so the store finds the product when it loads.
		IabHelper.listProduct(OCR, new SkuDetails("Распознавание текста (Google Play)", "Без ограничений", 299000000L, "RUB"));
		TCStoreActivity store = Robolectric.buildActivity(TCStoreActivity.class, buy).setup().get();
		// The purchase button is enabled only once the product has loaded, so this waits for the
		// store's query.
		settle(() -> store.findViewById(R.id.button_purchase).isEnabled());
		// The shown name keeps the listed title only up to its parenthesised part, trailing space
		// included.
		assertEquals("Распознавание текста ", ((TextView) store.findViewById(R.id.text_product_name)).getText().toString());
		// Billing answers unpaid: the purchase doesn't go through and the feature stays locked
		store.findViewById(R.id.button_purchase).performClick();
		// Runs the billing reply posted to the main thread; without setPurchasable the purchase is
		// not recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(user.getProductPurchasedWithID(OCR));
		// The store lets it through (a test's own call): bought, and the photo can be cropped again
		IabHelper.setPurchasable(OCR);
		store.findViewById(R.id.button_purchase).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(user.getProductPurchasedWithID(OCR));
		// A new screen from the same intent shows how it opens now that the purchase is recorded:
		// image back, usage banner hidden.
		ocr = Robolectric.buildActivity(TCOCRHighlightActivity.class, ocr.getIntent()).setup().get();
		assertEquals(View.VISIBLE, ocr.findViewById(R.id.image_view).getVisibility());
		assertEquals(View.GONE, ocr.findViewById(R.id.ocr_usage_banner).getVisibility());
	}
}
