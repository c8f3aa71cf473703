/*
 * Callback contract through which a searchable list layout reports OCR taps, search text, accepted
 * results, and header or item picks to its owner.
 */
package com.quanetia.trainchinese.library.view;

public interface TCSearchableAbstractContentLayoutListener {

	void onSearchLayoutClickedOCRButton(TCSearchableListLayout layout);

	void onSearch(TCSearchableListLayout layout, String text);

	void onSearchResultsAccepted(TCSearchableListLayout layout, String sourceText, Object item);

	void onSectionHeaderSelected(TCSearchableListLayout layout, TCAbstractSectionedListAdapter.Section section);

	void onSectionItemSelected(TCSearchableListLayout layout, TCAbstractSectionedListAdapter.Section section, Object userData);

}
