/*
 * Base activity that sends the hardware volume keys to the music stream and asks for a 32-bit RGBA
 * window format once attached. When a subclass has registered a view id and a drawable id, it
 * reapplies that drawable as the view's background on each configuration change.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class TCActivityWithBackground extends Activity {
	private int backgroundViewID = -1;  // If negative, we won't try to set the background.
	private int backgroundDrawableID = -1;  // -"-


	public TCActivityWithBackground() {
		super();
	}


	/**
	 * Subclasses call this to turn on the background reset; leaving either id negative keeps it
	 * off.
	 */
	protected void setBackgroundViewAndDrawable(int backgroundViewID, int backgroundDrawableID) {
		this.backgroundViewID = backgroundViewID;
		this.backgroundDrawableID = backgroundDrawableID;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both ids must be zero or more, and a view not found in the current layout is skipped
		// without error.
		if (backgroundViewID > -1 && backgroundDrawableID > -1) {
			View decorView = findViewById(backgroundViewID);
			if (decorView != null) {
				decorView.setBackgroundDrawable(getResources().getDrawable(backgroundDrawableID));
			}
		}

		// The background is set before the superclass handles the change.
		super.onConfigurationChanged(newConfig);
	}

}
