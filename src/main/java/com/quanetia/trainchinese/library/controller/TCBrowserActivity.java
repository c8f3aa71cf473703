/*
 * Lets the user browse a tree of content groups (folders and lists) held in stores, search the
 * dictionary from the same list, and pick groups or words when run as the nested Picker. onCreate
 * reads the starting group and root group from the intent. onStart sets up the picker once and may
 * start a search. The searchable layout then calls onSearch. An empty query lists the current
 * group through addStructureResults; any other query is handed to addDictionaryResults, whose
 * delayed TCSearchTask reports back to onSearchTaskFinished. The current group, the checked items
 * and the checking flags are shared state, and each change to them calls reloadGroup so the layout
 * redraws. Navigation, context-menu actions and picker results returned to onActivityResult all
 * change that state.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.ClipboardManager;
import com.quanetia.trainchinese.library.android.TCBundle;
import com.quanetia.trainchinese.library.view.TCAbstractSectionedListAdapter.Section;
import com.quanetia.trainchinese.library.view.TCButtonView;
import com.quanetia.trainchinese.library.view.TCListAdapter;
import com.quanetia.trainchinese.library.view.TCListAdapter.TCListObject;
import com.quanetia.trainchinese.library.view.TCListView;
import com.quanetia.trainchinese.library.view.TCSearchableAbstractContentLayoutListener;
import com.quanetia.trainchinese.library.view.TCSearchableListLayout;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCFileBackedStore;
import com.quanetia.trainchinese.shared.model.TCSearchQuery;
import com.quanetia.trainchinese.shared.model.TCSharedStore;
import com.quanetia.trainchinese.shared.model.TCStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;
import com.quanetia.trainchinese.shared.utils.TCSearchTask;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

public abstract class TCBrowserActivity extends TCActivityWithBackground
    implements
    TCSearchableAbstractContentLayoutListener,
    View.OnClickListener,
    TCListAdapter.CheckListener,
    TCSearchTask.Listener,
    TCPlatformContext
{
  /**
   * Obtained in onCreate and used only to log a "searched" event carrying the result count after
   * each finished search.
   */
  private FirebaseAnalytics firebaseAnalytics;

  /**
   * onSectionHeaderSelected and onCreateContextMenu switch on a section's integer data.
   * SPECIAL_HEADER_UP_FOLDER means go to the parent group, and any other value is used as a list
   * position to scroll to.
   */
  protected static final int SPECIAL_HEADER_SUGGESTIONS = -11;
  /**
   * Tag carried by emptySearchItem; the other placeholder rows use 0.
   */
  protected static final int SPECIAL_ITEM_EMPTY_SEARCH = -8;
  protected static final int SPECIAL_HEADER_UP_FOLDER = -2;
  /**
   * Tag set on each TCSearchQuery built from a spelling suggestion. onSectionItemSelected compares
   * against it to set fromSuggestion.
   */
  protected static final int SPECIAL_QUERY_TAG_SUGGESTION = 10;

  /**
   * EXTRA_GROUP is the group to show first. EXTRA_ROOT_GROUP is the group above which upFolder,
   * onBackPressed and the up-folder header will not climb.
   */
  public static final String EXTRA_GROUP = "group";
  public static final String EXTRA_ROOT_GROUP = "root-group";

  /**
   * When true, onStart calls startSearch with the intent's EXTRA_TEXT. The extra is removed once
   * read, so returning to the activity does not run the same search again.
   */
  public static final String EXTRA_START_SEARCH = "start-search";
  public static final String EXTRA_FORCE_SEARCH_FIELD_VISIBLE = "search-field-visible";

  /**
   * Read only by Picker in onStart. If it is present, it replaces the activity title.
   */
  public static final String EXTRA_PICKER_TITLE = "picket-title";

  /**
   * Picker configuration keys, read once in onStart. A missing int array comes back as null, and
   * the code treats null differently from an empty array.
   */
  public static final String EXTRA_PICKER_TIP = "picker-tip";
  public static final String EXTRA_PICKER_DISABLED = "picker-disabled";
  public static final String EXTRA_PICKER_CHECKABLE_CONTENTS = "picker-checkable-contents";
  public static final String EXTRA_SELECTABLE_CONTENTS = "pickers-selectable-contents";
  public static final String EXTRA_PICKER_CHECKED_CONTENT_IDS = "picker-checked-content-ids";
  public static final String EXTRA_PICKER_CHECKABLE_GROUP_BEHAVIOURS = "picker-checkable-group-behaviours";
  public static final String EXTRA_PICKER_PICKABLE_GROUP_BEHAVIOURS = "picker-pickable-group-behaviours";
  public static final String EXTRA_PICKER_CHECKED_GROUPS = "picker-checked-groups";
  public static final String EXTRA_PICKER_ACTION_TITLE = "picker-action-title";

  /**
   * EXTRA_PICKER_GROUP and EXTRA_PICKER_CONTENT_IDS are put on the picker request and never read
   * by the picker. The picker returns its own incoming intent as the result, so these extras come
   * back to onActivityResult unchanged.
   */
  public static final String EXTRA_PICKER_GROUP = "picker-group";
  public static final String EXTRA_PICKER_CONTENT_IDS = "picker-content-ids";

  /**
   * Navigation ceiling. When it is null, upFolder can step from the store root to a null group,
   * which lists nothing.
   */
  private TCContentGroup rootGroup = null;
  /**
   * Group shown when the search box is empty. addStructureResults returns without adding rows when
   * it is null.
   */
  private TCContentGroup group = null;

  /**
   * Newest scheduled search. onSearchTaskFinished discards any task that is not this one, so an
   * overtaken search cannot overwrite newer results.
   */
  private TCSearchTask searchTask = null;
  /**
   * Set when a "did you mean" row is tapped and cleared by the next finished search. While set,
   * that search is not given the pinyin-first order.
   */
  private boolean fromSuggestion = false;

  protected boolean forceSearchable = false;
  /**
   * Holds both TCContentGroup and TCAbstractContent objects. The typed getters filter by class,
   * and contains and remove rely on those classes' equals and hashCode.
   */
  private HashSet<Object> checkedItems = new HashSet<Object>();
  /**
   * Whether content rows show a checkbox; getItemCheckable returns it for every content row.
   */
  boolean checkableContents = false;
  /**
   * Behaviours whose groups show a checkbox. onStart can set it to null when the picker extra is
   * absent, and getItemCheckable then treats no group as checkable.
   */
  int[] checkableGroupBehaviours = {};
  /**
   * Behaviours a picker may enter or pick besides folders. onStart sorts it because both checks
   * use Arrays.binarySearch, which needs sorted input.
   */
  int[] pickableGroupBehaviours = {};
  String pickerTip = null;
  /**
   * Makes the picker setup in onStart run only on the first start, because onStart runs again
   * every time the activity returns to the foreground.
   */
  boolean firstStart = true;
  /**
   * Lets a picker open content details when a word row is tapped; otherwise pickers ignore content
   * taps.
   */
  boolean contentSelectablePicker = false;
  /**
   * Groups a picker refuses to enter. The move flow puts the moving folder here so it cannot be
   * chosen as its own destination.
   */
  private ArrayList<TCContentGroup> disabledGroups;

  /**
   * Searchable list that shows every listing. It stays null until setGroupLayout is called or the
   * picker creates it in onStart, and reloadGroup, upFolder and the context-menu handlers do
   * nothing while it is null.
   */
  private TCSearchableListLayout groupLayout = null;
  protected TCContentGroup getGroup()
  {
    return group;
  }

  /**
   * Returns only the checked groups, in HashSet iteration order, which is not the order they were
   * checked.
   */
  protected ArrayList<TCContentGroup> getCheckedGroupItems()
  {
    ArrayList<TCContentGroup> result = new ArrayList<TCContentGroup>();

    for(Object item : checkedItems) {
      if(item instanceof TCContentGroup) {
        result.add((TCContentGroup)item);
      }
    }

    return result;
  }

  /**
   * Returns the checked words and cards; checked groups are left out.
   */
  protected ArrayList<TCAbstractContent> getCheckedContentItems()
  {
    ArrayList<TCAbstractContent> result = new ArrayList<TCAbstractContent>();

    for(Object item : checkedItems) {
      if(item instanceof TCAbstractContent) {
        result.add((TCAbstractContent)item);
      }
    }

    return result;
  }

  /**
   * Turns off group checking by setting an empty array (not null) and redraws without scrolling.
   */
  protected void clearCheckableGroupBehaviours()
  {
    checkableGroupBehaviours = new int[]{};
    reloadGroup(false);
  }

  /**
   * Calling again with the same behaviours switches group checking off; any other set replaces
   * them. Arrays.equals compares order, so {1,2} after {2,1} replaces the set instead of clearing
   * it. With clear true the checked items are dropped first.
   */
  protected void toggleCheckableGroupBehaviours(boolean clear, int... behaviours)
  {
    if(clear) checkedItems.clear();

    if(Arrays.equals(behaviours, checkableGroupBehaviours)) {
      clearCheckableGroupBehaviours();
    }
    else {
      setCheckableGroupBehaviours(behaviours);
    }
  }

  protected boolean getCheckableContents() { return checkableContents; }

  protected int[] getCheckableGroupBehaviours()
  {
    return checkableGroupBehaviours;
  }

  /**
   * Varargs: calling with no arguments stores an empty array, which disables group checking just
   * as clearCheckableGroupBehaviours does.
   */
  protected void setCheckableGroupBehaviours(int... behaviours)
  {
    checkableGroupBehaviours = behaviours;
    reloadGroup(false);
  }

  /**
   * Flips content checking and redraws in place. Passing clear drops earlier checks so hidden
   * checkboxes keep no stale state.
   */
  protected void toggleCheckableContents(boolean clear)
  {
    if(clear) checkedItems.clear();
    checkableContents = !checkableContents;
    reloadGroup(false);
  }

  protected void setCheckableContents(boolean enable)
  {
    checkableContents = enable;
    reloadGroup(false);
  }

  /**
   * Pass false when another call will reload anyway, to avoid resetting the layout twice.
   */
  protected void clearCheckedItems(boolean reload)
  {
    checkedItems.clear();
    if(reload) reloadGroup(false);
  }

  /**
   * Replaces the whole checked set; a null list just empties it. Always reloads.
   */
  protected void setCheckedItems(List<? extends Object> items)
  {
    checkedItems.clear();
    if(items != null) checkedItems.addAll(items);
    reloadGroup(false);
  }

  protected void setGroupLayout(TCSearchableListLayout searchableLayout)
  {
    groupLayout = searchableLayout;
  }

  public TCSearchableListLayout getGroupLayout() { return groupLayout; }

  /**
   * Always returns true. Without reload the new group appears only at the next reset of the
   * layout.
   */
  protected boolean setGroup(TCContentGroup group, boolean reload)
  {
    this.group = group;

    if(reload) reloadGroup(true);

    return true;
  }

  protected void setRootGroup(TCContentGroup rootGroup) { this.rootGroup = rootGroup; }

  protected TCContentGroup getRootGroup() { return rootGroup; }

  /**
   * Placeholder rows built once in onCreate and reused on every reload.
   */
  private TCListObject emptyFolderItem;
  private TCListObject emptyListItem;
  private TCListObject emptySearchItem;
  private TCListObject searchingItem;

  /**
   * Builds the placeholder rows and reads the starting groups. Everything that needs views waits
   * for onStart, because Picker calls setContentView only after this method returns.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // The empty-folder and empty-list rows have identical content but are separate objects, used
    // for folders and for lists respectively.
    emptyFolderItem = new TCListObject(
        this,
        R.drawable.badge_empty,
        getString(R.string.empty),
        getString(R.string.nothing_here),
        null,
        null,
        0);

    emptyListItem = new TCListObject(
        this,
        R.drawable.badge_empty,
        getString(R.string.empty),
        getString(R.string.nothing_here),
        null,
        null,
        0);

    // Row shown when a search finds nothing and there are no spelling suggestions; its tag is
    // SPECIAL_ITEM_EMPTY_SEARCH.
    emptySearchItem = new TCListObject(
        this,
        R.drawable.badge_empty,
        getString(R.string.no_results),
        getString(R.string.broaden_search),
        null,
        null,
        SPECIAL_ITEM_EMPTY_SEARCH);

    // Row shown while a search task is pending; addDictionaryResults adds it before scheduling the
    // task.
    searchingItem = new TCListObject(
        this,
        R.drawable.badge_search,
        getString(R.string.searching),
        null,
        null,
        null,
        0);

    // Only the starting groups are read here. The picker extras are read in onStart.
    Intent intent = getIntent();
    Bundle extras = intent == null ? null : intent.getExtras();

    if(extras != null) {
      rootGroup = TCBundle.getContentGroup(extras, EXTRA_ROOT_GROUP);
      group = TCBundle.getContentGroup(extras, EXTRA_GROUP);
    }
  }

  /**
   * Subclasses decide what accepting a search result means, and how startSearch shows a query
   * passed in by intent.
   */
  @Override
  public abstract void onSearchResultsAccepted(TCSearchableListLayout layout, String query, Object result);
  protected abstract void startSearch(String query);

  /**
   * Runs on every start. Only the picker block is guarded by firstStart; the search trigger is
   * checked each time.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    Intent intent = getIntent();
    Bundle extras = intent == null ? null : intent.getExtras();
    String action = intent == null ? null : intent.getAction();
    String type = intent == null ? null : intent.getType();

    if(extras != null) {
      // A plain-text share intent also starts a search. Its action and type stay on the intent, so
      // unlike EXTRA_START_SEARCH they still qualify on later starts.
      boolean shouldStartSearch = extras.getBoolean(TCBrowserActivity.EXTRA_START_SEARCH) || ((Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)));
      intent.removeExtra(TCBrowserActivity.EXTRA_START_SEARCH);
      // The base activity instance is never a Picker, so this setup runs only in the picker
      // subclass, and only once per instance.
      if(this instanceof Picker && firstStart) {
        firstStart = false;

        pickerTip = extras.getString(TCBrowserActivity.EXTRA_PICKER_TIP);

        if(extras.containsKey(EXTRA_PICKER_TITLE)) {
          this.setTitle(extras.getString(EXTRA_PICKER_TITLE));
        }

        if(pickerTip != null) {
          ((TextView)this.findViewById(R.id.picker_tip)).setText(pickerTip);
        }
        else {
          ((TextView)this.findViewById(R.id.picker_tip)).setVisibility(View.GONE);
        }

        // The picker's groupLayout is not created until further down, so the reloadGroup inside
        // setCheckedItems returns early here. The checked groups are only stored at this point.
        checkableGroupBehaviours = extras.getIntArray(EXTRA_PICKER_CHECKABLE_GROUP_BEHAVIOURS);

        if(checkableGroupBehaviours != null) {
          ArrayList<TCContentGroup> checkedGroups = TCBundle.getContentGroups(extras, EXTRA_PICKER_CHECKED_GROUPS);
          setCheckedItems(checkedGroups);
        }

        // Both booleans default to false when the extras are missing.
        checkableContents = extras.getBoolean(EXTRA_PICKER_CHECKABLE_CONTENTS);
        contentSelectablePicker = extras.getBoolean(EXTRA_SELECTABLE_CONTENTS);

        pickableGroupBehaviours = extras.getIntArray(EXTRA_PICKER_PICKABLE_GROUP_BEHAVIOURS);
        if(pickableGroupBehaviours != null) {
          Arrays.sort(pickableGroupBehaviours);
        }

        // Pre-checked word IDs are resolved to content objects through the store of the starting
        // group, so getItemChecked can match them by word ID.
        if(checkableContents) {
          int[] wordIds = extras.getIntArray(EXTRA_PICKER_CHECKED_CONTENT_IDS);
          if(wordIds != null) {
            TCStore s = TCContentBridge.storeForGroup(group, this);
            checkedItems.addAll(s.getContentsWithIDs(wordIds));
          }
        }

        // Null when the extra is absent; onSectionItemSelected checks for null before using it.
        disabledGroups = TCBundle.getContentGroups(extras, EXTRA_PICKER_DISABLED);

        // Stretches the window to the full screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Picker-only setup: the layout is created here with this activity as its search listener,
        // so its searches reach onSearch, and it is placed in the picker's top container.
        forceSearchable = extras.getBoolean(EXTRA_FORCE_SEARCH_FIELD_VISIBLE);
        groupLayout = new TCSearchableListLayout(TCBrowserActivity.this, getLayoutInflater(), forceSearchable, false, 0);
        groupLayout.setSearchListener(TCBrowserActivity.this);
        ((LinearLayout)this.findViewById(R.id.picker_activity_top)).addView(groupLayout);

        ((Button)this.findViewById(R.id.picker_activity_button_cancel)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
            // Cancelling returns no data; onActivityResult ignores any result that is not
            // RESULT_OK.
            TCBrowserActivity.this.setResult(Activity.RESULT_CANCELED);
            TCBrowserActivity.this.finish();
          }
        });

        Button actionButton = (Button)this.findViewById(R.id.picker_activity_button_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
            // The current group is rejected when its behaviour is not in the pickable set, or when
            // group checking is on and nothing is checked. For example, with pickable {1} and the
            // current group a folder (behaviour 0), binarySearch returns a negative index and the
            // pick is refused. The tip is shown if one was given; otherwise the tap does nothing.
            boolean disabledGroup = pickableGroupBehaviours != null && Arrays.binarySearch(pickableGroupBehaviours, group.behaviour) < 0;
            boolean emptySelection = checkableGroupBehaviours != null && getCheckedGroupItems().size() == 0;

            if(disabledGroup || emptySelection) {
              if(pickerTip != null) {
                TCPlatformDialogs.alert(TCBrowserActivity.this, TCBrowserActivity.this.getString(R.string.picker_activity_label), TCBrowserActivity.this.pickerTip).show();
              }
            }
            else {
              // Reuses the incoming intent so the caller's pass-through extras return together
              // with the chosen group, the checked groups and the checked word IDs.
              TCBrowserActivity.this.setResult(Activity.RESULT_OK, getIntent()
                  .putExtra(EXTRA_GROUP, TCBundle.contentGroupAsExtra(TCBrowserActivity.this.getGroup()))
                  .putExtra(EXTRA_PICKER_CHECKED_GROUPS, TCBundle.contentGroupsAsExtra(TCBrowserActivity.this.getCheckedGroupItems()))
                  .putExtra(EXTRA_PICKER_CHECKED_CONTENT_IDS, TCAbstractContent.wordIDsInList(TCBrowserActivity.this.getCheckedContentItems())));
              TCBrowserActivity.this.finish();
            }
          }
        });

        // Without an action title the button is hidden, and cancel is the only way out.
        if(extras.containsKey(EXTRA_PICKER_ACTION_TITLE)) {
          actionButton.setText(extras.getString(EXTRA_PICKER_ACTION_TITLE));
        }
        else {
          actionButton.setVisibility(View.GONE);
        }

        // Resets the new layout so it shows its first listing.
        groupLayout.reset();
      }

      // The text may be null; the Picker override only fills the search box when it is non-null.
      if(shouldStartSearch) {
        startSearch(intent.getStringExtra(Intent.EXTRA_TEXT));
      }
    }
  }

  @Override
  protected void onStop()
  {
    // Clearing the reference makes both searchRunner and onSearchTaskFinished ignore the pending
    // task. The task itself is not cancelled.
    searchTask = null;

    super.onStop();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);

    // Storing the new intent lets the next onStart read its extras instead of the original ones.
    setIntent(intent);
  }

  /**
   * Called by the layout for every query change. Results and footer are cleared first, and only
   * groupLayout is filled. A query of only spaces counts as empty and shows the group's structure.
   */
  @Override
  public void onSearch(TCSearchableListLayout layout, String query)
  {
    // Records the last query as a custom key for crash reports.
    FirebaseCrashlytics.getInstance().setCustomKey("last_search", query);

    layout.focusOnSearchBox(false);

    TCListView resultsList = layout.getResultsList();
    resultsList.clearContent(true);

    TCButtonView footerButtons = layout.getFooterView();
    footerButtons.clearAll();

    if(layout == groupLayout) {
      TCUser u = TCUser.getShared(this);
      int chineseForm = u.getChineseForm();
      boolean useToneColours = u.getShowToneColours();
      int romanisationType = u.getRomanisationType();

      if(query.trim().length() == 0) {
        boolean verified = u.getVerified();
        // A premium group is locked unless the user is verified with kind 1 and not expired. A
        // verified user of kind 2 is locked; a kind-1 user whose subscription has not expired is
        // not.
        boolean premiumLocked = group != null && group.premium && (group != null && (
            !verified
                ||
                !(verified && u.getVerifiedKind() == 1)
                ||
                u.getVerifiedExpired()
                )
        );
        // Only verified kind-1 users can be counted as expired.
        boolean expired = (verified && u.getVerifiedKind() == 1) && u.getVerifiedExpired();
        addStructureResults(resultsList, footerButtons, group, chineseForm, useToneColours, romanisationType, u.getVerified(), premiumLocked, expired);

        // The structure listing is built synchronously, so the list reloads and scrolls to the top
        // at once. The search path does this later, in onSearchTaskFinished.
        resultsList.reloadData();
        resultsList.setSelection(0);
      }
      else {
        addDictionaryResults(resultsList, query, chineseForm, useToneColours, romanisationType);
      }
    }
  }

  /**
   * Resets the layout so the current group or query is listed again. The scroll is posted so it
   * runs after the list has taken its new rows.
   */
  protected void reloadGroup(boolean scrollToTop)
  {
    if(groupLayout == null) return;

    groupLayout.reset();

    if(scrollToTop) {
      final ListView resultsList = groupLayout.getResultsList();
      resultsList.post(new Runnable()
      {
        @Override
        public void run()
        {
          resultsList.setSelection(0);
        }
      });
    }
  }

  /**
   * Folders (behaviour 0) list their child groups. Other groups list their contents: cards are
   * split into three status sections, and other stores show one plain list unless premiumLocked,
   * in which case no rows are added. Footer buttons are added on every path once g is non-null.
   */
  protected void addStructureResults(
      TCListView resultsList,
      TCButtonView footerButtons,
      TCContentGroup g,
      int chineseForm,
      boolean useToneColours,
      int romanisationType,
      boolean verified,
      boolean premiumLocked,
      boolean expired)
  {
    if(g == null) return;

    TCStore s = TCContentBridge.storeForGroup(g, this);
    // Below the root, the header shows the up-folder icon and carries SPECIAL_HEADER_UP_FOLDER, so
    // tapping it calls upFolder.
    boolean canGoUp = !g.equals(this.rootGroup);

    if(g.behaviour == 0) {
      List<TCContentGroup> children = s.getChildrenOfGroup(g, true);

      // For dictionary folders other than the root, the title adds the summed summary counts of
      // the descendants that getDescendantsOfGroup returns. For example, counts of 120 and 80 give
      // "Name (200)". A sum of zero adds nothing.
      int childrenWordCount = 0;
      boolean isRoot = g.equals(s.getRoot());
      if(!isRoot && s instanceof TCDictionaryStore) {
        List<TCContentGroup> descendants = s.getDescendantsOfGroup(g, 2, 1);
        for(TCContentGroup descendant : descendants) {
          childrenWordCount += descendant.getSummaryCount();
        }
      }

      // The root's title depends on the store kind, and pickers use a separate string for the card
      // root. Other groups use their own name.
      CharSequence title = isRoot ?
          s instanceof TCCardStore ?
              (
                  this instanceof Picker ?
                      this.getText(R.string.root_cards_none)
                      :
                      this.getText(R.string.root_cards)
              )
              :
              (
                  s instanceof TCSharedStore ?
                      this.getText(R.string.root_shared)
                      :
                      this.getText(R.string.root_dictionary)
              )
          :
          g.name;

      // In a picker at the card-store root, the first child with behaviour 2 is removed so it is
      // neither listed nor pickable. Only the first such child is removed.
      if(isRoot && s instanceof TCCardStore && this instanceof Picker) {
        for(int index = 0; index < children.size(); ++index) {
          if(children.get(index).behaviour == 2) {
            children.remove(index);
            break;
          }
        }
      }

      if(childrenWordCount > 0) title = title + " (" + childrenWordCount + ")";

      // The header carries null data at the root, so tapping it does nothing there.
      // emptyFolderItem stands in for an empty child list.
      resultsList.addContent(
          title,
          canGoUp ? R.drawable.badge_folder_up : 0,
          false,
          canGoUp ? SPECIAL_HEADER_UP_FOLDER : null,
          children,
          this,
          emptyFolderItem,
          chineseForm,
          useToneColours,
          romanisationType,
          null,
          false);
    }
    else {
      // Card lists get a header-only section, then their cards split into sections by status.
      if(s instanceof TCCardStore) {
        resultsList.addContent(
            g.name,
            canGoUp ? R.drawable.badge_folder_up : 0,
            true,
            SPECIAL_HEADER_UP_FOLDER,
            null,
            this,
            null,
            chineseForm,
            useToneColours,
            romanisationType,
            null,
            false);

        List<TCAbstractContent> words = s.getContentsOfGroup(this, g);

        if(words != null) {
          // Each section collects the cards matching either of the two status values passed to
          // cardsWithEitherStatus.
          List<TCCard> unlearned = TCCard.cardsWithEitherStatus(words, 0, 1);
          List<TCCard> sleeping = TCCard.cardsWithEitherStatus(words, 16, 6);
          List<TCCard> learned = TCCard.cardsWithEitherStatus(words, 18, 28);

          int unlearnedCount = unlearned.size();
          int sleepingCount = sleeping.size();
          int learnedCount = learned.size();

          // When all three sections would be empty, one "no cards" row is shown instead. Lists
          // with behaviour 2 get their own subtitle.
          if(unlearned == null || sleeping == null || learned == null || unlearnedCount + sleepingCount + learnedCount == 0) {
            TCListObject empty = new TCListObject(
                this,
                R.drawable.badge_empty,
                getString(R.string.no_cards),
                getString(g.behaviour == 2 ? R.string.no_cards_default_sub : R.string.no_cards_sub),
                null,
                null,
                0);

            resultsList.addContent(
                empty,
                chineseForm,
                useToneColours,
                romanisationType,
                false);
          }
          else {
            // Each section is still added when its count is zero, under a "no … cards" heading, so
            // all three headings always appear. The sleeping heading is parsed as HTML.
            resultsList.addContent(
                unlearnedCount > 0 ? getString(R.string.card_list_unlearned, unlearnedCount) : getString(R.string.card_list_no_unlearned),
                0,
                false,
                this,
                unlearned,
                chineseForm,
                useToneColours,
                romanisationType,
                null,
                false);

            resultsList.addContent(
                sleepingCount > 0 ? Html.fromHtml(getString(R.string.card_list_sleeping, sleepingCount)) : getString(R.string.card_list_no_sleeping),
                0,
                false,
                this,
                sleeping,
                chineseForm,
                useToneColours,
                romanisationType,
                null,
                false);

            resultsList.addContent(
                learnedCount > 0 ? getString(R.string.card_list_learned, learnedCount) : getString(R.string.card_list_no_learned),
                0,
                false,
                this,
                learned,
                chineseForm,
                useToneColours,
                romanisationType,
                null,
                false);
          }

          // When the group's summary count is higher than the cards held locally and the last sync
          // reported more syncs required, a faded row says some cards have not been downloaded
          // yet.
          if(g.getSummaryCount() > unlearnedCount + sleepingCount + learnedCount && TCUser.getShared(this).getLastSynchMoreSynchsRequired() > 0) {
            resultsList.addContent(
                new TCListObject(this, R.drawable.badge_faded_list, null, getString(R.string.undownloaded_cards), null, null, 0),
                0,
                false,
                0,
                false);
          }
        }
      }
      else {
        // When premiumLocked, only footer buttons follow; no header or rows are added.
        if(!premiumLocked) {
          List<TCAbstractContent> words = s.getContentsOfGroup(this, g);
          // The word list goes through the card store's replaceContentsWhereFound before it is
          // shown.
          TCCardStore.getShared(this).replaceContentsWhereFound(words);

          resultsList.addContent(
              g.name,
              canGoUp ? R.drawable.badge_folder_up : 0,
              true,
              SPECIAL_HEADER_UP_FOLDER,
              words,
              this,
              emptyListItem,
              chineseForm,
              useToneColours,
              romanisationType,
              null,
              false);
        }
      }
    }

    addFooterButtons(footerButtons, g, verified, premiumLocked);
  }

  /**
   * Debounces typing. Any pending runner is removed and any running task cancelled, then the new
   * task starts 200 ms later. Only the last query typed within that gap runs. The method is
   * synchronized because it swaps the shared searchTask.
   */
  protected synchronized void addDictionaryResults(TCListView resultsList, String query, int chineseForm, boolean useToneColours, int romanisationType)
  {
    resultsList.clearContent();

    resultsList.addContent(searchingItem, chineseForm, useToneColours, romanisationType, true);

    resultsList.removeCallbacks(searchRunner);
    if(searchTask != null && !searchTask.isCancelled()) {
      searchTask.cancel(true);
    }

    // Queries containing Chinese have their character variants corrected by the dictionary store
    // before the search.
    if(TCStringUtils.containsChinese(query)) {
      query = TCDictionaryStore.getShared(this).getCorrectedCharacterVariantsIn(this, query);
    }

    // The results list is handed to the task and read back from task.tag when the task finishes.
    searchTask = new TCSearchTask(query, this, true, this, resultsList);
    resultsList.postDelayed(searchRunner, 200);
  }

  /**
   * Starts whichever task searchTask holds when the delay ends, that is, the newest one. It skips
   * a task that is already running or that onStop has cleared.
   */
  private Runnable searchRunner = new Runnable()
  {
    @Override
    public void run()
    {
      if(searchTask != null && searchTask.getStatus() != AsyncTask.Status.RUNNING) {
        searchTask.execute();
      }
    }
  };

  /**
   * Nothing is needed at task start, because addDictionaryResults has already shown the searching
   * row.
   */
  @Override
  public void onSearchTaskWillStart(TCSearchTask task)
  {
    ;
  }

  /**
   * Results are keyed by match kind. With more than one kind, only kinds 1 (pinyin) and 4
   * (translation) are listed. Rows appear only for the task that is still current.
   */
  @Override
  public void onSearchTaskFinished(TCSearchTask task, HashMap<Integer, List<TCAbstractContent>> results, HashMap<Integer, List<String>> suggestions)
  {
    if(searchTask != task) return;

    // The suggestion flag is copied and cleared first, so it affects only this one result set.
    final boolean wasFromSuggestion = fromSuggestion;
    fromSuggestion = false;

    TCListView resultsList = (TCListView)task.tag;

    TCUser u = TCUser.getShared(this);
    int chineseForm = u.getChineseForm();
    boolean useToneColours = u.getShowToneColours();
    int romanisationType = u.getRomanisationType();

    resultsList.clearContent();

    int resultCount = 0;
    // With a single result kind the section is labelled by that kind; kinds 1, 2 and 3 (zhuyin)
    // use the pinyin label, and any other kind adds nothing.
    if(results.size() == 1) {
      Integer soleKind = results.keySet().iterator().next();
      List<TCAbstractContent> soleMatches = results.get(soleKind);
      resultCount = soleMatches.size();

      if(resultCount > 0) {
        switch(soleKind) {
          case 0: {
            resultsList.addContent(this.getText(R.string.results_chinese), 0, true, null, soleMatches, this, emptySearchItem, chineseForm, useToneColours, romanisationType, null, false);
            break;
          }
          case 1: {
            resultsList.addContent(this.getText(R.string.results_pinyin), 0, true, null, soleMatches, this, emptySearchItem, chineseForm, useToneColours, romanisationType, null, false);
            break;
          }
          case 2:
          case 3: {
            resultsList.addContent(this.getText(R.string.results_pinyin), 0, true, null, soleMatches, this, emptySearchItem, chineseForm, useToneColours, romanisationType, null, false);
            break;
          }
          default: {
            break;
          }
        }
      }
    }
    else {
      // Section order: pinyin goes first when it has matches, the search did not come from a
      // suggestion, and it either has fewer matches than translation or the interface language is
      // Russian. Otherwise translation goes first.
      List<TCAbstractContent> translationMatches = results.get(4);

      List<TCAbstractContent> pinyinMatches = results.get(1);

      int pinyinCount = pinyinMatches == null ? 0 : pinyinMatches.size();
      int translationCount = translationMatches == null ? 0 : translationMatches.size();

      resultCount += pinyinCount;
      resultCount += translationCount;

      boolean ru = getLanguageCode().equals("ru");

      if(resultCount > 0) {
        if(!wasFromSuggestion && (pinyinCount < translationCount || ru) && pinyinCount > 0) {
          // When both sections exist, the first header's data is the second header's position.
          // With 3 pinyin matches, the header is at 0 and rows at 1 to 3, so the data is 4.
          // Tapping the header scrolls past those rows to the translation section.
          resultsList.addContent(
              getText(translationCount > 0 ? R.string.results_both_pinyin_first : R.string.results_pinyin),
              0,
              true,
              translationCount > 0 ? pinyinCount + 1 : 0,
              pinyinMatches,
              this,
              emptySearchItem,
              chineseForm,
              useToneColours,
              romanisationType,
              null,
              false);

          resultsList.addContent(
              getText(R.string.results_both_translation_first),
              0,
              true,
              0,
              translationMatches,
              this,
              emptySearchItem,
              chineseForm,
              useToneColours,
              romanisationType,
              null,
              false);
        }
        else {
          if(translationCount > 0) {
            // Same jump rule with translation first. For example, 5 translation rows give the
            // header data 6.
            resultsList.addContent(
                getText(pinyinCount > 0 ? R.string.results_both_translation_first : R.string.results_translation),
                0,
                true,
                pinyinCount > 0 ? translationCount + 1 : 0,
                translationMatches,
                this,
                emptySearchItem,
                chineseForm,
                useToneColours,
                romanisationType,
                null,
                false);
          }

          if(pinyinCount > 0) {
            resultsList.addContent(
                getText(translationCount > 0 ? R.string.results_both_pinyin_first : R.string.results_pinyin),
                0,
                true,
                0,
                pinyinMatches,
                this,
                emptySearchItem,
                chineseForm,
                useToneColours,
                romanisationType,
                null,
                false);
          }
        }
      }
    }

    // Logged for every finished current search, including those with no results.
    Bundle bundle = new Bundle();
    bundle.putInt("result_count", resultCount);
    firebaseAnalytics.logEvent("searched", bundle);

    // With no results, the kind-4 spelling suggestions become tappable query rows under a "did you
    // mean" header. Without suggestions, the empty row is shown and the query is recorded as
    // fruitless.
    if(resultCount == 0) {
      List<String> suggested = suggestions == null ? null : suggestions.get(4);

      if(suggested != null && suggested.size() > 0) {
        List<TCSearchQuery> suggestedQueries = new ArrayList<TCSearchQuery>();
        for(String s : suggested) {
          suggestedQueries.add(new TCSearchQuery(null, null, null, s, null, SPECIAL_QUERY_TAG_SUGGESTION));
        }

        resultsList.addContent(
            getString(R.string.no_results_did_you_mean),
            R.drawable.badge_empty,
            false,
            SPECIAL_HEADER_SUGGESTIONS,
            suggestedQueries,
            this,
            null,
            chineseForm,
            useToneColours,
            romanisationType,
            null,
            false);
      }
      else {
        resultsList.addContent(emptySearchItem, chineseForm, useToneColours, romanisationType, false);

        u.recordFruitlessSearch(task.query, true);
      }
    }

    // Reloads and scrolls to the top only after all sections are in place.
    resultsList.reloadData();
    resultsList.setSelection(0);
  }

  /**
   * Climbs one level, stopping at rootGroup. From the store root it moves to a null group, which
   * lists nothing; otherwise it moves to the parent, or to the store root when no parent is found.
   * Content checking is switched off, and the list slides backwards (animate(-1, 0)) before
   * reloading at the top.
   */
  protected void upFolder()
  {
    if(groupLayout == null || group == null || group.equals(rootGroup)) return;

    TCStore s = TCContentBridge.storeForGroup(group, this);

    if(s == null) return;

    TCContentGroup rootGroup = s.getRoot();

    if(group.equals(rootGroup)) {
      group = null;
    }
    else {
      TCContentGroup parentGroup = s.getParentOfGroup(group);
      group = parentGroup != null ? parentGroup : rootGroup;
    }

    checkableContents = false;
    groupLayout.animate(-1, 0);

    reloadGroup(true);
  }

  /**
   * Handles the two footer buttons. Both open a name dialog, and the name is trimmed before
   * createGroup.
   */
  @Override
  public void onClick(View v)
  {
    TCCardStore s = TCCardStore.getShared(this);
    int id = v.getId();

    // New folders get behaviour 0; new lists below get behaviour 1.
    if(id == R.id.btn_new_folder) {
      TCPlatformDialogs.OnInputListener onInputListener = new TCPlatformDialogs.OnInputListener()
      {
        @Override
        public void onInput(String input)
        {
          TCBrowserActivity.this.createGroup(input.toString().trim(), 0);
        }
      };
      android.app.AlertDialog dialog = TCPlatformDialogs.input(this, R.string.new_folder, R.string.common_name, true, null, onInputListener);
      dialog.show();
    }
    else if(id == R.id.btn_new_list) {
      TCUser user = TCUser.getShared(this);
      // Unverified users cannot create lists, and the tap does nothing.
      if(!user.getVerified()) {
        return;
      }

      // Lists are counted as the root's descendants that getDescendantsOfGroup returns. For
      // example, with a limit of 10 and 10 lists, the user is asked to open the account screen
      // instead.
      int currentListCount = s.getDescendantsOfGroup(s.getRoot(), 1).size();

      int limit = user.getVerifiedMaxLists();
      if(currentListCount >= limit) {
        TCPlatformDialogs.confirm(
            this,
            getString(R.string.app_name),
            getString(R.string.confirm_list_limit, limit),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                TCBrowserActivity.this.startActivity(new Intent(TCBrowserActivity.this, AccountActivity.class));
              }
            }
            ).show();

        return;
      }

      TCPlatformDialogs.OnInputListener onInputListener = new TCPlatformDialogs.OnInputListener()
      {
        @Override
        public void onInput(String input)
        {
          TCBrowserActivity.this.createGroup(input.toString().trim(), 1);
        }
      };
      android.app.AlertDialog dialog = TCPlatformDialogs.input(this, R.string.new_list, R.string.common_name, true, null, onInputListener);
      dialog.show();
    }
  }

  /**
   * Creates the group in the card store under the current group, whichever store is being browsed.
   * An empty name is ignored, and a name already used by a sibling (exact, case-sensitive match)
   * is refused with an alert.
   */
  private void createGroup(String name, int behaviour)
  {
    if(name.length() == 0) return;

    TCCardStore store = TCCardStore.getShared(this);
    TCContentGroup group = getGroup();

    for(TCContentGroup child : store.getChildrenOfGroup(group, false)) {
      if(child.getName().equals(name)) {
        TCPlatformDialogs.alert(this, R.string.group_exists).show();
        return;
      }
    }

    // The ID comes from TCContentBridge so it fits the store's existing IDs; the new group is
    // created with type 1.
    int newGroupID = TCContentBridge.suggestedIDForNewGroup(this, store);
    TCContentGroup newGroup = new TCContentGroup(1, newGroupID, behaviour, 0, 0, name, false);

    store.assignGroupToParent(this, newGroup, group, true, true);

    reloadGroup(false);
  }

  /**
   * Tapping a group enters it; tapping content opens it or runs it as a query. Folders (behaviour
   * 0) can always be entered. In pickers, other groups must have a behaviour in the sorted
   * pickable set.
   */
  @Override
  public void onSectionItemSelected(TCSearchableListLayout layout, Section section, Object item)
  {
    if(item instanceof TCContentGroup) {
      TCContentGroup selectedGroup = (TCContentGroup)item;
      int behaviour = selectedGroup.behaviour;

      boolean pickerBehaviourMatch = true;
      if(this instanceof Picker && behaviour != 0) {
        pickerBehaviourMatch = pickableGroupBehaviours != null && Arrays.binarySearch(pickableGroupBehaviours, behaviour) > -1;
      }

      // A group is reported as disabled only when its behaviour already matched. The alert names a
      // folder or a list depending on behaviour.
      boolean isDisabled = pickerBehaviourMatch && disabledGroups != null && disabledGroups.contains(item);

      boolean proceed = pickerBehaviourMatch && !isDisabled;

      if(isDisabled) {
        TCPlatformDialogs.alert(
            this,
            behaviour == 0 ?
                R.string.alert_error_disabled_folder
                :
                R.string.alert_error_disabled_list
            ).show();
      }

      if(proceed) {
        group = selectedGroup;

        // Slides forward (animate(1, 0)), the opposite of upFolder, then lists the new group from
        // the top.
        layout.animate(1, 0);

        reloadGroup(true);
      }
    }
    else if(item instanceof TCAbstractContent) {
      // Pickers ignore content taps unless they were opened with content selection enabled.
      if(this instanceof Picker && !contentSelectablePicker) return;

      TCAbstractContent content = (TCAbstractContent)item;
      if(content instanceof TCSearchQuery) {
        // Query rows put their first non-null field into the search box, checking simplified,
        // traditional, pinyin, numeric pinyin and then translation, which starts a new search.
        String[] suggestions = {
            content.getChineseSimplified(),
            content.getChineseTraditional(),
            content.getPinyin(),
            content.getNumericPinyin(),
            content.getTranslation()
        };

        fromSuggestion = ((TCSearchQuery)content).tag == SPECIAL_QUERY_TAG_SUGGESTION;

        for(String suggestion : suggestions) {
          if(suggestion != null) {
            layout.setSearchText(suggestion, false);
            break;
          }
        }
      }
      else {
        int wordID = content.getWordID();

        // Opens the detail pager with the word IDs of the whole tapped section, so paging stays
        // within it. Word IDs of zero or less open nothing.
        if(wordID > 0) {
          ContentDetailPagerActivity.startDetailsActivity(
              this,
              wordID,
              TCAbstractContent.wordIDsInList(section.getAdapter().getAbstractContentBackingObjects()),
              IntentRequests.REQUEST_FOR_DETAIL);
        }
      }
    }
  }

  /**
   * Headers with null data do nothing. The up-folder value climbs a level, and any other value is
   * a position to scroll to, such as the section jumps set in onSearchTaskFinished.
   */
  @Override
  public void onSectionHeaderSelected(TCSearchableListLayout layout, Section section)
  {
    Integer data = section.getIntegerData();
    if(data == null) return;

    int action = data;
    switch(action) {
      case SPECIAL_HEADER_UP_FOLDER: {
        upFolder();
        break;
      }
      default: {
        layout.getResultsList().setSelection(action);
        break;
      }
    }
  }

  /**
   * Builds the long-press menu for whatever row was pressed: a breadcrumb for the up-folder
   * header, actions for a group, or assignment for a card.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    if(groupLayout == null) return;

    ListView rl = groupLayout.getResultsList();
    int position = ((AdapterContextMenuInfo)menuInfo).position;
    Object o = rl.getItemAtPosition(position);

    if(o instanceof Section) {
      Object headerAction = ((Section)o).getIntegerData();
      if(headerAction == null) return;

      switch(((Integer)headerAction).intValue()) {
        case SPECIAL_HEADER_UP_FOLDER: {
          menu.setHeaderTitle(R.string.header_navigation);
          // Collects ancestors from the parent up to the store root, then adds them root-first by
          // walking the list backwards. Each item's ID is its group ID, which
          // onContextItemSelected uses to look the group up.
          List<TCContentGroup> parentGroups = new ArrayList<TCContentGroup>();
          TCStore store = TCContentBridge.storeForGroup(group, this);
          TCContentGroup root = store.getRoot();
          TCContentGroup parentGroup = store.getParentOfGroup(group);
          while(parentGroup != null) {
            parentGroups.add(parentGroup);

            if(parentGroup.equals(root)) break;
            else parentGroup = store.getParentOfGroup(parentGroup);
          }

          // "Home", which opens a null group, is offered only when no root group limits
          // navigation.
          if(rootGroup == null) menu.add(R.id.menu_group_home, 0, 0, getString(R.string.home));

          ListIterator<TCContentGroup> li = parentGroups.listIterator(parentGroups.size());
          while(li.hasPrevious()) {
            TCContentGroup g = li.previous();
            String name = g.equals(root) ? TCL10NUtils.nameForRootGroup(this, root) : g.getName();
            menu.add(R.id.menu_group_groups, g.getGroupID(), 0, name);
          }

          break;
        }
      }
    }
    else if(o instanceof TCContentGroup) {
      TCContentGroup g = (TCContentGroup)o;
      // Only type-1 groups other than behaviour 2 get actions. Pickers cannot move groups, and
      // only lists (behaviour 1) can be shared.
      if(g.type == 1 && g.behaviour != 2) {
        menu.setHeaderTitle("" + g.getName());

        menu.add(R.id.menu_group_actions, R.id.menu_item_group_rename, 0, getString(R.string.common_rename));;
        if(!(this instanceof Picker)) {
          menu.add(R.id.menu_group_actions, R.id.menu_item_group_move, 0, getString(R.string.common_move));
        }
        menu.add(R.id.menu_group_actions, R.id.menu_item_group_delete, 0, getString(R.string.common_delete));;

        if(g.getBehaviour() == 1) {
          menu.add(R.id.menu_group_actions, R.id.menu_item_group_share_email, 0, getString(R.string.group_share_email));;
          menu.add(R.id.menu_group_actions, R.id.menu_item_group_share_clipboard, 0, getString(R.string.group_share_clipboard));;
        }
      }
    }
    else if(o instanceof TCCard) {
      menu.setHeaderTitle(R.string.card);

      if(!(this instanceof Picker)) {
        menu.add(R.id.menu_content_actions, R.id.menu_item_content_assign, 0, getString(R.string.assign_lists));
        // Removing a card is offered only while inside a non-folder group.
        if(group != null && group.getBehaviour() != 0) {
          menu.add(R.id.menu_content_actions, R.id.menu_item_content_remove, 0, getString(R.string.remove_from_list));
        }
      }
    }
  }

  /**
   * Performs the chosen menu action. Every path returns false.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    if(groupLayout == null) return false;

    int groupID = item.getGroupId();

    // Breadcrumb items reopen a group at the top of its list. Home opens a null group.
    if(groupID == R.id.menu_group_home) {
      setGroup(null, true);
    }
    else if(groupID == R.id.menu_group_groups) {
      TCStore store = TCContentBridge.storeForGroup(group, this);
      TCContentGroup childGroup = store.getGroupWithID(item.getItemId());
      setGroup(childGroup, true);
    }
    else if(groupID == R.id.menu_group_actions) {
      ListView rl = groupLayout.getResultsList();
      // The pressed row is read again from the menu's position. The local group below is the
      // pressed group, not the current one.
      int position = ((AdapterContextMenuInfo)item.getMenuInfo()).position;
      Object o = rl.getItemAtPosition(position);

      if(!(o instanceof TCContentGroup)) return false;

      TCContentGroup group = (TCContentGroup)o;
      TCStore store = TCContentBridge.storeForGroup(group, this);

      int itemId = item.getItemId();
      if(itemId == R.id.menu_item_group_rename) {
        TCPlatformDialogs.OnInputListener renameListener = new TCPlatformDialogs.OnInputListener()
        {
          @Override
          public void onInput(String input)
          {
            // The new name is passed untrimmed, unlike names for new groups.
            store.renameGroup(TCBrowserActivity.this, (TCContentGroup)o, input.toString());
          }
        };
        android.app.AlertDialog dialog = TCPlatformDialogs.input(this, R.string.common_rename, R.string.common_name, true, group.getName(), renameListener);
        dialog.show();
      }
      else if(itemId == R.id.menu_item_group_move) {
        ArrayList<TCContentGroup> disabledGroups = null;
        int behaviour = group.behaviour;
        // A folder being moved is disabled as a destination so it cannot be moved into itself.
        // Lists need no such guard.
        if(behaviour == 0) {
          disabledGroups = new ArrayList<TCContentGroup>();
          disabledGroups.add(group);
        }

        // The picker starts at the current group and is rooted at the store root. The moving group
        // goes in EXTRA_PICKER_GROUP and comes back in the result.
        startActivityForResult(new Intent(this, Picker.class)
            .putExtra(EXTRA_GROUP, TCBundle.contentGroupAsExtra(this.group))
            .putExtra(EXTRA_ROOT_GROUP, TCBundle.contentGroupAsExtra(store.getRoot()))
            .putExtra(EXTRA_PICKER_DISABLED, TCBundle.contentGroupsAsExtra(disabledGroups))
            .putExtra(EXTRA_PICKER_GROUP, TCBundle.contentGroupAsExtra(group))
            .putExtra(EXTRA_PICKER_TIP, getString(R.string.move_group_tip))
            .putExtra(EXTRA_PICKER_ACTION_TITLE, getString(R.string.move_here)),
            IntentRequests.REQUEST_FOR_GROUP_MOVE);
      }
      else if(itemId == R.id.menu_item_group_delete) {
        int behaviour = group.behaviour;
        // A folder that still has children is refused. An empty folder is deleted without asking,
        // while a list asks for confirmation first. Other behaviours return false.
        if(behaviour == 0) {
          int childrenCount = store.getChildrenOfGroup(group, false).size();
          if(childrenCount > 0) {
            TCPlatformDialogs.alert(this, R.string.app_name, R.string.alert_folder_has_children).show();
            return false;
          }

          confirmDeleteGroup(store, group);
        }
        else if(behaviour == 1) {
          TCPlatformDialogs.confirm(this, R.string.app_name, R.string.confirm_delete_list, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              confirmDeleteGroup(store, group);
            }
          }).show();
        }
        else return false;
      }
      else if(itemId == R.id.menu_item_group_share_email || itemId == R.id.menu_item_group_share_clipboard) {
        // Sharing goes ahead only when isGroupLogMissingOrEmpty returns true; otherwise an alert
        // asks for an update first.
        if(store instanceof TCCardStore) {
          TCCardStore cs = (TCCardStore)store;
          if(!cs.isGroupLogMissingOrEmpty(this)) {
            TCPlatformDialogs.alert(this, R.string.alert_update_to_share).show();
          }
          else {
            TCUser user = TCUser.getShared(this);
            String userID = user.getVerifiedID();
            // days since the reference date, plus 90
            int timestamp = (int)Math.floor((new Date().getTime() - 1262275200000L) / 1000L / 86400L) + 90;
            // The link carries user ID, group ID and day count, followed by the first six
            // characters of a server hash of those parameters. For example, "U-42-5000" becomes
            // base + "-" + token.
            String params = userID + "-" + group.getGroupID() + "-" + timestamp;
            String base = "http://www.vocab-share.example/contents.php?l=" + params;
            String token = TCStringUtils.hashSingleStringForServer(params).substring(0, 6);
            String link = base + "-" + token;

            int id = item.getItemId();
            if(id == R.id.menu_item_group_share_email) {
              Intent emailIntent = new Intent(Intent.ACTION_SEND);
              emailIntent.setType("text/html");
              emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
              emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.share_email_body, group.getName(), link, link)));

              // With no app to handle the chooser, a toast is shown instead.
              try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.common_share)));
              }
              catch(ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.toast_share_email_failed), Toast.LENGTH_SHORT).show();
              }
            }
            else { // clipboard
              // Copies only the bare link, without the HTML body used for email.
              ClipboardManager.newInstance(getApplication()).setText(link);
              Toast.makeText(this, getString(R.string.toast_share_clipboard_copied), Toast.LENGTH_SHORT).show();
            }
          }
        }
      }
    }
    else if(groupID == R.id.menu_content_actions) {
      ListView rl = groupLayout.getResultsList();
      int position = ((AdapterContextMenuInfo)item.getMenuInfo()).position;
      Object o = rl.getItemAtPosition(position);

      if(!(o instanceof TCAbstractContent)) return false;

      int itemId = item.getItemId();
      if(itemId == R.id.menu_item_content_remove) {
        TCCardStore s = TCCardStore.getShared(this);

        TCAbstractContent[] words = {
            (TCAbstractContent)o
        };

        // Removing keeps the card in every other group that holds it. The current group is taken
        // out of that list, and the rest go to the bridge helper as the card's new exclusive set.
        int[] idsToExclude = TCAbstractContent.wordIDsOf(words);

        ArrayList<TCContentGroup> groupsContainingCard = s.getGroupsContainingContent(this, (TCAbstractContent)o, false);
        if(group != null) groupsContainingCard.remove((Object)group);

        TCContentBridge.AssignedCardsListener assignedCardsListener = new TCContentBridge.AssignedCardsListener()
        {
          @Override
          public void onAssignedCards(List<TCAbstractContent> assigned, TCCardStore s, TCUser u, boolean exclusive)
          {
          }

          @Override
          public void onAborted(int reason)
          {
            // Only abort reason -1 is reported to the user.
            if(reason == -1) {
              TCPlatformDialogs.alert(TCBrowserActivity.this, R.string.alert_import_failed).show();
            }
          }
        };

        TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(this, idsToExclude, groupsContainingCard, assignedCardsListener);
      }
      else if(itemId == R.id.menu_item_content_assign) {
        TCCardStore s = TCCardStore.getShared(this);
        // The assign picker starts at the parent of the current group, or at the root when there
        // is no current group. List groups (behaviour 1) are checkable and pre-checked where they
        // already hold the card.
        TCContentGroup ancestorGroup = group == null ? s.getRoot() : s.getParentOfGroup(group);
        TCAbstractContent content = (TCAbstractContent)o;
        ArrayList<TCContentGroup> activeGroups = s.getGroupsContainingContent(this, content, false);

        startActivityForResult(new Intent(this, Picker.class)
            .putExtra(EXTRA_GROUP, TCBundle.contentGroupAsExtra(ancestorGroup))
            .putExtra(EXTRA_ROOT_GROUP, TCBundle.contentGroupAsExtra(s.getRoot()))
            .putExtra(EXTRA_PICKER_TIP, getString(R.string.assign_lists_picker_tip))
            .putExtra(EXTRA_PICKER_CHECKABLE_GROUP_BEHAVIOURS, new int[]{1})
            .putExtra(EXTRA_PICKER_CHECKED_GROUPS, TCBundle.contentGroupsAsExtra(activeGroups))
            .putExtra(EXTRA_PICKER_ACTION_TITLE, getString(R.string.common_submit))
            .putExtra(EXTRA_PICKER_CONTENT_IDS, TCAbstractContent.wordIDsOf(content)),
            IntentRequests.REQUEST_FOR_ASSIGN_LISTS);
      }
    }

    return false;
  }

  /**
   * Runs the deletion in the background behind a progress dialog. The user's highest group ID
   * since sync is raised to this group's ID first. The deletion result is ignored on the main
   * thread.
   */
  private void confirmDeleteGroup(final TCStore store, final TCContentGroup group)
  {
    TCPlatformDialogs.OnTaskListener<Boolean> onTaskListener = new TCPlatformDialogs.OnTaskListener<Boolean>()
    {
      @Override
      public Boolean taskInBackground(TCPlatformContext context)
      {
        TCUser u = TCUser.getShared(TCBrowserActivity.this);
        u.setMaximumGroupIDSinceSynchIfGreaterThanExisting(group.getGroupID(), true);
        return Boolean.valueOf(store.deleteGroup(TCBrowserActivity.this, group));
      }

      @Override
      public void finishOnMain(TCPlatformContext context, Boolean returnValue)
      {
        ;
      }
    };
    android.app.ProgressDialog dialog = TCPlatformDialogs.progressWithBackgroundTask(this, getString(R.string.common_wait), onTaskListener);
    dialog.show();
  }

  /**
   * Only OK results with extras are handled.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(resultCode != Activity.RESULT_OK || data == null) return;

    Bundle extras = data.getExtras();
    if(extras == null) return;

    if(requestCode == IntentRequests.REQUEST_FOR_GROUP_MOVE) {
      // The moving group is the pass-through extra; the destination is the group the picker was
      // showing when its action was pressed.
      TCContentGroup movingGroup = TCBundle.getContentGroup(extras, TCBrowserActivity.EXTRA_PICKER_GROUP);
      TCContentGroup destinationGroup = TCBundle.getContentGroup(extras, TCBrowserActivity.EXTRA_GROUP);
      TCStore s = TCContentBridge.storeForGroup(this.group, this);
      s.assignGroupToParent(this, movingGroup, destinationGroup, true, true);
    }
    else if(requestCode == IntentRequests.REQUEST_FOR_ASSIGN_LISTS) {
      // The card is assigned exclusively to the checked lists, so lists left unchecked in the
      // picker lose it.
      int[] idsToAssign = extras.getIntArray(TCBrowserActivity.EXTRA_PICKER_CONTENT_IDS);
      ArrayList<TCContentGroup> groupsToAssign = TCBundle.getContentGroups(extras, TCBrowserActivity.EXTRA_PICKER_CHECKED_GROUPS);

      if(idsToAssign == null || groupsToAssign == null) return;

      TCContentBridge.AssignedCardsListener assignedCardsListener = new TCContentBridge.AssignedCardsListener()
      {
        @Override
        public void onAssignedCards(List<TCAbstractContent> assigned, TCCardStore s, TCUser u, boolean exclusive)
        {
        }

        @Override
        public void onAborted(int reason)
        {
          if(reason == -1) {
            TCPlatformDialogs.alert(TCBrowserActivity.this, R.string.alert_import_failed).show();
          }
        }
      };

      TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(this, idsToAssign, groupsToAssign, assignedCardsListener);
    }
    else if(extras.containsKey("text")) {
      setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
      finish();
    }
  }

  /**
   * Concrete browser used for picking. Its layout is set after the base onCreate, so the picker
   * views exist when onStart looks them up.
   */
  public static class Picker extends TCBrowserActivity
  {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.picker_activity);
    }

    /**
     * Pickers ignore the OCR button and accepted search results.
     */
    @Override
    public void onSearchLayoutClickedOCRButton(TCSearchableListLayout layout)
    {
    }

    @Override
    public void onSearchResultsAccepted(TCSearchableListLayout layout, String query, Object result)
    {
    }

    @Override
    protected void startSearch(final String searchQuery)
    {
      // A query from the intent is used only when the search field was forced visible. It is set
      // 200 ms later, after the layout is attached.
      if(!forceSearchable) return;

      final TCSearchableListLayout l = getGroupLayout();
      l.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          if(searchQuery != null) {
            l.setSearchText(searchQuery, false);
          }
        }
      }, 200);
    }
  }

  /**
   * Back climbs one level at a time and leaves the activity only at the root group or with no
   * group.
   */
  @Override
  public void onBackPressed()
  {
    if(group == null || group.equals(rootGroup)) {
      super.onBackPressed();
    }
    else {
      upFolder();
    }
  }

  /**
   * Folder and list buttons appear only under type-1 folders (behaviour 0).
   */
  protected void addFooterButtons(TCButtonView bv, TCContentGroup g, boolean verified, boolean premiumLocked)
  {
    if(g == null || g.type != 1 || g.behaviour != 0) {
      return;
    }

    bv.addButton(getString(R.string.new_folder), R.id.btn_new_folder, this, null);
    bv.addButton(getString(R.string.new_list), R.id.btn_new_list, this, null);
  };

  /**
   * Content rows follow one flag. A group is checkable when its behaviour appears anywhere in the
   * checkable array; the scan is linear, so this array needs no sorting.
   */
  @Override
  public boolean getItemCheckable(Object obj)
  {
    if(obj instanceof TCAbstractContent) {
      return checkableContents;
    }
    else if(obj instanceof TCContentGroup && checkableGroupBehaviours != null) {
      int behaviour = ((TCContentGroup)obj).behaviour;
      for(int b : checkableGroupBehaviours) {
        if(behaviour == b) return true;
      }
    }

    return false;
  }

  /**
   * Content is matched by word ID, not by object. A different object with the same ID, such as a
   * dictionary entry for a checked card, shows as checked. Groups use set membership while the
   * checkable array is non-empty.
   */
  @Override
  public boolean getItemChecked(Object obj)
  {
    if(obj instanceof TCAbstractContent) {
      int wordID = ((TCAbstractContent)obj).getWordID();
      for(Object i : checkedItems) {
        boolean isContent = i instanceof TCAbstractContent;
        if(isContent && ((TCAbstractContent)i).getWordID() == wordID) {
          return true;
        }
      }
    }
    else if(obj instanceof TCContentGroup && checkableGroupBehaviours.length > 0) {
      return checkedItems.contains(obj);
    }

    return false;
  }

  /**
   * A folder shows as partly checked when any checked group descends from it. This works only when
   * the current store is file-backed; other stores always report false.
   */
  @Override
  public boolean getSubitemChecked(Object obj)
  {
    if(!(obj instanceof TCContentGroup)) return false;

    TCContentGroup potentialParent = (TCContentGroup)obj;
    if(potentialParent.behaviour != 0) return false;

    TCStore currentStore = TCContentBridge.storeForGroup(group, this);
    if(!(currentStore instanceof TCFileBackedStore)) return false;
    TCFileBackedStore fileBackedCurrentStore = (TCFileBackedStore)currentStore;

    for(Object i : checkedItems) {
      if(i instanceof TCContentGroup) {
        if(fileBackedCurrentStore.isGroupDescendedFrom((TCContentGroup)i, potentialParent)) return true;
      }
    }

    return false;
  }

  /**
   * Called when a checkbox changes. Null is ignored, and an object is stored at most once.
   */
  @Override
  public void onItemChecked(Object obj, boolean checked)
  {
    if(obj == null) return;

    if(checked) {
      if(!checkedItems.contains(obj)) {
        checkedItems.add(obj);
      }
    }
    else {
      checkedItems.remove(obj);
    }
  }

  /**
   * Taken from resources. onSearchTaskFinished compares it with "ru" to choose the section order.
   */
  @Override
  public String getLanguageCode()
  {
    return getString(R.string.language_code);
  }
  /**
   * Both methods return this activity as the Android context.
   */
  @Override
  public Context getAndroidContext() { return this; }
  protected Context getContext() { return this; }
}
