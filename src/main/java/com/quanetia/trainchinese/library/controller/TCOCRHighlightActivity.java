/*
 * Loads a picked image, lets the user drag a crop frame over it, runs Tesseract OCR for simplified
 * Chinese on the cropped area, and shows the recognised characters in a detail layout where text
 * can be highlighted or searched. Motion events arrive in touched(), which records the crop
 * rectangle on release and schedules recogniseRunner after half a second. The runner hands the
 * cropped bitmap to recognise(), which runs the engine in a background task and updates the views
 * on the main thread. The engine is created in onResume and ended in onStop, or by the running
 * recognition when one is still in progress, coordinated through the recognising and stopped
 * flags. Users who have not bought the feature see a banner with their remaining free usages, and
 * at zero the image and mode controls are hidden.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.leptonica.android.WriteFile;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.ExifUtil;
import com.quanetia.trainchinese.library.store.TCStoreActivity;
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout;
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayoutListener;
import com.quanetia.trainchinese.library.view.TCCropImageView;
import com.quanetia.trainchinese.library.view.TCEnhancedTextView;
import com.quanetia.trainchinese.library.view.TCOCRTouchWatcherLayout;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.TCDictionaryEntry;
import com.quanetia.trainchinese.shared.model.TCOCRStorage;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ProgressNotifier so the engine's progress reaches onProgressValues, and
 * TCPlatformContext so the activity itself can be passed to the platform dialog and
 * background-task helpers.
 */
