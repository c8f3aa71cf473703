/*
 * Callbacks the enhanced text view fires when a touch lifts inside it.
 */
package com.quanetia.trainchinese.library.view;

public interface TCEnhancedTextViewListener {

	/**
	 * Receives the trimmed touched text; never called when it is empty.
	 */
	public abstract void onTextViewHighlightedText(
			TCEnhancedTextView textView,
			String highlightedText
	);
	
	/**
	 * Receives the link target: the bracketed terms, each followed by a space.
	 */
	public abstract void onTextViewTouchedLink(
			String url
	);
	
}
