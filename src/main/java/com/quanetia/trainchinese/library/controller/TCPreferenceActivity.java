/*
 * Shows the settings screen from a preference XML and turns clicks on its entries into dialogs
 * that read and write the shared TCUser settings. It also serves as the TCPlatformContext that
 * those dialogs are built against. Mode and learning-condition changes go on to TCCardStore, which
 * rewrites the stored cards and reports back through a callback. The public static helpers
 * (first-time setup, starting-mode picker, asset storage reload) take any TCPlatformContext, so
 * other screens can run them as well. onResume refreshes the account summary each time the screen
 * comes back to the front.
 */
package com.quanetia.trainchinese.library.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.HanziDecompositionIndex;
import com.quanetia.trainchinese.shared.model.HanziIndex;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCDictionaryStore;
import com.quanetia.trainchinese.shared.model.TCOCRStorage;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.model.TCVersionedAsset;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;
import com.quanetia.trainchinese.shared.utils.TCVersionedAssetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TCPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, TCPlatformContext {

    private static final String LOG_TAG = "TCPreferenceActivity";
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Keys whose clicks are sent to onPreferenceClick. A key that the XML does not define is
     * skipped quietly in onCreate.
     */
    private final static String CLICKABLE_PREF_KEYS[] = {
            "accountPref",
            "startPref",
            "chineseFormPref",
            "defaultPref",
            "useExternalStoragePref",
            "learningConditionPref",
            "animationSpeedPref",
            "devResetGroupChangesPref",
            "trainWithNotesPref",
            "versionPref",
            "privacyPref",
            "adConsentPref",
    };

    /**
     * Countdown for the hidden entry-count alert. Each click on versionPref takes one off, and the
     * alert starts on the sixth click, when the value reaches -1.
     */
    int versionPrefClicksRemaining = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The preferences must be inflated before any findPreference call below, or those lookups
        // find nothing.
        addPreferencesFromResource(R.xml.preferences);

        for (String prefKey : TCPreferenceActivity.CLICKABLE_PREF_KEYS) {
            Preference pref = findPreference(prefKey);
            if (pref != null) {
                pref.setOnPreferenceClickListener(this);
            }
        }

        // Fallback values for the version summary if the package lookup fails.
        String versionName = "unknown";
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "<< WARNING: Unable to determine software version! >>");
        }
        findPreference("versionPref").setSummary(getString(R.string.pref_summary_version_format, versionName, versionCode));

        // Only Boolean values are passed on to TCUser, with both trailing flags set. Returning
        // false for any other value makes the framework reject the change.
        findPreference("useFlexibleTraining").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (o instanceof Boolean) {
                    TCUser.getShared(TCPreferenceActivity.this).setUseFlexibleTraining((Boolean) o, true, true);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, not just in onCreate, so the summary reflects any login or
        // subscription change made in AccountActivity.
        updateUserInfo();
    }

    /**
     * Picks one of three summaries. An unverified user counts as logged out, verified kind 0
     * counts as free, and any other kind counts as a subscriber.
     */
    private void updateUserInfo() {
        Preference accountPref = findPreference("accountPref");

        if (!TCUser.getShared(this).getVerified()) {
            // Not logged in
            accountPref.setSummary(R.string.pref_summary_my_account_logged_out);
        } else if (TCUser.getShared(this).getVerifiedKind() == 0) {
            // Free
            accountPref.setSummary(R.string.pref_summary_my_account_logged_in_free);
        } else {
            // Paid
            accountPref.setSummary(R.string.pref_summary_my_account_logged_in_subscriber);
        }
    }

    /**
     * Both read and write external-storage permissions must be granted; either one missing gives
     * false.
     */
    private static boolean hasPermissionsForExternalStorage(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both permissions in one request. The result comes back to the given activity's
     * onRequestPermissionsResult under permRequestCode.
     */
    public static void requestPermissionsForExternalStorage(Activity activity, int permRequestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, permRequestCode);
    }

    /**
     * The keys handled in the first chain work for any user. Every key after the chain needs a
     * verified user, and an unknown key still returns true.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals("privacyPref")) {
            // FLAG_ACTIVITY_NEW_TASK makes the browser open as its own task, outside this
            // activity's back stack.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(com.quanetia.trainchinese.shared.utils.TCServerConstants.URL_PRIVACY_POLICY));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
            return true;
        } else if (key.equals("adConsentPref")) {
            // Shows both promos again and resets the consent type to 0, then tells the user the
            // consent choice was reset.
            TCUser.getShared(this).setHideQuizPromo(false, false);
            TCUser.getShared(this).setHideWriterPromo(false, false);
            TCUser.getShared(this).setAdConsentType(0, true);
            TCPlatformDialogs.alert(this, R.string.settings_ad_consent_reset_note).show();
            return true;
        } else if (key.equals("versionPref")) {
            versionPrefClicksRemaining--;
            if (versionPrefClicksRemaining < 0) {
                // Shows the dictionary's entry count. Once the counter has gone negative, every
                // later click shows it again.
                TCPlatformDialogs.alert(this, TCDictionaryStore.getShared(this).getNumberOfEntries() + " entries").show();
            }
            return true;
        } else if (key.equals("devResetGroupChangesPref")) {
            TCPlatformDialogs.confirm(this, R.string.confirm_reset_group_changes, new TCPlatformDialogs.OnYesNoListener() {
                @Override
                public void onYes() {
                    // Deletes the group log file only if the store returns one, then tells the
                    // user an update is now required.
                    File groupChanges = TCCardStore.getShared(TCPreferenceActivity.this).getGroupLogFile(TCPreferenceActivity.this);
                    if (groupChanges != null) {
                        groupChanges.delete();
                    }
                    TCPlatformDialogs.alert(TCPreferenceActivity.this, R.string.alert_just_changed_update_required).show();
                }

                @Override
                public void onNo() {
                }
            }).show();
            return true;
        } else if (key.equals("animationSpeedPref")) {
            showAnimationSpeedDialog();
            return true;
        } else if (key.equals("useExternalStoragePref")) {
            // If TCUser reports external storage on but either permission is missing, the checkbox
            // and the stored flag go back to false and permissions are requested. Returning false
            // marks the click as not handled.
            if (TCUser.getShared(this).getUseExternalStorage() && !hasPermissionsForExternalStorage(this)) {
                ((CheckBoxPreference)findPreference("useExternalStoragePref")).setChecked(false);
                TCUser.getShared(this).setUseExternalStorage(false, true);
                requestPermissionsForExternalStorage(this, IntentRequests.REQUEST_FOR_STORAGE_PERMISSIONS);
                return false;
            }

            // Reloads the assets to the location now stored. The listener does nothing because
            // this screen shows no progress for the reload.
            applyAssetStoragePreferences(this, new AssetStorageListener() {
                @Override
                public void onApplied(boolean success) {

                }

                @Override
                public void onRequiresExternalStoragePermission() {

                }
            });

            return true;
        } else if (key.equals("chineseFormPref")) {
            showChineseFormDialog();
            return true;
        } else if (key.equals("accountPref")) {
            startActivity(new Intent(this, AccountActivity.class));
            return true;
        }

        // From here on, every action needs a verified account.
        TCUser user = TCUser.getShared(this);
        if (user.getVerified()) {
            if (key.equals("trainWithNotesPref")) {
                showTrainWithNotesDialog();
            } else if (key.equals("learningConditionPref")) {
                showLearningConditionDialog();
            } else if (key.equals("startPref")) {
                // Passing a null listener means the chosen starting mode is only saved, with no
                // further callback.
                startingModePreferences(this, null);
            } else if (key.equals("defaultPref")) {
                // This lock is set by applyDefaultModesToAllCards and blocks default-mode edits
                // until the next sync.
                if (TCUser.getShared(this).getLockModeSettingsUntilNextSynch()) {
                    TCPlatformDialogs.alert(this, R.string.alert_cant_change_update_required).show();
                    return true;
                }

                byte trainingModeSet = user.getDefaultTrainingModes();
                // The choices offered are the current default set widened to every mode that
                // applies to the user's Chinese form. Only the modes already in the set start out
                // selected.
                final int allModes[] = TCCardTrainingUtils.modesInSet(TCCardTrainingUtils.setWithModesInSetAndAllApplicableToChineseForm(trainingModeSet, user.getChineseForm()), false);
                boolean allSelections[] = TCCardTrainingUtils.selectionsInSet(allModes, trainingModeSet);
                TCPlatformDialogs.trainingModes(this, getString(R.string.default_modes), true, allModes, allSelections, new TCPlatformDialogs.OnChooseModesListener() {
                    @Override
                    public void onChooseModes(int[] chosenModes) {
                        // An empty choice is refused with an alert and nothing is saved.
                        if (chosenModes.length == 0) {
                            TCPlatformDialogs.alert(TCPreferenceActivity.this, R.string.alert_choose_modes).show();
                            return;
                        }

                        saveDefaultModes(chosenModes);
                    }

                    @Override
                    public void onChooseLearnOrDelete() {

                    }
                }).show();
            }
        } else {
            // Users with no username are asked to get started. Users who have a username but are
            // not verified are told an update is needed first.
            TCPlatformDialogs.alert(this, user.getUsername() == null ? R.string.alert_get_started : R.string.alert_first_update_required).show();
        }

        return true;
    }

    private void showAnimationSpeedDialog() {
        // Offers five speeds, from 4000 down to 250, each paired with a hint string in the same
        // order. The user's current speed is preselected, and the chosen level is saved straight
        // to TCUser.
        TCPlatformDialogs.levels(this, getString(R.string.pref_title_animation_speed), getString(R.string.pref_summary_animation_speed), new int[] { 4000, 2000, 1000, 500, 250 }, new String[] { getString(R.string.pref_hint_animation_speed_4), getString(R.string.pref_hint_animation_speed_3), getString(R.string.pref_hint_animation_speed_2), getString(R.string.pref_hint_animation_speed_1), getString(R.string.pref_hint_animation_speed_0) }, TCUser.getShared(this).getAnimationSpeed(), 4000, R.layout.level_generic, R.id.level_seekbar, R.id.level_text, new TCPlatformDialogs.OnChooseLevelListener() {
            @Override
            public void onChooseLevel(int level) {
                TCUser.getShared(TCPreferenceActivity.this).setAnimationSpeed(level, true);
            }
        }).show();
    }

    private void showTrainWithNotesDialog() {
        // The radio group is preselected from the stored notes type. Saving converts the chosen
        // button ID back to a type: 0, 1 or 2.
        TCPlatformDialogs.customRadioResponses(this, getContext().getString(R.string.pref_title_train_with_notes), true, R.layout.pref_dialog_train_with_notes, new int[] { R.id.radioGroupTrainWithNotes }, new int[] { trainWithNotesTypeToRadioButtonID(TCUser.getShared(this).getTrainWithNotesType()) }, R.id.btnSaveTrainWithNotesType, new TCPlatformDialogs.OnRadioResponsesListener() {
            @Override
            public void onShow(ViewGroup view) {

            }

            @Override
            public boolean onChooseRadioResponses(ViewGroup layout, boolean success, int[] chosenResponseIDs) {
                // With no valid choice, the callback returns false and nothing is saved.
                if (!success) {
                    return false;
                }
                int radioButtonTrainWithNotesType = radioButtonIDToTrainWithNotesType(chosenResponseIDs[0]);
                TCUser.getShared(TCPreferenceActivity.this).setTrainWithNotesType(radioButtonTrainWithNotesType, true);
                return true;
            }
        }).show();
    }

    private void showChineseFormDialog() {
        // The form in effect when the dialog opens is kept so the save step can tell whether it
        // changed.
        final int preselectedChineseForm = TCUser.getShared(this).getChineseForm();
        final int[] preselectedChineseFormRadioButtonId = new int[] { chineseFormToRadioButtonID(preselectedChineseForm) };

        TCPlatformDialogs.customRadioResponses(this, getContext().getString(R.string.chinese_type), true, R.layout.pref_dialog_chinese_form, new int[] { R.id.radioGroupChineseForm }, preselectedChineseFormRadioButtonId, R.id.btnSaveChineseForm, new TCPlatformDialogs.OnRadioResponsesListener() {
            @Override
            public void onShow(ViewGroup customView) {

            }

            @Override
            public boolean onChooseRadioResponses(ViewGroup customView, boolean success, int[] chosenResponseIDs) {
                if (!success) {
                    TCPlatformDialogs.alert(TCPreferenceActivity.this, R.string.please_pick_one, R.string.alert_choose_chinese).show();
                    return false;
                }
                int radioButtonChineseForm = radioButtonIDToChineseForm(chosenResponseIDs[0]);
                // The extra alert appears only when the form actually changed. For example, going
                // from 10 (simplified button) to 20 (traditional button) shows it.
                if (preselectedChineseForm != radioButtonChineseForm) {
                    TCPlatformDialogs.alert(TCPreferenceActivity.this, R.string.alert_chosen_chinese).show();
                }

                // The form is saved even when it is unchanged.
                TCUser.getShared(TCPreferenceActivity.this).setChineseForm(radioButtonChineseForm, true, true);
                return true;
            }
        }).show();
    }

    private void showLearningConditionDialog() {
        final int preselectedLearningCondition = TCUser.getShared(this).getLearningCondition();
        final int[] preselectedLearningConditionRadioButtonId = new int[] { learningConditionToRadioButtonID(preselectedLearningCondition) };

        TCPlatformDialogs.customRadioResponses(this, getContext().getString(R.string.learning_conditions), true, R.layout.pref_dialog_learning_condition, new int[] { R.id.radioGroupLearningCondition }, preselectedLearningConditionRadioButtonId, R.id.btnSaveLearningCondition, new TCPlatformDialogs.OnRadioResponsesListener() {
            @Override
            public boolean onChooseRadioResponses(ViewGroup layout, boolean success, final int[] chosenResponseIDs) {
                if (!success) {
                    TCPlatformDialogs.alert(TCPreferenceActivity.this, R.string.please_pick_one, R.string.alert_choose_learning_condition).show();
                    return false;
                }

                // Lower values are the more relaxed conditions: 1 relaxed, 2 normal, 4 strict.
                // Moving to a lower value, for example from 4 to 2, first asks for confirmation
                // and applies the change only on the confirm button. Moving up, or staying the
                // same, applies it at once.
                final int learningCondition = radioButtonIDToLearningCondition(chosenResponseIDs[0]);
                if (learningCondition < preselectedLearningCondition) {
                    TCPlatformDialogs.confirm(TCPreferenceActivity.this, R.string.learning_conditions, R.string.learning_conditions_less_strict, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyLearningCondition(learningCondition);
                        }
                    }).show();
                } else {
                    applyLearningCondition(learningCondition);
                }
                // Returns true in both branches, including when the change still waits on the
                // confirmation dialog.
                return true;
            }

            @Override
            public void onShow(ViewGroup customView) {

            }
        }).show();
    }

    /**
     * Saves the condition first, then rewrites the cards with status 0 or 1 under a progress
     * dialog.
     */
    private void applyLearningCondition(final int learningCondition) {
        TCUser.getShared(this).setLearningCondition(learningCondition, true, true);

        TCPlatformDialogs.progressWithBackgroundTask(this, getString(R.string.applying_changes), new TCPlatformDialogs.OnTaskListener<Boolean>() {
            private boolean finished = false;
            // Filled in by the store callback and read by finishOnMain. This is the number of
            // cards the store reports as changed.
            private int learnedOrSlept = 0;

            @Override
            public Boolean taskInBackground(TCPlatformContext platformContext) {
                List<TCCard> allKnownOrLearning = TCCardStore.getShared(TCPreferenceActivity.this).getAllCardsWithEitherStatus(0, 1);
                TCCardStore.getShared(TCPreferenceActivity.this).applyLearningConditionToCards(TCPreferenceActivity.this, allKnownOrLearning, learningCondition, new TCCardStore.OnApplyChangesListener() {
                    @Override
                    public void onFinishedApplyingChanges(int changed) {
                        finished = true;
                        learnedOrSlept = changed;
                    }
                });
                // The store reports completion through a callback. The background task waits here,
                // checking the flag every 100 ms, so that finishOnMain runs only after the cards
                // are updated. An interrupt ends the wait with false.
                while (!finished) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void finishOnMain(TCPlatformContext platformContext, Boolean success) {
                // The alert shows the changed-card count captured from the store callback.
                TCPlatformDialogs.alert(TCPreferenceActivity.this, getString(R.string.condition_changed, learnedOrSlept)).show();
            }
        }).show();
    }

    private void saveDefaultModes(final int[] chosenModes) {
        // The same empty check as in the dialog callback, so an empty choice never reaches TCUser.
        if (chosenModes.length == 0) {
            return;
        }

        TCUser user = TCUser.getShared(this);
        byte prevSet = user.getDefaultTrainingModes();
        // Folds the chosen modes into one set value. If it equals the stored set, the method
        // returns without saving or asking anything.
        int set = TCCardTrainingUtils.setWithModes(chosenModes);
        if (prevSet == set) {
            // no changes
            return;
        }
        user.setDefaultTrainingModes(set, true, true);
        // If the current starting mode is not in the new set, the starting mode is reset to mode
        // 8. The confirmation text then mentions that change.
        boolean startingModeChanged = !TCCardTrainingUtils.isModeInSet(user.getStartTrainingMode(), set);
        if (startingModeChanged) {
            user.setStartTrainingMode(8, true, true);
        }
        TCPlatformDialogs.confirm(this, getString(R.string.training_modes), getText(startingModeChanged ? R.string.confirm_apply_modes_to_all_start_changed : R.string.confirm_apply_modes_to_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cards are rewritten only when the user confirms. Declining leaves the new
                // defaults saved but leaves existing cards as they are.
                applyDefaultModesToAllCards();
            }
        }).show();
    }

    private void applyDefaultModesToAllCards() {
        TCUser user = TCUser.getShared(this);
        List<TCCard> allKnownOrLearning = TCCardStore.getShared(this).getAllCardsWithEitherStatus(0, 1);
        byte set = user.getDefaultTrainingModes();
        // Locks default-mode editing until the next sync. The defaultPref branch checks this lock
        // before it opens the dialog again.
        user.setLockModeSettingsUntilNextSynch(true, true);
        final TCPlatformDialogs.Showable progressDialog = TCPlatformDialogs.progress(this, getString(R.string.applying_changes), true);
        progressDialog.show();
        // Applies the set together with the user's current learning condition to the cards with
        // status 0 or 1. The progress dialog is hidden only in the completion callback.
        TCCardStore.getShared(this).applyTrainingModeSetWithLearningConditionToCards(this, allKnownOrLearning, set, user.getLearningCondition(), new TCCardStore.OnApplyChangesListener() {
            @Override
            public void onFinishedApplyingChanges(int changed) {
                progressDialog.hide();
                TCPlatformDialogs.alert(TCPreferenceActivity.this, R.string.alert_just_changed_update_required).show();
            }
        });
    }

    /**
     * Public and static so other screens can show the starting-mode picker. The optional listener
     * is told about the choice after it has been saved.
     */
    public static void startingModePreferences(final TCPlatformContext context, final TCPlatformDialogs.OnChooseModesListener chooseModesListener) {
        int startingMode = TCUser.getShared(context).getStartTrainingMode();
        // Only modes in the user's default set are offered.
        final int allModes[] = TCCardTrainingUtils.modesInSet(TCUser.getShared(context).getDefaultTrainingModes(), true);
        int startingModeSet = TCCardTrainingUtils.setWithModes(startingMode);
        // Preselects the starting mode's own single-mode set, or 256 when that set comes out as 0.
        boolean allSelections[] = TCCardTrainingUtils.selectionsInSet(allModes, startingModeSet == 0 ? 256 : startingModeSet);
        TCPlatformDialogs.trainingModes(context, context.getString(R.string.pref_title_starting_mode), false, allModes, allSelections, new TCPlatformDialogs.OnChooseModesListener() {
            @Override
            public void onChooseModes(int[] chosenModes) {
                // A null or empty choice falls back to mode 8. chosenModes[0] is then always safe
                // to read and is the value saved.
                if (chosenModes == null || chosenModes.length == 0) {
                    chosenModes = new int[] { 8 };
                }
                TCUser.getShared(context).setStartTrainingMode(chosenModes[0], true, true);

                if (chooseModesListener != null) {
                    chooseModesListener.onChooseModes(chosenModes);
                }
            }

            @Override
            public void onChooseLearnOrDelete() {

            }
        }).show();
    }

    /**
     * Runs the welcome dialog. The user must pick a storage location, and related language apps
     * may be suggested. The caller's listener hears either that assets were applied or that
     * storage permission is still needed.
     */
    public static void firstTimePreferences(final TCPlatformContext context, final Activity activity, final AssetStorageListener listener) {
        List<String> deviceLanguages = new ArrayList<>();
        // On API 24 and later, all configured locales are read. Only tags with exactly two hyphen
        // parts add their language, so "es-MX" adds "es" but "en" alone or "zh-Hans-CN" adds
        // nothing. Older versions use just the default locale's language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (String tag : Resources.getSystem().getConfiguration().getLocales().toLanguageTags().split(",")) {
                String[] parts = tag.split("-");
                if (parts.length == 2) {
                    deviceLanguages.add(parts[0].toLowerCase());
                }
            }
        } else {
            deviceLanguages.add(Locale.getDefault().getLanguage().toLowerCase());
        }

        final List<String> deviceSuggestedLanguages = new ArrayList<>();
        // Suggestions are built only when this build's language_code is "en". For example, if the
        // suggested list holds "es" and "ru" and the device has "es" and "en", only "es" is kept.
        if (context.getString(R.string.language_code).equals("en")) {
            for (String suggestedLanguage : context.getString(R.string.suggested_languages).split(",")) {
                if (deviceLanguages.contains(suggestedLanguage)) {
                    deviceSuggestedLanguages.add(suggestedLanguage);
                }
            }
        }

        TCPlatformDialogs.customRadioResponses(context, context.getString(R.string.welcome_title), false, R.layout.pref_dialog_first_time, new int[]{R.id.radioGroupStorage}, new int[0], R.id.btnStartUsing, new TCPlatformDialogs.OnRadioResponsesListener() {
            @Override
            public void onShow(ViewGroup customView) {
                // Each of the three buttons is visible only if its language is among the
                // suggestions. The whole block stays hidden when there are none.
                if (!deviceSuggestedLanguages.isEmpty()) {
                    ViewGroup suggestedLanguagesLayout = (ViewGroup) customView.findViewById(R.id.suggestedLanguagesLayout);

                    Button btnEnglishChinese = (Button) customView.findViewById(R.id.btnEnglishChinese);
                    Button btnSpanishChinese = (Button) customView.findViewById(R.id.btnSpanishChinese);
                    Button btnRussianChinese = (Button) customView.findViewById(R.id.btnRussianChinese);

                    btnEnglishChinese.setVisibility(deviceSuggestedLanguages.contains("en") ? View.VISIBLE : View.GONE);
                    btnSpanishChinese.setVisibility(deviceSuggestedLanguages.contains("es") ? View.VISIBLE : View.GONE);
                    btnRussianChinese.setVisibility(deviceSuggestedLanguages.contains("ru") ? View.VISIBLE : View.GONE);

                    suggestedLanguagesLayout.setVisibility(View.VISIBLE);

                    View.OnClickListener languageClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String packageName = null;
                            int viewId = view.getId();
                            if (viewId == R.id.btnEnglishChinese) {
                                packageName = "com.quanetia.trainchinese";
                            } else if (viewId == R.id.btnSpanishChinese) {
                                packageName = "com.quanetia.trainchinese.es";
                            } else if (viewId == R.id.btnRussianChinese) {
                                packageName = "com.quanetia.trainchinese.ru";
                            }

                            // The analytics event is logged for every click, even when the view
                            // matches no button and packageName stays null. The store opens only
                            // for a known button.
                            Bundle bundle = new Bundle();
                            bundle.putString("package_name", packageName);
                            FirebaseAnalytics.getInstance(context.getAndroidContext()).logEvent("selected_alternative_app", bundle);

                            if (packageName != null) {
                                TCAppGalleryActivity.openStore(context.getAndroidContext(), packageName, 27);
                            }
                        }
                    };
                    btnEnglishChinese.setOnClickListener(languageClickListener);
                    btnSpanishChinese.setOnClickListener(languageClickListener);
                    btnRussianChinese.setOnClickListener(languageClickListener);
                } else {
                    ViewGroup suggestedLanguagesLayout = (ViewGroup) customView.findViewById(R.id.suggestedLanguagesLayout);
                    suggestedLanguagesLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onChooseRadioResponses(ViewGroup customView, boolean success, int[] chosenResponseIds) {
                if (!success) {
                    // Without a storage choice, the callback alerts and returns false, and nothing
                    // is stored.
                    TCPlatformDialogs.alert(context, R.string.alert_choose_storage).show();
                    return false;
                }

                boolean useExternalStorage = chosenResponseIds[0] == R.id.radioExternal;
                // If external storage is chosen without both permissions, the listener is told and
                // nothing is saved. The caller must request the permissions and show this dialog
                // again.
                if (useExternalStorage && !hasPermissionsForExternalStorage(activity)) {
                    listener.onRequiresExternalStoragePermission();
                    return false;
                }

                // The choice is stored before the reload because applyAssetStoragePreferences
                // loads assets against the saved location.
                TCUser.getShared(context).setUseExternalStorage(useExternalStorage, true);
                applyAssetStoragePreferences(context, listener);

                return true;
            }
        }).show();
    }

    /**
     * Loads and updates the dictionary, OCR storage and both hanzi indexes. On completion, the
     * stored external-storage flag is set to the location that was actually used (savedToLocation
     * 1). Success means no asset failed.
     */
    public static void applyAssetStoragePreferences(final TCPlatformContext platformContext, final AssetStorageListener listener) {
        try {
            TCVersionedAssetManager.loadAndUpdateAssets(platformContext, new TCVersionedAssetManager.TCVersionedAssetManagerListener() {
                @Override
                public void onFinishedUpdatingAssets(List<TCVersionedAsset> successAssets, List<TCVersionedAsset> failAssets, int savedToLocation) {
                    TCUser.getShared(platformContext).setUseExternalStorage(savedToLocation == 1, true);

                    listener.onApplied(failAssets.isEmpty());
                }
            }, true, TCDictionaryStore.getShared(platformContext), TCOCRStorage.getShared(), HanziDecompositionIndex.shared, HanziIndex.shared);
        } catch (TCVersionedAssetManager.TCInvalidLocationException e) {
        }
    }

    /**
     * Returns this activity. The dialog builders use it to look up strings.
     */
    private Context getContext() {
        return this;
    }

    @Override
    public String getLanguageCode() {
        // Language of this build, read from resources. firstTimePreferences compares it with "en".
        return getString(R.string.language_code);
    }

    /**
     * Maps the stored Chinese form to its radio button: 21, 12 and 20 have their own buttons, and
     * any other value selects the simplified button.
     */
    private int chineseFormToRadioButtonID(int chineseForm) {
        switch (chineseForm) {
            case 21:
                return R.id.radioTraditionalThenSimplified;
            case 12:
                return R.id.radioSimplifiedThenTraditional;
            case 20:
                return R.id.radioTraditional;
            default:
                return R.id.radioSimplified;
        }
    }

    private int learningConditionToRadioButtonID(int learningCondition) {
        switch (learningCondition) {
            case 1:
                return R.id.radioLearningConditionRelaxed;
            case 4:
                return R.id.radioLearningConditionStrict;
            default:
                return R.id.radioLearningConditionNormal;
        }
    }

    /**
     * The inverse of chineseFormToRadioButtonID. Any unknown button ID gives 10, the simplified
     * form.
     */
    private int radioButtonIDToChineseForm(int radioButtonId) {
        if (radioButtonId == R.id.radioTraditional) {
            return 20;
        } else if (radioButtonId == R.id.radioSimplifiedThenTraditional){
            return 12;
        } else if (radioButtonId == R.id.radioTraditionalThenSimplified){
            return 21;
        } else { // R.id.radioSimplified
            return 10;
        }
    }

    /**
     * The inverse of learningConditionToRadioButtonID. Any unknown ID gives 2, the normal
     * condition.
     */
    private int radioButtonIDToLearningCondition(int radioButtonId) {
        if (radioButtonId == R.id.radioLearningConditionRelaxed) {
            return 1;
        } else if (radioButtonId == R.id.radioLearningConditionStrict){
            return 4;
        } else {
            return 2;
        }
    }

    /**
     * The inverse of trainWithNotesTypeToRadioButtonID. Any unknown ID gives 0.
     */
    private int radioButtonIDToTrainWithNotesType(int radioButtonId) {
        if (radioButtonId == R.id.radioTrainOnlyWithNotes) {
            // train only (these) notes
            return 1;
        } else if (radioButtonId == R.id.radioTrainAlsoWithNotes){
            // train also (these) notes
            return 2;
        } else {
            // don't train (these) notes
            return 0;
        }
    }

    private int trainWithNotesTypeToRadioButtonID(int trainWithNotesType) {
        switch (trainWithNotesType) {
            case 1:
                return R.id.radioTrainOnlyWithNotes;
            case 2:
                return R.id.radioTrainAlsoWithNotes;
            default:
                return R.id.radioTrainWithoutNotes;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Lets platform code that only holds a TCPlatformContext reach this activity as an Android
     * Context.
     */
    @Override
    public Context getAndroidContext() {
        return this;
    }

    /**
     * Callback contract for firstTimePreferences and applyAssetStoragePreferences. In the welcome
     * dialog, exactly one of the two methods is called for a storage choice that passes the
     * permission check.
     */
    public interface AssetStorageListener {
        /**
         * Assets were just saved to the proper location. Dismiss any alerts, progress dialogs, etc.
         */
        public void onApplied(boolean success);

        /**
         * External storage permissions are required to continue. Request necessary permissions via
         * TCPreferenceActivity#requestPermissionsForExternalStorage or by other means.
         */
        public void onRequiresExternalStoragePermission();
    }
}
