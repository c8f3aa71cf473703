/*
 * Builds a vertical screen part with an optional search bar and OCR button on top, a sectioned
 * TCListView filling the middle, and an optional banner plus a TCButtonView footer below. Edits in
 * the search box become onSearch calls, and bold styling is reapplied to dotted word runs after
 * each edit. Touch-scrolling the list, a focus change on it, or tapping a row hides the keyboard
 * or reports the search as accepted. A tapped row is then also reported as a header, or as an item
 * with its nearest preceding header. Every callback goes to one listener, which stays null until
 * setSearchListener is called.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanetia.trainchinese.library.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCSearchableListLayout extends LinearLayout
	implements AdapterView.OnItemClickListener, TCListView.OnSectionHeaderClickedListener {

	/**
	 * Receiver of all callbacks below; null until setSearchListener, and most paths check it
	 * before calling out.
	 */
	TCSearchableAbstractContentLayoutListener listener;
	LinearLayout searchAreaLayout;
	FrameLayout resultsFrame;
	ImageButton ocrButton;
	EditText searchBox;
	TCListView resultsList;
	ImageView bannerView;
	TCButtonView footerView;
	
	public TCSearchableListLayout(Context context, LayoutInflater inflater, boolean searchBoxEnabled, boolean ocrEnabled, int bannerImageResId) {
		
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		// Top header area
		
		searchAreaLayout = (LinearLayout)inflater.inflate(R.layout.searchable_abstract_content_controls, null);
		
		ocrButton = (ImageButton)searchAreaLayout.findViewById(R.id.btnOCR);
		ocrButton.setVisibility(ocrEnabled ? View.VISIBLE : View.GONE);
		ocrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSearchLayoutClickedOCRButton(TCSearchableListLayout.this);
			}
		});
		
		searchBox = (EditText)searchAreaLayout.findViewById(R.id.editSearch);
		searchBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
		searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchBox.addTextChangedListener(new TextWatcher() {
			
			// count is the number of characters just inserted. Typing "ni" then a space gives
			// count 1 and a trailing space, so no search runs. Pasting "ni " (count 3) or deleting
			// a character (count 0) still searches.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// a single typed trailing space doesn't trigger a new search
				if (count != 1 || !s.toString().endsWith(" ")) {
					performSearch(s.toString());	
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s == null) return;

				if (s.length() > 0) {
					// Old bold spans go first, so text that no longer matches, for example after a
					// dot is deleted, loses its bold.
					Object[] spans = s.getSpans(0, s.length(), StyleSpan.class);
					for (Object span : spans) {
						s.removeSpan(span);
					}

					String c = s.toString();
					// Matches a run of words that each end in dots, starting at a word boundary.
					// In "ni.hao.ma" it bolds "ni.hao." and leaves "ma" plain, while "ni" with no
					// dot stays plain.
					String pat = "\\b([\\w]+[.]+)+";
					Pattern pattern = Pattern.compile(pat);
					Matcher matcher = pattern.matcher(new String(c));
					
					while (matcher.find()) {
					  s.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(0), matcher.end(0), 0);
					}
				}
			}
		});
		searchBox.setHint(R.string.search_hint);

		this.addView(searchAreaLayout);
		// The search views are still created when hidden; getSearchable reads this visibility to
		// tell whether searching is offered.
		this.searchAreaLayout.setVisibility(searchBoxEnabled ? View.VISIBLE : View.GONE);

		// Middle content
		
		resultsFrame = new FrameLayout(context);
		resultsFrame.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		resultsList = new TCListView(context);
		resultsList.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		resultsList.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on gaining and on losing focus alike; the accepted item is null because no
				// row was picked.
				dismissSearchBoxKeyboard();
				acceptSearchResults(null);
			}
		});

		resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the touch-scroll state reacts; the fling and idle states that follow it are
				// ignored.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					dismissSearchBoxKeyboard();
					acceptSearchResults(null);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		resultsList.setOnItemClickListener(this);
		resultsList.setOnSectionHeaderClickedListener(this);
		resultsFrame.addView(resultsList);
		this.addView(resultsFrame);

		// Bottom footer area
		
		if (bannerImageResId > 0) {
			bannerView = new ImageView(context);
			bannerView.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			bannerView.setImageResource(bannerImageResId);
			this.addView(bannerView);
		} else {
			// With no banner resource the footer sits directly under the results, and
			// getBannerView returns null.
			bannerView = null;
		}

		footerView = new TCButtonView(context, inflater);
		this.addView(footerView);
	}
	
	public TCListView getResultsList() {
		return resultsList;
	}
	
	public View getBannerView() {
		return bannerView;
	}
	
	public EditText getSearchBox() {
		return searchBox;
	}

	public boolean getSearchable() {
		return searchAreaLayout.getVisibility() == View.VISIBLE;
	}
	
	private void dismissSearchBoxKeyboard() {
		InputMethodManager manager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}
	
	private void performSearch(String keyword) {
		if (listener != null) {
			listener.onSearch(this, keyword);
		}
	}
	
	/**
	 * Reports the current search text with the picked item o, which is null for scroll and focus
	 * triggers. Nothing is reported without a listener, or when the adapter's getCount(false) is
	 * zero or less.
	 */
	private void acceptSearchResults(Object o) {
		
		if (listener == null) return;

		// don't accept if there are no results to "select" from
		
		TCAbstractSectionedListAdapter adapter = resultsList.getAdapter();
		if (adapter.getCount(false) <= 0) return;
		
		listener.onSearchResultsAccepted(this, searchBox.getText().toString(), o);
	}
	
	public void setSearchListener(TCSearchableAbstractContentLayoutListener searchListener) {
		listener = searchListener;
	}
	
	public void reset() {
		
		// "reset" means to pretend that the search-box just got cleared, and that the model received this action in response

		if (searchBox.getText().equals("")) {
			performSearch("");
		} else {
			// Clearing the text fires onTextChanged with count 0, so the text watcher performs the
			// empty search.
			searchBox.setText("");
		}
	}
	
	/**
	 * The keyboard is toggled with toggleSoftInput, so the outcome depends on whether it is
	 * already shown.
	 */
	public void focusOnSearchBox(boolean bringUpKeyboard) {
		searchBox.requestFocus();
		if (bringUpKeyboard) {
			InputMethodManager manager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.toggleSoftInput(0, 0);							
		}
	}
	
	public void focusOnList() {
		resultsList.requestFocus();
	}

	public String getSearchText() {
		return searchBox.getText().toString();
	}
	
	/**
	 * A null text leaves the box unchanged. Any other text replaces it, and the text watcher
	 * answers with a search unless the text is one space-ended character.
	 */
	public void setSearchText(String text, boolean updateBox) {
		if (text == null) return;
		searchBox.setText(text);
	}
	
	public TCButtonView getFooterView() {
		return footerView;
	}

	/**
	 * Tapped rows are classified by walking back. For rows [Header A, x, Header B, y, z], tapping
	 * z at position 4 checks positions 3 and 2 and reports Header B. A non-header row with no
	 * header above it reports a null section.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (listener == null) return;

		// Acceptance is reported before the header or item callback, so the listener sees it
		// first.
		Object selection = resultsList.getItemAtPosition(position);
		acceptSearchResults(selection);

		// if the user selected the header, this line'll be easy
		
		if (selection instanceof TCAbstractSectionedListAdapter.Section) {
			listener.onSectionHeaderSelected(this, (TCAbstractSectionedListAdapter.Section)selection);
			return;
		}
		
		// if the user selected something else, get the last header on the list of
		// results that they could have selected from
		
		int cursor = position;
		TCAbstractSectionedListAdapter.Section section = null;
		
		while (cursor > 0) {
			cursor--;
			Object previous = resultsList.getItemAtPosition(cursor);
			
			if (previous instanceof TCAbstractSectionedListAdapter.Section) {
				section = (TCAbstractSectionedListAdapter.Section)previous;
				break;
			}
		}

		listener.onSectionItemSelected(this, section, selection);
	}

	/**
	 * The fractions are relative to the animated child's own size, so animate(1f, 0f) slides the
	 * list in from one full width to the right over 200 ms. Being attached to the results frame as
	 * a layout animation, it moves only the list, not the search bar or footer.
	 */
	public void animate(float xFrom, float yFrom) {

		TranslateAnimation a = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, xFrom, TranslateAnimation.RELATIVE_TO_SELF, 0f, 
			TranslateAnimation.RELATIVE_TO_SELF, yFrom, TranslateAnimation.RELATIVE_TO_SELF, 0f);

		a.setDuration(200);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(a);
		
		LayoutAnimationController controller = new LayoutAnimationController(set);
		resultsFrame.setLayoutAnimation(controller);
	}
	
	/**
	 * Header taps reported by TCListView go straight to the listener, without the acceptance step
	 * that row taps take.
	 */
	@Override
	public void onSectionHeaderClicked(TCAbstractSectionedListAdapter.Section section) {
		if (listener != null) {
			listener.onSectionHeaderSelected(this, section);
		}
	}

}
