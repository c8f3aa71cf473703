/*
 * Fills each placed card widget of this provider with a randomly picked card. It shows the card's
 * Chinese in the user's chosen script order, then pinyin and translation, or a no-cards message
 * when the store has none. Every text slot goes through setTextViewValueOrHideIfNull, so a null
 * value hides that slot. Tapping the widget body or its refresh view broadcasts an update that
 * reruns onUpdate, and the button opens the home activity with this widget's id.
 */
package com.quanetia.trainchinese.library.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.controller.TCHomeActivity;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.util.List;
import java.util.Random;

public class TCCardWidget extends AppWidgetProvider {

	private static final String LOG_TAG = "TCCardWidget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		ComponentName thisWidget = new ComponentName(context, TCCardWidget.class);
		// All ids of this provider are redrawn, not only the appWidgetIds passed in, so one
		// refresh tap redraws every card widget.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		TCPlatformContext platformContext = TCPlatformContext.Implementation.platformContextFromContext(context);
		
		for (int widgetId : allWidgetIds) {

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.card_widget);
			// Cards are fetched and a new Random is made inside the loop, so each widget gets its
			// own pick, which may still be the same card.
			List<TCCard> cards = TCCardStore.getShared(platformContext).getAllCards();
			
			if ((cards != null) && (cards.size() > 0)) {
				
				Random rand = new Random();
				TCCard randomCard = cards.get(rand.nextInt(cards.size()));

				// Any form value other than 20, 12 or 21 takes the default: simplified only, with
				// the secondary Chinese line hidden.
				switch (TCUser.getShared(platformContext).getChineseForm()) {
				default:
					setTextViewValueOrHideIfNull(views, R.id.widget_textPrimaryChinese, randomCard.getChineseSimplified());
					setTextViewValueOrHideIfNull(views, R.id.widget_textSecondaryChinese, null);
					break;
				
				case 20: // traditional only
					setTextViewValueOrHideIfNull(views, R.id.widget_textPrimaryChinese, randomCard.getChineseTraditional());
					setTextViewValueOrHideIfNull(views, R.id.widget_textSecondaryChinese, null);
					break;

				case 12: // both, simplified first
					setTextViewValueOrHideIfNull(views, R.id.widget_textPrimaryChinese, randomCard.getChineseSimplified());
					setTextViewValueOrHideIfNull(views, R.id.widget_textSecondaryChinese, randomCard.getChineseTraditional());
					break;
				
				case 21: // both, traditional first
					setTextViewValueOrHideIfNull(views, R.id.widget_textPrimaryChinese, randomCard.getChineseTraditional());
					setTextViewValueOrHideIfNull(views, R.id.widget_textSecondaryChinese, randomCard.getChineseSimplified());
					break;
					
				}	
			
				setTextViewValueOrHideIfNull(views, R.id.widget_textPrimaryLatin, randomCard.getPinyin());
				setTextViewValueOrHideIfNull(views, R.id.widget_textSecondaryLatin, randomCard.getTranslation());

			} else {

				// With no cards, only the primary Latin line stays visible, holding the no-cards
				// message.
				setTextViewValueOrHideIfNull(views, R.id.widget_textPrimaryLatin, context.getString(R.string.widget_no_cards));
				setTextViewValueOrHideIfNull(views, R.id.widget_textPrimaryChinese, null);
				setTextViewValueOrHideIfNull(views, R.id.widget_textSecondaryChinese, null);
				setTextViewValueOrHideIfNull(views, R.id.widget_textSecondaryLatin, null);
			}

			// the widget itself should reload itself on click
			
            Intent intent = new Intent(context, TCCardWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps any matching broadcast PendingIntent
            // and replaces its extras with these ids.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
            	context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent);
            
            // the button should open the home page
            
            PendingIntent pending = pendingHomeIntent(context, 1, false, widgetId);
            views.setOnClickPendingIntent(R.id.widget_button, pending);

            // perform changes
            
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Hiding also clears the text, so the view keeps no earlier card's value. A non-null value is
	 * set before the view is made visible.
	 */
	private void setTextViewValueOrHideIfNull(RemoteViews views, int viewId, String value) {

		if (value == null) {
			views.setViewVisibility(viewId, View.GONE);
			views.setTextViewText(viewId, "");
		} else {
			views.setTextViewText(viewId, value);
			views.setViewVisibility(viewId, View.VISIBLE);
		}
	}
	
	/**
	 * The only caller passes false, so "start-search" is false here. Request code 1 with
	 * FLAG_UPDATE_CURRENT keeps a matching PendingIntent and swaps in these extras.
	 */
	private PendingIntent pendingHomeIntent(Context context, int requestCode, boolean autoSearch, int widgetId) {
		
		Intent intent = new Intent(context, TCHomeActivity.class);
		intent.putExtra("start-search", autoSearch);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
