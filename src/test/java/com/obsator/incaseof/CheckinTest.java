/*
 * Robolectric tests that run the app's screens against a StubBackend. They check its recorded
 * check-in bodies and plan downloads alongside the database, AlertCache, dialogs and WebView
 * pages. Every test starts from TestSupport.freshProcess with the schema upgraded, then stores an
 * account and plans through the app's own importer before building an activity. Results arrive
 * asynchronously, so tests wait on a condition with TestSupport.await. The tests that point
 * Backend.url at a dead port restore the property in finally.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rallato.icc.hplusk.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import app.incaseof.support.AlertCache;
import app.incaseof.support.BannerLoader;
import app.incaseof.support.PublicationDownloader;
import app.incaseof.support.UpdateInfo;
import appmodel.AppViewModel;
import pinstate.PinStatus;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import stubs.backend.StubBackend;

/** The check-in (CheckinSync) against the stand-in backend, and what its answer does to the store and the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class CheckinTest {
    /**
     * GUID of the Riverside plan file; the check-in test expects it back as the LocalPubs PubGUID.
     */
    static final String RIVERSIDE = "8b0a861a-9623-4c16-b540-9b5c33febb50";
    /**
     * GUID of the response-team plan, which one test swaps out to make a second, different plan.
     */
    static final String TEAM = "2d130388-1e75-44c2-a9a1-77b2e7c1c5cc";
    /**
     * GUID of the Riverside plan's banner, reported back in LocalBanners.
     */
    static final String BANNER = "456D3D3B-42D2-40E0-A7D3-F5AD92450A0B";
    static final String ALEX = "alex.morgan@riverside.example", SAM = "sam.lee@riverside.example";
    /**
     * Written as the Android ID in setUp and expected as the check-in's deviceid.
     */
    static final String DEVICE = "a1b2c3d4e5f60718";
    StubBackend backend;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshProcess();
        backend = TestSupport.backend();
        // Sets ANDROID_ID through Robolectric's settings provider, so the device id the app
        // reports is known.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        CgDatabase db = new CgDatabase(app);
        db.open();
        db.upgradeSchema(); // as the app does on start, before any account or plan is stored
        db.close();
    }

    @Test
    public void minuteCheckinSendsDeviceAccountPlansBannersAndPushToken() throws Exception {
        TestSupport.signIn(SAM, "Quay4north");
        importPlan("plan-riverside-office.xml");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the first answer's banner before counting keeps the opening check-in out of
        // the count.
        TestSupport.await(() -> bannerCount("A") == 1); // the first answer gave the plan's banner
        int sent = checkins().size();
        // Advancing the main looper's clock by sixty seconds must lead to at least one more
        // check-in; the await then allows for it arriving later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestSupport.await(() -> checkins().size() > sent);

        // The newest request, sent after the minute passed.
        JSONObject req = checkins().get(checkins().size() - 1);
        assertEquals(DEVICE, req.getString("deviceid"));
        assertEquals(SAM, req.getString("email_address"));
        assertEquals("Quay4north", req.getString("password"));
        JSONObject pub = req.getJSONArray("LocalPubs").getJSONObject(0);
        assertEquals(RIVERSIDE, pub.getString("PubGUID"));
        // The plan file carries <Version>3</Version>, which is sent as the string "3".
        assertEquals("3", pub.getString("PubVersion"));
        assertEquals(BANNER, req.getJSONArray("LocalBanners").getJSONObject(0).getString("BannerGUID"));
        // VendorUUID carries the Firebase messaging token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), req.getString("VendorUUID"));
    }

    @Test
    public void answerSetsListOrderMarksUpdatesAndRemovesPlans() throws Exception {
        TestSupport.signIn(ALEX, "Harbor7days"); // sorts by title
        // Storing the Riverside plan as version 1 makes the device's copy older than the server's,
        // so the answer must set UPDATEAVAILABLE to Y.
        importPlan("plan-riverside-office.xml", "<Version>3</Version>", "<Version>1</Version>");
        importPlan("plan-response-team.xml");
        // A second copy of the response-team plan with a new GUID, ids and title, which the answer
        // is expected to remove.
        importPlan("plan-response-team.xml", TEAM, "0f0e0d0c-0b0a-4909-8807-060504030201", "5301", "5901",
                "<PubID>103</PubID>", "<PubID>109</PubID>", "1201", "1901", "Incident Response Team", "Retired Drill Plan");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The download dialog is used only as a sign that the answer has been handled.
        TestSupport.await(() -> dialog("Confirm Download") != null);

        String list = page(main.webView);
        // Incident Response Team sorts before Riverside Office Emergency Plan by title, matching
        // this account's order.
        assertTrue(list.indexOf("Incident Response Team") < list.indexOf("Riverside Office Emergency Plan"));
        assertFalse(list.contains("Retired Drill Plan"));
        assertEquals("Y", column(RIVERSIDE, "UPDATEAVAILABLE"));
        // No row for the removed plan's GUID makes column() return null.
        assertEquals(null, column("0f0e0d0c-0b0a-4909-8807-060504030201", "PUBGUID"));
    }

    @Test
    public void addedPlansArePromptedAndYesDownloadsThem() throws Exception {
        TestSupport.signIn(ALEX, "Harbor7days");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no plans stored, the answer offers one playbook and one library.
        TestSupport.await(() -> dialog("Confirm Playbook Download") != null);
        AlertDialog prompt = dialog("Confirm Playbook Download");
        assertTrue(message(prompt).startsWith("You have 1 playbooks and 1 libraries available for downloading."));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ORGID "1" and the list entry together show the plan was downloaded, stored and listed.
        TestSupport.await(() -> "1".equals(column(TEAM, "ORGID")) && page(main.webView).contains("Incident Response Team"));
        // downloads records each GUID the app fetched.
        assertTrue(backend.downloads.contains(TEAM));
    }

    @Test
    public void bannersAreStoredFetchedAndShownOnListAndContents() throws Exception {
        importPlan("plan-riverside-office.xml");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> bannerCount("A") == 1);
        // The banner's text appears on the plan list.
        assertTrue(page(main.webView).contains("Fire drill on Friday at 10:00."));

        Intent toc = new Intent(app, DocTocActivity.class).putExtra("PubGUID", RIVERSIDE);
        DocTocActivity docToc = Robolectric.buildActivity(DocTocActivity.class, toc).setup().get();
        // The contents screen shows the plan's own banner text.
        assertTrue(page(docToc.webView).contains("Safety desk: 555-0100"));
    }

    @Test
    public void aBannerWhoseFetchFailsIsFetchedOnTheNextTry() throws Exception {
        importPlan("plan-riverside-office.xml");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> bannerCount("A") == 1);
        // Lets the first round settle, so no earlier fetch can overwrite the status reset below.
        TestSupport.settle();
        CgDatabase db = new CgDatabase(app).open();
        db.db.execSQL("update CGBANNER set STATUS = 'W'"); // the plan's banner waits to be fetched again
        db.close();
        // Saved so the finally block can put back the backend the other tests use.
        String server = System.getProperty("incaseof.backend");
        System.setProperty("incaseof.backend", "http://127.0.0.1:1"); // the network is down
        try {
            // Port 1 on the loopback refuses connections, so this fetch fails.
            new BannerLoader(main).sendPendingBanners();
            TestSupport.settle();
        } finally {
            System.setProperty("incaseof.backend", server);
        }
        // A failed fetch leaves the banner waiting.
        assertEquals(1, bannerCount("W"));

        // With the property restored, the retry fetches it.
        new BannerLoader(main).sendPendingBanners();
        TestSupport.await(() -> bannerCount("A") == 1);
    }

    @Test
    public void activePollPromptOpensThePollForm() throws Exception {
        importPlan("plan-riverside-office.xml");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> dialog("Answer Active Poll") != null);
        // The positive button should open the form.
        dialog("Answer Active Poll").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before looking for the started activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), form.getComponent().getClassName());
        // The poll GUID from the answer ends up in PUR_GUID.
        assertTrue(form.getStringExtra("urlLoad").startsWith("https://backend.example/AppBackend/PollForm/?PUR_GUID=f6b61c3c-6f98-4c76-93b4-a628d312c9f8"));
    }

    @Test
    public void chatsAndTasklistsTurnTheAlertsTabRedOnEveryScreen() throws Exception {
        TestSupport.signIn(ALEX, "Harbor7days");
        importPlan("plan-first-aid-library.xml"); // kept: the lab plan depends on it
        importPlan("plan-lab-safety.xml");
        importPlan("plan-riverside-office.xml");
        importPlan("plan-response-team.xml");
        // Every screen that carries the bottom tab bar.
        Intent[] screens = {new Intent(app, MainActivity.class), new Intent(app, DocTocActivity.class).putExtra("PubGUID", RIVERSIDE),
                new Intent(app, ShortcutsActivity.class), new Intent(app, MoreActivity.class), new Intent(app, AlertsActivity.class)};
        for (Intent screen : screens) {
            // Cleared before each screen, so the red tab must come from that screen's own check-in
            // answer, not from an earlier one.
            clearAlerts();
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(screen.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(type, screen).setup().get();
            TextView tab = a.findViewById(R.id.btnAlerts);
            // The tab's text colour turns to notifyRed once chats or checklists are present.
            TestSupport.await(() -> tab.getCurrentTextColor() == ContextCompat.getColor(app, R.color.notifyRed));
        }
        // Both kinds of items are cached by plan link.
        assertTrue(AlertCache.chatTitles.contains("chatplan:1001"));
        assertTrue(AlertCache.checklistTitles.contains("taskplan:1201"));
    }

    @Test
    public void pinCountOffersPinSetupThatOpensThePinScreen() throws Exception {
        TestSupport.signIn(ALEX, "Harbor7days");
        importPlan("plan-response-team.xml"); // a user-list plan that needs a PIN
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog[] offer = new AlertDialog[1];
        TestSupport.await(() -> { // the download prompt has the same title: tell them by the message
            // Only dialogs of this activity that have a message view are checked, so message()
            // never meets a dialog without one.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && TestSupport.belongsTo(d, main) && d.findViewById(android.R.id.message) != null
                        && message(d).contains("after you set a PIN")) offer[0] = (AlertDialog) d;
            return offer[0] != null;
        });
        AlertDialog prompt = offer[0];

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PasscodeManagePasswordActivity.class.getName(), pin.intent.getComponent().getClassName());
        // 111 is the request code expected for the PIN setup screen.
        assertEquals(111, pin.requestCode);
    }

    @Test
    public void privacyAgreementNeededOpensTheAgreementPage() throws Exception {
        // This account's answer asks for the privacy agreement.
        TestSupport.signIn(SAM, "Quay4north");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the app starts any activity.
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://backend.example/AppAccount/privacyAgreement.aspx", page.getStringExtra("urlLoad"));
        // The email is URL-encoded in the posted form, with @ written as %40.
        assertTrue(page.getStringExtra("postData").contains("sam.lee%40riverside.example"));
    }

    @Test
    public void notAuthenticatedSignsOutAndOpensLogin() throws Exception {
        TestSupport.signIn(ALEX, "an-old-password");
        // A cached chat item, so the sign-out's clearing of AlertCache can be seen.
        new AlertCache(app).addChatItem("chatplan:1001", "Fire wardens", "", "", "", "", "", 2);
        Object appBanner = backend.config.remove("appBanner"); // an answer with no app banner
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Put back in finally, so later use of backend.config sees the banner again.
            backend.config.put("appBanner", appBanner);
        }
        CgDatabase db = new CgDatabase(app);
        db.open();
        // Signed out: the email becomes "" and the password reads back as null.
        assertEquals("", db.getAccountEmail());
        assertEquals(null, db.getDecryptedAccountPassword());
        db.close();
        assertTrue(AlertCache.chatTitles.isEmpty());
    }

    @Test
    public void contentsSwipeChecksInThenStopsSpinnerAndMarksAlerts() throws Exception {
        DocTocActivity docToc = openContents();
        int sent = checkins().size();
        // pull() shows the spinner and fires the listener, as a user's pull-down would.
        SwipeRefreshLayout swipe = pull(docToc.swipeRefresh);
        // The screen must stop the spinner once the check-in finishes.
        TestSupport.await(() -> !swipe.isRefreshing());

        // The swipe sent a new check-in, and its answer refilled the chat list.
        assertTrue(checkins().size() > sent);
        assertTrue(AlertCache.chatTitles.contains("chatplan:1001"));
    }

    @Test
    public void swipeWithTheBackendUnreachableStillStopsTheSpinner() throws Exception {
        DocTocActivity docToc = openContents();
        new AlertCache(app).addPollItem("f6b61c3c-6f98-4c76-93b4-a628d312c9f8", "Did you reach the assembly point?"); // from an earlier answer
        String server = System.getProperty("incaseof.backend");
        // Port 9 on the loopback has nothing listening, so the check-in fails.
        System.setProperty("incaseof.backend", "http://127.0.0.1:9"); // nothing listens there
        try {
            SwipeRefreshLayout swipe = pull(docToc.swipeRefresh);
            TestSupport.await(() -> !swipe.isRefreshing());
        } finally {
            System.setProperty("incaseof.backend", server);
        }
        // A failed check-in neither closes the screen nor leaves the spinner running.
        assertFalse(docToc.isFinishing());
        assertTrue(AlertCache.pollTitles.contains("f6b61c3c-6f98-4c76-93b4-a628d312c9f8")); // no answer clears no poll
    }

    /** The Riverside plan's contents, opened after its check-in is answered, with the alerts cleared. */
    private DocTocActivity openContents() throws Exception {
        importPlan("plan-riverside-office.xml");
        AppViewModel.getInstance().pinStatus = new PinStatus(app); // as the list screen sets it up before
        Intent toc = new Intent(app, DocTocActivity.class).putExtra("PubGUID", RIVERSIDE);
        DocTocActivity docToc = Robolectric.buildActivity(DocTocActivity.class, toc).setup().get();
        TestSupport.await(() -> docToc.areThereAlerts); // the check-in it sends on opening is answered
        // Clears the alerts the opening answer cached, so a test sees only what its own swipe
        // brings.
        clearAlerts();
        return docToc;
    }

    /** The pull-down gesture: the layout shows its spinner and tells the screen. */
    private static SwipeRefreshLayout pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is the library's private field holding the OnRefreshListener. Reading it
        // through reflection lets the test call the listener directly, and a rename in the library
        // makes getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner goes on first, so the screen sees the same state as after a real pull and
        // the test can wait for it to go off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    /** Puts one of the stand-in's plans on the device through the app's importer, with text swaps. */
    private void importPlan(String file, String... swaps) throws Exception {
        // Resolved against the working directory of the test run.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/backend/data/plans", file)), StandardCharsets.UTF_8);
        // Swaps are read in pairs of find and replace, and every occurrence is replaced; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < swaps.length; i += 2) xml = xml.replace(swaps[i], swaps[i + 1]);
        // importPublication takes a file path, so the edited XML goes through a temp file that is
        // deleted when the JVM exits.
        File f = File.createTempFile("plan", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        PublicationDownloader importer = new PublicationDownloader(app);
        // statusMessage turns the returned code into text; any result other than saved fails the
        // test here.
        assertEquals("Successfully downloaded and saved", importer.statusMessage(importer.importPublication(new UpdateInfo(), f.getPath())));
        // The importer's own database handle is closed so it is not left open for the next step.
        importer.db.close();
    }

    private static void clearAlerts() {
        // The cache lists are static, so a null context is enough to clear them.
        AlertCache cache = new AlertCache(null);
        cache.clearChatLists();
        cache.clearChecklistLists();
        cache.clearPollLists();
    }

    private String column(String pubGuid, String column) {
        CgDatabase db = new CgDatabase(app);
        db.open();
        Cursor c = db.queryPublicationByGuid(pubGuid);
        // Null when the plan has no row, which is how a removed plan is detected.
        String v = c.getCount() > 0 && c.moveToFirst() ? db.getColumnValue(c, column) : null;
        c.close();
        db.close();
        return v;
    }

    private int bannerCount(String status) {
        CgDatabase db = new CgDatabase(app);
        db.open();
        Cursor c = db.queryBannersByStatus(status);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private static String page(WebView view) {
        // Only the last loadDataWithBaseURL counts; "" when none was made, so a page loaded by URL
        // reads as empty.
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL p = shadowOf(view).getLastLoadDataWithBaseURL();
        return p == null ? "" : p.data;
    }

    /** The showing dialog with this title, or null. */
    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // alertTitle is AppCompat's title view, present only on AppCompat dialogs.
            TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            // A dismissed dialog with the same title is skipped.
            if (d.isShowing() && d instanceof AlertDialog && t != null && title.contentEquals(t.getText())) return (AlertDialog) d;
        }
        return null;
    }

    private static String message(Dialog d) {
        // Throws if the dialog has no message view; callers pass dialogs shown with a message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private List<JSONObject> checkins() {
        // The live list the backend appends to, so a size read earlier can be compared after more
        // check-ins.
        return backend.checkins;
    }
}
