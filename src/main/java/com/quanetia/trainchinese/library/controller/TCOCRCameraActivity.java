/*
 * Offers two sources for an OCR photo. The camera writes into a new media store entry whose Uri is
 * kept in photoUri, and the gallery picker returns a Uri in its result. onActivityResult picks the
 * Uri by request code and opens TCOCRHighlightActivity with it. photoUri goes through the saved
 * state because the activity can be recreated while the camera app is in front.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.quanetia.trainchinese.library.R;

/**
 * Gets a photo for OCR, from the device's camera (saved into the media store) or from the gallery,
 * and starts TCOCRHighlightActivity with it.
 */
public class TCOCRCameraActivity extends Activity {

	private static final String STATE_PHOTO_URI = "photoUri";

	private Uri photoUri;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_PHOTO_URI, photoUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
		setContentView(R.layout.ocr_camera_activity);
		findViewById(R.id.button_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				// An empty JPEG entry is created first so the camera has a place to write;
				// photoUri is null if the insert fails.
				photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				// The write grant lets the camera app write into this entry.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), IntentRequests.REQUEST_FOR_OCR_PHOTO);
			}
		});
		findViewById(R.id.button_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
						IntentRequests.REQUEST_FOR_GALLERY_PHOTO);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code is treated as a gallery result.
		boolean camera = requestCode == IntentRequests.REQUEST_FOR_OCR_PHOTO;
		if (resultCode != RESULT_OK) {
			// No photo was taken: the empty entry made for it goes
			if (camera && photoUri != null)
				getContentResolver().delete(photoUri, null, null);
			return;
		}
		// For the camera, the result's data is not used, because the photo is at the Uri made
		// before launch.
		Uri uri = camera ? photoUri : (data == null ? null : data.getData());
		// A gallery result without data opens nothing.
		if (uri == null)
			return;
		// The device's camera shows nothing over the photo, so nothing is cut from its bottom
		startActivity(new Intent(this, TCOCRHighlightActivity.class)
				.putExtra(TCOCRHighlightActivity.EXTRA_IMAGE_URI, uri)
				.putExtra(TCOCRHighlightActivity.EXTRA_IMAGE_BOTTOM_CROP, 0f));
	}
}
