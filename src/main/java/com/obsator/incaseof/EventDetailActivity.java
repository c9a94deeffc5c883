/*
 * Shows one event of a plan: its title, an "actions" page and a "contacts" page rendered in a
 * WebView, plus optional diagram, incident-report and live-form entry points. onCreate reads the
 * event id and plan details from the launching intent, queries the event record several times
 * through short-lived CgDatabase connections, builds HTML fragments and injects them into asset
 * templates through loadContent. Links tapped in the page are routed by shouldOverrideUrlLoading:
 * some read or save plan variables, some open other events or plans, and the rest wait in
 * pendingUrl until the confirm dialog calls onConfirm or onCancel. The pinch handler and the
 * static pubGuid are shared through static fields, so every instance of this screen sees the same
 * values.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;
import com.rallato.icc.hplusk.R;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.incaseof.support.DeviceHelper;
import app.incaseof.support.IncidentDatabaseHelper;
import app.incaseof.support.MenuClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Matcher;

@SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
public class EventDetailActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogListener {
    // HTML pages read from assets. loadContent replaces the first "<!-- content -->" marker in
    // them with the event's action or contact HTML.
    public String actionTemplate, contactsTemplate;
    // Stays 0 unless the intent carries a non-blank EventID. With 0, onCreate skips all database
    // loading and shows only the empty layout.
    public int eventId;
    public String eventName;
    // Lowercased DIAGRAMTYPE of the event, used as the file extension in openDiagram and
    // onBackPressed. An empty value means the event has no diagram.
    public String diagramType;
    // A toggle pair. Both are shown only when the event has both actions and contacts; otherwise
    // both are hidden.
    public Button actionsButton, contactsButton;
    public ImageButton diagramButton;
    public ImageButton reportIncidentButton;
    // hasActions and hasContacts decide which page is loaded at startup and which return extras
    // openDiagram passes. hasAlerts only recolors the alerts menu button.
    public boolean hasActions, hasContacts, hasAlerts;
    // HTML fragments built in onCreate and re-injected each time a toggle button is pressed.
    // Either one may still be null when that page was never built.
    public String actionContent, contactsContent;
    public TextView titleText;
    public WebView webView;
    public RelativeLayout rootLayout, eventDetailBar, loadingLayout;
    // customMenu is forwarded as "eventList" or "customMenu" to the screens this one opens.
    // comingFrom changes how back presses are handled. topBarColor picks the header background.
    public String customMenu,comingFrom,topBarColor;
    // Static, so it is shared by every instance. Following an "openevent" link rewrites it before
    // the next instance starts, and that instance then reads it back from its extras.
    public static String pubGuid;
    public String pubTitle;
    // Depth of this screen in the plan navigation. onBackPressed treats 0 and 1 specially.
    public int docLevel;
    // Decoded link held while the confirm dialog is open. onConfirm opens it and both dialog
    // callbacks reset it to an empty string.
    public String pendingUrl;

    // Shared bottom menu. Every button gets its own MenuClickListener bound to this activity.
    public AppCompatButton playbooksButton, issuesButton, accessButton, alertsButton, moreButton;

    // loads the HTML templates for the detail screen
    public DeviceHelper assetLoader;

    // These items are used for the pinch-zoom logic
    public int touchMode;
    // Touch coordinates rounded to whole pixels. They are static, so they are shared across
    // instances.
    public static float startX0, startY0, startX1, startY1, moveX0, moveY0, moveX1, moveY1;
    public float initialPinchDistance, currentPinchDistance;
    // baseZoom is the zoom at which the current pinch started, and zoomScale is the zoom last
    // applied to the page. Both are static and start at 1.
    public static float baseZoom = 1.0f, zoomScale = 1.0f;

    // Sets defaults before onCreate overwrites them from the intent extras.
    public EventDetailActivity() {
        docLevel = 0;
        hasContacts = false;
        hasActions = false;
        topBarColor = "";
        hasAlerts = false;
    }

    // Deletes any document exported by openDiagram, then decides where back should go at the top
    // two doc levels.
    @Override
    public void onBackPressed(){

        // in case a media diagram file was opened,
        // this causes it to be removed if we back up one level to Detail screen
        if ( diagramType != null && diagramType.length() > 0 ) {
            // This must match the folder and "icoDiagram.<type>" name that openDiagram writes to.
            // Otherwise the exported copy would stay on external storage.
            File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            String locationStr = Objects.requireNonNull(folder).getPath();
            File diagramFile = new File(locationStr + "/icoDiagram." + diagramType);
            if (diagramFile.exists()) {
                diagramFile.delete();
            }
        }

        // At doc level 0 or 1, when brought here from anywhere but PanicActivity the
        // back press is ignored; with no origin given, reopen the main screen or the
        // plan's table of contents

        if ( docLevel <=1) {
            // When some other screen launched this one, a back press at level 0 or 1 returns here
            // without finishing, so the user stays on this screen. Only "PanicActivity" falls
            // through to the normal finish.
            if (comingFrom != null ) {
                if (!comingFrom.contentEquals("PanicActivity")) {
                    return;
                }
            } else {
                // With no origin given and a focused WebView that has history, the default back
                // handling is used and no other screen is started.
                if ( webView.isFocused() && webView.canGoBack() ) {
                    super.onBackPressed();
                    return;
                }
                // Picks the screen to reopen before finishing. An "Alert" title with no plan GUID
                // goes to the main screen, and every other case goes to the plan's table of
                // contents. PubTitle is only added when pubTitle is null.
                Intent intent = null;
                if ( pubTitle != null ) {
                    if (pubTitle.contentEquals("Alert") && pubGuid == null) {
                        intent = new Intent(this, MainActivity.class);
                    }
                    else {
                        intent = new Intent(this, DocTocActivity.class);
                        intent.putExtra("PubGUID", pubGuid);
                        intent.putExtra("eventList", customMenu);
                    }
                } else {
                    intent = new Intent(this, DocTocActivity.class);
                    intent.putExtra("PubGUID", pubGuid);
                    intent.putExtra("PubTitle", pubTitle);
                    intent.putExtra("eventList", customMenu);
                }
                startActivity(intent);
            }
        }
        // Reached for doc levels above 1, for PanicActivity, and after starting a replacement
        // screen. It finishes this activity.
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled","DefaultLocale","NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Startup order matters here. Extras are read first, then views are bound and listeners
        // set, then the event record is loaded, and finally the button bar is hidden if nothing in
        // it is visible.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String mEventID = extras.getString("EventID");

            // EventID arrives as text. A missing or blank value leaves eventId at 0, and non-blank
            // text must parse as an int.
            if(mEventID != null && mEventID.trim().length()>0){
                eventId = Integer.parseInt(mEventID);
            }

            pubGuid = extras.getString("PubGUID");
            pubTitle = extras.getString("PubTitle");
            eventName = extras.getString("eventName");
            // getInt returns 0 when the key is absent, so a caller that omits docLevel gets the
            // level-0 back behavior.
            docLevel = extras.getInt("docLevel");
            customMenu = extras.getString("customMenu");
            comingFrom = extras.getString("comingFrom");
            topBarColor = extras.getString("topBarColor");
            hasAlerts = extras.getBoolean("areThereAlerts");
        }

        // FLAG_SECURE blocks screenshots and screen recording of the event content, and hides it
        // in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_event_detail);

        setTheme(R.style.Theme_MyApp);

        String packageName = getApplicationContext().getPackageName();

        assetLoader = new DeviceHelper(getApplicationContext());

        rootLayout = findViewById(R.id.rlEventDetail);
        titleText = findViewById(R.id.txtEventTitle);
        actionsButton = findViewById(R.id.btnEventActions);
        contactsButton = findViewById(R.id.btnEventContacts);
        reportIncidentButton = findViewById(R.id.btn_report_incident);
        loadingLayout = findViewById(R.id.loading);
        eventDetailBar = findViewById(R.id.eventDetailBar);

        // "ICCOrange" is the only topBarColor value with special handling. Any other value,
        // including null, uses the bordered drawable.
        if ( topBarColor != null && topBarColor.contentEquals("ICCOrange") ) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.ICCOrange,null));
        } else {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.top_bar_border));
        }

        Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        playbooksButton = findViewById(R.id.btnPlaybooks);
        issuesButton = findViewById(R.id.btnIssues);
        accessButton = findViewById(R.id.btnAccess);
        alertsButton = findViewById(R.id.btnAlerts);
        moreButton = findViewById(R.id.btnMore);

        playbooksButton.setOnClickListener(new MenuClickListener(this));
        issuesButton.setOnClickListener(new MenuClickListener(this));
        accessButton.setOnClickListener(new MenuClickListener(this));
        alertsButton.setOnClickListener(new MenuClickListener(this));
        moreButton.setOnClickListener(new MenuClickListener(this));

        // Index 1 of getCompoundDrawables is the top drawable, so the icon above the label is
        // tinted the same red as the text.
        if ( hasAlerts ) {
            int color = ContextCompat.getColor(this, R.color.notifyRed);
            alertsButton.setTextColor(color);
            alertsButton.getCompoundDrawables()[1].setTint(color);
        }

        // If specified, allow an incident to be reported using EventDetail screen

        if( hasIncidentSpec(eventId) || hasLiveForm(eventId) ) {
            reportIncidentButton.setVisibility(View.VISIBLE);
            reportIncidentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the live form of the event's publication. RELEVENTTOPUB holds the
                    // publication id as text, and it is turned into that publication's GUID for
                    // LiveFormActivity.
                    if ( hasLiveForm(eventId) ) {
                        CgDatabase db = new CgDatabase(EventDetailActivity.this);
                        db.open();
                        Cursor eventQuery = db.queryEventDetails(eventId);
                        if (eventQuery != null && eventQuery.getCount() > 0 && eventQuery.moveToFirst()) {
                            String formGUID = db.getColumnValue(eventQuery, "FORMGUID");
                            String RELEVENTTOPUB = db.getColumnValue(eventQuery, "RELEVENTTOPUB");
                            long docId = Long.parseLong(RELEVENTTOPUB);
                            Cursor docQuery = db.queryPublicationById(docId);
                            String pubGUID = db.getColumnValue(docQuery, "PUBGUID");
                            docQuery.close();
                            Intent intent = new Intent(EventDetailActivity.this, LiveFormActivity.class);
                            intent.putExtra("formGUID", formGUID);
                            intent.putExtra("pubGUID", pubGUID);
                            intent.putExtra("eventID", Integer.toString(eventId));
                            intent.putExtra("eventName", eventName);
                            db.close();
                            startActivity(intent);
                        }
                    }
                    else {
                        // Without a live form, the built-in incident report screen is opened with
                        // the plan GUID and title of this screen.
                        Intent intent = new Intent(EventDetailActivity.this, IncidentReportActivity.class);
                        intent.putExtra("eventID", Integer.toString(eventId));
                        intent.putExtra("pubGUID", pubGuid);
                        intent.putExtra("eventName", eventName);
                        intent.putExtra("planName", pubTitle);
                        startActivity(intent);
                    }
                }
            });
        } else {
            reportIncidentButton.setVisibility(View.GONE);
        }

        // Each toggle reloads its page and swaps the button drawables, so the dark background
        // always marks the page on screen.
        actionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadContent(actionContent, actionTemplate);
                actionsButton.setBackgroundResource(R.drawable.action_darkgray);
                contactsButton.setBackgroundResource(R.drawable.contacts_lightgray);
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadContent(contactsContent, contactsTemplate);
                actionsButton.setBackgroundResource(R.drawable.action_lightgray);
                contactsButton.setBackgroundResource(R.drawable.contacts_darkgray);
            }
        });

        diagramButton = findViewById(R.id.btnDiagram);

        // hasDiagram queries the event again for a non-empty DIAGRAMTYPE. That check does not
        // depend on diagramType, which is still unset at this point.
        if ( hasDiagram() ) {
            diagramButton.setVisibility(View.VISIBLE);
            diagramButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openDiagram(eventId);
                }
            });
        } else {
            diagramButton.setVisibility(View.GONE);
        }

        ImageButton btnBackToPlan = findViewById(R.id.btnBackToPlan);
        // Null-checked because the button is looked up by id and may not be present in every
        // layout.
        if ( btnBackToPlan != null ) {
            btnBackToPlan.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        webView = findViewById(R.id.webViewEventDetail);

        webView.setHapticFeedbackEnabled(true);

        // Hand-rolled pinch zoom that writes a CSS zoom to the page body. For example, with
        // baseZoom 1, fingers 200 px apart at start and 300 px now, zoomScale is 1 × 300/200 =
        // 1.5, clamped to the 0.5–4 range. It always returns false, so the WebView still gets
        // every touch for scrolling and taps.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
                // whichever finger changed.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startX0 = Math.round(event.getX());
                        startY0 = Math.round(event.getY());
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchMode = 2;
                        startX0 = Math.round(event.getX(0));
                        startY0 = Math.round(event.getY(0));
                        startX1 = Math.round(event.getX(1));
                        startY1 = Math.round(event.getY(1));
                        initialPinchDistance = distance(startX0,startY0,startX1,startY1);
                        currentPinchDistance = initialPinchDistance;
                        break;
                    // Saving the reached zoom as the base lets the next pinch continue from it
                    // instead of jumping back to 1.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 5;
                        baseZoom = zoomScale;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if ( touchMode == 2 ) {
                            moveX0 = Math.round(event.getX(0));
                            moveY0 = Math.round(event.getY(0));
                            moveX1 = Math.round(event.getX(1));
                            moveY1 = Math.round(event.getY(1));
                            currentPinchDistance = distance(moveX0,moveY0,moveX1,moveY1);
                            // A zero distance, such as two fingers at the same rounded point,
                            // skips the update so the division is never by zero.
                            if ( (initialPinchDistance > 0) & (currentPinchDistance > 0) ) {
                                zoomScale = baseZoom * (currentPinchDistance/initialPinchDistance);
                                if ( zoomScale > 4 ) { zoomScale = 4.0f; }
                                if ( zoomScale < .5 ) { zoomScale = 0.5f; }
                                WebView wv = (WebView)v;
                                String z = "javascript:document.body.style.zoom = " + zoomScale + "; ";
                                wv.loadUrl(z);
                            }
                        }
                        break;
                }
                return false;
            }
        });
        // JavaScript is enabled for the templates and for the injected zoom and populate calls.
        // Pages loaded from file URLs are kept from reading other file or cross-origin content.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Between page start and page finish the WebView is hidden behind the loading layout, so
        // half-rendered content is never shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingLayout.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                view.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                String parmValue;
                String scheme = "file";
                String title = "";
                String message = "";
                System.out.printf("eventDetail URL IS: %s\n",url);
                if ( url.length() > 4 ) {
                    // Only these three percent escapes are decoded, so other escapes stay in the
                    // URL passed on.
                    url = url.replaceAll("%20"," ");
                    url = url.replaceAll("%2C",",");
                    url = url.replaceAll("%0A","\r\n");
                    // The scheme is everything before the first colon, lowercased. For "tel:555
                    // 0100" the scheme is "tel", the title becomes "Confirm Call" and the message
                    // is "555 0100".
                    int colon = url.indexOf(":");
                    if ( colon > 0 && colon < url.length() ) {
                        scheme = url.substring(0,colon).toLowerCase();
                        title = "Please confirm " + scheme;
                        message = url.substring(colon+1);
                        if ( scheme.equals("file") ) {
                            return false;
                        }
                        if ( scheme.equals("about") ) {
                            return false;
                        }
                        if ( scheme.equals("mailto") ) {
                            title = "Confirm Email";
                        }
                        if ( scheme.equals("tel") ) {
                            title = "Confirm Call";
                        }
                        // Web links show the whole URL in the dialog, while the other schemes show
                        // only the part after the colon.
                        if ( scheme.equals("http") ) {
                            title = "Confirm Website Visit";
                            message = url;
                        }
                        if ( scheme.equals("https") ) {
                            title = "Confirm Secure Website Visit";
                            message = url;
                        }
                        // substring(8) drops the 8-character "icovars:" prefix. The rest is a
                        // comma-separated list of variable names, each looked up for the current
                        // plan and pushed into the page field with the same id.
                        if ( scheme.equals("icovars") ) {
                            String [] parms = url.substring(8).split(",");
                            for ( String parm : parms ) {
                                if ( parm.length() > 0 ) {
                                    CgDatabase db = new CgDatabase(EventDetailActivity.this);
                                    db.open();
                                    Cursor cItem = db.queryPrivateVar(pubGuid, parm);
                                    if (cItem.getCount() > 0 && cItem.moveToFirst()) {
                                        // Variables with a NULL value are skipped, so their page
                                        // fields keep their current content.
                                        if (!db.isColumnNull(cItem, "VARVALUE")) {
                                            String item = db.getColumnValue(cItem, "VARVALUE");

                                            // Both the name and the value go inside single-quoted
                                            // JavaScript strings. jsStringContent escapes them so
                                            // they cannot end the string or the script. The "\x27"
                                            // sequences saved by icodata are turned back into
                                            // apostrophes first.
                                            String jsParm = jsStringContent(parm);
                                            String jsItem = jsStringContent(item.replace("\\x27", "'"));
                                            // Calls the template's populate_value function, then
                                            // fires the field's onchange handler if it has one.
                                            // That handler would not run on its own, because the
                                            // value is set by script.
                                            String insertValue = "javascript:(function() { populate_value('" + jsParm + "','" + jsItem + "'); if ( document.getElementById('" + jsParm + "').onchange ){  document.getElementById('" + jsParm + "').onchange(); } })();";

                                            webView.loadUrl(insertValue);
                                        }
                                    }

                                    cItem.close();
                                    db.close();
                                }
                            }
                            return true;
                        }
                        // "icodata:" is also 8 characters. The text after it is name=value, and
                        // parms[1] is the value; with no '=' the value is empty. For example,
                        // "icodata:zone=North Wing" saves zone as "North Wing" for the current
                        // plan.
                        if ( scheme.equals("icodata") ) {
                            String [] parms = url.substring(8).split("=");
                            parmValue = "";
                            if ( parms.length > 1 ) {
                                if (parms[1].length() > 0) {
                                    parmValue = parms[1];
                                }
                            }
                            if ( parms[0].length() > 0  ) {
                                CgDatabase db = new CgDatabase(EventDetailActivity.this);
                                System.out.println("Parameter is " + parms[0]);
                                db.open();
                                String parmValueNew = parmValue.replace("%20"," ");
                                // Apostrophes are stored as the four characters \x27, and the
                                // icovars branch reverses this when reading the value back.
                                parmValueNew = parmValueNew.replace("'","\\x27");
                                db.savePrivateVar(pubGuid, parms[0], parmValueNew);
                                db.close();
                            }
                            return true;
                        }

                        // Links whose scheme starts with one of these three prefixes are handled
                        // inside the app and never reach the confirm dialog.
                        if (scheme.startsWith("iba-icoc-") ||
                            scheme.startsWith("com.dudesolutions") ||
                            scheme.startsWith("edu.utah.em.uheadsup")) {

                            // openevent: the text after the last '=' is an event sequence number.
                            // It is resolved within the same publication as the current event, and
                            // a fresh instance of this screen opens on that event.
                            if ( url.contains("openevent") ) {
                                String parmArray[] = url.split("=");
                                String eventSeq = parmArray[parmArray.length-1];
                                String eventId = "";
                                int curEventId = EventDetailActivity.this.eventId;
                                String RELEVENTTOPUB = "";

                                CgDatabase db = new CgDatabase(EventDetailActivity.this);
                                db.open();
                                // With no current event id, nothing is looked up, so RELEVENTTOPUB
                                // stays empty and the new screen starts with an empty EventID.
                                if ( EventDetailActivity.this.eventId > 0 ) {
                                    Cursor curEvent = db.queryEventDetails(curEventId);
                                    if (curEvent != null && curEvent.moveToFirst()) {
                                        RELEVENTTOPUB = db.getColumnValue(curEvent, "RELEVENTTOPUB");
                                        Cursor newEvent = db.queryEventBySeq(RELEVENTTOPUB, eventSeq);
                                        if (newEvent != null && newEvent.moveToFirst()) {
                                            eventId = db.getColumnValue(newEvent, "EVENTID");
                                        }
                                        newEvent.close();
                                    }
                                    curEvent.close();
                                }

                                // Now query Publication table with the ID we just stored in our returned
                                // record set

                                String eventPubGuid = "";
                                String pubTitle = "";
                                // RELEVENTTOPUB holds the numeric publication id. It supplies the
                                // GUID and title the new screen needs for plan variables and
                                // navigation.
                                if ( RELEVENTTOPUB.length() > 0 ) {
                                    long pubId = Long.parseLong(RELEVENTTOPUB);
                                    Cursor curPub = db.queryPublicationById(pubId);
                                    if (curPub != null && curPub.moveToFirst()) {
                                        eventPubGuid = db.getColumnValue(curPub, "PUBGUID");
                                        pubTitle = db.getColumnValue(curPub, "PUBTITLE");
                                    }
                                    curPub.close();
                                }

                                // The static pubGuid is overwritten here, so this screen and the
                                // one being opened share the new plan's GUID from now on.
                                EventDetailActivity.pubGuid = eventPubGuid;
                                EventDetailActivity.this.pubTitle = pubTitle;

                                db.close();
                                Intent intent = new Intent(EventDetailActivity.this, EventDetailActivity.class);
                                intent.putExtra("EventID", eventId);
                                intent.putExtra("PubGUID", EventDetailActivity.pubGuid);
                                intent.putExtra("PubTitle", EventDetailActivity.this.pubTitle);
                                startActivity(intent);
                            }
                            // openplan: the whole link is handed to the main screen as intent
                            // data, with a restart flag.
                            if ( url.contains("openplan") ) {
                                Uri uri = Uri.parse(url);

                                Intent intent = new Intent(EventDetailActivity.this, MainActivity.class);
                                intent.putExtra("restart",true);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                            return true;
                        }
                        // Every other scheme, such as mailto, tel, http, https or an unknown one,
                        // waits for the user's choice. onConfirm opens it with ACTION_VIEW and
                        // onCancel drops it.
                        pendingUrl = url;
                        ConfirmDialogFragment.newInstance(EventDetailActivity.this, title, message).show(getSupportFragmentManager(), "ConfirmDialog");
                    }
                }

                return true;
            }
        });


        // Carefully make sure we were able to receive the event id, from the bundle,
        // when this activity was first called
        if (eventId > 0) {
            CgDatabase db = new CgDatabase(this);
            db.open();
            Cursor cEvent = db.queryEventDetails(eventId);
            if (cEvent.getCount() > 0 && cEvent.moveToFirst()) {
                eventName = db.getColumnValue(cEvent, "EVENTNAME");
                // Lowercased once here, so openDiagram and onBackPressed build the same
                // "icoDiagram.<type>" file name.
                diagramType = db.getColumnValue(cEvent,"DIAGRAMTYPE").toLowerCase();

                if( eventName.length() > 0 ) {
                    titleText.setText(eventName);
                }

                if ( !hasDiagram() ) {
                    diagramButton.setVisibility(View.GONE);
                }

            }
            cEvent.close();
            db.close();

            actionTemplate = assetLoader.readAsset("eventdetailAction.html");
            contactsTemplate = assetLoader.readAsset("eventdetailContacts.html");

            // The event has actions when it has either a description or an action image type. Its
            // contacts come from RESPONDERHTML or from the encrypted CONTACTLIST blob.
            hasActions = false;

            CgDatabase db2 = new CgDatabase(this);
            db2.open();
            Cursor curAction = db2.queryEventDetails(eventId);
            String actionHtml ;
            if ( curAction != null ) {
                if ( curAction.getCount() > 0 && curAction.moveToFirst() ) {
                    if ( db2.getColumnValue(curAction, "EVENTDESCRIPTION").length() > 0 || db2.getColumnValue(curAction, "ACTIONIMAGETYPE").length() > 0 ) {

                        hasActions = true;
                        actionHtml = "";

                        // Work through another database connection
                        StringBuilder contentHtml = new StringBuilder();
                        CgDatabase db3 = new CgDatabase(this);
                        db3.open();

                        // construct the image tag if the record has an image type specified

                        String imageData64 = db3.getBlobAsBase64(eventId, "CGEVENT", "X_ACTIONIMAGEDATA", "EVENTID");

                        cEvent = db3.queryEventDetails(eventId);
                        if (cEvent.getCount() > 0 && cEvent.moveToFirst()) {
                            if (!db3.isColumnNull(cEvent, "ACTIONIMAGETYPE")) {
                                String imageType = db3.getColumnValue(cEvent, "ACTIONIMAGETYPE");
                                // The image goes before the description as an inline data URI. For
                                // example, type "PNG" gives src="data:image/png;base64,...",
                                // stretched to the page width.
                                if( imageType.length() > 0 ) {
                                    contentHtml.append("<img ");
                                    contentHtml.append("style=\"width: 100%; display: block; margin: 0 auto;\" ");
                                    contentHtml.append("src=\"data:image/" + imageType.toLowerCase() + ";base64,");
                                    contentHtml.append(imageData64 + "\" ");
                                    contentHtml.append("/>");
                                    contentHtml.append("<br>");
                                }
                            }

                            contentHtml.append(db3.getColumnValue(cEvent, "EVENTDESCRIPTION"));
                        }
                        actionHtml = contentHtml.toString();

                        cEvent.close();
                        db3.close();

                        actionContent = actionHtml;
                    }

                    int eventId = this.eventId;

                    boolean customContacts = false;

                    CgDatabase db3 = new CgDatabase(this);
                    db3.open();
                    cEvent = db3.queryEventDetails(eventId);
                    if (cEvent.getCount() > 0 && cEvent.moveToFirst()) {
                        // A non-empty RESPONDERHTML replaces the generated contact list completely
                        // and is inserted as-is.
                        if ( db3.getColumnValue(cEvent, "RESPONDERHTML") != null && !db3.getColumnValue(cEvent, "RESPONDERHTML").isEmpty() ) {
                            customContacts = true;
                        }
                    }
                    cEvent.close();
                    db3.close();

                    if ( customContacts ) {
                        StringBuilder contactHtml = new StringBuilder();
                        CgDatabase db4 = new CgDatabase(this);
                        db4.open();
                        cEvent = db4.queryEventDetails(eventId);
                        if (cEvent.getCount() > 0 && cEvent.moveToFirst()) {
                            String htmlContent = db4.getColumnValue(cEvent, "RESPONDERHTML");
                            if ( htmlContent != null && !htmlContent.isEmpty() ) {
                                contactHtml.append(htmlContent);
                            }
                        }
                        cEvent.close();
                        db4.close();

                        contactsContent = contactHtml.toString();

                        // Custom responder HTML always counts as having contacts, even though the
                        // list blob is never read on this path.
                        hasContacts = true;
                    } else {
                        StringBuilder contactHtml = new StringBuilder();

                        String responderOrganization = "";
                        String responderName = "";
                        String responderTitle = "";
                        byte[] resultBytes;

                        StringBuilder categoryHtml = new StringBuilder();
                        StringBuilder contactItemHtml = new StringBuilder();


                        CgDatabase db4 = new CgDatabase(this);
                        db4.open();
                        cEvent = db4.queryEventDetails(eventId);
                        if (cEvent.getCount() > 0 && cEvent.moveToFirst()) {
                            // Contact list path. The blob is decrypted, deserialized into a list
                            // of string maps and rendered as one list item per run of consecutive
                            // contacts that share the same header.
                            int columnIndex = cEvent.getColumnIndex("CONTACTLIST");
                            // will be used to build each distinct category with bullet items
                            // it is built up every time the category description changes, and flushed when needed

                            contactHtml.append("<ul data-theme=\"c\" data-role=\"listview\" data-filter=\"true\" data-filter-theme=\"c\" data-divider-theme=\"c\"  >");
                            if (columnIndex >= 0) {
                                resultBytes = db4.getDecryptedBlob(cEvent, "CONTACTLIST");
                                if (resultBytes != null) {
                                    // use this to hold complete category list prior to final output
                                    StringBuilder completeCategories = new StringBuilder();

                                    // get contact list array from the record
                                    ArrayList<HashMap<String, String>> contacts = (ArrayList<HashMap<String, String>>) DeviceHelper.deserialize(resultBytes);
                                    for (ListIterator<HashMap<String, String>> iterator = contacts.listIterator(); iterator.hasNext(); ) {
                                        HashMap<String, String> contact = iterator.next();

                                        responderOrganization = contact.get("responderOrganization");
                                        responderTitle = contact.get("responderTitle");
                                        responderName = contact.get("responderName");
                                        String commNumOrAddr = contact.get("commNumOrAddr");
                                        String commMethodDescr = contact.get("commMethodDescr");

                                        // assign the category
                                        StringBuilder category = new StringBuilder();

                                        if (responderOrganization.length() > 0) {
                                            category.append("<h3 style=\"margin-top:0px; margin-bottom:4px; \" >");
                                            category.append(TextUtils.htmlEncode(responderOrganization));
                                            category.append("</h3>\n");
                                        }
                                        category.append("<p>");
                                        if (responderName.length() > 0) {
                                            category.append(TextUtils.htmlEncode(responderName));
                                            if ( responderTitle.length() > 0) {
                                                category.append(",  ");
                                            }
                                        }
                                        if ( responderTitle.length() > 0 ) {
                                            category.append(TextUtils.htmlEncode(responderTitle));
                                        }
                                        category.append("</p>");

                                        StringBuilder commItem = new StringBuilder();

                                        // build the link for this contact's communication method

                                        commItem.append("<p>");
                                        if (commMethodDescr.equals("Phone")) {
                                            commItem.append("<a href=\"tel:");
                                            commItem.append(TextUtils.htmlEncode(commNumOrAddr)).append("\">").append(TextUtils.htmlEncode(commNumOrAddr)).append("</a>");
                                        } else if (commMethodDescr.equals("Email")) {
                                            commItem.append("<a href=\"mailto:");
                                            commItem.append(TextUtils.htmlEncode(commNumOrAddr)).append("\">").append(TextUtils.htmlEncode(commNumOrAddr)).append("</a>");
                                        } else if (commMethodDescr.equals("TTY")) {
                                            commItem.append("<a href=\"tel:");
                                            commItem.append(TextUtils.htmlEncode(commNumOrAddr)).append("\">").append(TextUtils.htmlEncode(commNumOrAddr)).append("</a>");
                                        } else if (commMethodDescr.equals("Website URL")) {
                                            if (commNumOrAddr.length() > 4) {
                                                if (commNumOrAddr.startsWith("http")) {
                                                    commItem.append("<a href=\"");
                                                } else {
                                                    commItem.append("<a href=\"http://");
                                                }
                                            } else {
                                                commItem.append("<a href=\"http://");
                                            }
                                            commItem.append(TextUtils.htmlEncode(commNumOrAddr)).append("\">").append(TextUtils.htmlEncode(commNumOrAddr)).append("</a>");
                                        }
                                        commItem.append("</p>");

                                        // if there is more than one contact for this category, append it to
                                        // our current contact block
                                        //
                                        // if the category is different to the previous invocation, close this
                                        // contact block and start to build a different section

                                        if (category.toString().compareTo(categoryHtml.toString()) == 0) {
                                            contactItemHtml.append(commItem.toString());
                                        } else {
                                            // When the header changes, the finished group is
                                            // flushed. On the first contact both builders are
                                            // empty, so nothing is written.
                                            if (categoryHtml.length() > 0 || contactItemHtml.length() > 0) {
                                                completeCategories.append("<li s>");
                                                completeCategories.append(categoryHtml);
                                                completeCategories.append("<p>");
                                                completeCategories.append(contactItemHtml);
                                                completeCategories.append("</p>\n");
                                                completeCategories.append("</li>\n");
                                            }

                                            // now start building new category
                                            contactItemHtml = new StringBuilder();
                                            contactItemHtml.append(commItem.toString());
                                        }
                                        categoryHtml = category;
                                    }
                                    // catch the last entry, if we reached it
                                    if (categoryHtml.length() > 0 || contactItemHtml.length() > 0) {
                                        completeCategories.append("<li s>");
                                        completeCategories.append(categoryHtml);
                                        completeCategories.append("<p>");
                                        completeCategories.append(contactItemHtml);
                                        completeCategories.append("</p>\n");
                                        completeCategories.append("</li>\n");
                                    }
                                    contactHtml.append(completeCategories);

                                }
                            }
                            contactHtml.append("</ul>") ;
                        }

                        contactsContent = contactHtml.toString() ;
                        cEvent.close();
                        db4.close();

                        // hasContacts is decided separately. It is true only if the list has at
                        // least one entry, so an empty list gives contact HTML with no items but
                        // no contacts page.
                        boolean hasContactList = false;

                        CgDatabase db5 = new CgDatabase(this);
                        db5.open();
                        cEvent = db5.queryEventDetails(eventId);
                        if (cEvent.getCount() > 0 && cEvent.moveToFirst()) {
                            int columnIndex = cEvent.getColumnIndex("CONTACTLIST");
                            if (columnIndex >= 0) {
                                resultBytes = db5.getDecryptedBlob(cEvent, "CONTACTLIST");
                                if (resultBytes != null) {
                                    ArrayList<HashMap<String, String>> contacts = (ArrayList<HashMap<String, String>>) DeviceHelper.deserialize(resultBytes);
                                    for (ListIterator<HashMap<String, String>> iterator = contacts.listIterator(); iterator.hasNext(); ) {
                                        @SuppressWarnings("unused") HashMap<String, String> contact = iterator.next();
                                        hasContactList = true;
                                        break;
                                    }
                                }
                            }
                        }
                        cEvent.close();
                        db5.close();

                        hasContacts = hasContactList;
                    }

                    // With both pages, the toggle buttons are shown and actions load first. With
                    // one page, the buttons are hidden and that page loads. With neither, the
                    // event's other features decide what happens.
                    if ( hasActions && hasContacts ) {
                        actionsButton.setVisibility(View.VISIBLE);
                        contactsButton.setVisibility(View.VISIBLE);

                        loadContent(actionContent, actionTemplate);
                    } else {
                        actionsButton.setVisibility(View.GONE);
                        contactsButton.setVisibility(View.GONE);
                        if (hasActions) {
                            loadContent(actionContent, actionTemplate);
                        }
                        if ( hasContacts ) {
                            loadContent(contactsContent, contactsTemplate);
                        }
                        if ( !hasActions && !hasContacts ) {
                            // With a diagram plus an incident spec, or with a live form, the
                            // buttons in the bar already offer these features. The actions
                            // template is then loaded with null content, which inserts nothing.
                            if ( (hasDiagram() && hasIncidentSpec(eventId)) || hasLiveForm(eventId) ) {
                                loadContent(actionContent, actionTemplate);
                            } else {
                                // Otherwise the single available feature opens right away. The
                                // incident report gets fromDocToc so it knows it was opened
                                // directly rather than from a button.
                                if ( hasDiagram() ) {
                                    openDiagram(eventId);
                                }
                                if ( hasIncidentSpec(eventId) ) {
                                    Intent intent = new Intent(this, IncidentReportActivity.class);
                                    intent.putExtra("eventID", Integer.toString(eventId));
                                    intent.putExtra("pubGUID",pubGuid);
                                    intent.putExtra("eventName",eventName);
                                    intent.putExtra("planName",pubTitle);
                                    intent.putExtra("fromDocToc",true);
                                    startActivity(intent);
                                }
                                if ( hasLiveForm(eventId) ) {
                                    String formGUID = db2.getColumnValue(curAction, "FORMGUID");
                                    String RELEVENTTOPUB = db2.getColumnValue(curAction, "RELEVENTTOPUB");
                                    long docId = Long.parseLong(RELEVENTTOPUB);
                                    Cursor docQuery = db2.queryPublicationById(docId);
                                    String pubGUID = db2.getColumnValue(docQuery, "PUBGUID");
                                    docQuery.close();

                                    Intent intent = new Intent(this, LiveFormActivity.class);
                                    intent.putExtra("formGUID", formGUID);
                                    intent.putExtra("pubGUID", pubGUID);
                                    intent.putExtra("eventID", Integer.toString(eventId));
                                    intent.putExtra("eventName", eventName);
                                    db2.close();
                                    startActivity(intent);
                                }
                            }

                        }
                    }
                }
                curAction.close();
                db2.close();
            }
        }
        // The bar is hidden only when the diagram, report and contacts buttons are all gone.
        // actionsButton is only ever shown or hidden together with contactsButton, so it needs no
        // separate check.
        if ( diagramButton.getVisibility() == View.GONE && reportIncidentButton.getVisibility() == View.GONE && contactsButton.getVisibility() == View.GONE ) {
            eventDetailBar.setVisibility(View.GONE);
        } else {
            assert ((diagramButton.getVisibility() != View.GONE) || (reportIncidentButton.getVisibility() != View.GONE)) || (contactsButton.getVisibility() != View.GONE);
            eventDetailBar.setVisibility(View.VISIBLE);
        }
    }

    // Office and PDF diagrams are exported and handed to an outside viewer. Every other diagram
    // type opens in DiagaramActivity. diagramType must already be set by onCreate.
    public final void openDiagram(int eventId) {
        if (diagramType.equalsIgnoreCase("pdf") || diagramType.equalsIgnoreCase("docx") || diagramType.equalsIgnoreCase("doc") || diagramType.equalsIgnoreCase("xlsx") || diagramType.equalsIgnoreCase("xls")) {
            CgDatabase db = new CgDatabase(this);
            db.open();
            byte[] pdfBytes = db.getEventDiagramData(eventId);
            String extension;
            try {
                // The file goes to the app's external Downloads folder under a fixed name, so each
                // export overwrites the last. onBackPressed deletes it.
                File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                String locationStr = Objects.requireNonNull(folder).getPath();
                extension = diagramType.toLowerCase();
                File diagramFile = new File(locationStr + "/icoDiagram." + extension);
                diagramFile.createNewFile();
                FileOutputStream out = new FileOutputStream(diagramFile);
                out.write(pdfBytes);
                out.close();
                if(diagramFile.exists()) {
                    // The authority must be this package name plus ".fileProvider", matching the
                    // provider the app declares. The read grant lets the viewer open the content
                    // URI.
                    Uri uri = FileProvider.getUriForFile(this,getPackageName() + ".fileProvider", diagramFile);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    if (extension.equalsIgnoreCase("pdf")) { pdfIntent.setDataAndType(uri,"application/pdf"); }
                    if (extension.equalsIgnoreCase("docx")) { pdfIntent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); }
                    if (extension.equalsIgnoreCase("doc")) { pdfIntent.setDataAndType(uri, "application/msword"); }
                    // Spreadsheets get no MIME type, so the system has to resolve a viewer from
                    // the URI alone.
                    if (extension.equalsIgnoreCase("xlsx")) { pdfIntent.setData(uri); }
                    if (extension.equalsIgnoreCase("xls")) { pdfIntent.setData(uri); }
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder;
                        alertDialogBuilder = new MaterialAlertDialogBuilder(EventDetailActivity.this, 0);
                        String title = "No " + extension + " File Viewer Installed";
                        alertDialogBuilder.setTitle(title);
                        String message = "A file viewer for " + extension + " files could not be located on this device.";
                        alertDialogBuilder.setMessage(message);
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // ignore
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            db.close();
        } else {
            Intent intent = new Intent(this, DiagaramActivity.class);
            intent.putExtra("EventID", Integer.toString(this.eventId));
            // When the event has no actions and no contacts, this screen has nothing of its own to
            // show. The diagram screen then gets what it needs to return here or to the plan.
            if ( !hasActions && !hasContacts ) {
                intent.putExtra("diagramGoto","backToEventDetail");
                intent.putExtra("PubGUID", EventDetailActivity.pubGuid);
                intent.putExtra("PubTitle", pubTitle);
                intent.putExtra("customMenu", customMenu);
                intent.putExtra("docLevel", docLevel);
            }
            startActivity(intent);
        }
    }

    // True when the incident database holds at least one CGReportSpec row for this event. Only the
    // row count is used; the selected columns are never read.
    public final boolean hasIncidentSpec(int eventId) {
        boolean foundIncidentSpec = false;
        // Creates the shared cipher on CgDatabase if none exists yet. This runs before the
        // incident database is opened.
        if ( CgDatabase.cipher == null ) {
            CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this,1);
        }
        IncidentDatabaseHelper dbHelper = new IncidentDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.query("CGReportSpec", new String[] {
                        "pubId",
                        "eventId",
                        "cancelCountdownSec",
                        "alertText",
                        "allowAnonymousYN",
                        "getLocationYN",
                        "incidentSpec",
                        "X_INCIDENTSPEC"
                }
                , "eventId=" + eventId
                , null, null, null, null);

        if ( c != null ) {
            if ( c.getCount() > 0 ) {
                if ( c.moveToFirst() ) {
                    foundIncidentSpec = true;
                }

            }

        }

        c.close();
        dbHelper.close();
        db.close();

        return(foundIncidentSpec);
    }

    private static String jsStringContent(String value) {
        StringBuilder sb = new StringBuilder();
        if (value == null) {
            return "";
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 0x20 || ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>'
                    || ch == '&' || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Straight-line distance rounded to a whole pixel, for example (0,0) to (3,4) gives 5.
    public static float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return Math.round(Math.sqrt(y * y + x * x));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void loadContent(String withContent, String inTemplate) {
        if ( withContent != null ) {
            if (withContent.length() > 0) {
                // quoteReplacement is needed because replaceFirst treats $ and \ in the
                // replacement as group references. Content containing "$5" would otherwise throw
                // or be changed.
                String html = inTemplate.replaceFirst("<!-- content -->", Matcher.quoteReplacement(withContent));
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            } else {
                String html = inTemplate.replaceFirst("<!-- content -->", "");
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
        } else {
            String html = inTemplate.replaceFirst("<!-- content -->", "");
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        // Resets the pinch base for the new page. zoomScale is not reset here and keeps its last
        // value until the next pinch moves.
        baseZoom = 1.0f;
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        pendingUrl = "";
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // pendingUrl holds the already-decoded link, so spaces, commas and line breaks are passed
        // as plain characters.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl));
        startActivity(browser);
        pendingUrl = "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_event_detail, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    // Opens its own connection and checks the event record for a non-empty DIAGRAMTYPE. It reads
    // eventId from the field, so it returns false while the id is 0.
    public final boolean hasDiagram() {
        boolean hasRec = false;
        CgDatabase cgDb = new CgDatabase(this);
        cgDb.open();
        Cursor cEventDetail = cgDb.queryEventDetails(eventId);
        if ( cEventDetail != null ) {
            if (cEventDetail.getCount() > 0 && cEventDetail.moveToFirst()) {
                String diagramType = cgDb.getColumnValue(cEventDetail,"DIAGRAMTYPE");
                if ( diagramType.length() > 0 )
                    hasRec = true;
            }
        }
        cEventDetail.close();
        cgDb.close();
        return hasRec;
    }

    // True when queryEventFormInfo finds a non-empty FORMGUID for the event. The same column is
    // later used to open LiveFormActivity.
    public final boolean hasLiveForm(int eventId) {
        boolean hasRec = false;
        CgDatabase cgDb = new CgDatabase(this);
        cgDb.open();
        Cursor cEventForm = cgDb.queryEventFormInfo(eventId);
        if ( cEventForm != null ) {
            if (cEventForm.getCount() > 0 && cEventForm.moveToFirst()) {
                String formGUID = cgDb.getColumnValue(cEventForm,"FORMGUID");
                if ( formGUID.length() > 0 )
                    hasRec = true;
            }
        }
        cEventForm.close();
        cgDb.close();

        return hasRec;
    }
}
