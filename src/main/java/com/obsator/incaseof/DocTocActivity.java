/*
 * Shows one publication's table of contents as an HTML list inside a WebView, and sends every link
 * tapped in that list to a native screen, a web page or an external app. onCreate reads the intent
 * extras and calls loadPublication to fill the color, layout, title and menu fields.
 * buildEventListHtml and buildBannerHtml then read those fields to build fragments that are
 * spliced into the eventlist.html asset, so loadPublication must run first.
 * shouldOverrideUrlLoading parses the custom link schemes written into that HTML and opens event
 * details, incident reports, live forms, diagrams, chat or task pages, or a nested menu. A nested
 * menu is a new instance of this activity with docLevel one higher. While the screen is in the
 * foreground, a check-in repeats every minute, and the alert indicator is refreshed on every
 * resume.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;
import app.incaseof.support.AlertCache;
import app.incaseof.support.DeviceHelper;
import app.incaseof.support.DocTocCancelListener;
import app.incaseof.support.DocTocOkListener;
import app.incaseof.support.IncidentDatabaseHelper;
import app.incaseof.support.MenuClickListener;
import com.google.android.gms.internal.measurement.ColumnCipher;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rallato.icc.hplusk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Implements ConfirmDialogListener so that the confirmation dialog for ordinary links reports back
 * through onConfirm and onCancel. Both methods work on the address stored in pendingUrl before the
 * dialog was shown.
 */
@SuppressLint("DefaultLocale")
public class DocTocActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogListener {
    /**
     * Static, so one flag is shared by every DocTocActivity instance, including those stacked for
     * nested menu levels. onResume reads it to decide whether to post the check-in runnable, and
     * onPause and onStop clear it.
     */
    public static boolean isResumed = false;
    public TextView appName;
    public String watermarkData;
    /**
     * Holds the link that is waiting for the user's answer in the confirmation dialog. onConfirm
     * opens it with ACTION_VIEW, and both onConfirm and onCancel reset it to an empty string.
     */
    public String pendingUrl;
    public RelativeLayout loadingLayout;
    public ImageButton btnPanic;
    public ImageButton btnAttachments;
    /**
     * Numeric PUBID of the loaded publication, looked up by GUID in onCreate. It stays 0 when no
     * row matches, and then the panic button is hidden and the publication-level attachment
     * queries use id 0.
     */
    public int pubRowId;
    /**
     * Set only when an icoc: link opens a diagram directly. onBackPressed uses it to rebuild the
     * name of the temporary icoDiagram file and delete it.
     */
    public String diagramFileType;
    public AppCompatButton btnPlaybooks;
    public AppCompatButton btnIssues;
    public AppCompatButton btnAccess;
    public AppCompatButton btnAlerts;
    public WebView webView;
    public AppCompatButton btnMore;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * borderColor, textColor and muteColor are filled by loadPublication, either from the cust*
     * overrides or from the publication row. The style block, the event image borders and the
     * banner all read them afterwards, so they stay empty until loadPublication has run.
     */
    public String borderColor = "";
    public String textColor = "";
    public String muteColor = "";
    public String pubTitle = "";
    /**
     * Comma-separated list of event ids, for example "12,15,18". When it is non-empty,
     * buildEventListHtml lists exactly those events instead of every event of the publication. It
     * is forwarded to child screens so they can return to the same menu.
     */
    public String customMenu = "";
    public String pubId = "";
    public String pubGuid = "";
    public String gradientBgFlag = "";
    public String watermarkPosition = "";
    public String watermarkType = "";
    /**
     * returnTo, dbContact and dbLocation come from the ret, dbc and dbl extras. They are used only
     * when back is pressed at the top level, where they are copied onto the MainActivity intent
     * whenever they are not null.
     */
    public String returnTo = "";
    public String dbContact = "";
    public String dbLocation = "";
    /**
     * The layout that is actually applied: "Linear" selects the linear stylesheet and drops the
     * ellipsis script, and any other value gets the default stylesheet and the script.
     * loadPublication derives it from the layout field and the publication's LAYOUT column.
     */
    public String pubLayout = "";
    /**
     * Requested layout from the layoutMethod extra: "Default", "Grid" or "Linear" when a menu link
     * opened this screen, and null otherwise. loadPublication maps it onto pubLayout.
     */
    public String layout = "";
    public String bannerHtmlContent = "";
    public String bannerImageData = "";
    public String bannerAction = "";
    public String bannerImageType = "";
    public String bannerImageHeight = "";
    public String bannerImageWidth = "";
    /**
     * Last event name written. buildEventListHtml stores each listed name here with "$" escaped,
     * and an icoc: tap overwrites it. Several link handlers fall back to it as the title when
     * pubTitle is empty.
     */
    public String eventName = "";
    /**
     * Banner HTML passed in through the appBannerHTML extra. buildBannerHtml uses it only when the
     * publication has no banner row of its own, and onBackPressed hands it back to MainActivity.
     */
    public String appBannerHtml = "";
    /**
     * Menu depth: 1 for the top-level contents and one more for each menu link followed. It
     * decides whether a banner marked SHOWONSUBMENUSYN "N" is shown, and whether back returns to
     * MainActivity or just closes this level.
     */
    public int docLevel = 1;
    public String bannerTextColor = "";
    public String bannerBgColor = "";
    /**
     * Color overrides carried by a menu link, in the order text;mute;outline. When non-empty they
     * take precedence over the publication's TEXTCOLOR, MUTECOLOR and BORDERCOLOR columns in
     * loadPublication.
     */
    public String custTextColor = "";
    public String custMuteColor = "";
    public String custOutlineColor = "";
    public String alertEventId = "";
    /**
     * Id and name of the single alert-type event that enables the panic button. Both stay empty
     * when the button is hidden, and then the button's click handler leaves those extras off the
     * intent.
     */
    public String alertEventName = "";
    /**
     * EVENTID and DIAGRAMTYPE of the first publication event that has a non-zero diagram. The
     * attachments button uses them to open that file directly when it is the only attachment.
     */
    public String attachEventId = "";
    public String attachDiagramType = "";
    /**
     * Sum of the three counts below, computed once in onCreate. Any value above 0 makes the
     * attachments button visible.
     */
    public int attachmentCount = 0;
    public int subEventAttachCount = 0;
    public int customMenuAttachCount = 0;
    public int pubAttachCount = 0;
    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the activity,
     * which is the main thread. The check-in runnable therefore runs on the UI thread.
     */
    public final Handler customHandler = new Handler();
    /**
     * Sends one check-in and then schedules itself again, so it repeats until removeCallbacks is
     * called in onPause or onStop.
     */
    public final Runnable customRunnable = new Runnable() {
        @Override
        public void run() {
            CheckinSync checkin = new CheckinSync(DocTocActivity.this);
            checkin.sendCheckin("DocTocActivity");

            // 60000 ms, so one check-in per minute while the runnable stays posted.
            customHandler.postDelayed(this, 60000);
        }
    };
    /**
     * Cached by updateAlertIndicator and passed to every child screen as the areThereAlerts extra.
     * Because it is read when an intent is built, it reflects the last refresh, not a fresh query.
     */
    public Boolean areThereAlerts = false;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this call has to come
        // before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // FLAG_SECURE stops screenshots and screen recording of this window and blanks it in the
        // recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_doc_toc);

        setTheme(R.style.Theme_MyApp);
        final Bundle extras;

        getApplicationContext().getPackageName();

        loadingLayout = this.findViewById(R.id.loading);

        webView = this.findViewById(R.id.webViewDocToc);

        appName = this.findViewById(R.id.appName);
        Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        btnPlaybooks = this.findViewById(R.id.btnPlaybooks);
        btnIssues = this.findViewById(R.id.btnIssues);
        btnAccess = this.findViewById(R.id.btnAccess);
        btnAlerts = this.findViewById(R.id.btnAlerts);
        btnMore = this.findViewById(R.id.btnMore);

        // All five menu buttons share the same listener type, each built with this activity, so
        // the listener can tell them apart by the view it receives and can reach this screen's
        // state.
        btnPlaybooks.setOnClickListener(new MenuClickListener(this));
        btnIssues.setOnClickListener(new MenuClickListener(this));
        btnAccess.setOnClickListener(new MenuClickListener(this));
        btnAlerts.setOnClickListener(new MenuClickListener(this));
        btnMore.setOnClickListener(new MenuClickListener(this));

