/*
 * Runs a synchronization screen: it writes the local card and user change logs to files, posts
 * them with group changes and any saved parse-error file to the synch URL over HTTPS, then parses
 * the downloaded response and shows a server message, a repeat notice or progress charts. Control
 * passes from performSynchAsRetry to a TCLogUpdatesTask, whose finish callback starts a
 * TCDownloadTask with this activity as its listener; onDownloadFinished hands the downloaded file
 * to a TCParseUpdateTask, whose finish callback picks what to show. The downloader field is the
 * shared handle that onStop, onBackPressed and each new synch cancel before replacing it. Two view
 * flippers swap the top area between the web view and the chart pager, and the bottom area between
 * the connect button, the progress bar and the close button.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCView;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.TCCardStore;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.model.TCUser.Statistic;
import com.quanetia.trainchinese.shared.utils.TCDownloadTask;
import com.quanetia.trainchinese.shared.utils.TCL10NUtils;
import com.quanetia.trainchinese.shared.utils.TCLogUpdatesTask;
import com.quanetia.trainchinese.shared.utils.TCParseUpdateTask;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Serves as both the download listener and the platform context passed to the log, download and
 * parse tasks, so their callbacks arrive back in this activity.
 */
public class TCUpdateActivity  extends Activity implements TCDownloadTask.Listener, TCPlatformContext
{
    private final static String LOG_TAG = "TCUpdateActivity";
    
    /**
     * Sent unchanged as the xreg parameter of every synch request.
     */
    private final String XREG = "500";
    
    /**
     * Intent extra; when true, a successful synch that returns no server HTML ends the activity
     * with RESULT_OK instead of drawing charts.
     */
    public static final String EXTRA_SUPPRESS_STATS = "suppress-stats";
    
    private WebView webview;
    private ViewFlipper topFlipper;
    private ViewFlipper bottomFlipper;
    private ViewPager plotPager;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button btnConnectAndUpdate;
    private Button btnClose;
    private TCDownloadTask downloader;
    /**
     * Counts down on each long press of the web view; only the press that brings it to exactly
     * zero shows the raw downloaded file, and later presses take it below zero without reloading
     * anything.
     */
    private int longClicksRemaining;
    private boolean synchedOnStart;
    /**
     * Set on the first automatic retry in onDownloadFailed and never cleared, so an activity
     * instance retries on its own at most once.
     */
    private boolean retriedOnce = false;
    private boolean suppressStats = false;

    /**
     * Chart data handed over by the parse task; kept in fields because showPlots and its pager
     * adapter read them after the callback has returned.
     */
    private List<Statistic> days;
    private List<Statistic> weeks;
    private List<Statistic> months;
    
    /**
     * Static, so each path is built from the app data directory once per process and reused by
     * later instances: outgoing card changes, outgoing user changes, the downloaded response, and
     * a failed response kept for the next upload.
     */
    private static String cardChangesPath, userChangesPath, downloadedChangesPath, parseErrorPath;

    private FirebaseAnalytics firebaseAnalytics;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        if (intent != null)
        {
            suppressStats = intent.getBooleanExtra(EXTRA_SUPPRESS_STATS, false);
        }

        // Eight long presses are needed before the debug view of the downloaded file appears.
        this.longClicksRemaining = 8;
        
    // Only the first instance in a process computes these paths; later instances find them already
    // set.
    if (cardChangesPath == null)
        cardChangesPath = getApplicationInfo().dataDir + "/cards.changes";

    if (userChangesPath == null)
        userChangesPath = getApplicationInfo().dataDir + "/user.changes";
        
    if (downloadedChangesPath == null)
        downloadedChangesPath = getApplicationInfo().dataDir + "/synchFromServer.dat";
    
    if (parseErrorPath == null)
        parseErrorPath = getApplicationInfo().dataDir + "/parseError.dat";
    
