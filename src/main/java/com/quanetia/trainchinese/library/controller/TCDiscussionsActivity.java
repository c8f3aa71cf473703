/*
 * Shows the discussion threads for one word in a WebView, downloading their HTML through
 * TCContentBridge and loading it against the local discussions asset folder. The page reports back
 * through custom URL schemes. tc-changed shows the progress dialog, tc-failed shows an alert, and
 * tc-posted resets the cached discussion count, reloads with fresh data and marks the result
 * RESULT_OK. onCreate reads wordID and sets up the WebView; onStart reloads every time the
 * activity becomes visible. Views and posts are logged to Firebase Analytics.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.utils.TCContentBridge;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.lang.reflect.Method;

public class TCDiscussionsActivity extends TCActivityWithBackground implements TCPlatformContext {

    public static final String EXTRA_WORD_ID = "wordID";

    /**
     * Set from the intent in onCreate and reused by every reload; it is 0 when the extra or the
     * intent is missing.
     */
    private int wordID;
    private TCPlatformDialogs.Showable progressDialog;
    private WebView webView;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("discussion_viewed", null);
        setContentView(R.layout.discussions_activity);
        this.setBackgroundViewAndDrawable(R.id.discussions_activity_layout, R.drawable.bg_detail);

        this.progressDialog = TCPlatformDialogs.progress(this, "", true);
        this.webView = (WebView)this.findViewById(R.id.discussions_activity_webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // 0xffffff has a zero alpha byte, so the WebView is transparent and the background
        // drawable set above shows through.
        this.webView.setBackgroundColor(0xffffff);
        try {
            // The setter is looked up by reflection; if it is absent or fails, the exception is
            // printed and the page still loads without that setting.
            Method method = WebSettings.class.getMethod("setAllowUniversalAccessFromFileURLs", Boolean.TYPE);
            method.invoke(this.webView.getSettings(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from trying to navigate to these custom scheme
                // URLs.
                if(url.startsWith("tc-changed://")) {
                    TCDiscussionsActivity.this.progressDialog.show();
                    return true;
                }
                if(url.startsWith("tc-posted://")) {
                    firebaseAnalytics.logEvent("discussion_submitted", null);
                    // Post has succeeded. Reload discussions with allNew
                    TCContentBridge.resetDiscussionCountForWordID(TCDiscussionsActivity.this.wordID);
                    TCDiscussionsActivity.this.progressDialog.hide();
                    TCDiscussionsActivity.this.reloadHTMLIgnoringCache(true);
                    TCDiscussionsActivity.this.setResult(Activity.RESULT_OK);
                    return true;
                } else if(url.startsWith("tc-failed://")) {
                    TCDiscussionsActivity.this.progressDialog.hide();
                    TCPlatformDialogs.alert(TCDiscussionsActivity.this, R.string.discussions_post_failed).show();
                    return true;
                }
                // Any other URL gets the default WebViewClient behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        Intent intent = this.getIntent();
        if(intent == null) return;
        this.wordID = intent.getIntExtra(EXTRA_WORD_ID, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the activity fetches the discussions again.
        reloadHTMLIgnoringCache(false);
    }

    /**
     * allNew is passed to downloadDiscussions and is true only after a successful post. The
     * progress dialog is hidden in both listener callbacks.
     */
    private void reloadHTMLIgnoringCache(boolean allNew) {
        this.progressDialog.show();
        TCContentBridge.downloadDiscussions(this, this.wordID, allNew, null, new TCContentBridge.DiscussionsListener() {
            @Override
            public void onAborted(int reason) {
                TCDiscussionsActivity.this.progressDialog.hide();
                // If the download is aborted, the activity closes once the user dismisses the
                // alert.
                TCPlatformDialogs.alert(TCDiscussionsActivity.this, R.string.discussions_not_available, new TCPlatformDialogs.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        TCDiscussionsActivity.this.finish();
                    }
                }).show();
            }

            @Override
            public void onDownloadDiscussionsFinished(String html) {
                TCDiscussionsActivity.this.progressDialog.hide();
                TCDiscussionsActivity.this.loadHTML(html);
            }
        });
    }

    private void loadHTML(String html) {
        // A null page is ignored, and whatever is already loaded stays visible.
        if(html == null) return;
        html = TCStringUtils.replaceVariablesInString(html, 0, new String[]{"BASE_HREF", "."});
        this.webView.loadDataWithBaseURL("file:///android_asset/discussions/", html, "text/html", "UTF-8", null);
    }

    @Override
    public String getLanguageCode() {
        return this.getString(R.string.language_code);
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }
}
