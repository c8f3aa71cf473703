/*
 * Shows content as titled sections in a ListView, each section backed by its own TCListAdapter and
 * held by an anonymous TCAbstractSectionedListAdapter that builds the headers. The addContent
 * overloads lead into the full version, which adds a section. clearContent removes all sections.
 * Neither addContent nor clearContent refreshes the list unless immediatelyUpdate is set, or
 * reloadData is called later. Header taps go to the section header listener. Clicks on a view
 * tagged "201" make every section sort.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.platform.TCPlatformContext;

import java.util.ArrayList;
import java.util.List;

public class TCListView extends ListView implements View.OnClickListener {
	public interface OnSectionHeaderClickedListener { void onSectionHeaderClicked(TCAbstractSectionedListAdapter.Section section); }
	private static final String TAG_RIGHT_BUTTON = "201";

	// listView does not have an addView method with titles so need to override adapter
	TCAbstractSectionedListAdapter adapter;
	/**
	 * Returns the sectioned adapter; a plain ListView would return its wrapped adapter type.
	 */
	@Override public TCAbstractSectionedListAdapter getAdapter() { return adapter; }
	private LayoutInflater inflater;
	private TCPlatformContext context;

	public TCListView(Context context) {
		super(context);
		// The Context must also implement TCPlatformContext, or this cast throws
		// ClassCastException.
		commonInit((TCPlatformContext)context);
		// Only the code-created constructor sets this; views inflated from XML keep their default
		// transcript mode.
		setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED); // keep list view from jumping to bottom when questions asked
	}

	public TCListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit((TCPlatformContext)context);
	}

	private void commonInit(TCPlatformContext context) {
		this.inflater = LayoutInflater.from(context.getAndroidContext());
		this.context = context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setDividerHeight(0);
		resetAdapter();
	}

	private OnSectionHeaderClickedListener onSectionHeaderClickedListener;
	public void setOnSectionHeaderClickedListener(OnSectionHeaderClickedListener onSectionHeaderClickedListener) {
		this.onSectionHeaderClickedListener = onSectionHeaderClickedListener;
	}

	/**
	 * Replaces the adapter with an empty one, dropping all sections added so far.
	 */
	public void resetAdapter() {
		adapter = new TCAbstractSectionedListAdapter() {
			@Override
			protected View getHeaderView(final Section section, int sectionIndex, View convertView, ViewGroup parent) {
				// A supplied custom header is returned as is, and none of the title, icon or
				// button handling below applies to it.
				if (section.customHeaderView != null) return section.customHeaderView;
				LinearLayout header = convertView != null && convertView instanceof TextView ? (LinearLayout)convertView : (LinearLayout)inflater.inflate(R.layout.list_header, null);
				TextView titleTextView = (TextView)header.findViewById(R.id.list_header_title);
				header.setClickable(true);
				header.setLongClickable(true);
				CharSequence title = section.title;
				if (title == null) titleTextView.setVisibility(View.GONE);
				else {
					titleTextView.setText(title);
					titleTextView.setVisibility(View.VISIBLE);
				}

				ImageButton button = (ImageButton)header.findViewById(R.id.list_header_right_button);

				ImageView icon = (ImageView)header.findViewById(R.id.list_header_icon);
				// Zero or a negative ID hides the icon.
				if (section.iconDrawable > 0) {
					icon.setImageResource(section.iconDrawable);
					icon.setVisibility(View.VISIBLE);
				}
				else icon.setVisibility(View.GONE);

				header.setOnClickListener(new View.OnClickListener() {
					// Does nothing when the header is clicked if no section header listener has been
					// set.
					@Override public void onClick(View clickedView) { if (onSectionHeaderClickedListener != null) onSectionHeaderClickedListener.onSectionHeaderClicked(section); }
				});

				// The sort button is visible and wired to this view's onClick only for sortable
				// sections.
				if (!section.sortable) {
					button.setVisibility(View.GONE);
				}
				else {
					button.setImageResource(R.drawable.title_sort);
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(TCListView.this);
				}
				return header;
			}
		};
		this.setAdapter(adapter);
	}

	public void clearContent(boolean immediatelyUpdate) {
		adapter.clearSections();
		if (immediatelyUpdate) adapter.notifyDataSetChanged();
	}

	/**
	 * Leaves the list unrefreshed; follow with reloadData or a later update.
	 */
	public void clearContent() { clearContent(false); }

	public void addContent(TCListAdapter.TCListObject content, int mandarinType, boolean showToneColours, int romanisationType, boolean immediatelyUpdate) {
		// Adds a section with no title or header that holds just this row.
		addContent(null, 0, false, null, null, null, content, mandarinType, showToneColours, romanisationType, null, immediatelyUpdate);
	}

	public void addContent(CharSequence title, int titleIconDrawableID, boolean showSortButton, Object contentIdentifier, List<? extends Object> content, int mandarinType, boolean showToneColours, int romanisationType, View customHeader, boolean immediatelyUpdate) {
		addContent(title, titleIconDrawableID, showSortButton, contentIdentifier, content, null, null, mandarinType, showToneColours, romanisationType, customHeader, immediatelyUpdate);
	}
	
	public void addContent(CharSequence title, int titleIconDrawableID, boolean showSortButton, Object contentIdentifier, List<? extends Object> content, TCListAdapter.CheckListener checkListener, TCListAdapter.TCListObject placeHolderListObject, int mandarinType, boolean showToneColours, int romanisationType, View customHeader, boolean immediatelyUpdate) {
		// An empty or null list becomes an empty list, holding only the placeholder row when one
		// is given, so the section always gets a TCListAdapter.
		if (content == null || content.size() == 0) {
			List<Object> placeHolderContent = new ArrayList<Object>();
			if (placeHolderListObject != null) placeHolderContent.add(placeHolderListObject);
			content = placeHolderContent;
		}

		adapter.addSection(title, titleIconDrawableID, showSortButton, contentIdentifier, (content != null || placeHolderListObject != null) ? new TCListAdapter(context, content, mandarinType, showToneColours, romanisationType, checkListener) : null, customHeader);

		if (immediatelyUpdate) adapter.notifyDataSetChanged();
	}

	public void reloadData() {
		adapter.notifyDataSetChanged();
	}

	@Override public void onClick(View view) {
		if (TAG_RIGHT_BUTTON.equals(view.getTag())) {
			// sort all lists
			for (TCAbstractSectionedListAdapter.Section section : adapter.getSections()) {
				// Each section advances its own sort mode, so sections stay in step only if they
				// started in the same mode.
				section.getAdapter().sort();
			}
			reloadData();
		}
	}
}
