/*
 * Enables or disables views and sets their alpha to match, 1 when enabled and 0.3 when disabled;
 * disableTemporarily re-enables the view through a runnable posted on it.
 */
package com.quanetia.trainchinese.library.android;

import android.view.View;

/**
 * Enables and disables views, fading the disabled ones so the state shows.
 */
public class TCView {
	private static final float DISABLED_ALPHA = 0.3f;
	private static final long TEMPORARY_DISABLE_MS = 1000;

	public static void fadeSetEnabled(View view, boolean enabled) {
		if (view == null) return;
		view.setEnabled(enabled);
		view.setAlpha(enabled ? 1f : DISABLED_ALPHA);
	}

	public static void fadeDisable(View view) {
		fadeSetEnabled(view, false);
	}

	public static void disableTemporarily(View view) {
		disableTemporarily(view, true);
	}

	/**
	 * Disables the view for a second, faded or not, then enables it again.
	 */
	public static void disableTemporarily(final View view, final boolean fade) {
		if (view == null) return;
		if (fade) fadeDisable(view); else view.setEnabled(false);
		view.postDelayed(new Runnable() {
			public void run() {
				// Runs one second later and enables the view whatever its state is then, so a
				// disable made elsewhere during that second is undone.
				if (fade) fadeSetEnabled(view, true); else view.setEnabled(true);
			}
		}, TEMPORARY_DISABLE_MS);
	}
}
