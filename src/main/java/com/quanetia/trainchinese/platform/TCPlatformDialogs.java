/*
 * Builds the app's Android dialogs and toasts: text input, alerts, yes/no prompts, progress
 * indicators, custom-layout button and radio dialogs, a level slider, a training-mode chooser and
 * a tips list. The factories build and return their dialogs without showing them, so the caller
 * calls show(). Results come back through the small listener interfaces declared at the top. The
 * int-resource overloads resolve their strings through the platform context and delegate to the
 * CharSequence versions. Alert and confirm overloads without a title use the app name. Some
 * dialogs write straight into arrays the caller passes in, such as the selected-mode flags.
 */
package com.quanetia.trainchinese.platform;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;

import java.util.Vector;

public final class TCPlatformDialogs {
	
	public static interface OnInputListener {
		public void onInput(String text);
	}
	
	public static interface OnDismissListener {
		public void onDismiss();
	}
	
	public static interface OnYesNoListener {
		public void onYes();
		public void onNo();
	}
	
	public static interface OnChooseLevelListener {
		public void onChooseLevel(int level);
	}
	
	public static interface OnChooseCardAmountListener {
		public void onChooseCardAmount(int amount);
	}
	
	public static interface OnCancelListener {
		public void onCancel();
	}
	
	/**
	 * onChooseModes receives the chosen mode values in list order; onChooseLearnOrDelete fires
	 * from the optional close button in a custom title.
	 */
	public static interface OnChooseModesListener {
		public void onChooseModes(int[] learnModes);
		public void onChooseLearnOrDelete();
	}
	
	public static interface OnButtonResponsesListener {
		public void onChooseButtonResponse(int buttonID);
	}
	
	/**
	 * onChooseRadioResponses gets one checked-button ID per group, with -1 for an unchecked group,
	 * and returns true to let the dialog close; onShow runs whenever the dialog is shown.
	 */
	public static interface OnRadioResponsesListener {
		public boolean onChooseRadioResponses(ViewGroup dialogView, boolean allRadioGroupsChecked, int[] valueForEachRadioGroup);
		public void onShow(ViewGroup dialogView);
	}
	
	public static interface OnShowListener {
		public void onShow();
	}
	
	/**
	 * Handle returned by progress: show displays the dialog and hide dismisses it.
	 */
	public static interface Showable {
		public void show();
		public void hide();
	}
	
	/**
	 * progressWithBackgroundTask passes the value returned by taskInBackground on to finishOnMain.
	 */
	public static interface OnTaskListener<T> {
		T taskInBackground(TCPlatformContext context);
		void finishOnMain(TCPlatformContext context, T object);
	}

	/**
	 * Show an input prompt
	 */
	public static AlertDialog input(final TCPlatformContext context, int titleResID, int hintResID, boolean singleLine, CharSequence initialText, final OnInputListener onInput) {
		return input(context, context.getText(titleResID), context.getText(hintResID), singleLine, initialText, onInput);
	}
	
	/**
	 * Show an input prompt
	 */
	public static AlertDialog input(final TCPlatformContext context, CharSequence title, CharSequence hint, boolean singleLine, CharSequence initialText, final OnInputListener onInput) {
		
		// The platform context is cast directly to an Android Context here, so the object passed
		// in must also be one or the cast throws.
		final Context androidContext = (Context)context;
		
		final EditText input = new EditText(androidContext);
		input.setSingleLine(singleLine);
		input.setHint(hint);
		
		// A null initial text leaves the field empty so only the hint shows.
		if (initialText != null)
			input.setText(initialText);
		
		final AlertDialog result = new AlertDialog.Builder(androidContext)
		.setTitle(title)
		.setView(input)
		.setPositiveButton(context.getString(R.string.common_submit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Submit hands over the text first, then hides the soft keyboard through the
				// field's window token; Cancel only hides the keyboard.
				onInput.onInput(input.getText().toString());
				((InputMethodManager)androidContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		})
		.setNegativeButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((InputMethodManager)androidContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		}).create();
		
		// When the field gains focus the dialog window is set to keep the soft keyboard visible.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		
		// Returned unshown; the caller must call show().
		return result;
	}

