/*
 * Lists the gallery's apps that are not yet installed on the device and opens the store page of
 * the one tapped, passing the caller's variant on as the store referrer. onCreate filters the
 * fixed package list through isInstalled and keeps the remaining packages in packagesOnOffer,
 * index for index with the labels shown, so a tapped row maps straight to its package. The static
 * helpers work without an instance. getPackageCount applies the same installed test, openGallery
 * starts this screen with a variant, and openStore launches the store. openNotification builds a
 * message dialog, and deviceIdentifier keeps a random ID in private preferences.
 */
package com.quanetia.shared.appgallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The gallery of the maker's other apps: lists those not installed and opens the store page of the one tapped.
 * Its static helpers open the store, count the apps on offer, show a notification and identify this install.
 */
public class TCAppGalleryActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Read as an int in onCreate, 0 when absent, and passed unchanged to openStore for every
	 * tapped app.
	 */
	public static final String EXTRA_VARIANT = "variant";

	/** The apps on offer, in the order of R.array.appgallery_names. */
	private static final String[] PACKAGES = {"com.quanetia.chinesewriterlite", "com.quanetia.chineselistenerlite",
			"com.quanetia.pinyintrainerlite", "com.quanetia.numbertrainerlite", "com.trainchinese.quiz"};

	/**
	 * Name of the private preferences file, which holds only the device identifier under
	 * PREFERENCE_DEVICE_ID.
	 */
	private static final String PREFERENCES = "appgallery";
	private static final String PREFERENCE_DEVICE_ID = "device-id";

	/**
	 * Receives the address of the notification button the user tapped.
	 */
	public interface UriHandler {
		void handleUri(Uri uri);
	}

	/**
	 * Runs parallel to the adapter's labels, so row n is packagesOnOffer.get(n). It is filled once
	 * in onCreate, so an app installed while this screen is open stays listed until the screen is
	 * recreated.
	 */
	private final List<String> packagesOnOffer = new ArrayList<String>();
	private int variant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.appgallery_title);

		variant = getIntent().getIntExtra(EXTRA_VARIANT, 0);

		// names[i] labels PACKAGES[i], so this array needs at least as many entries as PACKAGES or
		// the loop throws.
		String[] names = getResources().getStringArray(R.array.appgallery_names);
		List<String> labels = new ArrayList<String>();

		for (int i = 0; i < PACKAGES.length; i++) {
			if (!isInstalled(this, PACKAGES[i])) {
				packagesOnOffer.add(PACKAGES[i]);
				labels.add(names[i]);
			}
		}

		// The list is the whole content view, built in code; with every app installed it is simply
		// empty.
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position can index packagesOnOffer directly because that list was filled in step with
		// the adapter's labels.
		openStore(this, packagesOnOffer.get(position), variant);
	}

	private static boolean isInstalled(Context context, String packageName) {
		// getPackageInfo throws NameNotFoundException for a package the package manager does not
		// know, which counts as not installed; flags 0 asks for no extra details.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The number of the gallery's apps not installed on this device.
	 */
	public static int getPackageCount(Context context, int variant) {
		// Uses the same isInstalled test as onCreate, so the count matches the number of rows the
		// gallery would show.
		int count = 0;

		for (String packageName : PACKAGES) {
			if (!isInstalled(context, packageName)) {
				count++;
			}
		}

		return count;
	}

	public static void openGallery(Context context, int variant) {
		context.startActivity(new Intent(context, TCAppGalleryActivity.class).putExtra(EXTRA_VARIANT, variant));
	}

	/**
	 * Opens the package's page in the store app, or on the store's web site when no store app is there. The
	 * variant (the edition asking) goes with it as the referrer.
	 */
	public static void openStore(Context context, String packageName, int variant) {
		// The referrer's value is percent-encoded (%3D is '=') so it stays inside the single
		// referrer parameter. For example, variant 3 and com.trainchinese.quiz give
		// ?id=com.trainchinese.quiz&referrer=utm_source%3D3.
		String query = "?id=" + packageName + "&referrer=utm_source%3D" + variant;

		try {
			// NEW_TASK lets this start from any Context, not only an activity. Only the
			// market-scheme attempt is caught; an exception from the web fallback reaches the
			// caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details" + query)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * Shows the message with its image (if any) and one button per option; a tapped button closes the dialog
	 * and hands its address, unless empty, to the handler. With no options there is an OK button.
	 */
	public static void openNotification(Context context, String message, byte[] imageData, Map<String, String> urls, final UriHandler handler) {
		// The padding is in raw pixels, not scaled by density.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);

		// decodeByteArray returns null for data it cannot decode, which leaves the image out, just
		// as missing data does.
		Bitmap image = (imageData == null) ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

		if (image != null) {
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(image);
			layout.addView(imageView);
		}

		// The dialog is created before the buttons so that each click listener can capture it and
		// dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();

		// These buttons are plain views added to the layout below the text and image, not dialog
		// buttons, so they do not close the dialog on their own. Their order is the map's
		// iteration order.
		for (Map.Entry<String, String> option : urls.entrySet()) {
			final String url = option.getValue();
			Button button = new Button(context);
			button.setText(option.getKey());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();

					// A null or empty address only closes the dialog; the handler is called only
					// for a non-empty one.
					if ((url != null) && (url.length() > 0)) {
						handler.handleUri(Uri.parse(url));
					}
				}
			});
			layout.addView(button);
		}

		// The OK button's null listener still closes the dialog, as AlertDialog buttons always do.
		if (urls.isEmpty()) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
		}

		dialog.show();
	}

	/**
	 * A random identifier made on first use and kept in the gallery's preferences.
	 */
	public static String deviceIdentifier(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String identifier = preferences.getString(PREFERENCE_DEVICE_ID, null);

		if (identifier == null) {
			identifier = UUID.randomUUID().toString();
			// commit writes synchronously, so the identifier is stored before it is returned and
			// later calls read back the same value.
			preferences.edit().putString(PREFERENCE_DEVICE_ID, identifier).commit();
		}

		return identifier;
	}
}
