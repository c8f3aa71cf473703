/*
 * Holds the card, mode and listener for one training page. Subclasses draw the page in
 * onCardChanged and answer the abstract questions about hints, reveal and state. setCard starts a
 * card from an optional saved state, while updateCard rebuilds the same page from its own current
 * state and then notifies the listener.
 */
package com.quanetia.trainchinese.library.view;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;

/**
 * Base of the card training pages: a vertical layout that shows one card in one training mode and
 * tells its listener when it is answered.
 */
public abstract class TCAbstractCardTrainingLayout extends LinearLayout {

	protected TCPlatformContext platformContext;
	protected int trainingMode;
	protected int chineseForm;
	/**
	 * The card's audio is played on presentation and is on the device.
	 */
	protected boolean audioAvailable;

	private TCCard card;
	private TCAbstractCardTrainingLayoutListener listener;

	public TCAbstractCardTrainingLayout(TCPlatformContext platformContext, int chineseForm) {
		// The Android context comes from the platform context, which is kept for content lookups.
		super(platformContext.getAndroidContext());
		this.platformContext = platformContext;
		this.chineseForm = chineseForm;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Shows the card in the mode; a state from getBundleWithState or getBundleWithRevealedState
	 * restores the page as it was.
	 */
	public void setCard(TCCard card, int mode, boolean autoPlayAudio, Bundle state) {
		this.card = card;
		this.trainingMode = mode;
		// Without auto-play, the local-audio check is skipped. The card must be non-null here
		// because its word ID is read.
		this.audioAvailable = autoPlayAudio && TCContentBridge.audioAvailableLocallyForContent(platformContext, card.getWordID());
		onCardChanged(card, state);
	}

	/**
	 * Takes the card as changed elsewhere (notes, modes), lays the page out again in its present
	 * state and tells the listener.
	 */
	public void updateCard(TCCard card) {
		// The state is taken before the card is replaced, so the subclass reports the page as it
		// is currently shown.
		Bundle state = getBundleWithState();

		this.card = card;
		// trainingMode and audioAvailable keep the values set by setCard.
		onCardChanged(card, state);

		// Without a listener, the update goes unannounced.
		if (listener != null) {
			listener.onTrainingLayoutFinishedDelayedLayout(this, card);
		}
	}

	public TCCard getCard() {
		return card;
	}

	public int getTrainingMode() {
		return trainingMode;
	}

	public void setListener(TCAbstractCardTrainingLayoutListener listener) {
		this.listener = listener;
	}

	public TCAbstractCardTrainingLayoutListener getListener() {
		return listener;
	}

	protected abstract void onCardChanged(TCCard card, Bundle state);

	public abstract void shown();

	public abstract void hint();

	public abstract boolean hasHints();

	public abstract boolean isRevealed();

	public abstract boolean audioRequiredOnPresentation();

	public abstract boolean trainingButtonsRequired();

	public abstract Bundle getBundleWithState();

	public abstract Bundle getBundleWithRevealedState();

}
