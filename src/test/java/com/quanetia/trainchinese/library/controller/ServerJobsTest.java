/*
 * Drives synch, word audio, discussions and news end to end, through real activities and
 * TCContentBridge calls against a server started afresh for each test. Every test begins with
 * freshDevice(), which starts that server and clears the app's cached singletons, and then lets
 * work finish with idle(). logIn registers an account directly in server.accounts and stores the
 * same name and password in the shared TCUser, so the next synch signs in as that account.
 * Server-side cards and lists are set up through the account's putCard and putGroup, and results
 * are checked both in the local TCCardStore and in the account's cards on the server.
 */
package com.quanetia.trainchinese.library.controller;

import static com.quanetia.trainchinese.library.controller.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.SparseIntArray;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.quanetia.stubserver.StubAccounts;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformMediaUtils;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** Synch, audio, discussions and news, through the app's screens and classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Platform context wrapped around a throwaway activity, built only after freshDevice() so that
	 * every store fetched through it comes after the reset.
	 */
	private TCPlatformContext cx;

	@Before
	public void setUp() throws Exception {
		// Must run first: it starts the server and clears the cached TCCardStore and TCUser before
		// anything below can touch them.
		freshDevice();
		cx = TCPlatformContext.Implementation.platformContextFromContext(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/** An account on the server, and this device logged into it (a synch, as the account screen runs it). */
	private StubAccounts.Account logIn(String name, String password) {
		// Registration goes straight into the server's account table, stamped with the current
		// time, without the app's sign-up screen; the device then holds the same name and
		// password, and nothing is sent until a synch runs.
		Map<String, String> p = new HashMap<>();
		p.put("uname", name);
		p.put("pw", password);
		p.put("email", name + "@mail.example");
		server.accounts.register(p, System.currentTimeMillis());
		TCUser.getShared(cx).setUsername(name, false).setPassword(password, true);
		return server.accounts.account(name);
	}

	/**
	 * Builds TCUpdateActivity with EXTRA_SUPPRESS_STATS set as given, then idles so the synch's
	 * network work and its callbacks finish before the activity is returned for its plots to be
	 * read.
	 */
	private TCUpdateActivity synch(boolean suppressStats) {
		TCUpdateActivity synch = Robolectric.buildActivity(TCUpdateActivity.class,
				new Intent().putExtra(TCUpdateActivity.EXTRA_SUPPRESS_STATS, suppressStats)).setup().get();
		idle();
		return synch;
	}

	/**
	 * Fields of a server-side card as putCard takes them: wID is the id, CH the Chinese, PY is
	 * always "?", T the translation and ST the status as a decimal string.
	 */
	private static Map<String, String> word(int id, String chinese, String translation, int status) {
		Map<String, String> f = new HashMap<>();
		f.put("wID", "" + id);
		f.put("CH", chinese);
		f.put("PY", "?");
		f.put("T", translation);
		f.put("ST", "" + status);
		return f;
	}

	@Test
	public void synchUploadsAStudiedCardAndBringsBackTheServersCardsAndLists() {
		StubAccounts.Account ivan = logIn("ivan", "pengyou7");
		long now = System.currentTimeMillis();
		ivan.putCard(word(501, "你好", "привет", TCCard.STATUS_NORMAL), now);
		ivan.putCard(word(502, "谢谢", "спасибо", TCCard.STATUS_KEEPING), now);
		ivan.putGroup(3, 1, 1, "HSK 1").words.addAll(List.of(501, 502));
		// The first synch, with stats suppressed, brings both cards and the list into the local
		// store, which the next assertion checks by sorted word ids.
		synch(true);

		TCCardStore store = TCCardStore.getShared(cx);
		TCContentGroup hsk1 = store.getGroupWithName("HSK 1");
		assertEquals(List.of(501, 502), ids(store.getContentsOfGroup(cx, hsk1)));
		TCCard studied = (TCCard) store.getContentWithID(501);
		// A local status change saved as a modification, so the second synch has something to
		// upload for card 501.
		studied.setStatus(TCCard.STATUS_PHONE_REQUESTS_SLEEP);
		store.updateCard(cx, studied, true);
		// meanwhile, another device of the same user adds a list on the server
		ivan.putCard(word(503, "再见", "до свидания", TCCard.STATUS_NORMAL), now + 1);
		ivan.putGroup(4, 1, 1, "HSK 2").words.add(503);
		TCUpdateActivity synch = synch(false);

		// The server's copy now holds status "6", and the local card reads STATUS_SLEEPING with
		// its modified flag cleared, so the upload was taken and nothing is left pending.
		assertEquals("6", ivan.cards.get(501).fields.get("ST"));
		assertEquals(TCCard.STATUS_SLEEPING, ((TCCard) store.getContentWithID(501)).getStatus());
		assertFalse(((TCCard) store.getContentWithID(501)).getModifiedSinceSynch());
		// The list added on the server between the two synchs arrives together with its new card
		// 503.
		assertEquals(List.of(503), ids(store.getContentsOfGroup(cx, store.getGroupWithName("HSK 2"))));
		assertEquals("再见", store.getContentWithID(503).getChineseSimplified());

		// the days' plot: today 1 learned, 1 sleeping, 1 unlearned; stacked as learned, +sleeping, +unlearned
		ViewPager pager = synch.findViewById(R.id.update_activity_plot_pager);
		// The pager's pages are scanned for the one titled with R.string.days; if none matches,
		// plot stays null and the loop below throws.
		XYPlot plot = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.plot_title)).getText().equals(synch.getString(R.string.days))) plot = page.findViewById(R.id.plot_plot);
		}
		// Series order is not relied on: each series' value at index 6 of 7 is gathered into a
		// TreeSet and compared as the set {1, 2, 3}, while index 0 must be 0 in every series.
		TreeSet<Integer> today = new TreeSet<>();
		for (XYSeries series : plot.getSeriesSet()) {
			assertEquals(7, series.size());
			today.add(series.getY(6).intValue());
			assertEquals(0, series.getY(0).intValue());
		}
		assertEquals(new TreeSet<>(List.of(1, 2, 3)), today);
		// Three plot pages in all, of which the days plot is one.
		assertEquals(3, pager.getAdapter().getCount());
	}

	@Test
	public void aWordsAudioIsDownloadedAndPlayed() throws Exception {
		logIn("vera", "pengyou8");
		// Every media source is reported to the shadow player as 60000 ms long with no preparation
		// delay, so the downloaded file can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		assertTrue(TCContentBridge.playAudioForContent(cx, 58, true)); // 朋友, a dictionary word that is no user's card
		idle();

		// The download lands in the app's "audio" directory as audio.mp3; a length over 1000 bytes
		// shows real audio arrived rather than a short error text.
		File audio = new File(cx.getDir("audio", 0), "audio.mp3");
		byte[] mp3 = Files.readAllBytes(audio.toPath());
		assertTrue(mp3.length > 1000);
		assertEquals(0xFF, mp3[0] & 0xFF); // an MPEG audio frame
		// The player is a private static field of TCPlatformMediaUtils (hence get(null)), read by
		// reflection to show that playback started on it.
		Field player = TCPlatformMediaUtils.class.getDeclaredField("player");
		player.setAccessible(true);
		assertTrue(((MediaPlayer) player.get(null)).isPlaying());
	}

	/**
	 * Posts a discussion entry straight to the server's wordDiscussion endpoint, bypassing the
	 * app; the text is sent without URL encoding, so it must not contain & or =. The test fails
	 * unless the body is exactly OK.
	 */
	private static void post(int wordID, int userID, String text) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.address + "/v1/a_all/wordDiscussion.php").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.getOutputStream().write(("wordId=" + wordID + "&tcLanguage=ru&userId=" + userID + "&text=" + text).getBytes(StandardCharsets.UTF_8));
		assertEquals("OK", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void aWordsDiscussionsAreShownWithTheirCount() throws Exception {
		StubAccounts.Account nina = logIn("nina", "pengyou9");
		synch(true);
		post(701, nina.id, "first");
		post(701, nina.id, "second");

		TCDiscussionsActivity discussions = Robolectric.buildActivity(TCDiscussionsActivity.class,
				new Intent().putExtra(TCDiscussionsActivity.EXTRA_WORD_ID, 701)).setup().get();
		idle();
		// The page is handed to the WebView as data with a base URL inside the assets, so the
		// relative link to discussions.css resolves to the bundled stylesheet.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) discussions.findViewById(R.id.discussions_activity_webview)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/discussions/", page.baseUrl);
		assertTrue(page.data.contains("<h1 class=\"count\">2</h1>"));
		assertTrue(page.data.indexOf("first") < page.data.indexOf("second"));
		assertTrue(page.data.contains("href=\"./discussions.css\""));

		// Counts are requested for a word with two posts and a word with none; 702 must read 0,
		// which is also what SparseIntArray.get returns for a key that is absent.
		final List<SparseIntArray> counts = new ArrayList<>();
		TCContentBridge.downloadDiscussionCounts(cx, new int[]{701, 702}, new TCContentBridge.DiscussionCountsListener() {
			public void onDiscussionCountsDetermined(SparseIntArray c) { counts.add(c); }
			// An abort fails the test, so the count request must succeed.
			public void onAborted(int reason) { fail(); }
		});
		idle();
		assertEquals(2, counts.get(0).get(701));
		assertEquals(0, counts.get(0).get(702));
	}

	@Test
	public void newsIsShownOnce() {
		// The nanoTime suffix makes each run publish an id not seen before; labels and links pair
		// up by index, and the second button has an empty link.
		server.publishNews("spring-" + System.nanoTime(), "Новые списки HSK", new String[]{"Открыть", "Позже"}, new String[]{"tc-dictionary:?action=lookup&ids=1", ""}, null);
		final List<String> shown = new ArrayList<>();
		TCContentBridge.NotificationsListener listener = new TCContentBridge.NotificationsListener() {
			public void onNotificationReceived(int type, String message, byte[] image, LinkedHashMap<String, String> buttons) {
				if (message.equals("Новые списки HSK")) shown.add(buttons.toString());
			}
			public void onAborted(int reason) { fail(); }
		};
		// The same request is sent twice, and the listener records the message each time it is
		// delivered, so a single entry shows the second download did not repeat news already
		// shown.
		TCContentBridge.downloadNotifications(cx, "com.quanetia.trainchinese", 27, listener);
		idle();
		TCContentBridge.downloadNotifications(cx, "com.quanetia.trainchinese", 27, listener);
		idle();
		assertEquals(List.of("{Открыть=tc-dictionary:?action=lookup&ids=1, Позже=}"), shown); // a button without a link stays
	}

	/**
	 * Word ids of the contents, sorted ascending so the assertions do not depend on the store's
	 * order.
	 */
	private static List<Integer> ids(List<? extends com.quanetia.trainchinese.shared.model.TCAbstractContent> contents) {
		List<Integer> ids = new ArrayList<>();
		for (com.quanetia.trainchinese.shared.model.TCAbstractContent c : contents) ids.add(c.getWordID());
		java.util.Collections.sort(ids);
		return ids;
	}
}
