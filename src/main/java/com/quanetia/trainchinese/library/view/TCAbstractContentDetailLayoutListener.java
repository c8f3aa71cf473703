/*
 * Receives a detail layout's reports of text highlighted in a tagged row and of link taps as
 * searches.
 */
package com.quanetia.trainchinese.library.view;

public interface TCAbstractContentDetailLayoutListener {

	public void onDetailLayoutHighlightedText(TCAbstractContentDetailLayout detailLayout, TCEnhancedTextView textView, String highlightedText, String fullText, int tag);
	
	public void onDetailLayoutRequestedSearch(TCAbstractContentDetailLayout detailLayout, String query);
	
}
