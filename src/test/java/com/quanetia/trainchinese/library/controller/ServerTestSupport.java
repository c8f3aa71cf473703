/*
 * Static helpers shared by the server-backed tests: freshDevice starts a new server and wipes the
 * app's static singletons, idle drains the main looper, and synchStartedBy completes a synch that
 * another activity launched for a result. The server lives in a static field that freshDevice
 * replaces, and tests reach it through a static import.
 */
package com.quanetia.trainchinese.library.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.quanetia.stubserver.StubServer;
import com.quanetia.trainchinese.library.store.util.IabHelper;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Set-up shared by the tests that run the app against the stand-in server on loopback. */
class ServerTestSupport {
	static StubServer server;

	/** A fresh device (no user, no cards) and the running server; tasks run at once. */
	static void freshDevice() throws Exception {
		server = StubServer.start();
		// AsyncTask work runs inline on the calling thread, so one idle() is enough to finish a
		// network job and the callbacks it posts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Cached stores, the user and the synch paths are nulled by reflection, so nothing cached
		// by an earlier test carries over into this one.
		forget(TCCardStore.class, "sharedCardStore");
		forget(TCUser.class, "shared");
		for (String path : new String[]{"cardChangesPath", "userChangesPath", "downloadedChangesPath", "parseErrorPath"})
			forget(TCUpdateActivity.class, path);
		TCPlatformPreferences.sharedDefaultPreferences = null;
		IabHelper.reset();
	}

	/**
	 * Sets a static field, private or not, to null; set(null, ...) works only for static fields,
	 * and a wrong name throws NoSuchFieldException.
	 */
	static void forget(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	static void idle() {
		// Runs queued main-looper work while advancing the looper clock one second, so anything
		// posted with a delay of up to a second also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the synch screen that the activity started for a result, and hands the result back. */
	static TCUpdateActivity synchStartedBy(Activity activity) {
		// Takes the next activity the given activity started for a result, consuming it from the
		// queue; this throws if none was started.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<TCUpdateActivity> synch = Robolectric.buildActivity(TCUpdateActivity.class, intent).setup();
		idle();
		// The synch's result code is delivered back with no data intent, reaching the launching
		// activity's onActivityResult.
		shadowOf(activity).receiveResult(intent, shadowOf(synch.get()).getResultCode(), null);
		idle();
		return synch.get();
	}
}