        this.setContentView(R.layout.update_activity);
        //XXX turn off dimscreen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webview = (WebView) findViewById(R.id.update_activity_feedback_webview);
        // The web view only renders HTML strings passed in by this class, so database and DOM
        // storage are switched off.
        webview.getSettings().setDatabaseEnabled(false);
        webview.getSettings().setDomStorageEnabled(false);
        plotPager = (ViewPager) findViewById(R.id.update_activity_plot_pager);
        topFlipper = (ViewFlipper) findViewById(R.id.update_activity_top_flipper);
        bottomFlipper = (ViewFlipper) findViewById(R.id.update_activity_bottom_flipper);
        btnConnectAndUpdate = (Button) findViewById(R.id.button_connect_and_update);
        btnClose = (Button) findViewById(R.id.button_close_update);
        progressBar = (ProgressBar) findViewById(R.id.progress_update);
        statusText = (TextView) findViewById(R.id.status_update);
        
        // Keeps one neighbouring chart page on each side alive while the user swipes.
        plotPager.setOffscreenPageLimit(1);
        
        // The top area starts on the card summary and the bottom area on the connect button, so
        // the first flip in onStart animates away from them.
        flipToView(topFlipper, webview);
        flipToView(bottomFlipper, btnConnectAndUpdate);
        
        // Must follow the flip above, because flipToView makes the connect button visible; the
        // button stays hidden until a synch fails.
        btnConnectAndUpdate.setVisibility(View.INVISIBLE);
        
        topFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
        topFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom));
        bottomFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        bottomFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        
        // A manual synch; performSynchAsRetry cancels any download still running before starting
        // the new one.
        btnConnectAndUpdate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TCView.disableTemporarily(btnConnectAndUpdate, false);
            performSynchAsRetry(false);
        }});
        // Closing always reports RESULT_OK, whatever the last synch result was.
        btnClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TCUpdateActivity.this.setResult(Activity.RESULT_OK);
            TCUpdateActivity.this.finish();
        }});
        
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links containing "__website" open the upgrade website screen, links containing
                // "http:" or "market:" go to an external ACTION_VIEW, and all other links load
                // inside the web view as usual.
                if (url.contains("__website")) {

                    AccountActivity.Companion.startWebsiteActivityForUpgrades(TCUpdateActivity.this);

                    return true;
                }
                else if (url.contains("http:") || url.contains("market:")) {
                    TCUpdateActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
         });
        
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                // Returning false below lets the web view carry on with its normal long-press
                // handling.
                longClicksRemaining--;
                Log.w(LOG_TAG, "[[ LONG CLICK * " + longClicksRemaining + "]]");
                if (longClicksRemaining == 0)
                    try
                    {
                        // Shown as plain text; if the download file does not exist yet, the
                        // failure is only logged.
                        webview.loadData(TCStringUtils.readFromFile(downloadedChangesPath), "text/plain", "UTF-8");
                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e(LOG_TAG, "<< NO CHANGES FILE >>");
                    }
                return false;
            }
        });
        
        // Fills the web view with the card summary before the synch replaces it.
        updateContent();        
    }

    @Override protected void onStart()
    {
        super.onStart();
        
        // onStart runs again after every return from the background. The flag keeps the automatic
        // synch to the first start and to a start after onStop cancelled a download; other synchs
        // come from the button or from retries.
        if (!synchedOnStart)
        {
            synchedOnStart = true;
            
            performSynchAsRetry(false);
        }
    }
    
    @Override
    protected void onStop()
    {
        // Clearing synchedOnStart only when a download was cancelled makes the next onStart run a
        // full synch again; if nothing was downloading, returning to the screen starts no new
        // synch.
        if (downloader != null)
        {
            downloader.cancel(true);
            downloader = null;
            synchedOnStart = false;
        }
        
        super.onStop();
    }
    
    @Override public void onBackPressed()
    {
        // Any running download is dropped before leaving, so its callbacks do not start
        // processing.
        if (downloader != null)
        {
            downloader.cancel(true);
            downloader = null;
        }
        
        // When the server asked for more synch rounds, the user is warned and the screen closes
        // only after the alert is dismissed.
        int moreSynchsRequired = TCUser.getShared(this).getLastSynchMoreSynchsRequired();
        
        if (moreSynchsRequired > 0)
            TCPlatformDialogs.alert(this, R.string.undownloaded_cards, new TCPlatformDialogs.OnDismissListener() {
                @Override public void onDismiss()
                {
                    TCUpdateActivity.super.onBackPressed();
                }
            }).show();
        else
            super.onBackPressed();
    }
    
    /**
     * Builds a series style whose fill is a vertical gradient from the colour to a darker shade of
     * it. For pure red, HSV (0, 1, 1) becomes (0, 1, 0.4), so the fill runs from red at y 0 to
     * dark red at y 250 and then mirrors; the paint alpha is 200.
     */
    private LineAndPointFormatter formatter(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.4f;
        
        Paint paint = new Paint();
        paint.setAlpha(200);
        paint.setShader(new LinearGradient(0, 0, 0, 250, color, Color.HSVToColor(hsv), Shader.TileMode.MIRROR));
        
        // Line and point colours are the given colour; the black fill colour is replaced by the
        // gradient paint set just below.
        LineAndPointFormatter formatter = new LineAndPointFormatter(color, color, Color.BLACK, null);
        formatter.setFillPaint(paint);
        return formatter;
    }
    
    
    /**
     * Builds the opening summary HTML: a header, total and due card counts, an optional user-info
     * paragraph and a footer chosen by account kind. For example, with 1 due card the singular due
     * wording is used, and a verified kind of 0 selects the free-account footer.
     */
    private void updateContent()
    {
        TCCardStore cardStore = TCCardStore.getShared(this);
        int accountType = TCUser.getShared(this).getVerifiedKind();

        int totalCards = cardStore.getCardCount();
        int dueCards = cardStore.getCardCountDueToWake();

        String userInfo = TCL10NUtils.userInfo(this);

        String html = new StringBuilder()
            .append("<html><body><center><p>")
            .append(this.getString(R.string.update_header))
            .append("</p><p>")
            .append(this.getString(R.string.update_info_cards,
                                   TCL10NUtils.cardsString(this, totalCards, false),
                                   TCL10NUtils.cardsString(this, dueCards, false), 
                                   this.getString(dueCards==1 ? R.string.update_info_cards_due_singular 
                                                              : R.string.update_info_cards_due_plural)))
            .append("</p>")
            .append(userInfo != null ? "<p>" + userInfo + "</p>" : "")
            .append("<p>")
            .append(this.getString(accountType == 0 ? R.string.update_footer_free 
                                                     : R.string.update_footer_paid))
            .append("</p></center></body></html>")
            .toString();
        
        // A null base URL is enough here, because the page is built entirely from string resources
        // and counts.
        webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * Switches a flipper only when it is not already showing the target, so setDisplayedChild is
     * called only for a real change of view.
     */
    private void flipToView(ViewFlipper flipper, View view)
    {
        int displayIndex = flipper.indexOfChild(view);
        if (flipper.getDisplayedChild() != displayIndex)
            flipper.setDisplayedChild(displayIndex);
        
        // Undoes the INVISIBLE set in onCreate whenever the bottom area returns to the connect
        // button.
        if (btnConnectAndUpdate == view)
            view.setVisibility(View.VISIBLE);
    }
    
    /**
     * Starts one full synch round: reset the progress UI, write the change logs in a background
     * task, then start the upload and download from that task's finish callback.
     */
    private void performSynchAsRetry(final boolean retry)
    {
        // Only one download may run at a time; the previous one is cancelled and dropped before a
        // new round begins.
        if (downloader != null)
        {
            downloader.cancel(true);                        
            downloader = null;
        }
        
        statusText.setText(R.string.common_wait);
        // Primary progress shows parsing and secondary progress shows downloading, so both are
        // reset for the new round.
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        flipToView(bottomFlipper, progressBar);
        
        final TCUser user = TCUser.getShared(this);
        final TCCardStore cardStore = TCCardStore.getShared(this);
            
        // Covers the writing of the change-log files and is hidden in the task's finish callback.
        final TCPlatformDialogs.Showable progressDialog = TCPlatformDialogs.progress(this, getString(R.string.update_preparing), true);
        
        progressDialog.show();
        
        final TCLogUpdatesTask task = new TCLogUpdatesTask(this, cardChangesPath, userChangesPath, new TCLogUpdatesTask.Listener() {
                    
                    @Override public void onCreateSynchFileProgress(int progress) {}
                    
                    @Override public void onCreateSynchFileFinished(boolean success)
                    {
                        try
                        {
                            // Any exception thrown while hiding the dialog is ignored, so the
                            // synch still goes on to the download.
                            progressDialog.hide();
                        }
                        catch (Exception e)
                        {
                        }
                        
                        if (success)
                        {
                            statusText.setText(R.string.update_downloading);
                            
                            // The server response is written to downloadedChangesPath, which
                            // onDownloadFinished then parses.
                            downloader = new TCDownloadTask(TCUpdateActivity.this,
                                                               com.quanetia.trainchinese.shared.utils.TCServerConstants.URL_SYNCH,
                                                               "POST",
                                   downloadedChangesPath,
                                                               120,
                                                               null,
                                   TCUpdateActivity.this);
                            // Each request carries the stored credentials, the xreg value, the UI
                            // language code and the three change files.
                            downloader.addParameter("uname", user.getUsername());
                            downloader.addParameter("pw", user.getPassword());
                            downloader.addParameter("xreg", XREG);
                            downloader.addParameter("language", getString(R.string.language_code));
                            downloader.addFile("userChanges", new File(userChangesPath));
                            downloader.addFile("cardChanges", new File(cardChangesPath));
                            downloader.addFile("groupChanges", cardStore.getGroupLogFile(TCUpdateActivity.this));
                            // A saved failed response is uploaded only if an earlier failed parse
                            // left one behind; onDownloadFinished deletes it once a download has
                            // completed.
                            File parseErrorFile = new File(parseErrorPath);
                            if (parseErrorFile.exists())
                                downloader.addFile("parseError", parseErrorFile);
                            downloader.setUseHTTPS(true);
                            downloader.execute();
                        }
                        else
                        {
                            showSynchFileError();
                        }
                    }
                });
        
        // The log task is started from the UI message queue 100 ms later rather than directly
        // here.
        progressBar.postDelayed(new Runnable() {
            public void run()
            {
                task.execute();
            }
        }, 100);
    }
    
    /**
     * Called when the download completes; the downloaded file is handed to the parse task, and the
     * final screen is chosen in that task's finish callback.
     */
    @Override public void onDownloadFinished(String errorMessage)
    {
        // The saved parse-error file has just been uploaded, so it is removed; any failure while
        // deleting is ignored.
        try
        {
            (new File(parseErrorPath)).delete();
        }
        catch (Exception e)
        {
        }
        
        statusText.setText(R.string.update_processing);
        
        (new TCParseUpdateTask(this, downloadedChangesPath, new TCParseUpdateTask.Listener() {
                    
                    // Parse progress fills the primary bar, drawn over the secondary bar that
                    // already shows the finished download.
                    @Override public void onParseSynchFileProgress(int progress)
                    {
                        progressBar.setProgress(progress);
                    }
        
                    @Override public void onParseSynchFileFinished(boolean success,
                                                                   String alertMessage, 
                                                                   String html,
                                                                   String payload,
                                                                   List<Statistic> days,
                                                                   List<Statistic> weeks,
                                                                   List<Statistic> months)
                    {
                        TCUser user = TCUser.getShared(TCUpdateActivity.this);
                        
                        // A server alert is shown whether or not the synch succeeded.
                        if (alertMessage != null)
                        {
                            TCPlatformDialogs.alert(TCUpdateActivity.this, "trainchinese", Html.fromHtml(alertMessage)).show();
                        }
                        
                        if (success)
                        {
                            // For example, if the server reports 2 more rounds needed, a repeat
                            // notice is shown and a new round starts straight away; each round
                            // writes fresh change logs. Only a count of 0 moves on to the close
                            // button and the results.
                            int moreTimesRequired = user.getLastSynchMoreSynchsRequired();

                            Bundle params = new Bundle();
                            params.putInt("times_more", moreTimesRequired);
                            firebaseAnalytics.logEvent("synch_succeeded", params);
                            
                            if (moreTimesRequired > 0)
                            {
                                webview.loadDataWithBaseURL(null, getString(R.string.repeating_update_format, 
                                                            TCL10NUtils.timesMoreString(TCUpdateActivity.this, moreTimesRequired)), "text/html", "utf-8", null);
                        
                                performSynchAsRetry(false);
                            }
                            else
                            {
                                flipToView(bottomFlipper, btnClose);
                                
                                // Server-supplied HTML takes precedence over the charts.
                                if (html != null)
                                {
                                    webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                                }
                                else
                                {
                                    if (suppressStats)
                                    {
                                        TCUpdateActivity.this.setResult(Activity.RESULT_OK);
                                        TCUpdateActivity.this.finish();
                                        return;
                                    }

                                    // Sums every daily statistic; an empty list or all-zero days
                                    // gives 0, which shows a text message instead of charts.
                                    int total = 0;
                                    for (Statistic s : days)
                                        total += s.all();
                                    
                                    if (total == 0)
                                    {
                                        webview.loadDataWithBaseURL(null, getString(R.string.update_complete_no_plots), "text/html", "utf-8", null);
                                    }
                                    else
                                    {
                                        // Stored for showPlots, which reads the fields rather than
                                        // taking parameters.
                                        TCUpdateActivity.this.days = days;
                                        TCUpdateActivity.this.weeks = weeks;
                                        TCUpdateActivity.this.months = months;
                                        
                                        showPlots();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // The failure reason saved on the user is mapped to a localized alert
                            // and also logged to analytics.
                            String reason = user.getLastSynchResult();
                            Bundle params = new Bundle();
                            params.putString("result", user.getLastSynchResult());
                            firebaseAnalytics.logEvent("synch_failed", params);

                            String message = TCL10NUtils.alertMessageForAbortedSynch(TCUpdateActivity.this, reason);
                            
                            // Only the generic failure message triggers saving the response for
                            // the next upload.
                            if (message.equals(getString(R.string.alert_update_failed)))
                            {
                                try
                                {
                                    // The old error file is deleted, the downloaded response is
                                    // renamed into its place, and the parse payload is appended
                                    // after it; an IOException here is ignored and the error alert
                                    // still follows.
                                    File parserrfile = new File(parseErrorPath);
                                    parserrfile.delete();
                                    (new File(downloadedChangesPath)).renameTo(parserrfile);
                                    BufferedWriter writer = new BufferedWriter(new FileWriter(parseErrorPath, true));
                                    writer.write(payload);
                                    writer.close();
                                }
                                catch (IOException e)
                                {
                                }
                            }
                            
                            // The error dialog is skipped while the activity is finishing.
                            if (!TCUpdateActivity.this.isFinishing())
                                TCPlatformDialogs.alert(TCUpdateActivity.this,  getString(R.string.common_error), message).show();
                            
                            // Shows the connect button again so the user can start another synch.
                            flipToView(bottomFlipper, btnConnectAndUpdate);
                        }
                    }
                })).execute();
        
        // Cleared after the parse task starts, so later cancels in onStop or onBackPressed do not
        // reach the parse task.
        downloader = null;
    }
    
    /**
     * Download progress fills the secondary bar; the primary bar is kept for parsing.
     */
    @Override public void onDownloadProgress(int progress)
    {
        progressBar.setSecondaryProgress(progress);
    }

    /**
     * Retries once automatically, and only for error codes 5 and 1. For example, a first failure
     * with code 5 starts a new round and returns null; a later failure of any code, or a first
     * failure with code 3, shows the connect button and returns this activity.
     */
    @Override public TCPlatformContext onDownloadFailed(int errorCode)
    {
        boolean retry = !retriedOnce && (errorCode == 5 || errorCode == 1);

        if (retry)
        {
            retriedOnce = true;
            
            performSynchAsRetry(true);
            
            return null;
        }
        else
        {
            flipToView(bottomFlipper, btnConnectAndUpdate);
            
            return this;
        }
    }
    
    /**
     * Both TCPlatformContext methods expose this activity's resources to the shared tasks.
     */
    @Override public String getLanguageCode()
    {
        return getString(R.string.language_code);
    }
    
    @Override public Context getAndroidContext()
    {
        return this;
    }
    
    private void showSynchFileError()
    {
        TCPlatformDialogs.alert(this, R.string.update_alert_file_error_title, R.string.update_alert_file_error_message).show();
    }
    
    /**
     * Builds a swipeable pager with one chart per non-empty range list and shows it in place of
     * the web view.
     */
    private void showPlots()
    {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The page count is the number of non-empty lists, while each page position indexes
        // dateRanges, titles and formats in the fixed order days, weeks, months.
        final int numPlots = (days.size() > 0 ? 1 : 0) + (weeks.size() > 0 ? 1 : 0) + (months.size() > 0 ? 1 : 0);

        final List<List<Statistic>> dateRanges = new ArrayList<List<Statistic>>();
        dateRanges.add(days);
        dateRanges.add(weeks);
        dateRanges.add(months);
        
        final String[] titles = new String[]{getString(R.string.days), getString(R.string.weeks), getString(R.string.months)};
        // Day and week axes show month and day; the month axis shows month and two-digit year.
        final String[] formats = new String[]{"MMM d", "MMM d", "MMM yy"};
        
        // Caches each page's layout by position, so a page is inflated and styled only once and is
        // reattached when the user swipes back to it.
        final ViewGroup[] layouts = new ViewGroup[numPlots];
        Arrays.fill(layouts,  (ViewGroup) null);
        
        PagerAdapter pagerAdapter =
            new PagerAdapter () {
                @Override public int getCount()
                {
                    return numPlots;
                }
              
                @Override public Object instantiateItem(View container, int position)
                {
                    ViewGroup layout = layouts[position]; 
                    
                    if (layout == null)
                    {
                        // Inflated with a null parent because the pager attaches the layout itself
                        // just below.
                        layout = layouts[position] = (LinearLayout) inflater.inflate(R.layout.plot, null);
                        ((TextView) layout.findViewById(R.id.plot_title)).setText(titles[position]);
                        
                        final List<Statistic> statistics = dateRanges.get(position);
                        
                        // The three series are cumulative totals over the same timestamps:
                        // learned, learned plus sleeping, and learned plus sleeping plus
                        // unlearned. With 10 learned, 5 sleeping and 3 unlearned, they plot 10, 15
                        // and 18.
                        XYSeries serLearned = new XYSeries()
                        {
                            @Override public int size() {return statistics.size();}
                            @Override public Number getX(int i) {return statistics.get(i).timestamp;}
                            @Override public Number getY(int i) {return statistics.get(i).numLearned;}
                            @Override public String getTitle() {return "";}
                        };
                        
                        XYSeries serLearnedSleeping = new XYSeries()
                        {
                            @Override public int size() {return statistics.size();}
                            @Override public Number getX(int i) {return statistics.get(i).timestamp;}
                            @Override public Number getY(int i) 
                            {
                                return statistics.get(i).numLearned + statistics.get(i).numSleeping;
                            }
                            @Override public String getTitle() {return "";}
                        };
                        
                        XYSeries serTotal = new XYSeries()
                        {
                            @Override public int size() {return statistics.size();}
                            @Override public Number getX(int i) {return statistics.get(i).timestamp;}
                            @Override public Number getY(int i) 
                            {
                                return  statistics.get(i).numLearned + 
                                        statistics.get(i).numSleeping + 
                                        statistics.get(i).numUnlearned;
                            }
                            @Override public String getTitle() {return "";}
                        };
                        
                        XYPlot plot = (XYPlot) layout.findViewById(R.id.plot_plot);
                        
                        // Removes borders, grid lines and backgrounds so that only the axes and
                        // the filled series show.
                        plot.setMarkupEnabled(false);
                        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
                        XYGraphWidget graphWidget = plot.getGraphWidget();
                        graphWidget.getDomainGridLinePaint().setColor(Color.TRANSPARENT); graphWidget.getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                        graphWidget.getDomainGridLinePaint().setStrokeWidth(1); graphWidget.getRangeGridLinePaint().setStrokeWidth(1);
                        graphWidget.getDomainOriginLinePaint().setColor(Color.BLACK);
                        graphWidget.getRangeOriginLinePaint().setColor(Color.BLACK);
                        graphWidget.setPadding(0, 10, 20, 0);
                        graphWidget.getBackgroundPaint().setColor(Color.TRANSPARENT);
                        graphWidget.getGridBackgroundPaint().setColor(Color.TRANSPARENT);
                        plot.setBackgroundColor(Color.TRANSPARENT);
                        plot.setPadding(0, 0, 0, 0);
                        plot.setRangeLabel("");
                        plot.setDomainLabel("");
                        // The Y axis always starts at 0; the X axis is split into as many steps as
                        // there are statistics, and Y ticks are spaced every 14 pixels.
                        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
                        plot.setRangeValueFormat(new DecimalFormat("0"));
                        plot.setDomainStep(XYStepMode.SUBDIVIDE, statistics.size());
                        plot.setRangeStep(XYStepMode.INCREMENT_BY_PIXELS, 14);
                        // X values are millisecond timestamps, so LongDateFormat turns the tick
                        // values into dates.
                        plot.setDomainValueFormat(new LongDateFormat(formats[position]));
                        plot.getTitleWidget().setVisible(false);
                        plot.getLegendWidget().setVisible(false);
                        
                        // The largest series is added first and the smallest last, so green
                        // learned sits on yellow sleeping, which sits on red total.
                        plot.addSeries(serTotal, formatter(Color.RED));
                        plot.addSeries(serLearnedSleeping, formatter(Color.YELLOW));
                        plot.addSeries(serLearned, formatter(Color.GREEN));
                    }
                    
                    ((ViewPager) container).addView(layout, 0);
                    
                    return layout;
                }
                
                // Detaches the page view; the layouts array still holds it for reuse.
                @Override public void destroyItem(ViewGroup container, int position, Object view)
                {
                    ((ViewPager) container).removeView((View) view);
                }
 
                // instantiateItem returns the view itself as the page key, so identity comparison
                // is enough here.
                @Override public boolean isViewFromObject(View view, Object object)
                {
                    return view == object;
                }
                
            };
        
        plotPager.setAdapter(pagerAdapter);
            
        flipToView(topFlipper, plotPager);
    }
    
    /**
     * Adapts SimpleDateFormat to numeric axis values: a Number is read as milliseconds since the
     * epoch, turned into a Date and formatted with the pattern given. Parsing returns null.
     */
    class LongDateFormat extends Format
    {
        private static final long serialVersionUID = -8544064910234395471L;
        SimpleDateFormat dateFormat;
        
        LongDateFormat(String format)
        {
            dateFormat = new SimpleDateFormat(format);
        }

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field)
        {
            // Any Number works here, because the long value is taken whether the series supplied
            // an int or a long.
            long timestamp = ((Number) object).longValue();
            Date date = new Date(timestamp);
            
            return dateFormat.format(date, buffer, field);
        }

        @Override
        public Object parseObject(String string, ParsePosition position)
        {
            return null;
        }
        
    }
}
