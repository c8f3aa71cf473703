package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.view.TCHanziAnimation;
import com.quanetia.trainchinese.library.view.TCHanziView;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.HanziIndex;
import com.quanetia.trainchinese.shared.model.TCHanziResult;
import com.quanetia.trainchinese.shared.model.TCUser;

/**
 * A fullscreen activity.
 * <p>
 * Shows an animation of the stroke order for a chinese character.
 * <p>
 * See {@link TCHanziView} for more details on the animation view.
 *
 */
public class TCCharacterActivity extends Activity implements TCPlatformContext {

	/**
	 * Intent extra value expected to be provided to the Intent that starts this
	 * Activity. This should be a String, its value should contain at least one
	 * Hanzi character.
	 */
	public static final String EXTRA_CHARACTER = "character";
	
	/**
	 * Intent extra value expected to be provided to the Intent that starts this
	 * Activity. This should be an int, the hanzi mode used when searching for the character.
	 */
	public static final String EXTRA_HANZI_MODE = "hanzi-mode";

	/**
	 * Intent extra value that can be provided to the Intent that starts this
	 * Activity. This should be a boolean. It is not read by this activity.
	 */
	public static final String EXTRA_FINISH_WITH_ANIMATION = "finishWithAnimation";
	
	/**
	 * Animation displayer.
	 */
	TCHanziView animationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be requested before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The animation view fills the whole window and uses the user's chosen animation speed.
		animationView = new TCHanziView(this, null, TCUser.getShared(this).getAnimationSpeed());
		animationView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(animationView);

	}
	
	/**
	 * The character is looked up on every start from the intent extras. EXTRA_CHARACTER and
	 * EXTRA_HANZI_MODE must be present, since the extras bundle is dereferenced directly.
	 */
	@Override
	public void onStart() {

		super.onStart();

		Bundle extras = getIntent().getExtras();
		String targets = extras.getString(EXTRA_CHARACTER);
		int hanziMode = extras.getInt(EXTRA_HANZI_MODE);

		TCHanziResult hanzi = HanziIndex.shared.searchHanzi(targets, hanziMode);

		// When the index has no match, an animation is still built straight from the raw string so
		// the screen is never left empty.
		if (hanzi != null) {
			animationView.setAnimation(new TCHanziAnimation(this, hanzi, 0));
		}

		else {
			animationView.setAnimation(new TCHanziAnimation(this, new TCHanziResult(targets), 0));
		}

		// Any tap on the animation closes the activity.
		animationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		animationView.startAnimating();

	}

	@Override
	public String getLanguageCode() {
		return getString(R.string.language_code);
	}

	@Override
	public Context getAndroidContext() {
		return this;
	}

}
