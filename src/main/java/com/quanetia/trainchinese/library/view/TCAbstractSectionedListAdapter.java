/*
 * Merges a list of sections, each a header row followed by the rows of its own TCListAdapter, into
 * one flat position range. Each lookup walks the sections in order with a running offset: the
 * position equal to the offset is the header, and the next getCount positions map to the child
 * adapter after subtracting offset+1. View type 0 is for headers; child types are shifted past the
 * types of earlier sections. Subclasses supply the header views.
 */
package com.quanetia.trainchinese.library.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class TCAbstractSectionedListAdapter extends BaseAdapter {
	
	public class Section {
		TCListAdapter adapter;
		CharSequence title;
		Object data;
		View customHeaderView;
		boolean sortable;
		int iconDrawable;
		
		Section(CharSequence title, int iconDrawable, boolean sortable, Object data, TCListAdapter adapter, View customHeaderView) {
			this.title = title;
			this.iconDrawable = iconDrawable;
			this.data = data;
			this.adapter = adapter;
			this.sortable = sortable;
			this.customHeaderView = customHeaderView;
		}
		
		public TCListAdapter getAdapter() {
			return adapter;
		}
		
		/**
		 * False when either value is null; otherwise equals is called on the given value.
		 */
		public boolean isDataNonNullAndEqualTo(Object otherData) {
			return (otherData != null && data != null && otherData.equals(data));
		}
		
		public Integer getIntegerData() {
			return (data != null && data instanceof Integer ? (Integer)data : null);
		}
		
	}

	private static final int TYPE_SECTION_HEADER = 0;
	
	private List<Section> sections = new ArrayList<Section>();
	
	/**
	 * Returns the live list, so changes made through it change the adapter.
	 */
	public List<Section> getSections() {
		return sections;
	}
	
	/**
	 * Neither clearSections nor addSection notifies observers; callers must call
	 * notifyDataSetChanged to refresh an attached list.
	 */
	public void clearSections() {
		sections.clear();
	}
	
	public void addSection(CharSequence title, int iconDrawable, boolean sortable, Object data, TCListAdapter adapter, View customHeaderView) {
		sections.add(new Section(title, iconDrawable, sortable, data, adapter, customHeaderView));
	}
	
	/**
	 * Sections A with 3 items and B with 2 give 0 header A, 1 to 3 items of A, 4 header B, and 5
	 * to 6 items of B; position 5 maps to B item 5-1-4=0. A section with a null adapter covers
	 * only its header position, and positions past the end return null.
	 */
	public Object getItem(int position) {
		int personalOffset = 0;
		for (Section section : sections) {
			if (position == personalOffset)
				return section;
			int adapterCount = (1 + (section.adapter != null ? section.adapter.getCount() : 0));
			if (position < personalOffset + adapterCount) {
				return section.adapter.getItem(position - 1 - personalOffset);
			}
			personalOffset += adapterCount;
		}

		return null;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * With separators, each section adds one row for its header; false counts only the child rows.
	 */
	public int getCount(boolean includeSeparators) {
		int count = 0;
		for (Section section : sections) {
			count += (section.adapter != null ? section.adapter.getCount() : 0);
			count += (includeSeparators ? 1 : 0);
		}
		return count;
	}
	
	public int getCount() { return getCount(true); }

	public boolean areAllItemsSelectable() { return false; }

	public boolean isEnabled(int position) { return true; }

	@Override
	public int getViewTypeCount() {
		// One type for headers plus the sum of the children's type counts.
		int count = 1;
		for (Section section : sections) {
			count += (section.adapter != null ? section.adapter.getViewTypeCount() : 0);
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// type runs ahead of earlier sections' type counts; if A has 2 types, B's child type 0
		// becomes 1+2+0=3. Positions past the end return -1.
		int type = 1;
		int personalOffset = 0;
		for (Section section : sections) {
			if (position == personalOffset)
				return TYPE_SECTION_HEADER;
			int adapterCount = (1 + (section.adapter != null ? section.adapter.getCount() : 0));
			if (position < personalOffset + adapterCount) {
				return type + section.adapter.getItemViewType(position - 1 - personalOffset);
			}
			personalOffset += adapterCount;
			type += (section.adapter != null ? section.adapter.getViewTypeCount() : 0);
		}
		return -1; 
	}
	
  @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convertView may come from a different section's adapter; getItemViewType keeps types
		// distinct so the list recycles only matching views. Positions past the end return null.
		int sectionNum = 0;
		int personalOffset = 0;
		for (Section section : sections) {
			if (position == personalOffset) {
				return getHeaderView(section, sectionNum, convertView, parent);
			}
			if (section.adapter != null) {
				int adapterCount = (1 + section.adapter.getCount());
				if (position < personalOffset + adapterCount) {
					return section.adapter.getView(position - 1 - personalOffset, convertView, parent);
				}
				personalOffset += adapterCount;
			} else {
				personalOffset++;
			}
			sectionNum++;
		}

		return null;
	}
	
	protected abstract View getHeaderView(TCAbstractSectionedListAdapter.Section section, int sectionNum, View convertView, ViewGroup parent);

}