	/**
	 * Show an alert with a specified message
	 */
	public static AlertDialog alert(final TCPlatformContext context, int resID, OnDismissListener onDismiss) {
		return alert(context, context.getString(R.string.app_name), context.getText(resID), onDismiss);
	}
	
	/**
	 * Show an alert with a specified message
	 */
	public static AlertDialog alert(final TCPlatformContext context, int resID) {
		return alert(context, context.getString(R.string.app_name), context.getText(resID));
	}
	
	/**
	 * Show an alert with a specified message
	 */
	public static AlertDialog alert(final TCPlatformContext context, CharSequence message) {
		return alert(context, context.getString(R.string.app_name), message, null);
	}
	
	/**
	 * Show an alert with a specified message
	 */
	public static AlertDialog alert(final TCPlatformContext context, CharSequence message, OnDismissListener onDismiss) {
		return alert(context, context.getString(R.string.app_name), message, onDismiss);
	}
	
	/**
	 * Show an alert with a specified message and title
	 */
	public static AlertDialog alert(final TCPlatformContext context, int titleResID, int messageResID) {
		return alert(context, context.getString(titleResID), context.getText(messageResID), null);
	}
	
	/**
	 * Show an alert with a specified message and title
	 */
	public static AlertDialog alert(final TCPlatformContext context, String title, CharSequence message) {
		return alert(context, title, message, null);
	}

