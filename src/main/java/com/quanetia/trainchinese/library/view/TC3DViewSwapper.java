/*
 * Runs a two-step turn. start() turns fromView 90 degrees until it is edge-on, and its end action
 * hides it, optionally removes it from the parent, then turns toView in from -90 to 0. Each half
 * lasts 200 ms.
 */
package com.quanetia.trainchinese.library.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Swaps two views of one parent with a turn about the vertical axis: the first turns away edge-on,
 * then the second turns in from the other side.
 */
public class TC3DViewSwapper {

	private static final long HALF_TURN_MILLIS = 200;

	private final View fromView;
	private final View toView;
	private final ViewGroup parent;
	private final boolean removeFromView;

	/**
	 * Both views are already in the parent; removeFromView takes the first out of it once hidden.
	 */
	public TC3DViewSwapper(View fromView, View toView, ViewGroup parent, boolean removeFromView) {
		this.fromView = fromView;
		this.toView = toView;
		this.parent = parent;
		this.removeFromView = removeFromView;
	}

	public void start() {
		// A large camera distance, scaled by density, keeps the perspective of the turn from
		// distorting the views.
		float cameraDistance = 8000 * fromView.getResources().getDisplayMetrics().density;

		fromView.setCameraDistance(cameraDistance);
		toView.setCameraDistance(cameraDistance);
		// INVISIBLE keeps toView's space in the layout while it waits.
		toView.setVisibility(View.INVISIBLE);

		fromView.animate().rotationY(90).setDuration(HALF_TURN_MILLIS).withEndAction(new Runnable() {
			@Override
			public void run() {
				fromView.setVisibility(View.GONE);
				// The rotation is reset so the hidden view looks normal if it is shown again.
				fromView.setRotationY(0);

				if (removeFromView) {
					parent.removeView(fromView);
				}

				// Starting at -90 makes toView appear edge-on from the opposite side and turn
				// flat.
				toView.setRotationY(-90);
				toView.setVisibility(View.VISIBLE);
				toView.animate().rotationY(0).setDuration(HALF_TURN_MILLIS);
			}
		});
	}

}
