/*
 * Drives the app gallery under Robolectric in one scenario. With one package installed in the
 * shadow package manager, it checks the package count and the list size for variant 27. It checks
 * that tapping the first row starts a VIEW intent for the store page of a different package, with
 * a referrer carrying the variant. Last, it checks that a notification dialog shows its title and
 * buttons and passes the tapped button's URI to the handler.
 */
package com.quanetia.shared.appgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TCAppGalleryActivityTest {

	@Test
	public void theGalleryOpensTheStoreForAnAppNotInstalledAndANotificationHandsOnItsButtonsAddress() {
		PackageInfo writer = new PackageInfo();
		writer.packageName = "com.quanetia.chinesewriterlite";
		// Only this package is installed; the first row is for another package, and tapping it
		// opens the store.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(writer);
		assertEquals(4, TCAppGalleryActivity.getPackageCount(RuntimeEnvironment.getApplication(), 27));

		TCAppGalleryActivity gallery = Robolectric.buildActivity(TCAppGalleryActivity.class, new Intent().putExtra(TCAppGalleryActivity.EXTRA_VARIANT, 27)).setup().get();
		ListView list = (ListView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, list.getCount());
		list.performItemClick(null, 0, 0);
		Intent store = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.quanetia.chineselistenerlite&referrer=utm_source%3D27", store.getDataString());

		final List<Uri> handled = new ArrayList<Uri>();
		// LinkedHashMap keeps the buttons in insertion order; the second entry has an empty URL.
		LinkedHashMap<String, String> urls = new LinkedHashMap<String, String>();
		urls.put("Открыть", "tc-dictionary://open?action=discussion&id=5");
		urls.put("Позже", "");
		TCAppGalleryActivity.openNotification(gallery, "Новое обсуждение", null, urls, new TCAppGalleryActivity.UriHandler() {
			@Override
			public void handleUri(Uri uri) {
				handled.add(uri);
			}
		});

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In the dialog's view the title is child 0 and the buttons follow from child 1 in map
		// order, so child 1 is the first entry and child 2 the second.
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		assertTrue(dialog.isShowing());
		assertEquals("Новое обсуждение", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals("Позже", ((Button) layout.getChildAt(2)).getText().toString());
		// Tapping the first button must dismiss the dialog and pass its URI to the handler exactly
		// once.
		layout.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, handled.size());
		assertEquals("5", handled.get(0).getQueryParameter("id"));
	}
}
