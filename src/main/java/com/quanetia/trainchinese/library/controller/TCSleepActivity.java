/*
 * Shows a card in a dialog-sized window and lets the user choose how many days it should sleep
 * before its next pass. onCreate reads the card ID and Chinese form from the intent extras, then
 * configureForCard derives the recommended days and the next-round threshold and builds the
 * slider's jump points. Each slider move calls updateControls, which relabels the confirm button
 * and recolours the advice line. Confirming writes a status and the sleeping days to the shared
 * card store and closes the activity, while Back does nothing.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout;
import com.quanetia.trainchinese.library.view.TCEnhancedTextView;
import com.quanetia.trainchinese.library.view.TCJumpSlider;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;

public class TCSleepActivity extends Activity implements TCPlatformContext, TCJumpSlider.Listener, View.OnClickListener {

	public static final String EXTRA_CHINESE_FORM = "chinese-form";
	public static final String EXTRA_CARD_ID = "card-id";

	private TCJumpSlider jumpSlider;
	private TCAbstractContentDetailLayout detailLayout;
	private Button confirmButton;
	private TextView detailLabel;
	private TextView settingsLabel;
	
	/**
	 * The first entry is used as the slider minimum and the last as its maximum.
	 */
	private int[] sleepingDayAlternatives;
	private int sleepingDaysRecommended;
	/**
	 * Smallest value that advances the card to its next round; values at or above it are shown
	 * green.
	 */
	private int sleepingDaysRequiredForNextRound;
	private int redColour;
	private int greenColour;
	
	private TCCard card;
	/**
	 * Set from isCardFinished on the card status.
	 */
	private boolean cardIsOnLastPass;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sleep_activity_layout);
		// Full width but only as tall as the content, so the activity is sized like a dialog.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		redColour = Color.parseColor("#D35F5F");
		greenColour = Color.parseColor("#ABC837");
		
		jumpSlider = (TCJumpSlider)findViewById(R.id.sleep_activity_jump_slider);
		detailLayout = (TCAbstractContentDetailLayout)findViewById(R.id.sleep_activity_detail_layout);
		confirmButton = (Button)findViewById(R.id.sleep_activity_confirm);
		detailLabel = (TextView)findViewById(R.id.sleep_activity_detail);
		settingsLabel = (TextView)findViewById(R.id.sleep_activity_settings);
		
		confirmButton.setOnClickListener(this);
		detailLayout.setPlatformContext(this);
		detailLayout.setStyle(1);
		TCEnhancedTextView.addLink(settingsLabel, this.getString(R.string.sleep_activity_settings_link), ".settings");
		settingsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(TCSleepActivity.this, TCPreferenceActivity.class));
			}
		});
		
		// Both values are read with getInt, which yields 0 for a missing key.
		Bundle extras = getIntent().getExtras();
		TCUser user = TCUser.getShared(this);
		TCCard card = TCCardStore.getShared(this).getContentWithID(extras.getInt(EXTRA_CARD_ID));
		
		// The card's stored sleeping days are passed as the recommendation; configureForCard
		// computes one when that is 0.
		this.configureForCard(card, extras.getInt(EXTRA_CHINESE_FORM), card.getNumPasses(), TCCardTrainingUtils.isCardFinished(card.getStatus()), card.getSleepingDays(), user.getFirstSleepingDays());
		
    }

    /**
     * Stores the card and pass state and then configures detailLayout and jumpSlider, so it must
     * run after the views are looked up; it ends with updateControls to match the labels to the
     * initial value.
     */
    private void configureForCard(TCCard card, int chineseForm, int previousPasses, boolean lastPass, int sleepingDaysRecommended, int userFirstSleepingDays) {
    	
    	this.card = card;
    	this.cardIsOnLastPass = lastPass;
    	this.sleepingDaysRecommended = sleepingDaysRecommended;
    	// Zero means no stored value, so the recommendation is computed from the previous passes
    	// and the user's first sleeping days.
    	if (this.sleepingDaysRecommended == 0) {
    		this.sleepingDaysRecommended = TCCardTrainingUtils.getRecommendedSleepingDays(previousPasses, userFirstSleepingDays);
    	}
    	
		this.sleepingDayAlternatives = TCCardTrainingUtils.getSleepingDayAlternatives(this.sleepingDaysRecommended, lastPass);
		int numSleepingAlternatives = this.sleepingDayAlternatives.length;
		
		// Example: alternatives {0,1,3,7} on the last pass give max 8, which replaces the 7, so
		// the slider runs 0..8 and both the recommendation and the threshold become 8.
		int max = this.sleepingDayAlternatives[numSleepingAlternatives - 1];
		if (lastPass) {
			// On the last pass the extra top value means "finish learning"
			max++;
			this.sleepingDaysRecommended = max;
			this.sleepingDaysRequiredForNextRound = max;
			this.sleepingDayAlternatives[numSleepingAlternatives - 1] = max;
		} else {
			this.sleepingDaysRequiredForNextRound = TCCardTrainingUtils.getSleepingDaysRequiredForNextRound(this.sleepingDaysRecommended);
		}
		
		this.detailLayout.setContent(card, chineseForm);
		
		TCJumpSlider.Jump[] jumps = new TCJumpSlider.Jump[this.sleepingDayAlternatives.length];
		for (int k = 0; k < this.sleepingDayAlternatives.length; k++) {
			// Each jump gets the star drawable only at the top value on the last pass (0
			// otherwise), and is green when it is the recommended value or at least the next-round
			// threshold, red otherwise.
			jumps[k] = new TCJumpSlider.Jump(this.sleepingDayAlternatives[k],
											 (!lastPass || this.sleepingDayAlternatives[k] != max)?0:R.drawable.progress_star,
					   						 (this.sleepingDayAlternatives[k] == this.sleepingDaysRecommended || this.sleepingDayAlternatives[k] >= this.sleepingDaysRequiredForNextRound)?greenColour:redColour
					   						);
		}
		this.jumpSlider.setRangeWithJumps(this.sleepingDayAlternatives[0], max, jumps);
		// On the last pass the slider starts at the top, the finish option.
		this.jumpSlider.setValue(!lastPass ? this.sleepingDaysRecommended : max);
		this.jumpSlider.setListener(this);
		this.updateControls();
    	
    }

	/**
	 * Supplies the language code from resources for the platform context given to detailLayout.
	 */
	@Override
	public String getLanguageCode() {
		return this.getString(R.string.language_code);
	}

	@Override
	public void onJumpSliderJumpedOrSlid(TCJumpSlider jumpSlider, int value) {
		this.updateControls();
	}

	/**
	 * Rebuilds the button label and advice line from the current slider value; called at setup and
	 * after each slider move.
	 */
	public void updateControls() {
		
		int val = this.jumpSlider.getValue();
		int max = this.jumpSlider.getMax();
		
		// Value 0 is checked first and gets the sleep-until-sync label; the top value on the last
		// pass gets the finish label; any other value gets a formatted day count.
		this.confirmButton.setText((val == 0) ? this.getString(R.string.sleep_activity_sleep_until_synch) :
											   (!this.cardIsOnLastPass || val != max) ? this.getString(R.string.sleep_activity_sleep_for_format,
															            	    							                    TCL10NUtils.daysString(this, val)) :
																			            this.getString(R.string.sleep_activity_finish_learning));
		
		boolean passIsEffective = (val >= this.sleepingDaysRequiredForNextRound);
		// Example: recommended 3, threshold 5: value 3 shows recommended in green, 7 shows
		// will-advance in green, 4 shows won't-advance in red.
		boolean sleepIsRecommended = (val == this.sleepingDaysRecommended || (this.cardIsOnLastPass && val == max));
		
		this.detailLabel.setTextColor(!(passIsEffective || sleepIsRecommended)?redColour:greenColour);
		this.detailLabel.setText((sleepIsRecommended)?
								  this.getString(R.string.sleep_activity_sleep_recommended):
								  ((!passIsEffective)?
								  this.getString(R.string.sleep_activity_wont_advance_round) :
								  this.getString(R.string.sleep_activity_will_advance_round))
								  );
		
	}
	
	/**
	 * Returns an int in 0..nat-1 by truncating a random double scaled by nat.
	 */
	private int intRandom(int nat) {
		return (int)(Math.random() * (double)nat);
	}
	
	/**
	 * Configures the dialog for a random card with random inputs, then writes those inputs into
	 * the settings label in place of the link text.
	 */
	private void test() {
		
		int form = (intRandom(2) == 0)?10:20;
		int previousPasses = intRandom(5);
		boolean lastPass = (intRandom(2) == 0);
		int sleepingDays = (lastPass)?0:intRandom(20);
		int firstSleepingDays = intRandom(10);
		TCCardStore store = TCCardStore.getShared(this);
		TCCard card = store.getContentWithID(store.getRandomContentID());
		
		this.configureForCard(card, form, previousPasses, lastPass, sleepingDays, firstSleepingDays);
		
		this.settingsLabel.setText(String.format("Chinese form: %s\nPrevious passes: %d\nLast pass: %s\n%s: %d\nUser's initial sleeping days: %d",
												(form == 10)?"Simplified":"Traditional",
												previousPasses,
												(lastPass)?"YES":"NO",
												"Next sleeping days from server",
												sleepingDays,
												firstSleepingDays
												)
												);
		
	}

	@Override
	public void onClick(View view) {
		
		// A slider value of 0, labelled sleep until sync, is saved as -1 sleeping days.
		int nextSleepingDays = this.jumpSlider.getValue();
		if (nextSleepingDays == 0) {
			nextSleepingDays = -1;
		}
		if (this.cardIsOnLastPass) {
			// Below the top value the card takes status 16 with the chosen days, as on other
			// passes; at the top it takes status 18 and its sleeping days are not written.
			if (this.jumpSlider.getValue() < this.jumpSlider.getMax()) {
				this.card.setStatus((byte) 16);
				this.card.setSleepingDays(nextSleepingDays);
			} else {
				this.card.setStatus((byte) 18);
			}
		} else {
			this.card.setStatus((byte) 16);
			this.card.setSleepingDays(nextSleepingDays);
		}
		// The change is saved through the shared store before the activity closes.
		TCCardStore.getShared(this).updateCard(this, this.card, true);
		this.finish();		
	}
	
	@Override
	public Context getAndroidContext() {
		return this;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored; the dialog is closed by confirming
	}
	
}