public class TCOCRHighlightActivity extends TCOCRActivity
		implements TCAbstractContentDetailLayoutListener, TCPlatformContext, TessBaseAPI.ProgressNotifier {
	public static final String EXTRA_IMAGE_URI = "image-uri";
	/**
	 * Fraction of the image height removed from the bottom when the image is loaded; 0 keeps the
	 * whole image.
	 */
	public static final String EXTRA_IMAGE_BOTTOM_CROP = "image-bottom-crop";

	/**
	 * Remaining free usages are computed as max(10 - performed count, 0) in updateUsageBanner.
	 */
	public static final int MAX_NON_SUBSCRIBER_USAGES = 10;

	private Uri imageUri;
	private TCCropImageView imageView;
	/**
	 * Stays null until the first touch release, and recogniseRunner does nothing while it is null,
	 * so a mode change before any touch starts no recognition.
	 */
	private RectF lastCropRect = null;
	/**
	 * True from the start of recognise() until its finishOnMain; while set, touches and mode
	 * changes are ignored and onStop leaves the engine alive.
	 */
	private boolean recognising = false;
	private boolean performedRecognitionAtLeastOnce = false;
	private TextView resultHintTextView;
	private TextView purchaseReminderTextView;
	private ViewGroup usageBanner;
	private TextView usageTitleTextView;
	private Button buyFeatureButton;
	private Button searchAllButton;
	private ImageButton rotateButton;
	private RadioGroup modeRadioGroup;
	private TCAbstractContentDetailLayout detailLayout;
	private TessBaseAPI tessBaseAPI;
	private String lastRecognisedText;
	/**
	 * Recognised text longer than this is cut before display; lastRecognisedText keeps the full
	 * result.
	 */
	private int maxRecognisedLength;
	private float bottomCrop = 0;
	/**
	 * Non-null only while a recognition runs, which is what onProgressValues tests before updating
	 * it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set in onStop so a recognition finishing afterwards knows to end the engine itself.
	 */
	private boolean stopped = false;

	private FirebaseAnalytics firebaseAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.ocr_highlight_activity);

		this.maxRecognisedLength = 16;
		this.detailLayout = findViewById(R.id.ocr_detail_layout);
		this.detailLayout.setStyle(5);
		this.detailLayout.setListener(this);

		final TCOCRTouchWatcherLayout watcherLayout = findViewById(R.id.image_view_touch_watcher);
		// The watcher layout gets a reference to this activity, whose public touched() handles the
		// motion events.
		watcherLayout.ocrActivity = this;

		this.searchAllButton = findViewById(R.id.button_search_all);
		this.searchAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Searches the full untruncated result; search() returns at once while
				// lastRecognisedText is null, as it is during a recognition.
				TCOCRHighlightActivity.this.search(TCOCRHighlightActivity.this.lastRecognisedText);
			}
		});

		this.imageView = findViewById(R.id.image_view);
		this.imageView.setInitialFrameScale(1.5f);
		// With state saving off, the view does not restore its own image; reloadImage() at the end
		// of onCreate sets it from the URI instead.
		this.imageView.setSaveEnabled(false);

		this.resultHintTextView = findViewById(R.id.text_result_hint);

		// Before any recognition this shows the analysis hint with the tips link.
		updateHintTextView();



		this.rotateButton = findViewById(R.id.button_rotate);
		this.rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TCOCRHighlightActivity.this.imageView.rotateImage(TCCropImageView.RotateDegrees.ROTATE_90D);
			}
		});

		this.modeRadioGroup = findViewById(R.id.mode_radio_group);
		this.modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// A mode change restarts the half-second delay, so the current crop is recognised
				// again with the new page segmentation mode.
				if (TCOCRHighlightActivity.this.recognising)
					return;
				cancelDelayedRecognition();
				recogniseAfterDelay();
			}
		});

		// Long press shares the thresholded image (or the cropped one if unavailable)
		this.rotateButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Bitmap bm = null;
				try {
					// The engine's thresholded image is preferred; if it throws
					// IllegalStateException or yields null, the current crop is shared instead.
					bm = WriteFile.writeBitmap(tessBaseAPI.getThresholdedImage());
				} catch (IllegalStateException e) {}
				if (bm == null)
					bm = imageView.getCroppedBitmap();
				// The bitmap is written to the media store, and the returned content URI string is
				// sent as a PNG stream through a share intent.
				String bitmapPath = MediaStore.Images.Media.insertImage(getContentResolver(),
						bm, "trainchineseOCR", null);
				Uri uri = Uri.parse(bitmapPath);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/png");
				startActivity(intent);
				return true;
			}
		});


		this.usageBanner = findViewById(R.id.ocr_usage_banner);
		this.usageTitleTextView = findViewById(R.id.ocr_usage_title);

		this.purchaseReminderTextView = findViewById(R.id.text_purchase_reminder);
		this.buyFeatureButton = findViewById(R.id.btnBuyFeature);
		this.buyFeatureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TCOCRHighlightActivity.this, TCStoreActivity.class);
				// Opens the store with only the OCR product offered.
				intent = intent.putExtra("com.quanetia.trainchinese.library.store.EXTRA_PRODUCT_IDS_ARRAY",
						new String[]{"com.quanetia.trainchinese.features.ocr"});
				TCOCRHighlightActivity.this.startActivity(intent);
			}
		});

		this.imageUri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
		this.bottomCrop = getIntent().getFloatExtra(EXTRA_IMAGE_BOTTOM_CROP, 0.0f);
		// Each creation of the screen counts as one usage, however many recognitions follow; it
		// precedes updateUsageBanner so the banner already reflects it.
		TCUser.getShared(this).incrementPerformedOCRCount(true);
		this.updateUsageBanner();
		this.reloadImage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.stopped = false;
		// The engine is built only when none exists, after loading the two native libraries it
		// needs; init runs in the background behind a wait dialog.
		if (this.tessBaseAPI == null) {
			System.loadLibrary("jpgt");
			System.loadLibrary("pngt");
			this.tessBaseAPI = new TessBaseAPI(this);
			TCPlatformDialogs.progressWithBackgroundTask(this,
														 this.getString(R.string.common_wait),
														 new TCPlatformDialogs.OnTaskListener<Boolean>() {
				@Override
				public Boolean taskInBackground(TCPlatformContext self) {
					try {
						// Initialises with the chi_sim data from the OCR storage path; any
						// exception counts as failure.
						return TCOCRHighlightActivity.this.tessBaseAPI.init(
								TCOCRStorage.getShared().getPathToOCRData(), "chi_sim",
								TessBaseAPI.OEM_TESSERACT_ONLY);
					} catch (Exception e) {
						return false;
					}
				}

				@Override
				public void finishOnMain(TCPlatformContext self, Boolean result) {
					if (!result) {
						// On failure the engine is dropped, so recognise() returns early until the
						// next onResume tries again.
						TCOCRHighlightActivity.this.tessBaseAPI = null;
						TCPlatformDialogs.alert(self, R.string.ocr_error).show();
					}
				}
			}).show();
		}
		// Refreshing here shows a purchase made in the store as soon as the user comes back.
		this.updateUsageBanner();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removing the pending runner ensures no recognition starts after the screen stops.
		this.cancelDelayedRecognition();
		this.stopped = true;
		// An engine still used by a running recognition is ended when that recognition finishes.
		if (this.tessBaseAPI != null && !this.recognising) {
			this.tessBaseAPI.end();
			this.tessBaseAPI = null;
		}
	}

	private void updateUsageBanner() {
		TCUser user = TCUser.getShared(this);

		// Visibilities are reset first so controls hidden at zero usages reappear once the user
		// qualifies, for example after a purchase.
		this.modeRadioGroup.setVisibility(View.VISIBLE);
		this.imageView.setVisibility(View.VISIBLE);
		this.purchaseReminderTextView.setVisibility(View.GONE);

		if(user.getVerifiedKind() == 1 ||
		   user.getProductPurchasedWithID("com.quanetia.trainchinese.features.ocr")) {
			this.usageBanner.setVisibility(View.GONE);
			return;
		}

		// With 3 performed usages this shows 7 remaining; with 12 it gives max(-2, 0) = 0 and
		// hides the image and mode controls.
		int remUsages = Math.max(MAX_NON_SUBSCRIBER_USAGES -
				TCUser.getShared(this).getPerformedOCRCount(), 0);
		this.usageTitleTextView.setText(TCL10NUtils.ocrUsagesString(this, remUsages));
		this.usageBanner.setVisibility(View.VISIBLE);
		if (remUsages == 0) {
			this.modeRadioGroup.setVisibility(View.GONE);
			this.imageView.setVisibility(View.GONE);
			this.purchaseReminderTextView.setVisibility(View.VISIBLE);
		}
	}

	private void updateHintTextView() {
		// Three states: the selection hint after a non-empty result, the failure hint after an
		// empty one, and the analysis hint before any recognition; only the last two get the tips
		// link.
		if (this.performedRecognitionAtLeastOnce &&
				this.lastRecognisedText != null && !this.lastRecognisedText.isEmpty())
			this.resultHintTextView.setText(R.string.ocr_selection_hint);
		else {
			if (this.performedRecognitionAtLeastOnce)
				this.resultHintTextView.setText(R.string.ocr_failure_hint);
			else
				this.resultHintTextView.setText(R.string.ocr_analysis_hint);
			this.linkifyTextViewWithLinkToTips(this.resultHintTextView, R.string.tour_ocr_highlight,
					R.layout.ocr_highlight_hints_layout);
		}
	}

	private void recognise(final Bitmap bitmap) {
		if (this.tessBaseAPI == null || bitmap == null)
			return;
		// Cleared first so Search All does nothing until this recognition completes.
		this.lastRecognisedText = null;
		this.recognising = true;
		this.performedRecognitionAtLeastOnce = true;
		this.imageView.setEnabled(false);
		this.progressDialog = TCPlatformDialogs.progressWithBackgroundTask(this,
																		   this.getString(R.string.common_wait),
																		   new TCPlatformDialogs.OnTaskListener<String>() {
			@Override
			public String taskInBackground(TCPlatformContext self) {
				try {
					// Clears the previous image and results; a failure here is ignored.
					TCOCRHighlightActivity.this.tessBaseAPI.clear();
				} catch (Exception e) {}
				try {
					// The single-line button selects PSM_SINGLE_LINE; any other choice uses
					// PSM_SPARSE_TEXT.
					boolean isSingle = modeRadioGroup.getCheckedRadioButtonId() == R.id.mode_button_single_line;
					int modeID = isSingle ? TessBaseAPI.PageSegMode.PSM_SINGLE_LINE : TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT;
					TCOCRHighlightActivity.this.tessBaseAPI.setPageSegMode(modeID);
					TCOCRHighlightActivity.this.tessBaseAPI.setImage(bitmap);
					// A bitmap other than the one the image view displays is recycled after being
					// set on the engine; the displayed one is left because the view still draws
					// it.
					if (bitmap != imageView.getImageBitmap() && !bitmap.isRecycled())
						bitmap.recycle();
					String hocrText = TCOCRHighlightActivity.this.tessBaseAPI.getHOCRText(0);
					if (hocrText == null)
						return "";
					// The parts returned by chineseComponentsOfString are joined with no
					// separator; a null HOCR result or any exception yields an empty string, which
					// finishOnMain treats as failure.
					return StringUtils.join(TCStringUtils.chineseComponentsOfString(hocrText), "");
				} catch (Exception e) {
					return "";
				}
			}

			@Override
			public void finishOnMain(TCPlatformContext self, String recognisedText) {
				TCOCRHighlightActivity.this.progressDialog = null;

				TCOCRHighlightActivity.this.lastRecognisedText = recognisedText;
				TCOCRHighlightActivity.this.recognising = false;
				// Completes the engine shutdown that onStop skipped because this recognition was
				// running.
				if (TCOCRHighlightActivity.this.stopped && TCOCRHighlightActivity.this.tessBaseAPI != null) {
					TCOCRHighlightActivity.this.tessBaseAPI.end();
					TCOCRHighlightActivity.this.tessBaseAPI = null;
				}
				TCOCRHighlightActivity.this.imageView.setEnabled(true);

				Bundle params = new Bundle();
				// Logs an ocr_performed event whose successful parameter is yes for a non-empty
				// result and no otherwise.
				params.putString("successful", recognisedText.isEmpty() ? "no" : "yes");
				firebaseAnalytics.logEvent("ocr_performed", params);

				int chineseFormID = TCUser.getShared(self).getChineseForm();
				TCOCRHighlightActivity.this.updateHintTextView();
				if (recognisedText.isEmpty()) {
					TCOCRHighlightActivity.this.detailLayout.setContent(null, chineseFormID);
					TCOCRHighlightActivity.this.searchAllButton.setVisibility(View.GONE);
				} else {
					// A 20-character result keeps its first 16 characters for the detail layout.
					if (recognisedText.length() > TCOCRHighlightActivity.this.maxRecognisedLength)
						recognisedText = recognisedText.substring(0, TCOCRHighlightActivity.this.maxRecognisedLength);
					// A dictionary entry with id 0 that carries only the recognised text, so the
					// layout can show and highlight it.
					TCDictionaryEntry entry = new TCDictionaryEntry(0, recognisedText, null, null, null,
							null, null, null, null,
							null, null);

					TCOCRHighlightActivity.this.detailLayout.setContent(entry, chineseFormID);
					String summary = recognisedText;
					int maxSummary = 5;
					// The label uses at most 5 characters: 7 recognised characters give the first
					// 5, 3 give all 3; truncation to 16 cannot make the shortened text shorter
					// than 5.
					if (TCOCRHighlightActivity.this.lastRecognisedText.length() >= maxSummary)
						summary = summary.substring(0, maxSummary);
					TCOCRHighlightActivity.this.searchAllButton.setText(
							TCOCRHighlightActivity.this.getString(R.string.ocr_search_format, summary));
					TCOCRHighlightActivity.this.searchAllButton.setVisibility(View.VISIBLE);
				}
			}
		});
		// Horizontal style lets onProgressValues show the engine's percentage.
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.show();
	}

	private void reloadImage() {
		if (this.imageUri == null)
			return;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			// A first pass decodes only the bounds to choose a sample size for a 768x768 target;
			// the second pass decodes the pixels at that size.
			options.inJustDecodeBounds = true;
			InputStream stream = this.getContentResolver().openInputStream(this.imageUri);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			options.inSampleSize = calculateInSampleSize(options, 768, 768);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(this.imageUri), null, options);
		} catch (Exception e) {
			// On any error the bitmap stays null and is only logged.
			e.printStackTrace();
			Log.e("!!!", ">> " + MediaStore.Images.Media.getContentUri(this.imageUri.getPath()));
		}
		// Applies the EXIF rotation, using the file path resolved from the URI.
		bitmap = ExifUtil.rotateBitmap(getRealPathFromURI(this, this.imageUri), bitmap);
		if (this.bottomCrop != 0 && bitmap != null) {
			// With a height of 1000 and bottomCrop 0.2, the top 800 rows are kept and the original
			// bitmap is recycled.
			Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					Math.round(bitmap.getHeight() * (1.0f - this.bottomCrop)), null, false);
			bitmap.recycle();
			bitmap = newBmp;
		}
		this.imageView.setImageBitmap(bitmap);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// A 4000x3000 image gives halves of 2000 and 1500: with 1 both exceed 768, so it doubles
		// to 2; 1500/2 = 750 is not above 768, so 2 is returned.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private void search(String query) {
		if (query == null)
			return;
		// Opens the dictionary picker with the query wrapped in double quotes, for example 你好
		// becomes "你好", and searching starts immediately.
		this.startActivityForResult((new Intent(this, TCBrowserActivity.Picker.class))
				.putExtra("picket-title", this.getString(R.string.search_dictionary))
				.putExtra("start-search", true)
				.putExtra("search-field-visible", true)
				.putExtra(Intent.EXTRA_TEXT, "\"" + query + "\"")
				.putExtra("pickers-selectable-contents", true),
				IntentRequests.REQUEST_FOR_SEARCH);
	}

	public static String getRealPathFromURI(Context context, Uri contentUri) {
		// KitKat and newer use the lookup that also handles document URIs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return getRealPathFromURIKitKat(context, contentUri);
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			// Without a cursor the URI's own path is returned; a missing DATA column or an empty
			// result gives null.
			if (null == cursor)
				return contentUri.getPath();
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0 || !cursor.moveToFirst())
				return null;
			return cursor.getString(column_index);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private static String getRealPathFromURIKitKat(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor == null)
				return contentUri.getPath();
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String result = null;
			if (column_index >= 0 && cursor.moveToFirst())
				result = cursor.getString(column_index);
			// If the DATA column is empty or missing and the URI is a document, the file is looked
			// up again in external images through its document ID; the result may still be null.
			if(result == null && DocumentsContract.isDocumentUri(context, contentUri)) {
				String wholeID = DocumentsContract.getDocumentId(contentUri);
				// Split at colon, use second item in the array
				String id = wholeID.contains(":") ? wholeID.split(":")[1] : wholeID;
				String[] column = { MediaStore.Images.Media.DATA };
				// where id is equal to
				String sel = MediaStore.Images.Media._ID + "=?";
				Cursor mediaCursor = context.getContentResolver().
						query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								column, sel, new String[]{ id }, null);
				if(mediaCursor != null) {
					int columnIndex = mediaCursor.getColumnIndex(column[0]);
					if(mediaCursor.moveToFirst())
						result = mediaCursor.getString(columnIndex);
					mediaCursor.close();
				}
			}
			return result;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void cancelDelayedRecognition() {
		// Removing the runnable before every reschedule means only the most recently scheduled
		// recognition can fire.
		this.imageView.removeCallbacks(this.recogniseRunner);
	}

	private Runnable recogniseRunner = new Runnable() {
		@Override
		public void run() {
			// Recognition runs only after a crop rectangle has been recorded by touched().
			if (TCOCRHighlightActivity.this.lastCropRect != null) {
				Bitmap croppedBmp = TCOCRHighlightActivity.this.imageView.getCroppedBitmap();
				TCOCRHighlightActivity.this.recognise(croppedBmp);
			}
		}
	};

	private void recogniseAfterDelay() {
		// The half-second delay lets a drag or mode change settle before the costly recognition
		// starts.
		this.imageView.postDelayed(this.recogniseRunner, 500);
	}

	public void touched(MotionEvent e) {
		if (this.recognising)
			return;
		// Every event cancels a pending run; only a release with a changed crop schedules a new
		// one.
		this.cancelDelayedRecognition();
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			RectF newCropRect = this.imageView.getActualCropRect();
			boolean isChanged = this.lastCropRect == null ?
					true : !this.lastCropRect.equals(newCropRect);
			this.lastCropRect = newCropRect;
			if (!isChanged)
				return;
			this.recogniseAfterDelay();
			break;
		}
	}

	@Override
	public void onDetailLayoutHighlightedText(TCAbstractContentDetailLayout detailLayout,
											  TCEnhancedTextView textView,
											  String highlightedText,
											  String highlightedReading,
											  int types) {
		// An empty highlight is ignored; otherwise the popup receives the Chinese components of
		// the selection.
		if (highlightedText.length() == 0)
			return;
		Intent intent = new Intent(this, TCDetailPopupActivity.class);
		int chineseForm = TCUser.getShared(this).getChineseForm();
		// Chinese forms 20 and 21 send hanzi-mode 2; every other form sends 0.
		intent.putExtra("hanzi-mode",
				chineseForm == 20 ||
				chineseForm == 21 ?
				2 :
				0);
		intent.putExtra("chineses", TCStringUtils.chineseComponentsOfString(highlightedText));
		this.startActivityForResult(intent, IntentRequests.REQUEST_FOR_POPUP);
	}

	@Override
	public void onDetailLayoutRequestedSearch(TCAbstractContentDetailLayout detailLayout,
											  String query) {}

	@Override
	public String getLanguageCode() {
		return this.getString(R.string.language_code);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null)
			return;
		Bundle extras = data.getExtras();
		// Only the popup result is handled: its text extra, when present, starts a dictionary
		// search.
		if (requestCode == IntentRequests.REQUEST_FOR_POPUP) {
			if (extras == null)
				return;
			String selectedChinese = extras.getString("text");
			if (selectedChinese == null)
				return;
			this.search(selectedChinese);
		}
	}

	@Override
	public void onProgressValues(final TessBaseAPI.ProgressValues progressValues) {
		if (this.progressDialog != null)
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TCOCRHighlightActivity.this.progressDialog != null) {
						TCOCRHighlightActivity.this.progressDialog.setIndeterminate(false);
						TCOCRHighlightActivity.this.progressDialog.setProgress(progressValues.getPercent());
					}
				}
			});
	}

	@Override
	public Context getAndroidContext() {
		return this;
	}
}
