/*
 * Runs the incident report screen, the live form screen and the report list under Robolectric,
 * with every test starting from a fresh process that holds one imported plan. setUp clears the
 * recorded WebView URLs, upgrades the schema and imports the plan XML. As a result, event 1005 and
 * the publication PUB exist in every test. RecordingWebView keeps each URL given to loadUrl, and
 * loaded finds the app's javascript: calls in that list by substring. The helpers at the end drive
 * the page-to-app links and the file chooser, switch connectivity and click dialog buttons. Each
 * helper idles the main looper, so posted work has run before the next assertion.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.incaseof.support.PublicationDownloader;
import app.incaseof.support.UpdateInfo;

import com.rallato.icc.hplusk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Incident reports and live forms: the report form online and offline, saved for later and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {IncidentReportTest.RecordingWebView.class, ShadowGoogleApiAvailability.class},
        instrumentedPackages = "com.google.android.gms.common")
public class IncidentReportTest {
    // GUID of the imported publication: the report intents carry it as pubGUID, and the screens
    // hand it back as PubGUID.
    static final String PUB = "8b0a861a-9623-4c16-b540-9b5c33febb50";
    // Passed as the planName extra, and expected as row 0 of the report list.
    static final String PLAN = "Riverside Office Emergency Plan";

    /** Keeps every URL a WebView is told to load: the app fills its forms through javascript: URLs. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView and every test; only setUp empties it, so loaded
         * could otherwise match a URL left from an earlier test.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, and the call to super keeps ShadowWebView's
            // own last-loaded URL current, which checkPageTalk and the live form tests read.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /** The device's media store, where the camera's shot is copied: it keeps what is written to it. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * No rows are ever read back; the media store is only written through insert and openFile.
         */
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Every insert is answered with id 1, so the copied photo's URI is the collection URI plus
         * /1; the test checks only the collection prefix.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return android.content.ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 1; }
        /**
         * Every URI maps to the same cache file, media1.jpg, opened with the requested mode, so
         * whatever the app writes for the photo lands there.
         */
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new java.io.File(getContext().getCacheDir(), "media1.jpg"),
                    android.os.ParcelFileDescriptor.parseMode(mode));
        }
    }

    Application app;

    @Before
    public void setUp() throws Exception {
        // Cleared before anything loads, so loaded sees only this test's URLs.
        RecordingWebView.urls.clear();
        app = TestSupport.freshProcess();
        CgDatabase db = new CgDatabase(app);
        db.open();
        // The upgrade runs before the import, so importPublication writes into the current tables.
        db.upgradeSchema(); // as MainActivity does at start
        db.close();
        PublicationDownloader importer = new PublicationDownloader(app);
        // importPublication returns 1 here, which confirms that the single plan went in.
        assertEquals(1, importer.importPublication(new UpdateInfo(), "stubs/backend/data/plans/plan-riverside-office.xml"));
        importer.db.close();
    }

    /** The intent EventDetailActivity sends for an event with a report spec. */
    static Intent reportIntent(Context c, String eventId, String eventName) {
        // These extras use lower-case-first keys (eventID, pubGUID), while the intents back to
        // EventDetailActivity use EventID and PubGUID; the tests check both spellings.
        return new Intent(c, IncidentReportActivity.class).putExtra("eventID", eventId).putExtra("pubGUID", PUB)
                .putExtra("eventName", eventName).putExtra("planName", PLAN);
    }

    /** The network provider on, with a last known fix. */
    private void knownLocation() {
        // Enables the network provider with a last fix at 41.5, -81.7 and accuracy 20; both form
        // tests expect "41.5" in the page's latitude field.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.5);
        here.setLongitude(-81.7);
        here.setAccuracy(20);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    // Returns the first recorded URL that contains part, or null when none does; a distinctive
    // fragment of the script is enough to match.
    static String loaded(String part) {
        for (String u : RecordingWebView.urls) if (u.contains(part)) return u;
        return null;
    }

    @Test
    public void reportFormOnlineCarriesSpecPostTargetAndHiddenFields() throws Exception {
        TestSupport.signIn("alex.morgan@riverside.example", "Harbor7days");
        knownLocation();

        // The report page is built from the event's report spec and passed to loadDataWithBaseURL,
        // so its HTML is read from the shadow rather than from a URL.
        IncidentReportActivity ir = Robolectric.buildActivity(IncidentReportActivity.class,
                reportIntent(app, "1005", "Report an Incident")).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(ir.webView).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("name=\"irWhere\""));
        // The form posts to the backend base taken from the system property incaseof.backend,
        // followed by /AppBackend/IncidentReport/.
        assertTrue(page.data.contains("action=\"" + System.getProperty("incaseof.backend") + "/AppBackend/IncidentReport/\""));

        // The shadow WebView never finishes a load by itself, so onPageFinished is called here;
        // the hidden-field scripts it sends are posted, which is why the looper is idled.
        shadowOf(ir.webView).getWebViewClient().onPageFinished(ir.webView, page.baseUrl);
        shadowOf(Looper.getMainLooper()).idle();
        // Each hidden field is filled by a javascript: set_form_value call: the signed-in email
        // and password, the event, the publication, the plan, the OS and the latitude.
        assertNotNull(loaded("set_form_value(\"ICORF_email_address\",\"alex.morgan@riverside.example\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_password\",\"Harbor7days\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_EventID\",\"1005\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_PubGUID\",\"" + PUB + "\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_PlanName\",\"" + PLAN + "\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_DeviceOS\",\"Android\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_Latitude\",\"41.5\")"));
        assertNotNull(loaded("setVariable(5)"));
        // Only the start of the ICORF_HTMLform call is matched; its value is not checked.
        assertNotNull(loaded("set_form_value(\"ICORF_HTMLform\",\""));
    }

    @Test
    public void reportPageFromTheSpecMayNotReachOtherFiles() {
        IncidentReportActivity ir = Robolectric.buildActivity(IncidentReportActivity.class,
                reportIntent(app, "1005", "Report an Incident")).setup().get();
        // Both file-URL access settings stay off for a page built from a spec.
        assertFalse(ir.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(ir.webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void offlineTheNoCommunicationDialogTakesTheUserBack() {
        // Connectivity is switched off before the activity is built, so it sees no active network
        // while it is created.
        setOnline(false);
        IncidentReportActivity ir = Robolectric.buildActivity(IncidentReportActivity.class,
                reportIntent(app, "1005", "Report an Incident")).setup().get();
        // Offline, no page is loaded and a dialog shows instead; its positive button sends the
        // user back to the event with the EventID and PubGUID extras.
        assertEquals(null, shadowOf(ir.webView).getLastLoadDataWithBaseURL());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent back = shadowOf(ir).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("1005", back.getStringExtra("EventID"));
        assertEquals(PUB, back.getStringExtra("PubGUID"));
    }

    @Test
    public void insideTheFormVariablesLinksAndPhotos() throws Exception {
        IncidentReportActivity ir = Robolectric.buildActivity(IncidentReportActivity.class,
                reportIntent(app, "1005", "Report an Incident")).setup().get();
        checkPageTalk(ir, ir.webView);

        // the photo picker and the camera attach an image
        List<Uri[]> chosen = new ArrayList<>();
        // First chooser, gallery branch: the picked content URI reaches the page's callback
        // unchanged.
        Intent chooser = showFileChooser(ir, ir.webView, chosen);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Passing the chooser intent to receiveResult ties the result to the request code 1 that
        // showFileChooser asserts.
        shadowOf(ir).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", chosen.get(0)[0].toString());

        // Opening the chooser again also creates capturedImageFile, named ICC-IMG_ plus today's
        // date in yyyyMMdd form; a null result data then takes the camera branch.
        chooser = showFileChooser(ir, ir.webView, chosen);
        assertTrue(ir.capturedImageFile.getName().startsWith("ICC-IMG_" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
        // A real 4x4 JPEG is written, so the copy into the media store has image bytes to read.
        try (FileOutputStream out = new FileOutputStream(ir.capturedImageFile)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The provider is registered under the media authority before the result arrives, so the
        // insert made while the result is handled has somewhere to go.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(ir).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(chosen.get(1)[0].toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void reportsBridgeSavesForLaterAndSubmitAllSendsThem() throws Exception {
        IncidentReportActivity ir = Robolectric.buildActivity(IncidentReportActivity.class,
                reportIntent(app, "1005", "Report an Incident")).setup().get();
        // This is the object the page reaches as "Reports".
        IncidentReportActivity.WebAppBridge reports = (IncidentReportActivity.WebAppBridge) shadowOf(ir.webView).getJavascriptInterface("Reports");
        // Answers with the strings "yes" and "no" and tracks connectivity at each call, as the
        // switch to offline below shows.
        assertEquals("yes", reports.doWeHaveComms());
        reports.showToast("The report was not sent.");
        assertEquals("The report was not sent.", ShadowToast.getTextOfLatestToast());
        setOnline(false);
        assertEquals("no", reports.doWeHaveComms());

        // the page, offline on submit, asks to save for later; Yes collects the files, then the form
        reports.doYouWantToSaveForLater();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ir.webView).getLastEvaluatedJavascript().contains("filesToJSON( document.forms[0] )"));
        shadowOf(ir.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(ir.webView).getLastEvaluatedJavascript().contains("formToJSON( document.forms[0] )"));
        // The reply pairs formJSON, the field values, with filesJSON, here an empty list of
        // attachments.
        String form = "{\"formJSON\":{\"ICORF_EventID\":\"1005\",\"ICORF_PubGUID\":\"" + PUB
                + "\",\"ICORF_EventName\":\"Report an Incident\",\"irWhere\":\"Loading dock\"},\"filesJSON\":[]}";
        shadowOf(ir.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(form);
        AlertDialog saved = latestDialog();
        assertEquals(ir.getString(R.string.formSaved), title(saved));
        CgDatabase db = new CgDatabase(app);
        db.open();
        // The saved row keeps the event name in IREVENT and leaves IRDATA empty; the field value
        // does not appear as plain UTF-8 text anywhere in the X_IRDATA blob.
        Cursor row = db.db.rawQuery("SELECT IREVENT, IRDATA, X_IRDATA FROM CGIRWAITING", null);
        assertTrue(row.moveToFirst());
        assertEquals("Report an Incident", row.getString(0));
        assertEquals("", row.getString(1));
        assertTrue(new String(row.getBlob(2), "UTF-8").indexOf("Loading dock") < 0);
        row.close();
        db.close();
        click(saved, DialogInterface.BUTTON_POSITIVE);
        assertEquals(EventDetailActivity.class.getName(), shadowOf(ir).getNextStartedActivity().getComponent().getClassName());

        // back online, the playbook list offers the waiting report; Submit All sends it to IRsubmit
        setOnline(true);
        // The backend's report list spans the whole run, so the count is taken first and the new
        // report is read at that index.
        int before = TestSupport.backend().reports.size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog waiting = null;
        // Other dialogs can be open when MainActivity starts, so the waiting-reports dialog is
        // picked by its title among those still showing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && main.getString(R.string.foundReportsWaiting).equals(
                    title((AlertDialog) d))) waiting = (AlertDialog) d;
        }
        assertNotNull(waiting);
        click(waiting, DialogInterface.BUTTON_POSITIVE);
        // Waits until the backend holds a new report and CGIRWAITING is empty, which shows that a
        // sent report leaves the waiting table.
        TestSupport.await(() -> TestSupport.backend().reports.size() > before && !waitingRows());
        assertEquals("Loading dock", TestSupport.backend().reports.get(before).get("irWhere"));
        assertEquals("Successfully Submitted", title(latestDialog()));
    }

    @Test
    public void liveFormLoadsTheFormWithPlanAndAccountAndTalksToThePage() throws Exception {
        TestSupport.signIn("sam.lee@riverside.example", "Quay4north");
        knownLocation();

        // as EventDetailActivity opens an event with a form GUID
        Intent open = new Intent(app, LiveFormActivity.class).putExtra("formGUID", "9caabff3-7966-4d6e-97c2-89e22809fd7f")
                .putExtra("pubGUID", PUB).putExtra("eventID", "1006").putExtra("eventName", "Daily Safety Check");
        LiveFormActivity lf = Robolectric.buildActivity(LiveFormActivity.class, open).setup().get();
        // The live form is loaded from the backend with the form GUID, the publication, the email
        // and the password as the fg, pg, em and pw query values; the @ arrives as %40.
        assertEquals(System.getProperty("incaseof.backend") + "/AppBackend/LiveForm/Default.aspx?fg=9caabff3-7966-4d6e-97c2-89e22809fd7f&pg="
                + PUB + "&em=sam.lee%40riverside.example&pw=Quay4north", shadowOf(lf.webView).getLastLoadedUrl());
        // As in the report test, the page finish is called by hand; the field values then arrive
        // as getElementById assignments.
        shadowOf(lf.webView).getWebViewClient().onPageFinished(lf.webView, shadowOf(lf.webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loaded("getElementById('ICORF_Latitude').value = '41.5'"));
        assertNotNull(loaded("getElementById('ICORF_email_address').value = 'sam.lee@riverside.example'"));
        assertNotNull(loaded("getElementById('ICORF_DeviceOS').value = 'Android'"));

        checkPageTalk(lf, lf.webView);
        List<Uri[]> chosen = new ArrayList<>();
        Intent chooser = showFileChooser(lf, lf.webView, chosen);
        // Here the photo file is created as soon as the chooser opens, with the same ICC-IMG_ plus
        // date name.
        assertTrue(lf.photoFile.getName().startsWith("ICC-IMG_" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
        shadowOf(lf).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals("content://media/external/images/media/8", chosen.get(0)[0].toString());

        // Back leaves for the event screen with the event and the publication as extras.
        lf.onBackPressed();
        Intent back = shadowOf(lf).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("1006", back.getStringExtra("EventID"));
        assertEquals(PUB, back.getStringExtra("PubGUID"));
    }

    @Test
    public void liveFormSendsAPasswordWithFormCharactersWholeAndAsksGpsWhenNoFixIsKnown() {
        TestSupport.signIn("sam.lee@riverside.example", "Quay&4=north");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is enabled and no last fix is set, unlike knownLocation.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent open = new Intent(app, LiveFormActivity.class).putExtra("formGUID", "9caabff3-7966-4d6e-97c2-89e22809fd7f")
                .putExtra("pubGUID", PUB).putExtra("eventID", "1006").putExtra("eventName", "Daily Safety Check");
        LiveFormActivity lf = Robolectric.buildActivity(LiveFormActivity.class, open).setup().get();
        // & and = become %26 and %3D, so the password stays one pw value instead of splitting into
        // more query parameters.
        assertTrue(shadowOf(lf.webView).getLastLoadedUrl().endsWith("&pw=Quay%264%3Dnorth"));
        shadowOf(lf.webView).getWebViewClient().onPageFinished(lf.webView, shadowOf(lf.webView).getLastLoadedUrl());
        // With no known fix, the activity registers itself as a GPS listener once the page has
        // finished.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(lf));
    }

    @Test
    public void reportListListsTheReportFormsAndOpensOne() {
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class,
                new Intent().putExtra("areThereAlerts", true)).setup().get();
        ListView rows = list.findViewById(R.id.reports_listview);
        // The single imported plan gives two rows; row 0 reads the plan name, and clicking it
        // opens the report form for event 1005 with all four extras.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(PLAN, rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(IncidentReportActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1005", open.getStringExtra("eventID"));
        assertEquals(PUB, open.getStringExtra("pubGUID"));
        assertEquals("Report an Incident", open.getStringExtra("eventName"));
        assertEquals(PLAN, open.getStringExtra("planName"));
        // The playbooks button returns to MainActivity.
        list.findViewById(R.id.btnPlaybooks).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportListLeavesOutASpecWhoseEventIsGone() {
        CgDatabase db = new CgDatabase(app);
        db.open();
        Cursor pub = db.queryPublicationByGuid(PUB);
        assertTrue(pub.moveToFirst());
        // Adds a report spec for event 1000, which the imported plan does not contain.
        db.saveReportSpec(Integer.valueOf(db.getColumnValue(pub, "PUBID")), 1000, 0, "", "N", "N", "<p>Gone</p>");
        pub.close();
        db.close();
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.reports_listview);
        // The count stays at two and row 0 still opens 1005, so the spec without an event adds no
        // row.
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("1005", open.getStringExtra("eventID"));
        assertEquals("Report an Incident", open.getStringExtra("eventName"));
    }

    /** icodata: stores a value, icovars: puts it back in the page; app links open their screen; others ask first. */
    private void checkPageTalk(FragmentActivity screen, WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An icodata: link stores the value URL-decoded ("Loading%20dock" becomes "Loading dock");
        // an icovars: link loads a script that puts it back into the element of the same id.
        assertTrue(client.shouldOverrideUrlLoading(web, "icodata:irWhere=Loading%20dock"));
        assertTrue(client.shouldOverrideUrlLoading(web, "icovars:irWhere"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("getElementById('irWhere').value = 'Loading dock'"));

        // An app link's ev=3 arrives at EventDetailActivity as EventID "1003".
        assertTrue(client.shouldOverrideUrlLoading(web, "iba-icoc-hplusk://openevent?ev=3"));
        Intent event = shadowOf(screen).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("1003", event.getStringExtra("EventID"));
        assertEquals(PUB, event.getStringExtra("PubGUID"));
        assertTrue(client.shouldOverrideUrlLoading(web, "iba-icoc-hplusk://openplan?pg=" + PUB));
        Intent plan = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), plan.getComponent().getClassName());
        // An openplan link passes its whole URL as the intent data to MainActivity, with restart
        // set to true.
        assertEquals("iba-icoc-hplusk://openplan?pg=" + PUB, plan.getDataString());
        assertTrue(plan.getBooleanExtra("restart", false));

        // Any other link is only opened after confirmation: a DialogFragment tagged ConfirmDialog;
        // its positive button starts ACTION_VIEW on the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:desk@riverside.example"));
        // The fragment commit is posted, so the looper must run before the tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
        assertEquals("Confirm Email", title((AlertDialog) confirm.getDialog()));
        click((AlertDialog) confirm.getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:desk@riverside.example", mail.getDataString());
    }

    /** The page's file input: the chrome client opens the chooser; returns the chooser intent. */
    private static Intent showFileChooser(Activity screen, WebView web, List<Uri[]> chosen) {
        // Each result array is appended to chosen, so chosen.get(n) holds the result of the n-th
        // chooser in the test.
        ValueCallback<Uri[]> callback = chosen::add;
        // The file chooser params are passed as null; returning true means the client has taken
        // charge of the callback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    private boolean waitingRows() {
        CgDatabase db = new CgDatabase(app);
        db.open();
        Cursor c = db.queryIrWaiting();
        // True while any report is still waiting; each check opens and closes its own database
        // handle.
        boolean any = c.getCount() > 0;
        c.close();
        db.close();
        return any;
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi NetworkInfo; offline clears the active network, which
        // doWeHaveComms reports as "no".
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    private static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // Reads the appcompat title view, because the title is not available from the dialog
        // object here.
        return String.valueOf(((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The looper is idled after the click, so work posted by the button's handler has run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
