/*
 * Runs the app's home screen, a tabbed activity that flips between a dictionary browser, a
 * flash-card browser and a bundled help page, and starts the settings, sync, training and import
 * flows from them. Both browsing tabs use the group navigation inherited from the parent browser
 * activity. On a tab switch, the outgoing layout's group ID and search text are saved as view
 * tags, and the incoming layout's saved values are read back. A broadcast receiver, registered in
 * onCreate and removed in onDestroy, refreshes the badges and the cards list when the card store
 * changes; if the activity is paused, the refresh waits for onResume. Each activity started for a
 * result returns through onActivityResult, which dispatches on the request code.
 */
package com.quanetia.trainchinese.library.controller;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCBundle;
import com.quanetia.trainchinese.library.android.TCView;
import com.quanetia.trainchinese.library.store.TCStoreActivity;
import com.quanetia.trainchinese.library.view.BadgeView;
import com.quanetia.trainchinese.library.view.TCAbstractSectionedListAdapter;
import com.quanetia.trainchinese.library.view.TCButtonView;
import com.quanetia.trainchinese.library.view.TCListAdapter;
import com.quanetia.trainchinese.library.view.TCListView;
import com.quanetia.trainchinese.library.view.TCSearchableListLayout;
import com.quanetia.trainchinese.library.view.TCViewFlipper;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCDictionaryEntry;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCHistory;
import com.quanetia.trainchinese.shared.model.TCSearchQuery;
import com.quanetia.trainchinese.shared.model.TCSharedStore;
import com.quanetia.trainchinese.shared.model.TCStore;
import com.quanetia.trainchinese.shared.model.TCTempStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Implements click and long-click handling for its own footer and toolbar buttons. It also serves
 * as the platform context handed to dialogs and background tasks, and as the URI handler that app
 * gallery notifications call back into.
 */
@SuppressWarnings({"unchecked"})
public class TCHomeActivity extends TCBrowserActivity implements View.OnClickListener, View.OnLongClickListener, TCPlatformContext, TCAppGalleryActivity.UriHandler {
    // Cached lists of special rows shown in place of real group contents, each built on first use
    // by its getter. Only rootDictionaryObjects is ever reset: the card-store receiver nulls it on
    // a major root change, so the optional shared-lists row is checked again.
    List<TCListAdapter.TCListObject> rootDictionaryObjects = null;
    List<TCListAdapter.TCListObject> textbookObjects = null;
    List<TCListAdapter.TCListObject> premiumNoAccessObjects = null;
    List<TCListAdapter.TCListObject> subscriptionExpiredObjects = null;

    // The receiver and filter are created lazily by startListeningToCardStore and nulled by
    // stopListeningToCardStore. The pending flag records a broadcast that arrived while the
    // activity was paused, so onResume can run the refresh then.
    private BroadcastReceiver cardStoreChangeReceiver;
    private IntentFilter cardStoreChangeFilter;
    private boolean cardStoreChangeResponsePending = false;

    private FirebaseAnalytics firebaseAnalytics;

    // Help page loaded from the app's bundled assets into the reusable help WebView.
    private static final String URL_HELP_FILE = "file:///android_asset/help/index.htm";

    // Bundle key under which onSaveInstanceState stores activeTabId, so onCreate can reopen the
    // same tab after recreation.
    private static final String STATE_ACTIVE_TAB = "active-tab";

    // Negative values are section header data, matched in onSectionHeaderSelected. Positive values
    // are tags on the special list rows, switched on in onSectionItemSelected. Folder-up headers
    // pass -2 inline as their header data.
    private static final int SPECIAL_HEADER_ROOT = -3;
    private static final int SPECIAL_HEADER_CLEAR_HISTORY = -1;
    private static final int SPECIAL_HEADER_APP_GALLERY = -4;
    private static final int SPECIAL_ITEM_PRIVATE_ROOT = 1;
    private static final int SPECIAL_ITEM_PUBLIC_ROOT = 3;
    private static final int SPECIAL_ITEM_SHARED_ROOT = 4;
    private static final int SPECIAL_ITEM_TEXTBOOKS = 5;
    private static final int SPECIAL_ITEM_UPGRADE_ACCOUNT = 6;
    private static final int SPECIAL_ITEM_BETA = 7;
    private static final int SPECIAL_ITEM_APP_GALLERY = 8;

    // Limits applied both in the training method dialog and in startTraining. The writer option
    // needs at least 5 unique characters, and the listener option accepts at most 200 cards; with
    // 201 cards the listener radio button is disabled.
    private static final int MIN_CHARACTERS_FOR_WRITER = 5;
    private static final int MAX_CARDS_FOR_LISTENER = 200;

    // Keys passed to TCUser.oneTimeTip: the launch key gates the tour in onStart, and the train
    // key gates the first-training alert in activateTab and onActivityResult.
    private static final String TIP_FIRST_LAUNCH = "first-launch-v27";
    private static final String TIP_FIRST_TRAIN = "first-synched";

    // Passed to the app gallery, store and notification calls to pick this app's entries.
    public static final int variant = 27;
    // Set to true in onPause and cleared in onResume; the card-store receiver reads it to choose
    // between refreshing now and deferring.
    private boolean paused = false;

    // Holds three children in a fixed order: dictionary layout, cards layout, help WebView. flipTo
    // finds a child by its index.
    private TCViewFlipper flipper;
    private TCHistory dictionaryHistory;
    private String dictionaryHistoryPath;
    private TCSearchableListLayout dictionaryLayout;
    private TCSearchableListLayout cardsLayout;
    private WebView helpLayout;

    private Button updateCardsButton;
    private Button takeTheTourButton;
    private Button appGalleryButton;

    private BadgeView trainingTabBadge;
    private BadgeView updateButtonBadge;
    private BadgeView appGalleryBadge;

    // -1 means no tab is active yet; findViewById(-1) returns null, so the first activateTab has
    // no previous button to uncheck. The settings tab never becomes the active tab.
    private int activeTabId = -1;

    // Time in milliseconds of the last back press at a root, used by onBackPressed for the
    // press-twice-to-quit rule.
    private long lastBackPressed = 0;

    //================================================================================
    // Activity lifecycle
    //================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.home_activity);

        // History is kept in a file in the app's private data directory; it is read by loadHistory
        // and written on stop and when cleared.
        dictionaryHistoryPath = getApplicationInfo().dataDir + "/history.dat";

        updateCardsButton = (Button)findViewById(R.id.btnUpdateCards);
        takeTheTourButton = (Button)findViewById(R.id.btnTour);
        appGalleryButton = (Button)findViewById(R.id.btnAppGallery);