	/**
	 * Show an alert with a specified message and title
	 */
	public static AlertDialog alert(final TCPlatformContext context, String title, CharSequence message, final OnDismissListener onDismiss) {
		// Not cancelable, so Back and outside touches don't close it; the Close button has no
		// listener and simply dismisses.
		AlertDialog result = new AlertDialog.Builder(context.getAndroidContext())
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setNeutralButton(context.getString(R.string.common_close), null)
			.create();
		// The dismiss listener runs on any dismissal, which here means the Close button.
		if(onDismiss != null)
			result.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					onDismiss.onDismiss();
				}
			});
		return result;
	}
	
	/**
	 * Show a prompt for a yes / no answer
	 */
	public static AlertDialog confirm(TCPlatformContext context, int titleResID, int messageResID, final OnYesNoListener onYesNo) {
		return confirm(context, context.getString(titleResID), context.getText(messageResID), onYesNo);
	}
	
	/**
	 * Show a prompt for a yes / no answer
	 */
	public static AlertDialog confirm(TCPlatformContext context, int messageResID, final OnYesNoListener onYesNo) {
		return confirm(context, context.getString(R.string.app_name), context.getText(messageResID), onYesNo);
	}
	
	/**
	 * Show a prompt for a yes / no answer
	 */
	public static AlertDialog confirm(TCPlatformContext context, int titleResID, int messageResID, final DialogInterface.OnClickListener onYes) {
		return confirm(context, context.getString(titleResID), context.getText(messageResID), onYes, null);
	}
	
	/**
	 * Show a prompt for a yes / no answer
	 */
	public static AlertDialog confirm(TCPlatformContext context, String title, CharSequence message, final DialogInterface.OnClickListener onYes) {
		return confirm(context, title, message, onYes, null);
	}
	
	/**
	 * Show a prompt for a yes / no answer
	 */
	public static AlertDialog confirm(TCPlatformContext context, String title, CharSequence message, final OnYesNoListener onYesNo) {
		// Adapts the yes/no listener onto the two button callbacks; the dialog closes after either
		// one.
		return confirm(context, title, message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				onYesNo.onYes();
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				onYesNo.onNo();
			}
		});
	}
	
	/**
	 * Show a prompt for a yes / no answer
	 */
	public static AlertDialog confirm(TCPlatformContext context, String title, CharSequence message, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		// Not cancelable, so the user must answer; a null onYes or onNo just closes the dialog
		// when that button is pressed.
		return new AlertDialog.Builder(context.getAndroidContext())
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(context.getString(R.string.common_yes), onYes)
			.setNegativeButton(context.getString(R.string.common_no), onNo)
			.create();
	}
	
	/**
	 * Show a non-cancelable progress dialog with message
	 */
	public static Showable progress(final TCPlatformContext context, final String message, final boolean indeterminate) {
		return progress(context, message, indeterminate, null);
	}
	
	/**
	 * Shared by both progress builders. The dialog can be cancelled with Back only when an
	 * onCancel listener is given, and never by touching outside it.
	 */
	private static ProgressDialog internalProgress(final TCPlatformContext context, final String message, final boolean indeterminate, final OnCancelListener onCancel) {
		ProgressDialog progress = new ProgressDialog(context.getAndroidContext());
		progress.setIndeterminate(indeterminate);
		progress.setMessage(message);
		progress.setCanceledOnTouchOutside(false);
		if (onCancel != null) {
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onCancel.onCancel();
				}
			});
		} else
			progress.setCancelable(false);
		return progress;
	}
	
	/**
	 * Show a dialog with message and user-hookable cancel event
	 */
	public static Showable progress(final TCPlatformContext context, final String message, final boolean indeterminate, final OnCancelListener onCancel) {
		// Wraps the dialog so callers see only show and hide; hide calls dismiss, so the window is
		// removed rather than just hidden.
		final ProgressDialog progress = internalProgress(context, message, indeterminate, onCancel);
		return new Showable() {
			public void show() {
				progress.show();
			}
			public void hide() {
				progress.dismiss();
			}
		};
	}
	
	/**
	 * Always indeterminate and not cancelable. The task starts from the show listener, so nothing
	 * runs until the caller shows the returned dialog, and each show starts a new run.
	 */
	public static <T> ProgressDialog progressWithBackgroundTask(final TCPlatformContext context, final String message, final OnTaskListener<T> onTask) {
		final ProgressDialog progress = internalProgress(context, message, true, null);
		progress.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				new TCPlatformAsyncTask<Void, Void, T>() {
					protected T doInBackground(Void... p) {
						return onTask.taskInBackground(context);
					}
					protected void onPostExecute(T x) { 
						// Any exception from dismissing is swallowed so finishOnMain still
						// receives the result.
						try { progress.dismiss(); } catch (Exception e) { }
						onTask.finishOnMain(context, x);
					}
				}.executeInParallel();
			}
		});
		return progress;
	}
	
	public static void upgradeForMoreLists(final TCPlatformContext context) {
		
	}
	
	public static AlertDialog customButtonResponses(final Context context, int dialogResourceID, final int[] buttonResourceIDs, final OnButtonResponsesListener onButtonResponses) {
		// The builder uses the app dialog theme and no title; the inflated layout supplies the
		// whole content.
		AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_Dialog_TrainChinese)).setCustomTitle(null);
		ViewGroup dialogView = (ViewGroup)LayoutInflater.from(context).inflate(dialogResourceID, null);
		// Not cancelable, so only the listed buttons close the dialog.
		final AlertDialog r = b.setCancelable(false).setView(dialogView).create();
		
		// Every ID in buttonResourceIDs must name a Button in the layout, or this cast or the call
		// on a null lookup throws. A click reports that button's own resource ID and then
		// dismisses.
		for (final int ID : buttonResourceIDs)
			((Button)dialogView.findViewById(ID)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					onButtonResponses.onChooseButtonResponse(ID);
					r.dismiss();
				}
			});
		
		return r;
	}

	public static AlertDialog customRadioResponses(final TCPlatformContext context, final String headerText, boolean cancelable, int dialogResourceID, final int[] radioGroupIDs, final int[] initialSelectedRadioIDs, int buttonID, final OnRadioResponsesListener onRadioResponses) {
		AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context.getAndroidContext(), R.style.Theme_Dialog_TrainChinese)).setCustomTitle(null);
		final ViewGroup dialogView = (ViewGroup)LayoutInflater.from(context.getAndroidContext()).inflate(dialogResourceID, null);
		final AlertDialog r = b.setCancelable(cancelable).setView(dialogView).create();
		Button buttonView = (Button)dialogView.findViewById(buttonID);
		
		// Each ID here must name a RadioButton in the layout. Checking one inside a RadioGroup
		// unchecks that group's previous choice, so with two IDs in one group the later one wins.
		for (int radioID : initialSelectedRadioIDs) {
			RadioButton radio = (RadioButton)dialogView.findViewById(radioID);
			radio.setChecked(true);
		}
		
		// A missing button only leaves the dialog without a submit handler.
		if (buttonView != null)
			buttonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					//check all have values and get them
					int[] valueForEachGroupID = new int[radioGroupIDs.length];
					boolean allChecked = true;
					int index = -1;
					// index advances even for groups that aren't found, so each value stays
					// aligned with its position in radioGroupIDs; a missing group keeps 0 and
					// doesn't clear allChecked. Example: in groups A and B, A checked on button X
					// and B unchecked give [X, -1] and allChecked false.
					for (int groupID : radioGroupIDs) {
						index++;
						RadioGroup group = (RadioGroup)dialogView.findViewById(groupID);
						if (group == null)
							continue;
						valueForEachGroupID[index] = group.getCheckedRadioButtonId();
						if (allChecked && valueForEachGroupID[index] != -1) {
							//ok
						} else
							allChecked = false;
					}
					
					// The listener decides whether to close: returning false keeps the dialog open
					// so the choice can be corrected.
					if (onRadioResponses.onChooseRadioResponses(dialogView, allChecked, valueForEachGroupID))
						r.dismiss();
				}
			});
			
		// Hands the listener the inflated view each time the dialog appears.
		r.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface arg0) {
				onRadioResponses.onShow(dialogView);
			}
		});
		return r;
	}
	
	/**
	 * levels maps seek bar positions to level values. descriptions may be shorter than levels, and
	 * later positions then keep the last text shown.
	 */
	public static AlertDialog levels(final Context context, String title, String headerText, final int[] levels, final String[] descriptions, int initialLevel, final int maxLevel, int layoutID, int seekBarID, int descriptionViewID, final OnChooseLevelListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(Html.fromHtml(headerText));
		LinearLayout linearParent = (LinearLayout)LayoutInflater.from(context).inflate(layoutID, null);
		final SeekBar seekBar = (SeekBar)linearParent.findViewById(seekBarID);
		final TextView descriptionView = (TextView)linearParent.findViewById(descriptionViewID);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar sb, int i, boolean fromUser) {
				// Moving onto a level above maxLevel snaps back to the nearest lower allowed
				// position. Position 0 is tried last, so if only position 0 is allowed, the bar
				// returns there.
				if (levels[i] > maxLevel) {
					//we are trying to set beyond the max level
					for (int j = i - 1; j >= 0; j--) {
						// Example: levels {1, 2, 3, 4} with maxLevel 2 and a drag to position 3.
						// levels[3] is 4, position 2 holds 3 and position 1 holds 2, so the bar
						// goes to 1. That setProgress fires this listener again with i = 1, which
						// sets the description.
						if (levels[j] <= maxLevel) {
							sb.setProgress(j);
							return;
						}
					}
				}
				// Also reached when no lower position is allowed, and the bar then stays where it
				// was dragged.
				if (i < descriptions.length)
					descriptionView.setText(descriptions[i]);
			}

			public void onStartTrackingTouch(SeekBar arg0) { }

			public void onStopTrackingTouch(SeekBar arg0) { }
			
		});
		// Positions run from 0 to levels.length - 1, one per level.
		seekBar.setMax(levels.length - 1);
		// Selects the first position whose level equals initialLevel. If none matches, the bar
		// keeps its layout-defined progress and no description is set here.
		for (int i = 0; i < levels.length; i++) {
			if (levels[i] == initialLevel) {
				seekBar.setProgress(i);
				// Set directly because setProgress doesn't fire the listener when the bar is
				// already at that position.
				if (i < descriptions.length)
					descriptionView.setText(descriptions[i]);
				break;
			}
		}

		builder.setPositiveButton(context.getString(R.string.common_submit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (listener == null)
					return;
				// Reports the level value at the current position, not the position itself.
				listener.onChooseLevel(levels[seekBar.getProgress()]);
			}
		});

		return builder.setView(linearParent).create();
		
		
	}
	
	public static AlertDialog trainingModes(final TCPlatformContext context, final String headerText, final boolean multiSelect, final int[] trainingModes, final boolean[] selectedTrainingModes, final OnChooseModesListener listener) {
		// The -1 IDs select the plain title path, with headerText as the title.
		return trainingModes(context, -1, -1, -1, -1, headerText, null, null, multiSelect, trainingModes, selectedTrainingModes, listener);
	}
	
	public static AlertDialog trainingModes(final TCPlatformContext context, int layoutID, int titleViewID, int messageViewID, int closeViewID, String titleString, String message, String closeString, final boolean multiSelect, final int[] trainingModes, final boolean[] selectedTrainingModes, final OnChooseModesListener listener) {
		
		Vector<CharSequence> modeNames = new Vector<CharSequence>();
		for (int mode : trainingModes) {
			// Each list row shows the mode name in bold over its hint, both from
			// TCL10NUtils.getNameAndHintsForMode.
			String[] nameAndHint = TCL10NUtils.getNameAndHintsForMode(context, mode, 0, false);
			modeNames.add(Html.fromHtml("<b>" + nameAndHint[0] + "</b><br/>" + nameAndHint[1]));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getAndroidContext());
		
		CharSequence[] viewableStrings = new CharSequence[modeNames.size()];
		modeNames.toArray(viewableStrings);
		if (!multiSelect) {
			// Single choice preselects the first true flag; -1 leaves no row selected when none is
			// true.
			int selectedTrainingModeIndex = -1;
			for (int i = 0; i < selectedTrainingModes.length; i++) {
				if (selectedTrainingModes[i]) {
					selectedTrainingModeIndex = i;
					break;
				}
			}
			builder.setSingleChoiceItems(viewableStrings, selectedTrainingModeIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Writes straight into the caller's array, so after a click exactly one flag
					// is true.
					for (int i = 0; i < selectedTrainingModes.length; i++)
						selectedTrainingModes[i] = false;
					selectedTrainingModes[which] = true;
				}
			});
		} else
			builder.setMultiChoiceItems(viewableStrings, selectedTrainingModes, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Refuses to uncheck the last checked mode: when no other flag is true, the
					// row is re-checked in the list and the listener returns early.
					if (!isChecked) {
						//unchecking -- check if all the others are false
						boolean allfalse = true;
						for (int i = 0; i < selectedTrainingModes.length; i++) {
							if (i != which && selectedTrainingModes[i]) {
								allfalse = false;
								break;
							}
						}
						if (allfalse) {
							//then re-check the clicked one and exit
							((AlertDialog)dialog).getListView().setItemChecked(which, true);
							return;
						}
					}
					// The caller's array is updated in place on each accepted click.
					selectedTrainingModes[which] = isChecked;
				}
			});
		
		builder.setPositiveButton(R.string.common_submit, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				if (listener == null)
					return;
				// Two passes: count the true flags to size the result, then copy the matching mode
				// values in list order. Example: flags {true, false, true} with modes {10, 20, 30}
				// give {10, 30}.
				int count = 0;
				for (int i = 0; i < selectedTrainingModes.length; i++) {
					if (selectedTrainingModes[i])
						count++;
				}
				int[] results = new int[count];
				count = 0;
				for (int i = 0; i < selectedTrainingModes.length; i++) {
					if (selectedTrainingModes[i]) {
						results[count] = trainingModes[i];
						count++;
					}
				}
				listener.onChooseModes(results);
			}
			
		});
		
		Button closeButton = null;
		
		// A layout ID above -1 switches to a custom title view, which must contain the title and
		// message view IDs; the close view is optional.
		if (layoutID > -1) {
			View customTitleView = LayoutInflater.from(context.getAndroidContext()).inflate(layoutID, null);
			builder.setCustomTitle(customTitleView);
			((TextView)customTitleView.findViewById(titleViewID)).setText(titleString);
			((TextView)customTitleView.findViewById(messageViewID)).setText(message);
			if (closeViewID > -1) {
				closeButton = (Button)customTitleView.findViewById(closeViewID);
				closeButton.setText(closeString);
			}
		} else
			builder.setTitle(titleString);
		
		final AlertDialog dialog = builder.create();
		
		// The close button dismisses first, then calls onChooseLearnOrDelete.
		if (closeButton != null)
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					dialog.dismiss();
					listener.onChooseLearnOrDelete();
				}
			});
		
		return dialog;
	}
	
	public static Toast customToast(TCPlatformContext context, CharSequence text, int layoutID, int textViewID) {
		// With no subtext the subtext view ID is never looked up, so -1 is never used here.
		return customToast(context, text, null, layoutID, textViewID, -1);
	}
		
	public static Toast customToast(TCPlatformContext context, CharSequence text, CharSequence subText, int layoutID, int textViewID, int subTextViewID) {
		View layout = LayoutInflater.from(context.getAndroidContext()).inflate(layoutID, null);
		TextView textView = (TextView)layout.findViewById(textViewID);
		textView.setText(text);
		if (subText != null)
			((TextView)layout.findViewById(subTextViewID)).setText(subText);
		// A short-duration toast whose content is the inflated layout; the caller shows it.
		Toast toast = new Toast(context.getAndroidContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		return toast;
	}
	
	/**
	 * Builds a scrollable list that pairs each message with a snapshot image of the matching view.
	 */
	public static AlertDialog viewTips(final Context context, final String title, final View[] views, final CharSequence[] messages, int tipLayoutID, int tipImageViewID, int tipTextViewID) {
		
		ScrollView scroll = new ScrollView(context);
		scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		LinearLayout tips = new LinearLayout(context);
		tips.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		tips.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(tips);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Pairs views and messages by index up to the shorter array; a null view gives a text-only
		// tip.
		for (int i = 0; i < Math.min(views.length, messages.length); i++) {
			final View view = views[i];
			CharSequence message = messages[i];
			
			// A view that is GONE is skipped together with its message.
			if (view != null && view.getVisibility() == View.GONE)
				continue;
			
			View tipLayout = inflater.inflate(tipLayoutID, null);
			TextView textView = (TextView)tipLayout.findViewById(tipTextViewID);
			ImageView imageView = (ImageView)tipLayout.findViewById(tipImageViewID);
			
			if (view != null) {
				//we need to save it as an image
				final int width = view.getWidth();
				final int height = view.getHeight();
				// A view with no size yet, such as one not laid out, is skipped entirely, message
				// included, since a zero-size bitmap can't be created.
				if (width <= 0 || height <= 0)
					continue;
				// Draws the view's current appearance into an ARGB_8888 bitmap the size of the
				// view.
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				view.draw(canvas);
				imageView.setImageBitmap(bitmap);
			}
			textView.setText(message);
			tips.addView(tipLayout);
		}
		// Not cancelable; only the Close button dismisses it.
		return new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(scroll)
			.setCancelable(false)
			.setNeutralButton(context.getString(R.string.common_close), null).create();
	
	}
	
}
