/*
 * Robolectric tests for MainActivity's list page: its delete, sort and open links, deep links, the
 * saved-reports prompt, and the panic and attachments buttons. Each test starts a fresh process
 * and clears the stub backend's records. It installs plans through openplan deep links and taps
 * page links by calling the WebView client directly. It then answers the dialog that appears and
 * checks either the SQLite rows, read through CgDatabase, or the intents the activity started. The
 * main looper is idled after every action so that posted UI work has run before any assertion.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import com.rallato.icc.hplusk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

import appmodel.AppViewModel;
import stubs.backend.StubBackend;

/** The playbook list's links, deep links, the saved-reports prompt and the panic and attachments buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class PlaybookActionsTest {
    /**
     * Plan GUIDs the stub backend serves; LAB is installed with a pw parameter, and TEAM is
     * installed only after a sign-in and is the plan that asks for a PIN.
     */
    static final String RIVERSIDE = "8b0a861a-9623-4c16-b540-9b5c33febb50", LAB = "e6ec8748-f0ac-4836-bc43-c0888933706b",
            TEAM = "2d130388-1e75-44c2-a9a1-77b2e7c1c5cc";
    /**
     * Shared with the app under test; downloads records each fetched plan GUID in order, and
     * reports records each posted report.
     */
    StubBackend backend;
    Application app;

    @Before
    public void setUp() throws Exception {
        // The backend lives across tests, so its lists are cleared below to make checks such as
        // downloads.size() == 2 count only this test's requests.
        backend = TestSupport.backend();
        app = TestSupport.freshProcess();
        backend.downloads.clear();
        backend.reports.clear();
    }

    // ---- job 5: the list page's links ----

    @Test
    public void deleteLinkAsksThenRemovesThePlan() throws Exception {
        // install leaves the list screen showing the newly downloaded plan.
        MainActivity main = install(RIVERSIDE, null);
        link(main, "icod:" + RIVERSIDE);
        // Nothing is deleted until the positive button of the dialog fragment tagged ConfirmDelete
        // is pressed.
        confirm(main, "ConfirmDelete");
        // Both the stored row and the plan's open link on the list page must be gone.
        assertEquals(0, count("select * from CGPublication where PUBGUID = ?", RIVERSIDE));
        assertFalse(page(main).contains("icoc:" + RIVERSIDE));
    }

    @Test
    public void aDeleteQuestionRecreatedInANewProcessNeitherCrashesNorDeletes() throws Exception {
        install(RIVERSIDE, null);
        // Kept as a controller rather than an activity so the screen can be recreated with its
        // saved fragment state.
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        link(screen.get(), "icod:" + RIVERSIDE);
        // Nulling the static listener makes the recreated dialog behave as it would after the
        // process had died.
        ConfirmDialogFragment.listener = null;           // a new process starts without the static fields
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment again = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("ConfirmDelete");
        // The restored dialog may or may not be showing; if it is, pressing yes must still not
        // delete, because nothing is left listening.
        if (again != null && again.getDialog() != null && again.getDialog().isShowing()) click(again.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("select * from CGPublication where PUBGUID = ?", RIVERSIDE));
    }

    @Test
    public void sortLinkStoresTheNewOrder() throws Exception {
        install(RIVERSIDE, null);
        MainActivity main = install(LAB, "lab2468");
        // Installation order sets the default order, so RIVERSIDE, installed first, is listed
        // first.
        assertTrue(page(main).indexOf("icoc:" + RIVERSIDE) < page(main).indexOf("icoc:" + LAB));
        // The sort link lists publication ids in the new order; after it, LAB must come before
        // RIVERSIDE.
        link(main, "sort:pub102,pub101");
        // A new activity proves the order was stored rather than only redrawn.
        main = start(new Intent(app, MainActivity.class));
        assertTrue(page(main).indexOf("icoc:" + LAB) < page(main).indexOf("icoc:" + RIVERSIDE));
    }

    @Test
    public void openLinkOnAnUpdatedPlanAsksThenDownloadsItAgain() throws Exception {
        MainActivity main = install(RIVERSIDE, null);
        // Flags every installed plan as having an update, so the open link asks before opening.
        exec("update CGPublication set UPDATEAVAILABLE = 'Y'");
        link(main, "icoc:" + RIVERSIDE);
        confirm(main, "ConfirmUpdate");
        // Two downloads are expected: the first install plus the re-download; downloadPending
        // turning false marks the download as finished.
        TestSupport.await(() -> backend.downloads.size() == 2 && !main.downloadPending);
        // ORGID > 0 shows the row was fully imported, and the flag must be cleared back to N.
        assertEquals(1, count("select * from CGPublication where PUBGUID = ? and ORGID > 0 and UPDATEAVAILABLE = 'N'", RIVERSIDE));
    }

    @Test
    public void confirmDownloadPromptDownloadsEveryUpdatedPlan() throws Exception {
        install(RIVERSIDE, null);
        exec("update CGPublication set UPDATEAVAILABLE = 'Y'");
        // Starting with an updated plan makes MainActivity show confirmDialog at once.
        MainActivity main = start(new Intent(app, MainActivity.class));
        click(main.confirmDialog, DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> backend.downloads.size() == 2 && !main.downloadPending);
        assertEquals(1, count("select * from CGPublication where PUBGUID = ? and ORGID > 0 and UPDATEAVAILABLE = 'N'", RIVERSIDE));
    }

    @Test
    public void openLinkOpensThePlanAndAPinPlanAsksThePinFirst() throws Exception {
        MainActivity main = install(RIVERSIDE, null);
        // Drops the intent that install's openplan link started, so the next started activity
        // belongs to this tap.
        shadowOf(main).clearNextStartedActivities();
        // Zeroing lastClickTime lets the tap through the activity's repeat-tap check.
        main.lastClickTime = 0;
        link(main, "icoc:" + RIVERSIDE);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DocTocActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(RIVERSIDE, open.getStringExtra("PubGUID"));

        // The TEAM plan is downloaded only for a signed-in account.
        TestSupport.signIn("alex.morgan@riverside.example", "Harbor7days");
        main = install(TEAM, null);
        shadowOf(main).clearNextStartedActivities();
        main.lastClickTime = 0;
        link(main, "icoc:" + TEAM);
        org.robolectric.shadows.ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PasscodeManagePasswordActivity.class.getName(), pin.intent.getComponent().getClassName());
        // The test expects the PIN screen to be started for result with request code 111.
        assertEquals(111, pin.requestCode);
        main.lastClickTime = 0;
        // A RESULT_OK carrying the plan GUID in the data extra makes the list screen open that
        // plan.
        shadowOf(main).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("data", TEAM));
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(DocTocActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TEAM, open.getStringExtra("PubGUID"));
    }

    // ---- job 6: deep links ----

    @Test
    public void openplanLinkDownloadsAMissingPlanThenOpensAnInstalledOne() throws Exception {
        MainActivity main = install(RIVERSIDE, null);
        // install's openplan link found no local copy, so it downloaded the plan and then opened
        // its menu.
        Intent opened = started(main);
        assertEquals(DocTocActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(RIVERSIDE, opened.getStringExtra("PubGUID"));
        assertEquals(List.of(RIVERSIDE), backend.downloads);

        // With the plan present, a second openplan must open it, forward ev, and leave the
        // download count at 1.
        main = start(deepLink("openplan?pg=" + RIVERSIDE + "&ev=1001"));
        opened = started(main);
        assertEquals(DocTocActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1001", opened.getStringExtra("ev"));
        assertEquals(1, backend.downloads.size());
    }

    @Test
    public void openplanLinkWithAQuoteInItsIdKeepsTheIdWholeInTheListPage() throws Exception {
        // %27 arrives as an apostrophe inside the plan id.
        MainActivity main = start(deepLink("openplan?pg=o%27neill"));
        TestSupport.settle();
        // The id is escaped as an HTML entity inside the href attribute but kept raw inside the
        // JavaScript string; the page is passed as the failure message.
        assertTrue(page(main), page(main).contains("href='cancelico:o&#39;neill'"));
        assertTrue(page(main), page(main).contains("window.location.replace(\"icod:o'neill\")"));
    }

    @Test
    public void expireallplansLinkSetsEveryVersionToZero() throws Exception {
        install(RIVERSIDE, null);
        // With one installed row, exactly one row must have VERSION 0 and none any other version.
        start(deepLink("expireallplans"));
        assertEquals(0, count("select * from CGPublication where VERSION != 0"));
        assertEquals(1, count("select * from CGPublication where VERSION = 0"));
    }

    @Test
    public void migrateInStoresTheAccountAndDownloadsItsPlans() throws Exception {
        // The migrate-in URI carries an email, a password and a plan entry made of a GUID, a
        // title, a version and a last field.
        MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("sdcm01-migrate-in://alex.morgan@riverside.example,Harbor7days,"
                + RIVERSIDE + "//Riverside/3/none")));
        TestSupport.await(() -> !main.downloadPending);
        CgDatabase db = new CgDatabase(app).open();
        assertEquals("alex.morgan@riverside.example", db.getAccountEmail());
        // The password is read back decrypted, so it must have been stored encrypted.
        assertEquals("Harbor7days", db.getDecryptedAccountPassword());
        db.close();
        assertEquals(List.of(RIVERSIDE), backend.downloads);
        assertEquals(1, count("select * from CGPublication where PUBGUID = ? and ORGID > 0", RIVERSIDE));

        // a listed plan the backend does not serve keeps the version the link gave
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sdcm01-migrate-in://alex.morgan@riverside.example,Harbor7days,"
                + "0f1e2d3c-aaaa-bbbb-cccc-000000000007//Old Site/7/none")));
        TestSupport.settle();
        assertEquals(1, count("select * from CGPublication where PUBGUID = ? and VERSION = 7", "0f1e2d3c-aaaa-bbbb-cccc-000000000007"));
    }

    @Test
    public void migrateOutSendsTheAccountAndPlansToTheOldApp() throws Exception {
        TestSupport.signIn("alex.morgan@riverside.example", "Harbor7days");
        install(RIVERSIDE, null);
        // Registers the package the migrate-out link targets; the activity sends to it only if it
        // is installed.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.dudesolutions.sdcm01";
        shadowOf(app.getPackageManager()).installPackage(old);
        MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("icoedu-migrate-out://device-sdcm01"))
                .putExtra("scheme", "icoedu-migrate-out://device-sdcm01"));
        Intent sent = null;
        // Drains every started intent and keeps the last one addressed to that package.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) if ("com.dudesolutions.sdcm01".equals(i.getPackage())) sent = i;
        assertNotNull(sent);
        // The outgoing link has the same shape migrate-in reads: account, then GUID, title,
        // version and last field.
        assertEquals("sdcm01-migrate-in://alex.morgan@riverside.example,Harbor7days," + RIVERSIDE + "//Riverside Office Emergency Plan/3/none",
                sent.getDataString());
    }

    // ---- job 7: saved incident reports ----

    @Test
    public void submitAllPostsEachSavedReportAndRemovesIt() throws Exception {
        saveReport("20250514_093000", "1005", "Injury");
        saveReport("20250514_094500", "1005", "Fire");
        saveReport("20250514_095000", "1007", "Head count"); // the stand-in takes this form only from a signed-in account
        start(new Intent(app, MainActivity.class));
        // The positive button submits every saved report.
        click(reportsWaiting(), DialogInterface.BUTTON_POSITIVE);
        // Waits until two reports are posted and exactly one row is left waiting.
        TestSupport.await(() -> backend.reports.size() == 2 && count("select * from CGIRWAITING") == 1);
        assertEquals(1, count("select * from CGIRWAITING where IRDATE = '20250514_095000'"));
    }

    @Test
    public void submitLaterKeepsTheReportsAndDeleteAllAsksThenEmptiesThem() throws Exception {
        saveReport("20250514_093000", "1005", "Injury");
        start(new Intent(app, MainActivity.class));
        Dialog prompt = reportsWaiting();
        // The negative button dismisses the prompt and keeps the saved report.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertEquals(1, count("select * from CGIRWAITING"));

        start(new Intent(app, MainActivity.class));
        // The neutral button only asks first, so the row is still there before the second dialog
        // is answered.
        click(reportsWaiting(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, count("select * from CGIRWAITING"));
        // The confirmation is the newest dialog; answering yes deletes the rows without posting
        // any of them.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("select * from CGIRWAITING"));
        assertTrue(backend.reports.isEmpty());
    }

    // ---- job 8: panic and attachments buttons ----

    @Test
    public void panicButtonOpensTheOneAlertOrTheAlertListOrSaysThereIsNone() throws Exception {
        // A plan row with no events, so the panic button has nothing to open and shows a toast.
        savePlan();
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnPanic).performClick();
        assertEquals(app.getString(R.string.noPanicEvents), ShadowToast.getTextOfLatestToast());

        // Type A marks an alert; with exactly one, the button opens its detail directly.
        saveEvent(1009, "A", null, null);
        main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnPanic).performClick();
        Intent opened = started(main);
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1009", opened.getStringExtra("EventID"));

        // With two alerts, the button opens the list screen instead.
        saveEvent(1010, "A", null, null);
        main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnPanic).performClick();
        assertEquals(PanicActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void attachmentsButtonOpensTheDocumentTheDiagramOrTheList() throws Exception {
        // With no type E events, the attachments button shows its own toast.
        savePlan();
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnAttachments).performClick();
        assertEquals(app.getString(R.string.noAttachEvents), ShadowToast.getTextOfLatestToast());

        byte[] pdf = "%PDF-1.4 building procedures %%EOF\n".getBytes();
        saveEvent(1004, "E", "pdf", pdf);
        main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnAttachments).performClick();
        Intent view = started(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The content URI must serve exactly the stored PDF bytes.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals(new String(pdf), new String(in.readAllBytes()));
        }

        // Leaves only the PNG event, so the single attachment opens in DiagaramActivity.
        exec("delete from CGEvent");
        saveEvent(1003, "E", "png", new byte[]{1, 2, 3});
        main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnAttachments).performClick();
        Intent diagram = started(main);
        assertEquals(DiagaramActivity.class.getName(), diagram.getComponent().getClassName());
        assertEquals("1003", diagram.getStringExtra("EventID"));

        // With two attachments stored, the button opens the list screen.
        saveEvent(1004, "E", "pdf", pdf);
        main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnAttachments).performClick();
        assertEquals(AttachmentActivity.class.getName(), started(main).getComponent().getClassName());
    }

    // ---- helpers ----

    private MainActivity start(Intent intent) {
        // setup runs the create, start and resume steps; idling then runs the work they posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private Intent deepLink(String rest) {
        // The scheme comes from the app's resources, so the helper follows whatever urlScheme the
        // build defines.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.urlScheme) + "//" + rest));
    }

    /** Installs a plan the way a deep link does: the list screen downloads it from the stand-in. */
    private MainActivity install(String guid, String password) throws Exception {
        // pw is appended only when a password is given; the plan is then downloaded from the
        // backend.
        MainActivity main = start(deepLink("openplan?pg=" + guid + (password == null ? "" : "&pw=" + password)));
        // Waits for the download, then checks the row is complete (ORGID > 0) before the caller
        // uses it.
        TestSupport.await(() -> !main.downloadPending);
        assertEquals(1, count("select * from CGPublication where PUBGUID = ? and ORGID > 0", guid));
        return main;
    }

    /** A tap on a link of the list page. */
    private static void link(MainActivity main, String url) {
        WebView list = main.findViewById(R.id.webview_compontent);
        // Calls the client directly, which is how a tap on a page link reaches the activity.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String page(MainActivity main) {
        WebView list = main.findViewById(R.id.webview_compontent);
        // The HTML of the most recent loadDataWithBaseURL call, meaning the page as last redrawn.
        return shadowOf(list).getLastLoadDataWithBaseURL().data;
    }

    private static void confirm(MainActivity main, String tag) {
        // Throws if no fragment has that tag, which fails the test when the link raised no dialog.
        click(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The start's "Reports Waiting" dialog (the check-in's poll prompt may stand over it). */
    private static Dialog reportsWaiting() {
        // Searches every shown dialog by title, because another prompt may be the newest one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && title != null && title.getText().toString().equals("Reports Waiting")) return d;
        }
        throw new AssertionError("no Reports Waiting dialog");
    }

    private static void click(Dialog dialog, int button) {
        // Every dialog these tests press is an AppCompat AlertDialog, so the cast gives access to
        // the buttons.
        Button b = ((AlertDialog) dialog).getButton(button);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity activity) {
        // Pops the next started intent, or null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A report saved while offline, stored as the report screen's FormSaveTask stores it. */
    private void saveReport(String date, String event, String type) throws Exception {
        // The form JSON is nested inside an object together with an empty files array.
        JSONObject form = new JSONObject().put("ICORF_PubGUID", RIVERSIDE).put("ICORF_EventID", event).put("irType", type);
        String formValue = new JSONObject().put("formJSON", form).put("filesJSON", new JSONArray()).toString();
        // Wrapping the string in a JSON array and then stripping the brackets leaves it as a
        // quoted, escaped JSON string literal, which is the form that gets encrypted.
        String wrapped = new JSONArray().put(formValue).toString();
        CgDatabase db = store();
        ContentValues values = new ContentValues();
        // IRDATA is left empty; the report itself lives only in the encrypted X_IRDATA.
        values.put("IRDATA", "");
        values.put("X_IRDATA", CgDatabase.cipher.encrypt(wrapped.substring(1, wrapped.length() - 1)));
        values.put("IRDATE", date);
        values.put("IREVENT", "Report an Incident");
        db.db.insert("CGIRWAITING", null, values);
        db.close();
    }

    /** A plan row as the plan importer saves it. */
    private void savePlan() {
        CgDatabase db = store();
        // Publication id 101, which the events written by saveEvent refer to.
        db.savePublication(101, "Riverside Office Emergency Plan", null, 1, 3, "A", "5/14/2025 9:30:00 AM", 1, null, null, null,
                null, null, null, null, "none", null, "Riverside Facilities", RIVERSIDE, 5103, null, null, null, null, null,
                null, null, null, "grid", 1, null, null, "N", null, null);
        db.close();
    }

    /** An event of that plan as the plan importer saves it. */
    private void saveEvent(int id, String type, String diagramType, byte[] diagram) {
        CgDatabase db = store();
        // The id also fills the event's sequence field, and the last argument is the type: A for
        // alerts, E for attachments.
        db.saveEvent(id, 101, null, diagramType, null, "<p>Lockdown: stay inside, lock or block the door and wait for the all-clear.</p>",
                null, "Event " + id, diagram, null, id, null, null, null, null, null, null, null, null, type);
        db.close();
    }

    private CgDatabase store() {
        CgDatabase db = new CgDatabase(app).open();
        // Runs the schema upgrade so the tables exist before the tests run raw SQL against them.
        db.upgradeSchema();
        return db;
    }

    private int count(String sql, String... args) {
        CgDatabase db = store();
        // Returns only the number of matching rows, and closes both cursor and database before
        // returning.
        Cursor c = db.db.rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private void exec(String sql) {
        CgDatabase db = store();
        db.db.execSQL(sql);
        db.close();
    }
}
