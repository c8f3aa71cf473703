/*
 * Runs a dictation exercise for one card. The card's Chinese is split into characters, each paired
 * with its romanisation, and the learner draws each character from memory in its own drawing area,
 * chosen with a column of romanisation toggle buttons. Once revealed, the layout is rebuilt as
 * rows that put each reference stroke animation beside a replay of the learner's strokes. State
 * travels through a Bundle: getBundleWithState encodes every drawing under a numbered key, and
 * onCardChanged decodes those keys and reads the comparison flag to choose which view to build.
 * The chineses, pinyins and drawings lists are shared by both builders and are indexed by
 * character position.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCFonts;
import com.quanetia.trainchinese.library.android.TCSpan;
import com.quanetia.trainchinese.library.controller.TCCharacterActivity;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.HanziIndex;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCHanziResult;
import com.quanetia.trainchinese.shared.model.TCPath;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.ArrayList;

public class TCDictationCardTrainingLayout extends TCAbstractCardTrainingLayout {

	/**
	 * Drawing i is stored under this prefix followed by i, e.g. "drawing-0", "drawing-1";
	 * onCardChanged stops reading at the first missing index, so indices must run contiguously
	 * from zero.
	 */
	private static final String STATE_DRAWING = "drawing-";
	/**
	 * When this key is true, onCardChanged builds the comparison rows instead of the drawing
	 * areas.
	 */
	private static final String STATE_SHOW_COMPARISONS = "show-comparisons"; 

	TextView translationView;
	/**
	 * Holds one TCDrawingArea per character, in character order, so child i, pinyin button i and
	 * chineses entry i always match; it is null while comparisons are shown, which hint and
	 * getBundleWithState rely on.
	 */
	TCViewFlipper drawingFlipper;
	/**
	 * The first row's two animation views, kept so shown() can start the first comparison playing;
	 * both are reset to null on each card change.
	 */
	TCHanziView firstLeftHanziView;
	TCHanziView firstRightHanziView;
	
	/**
	 * Every size below is a multiple of this 3dp unit, so the layout scales with density; e.g. at
	 * density 2.0 the unit is 6 px, giving 120 px buttons, 108 px pinyin labels and 204 px
	 * animation squares.
	 */
	int pixelButtonSpacing;
	int pixelButtonSize;
	int pixelPinyinWidth;
	int pixelAnimationHeight;
	int pixelTranslationHeight;
	int pixelTranslationSize;
	
	/**
	 * Parallel lists: entry i of chineses is one character and entry i of pinyins is its syllable,
	 * converted below into the user's romanisation system.
	 */
	ArrayList<String> chineses;
	ArrayList<String> pinyins;
	/**
	 * Strokes decoded from saved state, one list per character; it may hold fewer entries than
	 * there are characters, so readers check its size before indexing.
	 */
	ArrayList<ArrayList<TCPath>> drawings;
	/**
	 * Set from saved state; it decides which view is built and what getBundleWithState saves.
	 */
	private boolean showingComparisons;
	
	public TCDictationCardTrainingLayout(TCPlatformContext context, int trainingMode) {
		super(context, trainingMode);
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		pixelButtonSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources().getDisplayMetrics());
		pixelButtonSize = pixelButtonSpacing * 20;
		pixelPinyinWidth = pixelButtonSpacing * 18;
		pixelAnimationHeight = pixelButtonSpacing * 34;
		pixelTranslationHeight = pixelButtonSpacing * 7;
		pixelTranslationSize = pixelButtonSpacing * 5;
		setPadding(pixelButtonSpacing, 0, pixelButtonSpacing, pixelButtonSpacing);
	}
	
	@Override
	protected void onCardChanged(TCCard card, Bundle savedState) {
		// Clearing the flipper and drawings before the early return below means no views or
		// strokes from the previous card outlive it.
		removeAllViews();
        drawingFlipper = null;
		drawings = null;
		
		chineses = new ArrayList<String>();
		pinyins = new ArrayList<String>();
		// The same traditional-or-simplified test picks the hanzi mode in setupForComparisons and
		// hint, so all three stay in step.
		if (TCCardTrainingUtils.modeOrChineseFormRequireTraditionalChinese(trainingMode, chineseForm)) {
			TCStringUtils.parseChineseAndPinyinIntoMatchingArrays(card.getChineseTraditional(), card.getPinyin(), chineses, pinyins);
		} else {
			TCStringUtils.parseChineseAndPinyinIntoMatchingArrays(card.getChineseSimplified(), card.getPinyin(), chineses, pinyins);
		}
		
		// The layout stays empty when the split yields unequal counts, because every later step
		// pairs characters and syllables by index; drawings then stays null, which
		// getBundleWithState guards against.
		if (chineses.size() != pinyins.size()) return;
		
		// Convert pinyin based on romanisation preference
		switch (TCUser.getShared(platformContext).getRomanisationType()) {
		// Converts tone-marked pinyin to numeric form; any type other than the two listed keeps
		// the pinyin unchanged.
		case 1: // numeric pinyin
			for (int i = 0; i < pinyins.size(); i++) {
				pinyins.set(i, TCStringUtils.getNumericFromPinyin(pinyins.get(i)));
			}
			break;
		// Zhuyin is derived in two steps, with numeric pinyin as the intermediate form.
		case 2: // zhuyin
			for (int i = 0; i < pinyins.size(); i++) {
				pinyins.set(i, TCStringUtils.getZhuyinFromNumeric(TCStringUtils.getNumericFromPinyin(pinyins.get(i))));
			}
			break;
		}
		
		// Look for saved paths of multiple characters
		drawings = new ArrayList<ArrayList<TCPath>>();
		if (savedState != null) {
			int iDrawing = 0;
			String encodedPaths;
			// Bundle.getString returns null for an absent key, so the loop ends at the first gap
			// in the numbered keys.
			while ((encodedPaths = savedState.getString(STATE_DRAWING + iDrawing)) != null) {
				drawings.add(TCPath.pathsFromEncodedString(encodedPaths));
				iDrawing++;
			}
		}
		// A missing bundle or a missing key both mean drawing mode, since getBoolean defaults to
		// false.
		showingComparisons = savedState != null && savedState.getBoolean(STATE_SHOW_COMPARISONS);
		
		Context context = getContext();
		
		// Add translation field
		translationView = new TextView(context);
		// At a 6 px unit this gives 30 px text in a 42 px tall row.
		translationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelTranslationSize);
		translationView.setGravity(Gravity.CENTER);
		translationView.setSingleLine();
		translationView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 makes the marquee loop forever; it only scrolls once shown()
		// selects the view.
		translationView.setMarqueeRepeatLimit(-1);
		translationView.setHorizontallyScrolling(true);
		translationView.setTextColor(Color.WHITE);
		translationView.setText(TCSpan.getSpannableTranslationGivenTrainWithNotesType(TCUser.getShared(platformContext), card, true));
		translationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixelTranslationHeight));
		
		addView(translationView);
		
		// Cleared before setup so shown() can only start animations belonging to this card.
		firstLeftHanziView = null;
		firstRightHanziView = null;
		
		if (showingComparisons) {
			setupForComparisons(savedState);
		} else {
			setupForDrawing(savedState);
		}
	}

	@Override
	public void shown() {
		// Start scrolling translation text
		if (translationView == null) return;
		
		// A single-line TextView with marquee ellipsis scrolls only while it is selected, so
		// selecting it is what starts the translation moving.
		translationView.setSelected(true);
		translationView.requestFocus();
		
		// If showing comparisons, start animations
		if (showingComparisons) {
			// Only the first row plays on its own; the others play from their play buttons. The
			// right view is checked with canAnimate because a character with no saved strokes gets
			// no animation.
			if (firstLeftHanziView != null) {
				firstLeftHanziView.startAnimating();
			}
			if (firstRightHanziView != null && firstRightHanziView.canAnimate()) {
				firstRightHanziView.startAnimating();
			}
		}
	}

	/**
	 * Each row holds the romanisation label, the reference animation, the replay of the learner's
	 * strokes and a play button, all inside a vertical scroller.
	 */
	private void setupForComparisons(Bundle savedState) {
		Context context = getContext();

		// First make sure everything is expecting a scroller
		ScrollView scroller = new ScrollView(context);
		scroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout scrollerLayout = new LinearLayout(context);
		scrollerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		scrollerLayout.setOrientation(LinearLayout.VERTICAL);

		scroller.addView(scrollerLayout);

		int animationSpeed = TCUser.getShared(platformContext).getAnimationSpeed();

		// For each character and pinyin, show a hanzi view with an animation
		LayoutInflater inflater = LayoutInflater.from(context);
		// 2 = traditional, 0 = simplified
		int hanziMode = TCCardTrainingUtils.modeOrChineseFormRequireTraditionalChinese(trainingMode, chineseForm) ? 2 : 0;
		// Rows follow chineses, so row i compares character i with saved drawing i.
		for (int i = 0; i < chineses.size(); i++) {

			String hanzi = chineses.get(i);

			// Create horizontal layout for each character
			LinearLayout horizontalLayout = new LinearLayout(context);
			horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			horizontalLayout.setGravity(Gravity.CENTER);

			// Pinyin label
			if (i < pinyins.size()) {
				// Fixed-width label, padded on the right by two spacing units to keep it clear of
				// the animation.
				TextView pinyinText = createPinyinTextView(context, pinyins.get(i), pixelPinyinWidth, 2 * pixelButtonSpacing);
				horizontalLayout.addView(pinyinText);
			}

			// Chinese and animation
			final TCHanziView leftAnimation = new TCHanziView(context, animationSpeed);
			leftAnimation.setLayoutParams(new LinearLayout.LayoutParams(pixelAnimationHeight, pixelAnimationHeight));

			// When the character is not in the shared index, a result built from the bare
			// character is animated instead, so every row still gets a left view.
			TCHanziResult hanziForCharacter = HanziIndex.shared.searchHanzi(hanzi, hanziMode);
			if (hanziForCharacter != null) {
				leftAnimation.setAnimation(new TCHanziAnimation(context, hanziForCharacter, 0));
			} else {
				leftAnimation.setAnimation(new TCHanziAnimation(context, new TCHanziResult(hanzi), 0));
			}
			horizontalLayout.addView(leftAnimation);

			if (firstLeftHanziView == null) {
				firstLeftHanziView = leftAnimation;
			}

			// Drawing
			final TCHanziView rightAnimation = new TCHanziView(context, animationSpeed);
			rightAnimation.setLayoutParams(new LinearLayout.LayoutParams(pixelAnimationHeight, pixelAnimationHeight));
			// Characters beyond the number of saved drawings keep an empty right view.
			if (drawings.size() > i) {
				rightAnimation.setAnimation(new TCHanziAnimation(context, drawings.get(i), 0.02f, 0));
			}
			horizontalLayout.addView(rightAnimation);

			if (firstRightHanziView == null) {
				firstRightHanziView = rightAnimation;
			}

			// Play button
			Button playButton = createPlayButton("", inflater, 0, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Replays both sides of this row together; the final locals tie each button to
					// its own row.
					leftAnimation.startAnimating();
					if (rightAnimation.canAnimate()) {
						rightAnimation.startAnimating();
					}
				}

			});
			horizontalLayout.addView(playButton);

			scrollerLayout.addView(horizontalLayout);
		}

		// The scroller fills the space below the translation row.
		addView(scroller);
	}

	/**
	 * Builds a scrolling column of pinyin toggle buttons on the left and, on the right, a clear
	 * and undo row above the flipper; button i and flipper child i are created together, so the
	 * button's tag selects its drawing area.
	 */
	private void setupForDrawing(Bundle savedState) {
		Context context = getContext();

		// First make sure everything is expecting a scroller
		ScrollView scroller = new ScrollView(context);
		scroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		final LinearLayout scrollerLayout = new LinearLayout(context);
		scrollerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		scrollerLayout.setOrientation(LinearLayout.VERTICAL);
		scrollerLayout.setPadding(pixelButtonSpacing, pixelButtonSpacing, pixelButtonSpacing, pixelButtonSpacing);

		scroller.addView(scrollerLayout);
		
		// Add a drawing area for each character
		drawingFlipper = new TCViewFlipper(context);
		drawingFlipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		drawingFlipper.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		drawingFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < chineses.size(); i++) {
			
			// Safe to index because onCardChanged returns early when the two lists differ in size.
			String pinyin = pinyins.get(i);
			
			// Pinyin button to show this drawing
			ToggleButton b = createPinyinButton(pinyin, context, inflater, pixelButtonSize, pixelButtonSpacing, i, i == 0, new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					
					// Find all ToggleButtons in the scroller and make sure all but this one are not checked
					for (int i = 0; i < scrollerLayout.getChildCount(); i++) {
						// Only ToggleButtons are added to this column, but the instanceof check
						// skips any other child.
						View v = scrollerLayout.getChildAt(i);
						if (!(v instanceof ToggleButton)) continue;
						
						ToggleButton button = (ToggleButton) v;
						// Setting checked only on the clicked button keeps exactly one checked,
						// even when the learner taps the already-checked button, which a
						// ToggleButton click would otherwise turn off.
						button.setChecked(button == clickedView);
					}
					
					// The tag is the Integer index set in createPinyinButton, which matches the
					// flipper's child order.
					drawingFlipper.setDisplayedChild((Integer) clickedView.getTag());
				}
				
			});
			scrollerLayout.addView(b);

			TCDrawingArea dr = new TCDrawingArea(context);
			dr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// The first button is created checked so it matches the first drawing area.
			drawingFlipper.addView(dr);
			
			if (drawings.size() > i) {
				// addPaths takes strokes in the normalised form getPaths produces, keeps them in a
				// unit square until the area has a size, then scales them to its drawing square.
				dr.addPaths(drawings.get(i));
			}
		}
		
		// Clear drawing button
		ImageButton clearButton = createDrawingButton(inflater, R.layout.dictation_training_clear_button, pixelButtonSpacing, new View.OnClickListener() {
			
			// Clear and undo act only on the drawing area currently displayed.
			@Override
			public void onClick(View v) {
				((TCDrawingArea) drawingFlipper.getChildAt(drawingFlipper.getDisplayedChild())).clear();
			}
			
		});
		
		// Undo last path button
		ImageButton undoButton = createDrawingButton(inflater, R.layout.dictation_training_undo_button, pixelButtonSpacing, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TCDrawingArea) drawingFlipper.getChildAt(drawingFlipper.getDisplayedChild())).undoLast();
			}
			
		});
		
		// Pinyin buttons beside the drawing column
		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// The scroller is added first so the pinyin column sits to the left of the drawing column.
		horizontalLayout.addView(scroller);

		// Clear and undo buttons and drawing area
		LinearLayout ll3 = new LinearLayout(context);
		ll3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ll3.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout ll4 = new LinearLayout(context);
		ll4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll4.setOrientation(LinearLayout.HORIZONTAL);
		ll4.addView(clearButton);
		ll4.addView(undoButton);
		ll3.addView(ll4);
		
		// The flipper's weight of 1.0 lets it take all the height left below the clear and undo
		// row.
		ll3.addView(drawingFlipper);
		horizontalLayout.addView(ll3);
		
		addView(horizontalLayout);
	}
	
	/**
	 * The same text is used for the on and off states, so the label never changes when toggled;
	 * the index goes into the tag for the click handler.
	 */
	private static ToggleButton createPinyinButton(String pinyin, Context context, LayoutInflater inflater, int size, int buttonSpacing, int index, boolean checked, View.OnClickListener listener) {
		ToggleButton b = (ToggleButton) inflater.inflate(R.layout.dictation_training_pinyin_button, null);
		// Fixed height of size pixels; the right and bottom margins space the buttons in their
		// column.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size, 1.0f);
		buttonParams.setMargins(0, 0, buttonSpacing, buttonSpacing);
		b.setLayoutParams(buttonParams);
		b.setChecked(checked);
		b.setTag(Integer.valueOf(index));
		b.setText(pinyin);
		b.setTextOn(pinyin);
		b.setTextOff(pinyin);
		b.setTypeface(TCFonts.primaryLatinTypeface(context));
		b.setOnClickListener(listener);
		
		return b;
	}
	
	/**
	 * Fixed width and full row height, so labels line up down the rows whatever the syllable
	 * length.
	 */
	private static TextView createPinyinTextView(Context context, String pinyinString, int pixelWidth, int pixelRightPadding) {
		TextView v = new TextView(context);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
		v.setSingleLine();
		v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		v.setMarqueeRepeatLimit(-1);
		v.setGravity(Gravity.CENTER); 
		v.setPadding(0, 0, pixelRightPadding, 0);
		v.setHorizontallyScrolling(true);
		v.setTextColor(Color.WHITE);
		v.setText(pinyinString);
		v.setTypeface(TCFonts.primaryLatinTypeface(context));
		v.setLayoutParams(new LinearLayout.LayoutParams(pixelWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		
		return v;
	}
	
	private static ImageButton createDrawingButton(LayoutInflater inflater, int buttonLayout, int pixelButtonSpacing, View.OnClickListener listener) {
		ImageButton b = (ImageButton) inflater.inflate(buttonLayout, null);
		// Both buttons share a weight of 1.0, so clear and undo split the row equally.
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		bp.setMargins(pixelButtonSpacing, pixelButtonSpacing, 0, pixelButtonSpacing);
		b.setLayoutParams(bp);
		
		b.setOnClickListener(listener);
		return b;
	}
	
	private static Button createPlayButton(String title, LayoutInflater inflater, int pixelAnimationHeight, View.OnClickListener listener) {
		// The title is set on the inflated button; the caller passes an empty string.
		Button b = (Button) inflater.inflate(R.layout.dictation_training_play_button, null);
		b.setText(title);
		b.setOnClickListener(listener);
		
		return b;
	}
	
	@Override
	public void hint() {
		// Hints exist only in drawing mode, when the flipper is set.
		if (drawingFlipper == null) return;
		
		// Show character-by-character in character activity in correct hanzi mode
		int visibleIndex = drawingFlipper.getDisplayedChild();
		String thisHanzi = chineses.get(visibleIndex);
		getContext().startActivity(new Intent(getContext(), TCCharacterActivity.class).putExtra("character", thisHanzi).putExtra("hanzi-mode", 
				TCCardTrainingUtils.modeOrChineseFormRequireTraditionalChinese(trainingMode, chineseForm) ? 2 : 0));
	}
	
	@Override
	public Bundle getBundleWithRevealedState() {
		// Takes the current drawings, read from the drawing areas while drawing, and forces the
		// flag on, so a layout rebuilt from this bundle shows the comparisons with the learner's
		// own strokes.
		Bundle revealedState = getBundleWithState();
		revealedState.putBoolean(STATE_SHOW_COMPARISONS, true);
		
		return revealedState;
	}

	@Override
	public boolean hasHints() {
		// Hints unavailable once showing comparisons
		 return !showingComparisons;
	}

	@Override
	public boolean isRevealed() {
		return showingComparisons;
	}

	@Override
	public boolean audioRequiredOnPresentation() {
		return true;
	}

	@Override
	public boolean trainingButtonsRequired() {
		return true;
	}
	
	@Override
	public Bundle getBundleWithState() {
		// The flag is always saved; the drawings come from whichever source the current mode
		// holds.
		Bundle state = new Bundle();
		state.putBoolean(STATE_SHOW_COMPARISONS, showingComparisons);
		
		if (showingComparisons) {
			// Just show the same paths as before, in the comparison view
			if (drawings != null) {
				for (int i = 0; i < drawings.size(); i++) {
					state.putString(STATE_DRAWING + i, TCPath.encodedStringFromPaths(drawings.get(i)));
				}
			}
		} else {
			// Grab the paths from each drawing area, if there are any
			if (drawingFlipper != null) {
				// Keys use the child index, and an area with no strokes still gets a key, so
				// indices stay contiguous for the reading loop in onCardChanged.
				for (int i = 0; i < drawingFlipper.getChildCount(); i++) {
					View v = drawingFlipper.getChildAt(i);
					if (!(v instanceof TCDrawingArea)) continue;
					state.putString(STATE_DRAWING + i, TCPath.encodedStringFromPaths(((TCDrawingArea) v).getPaths()));
				}
			}
		}
		
		return state;
	}

	public int getNumberOfChineses() {
		// Returns zero before any card is set.
		return chineses == null ? 0 : chineses.size();
	}

	/**
	 * True only in drawing mode with at least two drawing areas, when the first holds strokes and
	 * all others are empty; e.g. stroke counts 2,0,0 give true, while 2,1,0 or 0,0,0 give false.
	 */
	public boolean onlyHasSubmissionForFirstOfMultipleCharacters() {
		if (showingComparisons) return false;
		if (drawingFlipper == null) return false;
		if (drawingFlipper.getChildCount() <= 1) return false;
		
		for (int i = 0; i < drawingFlipper.getChildCount(); i++) {

			View v = drawingFlipper.getChildAt(i);
			if (!(v instanceof TCDrawingArea)) continue;
			
			boolean hasDrawing = ((TCDrawingArea) v).getPaths().size() != 0;
			if (i == 0) {
				if (!hasDrawing) {
					return false;
				}
			} else {
				if (hasDrawing) {
					return false;
				}
			}
		}
		
		return true;
	}
	
}
