/*
 * Exercises the app's navigation and web screens under Robolectric against TestSupport.backend().
 * Each test starts activities, clicks buttons, list rows or WebView links, and checks which
 * activity the click started and with what extras. The PageWebView shadow replaces WebView's
 * postUrl and evaluateJavascript: it records posted bodies and answers scripts from a static
 * fields map, so screens that read form fields from a page can be driven without a browser. setUp
 * gives each test a fresh process, an unlocked PIN, idle torch and tone state and an upgraded
 * schema. Plans come in through importPlan and sign-in through TestSupport.signIn. Started
 * activities are consumed from Robolectric's queue, so the helpers drain it before acting.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import com.rallato.icc.hplusk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.incaseof.support.AlertCache;
import app.incaseof.support.PublicationDownloader;
import app.incaseof.support.TorchAndTone;
import app.incaseof.support.UpdateInfo;
import appmodel.AppViewModel;
import pinstate.PinStatus;

/** The tab bar, the Alerts, Access, More, account, settings and web screens, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ScreensTest.PageWebView.class}, instrumentedPackages = "com.google.android.gms.common")
public class ScreensTest {
    // GUID of the plan in plan-riverside-office.xml; screens that act on that plan receive it as
    // PubGUID or inside their post data.
    static final String RIVERSIDE = "8b0a861a-9623-4c16-b540-9b5c33febb50";
    Application app;

    /** A WebView whose page answers the app's field reads and which keeps what it was told to post. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so values put by one test stay visible to later WebViews until setUp clears
         * them. Keys are matched as substrings of the evaluated script.
         */
        static final Map<String, String> fields = new HashMap<>();
        /**
         * The last URL and body given to postUrl; each call replaces the previous pair.
         */
        String postedUrl;
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            // The bytes are decoded with the platform default charset, which is enough for the
            // URL-encoded ASCII bodies the tests compare.
            posted = new String(data);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The base shadow still records the script. Then every field whose key appears in the
            // script answers through the callback, so a script naming two keys gets two callbacks
            // and one naming none gets none.
            super.evaluateJavascript(script, callback);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                if (script.contains(f.getKey())) callback.onReceiveValue(org.json.JSONObject.quote(f.getValue())); // a JSON string, as a WebView answers
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshProcess();
        // Clears fields left by an earlier test, since the map is static.
        PageWebView.fields.clear();
        PinStatus pin = new PinStatus(app);
        // An unlocked PinStatus goes into the AppViewModel singleton before any screen starts, so
        // screens open unlocked.
        pin.locked = false;
        AppViewModel.getInstance().pinStatus = pin;
        // TorchAndTone keeps its camera, torch and tone state in static fields, which would
        // otherwise carry over from one test to the next.
        TorchAndTone.camera = null;
        TorchAndTone.torchOn = false;
        TorchAndTone.tonePlaying = false;
        TorchAndTone.toneThread = null;
        TorchAndTone.audioTrack = null;
        // the schema as MainActivity brings it up at start
        CgDatabase db = new CgDatabase(app);
        db.open();
        db.upgradeSchema();
        db.close();
    }

    private void importPlan(String file) {
        PublicationDownloader d = new PublicationDownloader(app);
        // The plan XML is read from the stubs folder, resolved against the working directory, and
        // the status text must report success.
        assertEquals("Successfully downloaded and saved",
                d.statusMessage(d.importPublication(new UpdateInfo(), new File("stubs/backend/data/plans/" + file).getAbsolutePath())));
        d.db.close();
    }

    private void signIn() {
        TestSupport.signIn("alex.morgan@riverside.example", "Harbor7days");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume; idling then runs whatever
        // those steps posted.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** What the click started (the first activity of that class among those started since). */
    private static Intent clicked(Activity a, View v, Class<?> target) {
        // Drains earlier starts so next only sees the ones caused by this click.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return next(a, target);
    }

    private static Intent next(Activity a, Class<?> target) {
        // Consumes started intents in order and discards the ones that don't match, so later
        // lookups never see them. An exhausted queue fails with the target's class name.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) return i;
        }
        throw new AssertionError("did not start " + target.getSimpleName());
    }

    private static PageWebView page(WebView w) {
        return Shadow.extract(w);
    }

    private static String dialogMessage() {
        // Idles first so a dialog posted by the click is already shown; the latest dialog must be
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tabBarOpensEachTabAndTurnsAlertsRedWhenUnread() throws Exception {
        importPlan("plan-riverside-office.xml");
        MoreActivity more = start(MoreActivity.class, new Intent(app, MoreActivity.class));
        // Each tab button must start its own activity. The Playbooks target is checked explicitly,
        // and for the others the check is that clicked does not fail.
        assertEquals(MainActivity.class.getName(), clicked(more, more.playbooksButton, MainActivity.class).getComponent().getClassName());
        clicked(more, more.accessButton, ShortcutsActivity.class);
        clicked(more, more.alertsButton, AlertsActivity.class);
        clicked(more, more.moreButton, MoreActivity.class);
        // not signed in: Issues only tells so
        more.issuesButton.performClick();
        assertEquals(app.getString(R.string.noIssuesAvailable), dialogMessage());

        signIn();
        // Once signed in, Issues opens IssueManagementActivity, whose WebView posts the
        // credentials to the cookie sign-in URL.
        Intent issues = clicked(more, more.issuesButton, IssueManagementActivity.class);
        IssueManagementActivity im = start(IssueManagementActivity.class, issues);
        PageWebView web = page(im.webView);
        assertTrue(web.postedUrl, web.postedUrl.endsWith("/CookieAuth/SignIn"));
        // The body carries the URL-encoded account email (@ becomes %40), the password and an adg
        // field, and it ends with IsMobileApp=T.
        assertTrue(web.posted, web.posted.contains("em=alex.morgan%40riverside.example&pw=Harbor7days&adg=") && web.posted.endsWith("&IsMobileApp=T"));

        // the check-in brings the stand-in's unread chat for the plan: the Alerts tab turns red
        int red = app.getColor(R.color.notifyRed);
        MoreActivity again = start(MoreActivity.class, new Intent(app, MoreActivity.class));
        // MoreActivity.alertsActive is a static flag set once the check-in result arrives, so the
        // test waits on it before reading colours.
        TestSupport.await(() -> MoreActivity.alertsActive);
        assertEquals(red, again.alertsButton.getCurrentTextColor());
        ShortcutsActivity access = start(ShortcutsActivity.class, new Intent(app, ShortcutsActivity.class));
        // The Access tab reads the same state, so its Alerts button is red too.
        assertEquals(red, access.alertsButton.getCurrentTextColor());
    }

    @Test
    public void alertsRowsOpenWhatTheyName() throws Exception {
        importPlan("plan-riverside-office.xml");
        importPlan("plan-first-aid-library.xml");
        signIn();
        AlertsActivity alerts = start(AlertsActivity.class, new Intent(app, AlertsActivity.class));
        // pollGuids is filled when the alerts data arrives; the rows are only checked after that.
        TestSupport.await(() -> alerts.pollGuids != null);
        ListView rows = alerts.menuList;
        // With two imported plans and a signed-in account there are seven rows; the checks below
        // walk them by position.
        assertEquals(7, rows.getAdapter().getCount());
        Intent push = row(alerts, rows, 0, WebViewActivity.class);
        // Row 0 posts the plan GUID with Poll=N followed by the credentials; row 1 differs only by
        // ending in Poll=Y.
        assertTrue(push.getStringExtra("postData"), push.getStringExtra("postData").startsWith("PubGUID=") && push.getStringExtra("postData").contains(RIVERSIDE)
                && push.getStringExtra("postData").contains("&Poll=N&em=alex.morgan%40riverside.example&pw=Harbor7days"));
        assertTrue(row(alerts, rows, 1, WebViewActivity.class).getStringExtra("postData").endsWith("&Poll=Y"));
        row(alerts, rows, 2, ActivePollsActivity.class);
        Intent sent = row(alerts, rows, 3, WebViewActivity.class);
        // Row 3 opens the incident report log. Rows 5 and 6 both open ActiveLists, and the last
        // one passes pageTitle "task".
        assertTrue(sent.getStringExtra("urlLoad").endsWith("/IncidentReportLog/"));
        assertTrue(sent.getStringExtra("postData").contains("&em=alex.morgan%40riverside.example&pw=Harbor7days&adg="));
        row(alerts, rows, 4, PlanLibraryUpdatesActivity.class);
        Intent chats = row(alerts, rows, 5, ActiveLists.class);
        assertEquals("task", row(alerts, rows, 6, ActiveLists.class).getStringExtra("pageTitle"));

        // the chat list and the poll list open their pages
        ActiveLists lists = start(ActiveLists.class, chats);
        Intent chat = row(lists, lists.listView, 0, WebViewActivity.class);
        // The first chat row posts the plan GUID, an empty RefPubGUID and the chat's EventID, then
        // the credentials.
        assertTrue(chat.getStringExtra("postData").startsWith("PubGUID=" + RIVERSIDE + "&RefPubGUID=&EventID=1001&em="));
        ActivePollsActivity polls = start(ActivePollsActivity.class, new Intent(app, ActivePollsActivity.class));
        assertTrue(row(polls, polls.listView, 0, WebViewActivity.class).getStringExtra("urlLoad").contains("/PollForm/?PUR_GUID=f6b61c3c"));

        PlanLibraryUpdatesActivity updates = start(PlanLibraryUpdatesActivity.class, new Intent(app, PlanLibraryUpdatesActivity.class));
        // The two imported publications give two update rows, one of type Plan and one of type
        // Library.
        assertEquals(2, updates.updateList.getAdapter().getCount());
        assertTrue(updates.titles.contains("First Aid Library") && updates.pubTypes.contains("Library") && updates.pubTypes.contains("Plan"));
    }

    private static Intent row(Activity a, ListView list, int position, Class<?> target) {
        while (shadowOf(a).getNextStartedActivity() != null) { }
        // The row id is passed as the position too, and no row view is supplied.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return next(a, target);
    }

    @Test
    public void accessRowsFollowTheData() throws Exception {
        ShortcutsActivity empty = start(ShortcutsActivity.class, new Intent(app, ShortcutsActivity.class));
        // With no plan imported, the Access list holds only Add Playbook.
        assertEquals(List.of(app.getString(R.string.addPlaybook)), empty.labels);
        row(empty, empty.menuList, 0, AddPubActivity.class);

        importPlan("plan-riverside-office.xml");
        ShortcutsActivity access = start(ShortcutsActivity.class, new Intent(app, ShortcutsActivity.class));
        // After the import the rows come in this order, with Add Playbook still last.
        assertEquals(List.of(app.getString(R.string.attach), app.getString(R.string.panicAlert), app.getString(R.string.reportsForms),
                app.getString(R.string.addPlaybook)), access.labels);
        row(access, access.menuList, 0, AttachmentActivity.class);
        // The panic alert row passes the EventID that the imported plan gives it.
        assertEquals("1009", row(access, access.menuList, 1, EventDetailActivity.class).getStringExtra("EventID"));
        row(access, access.menuList, 2, ReportListActivity.class);
        row(access, access.menuList, 3, AddPubActivity.class);
    }

    @Test
    public void moreAndAccountMenusOpenTheirScreens() throws Exception {
        MoreActivity more = start(MoreActivity.class, new Intent(app, MoreActivity.class));
        clicked(more, more.findViewById(R.id.txtFaq), FAQActivity.class);
        assertTrue(clicked(more, more.findViewById(R.id.txtTerms), WebViewActivity.class).getStringExtra("urlLoad").endsWith("/terms"));
        assertTrue(clicked(more, more.findViewById(R.id.txtPrivacy), WebViewActivity.class).getStringExtra("urlLoad").endsWith("/privacy"));
        more.findViewById(R.id.txtMoreInfo).performClick();
        Intent mail = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The feedback link wraps its send intent in a chooser; the address is read from the
        // wrapped intent's EXTRA_EMAIL.
        assertEquals(app.getString(R.string.feedbackEmail), ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The debug button is hidden, yet performClick still runs its listener, which is how the
        // debug screen is reached here.
        assertEquals(View.GONE, more.debugButton.getVisibility());
        DatabaseDebugActivity debug = start(DatabaseDebugActivity.class, clicked(more, more.debugButton, DatabaseDebugActivity.class));
        String dump = shadowOf(debug.webView).getLastLoadDataWithBaseURL().data;
        // The dump is HTML loaded into the WebView and includes the CGPUBLICATION table.
        assertTrue(dump.contains("<p>CGPUBLICATION"));

        // signed out: log in, create account, set PIN
        MoreAccountActivity account = start(MoreAccountActivity.class, clicked(more, more.findViewById(R.id.txtAccountLink), MoreAccountActivity.class));
        assertEquals(View.VISIBLE, account.logInButton.getVisibility());
        assertEquals(View.GONE, account.logOffButton.getVisibility());
        assertEquals(app.getString(R.string.setPin), account.setPinButton.getText().toString());
        // Without a PIN the button sets one and passes type 0 to the passcode screen; with a PIN
        // it changes it and passes type 2.
        assertEquals(0, clicked(account, account.setPinButton, PasscodeManagePasswordActivity.class).getIntExtra("type", -1));
        clicked(account, account.logInButton, AccountActivity.class);
        clicked(account, account.createAccountButton, CreateAccountActivity.class);

        // signed in with a PIN: change PIN, manage accounts, log off
        signIn();
        ((PinStatus) AppViewModel.getInstance().pinStatus).setPasscode("2468");
        ((PinStatus) AppViewModel.getInstance().pinStatus).locked = false;
        account = start(MoreAccountActivity.class, new Intent(app, MoreAccountActivity.class));
        assertEquals(View.GONE, account.logInButton.getVisibility());
        assertEquals(app.getString(R.string.changePin), account.setPinButton.getText().toString());
        assertEquals(2, clicked(account, account.setPinButton, PasscodeManagePasswordActivity.class).getIntExtra("type", -1));
        Intent manage = clicked(account, account.findViewById(R.id.txtManageAccounts), WebViewActivity.class);
        assertEquals("Manage Accounts", manage.getStringExtra("goingTo"));
        // Manage Accounts posts an AppReqJSON body to its page.
        assertTrue(manage.getStringExtra("postData").startsWith("AppReqJSON="));
        account.logOffButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the confirmed log-off runs before its results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Log-off returns to MainActivity with the logoff extra and leaves the stored account
        // email as an empty string.
        assertEquals("logoff", next(account, MainActivity.class).getStringExtra("logoff"));
        CgDatabase db = new CgDatabase(app);
        db.open();
        assertEquals("", db.getAccountEmail());
        db.close();
    }

    @Test
    public void settingsOpensFromTheListAndThePlanAndItsLinksOpenTheirScreens() throws Exception {
        importPlan("plan-riverside-office.xml");
        signIn();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        View info = main.findViewById(R.id.info_button);
        // With a plan imported and an account signed in, the list's info button is visible.
        assertEquals(View.VISIBLE, info.getVisibility());
        clicked(main, info, SettingsActivity.class);

        DocTocActivity toc = start(DocTocActivity.class, new Intent(app, DocTocActivity.class).putExtra("PubGUID", RIVERSIDE));
        SettingsActivity settings = start(SettingsActivity.class, clicked(toc, toc.findViewById(R.id.info_button), SettingsActivity.class));
        WebView web = settings.findViewById(R.id.webViewSettings);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The settings page is generated HTML that offers Set PIN, plan ownership and logout
        // links.
        assertTrue(html.contains(">Set PIN<") && html.contains("icoc://planOwn") && html.contains("icoc://logout"));
        // Each pair holds a link URL and the activity its tap must start; several schemes share
        // the privacy and terms pages.
        Object[][] links = {
                {"icoc://about", InfoActivity.class}, {"icoc://account", AccountActivity.class},
                {"icoc://passcode", PasscodeManagePasswordActivity.class}, {"icoc://faq", FAQActivity.class},
                {"icoc://planOwn", PlanOwnershipActivity.class},
                {"icoc://incident", WebViewActivity.class}, {"icoc://msg", WebViewActivity.class},
                {"icoc://privacy", WebViewActivity.class}, {"icoc://terms", WebViewActivity.class},
                {"sdude://privacy", WebViewActivity.class}, {"fdude://privacy", WebViewActivity.class},
                {"belfor://privacy", WebViewActivity.class}, {"sdude://terms", WebViewActivity.class},
                {"fdude://terms", WebViewActivity.class}};
        for (Object[] link : links) {
            // A true result means the client handled the link itself instead of letting the
            // WebView navigate.
            assertTrue((String) link[0], shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (String) link[0]));
            Intent opened = next(settings, (Class<?>) link[1]);
            // The message link posts only the plan GUID.
            if (link[0].equals("icoc://msg")) assertEquals("PubGUID=" + RIVERSIDE, opened.getStringExtra("postData"));
            // Plan ownership is also started, to check that its page names the plan's owner.
            if (link[0].equals("icoc://planOwn")) assertTrue(shadowOf(start(PlanOwnershipActivity.class, opened).webView)
                    .getLastLoadDataWithBaseURL().data.contains("Riverside Facilities safety team"));
        }
        // The feedback and more-info links under every scheme open a mail chooser.
        for (String mail : new String[] {"icoc://feedback", "icoc://moreInfo", "cmaa://feedback", "cmaa://moreInfo", "sdude://feedback",
                "sdude://moreInfo", "fdude://feedback", "fdude://moreInfo", "belfor://feedback", "belfor://moreInfo"}) {
            assertTrue(mail, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mail));
            assertEquals(mail, Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        }
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "icoc://logout"));
        // After logout the page is rebuilt without the logout link.
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("icoc://logout"));
    }

    @Test
    public void torchAndSirenSwitchOnAndOffOnSettingsAndPlanOwnership() throws Exception {
        importPlan("plan-riverside-office.xml");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 so openBackCamera has one to open.
        ShadowCamera.addCameraInfo(0, back);
        TorchAndTone.openBackCamera();
        // Gives the camera's parameters off and torch as supported flash modes, which the toggles
        // below switch between.
        shadowOf(TorchAndTone.camera.getParameters()).setSupportedFlashModes("off", "torch");

        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("PubGUID", RIVERSIDE));
        // The same toggling is checked on both screens, each with its own on and off images.
        switchBoth(settings.flashlightButton, settings.megaphoneButton, R.drawable.button_flashlight_on, R.drawable.button_flashlight_off,
                R.drawable.button_megaphone_on, R.drawable.button_megaphone_off);

        PlanOwnershipActivity owner = start(PlanOwnershipActivity.class, new Intent(app, PlanOwnershipActivity.class).putExtra("PubGUID", RIVERSIDE));
        String html = shadowOf(owner.webView).getLastLoadDataWithBaseURL().data;
        // The ownership page includes the owner, the plan title and an embedded base64 image.
        assertTrue(html.contains("Riverside Facilities safety team") && html.contains("Riverside Office Emergency Plan") && html.contains("base64,"));
        switchBoth(owner.flashlightButton, owner.megaphoneButton, R.drawable.iconbtn_light_on, R.drawable.iconbtn_light,
                R.drawable.iconbtn_megaphone_on, R.drawable.iconbtn_megaphone);
    }

    @Test
    public void sirenSwitchedOnTwiceKeepsPlaying() throws Exception {
        TorchAndTone.setTonePlaying(true);
        // Waits until the first switch-on has an AudioTrack and its starting thread has ended, so
        // the second call meets a tone that is already playing.
        TestSupport.await(() -> TorchAndTone.audioTrack != null && !TorchAndTone.toneThread.isAlive());
        TorchAndTone.setTonePlaying(true);
        // Switching on again while playing must leave the track playing.
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, TorchAndTone.audioTrack.getPlayState());
        // Switches the tone off so it does not outlive the test.
        TorchAndTone.setTonePlaying(false);
    }

    private static void switchBoth(ImageButton torch, ImageButton siren, int torchOn, int torchOff, int sirenOn, int sirenOff) throws Exception {
        assertEquals(View.VISIBLE, torch.getVisibility());
        assertNull(torch.getDrawable()); // nothing drawn over the image that shows the state
        assertNull(siren.getDrawable());
        torch.performClick();
        // The camera's flash mode follows the torch button, and the button background is built
        // from the matching drawable resource.
        assertEquals("torch", TorchAndTone.camera.getParameters().getFlashMode());
        assertEquals(torchOn, shadowOf(torch.getBackground()).getCreatedFromResId());
        torch.performClick();
        assertEquals("off", TorchAndTone.camera.getParameters().getFlashMode());
        assertEquals(torchOff, shadowOf(torch.getBackground()).getCreatedFromResId());
        siren.performClick();
        // The tone starts on another thread, so the track only appears after a wait.
        TestSupport.await(() -> TorchAndTone.audioTrack != null);
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, TorchAndTone.audioTrack.getPlayState());
        assertEquals(sirenOn, shadowOf(siren.getBackground()).getCreatedFromResId());
        siren.performClick();
        // Switching off clears the track and the flag at once, with no wait needed.
        assertNull(TorchAndTone.audioTrack);
        assertFalse(TorchAndTone.tonePlaying);
        assertEquals(sirenOff, shadowOf(siren.getBackground()).getCreatedFromResId());
    }

    @Test
    public void loginAndAccountPortalKeepTheCredentials() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        clicked(login, login.loginButton, AccountActivity.class);
        clicked(login, login.createAccountButton, CreateAccountActivity.class);
        assertTrue(clicked(login, login.privacyButton, WebViewActivity.class).getStringExtra("urlLoad").endsWith("/privacy"));
        assertTrue(clicked(login, login.termsButton, WebViewActivity.class).getStringExtra("urlLoad").endsWith("/terms"));
        // Continue clears showLoginOnStart, so the flag is set beforehand to make the clearing
        // visible.
        MainActivity.showLoginOnStart = true;
        clicked(login, login.continueButton, MainActivity.class);
        assertFalse(MainActivity.showLoginOnStart);
        MainActivity.showLoginOnStart = true;

        // a new account: the fields typed are kept, and success goes back to the plan list
        CreateAccountActivity create = start(CreateAccountActivity.class, new Intent(app, CreateAccountActivity.class));
        // The create-account screen loads the portal's new-account URL with its custom parameter.
        assertEquals("https://portal.example/appaccount/newacct.aspx?custom=hplusk", shadowOf(create.webView).getLastLoadedUrl());
        // These answer the screen's field reads as if the user had typed them.
        PageWebView.fields.put("txtEmail", "sam.lee@riverside.example");
        PageWebView.fields.put("txtPassword", "Quay4north");
        // Moving on to the second page returns false, so the WebView still navigates, while the
        // typed email and password are read and stored.
        assertFalse(shadowOf(create.webView).getWebViewClient().shouldOverrideUrlLoading(create.webView, "https://portal.example/appaccount/newacct2.aspx"));
        CgDatabase db = new CgDatabase(app);
        db.open();
        assertEquals("sam.lee@riverside.example", db.getAccountEmail());
        assertEquals("Quay4north", db.getDecryptedAccountPassword());
        db.close();
        // Reaching Success.aspx starts MainActivity with restart set.
        shadowOf(create.webView).getWebViewClient().onPageFinished(create.webView, "https://portal.example/appaccount/Success.aspx");
        assertTrue(next(create, MainActivity.class).getBooleanExtra("restart", false));

        // signing in: the portal's login page gets the saved credentials
        AccountActivity account = start(AccountActivity.class, new Intent(app, AccountActivity.class));
        String loginPage = shadowOf(account.webView).getLastLoadedUrl();
        assertEquals("https://portal.example/appaccount/login.aspx", loginPage);
        // When the login page finishes loading, a javascript: URL writes the saved password into
        // the form.
        shadowOf(account.webView).getWebViewClient().onPageFinished(account.webView, loginPage);
        String filled = shadowOf(account.webView).getLastLoadedUrl();
        // The password appears in single quotes inside that script.
        assertTrue(filled, filled.startsWith("javascript:") && filled.contains("txtPassword") && filled.contains("'Quay4north'"));
    }

    @Test
    public void theAccountPortalKeepsAPasswordWithAQuoteAndABackslashAsTyped() throws Exception {
        CreateAccountActivity create = start(CreateAccountActivity.class, new Intent(app, CreateAccountActivity.class));
        // PageWebView JSON-quotes its answer, so the quote and the backslash arrive escaped and
        // must be unescaped to match what was typed.
        PageWebView.fields.put("txtPassword", "Quay\"4\\north");
        shadowOf(create.webView).getWebViewClient().shouldOverrideUrlLoading(create.webView, "https://portal.example/appaccount/newacct2.aspx");
        CgDatabase db = new CgDatabase(app);
        db.open();
        assertEquals("Quay\"4\\north", db.getDecryptedAccountPassword());
        db.close();
    }

    @Test
    public void webViewGetsPostsClosesChoosesFilesAndGoesBack() throws Exception {
        importPlan("plan-riverside-office.xml");
        // With postData "none" the URL is loaded as a plain GET, and titleLoad sets the on-screen
        // title.
        WebViewActivity get = start(WebViewActivity.class, web("https://appvendor.example/terms", "none"));
        assertEquals("https://appvendor.example/terms", shadowOf(get.webView).getLastLoadedUrl());
        assertEquals("Terms", ((TextView) get.findViewById(R.id.webViewTitle)).getText().toString());

        WebViewActivity byView = start(WebViewActivity.class, web("https://appvendor.example/AppAccount/appSettings/UserSettings.aspx", "AppReqJSON=x")
                .putExtra("goingTo", "User Preferences").putExtra("cameFrom", "User Preferences"));
        // Any other post data goes to postUrl, where PageWebView captures it.
        assertEquals("AppReqJSON=x", page(byView.webView).posted);
        byView.onBackPressed();
        // With cameFrom set to User Preferences, back returns to MoreAccountActivity.
        next(byView, MoreAccountActivity.class);

        // the app posts and shows the answer: the stand-in's push messages for the plan
        WebViewActivity byApp = start(WebViewActivity.class, web("https://backend.example/AppBackend/PushMessageLog/", "PubGUID=" + RIVERSIDE + "&Poll=N"));
        // The answer arrives asynchronously and is shown with loadDataWithBaseURL, so the test
        // waits for it.
        TestSupport.await(() -> shadowOf(byApp.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(byApp.webView).getLastLoadDataWithBaseURL().data.contains("Fire alarm test at 10:00 today."));
        // The check includes the closing tag and newline, which pins how each message is rendered.
        assertTrue(shadowOf(byApp.webView).getLastLoadDataWithBaseURL().data.contains("No need to leave the building.</li>\n"));

        // Keeps whatever the chooser hands back in chosenFiles.
        ValueCallback<Uri[]> chosen = files -> chosenFiles = files;
        assertTrue(shadowOf(byApp.webView).getWebChromeClient().onShowFileChooser(byApp.webView, chosen, null));
        // The file chooser starts a chooser intent for a result; a result carrying one data Uri
        // becomes a one-element array.
        Intent chooser = shadowOf(byApp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(byApp).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosenFiles[0]);
        // A second choice returns ClipData with two items, which become two Uris in their original
        // order.
        assertTrue(shadowOf(byApp.webView).getWebChromeClient().onShowFileChooser(byApp.webView, chosen, null));
        Intent picked = new Intent();
        picked.setClipData(new android.content.ClipData("photos", new String[]{"image/*"}, new android.content.ClipData.Item(photo)));
        picked.getClipData().addItem(new android.content.ClipData.Item(Uri.parse("content://media/external/images/media/8")));
        shadowOf(byApp).receiveResult(shadowOf(byApp).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals(2, chosenFiles.length);
        assertEquals("content://media/external/images/media/8", chosenFiles[1].toString());

        // Reaching Success.aspx finishes the activity.
        shadowOf(byApp.webView).getWebViewClient().onPageFinished(byApp.webView, "https://appvendor.example/AppAccount/Success.aspx");
        assertTrue(byApp.isFinishing());
        // cameFrom is set directly so that back goes to MainActivity.
        byApp.cameFrom = "MainActivity";
        byApp.onBackPressed();
        next(byApp, MainActivity.class);
    }

    @Test
    public void webViewWithoutPostDataOpens() throws Exception {
        WebViewActivity bare = start(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("urlLoad", "https://appvendor.example/terms"));
        // Without postData, nothing is loaded.
        assertNull(shadowOf(bare.webView).getLastLoadedUrl());
        // With no extras at all, the screen must still start without throwing.
        start(WebViewActivity.class, new Intent(app, WebViewActivity.class));
    }

    // Written by the file-chooser callback in the web view test.
    Uri[] chosenFiles;

    private Intent web(String url, String postData) {
        // The title extra is always Terms, which the GET case checks on screen.
        return new Intent(app, WebViewActivity.class).putExtra("urlLoad", url).putExtra("titleLoad", "Terms").putExtra("postData", postData);
    }

    @Test
    public void faqInfoAndDiagramPages() throws Exception {
        importPlan("plan-riverside-office.xml");
        FAQActivity faq = start(FAQActivity.class, new Intent(app, FAQActivity.class));
        // The FAQ is a page bundled in the app's assets.
        assertEquals("file:///android_asset/faqPage.htm", shadowOf(faq.webView).getLastLoadedUrl());

        ComponentName mailApp = new ComponentName("mail.example", "mail.example.Compose"); // a mail app that takes plain text
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter send = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, send);
        // With checkActivities on, Robolectric fails startActivity for intents that no activity
        // resolves, so the mail app registered above is what lets the mailto send go through.
        shadowOf(app).checkActivities(true);
        InfoActivity info = start(InfoActivity.class, new Intent(app, InfoActivity.class).putExtra("PubGUID", RIVERSIDE));
        assertTrue(shadowOf(info.webView).getLastLoadDataWithBaseURL().data.contains("Riverside Facilities safety team"));
        // A mailto link becomes ACTION_SEND with the address in EXTRA_EMAIL, while a web link
        // loads in the same WebView.
        assertTrue(shadowOf(info.webView).getWebViewClient().shouldOverrideUrlLoading(info.webView, "mailto:info@vendor.example"));
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(shadowOf(info.webView).getWebViewClient().shouldOverrideUrlLoading(info.webView, "https://vendor.example"));
        assertEquals("https://vendor.example", shadowOf(info.webView).getLastLoadedUrl());
        clicked(info, info.findViewById(R.id.btnBack), MainActivity.class);

        DiagaramActivity diagram = start(DiagaramActivity.class, new Intent(app, DiagaramActivity.class).putExtra("EventID", "1003")
                .putExtra("diagramGoto", "backtoDocToc").putExtra("PubGUID", RIVERSIDE));
        String img = shadowOf(diagram.webView).getLastLoadDataWithBaseURL().data;
        // The event's diagram is embedded in an img tag as a PNG data URI.
        assertTrue(img, img.contains("<img src=\"data:image/png;base64,iVBOR"));
        // A pinch: two fingers 100 pixels apart (x 100 and 200) spread to 200 pixels apart (x 100
        // and 300), and the page is zoomed to 2.0 through a javascript: URL.
        diagram.webView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index shifted into the action marks finger 1 as the one going down.
        diagram.webView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        diagram.webView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        assertEquals("javascript:document.body.style.zoom = 2.0; ", shadowOf(diagram.webView).getLastLoadedUrl());
        diagram.onBackPressed();
        // diagramGoto backtoDocToc makes back return to the plan's contents, carrying its PubGUID.
        assertEquals(RIVERSIDE, next(diagram, DocTocActivity.class).getStringExtra("PubGUID"));
    }

    private static MotionEvent touch(int action, float... xy) {
        // Arguments are x,y pairs, one pair per pointer; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so a pinch uses 0 and 1.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0 and both precisions are 1; meta state, buttons, device, edge
        // flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