        ImageButton infoButton = this.findViewById(R.id.info_button);
        // pubGuid is read when the button is clicked, not when the listener is created, so the
        // settings screen gets the GUID assigned later in onCreate.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DocTocActivity.this, SettingsActivity.class);
                intent.putExtra("PubGUID", pubGuid);
                startActivity(intent);
            }
        });

        swipeRefresh = this.findViewById(R.id.swipeRefresh);
        // A pull to refresh only sends a check-in. The spinner is stopped elsewhere:
        // stopRefreshing, showUpdatesAvailableDialog, and the end of onCreate all clear it.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        CheckinSync checkin = new CheckinSync(DocTocActivity.this);
                        checkin.sendCheckin("DocTocActivity");
                    }
                }
        );

        /*
         * This logic handles enabling/disabling swipe refresh
         * (when it is at the top then enable it, otherwise disable it)
         */
        webView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // getScrollY is 0 only when the page is scrolled fully to the top.
                        // Enabling the refresh only there lets a downward drag inside the page
                        // scroll the content instead of triggering a refresh.
                        if (webView.getScrollY() == 0)
                            swipeRefresh.setEnabled(true);
                        else
                            swipeRefresh.setEnabled(false);
                    }
                }
        );

        // Pages loaded from file URLs may not use JavaScript to read other file URLs or content
        // from any other origin. The generated page carries everything it needs inline, or
        // resolves it from the assets base URL.
        webView.getSettings().setAllowUniversalAccessFromFileURLs (false);
        webView.getSettings().setAllowFileAccessFromFileURLs (false);
        // The chrome client only defers to the default alert handling. Setting any chrome client
        // is what lets JavaScript alert() calls in the page reach onJsAlert.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                view.setVisibility(WebView.VISIBLE);
                loadingLayout.setVisibility(RelativeLayout.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                view.setVisibility(WebView.INVISIBLE);
                loadingLayout.setVisibility(RelativeLayout.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {

                if (uri.startsWith("icoc:")) {
                    // "icoc:" is five characters, so "icoc:42" yields "42" and event id 42.
                    String eventID_String = uri.substring(5);
                    int eventID = Integer.parseInt(eventID_String);
                    Intent intent = null;
                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor event = mDatabase.queryEventDetails(eventID);
                    // The branches below are tried in order. First, a description, responder HTML
                    // or contacts open the detail screen. A diagram together with an incident spec
                    // also opens the detail screen. A diagram alone opens the file, a spec alone
                    // opens the report, and a form GUID opens the live form. Anything else opens
                    // the detail screen.
                    if ((event != null) && (event.getCount() > 0) && (event.moveToFirst())) {
                        eventName = mDatabase.getColumnValue(event, "EVENTNAME");
                        boolean eventDesc = (mDatabase.getColumnValue(event, "EVENTDESCRIPTION").length() > 0) ? true : false;
                        // responder html or a contact list makes the detail screen worthwhile
                        boolean hasResponderOrContacts = DocTocActivity.hasResponderHtml(DocTocActivity.this, eventID);
                        // The contact list blob is decrypted and deserialized only when there is
                        // no responder HTML, because either one alone already makes the detail
                        // screen the target.
                        if (!hasResponderOrContacts) {
                            byte[] dbs = mDatabase.getDecryptedBlob(event, "CONTACTLIST");
                            hasResponderOrContacts = DocTocActivity.hasContactList(DocTocActivity.this, dbs);
                        }
                        String formGUID = mDatabase.getColumnValue(event, "FORMGUID");

                        if (eventDesc || hasResponderOrContacts) {
                            intent = new Intent(DocTocActivity.this, EventDetailActivity.class);
                        } else if ((mDatabase.getColumnValue(event, "DIAGRAMTYPE").length() > 0)
                                && DocTocActivity.hasIncidentSpec(DocTocActivity.this, eventID)) {
                            intent = new Intent(DocTocActivity.this, EventDetailActivity.class);
                        } else if (mDatabase.getColumnValue(event, "DIAGRAMTYPE").length() > 0) {
                            // The type is remembered so that onBackPressed can delete the
                            // temporary icoDiagram file that openDiagram may have written for it.
                            diagramFileType = mDatabase.getColumnValue(event, "DIAGRAMTYPE");
                            DocTocActivity.openDiagram(DocTocActivity.this, eventID, diagramFileType);
                        } else if (DocTocActivity.hasIncidentSpec(DocTocActivity.this, eventID)) {
                            Intent reportIntent = new Intent(DocTocActivity.this, IncidentReportActivity.class);
                            reportIntent.putExtra("eventID", Integer.toString(eventID));
                            reportIntent.putExtra("pubGUID", pubGuid);
                            reportIntent.putExtra("eventName", eventName);
                            reportIntent.putExtra("planName", pubTitle);
                            reportIntent.putExtra("docLevel", docLevel);
                            reportIntent.putExtra("fromDocToc", true);
                            startActivity(reportIntent);
                        } else if (formGUID.length() > 0) {

                            // The form belongs to the event's own publication (RELEVENTTOPUB),
                            // which may differ from the one on screen. Its GUID is therefore
                            // looked up, and that GUID is what goes to LiveFormActivity, not
                            // pubGuid.
                            Cursor pb = mDatabase.queryPublicationById(Long.parseLong(mDatabase.getColumnValue(event, "RELEVENTTOPUB")));
                            String formPubGuid = mDatabase.getColumnValue(pb, "PUBGUID");
                            pb.close();

                            Intent formIntent = new Intent(DocTocActivity.this, LiveFormActivity.class);
                            formIntent.putExtra("formGUID", formGUID);
                            formIntent.putExtra("pubGUID", formPubGuid);
                            formIntent.putExtra("eventID", eventID_String);
                            formIntent.putExtra("fromDocToc", true);
                            formIntent.putExtra("eventName", eventName);

                            mDatabase.close();
                            startActivity(formIntent);
                        } else {
                            intent = new Intent(DocTocActivity.this, EventDetailActivity.class);
                        }

                        // Only the branches that assigned intent reach here. The diagram, incident
                        // report and form branches have already started their own activities and
                        // leave intent null.
                        if (intent != null) {
                            intent.putExtra("EventID", eventID_String);
                            intent.putExtra("eventName", eventName);
                            intent.putExtra("PubGUID", pubGuid);
                            intent.putExtra("PubTitle", pubTitle);
                            intent.putExtra("docLevel", docLevel);
                            intent.putExtra("customMenu", customMenu);
                            intent.putExtra("areThereAlerts", areThereAlerts);
                            startActivity(intent);
                        }
                    }
                    event.close();
                    mDatabase.close();

                } else if (uri.startsWith("icoc-ev:")) {           // icoc-ev:[sortorder string]
                    // "icoc-ev:" is eight characters, so "icoc-ev:3" gives sort order "3".
                    // findEventId turns it into an event id within the current publication.
                    String refSortOrder = uri.substring(8);
                    // findEventId returns an empty string when no event has that sort order, and
                    // Integer.parseInt then throws NumberFormatException.
                    String eventID = findEventId(DocTocActivity.this.pubId, refSortOrder);
                    int eID_int = Integer.parseInt(eventID);

                    String eventName = findEventName(eID_int);

                    Intent intent = new Intent(DocTocActivity.this, EventDetailActivity.class);
                    intent.putExtra("EventID", eventID);
                    intent.putExtra("eventName", eventName);
                    intent.putExtra("PubGUID", pubGuid);
                    intent.putExtra("PubTitle", pubTitle);
                    intent.putExtra("areThereAlerts", areThereAlerts);
                    startActivity(intent);
                } else if (uri.startsWith("icoc-ir:")) {           // icoc-ir:[sortorder string]
                    String refSortOrder = uri.substring(8);
                    String eventID = findEventId(DocTocActivity.this.pubId, refSortOrder);
                    int eID_int = Integer.parseInt(eventID);
                    String eventName = findEventName(eID_int);
                    Intent intent = null;
                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();
                    // Only the form information decides the target here. A non-empty FORMGUID
                    // opens the live form for the event's own publication. A missing form, a row
                    // that cannot be read, or an empty cursor all fall back to
                    // IncidentReportActivity.
                    Cursor event = mDatabase.queryEventFormInfo(eID_int);
                    if (event.getCount() > 0) {
                        if (event.moveToFirst()) {
                            String formGUID = mDatabase.getColumnValue(event, "FORMGUID");
                            if ((formGUID != null) && (formGUID.length() > 0)) {
                                Cursor pb = mDatabase.queryPublicationById(Long.parseLong(mDatabase.getColumnValue(event, "RELEVENTTOPUB")));
                                String formPubGuid = mDatabase.getColumnValue(pb, "PUBGUID");
                                pb.close();

                                intent = new Intent(DocTocActivity.this, LiveFormActivity.class);
                                intent.putExtra("formGUID", formGUID);
                                intent.putExtra("pubGUID", formPubGuid);
                                intent.putExtra("eventID", eventID);
                                intent.putExtra("fromDocToc", true);
                                intent.putExtra("eventName", eventName);

                                mDatabase.close();
                                startActivity(intent);
                                event.close();
                                mDatabase.close();
                                return true;
                            } else {
                                // No form is attached, so the incident report screen is used, and
                                // it receives the common extras set after this if-chain.
                                intent = new Intent(DocTocActivity.this, IncidentReportActivity.class);
                            }
                        } else {
                            intent = new Intent(DocTocActivity.this, IncidentReportActivity.class);
                        }
                    } else {
                        intent = new Intent(DocTocActivity.this, IncidentReportActivity.class);
                    }

                    // Shared extras for the incident report path. The event id is passed as the
                    // string obtained from the sort-order lookup.
                    intent.putExtra("eventID", eventID);
                    intent.putExtra("pubGUID", pubGuid);
                    intent.putExtra("planName", pubTitle);
                    intent.putExtra("eventName", eventName);
                    intent.putExtra("fromDocToc", true);
                    intent.putExtra("docLevel", docLevel);

                    startActivity(intent);
                    event.close();
                    mDatabase.close();
                } else if (uri.startsWith("icoc-irev:")) {         // icoc-irev:[direct event id]
                    // "icoc-irev:" is ten characters, so "icoc-irev:57" gives the event id 57
                    // directly, with no sort-order lookup. buildEventListHtml produces these links
                    // from icoc-ir: actions.
                    String eventID = uri.substring(10);
                    int eID_int = Integer.parseInt(eventID);
                    String eventName = findEventName(eID_int);
                    Intent intent = null;
                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();
                    Cursor event = mDatabase.queryEventFormInfo(eID_int);
                    if (event.getCount() > 0) {
                        if (event.moveToFirst()) {
                            String formGUID = mDatabase.getColumnValue(event, "FORMGUID");
                            if ((formGUID != null) && (formGUID.length() > 0)) {
                                Cursor pb = mDatabase.queryPublicationById(Long.parseLong(mDatabase.getColumnValue(event, "RELEVENTTOPUB")));
                                String formPubGuid = mDatabase.getColumnValue(pb, "PUBGUID");
                                pb.close();

                                intent = new Intent(DocTocActivity.this, LiveFormActivity.class);
                                intent.putExtra("formGUID", formGUID);
                                intent.putExtra("pubGUID", formPubGuid);
                                intent.putExtra("eventID", eventID);
                                intent.putExtra("fromDocToc", true);
                                intent.putExtra("eventName", eventName);

                                event.close();
                                mDatabase.close();
                                startActivity(intent);
                                return true;
                            } else {
                                intent = new Intent(DocTocActivity.this, IncidentReportActivity.class);
                            }
                        } else {
                            intent = new Intent(DocTocActivity.this, IncidentReportActivity.class);
                        }
                    } else {
                        intent = new Intent(DocTocActivity.this, IncidentReportActivity.class);
                    }

                    intent.putExtra("eventID", eventID);
                    intent.putExtra("pubGUID", pubGuid);
                    intent.putExtra("planName", pubTitle);
                    intent.putExtra("eventName", eventName);
                    intent.putExtra("fromDocToc", true);
                    intent.putExtra("docLevel", docLevel);

                    startActivity(intent);
                    event.close();
                    mDatabase.close();
                } else if (uri.startsWith("icoc-plan:")) {       // icoc-plan:[planGUID]
                    // "icoc-plan:ABC" opens MainActivity with data built from the urlScheme string
                    // resource followed by "//openplan?pg=ABC". MainActivity then opens that plan.
                    String planGUID = uri.substring(10);
                    Intent intent = new Intent(DocTocActivity.this, MainActivity.class);
                    intent.setData(Uri.parse(getString(R.string.urlScheme) + "//openplan?pg=" + planGUID));
                    startActivity(intent);
                } else if (uri.startsWith("icoc-plev:")) {       // icoc-plev:[planGUID]?[directEventID]
                    String urlString = uri.substring(10);
                    // "icoc-plev:ABC?7" yields planGUID "ABC" and event "7", which are forwarded
                    // as the pg and ev parameters. The event part is required, because index 1 is
                    // read unconditionally.
                    String[] splitString = urlString.split("\\?");
                    String planGUID = splitString[0];
                    String planEvent = splitString[1];
                    Intent intent = new Intent(DocTocActivity.this, MainActivity.class);
                    intent.setData(Uri.parse(getString(R.string.urlScheme) + "//openplan?pg=" + planGUID + "&ev=" + planEvent));
                    startActivity(intent);
                } else if (uri.startsWith("market://")) {
                    // Store links are handed straight to ACTION_VIEW and are not confirmed first,
                    // unlike the generic links at the end of this method.
                    Uri marketUri = Uri.parse(uri);
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                } else if (uri.startsWith("menu:")) {
                    Intent intent = new Intent(DocTocActivity.this, DocTocActivity.class);
                    // "menu:12,15;#000000;#EEEEEE;#333333" yields the menu "12,15" with text, mute
                    // and outline colors in that order. The colors are written into this
                    // activity's own cust* fields, so parts left out keep this screen's current
                    // values and are forwarded as they are.
                    String custMenu = uri.substring(5);

                    String[] splitString = custMenu.split(";");
                    if (splitString.length > 0) {
                        custMenu = new String(splitString[0]);
                        if (splitString.length > 1) {
                            custTextColor = new String(splitString[1]);
                            if (splitString.length > 2) {
                                custMuteColor = new String(splitString[2]);
                                if (splitString.length > 3) {
                                    custOutlineColor = new String(splitString[3]);
                                }
                            }
                        }
                    }

                    // The whole link, including its "menu:" prefix, is matched against the
                    // ALTACTION column. The new screen's title is therefore the name of the event
                    // whose action is exactly this link, or "custom menu" if none matches.
                    String altTitle = findAltActionTitle(uri);

                    intent.putExtra("PubGUID", pubGuid);
                    intent.putExtra("eventList", custMenu);
                    intent.putExtra("altTitle", altTitle);
                    intent.putExtra("layoutMethod", "Default");
                    intent.putExtra("custTextColor", custTextColor);
                    intent.putExtra("custMuteColor", custMuteColor);
                    intent.putExtra("custOutlineColor", custOutlineColor);
                    // The child menu is one level deeper. Back from a level above 1 closes only
                    // that level, and banners marked not to show on submenus are hidden there.
                    intent.putExtra("docLevel", (docLevel + 1));

                    startActivity(intent);

                } else if (uri.startsWith("menug:")) {
                    Intent intent = new Intent(DocTocActivity.this, DocTocActivity.class);
                    String custMenu = uri.substring(6);

                    String[] splitString = custMenu.split(";");
                    if (splitString.length > 0) {
                        custMenu = new String(splitString[0]);
                        if (splitString.length > 1) {
                            custTextColor = new String(splitString[1]);
                            if (splitString.length > 2) {
                                custMuteColor = new String(splitString[2]);
                                if (splitString.length > 3) {
                                    custOutlineColor = new String(splitString[3]);
                                }
                            }
                        }
                    }

                    String altTitle = findAltActionTitle(uri);


                    intent.putExtra("PubGUID", pubGuid);
                    intent.putExtra("eventList", custMenu);
                    intent.putExtra("altTitle", altTitle);
                    // Same parsing as the "menu:" branch. Only the six-character prefix and the
                    // "Grid" layout differ, and loadPublication in the new instance turns that
                    // layout into pubLayout.
                    intent.putExtra("layoutMethod", "Grid");
                    intent.putExtra("custTextColor", custTextColor);
                    intent.putExtra("custMuteColor", custMuteColor);
                    intent.putExtra("custOutlineColor", custOutlineColor);
                    intent.putExtra("docLevel", (docLevel + 1));

                    startActivity(intent);
                } else if (uri.startsWith("menul:")) {
                    Intent intent = new Intent(DocTocActivity.this, DocTocActivity.class);
                    String custMenu = uri.substring(6);

                    String[] splitString = custMenu.split(";");
                    if (splitString.length > 0) {
                        custMenu = new String(splitString[0]);
                        if (splitString.length > 1) {
                            custTextColor = new String(splitString[1]);
                            if (splitString.length > 2) {
                                custMuteColor = new String(splitString[2]);
                                if (splitString.length > 3) {
                                    custOutlineColor = new String(splitString[3]);
                                }
                            }
                        }
                    }

                    String altTitle = findAltActionTitle(uri);


                    intent.putExtra("PubGUID", pubGuid);
                    intent.putExtra("eventList", custMenu);
                    intent.putExtra("altTitle", altTitle);
                    // "Linear" makes the new instance link the linear stylesheet and skip the
                    // ellipsis script.
                    intent.putExtra("layoutMethod", "Linear");
                    intent.putExtra("custTextColor", custTextColor);
                    intent.putExtra("custMuteColor", custMuteColor);
                    intent.putExtra("custOutlineColor", custOutlineColor);
                    intent.putExtra("docLevel", (docLevel + 1));

                    startActivity(intent);
                } else if (uri.startsWith("chatplan")) {           //chatplan[direct-event-id]
                    // "chatplan" is eight characters, and substring(9) also drops one separator,
                    // so "chatplan:57" gives "57". That value is parsed as the event id and is
                    // also sent as EventID.
                    String altAction = uri.substring(9);
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String refPubGuid = "";
                    String refPubParam = "&RefPubGUID=";
                    String urlLoad = "";
                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    // The account email, decrypted password and device GUID are read only when a
                    // settings row exists. Otherwise they stay empty, and the empty-credential
                    // form of the post data is sent below.
                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();

                    int eventID = Integer.parseInt(altAction);
                    Cursor eventInfo = mDatabase.queryEventDetails(eventID);
                    long relPubId = 0;
                    if ((eventInfo != null) && (eventInfo.getCount() > 0) && (eventInfo.moveToFirst())) {
                        // The event's RELEVENTTOPUB is resolved to a publication GUID. When the
                        // event has no row, relPubId stays 0 and that id is looked up instead.
                        relPubId = Long.parseLong(mDatabase.getColumnValue(eventInfo, "RELEVENTTOPUB"));
                    }
                    eventInfo.close();

                    Cursor c2 = mDatabase.queryPublicationById(relPubId);
                    if (c2 != null && c2.getCount() > 0 && c2.moveToFirst()) {
                        refPubGuid = mDatabase.getColumnValue(c2, "PUBGUID");
                    }
                    c2.close();
                    mDatabase.close();

                    StringBuilder strPostData = new StringBuilder();

                    // When the event belongs to another publication, PubGUID carries that
                    // publication and RefPubGUID the one on screen. For example, event pub B on
                    // screen A gives "PubGUID=B&RefPubGUID=A". Otherwise it gives
                    // "PubGUID=A&RefPubGUID=".
                    if ((refPubGuid.length() > 0) && (!refPubGuid.equals(pubGuid))) {
                        strPostData.append("PubGUID=" + refPubGuid);
                        refPubParam = "&RefPubGUID=" + pubGuid;
                    } else {
                        strPostData.append("PubGUID=" + pubGuid);
                    }
                    strPostData.append(refPubParam);
                    strPostData.append("&EventID=" + altAction);

                    // Each value is form-encoded before it is appended, so characters such as "@",
                    // "&" and "=" cannot split the parameters. The UTF-8 charset is always
                    // supported, so the catch does not run in practice.
                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strPostData.append("&em=" + username);

                    // The password and device GUID are sent only when an email is present. Without
                    // one the tail is the literal "&pw=&adg=", so the parameter set is always the
                    // same.
                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }
                        strPostData.append("&pw=" + password1);

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        strPostData.append("&adg=" + adg);
                    } else {
                        strPostData.append("&pw=&adg=");
                    }

                    urlLoad = "https://collab.app.example/CollabPlanChatMVC/ChatPlan";

                    // The parameters travel as postData for WebViewActivity to load against the
                    // chat endpoint. goingTo "socket" is passed through for that screen to
                    // interpret.
                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", strPostData.toString());
                    intent.putExtra("titleLoad", eventName);
                    intent.putExtra("goingTo", "socket");
                    startActivity(intent);

                } else if (uri.startsWith("taskplan")) {
                    // Builds exactly the same post data as the chat branch and sends it to the
                    // task endpoint. The only other difference is the title, which prefers
                    // pubTitle over eventName.
                    String altAction = uri.substring(9);
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String refPubGuid = "";
                    String refPubParam = "&RefPubGUID=";
                    String urlLoad = "";
                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();

                    int eventID = Integer.parseInt(altAction);
                    Cursor eventInfo = mDatabase.queryEventDetails(eventID);
                    long relPubId = 0;
                    if ((eventInfo != null) && (eventInfo.getCount() > 0) && (eventInfo.moveToFirst())) {
                        relPubId = Long.parseLong(mDatabase.getColumnValue(eventInfo, "RELEVENTTOPUB"));
                    }
                    eventInfo.close();

                    Cursor c2 = mDatabase.queryPublicationById(relPubId);
                    if (c2 != null && c2.getCount() > 0 && c2.moveToFirst()) {
                        refPubGuid = mDatabase.getColumnValue(c2, "PUBGUID");
                    }
                    c2.close();
                    mDatabase.close();

                    StringBuilder strPostData = new StringBuilder();

                    if ((refPubGuid.length() > 0) && (!refPubGuid.equals(pubGuid))) {
                        strPostData.append("PubGUID=" + refPubGuid);
                        refPubParam = "&RefPubGUID=" + pubGuid;
                    } else {
                        strPostData.append("PubGUID=" + pubGuid);
                    }
                    strPostData.append(refPubParam);
                    strPostData.append("&EventID=" + altAction);

                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strPostData.append("&em=" + username);

                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }
                        strPostData.append("&pw=" + password1);

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        strPostData.append("&adg=" + adg);
                    } else {
                        strPostData.append("&pw=&adg=");
                    }

                    urlLoad = "https://collab.app.example/CollabPlanChatMVC/TaskPlan";


                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", strPostData.toString());
                    if (pubTitle.length() > 0) {
                        intent.putExtra("titleLoad", pubTitle);
                    } else {
                        intent.putExtra("titleLoad", eventName);
                    }
                    intent.putExtra("goingTo", "socket");
                    startActivity(intent);
                } else if (uri.startsWith("notif-send")) {
                    String urlLoad = "";
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String strUrl = "";
                    String strPostData = "";
                    // "notif-send" is ten characters. A longer link such as "notif-send:G",
                    // written by buildEventListHtml with the related publication's GUID, uses "G"
                    // as PUB_GUID, and a bare "notif-send" falls back to the screen's pubGuid.
                    if (uri.length() > 11) {
                        strUrl = "https://app.example/AppBackend/SendNotification/";
                        strPostData = uri.substring(11);
                        strPostData = "?PUB_GUID=" + strPostData;
                    } else {
                        strUrl = "https://app.example/AppBackend/SendNotification/";
                        strPostData = "?PUB_GUID=" + pubGuid;
                    }

                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();
                    mDatabase.close();

                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    // Unlike the chat and task branches, these parameters are appended to the URL
                    // as a query string after "?PUB_GUID=...", and postData is left empty.
                    strPostData = strPostData + "&em=" + username;

                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }

                        strPostData = strPostData + "&pw=" + password1;

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        strPostData = strPostData + "&adg=" + adg;

                    } else {

                        strPostData = strPostData + "&pw=&adg=";
                    }
                    // The result looks like the endpoint followed by
                    // "?PUB_GUID=G&em=...&pw=...&adg=...", with every value form-encoded.
                    urlLoad = strUrl + strPostData;

                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", "");
                    if (pubTitle.length() > 0) {
                        intent.putExtra("titleLoad", pubTitle);
                    } else {
                        intent.putExtra("titleLoad", eventName);
                    }
                    startActivity(intent);
                } else if (uri.startsWith("notif-view")) {
                    String urlLoad = "";
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String strUrl = "";
                    String strPostData = "";
                    // Same parsing and credential handling as notif-send, pointed at the
                    // notification log endpoint instead.
                    if (uri.length() > 11) {
                        strUrl = "https://app.example/AppBackend/SendNotificationLog/";
                        strPostData = uri.substring(11);
                        strPostData = "?PUB_GUID=" + strPostData;
                    } else {
                        strUrl = "https://app.example/AppBackend/SendNotificationLog/";
                        strPostData = "?PUB_GUID=" + pubGuid;
                    }

                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();
                    mDatabase.close();

                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strPostData = strPostData + "&em=" + username;

                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }

                        strPostData = strPostData + "&pw=" + password1;

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        strPostData = strPostData + "&adg=" + adg;

                    } else {

                        strPostData = strPostData + "&pw=&adg=";
                    }
                    urlLoad = strUrl + strPostData;

                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", "");
                    if (pubTitle.length() > 0) {
                        intent.putExtra("titleLoad", pubTitle);
                    } else {
                        intent.putExtra("titleLoad", eventName);
                    }
                    startActivity(intent);
                } else if (uri.startsWith("poll-view")) {
                    String urlLoad = "";
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String strUrl = "";
                    String strPostData = "";

                    // The poll branches ignore anything after the prefix and always send the
                    // on-screen pubGuid. Poll view uses the parameter name PV_GUID.
                    strUrl = "https://app.example/AppBackend/PollView/";
                    strPostData = "?PV_GUID=" + pubGuid;

                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();
                    mDatabase.close();

                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strPostData = strPostData + "&em=" + username;

                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }

                        strPostData = strPostData + "&pw=" + password1;

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        strPostData = strPostData + "&adg=" + adg;

                    } else {

                        strPostData = strPostData + "&pw=&adg=";
                    }
                    urlLoad = strUrl + strPostData;

                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", "");
                    if (pubTitle.length() > 0) {
                        intent.putExtra("titleLoad", pubTitle);
                    } else {
                        intent.putExtra("titleLoad", eventName);
                    }
                    startActivity(intent);
                } else if (uri.startsWith("poll-start")) {
                    String urlLoad = "";
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String strUrl = "";
                    String strPostData = "";

                    // Poll start sends the publication GUID as PS_GUID. Otherwise the query string
                    // is built the same way as for poll view.
                    strUrl = "https://app.example/AppBackend/PollStart/";
                    strPostData = "?PS_GUID=" + pubGuid;

                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();
                    mDatabase.close();

                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strPostData = strPostData + "&em=" + username;

                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }

                        strPostData = strPostData + "&pw=" + password1;

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        strPostData = strPostData + "&adg=" + adg;

                    } else {

                        strPostData = strPostData + "&pw=&adg=";
                    }
                    urlLoad = strUrl + strPostData;

                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", "");
                    if (pubTitle.length() > 0) {
                        intent.putExtra("titleLoad", pubTitle);
                    } else {
                        intent.putExtra("titleLoad", eventName);
                    }
                    startActivity(intent);
                } else if (uri.startsWith("poll-manage")) {
                    String urlLoad = "";
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String strUrl = "";
                    String strPostData = "";

                    // Poll management sends the publication GUID as PM_GUID, and the credential
                    // handling matches the other poll branches.
                    strUrl = "https://app.example/AppBackend/PollManage/";
                    strPostData = "?PM_GUID=" + pubGuid;

                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();
                    mDatabase.close();

                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strPostData = strPostData + "&em=" + username;

                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }

                        strPostData = strPostData + "&pw=" + password1;

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        strPostData = strPostData + "&adg=" + adg;

                    } else {

                        strPostData = strPostData + "&pw=&adg=";
                    }
                    urlLoad = strUrl + strPostData;

                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", "");
                    if (pubTitle.length() > 0) {
                        intent.putExtra("titleLoad", pubTitle);
                    } else {
                        intent.putExtra("titleLoad", eventName);
                    }
                    startActivity(intent);
                } else if (uri.startsWith("push-template")) {
                    String urlLoad = "";
                    String username = "";
                    String password1 = "";
                    String adg = "";
                    String strUrl = "";
                    String strPostData = "";
                    // Shares the PS_GUID parameter name with poll start but targets the push
                    // template endpoint.
                    strUrl = "https://app.example/AppBackend/PushTemplate/";
                    strPostData = "?PS_GUID=" + pubGuid;

                    CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
                    mDatabase.open();

                    Cursor c1 = mDatabase.querySettings();
                    if ((c1.getCount() > 0) && (c1.moveToFirst())) {
                        username = mDatabase.getAccountEmail();
                        password1 = mDatabase.getDecryptedAccountPassword();
                        adg = mDatabase.getAppDevGuid();
                    }
                    c1.close();
                    mDatabase.close();

                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strPostData = strPostData + "&em=" + username;

                    if (username.length() > 0) {
                        if ((password1 != null) && (password1.length() > 0)) {
                            try {
                                password1 = URLEncoder.encode(password1, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }

                        strPostData = strPostData + "&pw=" + password1;

                        try {
                            adg = URLEncoder.encode(adg, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        strPostData = strPostData + "&adg=" + adg;

                    } else {

                        strPostData = strPostData + "&pw=&adg=";
                    }
                    urlLoad = strUrl + strPostData;

                    Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                    intent.putExtra("urlLoad", urlLoad);
                    intent.putExtra("postData", "");
                    if (pubTitle.length() > 0) {
                        intent.putExtra("titleLoad", pubTitle);
                    } else {
                        intent.putExtra("titleLoad", eventName);
                    }
                    startActivity(intent);
                } else {
                    // any other scheme (sms, mailto, tel, http, ...) is confirmed by the user first
                    if (uri.length() > 4) {
                        String uriScheme = "";
                        String uriTitle = "";
                        String uriMessage = "";
                        // indexOf returns -1 when there is no colon, and a colon at index 0 gives
                        // an empty scheme. Both fail the colon > 0 test, and then no dialog is
                        // shown and the tap is silently consumed.
                        int colon = uri.indexOf(":");
                        if ((colon > 0) && (colon < uri.length())) {
                            uriScheme = uri.substring(0, colon).toLowerCase();
                            uriTitle = "Please confirm " + uriScheme;
                            // For "sms:555%201234" the title is "Confirm Text" and the message is
                            // "555 1234". For http and https the full link is shown, because the
                            // part after the colon would only be "//host...".
                            uriMessage = uri.substring(colon + 1).replace("%20", " ");

                            if (uriScheme.equals("sms")) {
                                uriTitle = "Confirm Text";
                            }
                            if (uriScheme.equals("mailto")) {
                                uriTitle = "Confirm Email";
                            }
                            if (uriScheme.equals("tel")) {
                                uriTitle = "Confirm Call";
                            }
                            if (uriScheme.equals("http")) {
                                uriTitle = "Confirm Website Visit";
                                uriMessage = uri;
                            }
                            if (uriScheme.equals("https")) {
                                uriTitle = "Confirm Secure Website Visit";
                                uriMessage = uri;
                            }
                            // The link must be stored before the dialog is shown, because
                            // onConfirm reads only this field and receives no link of its own.
                            pendingUrl = uri;
                            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(DocTocActivity.this, uriTitle, uriMessage);
                            confirmDialog.show(getSupportFragmentManager(), "ConfirmDialog");
                        }
                    }
                }

                return true;
            }

        });
        // Without extras nothing is loaded and the WebView stays empty. The check-in and the alert
        // indicator below still run.
        if ((extras = this.getIntent().getExtras()) != null) {

            String pubGUID = extras.getString("PubGUID");
            // A non-empty "pg" extra wins over "PubGUID", and a missing value in both cases
            // becomes an empty GUID.
            String alt_PubGUID = extras.getString("pg");
            if ((pubGUID == null) || (pubGUID.length() <= 0)) {
                pubGUID = "";
            }

            if ((alt_PubGUID != null) && alt_PubGUID.length() > 0) {
                pubGUID = alt_PubGUID;
            }

            String eventIDDirect = extras.getString("ev");
            String altEventID = extras.getString("evid");

            this.appBannerHtml = extras.getString("appBannerHTML");

            this.returnTo = extras.getString("ret");
            this.dbLocation = extras.getString("dbl");
            this.dbContact = extras.getString("dbc");

            this.customMenu = extras.getString("eventList");
            extras.getString("altTitle");
            this.layout = extras.getString("layoutMethod");
            this.custOutlineColor = extras.getString("custOutlineColor");
            this.custMuteColor = extras.getString("custMuteColor");
            this.custTextColor = extras.getString("custTextColor");

            //get docLevel to control and track navigation through menu levels
            int dl = extras.getInt("docLevel");
            // getInt returns 0 for a missing key, so docLevel keeps its default of 1 unless the
            // extra is positive.
            if (dl > 0) this.docLevel = dl;

            int intPubIndex = 0;
            int intEmbEventID = 0;

            // "ev" is a 1-based position in the publication's event list, not an event id. The
            // matching event's detail screen is opened on top of this one, which is still built
            // afterwards.
            if ((eventIDDirect != null) && (eventIDDirect.length() > 0)) {
                intEmbEventID = Integer.parseInt(eventIDDirect);
                if (intEmbEventID > 0) {
                    CgDatabase mDatabase = new CgDatabase(this);
                    mDatabase.open();
                    Cursor pub = mDatabase.queryPublicationByGuid(pubGUID);
                    String strIndex = mDatabase.getColumnValue(pub, "PUBID");
                    String strPubTitle = mDatabase.getColumnValue(pub, "PUBTITLE");
                    if (strIndex.length() > 0) {
                        intPubIndex = Integer.parseInt(strIndex);
                        pub.close();

                        if (intPubIndex > 0) {
                            // the publication cursor is replaced by its event list
                            pub = mDatabase.queryEventsByRelPub(Integer.parseInt(strIndex));
                            pub.moveToFirst();
                            if (pub.getCount() > 0) {
                                // The loop steps forward position minus one times. For ev=3 it
                                // calls moveToNext twice and lands on the third event. It also
                                // stops early once the cursor passes the end.
                                for (int i = intEmbEventID; (i > 1) && (!pub.isAfterLast()); i--)
                                    pub.moveToNext();
                                String intent_EventID = mDatabase.getColumnValue(pub, "EVENTID");
                                Intent intent = new Intent(DocTocActivity.this, EventDetailActivity.class);
                                intent.putExtra("EventID", intent_EventID);
                                intent.putExtra("PubGUID", pubGUID);
                                intent.putExtra("PubTitle", strPubTitle);
                                intent.putExtra("customMenu", customMenu);
                                intent.putExtra("ret", returnTo);
                                intent.putExtra("areThereAlerts", areThereAlerts);
                                startActivity(intent);
                            }
                        }
                    }
                    pub.close();
                    mDatabase.close();
                }
            }

            // "evid" is a real event id. Only an alt action containing chatplan or taskplan is
            // acted on here, by opening the matching web screen immediately, while this screen
            // continues to load.
            if ((altEventID != null) && (altEventID.length() > 0)) {
                CgDatabase mDatabase = new CgDatabase(this);
                mDatabase.open();
                int altEvent_Int = Integer.parseInt(altEventID);

                Cursor altevent = mDatabase.queryEventById(altEvent_Int);
                altevent.getCount();

                int intAltRelPub = 0;
                String strAltAction = "";
                if ((altevent.getCount() > 0) && (altevent.moveToFirst())) {
                    strAltAction = mDatabase.getColumnValue(altevent, "ALTACTION");
                    intAltRelPub = Integer.parseInt(mDatabase.getColumnValue(altevent, "RELEVENTTOPUB"));
                }

                if (strAltAction.length() > 0) {
                    // contains is used rather than startsWith, so an action that carries either
                    // word anywhere is treated as chat or task. Chat is checked first when both
                    // appear.
                    if (strAltAction.contains("chatplan") || strAltAction.contains("taskplan")) {
                        String username = "";
                        String password = "";
                        String adg = "";
                        String refPubGuid = "";
                        String refPubParam = "&RefPubGUID=";

                        Cursor settings = mDatabase.querySettings();
                        if ((altevent.getCount() > 0) && (altevent.moveToFirst())) {
                            username = mDatabase.getAccountEmail();
                            password = mDatabase.getDecryptedAccountPassword();
                            adg = mDatabase.getAppDevGuid();
                        }
                        settings.close();

                        // Resolves the event's related publication to its GUID, so that the
                        // PubGUID and RefPubGUID pair can be built the same way as in the link
                        // handlers.
                        Cursor pb = mDatabase.queryPublicationById(intAltRelPub);
                        if (pb != null && pb.getCount() > 0 && pb.moveToFirst()) {
                            refPubGuid = mDatabase.getColumnValue(pb, "PUBGUID");
                        }
                        pb.close();

                        if (strAltAction.contains("chatplan")) {

                            StringBuilder strPostData = new StringBuilder();

                            if ((refPubGuid.length() > 0) && (!refPubGuid.equals(pubGUID))) {
                                strPostData.append("PubGUID=" + refPubGuid);
                                refPubParam = "&RefPubGUID=" + pubGUID;
                            } else {
                                strPostData.append("PubGUID=" + pubGUID);
                            }
                            strPostData.append(refPubParam);
                            strPostData.append("&EventID=" + altEventID);

                            try {
                                username = URLEncoder.encode(username, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }

                            strPostData.append("&em=" + username);

                            if (username.length() > 0) {
                                if ((password != null) && (password.length() > 0)) {
                                    try {
                                        password = URLEncoder.encode(password, "UTF-8");
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                strPostData.append("&pw=" + password);

                                try {
                                    adg = URLEncoder.encode(adg, "UTF-8");
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                                strPostData.append("&adg=" + adg);
                            } else {
                                strPostData.append("&pw=&adg=");
                            }


                            String urlLoad = "https://collab.app.example/CollabPlanChatMVC/ChatPlan";

                            Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                            intent.putExtra("urlLoad", urlLoad);
                            intent.putExtra("postData", strPostData.toString());
                            // This runs before loadPublication, so pubTitle still has its initial
                            // empty value here and the eventName fallback decides the title.
                            if (pubTitle.length() > 0) {
                                intent.putExtra("titleLoad", pubTitle);
                            } else {
                                intent.putExtra("titleLoad", eventName);
                            }
                            intent.putExtra("goingTo", "socket");
                            startActivity(intent);
                        } else if (strAltAction.contains("taskplan")) {

                            StringBuilder strPostData = new StringBuilder();

                            if ((refPubGuid.length() > 0) && (!refPubGuid.equals(pubGUID))) {
                                strPostData.append("PubGUID=" + refPubGuid);
                                refPubParam = "&RefPubGUID=" + pubGUID;
                            } else {
                                strPostData.append("PubGUID=" + pubGUID);
                            }
                            strPostData.append(refPubParam);
                            strPostData.append("&EventID=" + altEvent_Int);

                            try {
                                username = URLEncoder.encode(username, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }

                            strPostData.append("&em=" + username);

                            if (username.length() > 0) {
                                if ((password != null) && (password.length() > 0)) {
                                    try {
                                        password = URLEncoder.encode(password, "UTF-8");
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                strPostData.append("&pw=" + password);

                                try {
                                    adg = URLEncoder.encode(adg, "UTF-8");
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                                strPostData.append("&adg=" + adg);
                            } else {
                                strPostData.append("&pw=&adg=");
                            }


                            String urlLoad = "https://collab.app.example/CollabPlanChatMVC/TaskPlan";

                            Intent intent = new Intent(DocTocActivity.this, WebViewActivity.class);
                            intent.putExtra("urlLoad", urlLoad);
                            intent.putExtra("postData", strPostData.toString());
                            if (pubTitle.length() > 0) {
                                intent.putExtra("titleLoad", pubTitle);
                            } else {
                                intent.putExtra("titleLoad", eventName);
                            }
                            intent.putExtra("goingTo", "socket");
                            startActivity(intent);
                        }
                    }
                }
                altevent.close();
                mDatabase.close();
            }


            // pubGuid is set only here, after the ev and evid handling. Those blocks use the local
            // pubGUID rather than the field.
            this.pubGuid = pubGUID;
            // loadPublication overwrites customMenu with the publication's CUSTOMMENU column. The
            // value from the intent is saved first and restored afterwards, so a nested menu lists
            // its own events rather than the publication's default menu.
            String inCustMenu = this.customMenu;
            Boolean loaded = loadPublication(pubGUID);
            if (loaded == false) {
                // The GUID matched no publication, so a short message replaces the list and none
                // of the HTML building below runs.
                webView.loadDataWithBaseURL("file:///android_asset/", "<br/><br/>Requested Playbook no longer on this device.", "text/html", "UTF-8", null);
            } else {
                try {
                    if ((inCustMenu != null) && (inCustMenu.length() > 0)) {
                        this.customMenu = inCustMenu;
                    }
                    // The template is read in a single read into a buffer sized by available(),
                    // then filled by replacing its HTML comment placeholders.
                    InputStream is = getAssets().open("eventlist.html");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    String htmlData = new String(buffer);
                    // Depends on pubId and customMenu as they stand after loadPublication and the
                    // menu restore above.
                    String eventsData = buildEventListHtml(pubId);
                    appName.setText(pubTitle);

                    StringBuilder style = new StringBuilder();
                    style.append("<style>");
                    style.append("div#toc {");
                    // The watermark takes precedence over the gradient. "T" sets it as a
                    // background image, "C" centers it unrepeated on the mute color, and "S"
                    // stretches it to fill. Any other position adds no background at all.
                    if ((watermarkData != null) && (watermarkPosition != null) && (watermarkData.length() > 0)) {
                        if (watermarkPosition.equalsIgnoreCase("T")) {
                            style.append("background-image: url(data:image/" + watermarkType + ";base64," + watermarkData + ");");
                        }
                        if (watermarkPosition.equalsIgnoreCase("C")) {
                            style.append("background: " + muteColor + " url(data:image/" + watermarkType + ";base64," + watermarkData + ") no-repeat fixed center;");
                        }
                        if (watermarkPosition.equalsIgnoreCase("S")) {
                            style.append("background: url(data:image/" + watermarkType + ";base64," + watermarkData + "); background-size: 100% 100%;");
                        }
                    } else {
                        // The gradient is used unless GRADIENTBGFLAG is "N", including when the
                        // flag is null or empty. It runs diagonally from 70% of the mute color to
                        // the full mute color between 40% and 60%, then back to the darker shade.
                        int bgStart = 0;
                        if ((gradientBgFlag != null) && (gradientBgFlag.equalsIgnoreCase("N"))) {
                            bgStart = 0;
                        } else {
                            bgStart = 1;
                        }

                        if (bgStart == 1) {
                            style.append("background-image: -webkit-gradient(");
                            style.append("linear, left top, right bottom, ");
                            // darkenColor parses muteColor with Color.parseColor, which throws
                            // IllegalArgumentException for an empty or unknown color string. Only
                            // IOException is caught around this block.
                            style.append("from(" + darkenColor(muteColor) + "), ");
                            style.append("color-stop(0.4, " + muteColor + "), ");
                            style.append("color-stop(0.6, " + muteColor + "), ");
                            style.append("to(" + darkenColor(muteColor) + ")");
                            style.append(");");
                        } else {
                            style.append("background: " + muteColor + ";");
                        }
                    }
                    style.append("}");

                    style.append(".my-page .ui-listview li > .ui-btn { ");
                    style.append(";}");

                    style.append(".my-page .ui-listview p { color: " + textColor + ";");
                    style.append("}");

                    style.append("</style>");
                    StringBuilder layoutLink = new StringBuilder();
                    if (this.pubLayout.equals("Linear")) {
                        layoutLink.append("<link href=\"css/custom-linear.css\" rel=\"stylesheet\" />");
                    } else {
                        layoutLink.append("<link href=\"css/custom.css\" rel=\"stylesheet\" />");
                    }

                    StringBuilder jScripts = new StringBuilder();
                    if (!this.pubLayout.equals("Linear")) {
                        jScripts.append("<script src='scripts/jquery.ellipsis.min.js'></script>");
                    }
                    String banner = "";
                    CgDatabase mBannerDb = null;
                    Boolean hasBanner = false;
                    // The first call only tests for the "nobanner" result. The banner row then
                    // decides whether a submenu shows it: at docLevel above 1, SHOWONSUBMENUSYN
                    // "N" hides it, and with no banner row the app banner fallback is shown.
                    String build_result = buildBannerHtml(pubGUID);
                    if (!build_result.equals("nobanner")) {
                        mBannerDb = new CgDatabase(DocTocActivity.this);
                        mBannerDb.open();
                        Cursor bn = mBannerDb.queryPubBannerCursor(pubGUID);
                        if ((bn != null) && (bn.getCount() > 0) && (bn.moveToFirst())) {
                            String showOnSubmenus = mBannerDb.getColumnValue(bn, "SHOWONSUBMENUSYN");
                            if ((this.docLevel > 1) && (showOnSubmenus.equalsIgnoreCase("N"))) {
                                hasBanner = false;
                            } else {
                                hasBanner = true;
                            }
                        } else {
                            hasBanner = true;
                        }
                        bn.close();
                        mBannerDb.close();
                    } else {
                        hasBanner = false;
                    }
                    if (hasBanner) banner = buildBannerHtml(pubGUID);
                    // replaceFirst treats its second argument as a regex replacement, where "$"
                    // and "\" are special. For this reason buildEventListHtml escapes "$" in event
                    // names and the banner goes through Matcher.quoteReplacement. The style,
                    // script and layout strings are inserted unquoted.
                    String revisedhtmlData = htmlData.replaceFirst("<!-- eventlist -->", eventsData);
                    revisedhtmlData = revisedhtmlData.replaceFirst("<!-- style -->", style.toString());
                    revisedhtmlData = revisedhtmlData.replaceFirst("<!-- banner -->", Matcher.quoteReplacement(banner));
                    revisedhtmlData = revisedhtmlData.replaceFirst("<!-- script -->", jScripts.toString());
                    revisedhtmlData = revisedhtmlData.replaceFirst("<!-- layout -->", layoutLink.toString());
                    // JavaScript is switched on only for the generated list page, just before it
                    // loads. The "not on this device" message is loaded without it.
                    webView.getSettings().setJavaScriptEnabled(true);

                    // The asset base URL makes the template's relative css/ and scripts/
                    // references resolve from the app's assets folder.
                    webView.loadDataWithBaseURL("file:///android_asset/", revisedhtmlData, "text/html", "UTF-8", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            CgDatabase mDatabase = new CgDatabase(this);
            mDatabase.open();
            Cursor pub = mDatabase.queryPublicationByGuid(pubGUID);

            if ((pub != null) && (pub.getCount() > 0) && (pub.moveToFirst())) {
                this.pubRowId = Integer.parseInt(mDatabase.getColumnValue(pub, "PUBID"));
            }
            pub.close();

            btnPanic = findViewById(R.id.btnPanic);
            if (pubRowId > 0) {

                int alertCnt = 0;
                // The panic button is shown only when the publication has exactly one alert-type
                // ("A") event and that event's description is longer than 60 characters. In every
                // other case it is hidden.
                final Cursor alert = mDatabase.queryEventsByTypeForPub(pubRowId, "A");
                alertCnt = alert.getCount();


                if (alertCnt == 1) {
                    String alertDesc = mDatabase.getColumnValue(alert, "EVENTDESCRIPTION");
                    if (alertDesc.length() > 60) {
                        this.alertEventName = mDatabase.getColumnValue(alert, "EVENTNAME");
                        this.alertEventId = mDatabase.getColumnValue(alert, "EVENTID");

                        btnPanic.setVisibility(View.VISIBLE);
                    } else {
                        btnPanic.setVisibility(View.GONE);
                    }
                } else {
                    btnPanic.setVisibility(View.GONE);
                }
                alert.close();
            } else {
                btnPanic.setVisibility(View.GONE);
            }

            // The listener is attached even when the button is hidden. The intent always carries
            // the publication GUID and the fixed title "Alert", and the event id and name only
            // when they were found.
            if (btnPanic != null) {
                btnPanic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DocTocActivity.this, EventDetailActivity.class);
                        if (DocTocActivity.this.alertEventId.length() > 0) {
                            intent.putExtra("EventID", DocTocActivity.this.alertEventId);
                        }
                        if (DocTocActivity.this.alertEventName.length() > 0) {
                            intent.putExtra("eventName", DocTocActivity.this.alertEventName);
                        }
                        intent.putExtra("PubGUID", DocTocActivity.this.pubGuid);
                        intent.putExtra("PubTitle", "Alert");
                        intent.putExtra("topBarColor", "ICCOrange");
                        intent.putExtra("areThereAlerts", areThereAlerts);
                        startActivity(intent);
                    }
                });
            }

            btnAttachments = findViewById(R.id.btnAttachments);
            // Counts attachments from three sources. The first is events of publications returned
            // by queryPubIdByRef for this GUID, where each event with attachment rows counts once.
            // The second is events named in the publication's CUSTOMMENU, which add their row
            // counts. The third is this publication's own non-zero diagram events.
            Cursor events = mDatabase.queryPubIdByRef(pubGUID);
            Cursor subEvents = null;
            if ((events != null) && (events.getCount() > 0)) {
                events.getCount();
                events.moveToFirst();
                do {
                    String subPubId = mDatabase.getColumnValue(events, "PUBID");
                    if (subPubId.length() > 0) {
                        subEvents = mDatabase.queryEventsByRelPub(Integer.parseInt(subPubId));
                        if ((subEvents != null) && (subEvents.getCount() > 0)) {
                            subEvents.moveToFirst();
                            do {
                                String subEventId = mDatabase.getColumnValue(subEvents, "EVENTID");
                                int nEventID = Integer.parseInt(subEventId);
                                if (nEventID > 0) {
                                    Cursor attachs = mDatabase.queryEventsByTypeAndId(nEventID);
                                    if (attachs.getCount() > 0) {
                                        // Adds one per event that has any attachment rows, however
                                        // many rows it has, whereas the custom menu count below
                                        // adds the number of rows.
                                        subEventAttachCount = subEventAttachCount + 1;
                                    }
                                    attachs.close();
                                }
                            } while (subEvents.moveToNext());
                        }
                        subEvents.close();
                    }
                } while (events.moveToNext());
            }
            events.close();

            Cursor pubA = mDatabase.queryPublicationById(pubRowId);
            if ((pubA != null) && (pubA.getCount() > 0)) {
                pubA.getCount();
                String menuA = mDatabase.getColumnValue(pubA, "CUSTOMMENU");
                if (menuA.length() > 0) {
                    // CUSTOMMENU is split on commas, and each element must parse as an integer,
                    // because Integer.parseInt throws on an empty or non-numeric element.
                    List<String> elements = new ArrayList<String>(Arrays.asList(menuA.split(",")));
                    for (int i = 0; i < elements.size(); i++) {
                        Cursor attachs = mDatabase.queryEventsByTypeAndId(Integer.parseInt(elements.get(i)));
                        if ((attachs != null) && (attachs.getCount() > 0)) {
                            customMenuAttachCount = customMenuAttachCount + attachs.getCount();
                        }
                        attachs.close();
                    }
                }
            }
            pubA.close();

            Cursor attachs = mDatabase.queryNonZeroDiagramEventsByRelPub(pubRowId);
            int count = attachs.getCount();
            if (count > 0) {
                pubAttachCount = pubAttachCount + count;
                if (attachs.moveToFirst()) {
                    attachEventId = mDatabase.getColumnValue(attachs, "EVENTID");
                    attachDiagramType = mDatabase.getColumnValue(attachs, "DIAGRAMTYPE");
                }
            }
            // For example, 2 sub-publication events, 0 custom menu rows and 1 diagram event give
            // 3, and the button is shown. All zeros hide it.
            attachmentCount = subEventAttachCount + customMenuAttachCount + pubAttachCount;
            if (attachmentCount > 0) {
                btnAttachments.setVisibility(View.VISIBLE);
            } else {
                btnAttachments.setVisibility(View.GONE);
            }
            attachs.close();

            if (btnAttachments != null) {
                btnAttachments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        // count is the number of this publication's diagram events. Anything from
                        // a sub-publication or the custom menu, or more than one diagram, opens
                        // the attachment list. Exactly one diagram opens directly, and none at all
                        // shows a toast.
                        if ((DocTocActivity.this.subEventAttachCount > 0) ||
                                (DocTocActivity.this.customMenuAttachCount > 0) ||
                                (count > 1)) {
                            intent = new Intent(DocTocActivity.this, AttachmentActivity.class);
                            intent.putExtra("PubId", DocTocActivity.this.pubRowId);
                            intent.putExtra("pubGuid", DocTocActivity.this.pubGuid);
                            startActivity(intent);
                        } else if (count == 1) {
                            int intDiagramEventID = Integer.parseInt(DocTocActivity.this.attachEventId);
                            if (DocTocActivity.this.attachDiagramType.equalsIgnoreCase("PDF")) {
                                DocTocActivity.this.openPDF(DocTocActivity.this, intDiagramEventID);
                            } else if (DocTocActivity.this.attachDiagramType.toLowerCase().matches("docx?|xlsx?")) {
                                DocTocActivity.openDiagram(DocTocActivity.this, intDiagramEventID, DocTocActivity.this.attachDiagramType);
                            } else {
                                intent = new Intent(DocTocActivity.this, DiagaramActivity.class);
                                intent.putExtra("EventID", DocTocActivity.this.attachEventId);
                                startActivity(intent);
                            }
                        } else if (count <= 1) {
                            Toast toast = Toast.makeText(DocTocActivity.this, DocTocActivity.this.getText(R.string.noAttachEvents), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
            }


            mDatabase.close();
        }

        // One immediate check-in on creation, separate from the repeating runnable that onResume
        // posts.
        CheckinSync checkin = new CheckinSync(DocTocActivity.this);
        checkin.sendCheckin("DocTocActivity");

        updateAlertIndicator();

        // A refresh spinner that is still showing is cleared once the screen has been built.
        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
    }

    /**
     * Turns the alerts button red when any of the chat, poll or checklist counts is positive, and
     * records the result in areThereAlerts. The method only ever sets the red color. When there
     * are no alerts, the button keeps whatever color it already had.
     */
    public void updateAlertIndicator() {
        AlertCache ac = new AlertCache(this);
        Boolean hasAlertsNow = false;

        if ((ac.updateChatUnreadCount() > 0) ||
                (ac.updatePollsUnansweredCount() > 0) ||
                (ac.updateChecklistUnreadCount() > 0)) {
            int notifyRed = ContextCompat.getColor(this, R.color.notifyRed);
            btnAlerts.setTextColor(notifyRed);
            // getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon
            // drawn above the button text.
            Drawable icon = this.btnAlerts.getCompoundDrawables()[1]; //top
            icon.setTint(notifyRed);
            hasAlertsNow = true;

        }
        this.areThereAlerts = hasAlertsNow;
    }

    /**
     * Clears the spinner that a pull to refresh started, if it is still running.
     */
    public void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
    }

    /**
     * Stops the spinner first so it does not stay visible behind the dialog. "Yes" opens
     * MainActivity, and "No" simply closes the dialog.
     */
    public void showUpdatesAvailableDialog() {
        swipeRefresh.setRefreshing(false);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, 0);
        builder.setTitle(R.string.updatesAvailable);
        builder.setMessage(R.string.updatesAvailableMsg);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DocTocActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Scans every event of the current publication and returns the EVENTNAME of the last one whose
     * ALTACTION equals the given link, ignoring case. Names that are empty are skipped. It returns
     * "custom menu" when nothing matches, and it needs pubId to hold a number.
     */
    public String findAltActionTitle(String altAction) {
        String foundName = "custom menu";
        CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
        mDatabase.open();

        Cursor event = mDatabase.queryEventsByRelPub(Integer.parseInt(this.pubId));
        if (event.getCount() > 0 && event.moveToFirst()) {
            do
            {
                String altAction_local = mDatabase.getColumnValue(event, "ALTACTION");
                if (altAction_local.equalsIgnoreCase(altAction)) {
                    String name = mDatabase.getColumnValue(event, "EVENTNAME");
                    if (name.length() > 0) foundName = name;
                }
            } while (event.moveToNext());
        }
        event.close();
        mDatabase.close();
        return foundName;
    }


    /**
     * Looks up the event at a given sort position within a publication. It returns the EVENTID as
     * a string, or an empty string when no row matches.
     */
    public String findEventId(String pubId, String refSortOrder) {
        String foundId = "";
        CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
        mDatabase.open();

        Cursor event = mDatabase.queryEventBySeq(pubId, refSortOrder);
        if ((event.getCount() > 0) && event.moveToFirst()) {
            foundId = mDatabase.getColumnValue(event, "EVENTID");
        }
        event.close();
        mDatabase.close();
        return foundId;
    }

    /**
     * Returns the EVENTNAME for an event id, or an empty string when the event does not exist.
     */
    public String findEventName(int eventId) {
        String foundName = "";
        CgDatabase mDatabase = new CgDatabase(DocTocActivity.this);
        mDatabase.open();

        Cursor event = mDatabase.queryEventDetails(eventId);
        if ((event.getCount() > 0) && event.moveToFirst()) {
            foundName = mDatabase.getColumnValue(event, "EVENTNAME");
        }
        event.close();
        mDatabase.close();
        return foundName;
    }


    /**
     * Fills the shared display state from the publication row: the three colors, watermark,
     * gradient flag, title, numeric id, layout and menu. It returns false when no row has this
     * GUID, and then every field keeps its previous value.
     */
    public boolean loadPublication(String pubGuid) {
        boolean foundPub = false;
        CgDatabase mDatabase = new CgDatabase(this);
        mDatabase.open();
        Cursor pub = mDatabase.queryPublicationByGuid(pubGuid);
        if ((pub.getCount() > 0) && (pub.moveToFirst())) {
            foundPub = true;
            if ((this.custOutlineColor != null) && (this.custOutlineColor.length() > 0))
                borderColor = this.custOutlineColor;
            else
                borderColor = mDatabase.getColumnValue(pub, "BORDERCOLOR");
            if ((this.custMuteColor != null) && (this.custMuteColor.length() > 0))
                muteColor = this.custMuteColor;
            else
                muteColor = mDatabase.getColumnValue(pub, "MUTECOLOR");
            if ((this.custTextColor != null) && (this.custTextColor.length() > 0))
                textColor = this.custTextColor;
            else
                textColor = mDatabase.getColumnValue(pub, "TEXTCOLOR");

            mDatabase.getColumnValue(pub, "COLORBOX");
            this.gradientBgFlag = mDatabase.getColumnValue(pub, "GRADIENTBGFLAG");
            this.watermarkPosition = mDatabase.getColumnValue(pub, "WATERMARKPOSITION");
            this.watermarkType = mDatabase.getColumnValue(pub, "WATERMARKTYPE");
            this.watermarkData = mDatabase.getColumnValue(pub, "WATERMARKDATA");
            // The title is taken from the row only when it is still null or empty, so a title
            // already set on this instance is kept.
            if (pubTitle == null)
                pubTitle = mDatabase.getColumnValue(pub, "PUBTITLE");
            if (pubTitle.length() == 0)
                pubTitle = mDatabase.getColumnValue(pub, "PUBTITLE");
            this.pubId = mDatabase.getColumnValue(pub, "PUBID");
            // layoutMethod "Grid" or "Linear" forces that layout, while null, empty, "Default" or
            // any other value uses the publication's LAYOUT column. For example, a "menul:" link
            // forces "Linear" even if the publication is set to Grid.
            if ((this.layout != null) && (this.layout.length() > 0) && (!this.layout.equalsIgnoreCase("Default"))) {
                if (this.layout.equalsIgnoreCase("Grid")) {
                    pubLayout = "Grid";
                } else if (this.layout.equalsIgnoreCase("Linear")) {
                    pubLayout = "Linear";
                } else {
                    pubLayout = mDatabase.getColumnValue(pub, "LAYOUT");
                }
            } else {
                pubLayout = mDatabase.getColumnValue(pub, "LAYOUT");
            }
            // This always replaces customMenu with the publication's value, which is why onCreate
            // saves the incoming menu beforehand and restores it afterwards.
            customMenu = mDatabase.getColumnValue(pub, "CUSTOMMENU");
        }

        pub.close();
        mDatabase.close();
        return foundPub;
    }

    /**
     * Builds the list markup for the template. It lists either the events named in customMenu, in
     * that order, or every event related to pubId. Alert-type events are left out in both cases.
     * Each item links to its ALTACTION or to icoc:EVENTID, with an image and the HTML-encoded
     * name.
     */
    public String buildEventListHtml(String pubId) {
        StringBuilder html = new StringBuilder();
        CgDatabase mDatabase = new CgDatabase(this);
        mDatabase.open();
        int intPubId = -1;
        // If pubId is not a number, the error text is returned in place of the list and no query
        // runs.
        try {
            intPubId = Integer.parseInt(pubId);
        } catch (NumberFormatException e) {
            html.append("Incorrect Number Format");
            e.printStackTrace();
        }
        if (intPubId > -1) {
            Cursor cursor;
            if (customMenu.length() > 0) {
                html.append("<ul data-role=\"listview\" data-inset=\"true\">");
                customMenu.toString();
                // "12,15,18" is queried as events 12, 15 and 18, one at a time. Each element must
                // parse as an integer.
                final List<String> menuEventIds = Arrays.asList(customMenu.split(","));
                for (String eventNumberStr : menuEventIds) {
                    cursor = mDatabase.queryEventById(Integer.parseInt(eventNumberStr));
                    if ((cursor != null) && (cursor.getCount() > 0)) {
                        cursor.moveToFirst();
                        do {
                            String thisContextLevel = mDatabase.getColumnValue(cursor, "EVENTTYPE");
                            String linkPubID = mDatabase.getColumnValue(cursor, "RELEVENTTOPUB");
                            if (thisContextLevel.contentEquals("A")) {
                                // alert events are not listed
                            } else {
                                html.append("<li>");
                                String altAction = mDatabase.getColumnValue(cursor, "ALTACTION");
                                // Actions of five characters or fewer are treated as absent, and
                                // the item links to "icoc:" plus its EVENTID. For example, event
                                // 42 gives "icoc:42", which shouldOverrideUrlLoading handles.
                                if (altAction.length() > 5) {
                                    // An "icoc-ir:" sort order is resolved here against the
                                    // event's own related publication and rewritten to
                                    // "icoc-irev:" plus the id. The tap handler then needs no
                                    // lookup, and the publication on screen does not matter.
                                    if (mDatabase.getColumnValue(cursor, "ALTACTION").contains("icoc-ir:")) {
                                        String irEventSeq = altAction.substring(8);
                                        linkPubID = (linkPubID == this.pubId) ? this.pubId : linkPubID;

                                        String irEventId = this.findEventId(linkPubID, irEventSeq);
                                        html.append("<a href=\"" + "icoc-irev:" + irEventId + "\">");
                                    } else if (mDatabase.getColumnValue(cursor, "ALTACTION").contains("notif")) {
                                        StringBuilder notifLink = new StringBuilder();

                                        CgDatabase mPubDb = new CgDatabase(this);
                                        mPubDb.open();
                                        long relEventPub = Long.parseLong(linkPubID);
                                        Cursor ir = mPubDb.queryPublicationById(relEventPub);
                                        String notifPubGuid = mPubDb.getColumnValue(ir, "PUBGUID");
                                        ir.close();
                                        mPubDb.close();

                                        if (notifPubGuid != this.pubGuid) {
                                            notifLink.append("<a href=\"" + altAction + notifPubGuid + "\">");
                                        } else {
                                            notifLink.append("<a href=\"" + mDatabase.getColumnValue(cursor, "ALTACTION") + "\">");
                                        }

                                        html.append(notifLink.toString());
                                    } else {
                                        html.append("<a href=\"" + mDatabase.getColumnValue(cursor, "ALTACTION") + "\">");
                                    }
                                } else {
                                    html.append("<a href=\"icoc:" + mDatabase.getColumnValue(cursor, "EVENTID") + "\">");
                                }

                                // Only when both IMAGEDATA and X_IMAGEDATA are shorter than 5
                                // characters is the blank drawable shown. Otherwise a data URI is
                                // built from IMAGETYPE, lowercased, and IMAGEDATA.
                                if ((mDatabase.getColumnValue(cursor, "IMAGEDATA").length() < 5) && (mDatabase.getColumnValue(cursor, "X_IMAGEDATA").length() < 5)) {
                                    html.append("<div class=\"gridImg\">");
                                    html.append("<img class=\"eventImg\" style=\"border: 2px solid " + borderColor + ";\" src=\"file:///android_res/drawable/blank_icon.png\" alt=\"no image\" />");
                                    html.append("</div>");
                                } else {
                                    mDatabase.getColumnValue(cursor, "IMAGEDATA");
                                    html.append("<div class=\"gridImg\"><img class=\"eventImg\" style=\"border: 2px solid " + borderColor + ";\" src=\"data:image/"
                                            + mDatabase.getColumnValue(cursor, "IMAGETYPE").toLowerCase(Locale.getDefault()) + ";base64,"
                                            + mDatabase.getColumnValue(cursor, "IMAGEDATA") + "\" /></div>");
                                }
                                html.append("<p class=\"ul-li-aside\">");
                                this.eventName = mDatabase.getColumnValue(cursor, "EVENTNAME");
                                // "$" is escaped because the whole list later passes through
                                // replaceFirst, where "\$" becomes a literal "$" again. For
                                // example, "Fund $5" is stored as "Fund \$5" and displays as "Fund
                                // $5". htmlEncode leaves both characters alone.
                                this.eventName = eventName.replace("$", "\\$");
                                html.append(TextUtils.htmlEncode(eventName)).append("</p>").append("</a>").append("</li>");
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                html.append("</ul>");
            } else {
                // The cursor starts before the first row, so calling moveToNext in the while
                // condition visits every row, beginning with the first. When there are no rows,
                // nothing is appended, not even the list tags.
                cursor = mDatabase.queryEventsByRelPub(Integer.parseInt(pubId));
                if (cursor.getCount() > 0) {
                    html.append("<ul data-role=\"listview\" data-inset=\"true\">");
                    while (cursor.moveToNext()) {
                        String thisContextLevel = mDatabase.getColumnValue(cursor, "EVENTTYPE");
                        if (thisContextLevel.contentEquals("A")) {
                            // alert events are not listed
                        } else {
                            html.append("<li>");
                            if (mDatabase.getColumnValue(cursor, "ALTACTION").length() > 5) {
                                html.append("<a href=\"" + mDatabase.getColumnValue(cursor, "ALTACTION") + "\">");
                            } else {
                                html.append("<a href=\"icoc:" + mDatabase.getColumnValue(cursor, "EVENTID") + "\">");
                            }
                            if ((mDatabase.getColumnValue(cursor, "IMAGEDATA").length() < 5) && (mDatabase.getColumnValue(cursor, "X_IMAGEDATA").length() < 5)) {
                                html.append("<div class=\"gridImg\">");
                                html.append("<img class=\"eventImg\" style=\"border: 2px solid " + borderColor + ";\" src=\"file:///android_res/drawable/blank_icon.png\" alt=\"no image\" />");
                                html.append("</div>");
                            } else {
                                mDatabase.getColumnValue(cursor, "IMAGEDATA");
                                html.append("<div class=\"gridImg\"><img class=\"eventImg\" style=\"border: 2px solid " + borderColor + ";\" src=\"data:image/"
                                        + mDatabase.getColumnValue(cursor, "IMAGETYPE").toLowerCase(Locale.getDefault()) + ";base64,"
                                        + mDatabase.getColumnValue(cursor, "IMAGEDATA") + "\" /></div>");
                            }
                            html.append("<p class=\"ul-li-aside\">");
                            this.eventName = mDatabase.getColumnValue(cursor, "EVENTNAME");
                            this.eventName = eventName.replace("$", "\\$");
                            html.append(TextUtils.htmlEncode(eventName)).append("</p>").append("</a>").append("</li>");
                        }
                    }
                    html.append("</ul>");
                }
                cursor.close();
            } // has custom menu
        } // if pubId set properly
        mDatabase.close();
        return html.toString();
    }

    /**
     * Writes the event's diagram blob to icoDiagram.pdf in the app's external Downloads folder and
     * asks another app to view it. If no viewer is installed, an OK dialog is shown instead.
     */
    public void openPDF(Context context, int eventId) {
        CgDatabase mDatabase = new CgDatabase(this);
        mDatabase.open();

        byte[] pdfBlob = mDatabase.getEventDiagramData(eventId);
        File sharedFile = null;

        try {
            // getExternalFilesDir is app-specific storage, so writing there needs no storage
            // permission. Each PDF replaces the previous file of the same name.
            File mFolder = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            String imagesPath = mFolder.getPath();
            File newFile = new File(imagesPath + "/icoDiagram.pdf");
            // createNewFile does nothing when the file already exists. The FileOutputStream then
            // truncates it, so an older PDF never leaves trailing bytes behind.
            newFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(newFile);
            fos.write(pdfBlob);
            fos.close();
            if (newFile.exists()) {
                // Get a URI that points to this file.  Grants permission to the recipient
                // to read from this file.
                sharedFile = newFile;
                Uri sharedFileUri =
                        FileProvider.getUriForFile(this,
                                this.getPackageName() + ".fileProvider",
                                sharedFile);
                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setDataAndType(sharedFileUri, "application/pdf");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    this.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this, 0);
                    builder.setTitle("No PDF Viewer Installed");
                    builder.setMessage("A PDF viewer could not be located on this device.");
                    DialogInterface.OnClickListener okListener = new DocTocOkListener(this);
                    builder.setPositiveButton("OK", okListener);
                    builder.show();
                }
            }   //if file exists in Downloads
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDatabase.close();
    }

    /**
     * pdf, doc, docx, xls and xlsx, case-insensitive, are written to icoDiagram.<type> with the
     * type lowercased and handed to an external viewer with the matching MIME type. Every other
     * type opens DiagaramActivity with the event id and this screen's publication and menu state.
     */
    public static void openDiagram(DocTocActivity activity, int eventId, String diagramType) {

        String lowerCase_diagramtype = diagramType;

        if ((diagramType.equalsIgnoreCase("pdf")) ||
                (diagramType.equalsIgnoreCase("docx")) ||
                (diagramType.equalsIgnoreCase("doc")) ||
                (diagramType.equalsIgnoreCase("xlsx")) ||
                (diagramType.equalsIgnoreCase("xls"))) {
            CgDatabase mDatabase = new CgDatabase(activity);
            mDatabase.open();


            lowerCase_diagramtype = lowerCase_diagramtype.toLowerCase();
            byte[] diagramBlob = mDatabase.getEventDiagramData(eventId);
            File sharedFile = null;
            File mFolder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            String filesPath = mFolder.getPath();

            try {
                // The name is fixed per type, so opening another file of the same type overwrites
                // the previous one. onBackPressed deletes it using the same naming pattern.
                File newFile = new File(filesPath + "/icoDiagram." + lowerCase_diagramtype);
                newFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(newFile);
                fos.write(diagramBlob);
                fos.close();
                if (newFile.exists()) {
                    // Get a URI that points to this file.  Grants permission to the recipient
                    // to read from this file.
                    sharedFile = newFile;
                    Uri sharedFileUri =
                            FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".fileProvider",
                                    sharedFile);

                    Intent shareIntent = new Intent(Intent.ACTION_VIEW);

                    // Exactly one of these conditions matches, because the outer check already
                    // restricted the type to these five values.
                    if (lowerCase_diagramtype.equalsIgnoreCase("pdf")) {
                        shareIntent.setDataAndType(sharedFileUri, "application/pdf");
                    }

                    if (lowerCase_diagramtype.equalsIgnoreCase("docx")) {
                        shareIntent.setDataAndType(sharedFileUri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    }

                    if (lowerCase_diagramtype.equalsIgnoreCase("doc")) {
                        shareIntent.setDataAndType(sharedFileUri, "application/msword");
                    }

                    if (lowerCase_diagramtype.equalsIgnoreCase("xlsx")) {
                        shareIntent.setDataAndType(sharedFileUri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    }

                    if (lowerCase_diagramtype.equalsIgnoreCase("xls")) {
                        shareIntent.setDataAndType(sharedFileUri, "application/vnd.ms-excel");
                    }

                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity, 0);
                        builder.setTitle("No " + lowerCase_diagramtype + " File Viewer Installed");
                        builder.setMessage("A file viewer for " + lowerCase_diagramtype + " files could not be located on this device.");
                        DialogInterface.OnClickListener cancelListener = new DocTocCancelListener(activity);
                        builder.setPositiveButton("OK", cancelListener);
                        builder.show();
                    }
                }   //if file exists in Downloads
            } catch (IOException e) {
                e.printStackTrace();
            }
            mDatabase.close();
        } else {
            // diagramGoto "backtoDocToc" and the publication, title, menu and level extras let the
            // diagram screen return to this menu.
            Intent intent = new Intent(activity, DiagaramActivity.class);
            intent.putExtra("EventID", Integer.toString(eventId));
            intent.putExtra("diagramGoto", "backtoDocToc");
            intent.putExtra("PubGUID", activity.pubGuid);
            intent.putExtra("PubTitle", activity.pubTitle);
            intent.putExtra("customMenu", activity.customMenu);
            intent.putExtra("docLevel", activity.docLevel);
            activity.startActivity(intent);
        }
    }

    /**
     * Reports whether the incident database holds at least one CGReportSpec row for the event. The
     * selected columns are not read, only the row count is used.
     */
    public static boolean hasIncidentSpec(DocTocActivity activity, int ourEventID) {
        boolean hasSpec = false;
        // Creates the shared static cipher on CgDatabase if no other code has done so, before the
        // incident database helper is created.
        if (CgDatabase.cipher == null) {
            CgDatabase.cipher = new ColumnCipher(activity, 1);
        }
        IncidentDatabaseHelper icDbHelper = new IncidentDatabaseHelper(activity);
        SQLiteDatabase icDb = icDbHelper.getWritableDatabase();
        // The event id is an int, so concatenating it into the selection can only produce digits,
        // for example "eventId=42".
        Cursor spec = icDb.query("CGReportSpec",
                new String[]{
                        "pubId",
                        "eventId",
                        "cancelCountdownSec",
                        "alertText",
                        "allowAnonymousYN",
                        "getLocationYN",
                        "incidentSpec",
                        "X_INCIDENTSPEC"
                },
                "eventId=" + ourEventID,
                null,
                null,
                null,
                null);
        if ((spec != null) && (spec.getCount() > 0)) {
            hasSpec = true;
        }
        spec.close();
        icDbHelper.close();
        icDb.close();
        return hasSpec;
    }

    /**
     * True only when the event row exists and its RESPONDERHTML column is non-empty.
     */
    public static boolean hasResponderHtml(DocTocActivity activity, int ourEventID) {
        boolean hasResponder = false;
        CgDatabase mDatabase = new CgDatabase(activity);
        mDatabase.open();
        Cursor c1 = mDatabase.queryEventDetails(ourEventID);
        if ((c1.getCount() > 0) && (c1.moveToFirst())) {
            String responderHtml = mDatabase.getColumnValue(c1, "RESPONDERHTML");
            if ((responderHtml != null) && (!responderHtml.isEmpty())) {
                hasResponder = true;
            }
        }
        c1.close();
        mDatabase.close();
        return hasResponder;
    }

    /**
     * Returns true as soon as the deserialized list has a first element, and the loop always exits
     * after at most one pass. A null blob returns false without deserializing.
     */
    public static boolean hasContactList(DocTocActivity activity, byte[] ourContactList) {
        boolean hasList = false;
        if (ourContactList != null) {
            // The blob must deserialize to an ArrayList, because the cast raises
            // ClassCastException for any other type.
            ArrayList<?> contacts = (ArrayList<?>) DeviceHelper.deserialize(ourContactList);
            Iterator<?> it = contacts.listIterator();
            while (it.hasNext()) {
                hasList = true;
                break;
            }
        }
        return hasList;
    }

    /**
     * Returns the banner markup, or the sentinel "nobanner" when there is nothing to show. It
     * reads borderColor, textColor and muteColor, so loadPublication must have run first. It also
     * caches the banner's columns in the banner* fields.
     */
    public String buildBannerHtml(String pubGuid) {
        String resultBannerHtml = "nobanner";
        CgDatabase mDatabase = new CgDatabase(this);
        mDatabase.open();
        String bannerGUID = "";
        Cursor b = mDatabase.queryPubBannerCursor(pubGuid);
        if ((b.getCount() > 0) && (b.moveToFirst())) {
            bannerGUID = mDatabase.getColumnValue(b, "BANNERGUID");
        }
        b.close();
        if (bannerGUID != "") {
            // Queries the CGBANNER table directly through CgDatabase's database handle, using a
            // distinct query with bound arguments.
            SQLiteDatabase sqlDB = mDatabase.db;
            String dbTable = "CGBANNER";
            String[] bannerCols = new String[]{"BANNERGUID", "STATUS", "ACTION", "HTMLCONTENT", "IMAGEDATA", "X_IMAGEDATA", "IMAGETYPE", "IMAGEWIDTH", "IMAGEHEIGHT", "BANNERTEXTCOLOR", "BANNERBGCOLOR"};
            String selection = "BANNERGUID=? AND " + "STATUS" + " = ?";
            // Only banners with STATUS "A" are selected. An inactive banner therefore yields an
            // empty cursor, and the method returns "nobanner" even though the publication names a
            // banner.
            String[] selectionArgs = new String[]{bannerGUID, "A"};
            Cursor c = sqlDB.query(true,
                    dbTable,
                    bannerCols,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null);
            if (c != null) {
                c.moveToFirst();
            }
            if ((c.getCount() > 0) && (c.moveToFirst())) {
                StringBuilder outputHtml = new StringBuilder();
                this.bannerAction = mDatabase.getColumnValue(c, "ACTION");
                this.bannerHtmlContent = mDatabase.getColumnValue(c, "HTMLCONTENT");
                this.bannerImageData = mDatabase.getColumnValue(c, "IMAGEDATA");
                this.bannerImageHeight = mDatabase.getColumnValue(c, "IMAGEHEIGHT");
                this.bannerImageWidth = mDatabase.getColumnValue(c, "IMAGEWIDTH");
                this.bannerImageType = mDatabase.getColumnValue(c, "IMAGETYPE");
                this.bannerTextColor = mDatabase.getColumnValue(c, "BANNERTEXTCOLOR");
                this.bannerBgColor = mDatabase.getColumnValue(c, "BANNERBGCOLOR");

                // A banner row with neither HTML content nor image data produces nothing, and the
                // method returns "nobanner".
                if ((!this.bannerHtmlContent.isEmpty()) || (!this.bannerImageData.isEmpty())) {

                    outputHtml.append("<div class='iccBanner' style=' ");
                    outputHtml.append("border: 1px solid " + this.borderColor + "; ");
                    // The banner's own text and background colors win when they are set. Otherwise
                    // the publication's text and mute colors are used, and the border always uses
                    // the publication's border color.
                    if (this.bannerTextColor.length() > 0) {
                        outputHtml.append("color: " + this.bannerTextColor + ";");
                    } else {
                        outputHtml.append("color: " + this.textColor + ";");
                    }
                    if (this.bannerBgColor.length() > 0) {
                        outputHtml.append("background: " + this.bannerBgColor + ";");
                    } else {
                        outputHtml.append("background: " + this.muteColor + ";");
                    }
                    outputHtml.append("'>");

                    // The content is wrapped in a link only when the action is longer than five
                    // characters and starts with "tel:" or "http". Taps on that link then reach
                    // shouldOverrideUrlLoading like any other link.
                    if ((this.bannerAction != "none") && (this.bannerAction.length() > 5) && ((this.bannerAction.startsWith("tel:")) || (this.bannerAction.startsWith("http")))) {
                        outputHtml.append("<a href='" + this.bannerAction + "'>");
                    }

                    // HTML content takes precedence over the image, and the image is emitted as a
                    // data URI built from IMAGETYPE and IMAGEDATA.
                    if ((!this.bannerHtmlContent.isEmpty())) {
                        outputHtml.append("<p>" + this.bannerHtmlContent + "</p>");
                    } else if ((this.bannerImageData != null) && (this.bannerImageType != null) && (this.bannerImageHeight != null) && (this.bannerImageWidth != null)) {
                        outputHtml.append("<img src=\"data:image/" + this.bannerImageType + ";base64," + this.bannerImageData + "\" />");
                    }
                    if ((this.bannerAction != "none") && (this.bannerAction.length() > 5)) {
                        outputHtml.append("</a>");
                    }
                    outputHtml.append("</div>");
                    resultBannerHtml = outputHtml.toString();
                }
            }
            c.close();
        } else if ((this.appBannerHtml != null) && (this.appBannerHtml.length() > 0)) {
            StringBuilder bannerHTML = new StringBuilder();
            String rawHtml = "";

            bannerHTML.append("<div class='iccBanner' style=' ");
            bannerHTML.append("border: 1px solid " + this.borderColor + "; ");
            bannerHTML.append("color: " + this.textColor + ";");
            bannerHTML.append("background: " + this.muteColor + ";");
            bannerHTML.append("'>");
            rawHtml = this.appBannerHtml;
            bannerHTML.append(rawHtml).append("</div>");
            resultBannerHtml = bannerHTML.toString();
        }
        mDatabase.close();
        return resultBannerHtml;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_doc_toc, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The temporary file written for a diagram opened directly from an icoc: link is deleted
        // when leaving, if it still exists.
        String diagram_type = this.diagramFileType;

        if ((diagram_type != null) && (diagram_type.length() > 0)) {
            File mFolder = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            String imagesPath = mFolder.getPath();

            File newFile = new File(imagesPath + "/icoDiagram." + this.diagramFileType);
            if (newFile.exists()) {
                newFile.delete();
            }
        }

        String lev = Integer.toString(this.docLevel);
        if (lev != null) {
            // At the top level, the back key first steps back through the WebView's own history
            // while the page has focus. When there is no history, MainActivity is started with the
            // ret, dbc, dbl and banner extras that came in, and then this screen finishes. Deeper
            // levels just finish, which returns to the parent menu.
            if (this.docLevel <= 1) {
                if (this.webView.isFocused() && this.webView.canGoBack()) {
                    this.webView.goBack();
                    return;
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    if (this.returnTo != null) {
                        intent.putExtra("ret", this.returnTo);
                    }
                    if (this.dbContact != null) {
                        intent.putExtra("dbc", this.dbContact);
                    }
                    if (this.dbLocation != null) {
                        intent.putExtra("dbl", this.dbLocation);
                    }
                    if (this.appBannerHtml != null) {
                        intent.putExtra("appBannerHTML", this.appBannerHtml);
                    }
                    startActivity(intent);
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Stops the minute-by-minute check-in when the screen is no longer visible, and clears the
        // shared flag so the next resume posts the runnable again.
        super.onStop();
        customHandler.removeCallbacks(customRunnable);
        isResumed = false;
    }

    @Override
    public void onPause() {
        // Removing the callbacks and clearing the flag here means every resume that follows a
        // pause takes the posting branch of onResume, so only one copy of the runnable is
        // scheduled.
        customHandler.removeCallbacks(customRunnable);
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // post runs the runnable at once, and it then reschedules itself every 60 seconds. The
        // flag is static, so it reflects the last instance that paused or resumed.
        if (!isResumed) {
            customHandler.post(customRunnable);
            isResumed = true;
        } else {
            customHandler.removeCallbacks(customRunnable);
            isResumed = false;
        }
        super.onResume();
        // Refreshes the alert indicator each time the screen returns to the foreground, for
        // example after the user has read chats on another screen.
        updateAlertIndicator();
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // The user declined, so the stored link is discarded without being opened.
        this.pendingUrl = "";
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // Opens the confirmed link with ACTION_VIEW, so the system chooses the dialer, messaging
        // app, mail app or browser based on the link's scheme.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.pendingUrl));
        startActivity(viewIntent);
        this.pendingUrl = "";
    }

    /**
     * Scales each RGB channel to 70%, truncating toward zero. For example, "#804020" gives red 89,
     * green 44 and blue 22, returned as "#592C16". Alpha is set to 0 and masked away, so the
     * result is always a six-digit hex string. Invalid input makes Color.parseColor throw
     * IllegalArgumentException.
     */
    public final String darkenColor(String colorStr) {
        int color = Color.parseColor(colorStr);

        double amount = 0.7;
        int red = (int) (Color.red(color) * amount) & 0xff;
        int green = (int) (Color.green(color) * amount) & 0xff;
        int blue = (int) (Color.blue(color) * amount) & 0xff;

        return String.format("#%06X", (0xFFFFFF & Color.argb(0, red, green, blue)));
    }

}
