/*
 * Lets the user pick how many cards to add to a content group and where to draw them from, then
 * suggests words, lets the user confirm them in a picker, and imports the checked ones. onStart
 * sets up the slider and the three radio options from the intent extras and the user's saved
 * choices. onClick records the chosen option in method and starts a background task with this
 * activity as its listener. taskInBackground fills suggestedContents, and finishOnMain hands them
 * to the picker. onActivityResult imports the confirmed IDs into group and returns the outcome.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCBundle;
import com.quanetia.trainchinese.library.android.TCView;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCTempStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auto add activity.
 */
public class TCAutoAddActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
		TCPlatformDialogs.OnTaskListener<Boolean>, RadioGroup.OnCheckedChangeListener, TCPlatformContext {

	/**
	 * Int extra used in onStart as both the slider maximum and its starting value; getInt yields 0
	 * when it is absent.
	 */
	public static final String EXTRA_MAX_CARDS = "max-cards";
	/**
	 * Extra holding the target group, decoded by TCBundle into the group field; picked cards are
	 * imported into that group.
	 */
	public static final String EXTRA_GROUP = "group";

	/**
	 * Result extra carrying the upgrade flag reported by the import listener.
	 */
	public static final String RESULT_EXTRA_UPGRADE = "upgrade";
	/**
	 * Result extra carrying the number of cards the import actually added.
	 */
	public static final String RESULT_EXTRA_NUM_CARDS_ADDED = "num-cards-added";

	
	private SeekBar slider;
	private TextView label;
	private RadioGroup radioGroup;
	/**
	 * Radio button ID captured in onClick, then compared with the R.id values in taskInBackground
	 * and finishOnMain.
	 */
	int method;
	private Button confirm;

	private TCContentGroup group;
	/**
	 * Written by taskInBackground and read by finishOnMain; it stays null until the first run.
	 */
	ArrayList<TCAbstractContent> suggestedContents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.auto_add_activity);
		slider = (SeekBar) findViewById(R.id.auto_fill_amount);
		label = (TextView) findViewById(R.id.auto_fill_text);
		radioGroup = (RadioGroup) findViewById(R.id.auto_fill_radio_group);
		confirm = (Button) findViewById(R.id.auto_fill_confirm);
		group = null;

		radioGroup.setOnCheckedChangeListener(this);
		confirm.setOnClickListener(this);
		// Confirm starts disabled; onCheckedChanged enables it once a radio is checked, including
		// the default choice made in onStart.
		confirm.setEnabled(false);

	}

	@Override
	public void onStart() {

		super.onStart();

		Bundle extras = getIntent().getExtras();

		int maxCards = extras.getInt(EXTRA_MAX_CARDS);
		group = TCBundle.getContentGroup(extras, EXTRA_GROUP);

		slider.setMax(maxCards);
		slider.setOnSeekBarChangeListener(this);
		// Setting the progress after the listener is attached lets onProgressChanged fill in the
		// label for the initial count.
		slider.setProgress(maxCards);

		TCUser user = TCUser.getShared(this);
		int level = user.getChineseLevel();
		String levelName = TCL10NUtils.nameForChineseLevel(this, level);

		RadioButton r1 = (RadioButton) findViewById(R.id.auto_fill_difficulty);
		RadioButton r2 = (RadioButton) findViewById(R.id.auto_fill_similarity);
		RadioButton r3 = (RadioButton) findViewById(R.id.auto_fill_bookmarked);

		// A level of 0 uses the "unknown" wording instead of a level name.
		if (level == 0) {
			r1.setText(getString(R.string.auto_fill_difficulty_unknown));
		}
		else {
			r1.setText(getString(R.string.auto_fill_difficulty, levelName));
		}

		// Restores the option last used; finishOnMain stores the codes 0, 1 and 2 that this switch
		// reads.
		int lastAutofill = user.getLastAutofill();
		
		// 1 = similarity, 2 = bookmarked, anything else = difficulty
		switch (lastAutofill) {
			case 1:
				r2.setChecked(true);
				break;
	
			case 2:
				r3.setChecked(true);
				break;
	
			default:
				r1.setChecked(true);
				break;
	
		}

		// The similarity option needs words already in the group, so with none it is faded out and
		// the selection falls back to difficulty.
		if (TCCardStore.getShared(this).getUniqueContentIDsInGroupAndItsDescendants(this, group).length == 0) {
			if (r2.isChecked()) {
				r1.setChecked(true);
			}
			TCView.fadeDisable(r2);
		}

		String bookmarked = TCUser.getShared(this).getBookmarkedLists();

		// With nothing bookmarked the option is hidden; otherwise its label shows the count of
		// space-separated entries, e.g. "a b c" gives 3.
		if ((bookmarked == null) || (bookmarked.length() == 0)) {
			if (r3.isChecked()) {
				r1.setChecked(true);
			}
			r3.setVisibility(View.GONE);
		}
		else {
			r3.setText(getString(R.string.auto_fill_bookmarked, bookmarked.split(" ").length));
		}

	}

	// seek bar

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Example: progress 12 makes the label show the localized text for 12 cards.
		String cards = TCL10NUtils.cardsString(this, progress, false);
		label.setText(getString(R.string.auto_fill_label, cards));

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View view) {

		if (!(view instanceof Button)) {
			return;
		}

		((Button) view).setEnabled(false);

		// Asking for zero cards closes the screen without running any search.
		if (slider.getProgress() == 0) {
			finish();
		}

		else {
			method = radioGroup.getCheckedRadioButtonId();
			TCPlatformDialogs.progressWithBackgroundTask(this, getString(R.string.common_wait), this).show();
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// RadioGroup reports -1 when nothing is checked.
		confirm.setEnabled(checkedId != -1);
	}

	@Override
	public Boolean taskInBackground(TCPlatformContext context) {

		TCDictionaryStore dictionaryStore = TCDictionaryStore.getShared(this);

		TCCardStore cardStore = TCCardStore.getShared(this);

		TCUser user = TCUser.getShared(this);

		TCContentGroup group;
		ArrayList<TCContentGroup> groupsConsulted = new ArrayList<TCContentGroup>();
		List<TCAbstractContent> contents;

		// Words already in the target group; a null result is treated as empty.
		List<TCAbstractContent> contentsInGroup = cardStore.getContentsOfGroup(this, this.group);

		if (contentsInGroup == null) {
			contentsInGroup = new ArrayList<TCAbstractContent>();
		}

		int[] knownWords = TCAbstractContent.wordIDsInList(contentsInGroup);
		// Sorted so the Arrays.binarySearch calls below can test membership.
		Arrays.sort(knownWords);

		suggestedContents = new ArrayList<TCAbstractContent>();

		// Each branch fills groupsConsulted with the groups to draw from; any failure returns
		// false with no suggestions.
		if (method == R.id.auto_fill_difficulty) {
		
			// The group for the user's level is used only when its behaviour is 0, through its
			// descendants as returned for depth argument 1.
			group = dictionaryStore.getGroupForStudentLevel(user.getChineseLevel());

			if (group == null) {
				return false;
			}
	
			else if (group.behaviour == 0) {
				groupsConsulted.addAll(dictionaryStore.getDescendantsOfGroup(group, 1));
			}
	
			else {
				// other behaviours are not handled
				return false;
			}
		}

		else if (method == R.id.auto_fill_similarity) {

			if (contentsInGroup.size() == 0) {
				return false;
			}

			// Broad catalog groups; a group containing the existing words is added only if it is
			// already listed or does not descend from any of these.
			TCContentGroup[] largeGroups = new TCContentGroup[] { dictionaryStore.getGroupForCharacters(),
					dictionaryStore.getGroupForStudentLevels(), dictionaryStore.getGroupForFrequency(),
					dictionaryStore.getGroupForHSKLevels() };

			for (TCContentGroup localGroup : dictionaryStore.getGroupsContainingContents(this, contentsInGroup, false)) {

				if (groupsConsulted.contains(localGroup) || (! dictionaryStore.isGroupDescendedFrom(localGroup, largeGroups))) {
					groupsConsulted.add(localGroup);
				}

			}

		}

		else if (method == R.id.auto_fill_bookmarked) {

			String bookmarked = TCUser.getShared(this).getBookmarkedLists();

			if ((bookmarked == null) || (bookmarked.length() == 0)) {
				return false;
			}

			// Each entry is decoded to a group ID. Unknown IDs are skipped, behaviour-0 groups are
			// replaced by their descendants, and any other group is used as it is.
			String[] products = bookmarked.split(" ");

			if (products.length == 0) {
				return false;
			}
			else {

				for (String product : products) {

					int groupID = TCStringUtils.intFromEncodedString(product);
					group = dictionaryStore.getGroupWithID(groupID);

					if (group == null) {
						continue;
					}

					else if (group.behaviour == 0) {
						groupsConsulted.addAll(dictionaryStore.getDescendantsOfGroup(group, 1));
					}

					else {
						groupsConsulted.add(group);
					}

				}

			}

		}

		else {
			return false;
		}

		int presumedNumGroups = groupsConsulted.size();

		if (presumedNumGroups == 0) {
			return false;
		}

		int cardsDesired = slider.getProgress();
		int cardsAdded = 0;
		int totalGroupsSearched = 0;
		TCContentGroup[] groups;

		Map<TCContentGroup, List<TCAbstractContent>> contentHashtable = new HashMap<TCContentGroup, List<TCAbstractContent>>();

		int maxAttempts;
		int numGroups;

		// The bookmarked path walks the groups in order rather than at random. It takes each word
		// that is not already suggested, not in the target group and not anywhere in the card
		// store. Example: with 5 wanted, a first group with 3 new words and a second with 4, it
		// takes 3 and then 2. It returns true even if fewer are found.
		if (method == R.id.auto_fill_bookmarked) {

			flatten: for (TCContentGroup flattened: groupsConsulted) {

				contents = dictionaryStore.getContentsOfGroup(this, flattened);

				if ((contents == null) || (contents.size() == 0)) {
					continue;
				}

				else {

					for (TCAbstractContent content: contents) {
						
						int wordID = content.getWordID();
			
						boolean inContentsList = false;
			
						for (TCAbstractContent existingContent: suggestedContents) {
							
							if (existingContent.getWordID() == wordID) {
								inContentsList = true;
								break;
							}
			
						}
			
						boolean alreadyInGroup = false;
			
						// A non-negative index from binarySearch means the word is in the sorted
						// knownWords.
						if ((! inContentsList) && (Arrays.binarySearch(knownWords, wordID) > -1)) {
							alreadyInGroup = true;
						}
			
						boolean alreadyInCardStore = false;
			
						if ((! inContentsList) && (! alreadyInGroup) && (cardStore.getContentWithID(wordID) != null)) {
							alreadyInCardStore = true;
						}
			
						if ((! inContentsList) && (! alreadyInGroup) && (! alreadyInCardStore)) {
							
							suggestedContents.add(content);
							cardsAdded++;
			
							if (cardsAdded >= cardsDesired) {
								// The labelled break leaves both loops once enough words are
								// collected.
								break flatten;
							}
			
						}
			
					}

				}

			}

			return true;

		}

		// The other paths draw a random group and then a random word in it; the cap ends the loop
		// when the groups run short of new words. Example: 10 cards allows at most 1000 draws.
		maxAttempts = cardsDesired * 100; // upper bound on random draws

		while ((cardsAdded < cardsDesired) && (totalGroupsSearched < maxAttempts)) {

			totalGroupsSearched++;

			groups = groupsConsulted.toArray(new TCContentGroup[]{});

			numGroups = groups.length;

			// Math.random() is in [0, 1), so the index stays within 0..numGroups-1.
			group = groups[(int) (Math.random() * numGroups)];

			// Contents are kept per group so repeated draws from the same group reuse the loaded
			// list.
			contents = contentHashtable.get(group);

			if (contents == null) {
				contents = dictionaryStore.getContentsOfGroup(this, group);
				contentHashtable.put(group, contents);
			}

			// From here numGroups holds the size of the chosen group's content list, not the
			// number of groups.
			numGroups = contents == null ? 0 : contents.size();

			if (numGroups > 0) {

				TCAbstractContent content = contents.get((int)(Math.random() * numGroups));

				int wordID = content.getWordID();

				boolean inContentsList = false, alreadyInGroup = false;

				for (TCAbstractContent existingContent : suggestedContents) {

					if (existingContent.getWordID() == wordID) {
						inContentsList = true;
						break;
					}

				}

				if ((!inContentsList) && (Arrays.binarySearch(knownWords, wordID) > -1)) {
					alreadyInGroup = true;
				}

				// Unlike the bookmarked path, this one does not check the card store, only
				// duplicates and the target group.
				if ((!inContentsList) && (!alreadyInGroup)) {

					suggestedContents.add(content);
					cardsAdded++;

				}

			}

		}

		return true;

	}

	@Override
	public void finishOnMain(TCPlatformContext context, Boolean result) {

		// The empty-list check comes first, so when nothing was suggested the "none found" alert
		// is shown even if result is false.
		if ((suggestedContents == null) || (suggestedContents.size() == 0)) {
			TCPlatformDialogs.alert(this, R.string.auto_fill_none_found, new TCPlatformDialogs.OnDismissListener() {
				@Override
				public void onDismiss() {
					finish();
				}
			}).show();
		}

		else if (! result) {
			TCPlatformDialogs.alert(this, R.string.auto_fill_error, new TCPlatformDialogs.OnDismissListener() {
				@Override
				public void onDismiss() {
					finish();
				}
			}).show();
		}

		else {

			// Saves the option as the code that onStart's switch reads on the next visit.
			if(method == R.id.auto_fill_similarity) {
				TCUser.getShared(this).setLastAutofill(1, true);
			}
			
			else if(method == R.id.auto_fill_bookmarked) {
				TCUser.getShared(this).setLastAutofill(2, true);
			}
			
			else {
				TCUser.getShared(this).setLastAutofill(0, true);
			}

			// The suggestions become the temporary store's root group, which the picker shows with
			// every suggested ID checked.
			TCTempStore utility = TCTempStore.getShared(context);
			utility.assignContents(suggestedContents);
			TCContentGroup group = utility.getRoot();

			startActivityForResult(
					new Intent(this, TCBrowserActivity.Picker.class)
							.putExtra("picker-tip", getString(R.string.auto_add_picker_tip))
							.putExtra("group", TCBundle.contentGroupAsExtra(group))
							.putExtra("root-group", TCBundle
									.contentGroupAsExtra(group))
							.putExtra("picker-checkable-contents", true)
							.putExtra("picker-checked-content-ids", TCAbstractContent
									.wordIDsInList(suggestedContents))
							.putExtra("picker-action-title",
									context.getString(R.string.auto_fill_confirm)), IntentRequests.REQUEST_FOR_CONFIRM_AUTO_FILL);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_OK with extras imports and breaks. RESULT_OK with null data falls through to the
		// default and finishes. RESULT_OK with null extras breaks without finishing.
		switch (resultCode) {

			case RESULT_OK:

				if (data != null) {

					Bundle extras = data.getExtras();

					if (extras == null) {
						break;
					}

					else {

						int[] ids = extras.getIntArray("picker-checked-content-ids");
						// The checked IDs are sorted before they are passed to the import.
						Arrays.sort(ids);

						// The import runs into the target group: success sets the result extras
						// and closes, and an abort re-enables confirm so the user can try again.
						TCContentBridge.importIntoCardStore(this, ids, group, TCDictionaryStore.getShared(this),
								new TCContentBridge.AddedCardsListener() {

									@Override
									public void onAddedCards(List<TCAbstractContent> added, TCCardStore cardStore,
											TCUser data, boolean isNew, boolean upgradeFromNew, boolean forReal,
											boolean upgrade) {

										setResult(RESULT_OK,
												new Intent().putExtra(RESULT_EXTRA_UPGRADE, upgrade).putExtra(
														RESULT_EXTRA_NUM_CARDS_ADDED, added.size()));
										finish();

									}

									@Override
									public void onAborted(int error) {
										confirm.setEnabled(true);
									}

								});

					}

					break;

				}

			default:
				finish();

		}

	}

	@Override
	public String getLanguageCode() {
		// The language code comes from the localized string resources.
		return getString(R.string.language_code);
	}

	@Override
	public Context getAndroidContext() {
		return this;
	}

}
