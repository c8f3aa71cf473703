/*
 * A ViewFlipper that adds only the plain one-argument constructor.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The flipper the app's screens and training pages show their alternative views in.
 */
public class TCViewFlipper extends ViewFlipper {

	public TCViewFlipper(Context context) {
		super(context);
	}

}
