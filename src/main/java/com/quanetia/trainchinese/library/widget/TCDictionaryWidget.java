/*
 * Sets up each dictionary widget of this provider with two launch targets, both opening the home
 * activity. The button opens it plainly, and the search view opens it with "start-search" set to
 * true. No content is drawn; onUpdate only attaches the PendingIntents and pushes the views.
 */
package com.quanetia.trainchinese.library.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quanetia.trainchinese.library.R;

public class TCDictionaryWidget extends AppWidgetProvider {

	private static final String LOG_TAG = "TCDictionaryWidget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		ComponentName thisWidget = new ComponentName(context,
				TCDictionaryWidget.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int widgetId : allWidgetIds) {

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.dictionary_widget);

			// the button should open the home page

			PendingIntent pending = pendingHomeIntent(context, 2, false,
					widgetId);
			views.setOnClickPendingIntent(R.id.widget_button, pending);

			// the search input should open the home page with a keyboard

			pending = pendingHomeIntent(context, 3, true, widgetId);
			views.setOnClickPendingIntent(R.id.widget_search, pending);

			// perform changes

			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Calls differ only in extras, which PendingIntent matching ignores, so the request codes 2
	 * and 3 are what keep the button and search intents separate.
	 */
	private PendingIntent pendingHomeIntent(Context context, int requestCode,
			boolean autoSearch, int widgetId) {

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// the home activity is named by string rather than by class object

		ComponentName componentName = new ComponentName(context.getPackageName(), "com.quanetia.trainchinese.library.controller.TCHomeActivity");
		intent.setComponent(componentName);
		// With CLEAR_TOP and SINGLE_TOP, activities above an existing home activity are cleared,
		// and that instance receives the intent instead of a new one being made.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("start-search", autoSearch);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before making a new one
		// with these extras.
		return PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

}
