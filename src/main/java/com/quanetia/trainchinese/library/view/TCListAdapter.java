/*
 * Turns a mixed list of folders, content items, cards and ready-made row objects into list rows
 * and renders them with optional checkboxes, badges and tone-coloured Chinese. The adapter
 * constructor first loads shared static icon bitmaps, then wraps each incoming item in a
 * TCListObject, whose content constructor picks one of those icons, so the icons must be loaded
 * before any wrapping happens. getView reuses row views through a ViewHolder and asks the optional
 * CheckListener about each row's check state. Checkbox clicks come back to onClick on the adapter,
 * which reports them to the listener. sort() cycles the rows through three orders.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCFonts;
import com.quanetia.trainchinese.library.android.TCSpan;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCSearchQuery;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TCListAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String LOG_TAG = "TCListAdapter";
	/**
	 * Callbacks receive the row's backing object when it has one and the TCListObject itself
	 * otherwise; getView and onClick use the same rule.
	 */
	public interface CheckListener {
		// all methods here get the item passed in - implementors need to switch
		// in their object type if they were feeding an adapter with multi types
		boolean getItemCheckable(Object item);
		boolean getItemChecked(Object item);
		boolean getSubitemChecked(Object item);
		void onItemChecked(Object item, boolean checked);
	}

	/**
	 * Holds the display data for one row; a null text field hides its TextView in getView.
	 */
	public static class TCListObject {
		Bitmap icon = null;
		CharSequence titleLatin = null;
		CharSequence primaryChinese = null;
		CharSequence secondaryChinese = null; // this only needs be set if there is reason to override the default, secondary chinese
		public CharSequence primaryLatin = null;
		CharSequence secondaryLatin = null;
		CharSequence badge = null; // optional badge text appearing in the corner. this may be discarded if check showing style has taken over
		/**
		 * Caller-supplied identifier; -1 unless the first constructor sets it.
		 */
		public int tag = -1;
		boolean useToneColours, useLearningStatusInSecondaryLatin = false;
		/**
		 * The source item, set only by the content constructor; getItem and the check callbacks
		 * prefer it over the row object.
		 */
		Object backingObject = null;

		public TCListObject(Context context, int iconResID, CharSequence primaryLatin, CharSequence secondaryChinese, CharSequence secondaryLatin, CharSequence subtitle, int tag) {
			// A resource ID of zero or less leaves the row without an icon.
			if (iconResID > 0) this.icon = BitmapFactory.decodeResource(context.getResources(), iconResID);
			// Arguments map by position: the second goes to titleLatin, the third to primaryLatin,
			// the fourth to secondaryLatin and the fifth to badge.
			this.titleLatin = primaryLatin;
			this.primaryLatin = secondaryChinese;
			this.secondaryLatin = secondaryLatin;
			this.badge = subtitle;
			this.tag = tag;
			useToneColours = false;
		}

		public TCListObject(TCPlatformContext context, Object sourceContent, int mandarinType, boolean showToneColours, int romanisationType) {
			// set up a list card. these are highlighted and have optional button and custom text
			backingObject = sourceContent;
			useToneColours = showToneColours;
			if (sourceContent instanceof TCContentGroup) {
				TCContentGroup folder = (TCContentGroup)sourceContent;
				this.primaryLatin = folder.getName();
				// The unlearned count is shown only for type 1 folders with a non-zero behaviour;
				// a count of 0 leaves secondaryLatin null, so the line is hidden.
				if (folder.type == 1 && folder.behaviour != 0) {
					// Counts the folder's cards whose status byte is 0 or 1.
					int count = TCCardStore.getShared(context).getCardCountWithEitherStatusInList(context, (byte) 0, (byte) 1, folder);
					this.secondaryLatin = count > 0 ? context.getString(R.string.unlearned_count_format, count) : null;
				}
				else this.secondaryLatin = null;
				// Behaviours other than 0, 1 or 2 leave the icon and badge null.
				switch (folder.behaviour) {
					case 0: this.icon = iconForFolder; break;
					// Concatenating with "" turns the count into badge text, for example 42
					// becomes "42".
					case 1: this.icon = folder.premium ?  iconForPremiumList : iconForList; this.badge = "" + folder.getSummaryCount(); break;
					case 2: this.icon = iconForDefaultList; this.badge =  "" + folder.getSummaryCount(); break;
				}
			}
			else if (sourceContent instanceof TCAbstractContent) {
				// set up a content card
				TCAbstractContent content = (TCAbstractContent)sourceContent;
				boolean isSearch = content instanceof TCSearchQuery;
				// Search queries never get secondary Chinese.
				String primary = content.getPrimaryChinese(mandarinType), secondary = !isSearch ? content.getSecondaryChinese(mandarinType) : null;
				String pinyin = content.getPinyin();
				if (showToneColours && pinyin != null) {
					// One tone array is computed from the primary form and reused for the
					// secondary form.
					int[] tones = TCStringUtils.parseChineseAndPinyinIntoToneArray(primary, pinyin, true);
					this.primaryChinese = TCSpan.spannableChineseWithToneColoursAndMarks(primary, tones, TONE_COLOURS, Color.WHITE, 0);
					if (secondary != null) this.secondaryChinese = TCSpan.spannableChineseWithToneColoursAndMarks(secondary, tones, TONE_COLOURS, Color.WHITE, 0);
				}
				else {
					this.primaryChinese = primary;
					if (secondary != null) this.secondaryChinese = secondary;
				}

				// Without pinyin the Chinese stays uncoloured even when tone colours are on.
				if (pinyin == null) {
					content.getNumericPinyin(); // warm cache, too, for later
				}

				primaryLatin = isSearch ? content.getRomanisationOfType(romanisationType) : content.getRomanisationOfType(romanisationType);
				secondaryLatin = content.getTranslationDelinked();
				useLearningStatusInSecondaryLatin = false;
				badge = content.getWordType();
				if (content instanceof TCCard) {
					byte status = ((TCCard)content).getStatus();
					// Statuses 6 and 16 show the sleeping icon and 18 and 28 the keeping icon; any
					// other status falls back to the unlearned icon.
					switch (status) {
						case 6: case 16: this.icon = iconForSleepingCard ; break;
						case 18: case 28: this.icon = iconForKeepingCard ; break;
						default: this.icon = iconForUnlearnedCard ; break;
					}
				}
				else this.icon = isSearch ? iconForSearch : null;
			}
		}

		/**
		 * True when every text field is null, so a row would show at most an icon and badge.
		 */
		public boolean nullText() {
			return primaryLatin == null && secondaryLatin == null && primaryChinese == null && secondaryChinese == null && titleLatin == null;
		}
	}

	private static final int SORT_TYPE_ORIGINAL = 0;
	private static final int SORT_TYPE_TRANSLATION = 1;
	private static final int SORT_TYPE_ROMANISATION = 2;
	/**
	 * Cycles 0, 1, 2, 0 through sort(); each call advances it by one before sorting.
	 */
	private int sortType = SORT_TYPE_ORIGINAL;
	private Toast sortToast;

	/**
	 * For example, from ORIGINAL one call sorts by translation, a second call by romanisation, and
	 * a third (sortType 3 wraps to 0) restores the saved order.
	 */
	public void sort() {
		int confirmationStringID = 0;
		if (++sortType > SORT_TYPE_ROMANISATION) sortType = 0;
		// The order before sorting is copied only once, so sorting by romanisation after
		// translation still keeps the original order for the later restore.
		if (preSortListObjects == null) preSortListObjects = new ArrayList<TCListObject>(listObjects);
		switch (sortType) {
		case SORT_TYPE_TRANSLATION:
			Collections.sort(listObjects, new Comparator<TCListObject>() {
				// Every row must have non-null secondaryLatin here, or the sort throws a
				// NullPointerException.
				public int compare(TCListObject o1, TCListObject o2) { return o1.secondaryLatin.toString().compareTo(o2.secondaryLatin.toString()); }
			});
			confirmationStringID = R.string.sort_order_translation;
			break;
		case SORT_TYPE_ROMANISATION:
			Collections.sort(listObjects, new Comparator<TCListObject>() {
				// Every row must have non-null primaryLatin here.
				public int compare(TCListObject o1, TCListObject o2) { return o1.primaryLatin.toString().compareTo(o2.primaryLatin.toString()); }
			});
			confirmationStringID = R.string.sort_order_romanisation;
			break;
		default:
			// Reinstates the copy saved at the first sort and clears it, so the next sort cycle
			// saves a fresh copy.
			listObjects = preSortListObjects;
			preSortListObjects = null;
			confirmationStringID = R.string.sort_order_original;
		}
		// Cancelling the previous toast stops repeated taps from queueing messages.
		if (sortToast != null) sortToast.cancel();
		sortToast = Toast.makeText(context, confirmationStringID, Toast.LENGTH_SHORT);
		sortToast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
		sortToast.show();
	}

	@Override
    protected void finalize() throws Throwable {
	    super.finalize();
		if (sortToast != null) sortToast.cancel();
    }

	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ViewGroup textLayout;
		TextView textTitleLatin;
		TextView textPrimaryChinese; TextView textSecondaryChinese;
		TextView textPrimaryLatin; TextView textSecondaryLatin;
		TextView textBadge;
		ImageView icon;
		CheckBox checkbox;
	}

	/**
	 * Colours indexed by tone, passed to TCSpan.
	 */
	private static final int[] TONE_COLOURS = {Color.rgb(255, 10, 11), Color.rgb(252, 173, 0), Color.rgb(92, 238, 0), Color.rgb(60, 190, 255), Color.WHITE};

	/**
	 * Static icons are decoded once and shared by all adapters; the list icon identities are
	 * compared with == in getView.
	 */
	private static Bitmap iconForSearch = null;
	private static Bitmap iconForContent = null, iconForFolder = null;
	private static Bitmap iconForDefaultList = null;
	private static Bitmap iconForList = null, iconForFadedList = null; // faded list is used to indicate that items at top hierarchy level have been checked
	private static Bitmap iconForSubcheckedFolder = null; // folder that has items in lower levels of hierarchy that have been checked
	private static Bitmap iconForPremiumList = null;
	private static Bitmap iconForUnlearnedCard = null, iconForSleepingCard = null, iconForKeepingCard = null;

	private List<TCListObject> listObjects, preSortListObjects;
	private LayoutInflater inflater;
	private Context context;
	private final CheckListener checkListener;

	public TCListAdapter(TCPlatformContext context, List<? extends Object> listObjects, int mandarinType, boolean showToneColours, int romanisationType, CheckListener checkListener) {
		inflater = LayoutInflater.from(context.getAndroidContext());
		// Keeping the application context avoids holding the caller's context for toasts and
		// fonts.
		this.context = context.getAndroidContext().getApplicationContext();
		this.checkListener = checkListener;
		this.listObjects = new ArrayList<TCListObject>();
		Resources resources = context.getAndroidContext().getResources();
		// Each bitmap is decoded only if a previous adapter has not already loaded it.
		if (iconForSearch == null) iconForSearch = BitmapFactory.decodeResource(resources, R.drawable.badge_search);
		if (iconForContent == null) iconForContent = BitmapFactory.decodeResource(resources, R.drawable.badge_content);
		if (iconForFolder == null) iconForFolder = BitmapFactory.decodeResource(resources, R.drawable.badge_folder);
		if (iconForDefaultList == null) iconForDefaultList = BitmapFactory.decodeResource(resources, R.drawable.badge_default);
		if (iconForList == null) iconForList = BitmapFactory.decodeResource(resources, R.drawable.badge_list);
		if (iconForFadedList == null) iconForFadedList = BitmapFactory.decodeResource(resources, R.drawable.badge_faded_list);
		if (iconForSubcheckedFolder == null) iconForSubcheckedFolder = BitmapFactory.decodeResource(resources, R.drawable.badge_folder_subchecked);
		if (iconForPremiumList == null) iconForPremiumList = BitmapFactory.decodeResource(resources, R.drawable.badge_premium_list);
		if (iconForUnlearnedCard == null) iconForUnlearnedCard = BitmapFactory.decodeResource(resources, R.drawable.badge_unlearned);
		if (iconForSleepingCard == null) iconForSleepingCard = BitmapFactory.decodeResource(resources, R.drawable.badge_sleeping);
		if (iconForKeepingCard == null) iconForKeepingCard = BitmapFactory.decodeResource(resources, R.drawable.badge_keeping);
		for (Object o : listObjects) {
			// Ready-made rows are added as they are; anything else is wrapped by the content
			// constructor.
			if (o instanceof TCListObject) this.listObjects.add((TCListObject)o);
			else this.listObjects.add(new TCListObject(context, o, mandarinType, showToneColours, romanisationType));
		}
	}
	
	/**
	 * Row IDs are just positions, so they change when sort() reorders rows.
	 */
	@Override public long getItemId(int position) { return position; }
	@Override public int getCount() { return listObjects.size(); }

	/**
	 * Skips rows without a TCAbstractContent backing object, such as folders and ready-made rows,
	 * and keeps the current sort order.
	 */
	public List<TCAbstractContent> getAbstractContentBackingObjects() {
		List<TCAbstractContent> contents = new ArrayList<TCAbstractContent>();
		for (TCListObject listObject : listObjects) {
			if (listObject.backingObject instanceof TCAbstractContent) contents.add((TCAbstractContent)listObject.backingObject);
		}
		return contents;
	}

	@Override
	public Object getItem(int position) {
		TCListObject listObject = listObjects.get(position);
		return listObject.backingObject != null? listObject.backingObject : listObject;
	}
	
	/**
	 * GONE rather than INVISIBLE, so an empty field takes no space in the row layout.
	 */
	private void setTextViewValueOrHideIfNull(TextView textView, CharSequence value) {
		if (value == null) {
			textView.setText("");
			textView.setVisibility(View.GONE);
		}
		else {
			textView.setText(value);
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// reuse the view only if it carries a holder
		ViewHolder holder;
		// A view without a holder tag is inflated fresh rather than reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.textLayout = (ViewGroup)convertView.findViewById(R.id.layoutText);
			holder.textTitleLatin = (TextView)convertView.findViewById(R.id.textTitleLatin);
			holder.textPrimaryChinese = (TextView)convertView.findViewById(R.id.textPrimaryChinese);
			holder.textSecondaryChinese = (TextView)convertView.findViewById(R.id.textSecondaryChinese);
			holder.textPrimaryLatin = (TextView)convertView.findViewById(R.id.textPrimaryLatin);
			holder.textSecondaryLatin = (TextView)convertView.findViewById(R.id.textSecondaryLatin);
			holder.textBadge = ((TextView)convertView.findViewById(R.id.textBadge));
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);

			holder.textPrimaryLatin.setTypeface(TCFonts.primaryLatinTypeface(context));
			holder.textSecondaryLatin.setTypeface(TCFonts.secondaryLatinTypeface(context));

			convertView.setTag(holder);
		}
		else holder = (ViewHolder)convertView.getTag();

		// If the tag is not null, the cast above yields a holder, so this return is reached only
		// when the tag is null.
		if (holder == null) return convertView;
		final TCListObject listObject = listObjects.get(position);
		// Odd rows get a faint white tint, for example position 3 gets argb(8, 255, 255, 255) and
		// position 4 gets alpha 0.
		boolean alt = (position & 1) == 1;
		convertView.setBackgroundColor(Color.argb(alt ? 8 : 0, 255, 255, 255));
		// The checkbox carries its row object so onClick can find which item was toggled.
		holder.checkbox.setTag(listObject);

		boolean checkable = false;
		boolean checked = false;
		boolean subchecked = false;
		if (checkListener != null) {
			Object item = listObject.backingObject != null ? listObject.backingObject : listObject;
			checkable = checkListener.getItemCheckable(item);
			// checked can be true only for checkable items, and subchecked only for items that are
			// not checkable.
			checked = checkable && checkListener.getItemChecked(item);
			subchecked = !checkable && checkListener.getSubitemChecked(item);
		}

		Bitmap useIcon = listObject.icon;
		// Swaps in the faded list or sub-checked folder icon without changing the row's stored
		// icon.
		if (useIcon == iconForList && checkable) useIcon = iconForFadedList;
		else if (useIcon == iconForFolder && subchecked) useIcon = iconForSubcheckedFolder;
		holder.icon.setImageBitmap(useIcon);
		if (checkable) {
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked(checked);
			holder.checkbox.setOnClickListener(this);
		}
		else {
			// Resetting the state and listener keeps a recycled view from showing or reporting the
			// previous row's check.
			holder.checkbox.setVisibility(View.GONE);
			holder.checkbox.setChecked(false);
			holder.checkbox.setOnClickListener(null);
		}

		CharSequence primaryLatin = listObject.primaryLatin, secondaryLatin = listObject.secondaryLatin, tinyFlyText = listObject.badge;
		// When a checkbox is shown, the badge moves into the Latin text and the corner badge is
		// hidden.
		if (checkable && tinyFlyText != null) {
			// override the latin
			if (primaryLatin != null) primaryLatin = primaryLatin.toString() + " (" + tinyFlyText + ")";
			else if (secondaryLatin != null) {
				SpannableString spanStr = new SpannableString("(" + tinyFlyText + ") " + secondaryLatin);
				// Bold covers the badge plus its two brackets, so badge "12" bolds the first 4
				// characters of "(12) ...".
				spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, tinyFlyText.length() + 2, 0); // setting the badge into the secondary latin
				secondaryLatin = spanStr;
			}
			setTextViewValueOrHideIfNull(holder.textBadge, null);
		}
		else {
			setTextViewValueOrHideIfNull(holder.textSecondaryLatin, listObject.secondaryLatin);
			setTextViewValueOrHideIfNull(holder.textBadge, tinyFlyText);
		}
		setTextViewValueOrHideIfNull(holder.textTitleLatin, listObject.titleLatin);
		setTextViewValueOrHideIfNull(holder.textPrimaryLatin, primaryLatin);
		setTextViewValueOrHideIfNull(holder.textSecondaryLatin, secondaryLatin);
		setTextViewValueOrHideIfNull(holder.textPrimaryChinese, listObject.primaryChinese);
		setTextViewValueOrHideIfNull(holder.textSecondaryChinese, listObject.secondaryChinese);
		return convertView;
	}

	@Override public void onClick(View view) {
		// Only a checkbox tagged with a row object in getView is handled.
		if (!(view instanceof CheckBox)) return; // limit assumptions on this method's use
		CheckBox checkbox = (CheckBox)view;
		Object tag = checkbox.getTag();
		if (!(tag instanceof TCListAdapter.TCListObject)) return; // limit assumptions on this method's use
		// The checkbox has already toggled when the click arrives, so isChecked gives the new
		// state.
		boolean checked = checkbox.isChecked();
		if (checkListener != null) {
			TCListAdapter.TCListObject listObject = (TCListAdapter.TCListObject)tag;
			checkListener.onItemChecked(listObject.backingObject != null ? listObject.backingObject : tag, checked);
		}
	}
}