        // Inserted at index 1 of its parent LinearLayout with weight 1, so it fills the space left
        // by the layout's other children.
        flipper = new TCViewFlipper(this);
        flipper.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT,
                1));
        ((LinearLayout)findViewById(R.id.home_activity_view_flipper_parent)).addView(flipper, 1);

        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // 30 ms fades make tab switches look almost instant while still cross-fading.
        fadeIn.setDuration(30);
        fadeOut.setDuration(30);

        flipper.setInAnimation(fadeIn);
        flipper.setOutAnimation(fadeOut);

        // The dictionary and cards layouts are built with different flags. Both send search and
        // selection events to this activity, and both result lists get context menus.
        dictionaryLayout = new TCSearchableListLayout(this, getLayoutInflater(), true, true, 0);
        dictionaryLayout.setSearchListener(this);
        registerForContextMenu(dictionaryLayout.getResultsList());

        cardsLayout = new TCSearchableListLayout(this, getLayoutInflater(), false, false, 0);
        cardsLayout.setSearchListener(this);
        registerForContextMenu(cardsLayout.getResultsList());

        // The help layout is created once and then reused
        helpLayout = new WebView(this);
        helpLayout.getSettings().setDatabaseEnabled(false);
        helpLayout.getSettings().setDomStorageEnabled(false);
        helpLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        helpLayout.setBackgroundColor(0);   // transparent background
        helpLayout.loadUrl(URL_HELP_FILE);

        // The order of these three addView calls fixes the child indices that flipTo uses.
        flipper.addView(dictionaryLayout);
        flipper.addView(cardsLayout);
        flipper.addView(helpLayout);

        updateCardsButton.setOnClickListener(this);
        takeTheTourButton.setOnClickListener(this);
        appGalleryButton.setOnClickListener(this);

        // Each tab gets its click listener and starts unchecked before activateTab checks the
        // chosen one.
        configureTab(R.id.tabBrowse);
        configureTab(R.id.tabCards);
        configureTab(R.id.tabSettings);
        configureTab(R.id.tabHelp);

        // Badges are attached to the cards tab, the update button and the app gallery button;
        // updateBadges sets their text and visibility.
        trainingTabBadge = new BadgeView(this, (ToggleButton)findViewById(R.id.tabCards));

        updateButtonBadge = new BadgeView(this, updateCardsButton);
        updateButtonBadge.setBadgePosition(1);

        appGalleryBadge = new BadgeView(this, appGalleryButton);
        appGalleryBadge.setBadgePosition(1);

        // After recreation this restores the saved tab, which can be browse, cards or help because
        // settings is never stored as active; a fresh start opens browse.
        if (savedInstanceState != null) {
            activateTab(savedInstanceState.getInt(STATE_ACTIVE_TAB));
        } else {
            activateTab(R.id.tabBrowse);
        }

        // -1 means the card database was not upgraded. An upgrade from versions 0, 1 or 2 shows a
        // one-off alert.
        int upgradedFrom = TCCardStore.getShared(this).getDatabaseVersionUpgradedFrom();
        if (upgradedFrom > -1 && upgradedFrom < 3) {
            TCPlatformDialogs.alert(this, R.string.alert_upgraded).show();
        }

        // On first launch the asset storage preferences are set up before deep links are handled
        if (!TCUser.getShared(this).sufficientUserDetailsForAssetManagement()) {
            // First launch: when storage is available, a welcome confirm is shown, and the deep
            // link is handled only after the user answers it. "Yes" also opens settings. History
            // is loaded at once on this path, without waiting for the listener.
            TCPreferenceActivity.firstTimePreferences(this, this, new TCPreferenceActivity.AssetStorageListener() {
                @Override
                public void onApplied(boolean available) {
                    if (available) {
                        TCPlatformDialogs.confirm(TCHomeActivity.this, R.string.confirm_welcome_preferences, new TCPlatformDialogs.OnYesNoListener() {
                            @Override
                            public void onYes() {
                                startActivityForResult(new Intent(TCHomeActivity.this, TCPreferenceActivity.class), IntentRequests.REQUEST_FOR_SETTINGS);
                                handleDeepLink(getIntent());
                            }
                            @Override
                            public void onNo() {
                                handleDeepLink(getIntent());
                            }
                        }).show();
                    }
                }

                @Override
                public void onRequiresExternalStoragePermission() {
                    TCPreferenceActivity.requestPermissionsForExternalStorage(TCHomeActivity.this, IntentRequests.REQUEST_FOR_FIRST_TIME_STORAGE_PERMISSIONS);
                }
            });
            loadHistory();
        } else {
            // Later launches apply the saved storage preferences first; history and the deep link
            // wait for that.
            applyAssetStoragePreferencesOnSubsequentLaunch();
        }

        // Registered once for the activity's lifetime and unregistered in onDestroy.
        startListeningToCardStore();
        TCAccountDialog.verifyUserWithFirebaseCloudMessagingToken(this);

        TCStoreActivity.updateUserPurchasesFailingSilently(this);
    }

    // Applies the storage preferences on later launches. Once they are applied, available or not,
    // it loads history and handles the launch intent's deep link. If external storage needs
    // permission, the request comes back through onRequestPermissionsResult, which may turn
    // external storage off and then calls this method again.
    public void applyAssetStoragePreferencesOnSubsequentLaunch() {
        TCPreferenceActivity.applyAssetStoragePreferences(this, new TCPreferenceActivity.AssetStorageListener() {
            @Override
            public void onApplied(boolean available) {
                loadHistory();
                handleDeepLink(getIntent());
            }

            @Override
            public void onRequiresExternalStoragePermission() {
                TCPreferenceActivity.requestPermissionsForExternalStorage(TCHomeActivity.this, IntentRequests.REQUEST_FOR_STORAGE_PERMISSIONS);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A deep link that reaches an already running instance is handled the same way as one at
        // launch.
        handleDeepLink(intent);
    }

    // Handles deep-link URIs. Opaque URIs are skipped, because getQueryParameter throws on
    // non-hierarchical URIs. A "search" parameter wins over everything else: with both search=x
    // and action=lookup, only the search runs. Otherwise "action" selects account creation or a
    // lookup of word IDs; any other action is ignored.
    public void handleDeepLink(Intent intent) {
        if (intent.getData() != null && intent.getData().isHierarchical()) {
            Uri uri = intent.getData();
            String search = uri.getQueryParameter("search");
            if (search != null) {
                startSearch(search);
                return;
            }
            String action = uri.getQueryParameter("action");
            if (action == null) {
                return;
            }
            if (action.equals("account-create")) {
                startActivity(new Intent(this, AccountActivity.class));
                return;
            }
            if (action.equals("lookup")) {
                String ids = uri.getQueryParameter("ids");
                if (ids == null) {
                    return;
                }
                // The ids value is comma-separated, so "12,34" gives [12, 34]. Each piece must be
                // a plain integer, because parseInt throws on anything else, including the empty
                // piece in "12,,34".
                String[] strings = ids.split(",");
                final int[] idInts = new int[strings.length];
                for (int i = 0; i < strings.length; i++) {
                    idInts[i] = Integer.parseInt(strings[i]);
                }

                // Load the contents in the background, then offer them in a picker
                TCPlatformDialogs.progressWithBackgroundTask(this, getString(R.string.common_wait),
                        new TCPlatformDialogs.OnTaskListener<List<TCAbstractContent>>() {
                @Override
                public List<TCAbstractContent> taskInBackground(TCPlatformContext context) {
                    return TCDictionaryStore.getShared(TCHomeActivity.this).getContentsWithIDs(idInts);
                }

                @Override
                public void finishOnMain(TCPlatformContext context, List<TCAbstractContent> result) {
                    // Exactly one result opens its details. Zero or several results go to a picker
                    // built over a temporary store.
                    if (result.size() == 1) {
                        // Deep link to a single word: start the details activity.
                        ContentDetailPagerActivity.startDetailsActivity(TCHomeActivity.this, result.get(0).getWordID(), null, IntentRequests.REQUEST_FOR_MORE_DETAILS);
                        return;
                    }

                    // The temporary store's root is passed as both the shown and the root group.
                    // The picker returns as REQUEST_FOR_DEEP_LINKED_WORDS, and onActivityResult
                    // then finishes this activity.
                    TCTempStore store = TCTempStore.getShared(TCHomeActivity.this);
                    TCCardStore cardStore = TCCardStore.getShared(TCHomeActivity.this);
                    cardStore.replaceContentsWhereFound(result);    // Use the card store's versions of contents already in it
                    store.assignContents(result);

                    TCContentGroup rootGroup = store.getRoot();

                    Intent intent = new Intent(TCHomeActivity.this, TCBrowserActivity.Picker.class)
                            .putExtra("picket-title", getString(R.string.related_words))
                            .putExtra("group", TCBundle.contentGroupAsExtra(rootGroup))
                            .putExtra("root-group", TCBundle.contentGroupAsExtra(rootGroup))
                            .putExtra("pickers-selectable-contents", true);
                    startActivityForResult(intent, IntentRequests.REQUEST_FOR_DEEP_LINKED_WORDS);
                }}).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Badges are refreshed each time the activity becomes visible, so changes made in other
        // activities show up.
        updateBadges();

        if (TCUser.getShared(this).oneTimeTip(TIP_FIRST_LAUNCH)) {
            startActivity(new Intent(this, TCTourActivity.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab ID is saved; group and search text live in view tags and are not part of
        // the saved state.
        outState.putInt(STATE_ACTIVE_TAB, activeTabId);
    }

    @Override
    protected void onResume() {
        // Cleared before the pending check, so a broadcast that arrives during the refresh is
        // answered at once instead of being deferred again.
        paused = false;

        if (cardStoreChangeResponsePending) {
            // The card store changed while the activity was paused
            respondToCardStoreChange();
        }

        // Verified users get news checked at most once per 3600 seconds; updateNews compares this
        // against the last news date.
        if (TCUser.getShared(this).getVerified()) {
            updateNews(60 * 60);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    private void clearHistory() {
        // Asks first; on "yes" it clears history in memory and in its file, then resets the layout
        // so the root redraws without the recent-searches section.
        TCPlatformDialogs.confirm(this, R.string.confirm_clear_search_history, new TCPlatformDialogs.OnYesNoListener() {
            @Override
            public void onYes() {
                if (dictionaryHistory != null) {
                    dictionaryHistory.clear();
                    dictionaryHistory.saveToFile(dictionaryHistoryPath);
                }
                dictionaryLayout.reset();
            }

            @Override
            public void onNo() {}
        }).show();
    }

    //================================================================================
    // History
    //================================================================================

    private void loadHistory() {
        // Builds a new history and fills it from the file. The reset redraws the dictionary root
        // so addStructureResults can add the recent-searches section.
        dictionaryHistory = new TCHistory();

        dictionaryHistory.readFromFile(TCHomeActivity.this, dictionaryHistoryPath);
        dictionaryLayout.reset();
    }

    //================================================================================
    // Back button
    //================================================================================

    @Override
    public boolean onSearchRequested() {
        // The search key always lands in the browse tab with the search box focused; returning
        // true tells the framework the request was handled.
        if (activeTabId != R.id.tabBrowse) {
            activateTab(R.id.tabBrowse);
        }
        dictionaryLayout.focusOnSearchBox(true);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (activeTabId != R.id.tabBrowse && activeTabId != R.id.tabCards) {
            activateTab(R.id.tabBrowse);
            return;
        }
        TCSearchableListLayout groupLayout = getGroupLayout();
        if (groupLayout.getSearchText().length() > 0) {
            groupLayout.reset();
            return;
        }
        // Worked example for the press-twice rule. The first press at time T shows the toast and
        // stores T. A second press at T+1000 falls inside (T+160, T+2500) and quits. A press at
        // T+100 is too quick and one at T+3000 too late: both show the toast again and restart the
        // window.
        if (getGroup() == null || getGroup().equals(getRootGroup())) {
            // Quitting requires a second press within the interval
            final int DOUBLE_LAUNCH_DELAY = 160;
            final int REQUIRED_PRESS_INTERVAL = 2500;
            long now = System.currentTimeMillis();
            if (now > lastBackPressed + DOUBLE_LAUNCH_DELAY && now < lastBackPressed + REQUIRED_PRESS_INTERVAL) {
                super.onBackPressed();
            } else {
                Toast toast = Toast.makeText(this, R.string.confirm_quit_trainchinese, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            lastBackPressed = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    //================================================================================
    // Lifecycle
    //================================================================================

    @Override
    protected void onStop() {
        // History is written on every stop, so searches survive the process being killed in the
        // background.
        if (dictionaryHistory != null) {
            dictionaryHistory.saveToFile(dictionaryHistoryPath);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The history reference is dropped once the
        // activity is gone.
        stopListeningToCardStore();

        dictionaryHistory = null;
        super.onDestroy();
    }

    // Single row offering textbooks; tapping it opens a web page through onSectionItemSelected.
    private List<TCListAdapter.TCListObject> getTextbookObjects() {
        if (textbookObjects == null) {
            textbookObjects = new ArrayList<>();
            textbookObjects.add(new TCListAdapter.TCListObject(this, R.drawable.badge_browse, getString(R.string.root_textbooks), getString(R.string.root_textbooks_sub), getString(R.string.root_textbooks_sub_sub), null, SPECIAL_ITEM_TEXTBOOKS));
        }
        return textbookObjects;
    }

    // Rebuilt on every call, because the card count in its subtitle changes. With zero cards it
    // shows the "none" texts, otherwise the count-formatted texts. Its tag opens the card store
    // root.
    private List<TCListAdapter.TCListObject> getRootlessCardStoreObjects() {
        List<TCListAdapter.TCListObject> result = new ArrayList<>();
        int totalCards = TCCardStore.getShared(this).getCardCount();

        TCListAdapter.TCListObject accountObject = new TCListAdapter.TCListObject(this, R.drawable.training_banner, getString(R.string.root_cards_none), totalCards == 0 ? getString(R.string.root_cards_none_sub) : getString(R.string.root_cards_some_sub, totalCards), getString(totalCards == 0 ? R.string.root_cards_none_sub_sub : R.string.root_cards_some_sub_sub), null, SPECIAL_ITEM_PRIVATE_ROOT);
        result.add(accountObject);

        return result;
    }

    // The dictionary row is always present. The shared-lists row is added only when the shared
    // store has a root with at least one child. The list is cached until a major-root broadcast
    // nulls it.
    private List<TCListAdapter.TCListObject> getSuperRootDictionaryObjects() {
        if (rootDictionaryObjects == null) {
            rootDictionaryObjects = new ArrayList<>();
            rootDictionaryObjects.add(new TCListAdapter.TCListObject(this, R.drawable.badge_browse, getString(R.string.root_dictionary), getString(R.string.root_dictionary_sub), null, null, SPECIAL_ITEM_PUBLIC_ROOT));

            TCSharedStore store = TCSharedStore.getShared(this);
            TCContentGroup allSharedRoot = store.getRoot();
            if (allSharedRoot != null && store.getChildrenOfGroup(allSharedRoot, false).size() > 0) {
                rootDictionaryObjects.add(new TCListAdapter.TCListObject(this, R.drawable.badge_shared, getString(R.string.root_shared), getString(R.string.root_shared_sub), null, null, SPECIAL_ITEM_SHARED_ROOT));
            }
        }
        return rootDictionaryObjects;
    }

    // Both upgrade prompts carry SPECIAL_ITEM_UPGRADE_ACCOUNT, so tapping either opens the account
    // activity.
    private List<TCListAdapter.TCListObject> getPremiumNoAccessObjects() {
        if (premiumNoAccessObjects == null) {
            premiumNoAccessObjects = new ArrayList<>();
            premiumNoAccessObjects.add(new TCListAdapter.TCListObject(this, R.drawable.badge_premium_list, getString(R.string.premium_no_access_title), getString(R.string.premium_no_access), getString(R.string.premium_no_access_sub), null, SPECIAL_ITEM_UPGRADE_ACCOUNT));
        }
        return premiumNoAccessObjects;
    }

    private List<TCListAdapter.TCListObject> getSubscriptionExpiredObjects() {
        if (subscriptionExpiredObjects == null) {
            subscriptionExpiredObjects = new ArrayList<>();
            subscriptionExpiredObjects.add(new TCListAdapter.TCListObject(this, R.drawable.badge_premium_list, getString(R.string.subscription_expired_title), getString(R.string.subscription_expired), getString(R.string.subscription_expired_sub), null, SPECIAL_ITEM_UPGRADE_ACCOUNT));
        }
        return subscriptionExpiredObjects;
    }

    // Inflated once and reused as the dictionary root's list header; the click listeners are set
    // again on every call.
    private View popularListsView = null;

    private View getPopularListsView() {
        if (popularListsView == null) {
            popularListsView = getLayoutInflater().inflate(R.layout.popular_lists_layout, null);
        }

        // Each button's tag holds the ID of the group it opens
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must parse as an integer group ID. The tap is logged to analytics with
                // that ID before the dictionary group is opened.
                String id = (String) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("ID", id);
                firebaseAnalytics.logEvent("popular_group_tapped", bundle);
                setGroup(TCDictionaryStore.getShared(TCHomeActivity.this).getGroupWithID(Integer.parseInt(id)), true);
            }
        };

        ViewGroup buttonsParent = (ViewGroup)popularListsView.findViewById(R.id.popularGroupsButtonViewGroup);
        for (int i = 0; i < buttonsParent.getChildCount(); i++) {
            Button button = (Button)buttonsParent.getChildAt(i);
            button.setOnClickListener(buttonClickListener);
        }

        return popularListsView;
    }

    @Override
    protected void addStructureResults(TCListView listView, TCButtonView buttonView, TCContentGroup group, int startIndex, boolean reverseIt, int limit, boolean toDictionary, boolean premiumNoAccess, boolean subscriptionExpired) {
        TCSearchableListLayout layout = (listView == dictionaryLayout.getResultsList()) ? dictionaryLayout : cardsLayout;
        if (group == null) {
            View listHeaderView = layout == dictionaryLayout ? getPopularListsView() : null;
            listView.addContent(null, 0, false, SPECIAL_HEADER_ROOT, layout == dictionaryLayout ? getSuperRootDictionaryObjects() : getRootlessCardStoreObjects(), startIndex, reverseIt, limit, listHeaderView, false);
        } else if (group.type == 0 && group.getGroupID() == 57301) {
            listView.addContent(group.name, R.drawable.badge_folder_up, false, -2, getTextbookObjects(), this, null, startIndex, reverseIt, limit, null, false);
        } else if (subscriptionExpired && group.type != 0) {
            listView.addContent(group.name, R.drawable.badge_folder_up, false, -2, getSubscriptionExpiredObjects(), this, null, startIndex, reverseIt, limit, null, false);
        } else if (premiumNoAccess) {
            listView.addContent(group.name, R.drawable.badge_folder_up, false, -2, getPremiumNoAccessObjects(), this, null, startIndex, reverseIt, limit, null, false);
        } else {
            super.addStructureResults(listView, buttonView, group, startIndex, reverseIt, limit, toDictionary, premiumNoAccess, subscriptionExpired);
        }
        // Recent searches are added only at the dictionary root, after the root rows. Their header
        // carries SPECIAL_HEADER_CLEAR_HISTORY, so tapping it offers to clear the history.
        if (group == null && layout == dictionaryLayout && dictionaryHistory != null) {
            // Build the history lists
            Vector<TCAbstractContent> historyResults = dictionaryHistory.allItems();
            TCCardStore.getShared(this).replaceContentsWhereFound(historyResults);   // Use the card store's versions of contents already in it
            if (historyResults != null && historyResults.size() > 0) {
                listView.addContent(getText(R.string.recent_searches), 0, false, SPECIAL_HEADER_CLEAR_HISTORY, historyResults, startIndex, reverseIt, limit, null, false);
            }
        }
    }

    @Override
    protected void addFooterButtons(TCButtonView buttonView, TCContentGroup group, boolean toDictionary, boolean isOCRResults) {
        if (isOCRResults || (!toDictionary && (group == null || group.type == 1))) {
            return;
        }
        if (getCheckableContents()) {
            if (group.type != 1) {
                buttonView.addButton(getString(R.string.import_these), R.id.btn_import_these, this, null);
                // The cancel button reuses the ID of the button that entered selection mode, so
                // the same onClick branch toggles the mode off.
                buttonView.addButton(getString(R.string.common_cancel), R.id.btn_import_some, this, null);
            }
        } else if (getCheckableGroupBehaviours().length > 0) {
            // Passing this as the long-click listener lets a long press on this button start
            // training without the method dialog.
            buttonView.addButton(getString(R.string.train_these), R.id.btn_train_these, this, this);
            // "Train previous" is offered only when lists were remembered for this group by an
            // earlier "train these".
            if (TCUser.getShared(this).getLastTrainingFolderListIDs(group.getGroupID()).length > 0) {
                buttonView.addButton(getString(R.string.train_previous), R.id.btn_train_previous, this, null);
            }
            buttonView.addButton(getString(R.string.common_cancel), R.id.btn_train_some, this, null);
        } else {
            super.addFooterButtons(buttonView, group, toDictionary, isOCRResults);
            if (group != null) {
                if (group.type == 1) {
                    if (TCUser.getShared(this).getVerifiedKind() != 2) {
                        buttonView.addButton(getString(R.string.train_all), R.id.btn_train_all, this, this);
                        if (group.behaviour == 0) {
                            buttonView.addButton(getString(R.string.train_some), R.id.btn_train_some, this, null);
                        }
                    }
                    if (group.behaviour == 1) {
                        buttonView.addButton(getString(R.string.auto_fill), R.id.btn_auto_fill, this, null);
                    }
                } else {
                    if (group.behaviour == 1) {
                        if (toDictionary) {
                            buttonView.addButton(getString(R.string.import_all), R.id.btn_import_all, this, null);
                            buttonView.addButton(getString(R.string.import_some), R.id.btn_import_some, this, null);
                        } else {
                            buttonView.addButton(getString(R.string.detail_create_flash_cards), R.id.btn_import_all, this, null);
                        }
                    }
                }
            }
        }
    }

    // True only during the synchronous onClick call made from onLongClick. onClick copies it into
    // a final local before starting any background work.
    private boolean longClicked = false;

    @Override
    public boolean onLongClick(View view) {
        longClicked = true;
        onClick(view);
        longClicked = false;
        return false;
    }

    @Override
    public void onClick(View view) {
        // Dispatches the activity's own footer and toolbar buttons; any ID not handled here goes
        // to the parent's onClick.
        int id = view.getId();

        if (id == R.id.btn_train_all || id == R.id.btn_train_these) {
            // A long click skips the training method dialog
            final boolean longClickIntensity = longClicked;
            final TCCardStore cardStore = TCCardStore.getShared(this);
            if (id == R.id.btn_train_these) {
                // The checked lists are remembered per group before loading, so "train previous"
                // can check them again later.
                TCUser.getShared(this).setLastTrainingFolderLists(getGroup(), getCheckedGroupItems(), true);
            }

            // Load the contents in the background so the Chinese characters can be collected
            TCPlatformDialogs.progressWithBackgroundTask(this, getString(R.string.common_wait),
                new TCPlatformDialogs.OnTaskListener<Pair<int[], Set<String>>>() {
                @Override
                public Pair<int[], Set<String>> taskInBackground(TCPlatformContext context) {
                    // Word IDs come from the checked lists or from the current group and all its
                    // descendants. The contents are then loaded so their characters can be
                    // collected.
                    int[] wordIDs;
                    if (id == R.id.btn_train_these) {
                        wordIDs = cardStore.getUniqueContentIDsInLists(TCHomeActivity.this, getCheckedGroupItems());
                    } else {
                        wordIDs = cardStore.getUniqueContentIDsInGroupAndItsDescendants(TCHomeActivity.this, getGroup());
                    }
                    ArrayList<TCAbstractContent> contents = new ArrayList<>();
                    cardStore.addContentsForIDs(wordIDs, wordIDs.length, new int[]{0, 1}, contents);

                    Set<String> uniqueChineseCharacters = TCAbstractContent.uniqueNonPunctuationChineseCharactersOf(10, contents);
                    // The pair's first element holds the IDs of the contents actually loaded, and
                    // its second the unique characters. The dialog and startTraining use their
                    // sizes to enable the writer and listener options.
                    return new Pair<>(TCAbstractContent.wordIDsInList(contents), uniqueChineseCharacters);
                }

                @Override
                public void finishOnMain(TCPlatformContext context, Pair<int[], Set<String>> cardIDsAndUniqueCharacters) {
                    // The activity may have closed while the task ran, so nothing is shown then.
                    // An empty or null result shows the "not enough cards" alert.
                    if (!isFinishing()) {
                        if (cardIDsAndUniqueCharacters != null && cardIDsAndUniqueCharacters.first.length > 0) {
                            if (longClickIntensity) {
                                startTraining(cardIDsAndUniqueCharacters);
                            } else {
                                showTrainingMethodDialog(cardIDsAndUniqueCharacters);
                            }
                        } else {
                            TCPlatformDialogs.alert(TCHomeActivity.this, R.string.not_enough_cards).show();
                        }
                    }
                }
            }).show();
        } else if (id == R.id.btn_train_previous) {
            // Remembered list IDs are kept only if the group still exists and still descends from
            // the current group. If none pass, nothing is checked.
            int[] previousIDs = TCUser.getShared(this).getLastTrainingFolderListIDs(getGroup().getGroupID());
            if (previousIDs.length > 0) {
                final TCCardStore cardStore = TCCardStore.getShared(this);
                TCContentGroup rootGroup = getGroup();
                List<TCContentGroup> restrictedGroups = new ArrayList<>();
                // Restrict to the lists that still descend from the current group
                for (int groupID : previousIDs) {
                    TCContentGroup group = cardStore.getGroupWithID(groupID);
                    if (group != null && cardStore.isGroupDescendedFrom(group, rootGroup)) {
                        restrictedGroups.add(group);
                    }
                }
                if (restrictedGroups.size() > 0) {
                    setCheckedItems(restrictedGroups);
                }
            }
        } else if (id == R.id.btn_train_some) {
            // Enters or leaves group selection mode for behaviours 1 and 2.
            toggleCheckableGroupBehaviours(true, 1, 2);
        } else if (id == R.id.btn_auto_fill) {
            // Cards to add are min(list maximum minus cards already in the group tree, 20). With a
            // maximum of 50: 45 existing gives 5, 10 existing gives min(40, 20) = 20, and 50
            // existing gives 0, which shows the list-full alert.
            int maxListCount = TCUser.getShared(this).getMaximumCardsPerList();
            int maxAutoAdd = 20;
            int cardsToAdd = Math.min(maxListCount - TCCardStore.getShared(this).getUniqueContentIDsInGroupAndItsDescendants(this, getGroup()).length, maxAutoAdd);
            if (cardsToAdd < 1) {
                TCPlatformDialogs.alert(this, getString(R.string.alert_auto_add_list_full, maxListCount)).show();
                return;
            }
            // Saved so the current group and search come back when the result returns.
            saveActiveTab();
            startActivityForResult(new Intent(this, TCAutoAddActivity.class)
                    .putExtra("group", TCBundle.contentGroupAsExtra(getGroup()))
                    .putExtra("max-cards", cardsToAdd), IntentRequests.REQUEST_FOR_AUTO_FILL);
        } else if (id == R.id.btn_import_some) {
            // Importing needs sync account details; without them the account screen opens instead
            // of selection mode.
            if (!TCUser.getShared(this).sufficientUserDetailsForSynch()) {
                startActivity(new Intent(this, AccountActivity.class));
            } else {
                toggleCheckableContents(true);
            }
        } else if (id == R.id.btn_import_these || id == R.id.btn_import_all) {
            if (!TCUser.getShared(this).sufficientUserDetailsForSynch()) {
                startActivity(new Intent(this, AccountActivity.class));
            } else {
                TCContentGroup parentGroup = getGroup();
                // IDs come from the checked items for "import these", or from every content of the
                // current group for "import all". Nothing happens if there are none.
                int[] ids = TCAbstractContent.wordIDsInList(id == R.id.btn_import_these ? getCheckedContentItems()
                        : TCContentBridge.storeForGroup(parentGroup, this).getContentsOfGroup(this, parentGroup));
                if (ids.length > 0) {
                    if (id == R.id.btn_import_these) {
                        toggleCheckableContents(true);
                    }
                    TCCardStore cardStore = TCCardStore.getShared(this);
                    TCContentGroup rootToDisplay = cardStore.getRoot();
                    ArrayList<TCContentGroup> listsToCheck = TCContentBridge.getAndVerifyExistenceOfLastListsImportedInto(this);
                    TCContentGroup targetParent;
                    // If lists last imported into still exist, the picker opens at the parent of
                    // the first of them with those lists pre-checked; otherwise it opens at the
                    // card store root. Only groups with behaviour 1 can be picked.
                    if (listsToCheck != null) {
                        // Open the picker at the parent of the list last imported into
                        TCContentGroup lastList = listsToCheck.get(0);
                        targetParent = cardStore.getParentOfGroup(lastList);
                    } else {
                        targetParent = null;
                    }
                    startActivityForResult(new Intent(this, TCBrowserActivity.Picker.class)
                            .putExtra("picker-tip", getString(R.string.import_picker_tip))
                            .putExtra("group", TCBundle.contentGroupAsExtra(targetParent != null ? targetParent : rootToDisplay))
                            .putExtra("picker-checked-groups", TCBundle.contentGroupsAsExtra(listsToCheck))
                            .putExtra("root-group", TCBundle.contentGroupAsExtra(rootToDisplay))
                            .putExtra("picker-group", TCBundle.contentGroupAsExtra(parentGroup))
                            .putExtra("picker-pickable-group-behaviours", new int[]{1})
                            .putExtra("picker-content-ids", ids)
                            .putExtra("picker-action-title", getString(R.string.import_here)), IntentRequests.REQUEST_FOR_IMPORT);
                }

            }
        } else if (id == R.id.btnUpdateCards) {
            // Syncing also needs account details; the tab state is saved before the update screen
            // opens.
            if (!TCUser.getShared(this).sufficientUserDetailsForSynch()) {
                startActivity(new Intent(this, AccountActivity.class));
            } else {
                saveActiveTab();
                startActivityForResult(new Intent(this, TCUpdateActivity.class), IntentRequests.REQUEST_FOR_UPDATE);
            }
        } else if (id == R.id.btnTour) {
            startActivity(new Intent(this, TCTourActivity.class));
        } else if (id == R.id.btnAppGallery) {
            openAppGallery();
        } else {
            super.onClick(view);
        }
    }

    //================================================================================
    // TCSearchableListLayout.OnSearchListener implementation
    //================================================================================

    @Override
    public void onSectionItemSelected(TCSearchableListLayout layout, TCAbstractSectionedListAdapter.Section parentSection, Object selectedItem) {
        // Special rows are handled here and return without calling the parent. A dictionary entry
        // is added to history, and the root list reloads so the new entry shows under recent
        // searches; the parent then opens the entry.
        if (selectedItem instanceof TCListAdapter.TCListObject) {
            switch (((TCListAdapter.TCListObject)selectedItem).tag) {
                case SPECIAL_ITEM_PRIVATE_ROOT: {
                    // The card store may have no root yet, and then the tap does nothing.
                    TCContentGroup rootGroup = TCCardStore.getShared(this).getRoot();
                    if (rootGroup != null) {
                        layout.animate(1, 0);
                        setGroup(rootGroup, true);
                    }
                    break;
                }
                case SPECIAL_ITEM_PUBLIC_ROOT:
                    layout.animate(1, 0);
                    setGroup(TCDictionaryStore.getShared(this).getRoot(), true);
                    break;
                case SPECIAL_ITEM_TEXTBOOKS:
                    // The tab state is saved before a fixed web address opens in an external
                    // browser task.
                    saveActiveTab();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case SPECIAL_ITEM_SHARED_ROOT:
                    layout.animate(1, 0);
                    setGroup(TCSharedStore.getShared(this).getRoot(), true);
                    break;
                case SPECIAL_ITEM_APP_GALLERY:
                    openAppGallery();
                    break;
                case SPECIAL_ITEM_UPGRADE_ACCOUNT:
                    startActivity(new Intent(this, AccountActivity.class));
                    break;
                case SPECIAL_ITEM_BETA:
                    // Send beta feedback by e-mail
                    Intent intentEmail = new Intent(Intent.ACTION_SEND);
                    intentEmail.putExtra(Intent.EXTRA_SUBJECT, "trainchinese beta");
                    intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"cs@vendor.example"});
                    try {
                        startActivity(Intent.createChooser(intentEmail, "Feedback"));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, getString(R.string.toast_share_email_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            return;
        } else if (selectedItem instanceof TCDictionaryEntry) {
            dictionaryHistory.addItem((TCDictionaryEntry) selectedItem);
            if (getGroup() == null) {
                layout.getResultsList().reloadData();
            }
        }
        super.onSectionItemSelected(layout, parentSection, selectedItem);
    }

    @Override
    public void onSectionHeaderSelected(TCSearchableListLayout layout, TCAbstractSectionedListAdapter.Section section) {
        // The parent handles the header first; the special headers are then recognised by their
        // data values.
        super.onSectionHeaderSelected(layout, section);

        if (section.isDataNonNullAndEqualTo(SPECIAL_HEADER_CLEAR_HISTORY)) {
            clearHistory();
        }
        if (section.isDataNonNullAndEqualTo(SPECIAL_HEADER_APP_GALLERY)) {
            openAppGallery();
        }
    }

    @Override
    public void onSearchResultsAccepted(TCSearchableListLayout layout, String text, Object selectedEntryAndHistoryRecord) {
        // The accepted text is not recorded for a query record tagged 10, or when the first row of
        // results is a section whose data is -11. Otherwise the sanitised text is added to history
        // if it is non-empty.
        if (selectedEntryAndHistoryRecord != null && selectedEntryAndHistoryRecord instanceof TCSearchQuery && ((TCSearchQuery) selectedEntryAndHistoryRecord).tag == 10) {
            return;
        }

        Object second = layout.getResultsList().getItemAtPosition(0);
        if (second != null && second instanceof TCAbstractSectionedListAdapter.Section && ((TCAbstractSectionedListAdapter.Section)second).isDataNonNullAndEqualTo(-11)) {
            return;
        }
        String sanitizedText = TCStringUtils.sanitise(text, true, true);
        if (dictionaryHistory != null && sanitizedText.length() > 0) {
            dictionaryHistory.addSimpleQuery(sanitizedText);
        }
    }

    //================================================================================
    // OCR
    //================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled. The camera check reads only
        // grantResults[0], which is the camera entry of the two permissions requested.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == IntentRequests.REQUEST_FOR_CAMERA_PERMISSIONS) {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOCRCameraActivity();
            } else {
                Toast.makeText(this, R.string.ocr_camera_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == IntentRequests.REQUEST_FOR_STORAGE_PERMISSIONS) {
            // A storage denial turns external storage off. A grant, a denial or a cancel all apply
            // the preferences again, which then loads history and handles the deep link.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                TCUser.getShared(this).setUseExternalStorage(false, true);
            }
            applyAssetStoragePreferencesOnSubsequentLaunch();
        }
    }

    @Override
    public void onSearchLayoutClickedOCRButton(TCSearchableListLayout layout) {
        // The camera activity needs both camera and storage permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together even when one is already granted, and the
            // result comes back as REQUEST_FOR_CAMERA_PERMISSIONS.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    IntentRequests.REQUEST_FOR_CAMERA_PERMISSIONS);
        } else {
            startOCRCameraActivity();
        }
    }

    private void startOCRCameraActivity() {
        startActivityForResult(new Intent(this, TCOCRCameraActivity.class), IntentRequests.REQUEST_FOR_OCR_PHOTO);
    }

    //================================================================================
    // Tabs
    //================================================================================

    private void flipTo(View viewToShow) {
        // Switching only when the index differs avoids replaying the fade for a view already
        // shown.
        int viewIndex = flipper.indexOfChild(viewToShow);
        if (flipper.getDisplayedChild() != viewIndex) {
            flipper.setDisplayedChild(viewIndex);
        }
    }

    // Each tab is a ToggleButton whose clicks go to activateTab.
    private void configureTab(int tabId) {
        ToggleButton tabButton = (ToggleButton)findViewById(tabId);
        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateTab((ToggleButton)v);
            }
        });
        tabButton.setChecked(false);
    }

    // Stores the current group ID (-1 for the root) and, for browse, the search text as tags on
    // the layout; activateTab reads them when the tab comes back. The help tab has nothing to
    // save.
    private void saveActiveTab() {
        if (activeTabId == R.id.tabBrowse) {
            TCContentGroup browseGroup = getGroup();
            dictionaryLayout.setTag(R.id.layout_tag_group_id, Integer.valueOf(browseGroup != null ? browseGroup.getGroupID() : -1));
            dictionaryLayout.setTag(R.id.layout_tag_search_string, dictionaryLayout.getSearchText());
        } else if (activeTabId == R.id.tabCards) {
            TCContentGroup cardsGroup = getGroup();
            cardsLayout.setTag(R.id.layout_tag_group_id, Integer.valueOf(cardsGroup != null ? cardsGroup.getGroupID() : -1));

        }
    }

    private void activateTab(int tabResId) {
        ToggleButton tabButton = (ToggleButton)findViewById(tabResId);
        activateTab(tabButton);
    }
    // Choosing the active tab again clears its saved tags, so it goes back to its root. Choosing
    // another tab leaves selection modes and saves the old tab's state. Settings opens preferences
    // and returns before activeTabId changes, so the current tab stays active and stays checked.
    // Visibility is set before updateBadges, which reads it.
    private void activateTab(ToggleButton tabButton) {
        if (tabButton == null) {
            return;
        }

        boolean restoreGroup = false;
        int newTabId = tabButton.getId();

        if (activeTabId == newTabId) {
            restoreGroup = true;
        } else {
            clearCheckedItems(false);
            checkableGroupBehaviours = new int[0];

            ToggleButton currentTab = (ToggleButton)findViewById(activeTabId);
            if (currentTab != null && newTabId != R.id.tabSettings) {
                currentTab.setChecked(false);
            }

            saveActiveTab();
        }

        if (newTabId == R.id.tabBrowse) {
            if (restoreGroup) {
                dictionaryLayout.setTag(R.id.layout_tag_group_id, null);
                dictionaryLayout.setTag(R.id.layout_tag_search_string, null);
            }
            // The dictionary side uses a null root, which is the super-root listing. A saved ID
            // above -1 reopens that dictionary group.
            setRootGroup(null);
            Integer groupID = (Integer)dictionaryLayout.getTag(R.id.layout_tag_group_id);
            setGroupLayout(dictionaryLayout);
            setGroup(groupID != null && groupID > -1 ? TCDictionaryStore.getShared(this).getGroupWithID(groupID) : null, true);
            String searchString = (String)dictionaryLayout.getTag(R.id.layout_tag_search_string);
            if (searchString != null) {
                dictionaryLayout.setSearchText(searchString, false);
            }

            flipTo(dictionaryLayout);
            tabButton.setChecked(true);
        } else if (newTabId == R.id.tabCards) {
            if (restoreGroup) {
                cardsLayout.setTag(R.id.layout_tag_group_id, null);
            }
            // The cards side's root is the card store root. A missing tag or -1 opens the root
            // itself.
            TCCardStore cardStore = TCCardStore.getShared(this);
            TCContentGroup rootGroup = cardStore.getRoot();
            setRootGroup(rootGroup);
            Integer groupID = (Integer)cardsLayout.getTag(R.id.layout_tag_group_id);
            setGroupLayout(cardsLayout);
            setGroup(groupID != null && groupID > -1 ? cardStore.getGroupWithID(groupID) : getRootGroup(), true);

            flipTo(cardsLayout);
            tabButton.setChecked(true);

            // The first-training tip is shown once, and only when the card store has a root.
            if (rootGroup != null && TCUser.getShared(this).oneTimeTip(TIP_FIRST_TRAIN)) {
                TCPlatformDialogs.alert(this, R.string.home_tip_first_train).show();
            }
        } else if (newTabId == R.id.tabSettings) {
            startActivityForResult(new Intent(this, TCPreferenceActivity.class), IntentRequests.REQUEST_FOR_SETTINGS);
            tabButton.setChecked(false);
            return;
        } else if (newTabId == R.id.tabHelp) {
            flipTo(helpLayout);
            tabButton.setChecked(true);
        }

        // The update button is hidden only in help, the tour button is shown only in help, and the
        // gallery button is shown whenever the gallery lists at least one package.
        updateCardsButton.setVisibility(newTabId != R.id.tabHelp ? View.VISIBLE : View.GONE);
        takeTheTourButton.setVisibility(newTabId == R.id.tabHelp ? View.VISIBLE : View.GONE);
        appGalleryButton.setVisibility(TCAppGalleryActivity.getPackageCount(this, variant) > 0 ? View.VISIBLE : View.GONE);

        activeTabId = newTabId;
        updateBadges();
    }

    //================================================================================
    // Card broadcasts
    //================================================================================

    private void startListeningToCardStore() {
        // The receiver and filter are built once and reused. Broadcasts without extras are
        // ignored.
        if (cardStoreChangeReceiver == null) {
            cardStoreChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    boolean majorRootChange = bundle.getBoolean("major-root-change");
                    // After a major root change, the cached dictionary rows are dropped, and the
                    // tab being shown is reset to its root with its saved tags cleared. The other
                    // tab's tags are left alone.
                    if (majorRootChange) {
                        // After a major change, both tabs go back to their roots
                        rootDictionaryObjects = null;

                        TCSearchableListLayout currentLayout = getGroupLayout();
                        if (currentLayout == cardsLayout) {
                            TCContentGroup rootGroup = TCCardStore.getShared(TCHomeActivity.this).getRoot();
                            cardsLayout.setTag(R.id.layout_tag_group_id, null);
                            setRootGroup(rootGroup);
                            setGroup(rootGroup, true);
                        } else if (currentLayout == dictionaryLayout) {
                            dictionaryLayout.setTag(R.id.layout_tag_group_id, null);
                            dictionaryLayout.setTag(R.id.layout_tag_search_string, null);
                            setRootGroup(null);
                            setGroup(null, true);
                        }
                    }

                    // While paused, the refresh is left to onResume; otherwise it runs at once.
                    if (paused) {
                        cardStoreChangeResponsePending = true;
                    } else {
                        respondToCardStoreChange();
                    }
                }
            };
        }

        if (cardStoreChangeFilter == null) {
            cardStoreChangeFilter = new IntentFilter();
            cardStoreChangeFilter.addAction("com.quanetia.trainchinese.broadcasts.CardStore");
        }

        registerReceiver(cardStoreChangeReceiver, cardStoreChangeFilter);
    }

    private void stopListeningToCardStore() {
        // Nulling both lets a later startListeningToCardStore build and register fresh objects.
        if (cardStoreChangeReceiver != null) {
            unregisterReceiver(cardStoreChangeReceiver);
        }
        cardStoreChangeReceiver = null;
        cardStoreChangeFilter = null;
    }

    private void respondToCardStoreChange() {
        // Refreshes the badge counts and resets the cards layout so it reflects the store's
        // current contents.
        updateBadges();

        cardsLayout.reset();
    }

    //================================================================================
    // Training popups
    //================================================================================

    private void showTrainingMethodDialog(final Pair<int[], Set<String>> cardIDsAndUniqueCharacters) {
        // The dialog preselects the last training method and silent setting. Its start-mode button
        // shows the current mode and relabels itself after a new choice. Confirming saves the
        // silent flag and method and starts training; any other outcome returns false.
        final TCUser user = TCUser.getShared(this);

        TCPlatformDialogs.customRadioResponses(this, getString(R.string.training_title), true,
            R.layout.training_method_dialog, new int[] { R.id.training_method_radio_group }, new int[] { trainingMethodToRadioButtonID(user.getLastTrainingMethod()) }, R.id.training_method_confirm,
            new TCPlatformDialogs.OnRadioResponsesListener() {
            @Override
            public void onShow(ViewGroup rootView) {
                CheckBox silentBox = (CheckBox)rootView.findViewById(R.id.training_silent_check_box);
                silentBox.setChecked(user.getLastTrainingSilent());

                final Button startModeButton = (Button)rootView.findViewById(R.id.training_start_mode_button);
                startModeButton.setText(Html.fromHtml(getString(R.string.training_starting_mode, TCL10NUtils.getNameAndHintsForMode(TCHomeActivity.this, user.getStartTrainingMode(), 0, false)[0])));
                startModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TCPreferenceActivity.startingModePreferences(TCHomeActivity.this, new TCPlatformDialogs.OnChooseModesListener() {
                            @Override
                            public void onChooseModes(int[] modes) {
                                startModeButton.setText(Html.fromHtml(getString(R.string.training_starting_mode, TCL10NUtils.getNameAndHintsForMode(TCHomeActivity.this, user.getStartTrainingMode(), 0, false)[0])));
                            }

                            @Override
                            public void onChooseLearnOrDelete() {}
                        });
                    }
                });

                // Unavailable options are disabled, and the selection moves to honesty if a
                // disabled option was preselected. For example, 250 cards with listener last used
                // opens with honesty checked and listener greyed out.
                if (cardIDsAndUniqueCharacters.first.length > MAX_CARDS_FOR_LISTENER) {
                    RadioButton listenerButton = (RadioButton)rootView.findViewById(R.id.training_method_listener);
                    if (listenerButton != null) {
                        listenerButton.setText(R.string.training_method_listener_disabled);
                        if (listenerButton.isChecked()) {
                            ((RadioButton)rootView.findViewById(R.id.training_method_honesty)).setChecked(true);
                        }
                        TCView.fadeDisable(listenerButton);
                    }
                }
                if (cardIDsAndUniqueCharacters.second.size() < MIN_CHARACTERS_FOR_WRITER) {
                    RadioButton writerButton = (RadioButton)rootView.findViewById(R.id.training_method_writer);
                    if (writerButton != null) {
                        writerButton.setText(R.string.training_method_writer_disabled);
                        if (writerButton.isChecked()) {
                            ((RadioButton)rootView.findViewById(R.id.training_method_honesty)).setChecked(true);
                        }
                        TCView.fadeDisable(writerButton);
                    }
                }
            }

            @Override
            public boolean onChooseRadioResponses(ViewGroup rootView, boolean confirm, int[] selectedResIDs) {
                if (!confirm) {
                    return false;
                }
                CheckBox silentBox = (CheckBox)rootView.findViewById(R.id.training_silent_check_box);
                boolean silent = silentBox.isChecked();
                user.setLastTrainingSilent(silent, false);

                int trainingMethod = radioButtonIDToTrainingMethod(selectedResIDs[0]);
                user.setLastTrainingMethod(trainingMethod, true);

                startTraining(cardIDsAndUniqueCharacters);

                return true;
            }
        }).show();
    }

    // Method codes are 0 honesty, 1 multiple choice, 2 writer and 3 listener. Any other code maps
    // to honesty, and the two methods are inverses for these four codes.
    private int trainingMethodToRadioButtonID(int trainingMethod) {
        switch (trainingMethod) {
            case 1:
                return R.id.training_method_multichoice;
            case 3:
                return R.id.training_method_listener;
            case 2:
                return R.id.training_method_writer;
            default:
                return R.id.training_method_honesty;
        }
    }

    private int radioButtonIDToTrainingMethod(int radioButtonId) {
        if (radioButtonId == R.id.training_method_multichoice) {
            return 1;
        } else if (radioButtonId == R.id.training_method_listener) {
            return 3;
        } else if (radioButtonId == R.id.training_method_writer) {
            return 2;
        } else {
            return 0;
        }
    }

    // True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY.
    public static boolean isAvailable(Context context, Intent intent) {
        final PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    // Starts training with the last saved method, after clearing any selection. Writer (2) and
    // listener (3) launch external apps, trying the full app before the lite one and offering a
    // store install if neither starts. Methods 0 and 1 run in TCTrainActivity.
    private void startTraining(Pair<int[], Set<String>> cardIDsAndUniqueCharacters) {
        clearCheckedItems(false);
        clearCheckableGroupBehaviours();

        TCUser user = TCUser.getShared(this);

        int trainingMethod = user.getLastTrainingMethod();
        if (trainingMethod == 2) {
            // Train in the separate writer app
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // The characters are concatenated into one string. The expiry is sent in seconds since
            // the epoch, and paid means verified kind 1.
            ComponentName cn = new ComponentName("com.quanetia.chinesewriter", "com.quanetia.chinesewriter.ChineseWriter");
            intent.setComponent(cn);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("pack-account", true);
            intent.putExtra("pack-training", true);
            StringBuilder builder = new StringBuilder();
            for (String uniqueChinese : cardIDsAndUniqueCharacters.second) {
                builder.append(uniqueChinese);
            }
            intent.putExtra("pack-characters", builder.toString());
            intent.putExtra("account-username", user.getUsername());
            intent.putExtra("account-paid", user.getVerifiedKind() == 1);
            intent.putExtra("account-expiry", user.getVerifiedExpiry().getTime() / 1000);

            try {
                firebaseAnalytics.logEvent("trained_chinese_writer", null);
                startActivity(withPasswordIfSignedAlike(intent, user.getPassword()));
            } catch (Exception e) {
                // setComponent changes the intent in place, so the availability check below tests
                // the lite component. Users who are not kind 1 see an alert before the lite writer
                // starts.
                ComponentName liteComponentName = new ComponentName("com.quanetia.chinesewriterlite", "com.quanetia.chinesewriterlite.ChineseWriter");
                final Intent liteIntent = withPasswordIfSignedAlike(intent.setComponent(liteComponentName), user.getPassword());
                if (user.getVerifiedKind() != 1 && isAvailable(this, intent)) {
                    TCPlatformDialogs.alert(this, R.string.lite_writer_free_user, new TCPlatformDialogs.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            try {
                                startActivity(liteIntent);
                            } catch (Exception e) {
                                promptToInstallWriter();
                            }
                        }
                    }).show();
                } else {
                    try {
                        startActivity(liteIntent);
                    } catch (Exception f) {
                        promptToInstallWriter();
                    }
                }
            }
            return;
        } else if (trainingMethod == 3) {
            // Train in the separate listener app
            if (cardIDsAndUniqueCharacters.first.length > MAX_CARDS_FOR_LISTENER) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (user.getVerified()) {
                intent.putExtra("account-username", user.getUsername());
            }
            intent.putExtra("list-training", true);
            ArrayList<String> cardStrings = new ArrayList<>();
            for (int wordID : cardIDsAndUniqueCharacters.first) {
                // Each card is sent as its word ID followed by ":5", so ID 42 becomes "42:5".
                cardStrings.add(wordID + ":5");
            }
            intent.putStringArrayListExtra("list-contents", cardStrings);
            ComponentName cn = new ComponentName("com.quanetia.chineselistener", "com.quanetia.chineselistener.controllers.MenuActivity");
            intent.setComponent(cn);
            try {
                firebaseAnalytics.logEvent("trained_audio_trainer", null);
                // Only ActivityNotFoundException is caught here, first for the full listener app
                // and then for the lite one; the second failure offers the store.
                startActivity(withPasswordIfSignedAlike(intent, user.getPassword()));
            } catch (ActivityNotFoundException e) {
                intent.setComponent(new ComponentName("com.quanetia.chineselistenerlite", "com.quanetia.chineselistener.controllers.MenuActivity"));
                try {
                    startActivity(withPasswordIfSignedAlike(intent, user.getPassword()));
                } catch (ActivityNotFoundException f) {
                    TCPlatformDialogs.confirm(this, R.string.install_listener, new TCPlatformDialogs.OnYesNoListener() {
                        @Override
                        public void onYes() {
                            TCAppGalleryActivity.openStore(TCHomeActivity.this, "com.quanetia.chineselistenerlite", variant);
                        }

                        @Override
                        public void onNo() {
                        }
                    }).show();
                }
            }
            return;
        } else {
            // In-app training returns as REQUEST_FOR_TRAINING; the saved tab state lets the
            // current group come back.
            saveActiveTab();
            if (trainingMethod == 1) {
                firebaseAnalytics.logEvent("trained_multichoice", null);
            } else {
                firebaseAnalytics.logEvent("trained_honesty", null);
            }
            startActivityForResult(new Intent(getContext(), TCTrainActivity.class).
                            putExtra("method", trainingMethod).
                            putExtra("card-ids", cardIDsAndUniqueCharacters.first).
                            putExtra("silent", user.getLastTrainingSilent()),
                    IntentRequests.REQUEST_FOR_TRAINING);
        }
    }

    /** The password goes with the username only to an app signed as this one is, never to another app under that name. */
    private Intent withPasswordIfSignedAlike(Intent intent, String password) {
        // The same intent object is reused for the lite retry, so an earlier password is removed
        // before the signature check runs against the new component.
        intent.removeExtra("account-password");
        if (intent.hasExtra("account-username") && getPackageManager().checkSignatures(getPackageName(), intent.getComponent().getPackageName()) == PackageManager.SIGNATURE_MATCH) intent.putExtra("account-password", password);
        return intent;
    }

    private void promptToInstallWriter() {
        TCPlatformDialogs.confirm(this, R.string.install_writer, new TCPlatformDialogs.OnYesNoListener() {
            @Override
            public void onYes() {
                TCAppGalleryActivity.openStore(TCHomeActivity.this, "com.quanetia.chinesewriterlite", variant);
            }

            @Override
            public void onNo() {
            }
        }).show();
    }

    //================================================================================
    // News
    //================================================================================

    private void updateNews(long freshEnough) {
        // The elapsed time since the last news check is measured in seconds. At 1800 seconds
        // against a limit of 3600 it returns early. Otherwise the last news date is set to 10
        // seconds ahead before downloading, so another resume during the download does not fetch
        // again.
        Date now = new Date();

        long dateSince = ((now.getTime() - TCUser.getShared(this).getLastNewsDate().getTime()) / 1000);
        if (dateSince < freshEnough) {
            return;
        }
        TCUser.getShared(this).setLastNewsDate(new Date(now.getTime() + (10 * 1000)), true);

        TCContentBridge.downloadNotifications(this, "com.quanetia.trainchinese", variant, new TCContentBridge.NotificationsListener() {
            @Override
            public void onNotificationReceived(int type, String message, byte[] details, LinkedHashMap<String, String> urls) {
                switch (type) {
                    case 0:
                        // Type 0 notifications open through the app gallery, with this activity
                        // handling any links they contain.
                        TCAppGalleryActivity.openNotification(TCHomeActivity.this, message, details, urls, TCHomeActivity.this);
                        break;
                    case 1:
                        for (String url : urls.values()) {
                            if (url != null && url.length() > 0) {
                                return;
                            }
                        }
                        break;
                }
            }

            @Override
            public void onAborted(int reason) {}
        });
    }

    //================================================================================
    // Badges
    //================================================================================

    private void updateBadges() {
        // The cards tab shows the count of cards with status 0 or 1. For a verified user who has
        // synced, the update button shows the count due to wake while it is visible. An unverified
        // user, or one who has never synced, always gets "!".
        TCCardStore store = TCCardStore.getShared(this);

        int cardCount = store.getCardCountWithEitherStatus(0, 1);
        if (cardCount > 0) {
            trainingTabBadge.setText(cardCount + "");
            trainingTabBadge.show();
        } else {
            trainingTabBadge.hide();
        }

        TCUser user = TCUser.getShared(this);
        if (user.getVerified() && user.getLastSuccessfulSynchDate() != null) {
            cardCount = store.getCardCountDueToWake();
            if (updateCardsButton.getVisibility() == View.VISIBLE && cardCount > 0) {
                updateButtonBadge.setText(cardCount + "");
                updateButtonBadge.show();
            } else {
                updateButtonBadge.hide();
            }
        } else {
            // Not verified or never synched
            updateButtonBadge.setText("!");
            updateButtonBadge.show();
        }

        boolean isVisible = appGalleryButton.getVisibility() == View.VISIBLE;
        // New apps are the gallery package count minus the count already seen, so 5 packages with
        // 3 seen shows "2". A hidden gallery button counts as 0.
        int newStoreCount = isVisible ? TCAppGalleryActivity.getPackageCount(this, variant) - TCUser.getShared(this).getSeenAppCount() : 0;
        if (newStoreCount > 0) {
            appGalleryBadge.setText(newStoreCount + "");
            appGalleryBadge.show();
        } else {
            appGalleryBadge.hide();
        }
    }

    private void openAppGallery() {
        // Marks every current package as seen before opening, so the next updateBadges clears the
        // gallery badge.
        int gotCount = TCAppGalleryActivity.getPackageCount(this, variant);
        TCUser.getShared(this).setSeenAppCount(gotCount, true);
        TCAppGalleryActivity.openGallery(this, variant);
    }

    //================================================================================
    // Activity results
    //================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are dispatched by request code, and intent extras may be null. Codes not handled
        // here go to the parent.
        Bundle extras = (intent != null) ? intent.getExtras() : null;

        if (requestCode == IntentRequests.REQUEST_FOR_IMPORT) {
            if (extras != null && resultCode == Activity.RESULT_OK) {
                int[] wordIDs = extras.getIntArray("picker-content-ids");
                // The picker returns the chosen word IDs, the source group and the target list. If
                // the source belongs to the shared store, its parent folder is used to offer
                // importing notes before the update prompt.
                final TCContentGroup sharedUserFolder = TCBundle.getContentGroup(extras, "picker-group");
                final TCContentGroup toList = TCBundle.getContentGroup(extras, "group");
                TCStore dataStore = TCContentBridge.storeForGroup(sharedUserFolder, this);
                if (dataStore == null) {
                    return;
                }
                final TCContentGroup simpleUserFolder = dataStore instanceof TCSharedStore ? dataStore.getParentOfGroup(sharedUserFolder) : null;
                TCContentBridge.importIntoCardStore(this, wordIDs, toList, dataStore, new TCContentBridge.AddedCardsListener() {
                    @Override
                    public void onAddedCards(List<TCAbstractContent> addedContents, TCCardStore cardStore, TCUser user, boolean accountRequired, boolean showContent, boolean showList, boolean accountCreationRequired) {
                        if (accountCreationRequired) {
                            startActivity(new Intent(TCHomeActivity.this, AccountActivity.class));
                        } else if (addedContents.size() > 0) {
                            if (simpleUserFolder != null) {
                                TCPlatformDialogs.confirm(TCHomeActivity.this, R.string.confirm_import_notes, new TCPlatformDialogs.OnYesNoListener() {
                                    @Override
                                    public void onYes() {
                                        // Request the contents' notes
                                        TCCardStore.getShared(TCHomeActivity.this).logGroupRequestsNotes(TCHomeActivity.this, simpleUserFolder.getGroupID(), toList);
                                        promptUpdate();
                                    }
                                    @Override
                                    public void onNo() {
                                        promptUpdate();
                                    }
                                }).show();
                            } else {
                                promptUpdate();
                            }
                        }
                    }

                    @Override
                    public void onAborted(int reason) {}
                });
            }
            return;
        }
        if (requestCode == IntentRequests.REQUEST_FOR_DEEP_LINKED_WORDS) {
            // The deep-link picker finishes this activity whatever its result.
            finish();
            return;
        }
        if (requestCode == IntentRequests.REQUEST_FOR_SETTINGS) {
            // Resetting activeTabId to -1 makes activateTab treat the cards tab as a switch rather
            // than a reselect, so the saved group is reopened instead of the root. Other tabs just
            // reload their group.
            if (activeTabId == R.id.tabCards) {
                activeTabId = -1;
                activateTab(R.id.tabCards);
            } else {
                reloadGroup(true);
            }
            TCUser user = TCUser.getShared(this);
            // Someone who entered account details in settings but is not verified yet is told to
            // run an update.
            if (user.sufficientUserDetailsForSynch() && !user.getVerified()) {
                TCPlatformDialogs.alert(this, R.string.alert_now_update).show();
            }
            return;
        }
        if (requestCode == IntentRequests.REQUEST_FOR_DETAIL || requestCode == IntentRequests.REQUEST_FOR_TRAINING) {
            if (extras != null && resultCode == Activity.RESULT_OK) {
                // A "text" extra switches to browse, searches it and records it in history; a
                // result without it returns to the cards tab.
                String text = extras.getString("text");
                if (text != null) {
                    activateTab(R.id.tabBrowse);
                    dictionaryLayout.setSearchText(text, false);
                    dictionaryHistory.addSimpleQuery(text);
                } else {
                    activateTab(R.id.tabCards);
                }
            }
            return;
        } else if (requestCode == IntentRequests.REQUEST_FOR_UPDATE) {
            // The first-training tip is shown after an update only on the cards tab and only when
            // cards exist.
            if (getGroupLayout() == cardsLayout && TCCardStore.getShared(this).getCardCount() > 0 && TCUser.getShared(this).oneTimeTip(TIP_FIRST_TRAIN)) {
                TCPlatformDialogs.alert(this, R.string.home_tip_first_train).show();
            }
            return;
        }
        if (requestCode == IntentRequests.REQUEST_FOR_AUTO_FILL) {
            if (extras == null) {
                return;
            }
            // Auto-fill may ask for an account upgrade; otherwise a sync is offered if any cards
            // were added.
            if (extras.getBoolean("upgrade", false)) {
                startActivity(new Intent(this, AccountActivity.class));
            } else if (extras.getInt("num-cards-added", 0) > 0) {
                promptUpdate();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void promptUpdate() {
        // Only the positive answer saves the tab state and opens the update screen.
        TCPlatformDialogs.confirm(this, R.string.app_name, R.string.confirm_import_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveActiveTab();
                startActivityForResult(new Intent(TCHomeActivity.this, TCUpdateActivity.class), IntentRequests.REQUEST_FOR_UPDATE);
            }
        }).show();
    }

    @Override
    protected void startSearch(final String appendedText) {
        activateTab(R.id.tabBrowse);
        dictionaryLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                dictionaryLayout.focusOnSearchBox(true);
                if (appendedText != null) {
                    dictionaryLayout.setSearchText(appendedText, false);
                    if (dictionaryHistory != null) {
                        dictionaryHistory.addSimpleQuery(appendedText);
                    }
                }
            }
        }, 200);
    }

    @Override
    public void handleUri(Uri uri) {
        if (!"tc-dictionary".equals(uri.getScheme())) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        }
        String code = uri.getQueryParameter("action");
        if ("discussion".equals(code)) {
            ContentDetailPagerActivity.startDetailsActivity(this, Integer.parseInt(uri.getQueryParameter("id")) , null, null);
        }
    }
}
