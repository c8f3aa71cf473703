/*
 * Builds the badge as a styled TextView and, in its constructor, puts a FrameLayout into the
 * target's slot in its parent, holding both the target and the badge. A global layout listener
 * copies the target's visibility onto the frame. setBadgePosition changes the badge's gravity
 * within that frame, so it works only after the constructor has added the badge to it.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over a corner of another view (a tab or a button). The target is moved
 * into a frame in its place, with the badge above it; the badge stays hidden until show(), and whenever the target is hidden.
 */
public class BadgeView extends TextView {

	/** Positions for setBadgePosition: the target's top right corner (the default) or its top left. */
	public static final int POSITION_TOP_RIGHT = 0;
	public static final int POSITION_TOP_LEFT = 1;

	public BadgeView(Context context, View target) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		// This is 4dp in pixels, truncated: at density 2.75, pad is 11, so the padding is 22 left
		// and right and 5 top and bottom.
		int pad = (int)(4 * density);
		setPadding(2 * pad, pad / 2, 2 * pad, pad / 2);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackground(background);
		setElevation(16 * density);	// above the target, which may be raised itself (a button)
		setVisibility(View.GONE);

		// The target must already be in a ViewGroup; its index and layout params are kept so the
		// frame takes exactly its place.
		ViewGroup parent = (ViewGroup)target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		// The target is removed first because a view can have only one parent.
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		parent.addView(frame, index, params);
		// The target fills the frame, and the badge, added after it, is drawn over it.
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The frame, and so the badge, shows only while its target does: a hidden button takes its badge and its place with it
		frame.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			// Checked on every layout pass, so a change to the target's visibility reaches the
			// frame at the next layout.
			if (frame.getVisibility() != target.getVisibility()) frame.setVisibility(target.getVisibility());
		});
		// Only at this point are the badge's layout params FrameLayout ones.
		setBadgePosition(POSITION_TOP_RIGHT);
	}

	public void setBadgePosition(int position) {
		// The cast holds only because the constructor added the badge to its frame.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
		// Any value other than POSITION_TOP_LEFT gives the right corner.
		params.gravity = Gravity.TOP | (position == POSITION_TOP_LEFT ? Gravity.LEFT : Gravity.RIGHT);
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
