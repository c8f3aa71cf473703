/*
 * Runs in order: start one server, build the launcher activity named by the package's launch
 * intent, and let the main looper run two seconds. It then draws the window into a bitmap,
 * overlays the latest dialog if it is showing, and writes the PNG. Last it prints the collected
 * texts, every activity the launcher asked to start and the image size.
 */
package com.quanetia.trainchinese;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetia.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): runs the app in its host here. Robolectric starts the activity the manifest names as the
 * launcher, with the stand-in server on loopback; this then saves what shows as target/start/screen.png and prints the
 * texts on it. Its name matches none of the test run's patterns, so only `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		StubServer server = StubServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("server: " + server.address + "\nlauncher: " + launch.getComponent().getClassName());
		// The class is known only from the manifest at run time, hence the unchecked cast; setup()
		// takes the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		// Two seconds of looper time let posted and delayed work run before the capture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the qualifiers make the screen 360x640
		// dp at xhdpi, which is 720x1280 px.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		StringBuilder texts = new StringBuilder("screen texts:\n");
		collectTexts(screen, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// a dialog shows over the screen, dimmed behind it
			View window = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			// Centres the dialog window on the shot: a 600 px wide window on a 720 px shot is
			// shifted 60 px right.
			canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			texts.append("dialog texts:\n");
			collectTexts(window, texts);
		}
		// The path is relative to the working directory; mkdirs creates target/start when missing.
		File png = new File(System.getProperty("user.dir"), "target/start/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.print(texts);
		// Drains every intent the activity started; one without an explicit component is printed
		// whole.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
			System.out.println("started: " + (next.getComponent() != null ? next.getComponent().getClassName() : next));
		System.out.println("screenshot: " + png + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
	}

	/**
	 * Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
	 * children, and empty texts are left out. Buttons and edit fields extend TextView, so their
	 * texts are included too.
	 */
	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
	}
}
