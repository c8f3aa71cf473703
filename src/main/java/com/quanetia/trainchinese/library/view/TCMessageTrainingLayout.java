/*
 * Shows a training card that only displays a message, with an optional image taking 0.6 of the
 * layout weight above autosizing text taking 0.4. Every training callback is a no-op or a fixed
 * answer: no saved state, no hints, no audio, never revealed and no training buttons.
 */
package com.quanetia.trainchinese.library.view;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanetia.trainchinese.library.android.TCFonts;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCCard;

public class TCMessageTrainingLayout extends TCAbstractCardTrainingLayout {
	// simple overlay view to use to replace other types of training layouts: optional image above a text message
	public TCMessageTrainingLayout(TCPlatformContext context, String message, int background, int imageID) {
		super(context, 0);
		// An image ID of 0 leaves the text as the only child.
		if (imageID != 0) {
			ImageView iv = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.6f);
			iv.setLayoutParams(params);
			iv.setImageResource(imageID);
			addView(iv);
		}
		// Converts 18 sp to pixels; with a scaled density of 2.0 this gives 36 px.
		int textSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18 , getResources().getDisplayMetrics());
		TCAutosizingTextView tv = new TCAutosizingTextView(getContext(), TCFonts.primaryLatinTypeface(getContext()), message, false, background, textSizePx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.4f);
		tv.setLayoutParams(params);
		addView(tv);
	}

	@Override protected void onCardChanged(TCCard card, Bundle state) { }
	@Override public void shown() { }
	/**
	 * No state is saved, so the revealed state is null as well.
	 */
	@Override public Bundle getBundleWithState() { return null; }
	@Override public Bundle getBundleWithRevealedState() {
		return getBundleWithState();
	}
	@Override public boolean hasHints() { return false; }
	@Override public void hint() { }
	@Override public boolean audioRequiredOnPresentation() { return false; }
	@Override public boolean isRevealed() { return false; }
	@Override public boolean trainingButtonsRequired() { return false; }
}
