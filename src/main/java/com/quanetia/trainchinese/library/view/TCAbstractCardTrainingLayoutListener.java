package com.quanetia.trainchinese.library.view;

import com.quanetia.trainchinese.shared.model.TCCard;

/**
 * Callbacks from a card training layout to the trainer.
 */
public interface TCAbstractCardTrainingLayoutListener {

	/**
	 * The layout has been laid out again after its card was updated.
	 */
	public abstract boolean onTrainingLayoutFinishedDelayedLayout(TCAbstractCardTrainingLayout layout, TCCard card);

	/**
	 * The layout took an answer itself (multiple choice); success tells whether it was right.
	 */
	public abstract boolean onTrainingLayoutSubmitted(TCAbstractCardTrainingLayout layout, boolean success);

}
