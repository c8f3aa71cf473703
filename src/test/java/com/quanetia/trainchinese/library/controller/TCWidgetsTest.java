/*
 * Checks the two home-screen widget providers through Robolectric's AppWidgetManager shadow on a
 * fresh device from ServerTestSupport, whose stub server also answers the sync. place binds an ID
 * to a provider and sends the update broadcast a launcher would trigger, then reads the view the
 * provider pushed; widget re-reads it, because each update replaces that view. Tests then click
 * inside the widget views and follow the resulting updates or started activities.
 */
package com.quanetia.trainchinese.library.controller;

import static com.quanetia.trainchinese.library.controller.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quanetia.stubserver.StubAccounts;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.widget.TCCardWidget;
import com.quanetia.trainchinese.library.widget.TCDictionaryWidget;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The home-screen widgets, bound and updated as the launcher has the framework do it. */
@RunWith(RobolectricTestRunner.class)
public class TCWidgetsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		freshDevice();
		app = RuntimeEnvironment.getApplication();
	}

	/** Binds a new widget of the provider and has the framework send it its first update. */
	private View place(Class<?> provider, int id) {
		ComponentName component = new ComponentName(app, provider);
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, component);
		// Addressed to the provider's component and carrying only this ID, so only this widget is
		// updated.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		idle();
		return widget(id);
	}

	private View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	private static String text(View widget, int id) {
		TextView view = widget.findViewById(id);
		// Returns null for a hidden view, so an absent line can be told from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theCardWidgetShowsACardAndATapShowsTheCardsNow() {
		View widget = place(TCCardWidget.class, 5);
		// With no cards the message fills the primary Latin line and the Chinese line is hidden.
		assertEquals(app.getString(R.string.widget_no_cards), text(widget, R.id.widget_textPrimaryLatin));
		assertNull(text(widget, R.id.widget_textPrimaryChinese));

		// the user logs in and the synch brings the account's card and its traditional-first setting
		Map<String, String> p = new HashMap<>();
		p.put("uname", "zoya");
		p.put("pw", "pengyou6");
		p.put("email", "zoya@mail.example");
		// The account and its card are created on the stub server, so the sync below has something
		// to bring down.
		server.accounts.register(p, System.currentTimeMillis());
		StubAccounts.Account zoya = server.accounts.account("zoya");
		zoya.settings.put("charType", "21");
		Map<String, String> card = new HashMap<>();
		card.put("wID", "501");
		card.put("CH", "谢谢");
		card.put("TCH", "謝謝");
		card.put("PY", "xièxie");
		card.put("T", "спасибо");
		zoya.putCard(card, System.currentTimeMillis());
		// Setting the credentials on the shared user logs in; building TCUpdateActivity runs the
		// sync, and idle lets it finish.
		TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(app)).setUsername("zoya", false).setPassword("pengyou6", true);
		Robolectric.buildActivity(TCUpdateActivity.class).setup();
		idle();

		// The refresh click asks for a new update; widget(5) then fetches the view that update
		// pushed, since the old reference still shows the earlier state.
		widget.findViewById(R.id.widget_refresh).performClick();
		idle();
		widget = widget(5);
		// Traditional first and simplified second, with pinyin and translation on the Latin lines.
		assertEquals("謝謝", text(widget, R.id.widget_textPrimaryChinese));
		assertEquals("谢谢", text(widget, R.id.widget_textSecondaryChinese));
		assertEquals("xièxie", text(widget, R.id.widget_textPrimaryLatin));
		assertEquals("спасибо", text(widget, R.id.widget_textSecondaryLatin));
	}

	@Test
	public void theDictionaryWidgetsSearchOpensTheHomeScreenWithTheSearchStarted() {
		TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(app)).setUseExternalStorage(false, true); // not the first start
		// Free space on internal storage, so the home screen's start can proceed.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		place(TCDictionaryWidget.class, 7).findViewById(R.id.widget_search).performClick();

		// The search click starts an activity from the application; its intent builds the home
		// screen as the framework would.
		Intent intent = shadowOf(app).getNextStartedActivity();
		TCHomeActivity home = Robolectric.buildActivity(TCHomeActivity.class, intent).setup().get();
		idle();
		// The search has started when the search box holds focus and the soft keyboard is showing.
		assertTrue(home.getGroupLayout().getSearchBox().isFocused());
		assertTrue(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}
}
