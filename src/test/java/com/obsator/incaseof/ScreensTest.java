package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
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
import java.util.ArrayList;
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
    static final String RIVERSIDE = "8b0a861a-9623-4c16-b540-9b5c33febb50";
    Application app;

    /** A WebView whose page answers the app's field reads and which keeps what it was told to post. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final Map<String, String> fields = new HashMap<>();
        String postedUrl;
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            posted = new String(data);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                if (script.contains(f.getKey())) callback.onReceiveValue("\"" + f.getValue() + "\"");
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        app = TestSupport.grantPermissions();
        AlertCache cache = new AlertCache(app);
        cache.clearChatLists();
        cache.clearChecklistLists();
        cache.clearPollLists();
        MoreActivity.alertsActive = false;
        PageWebView.fields.clear();
        AppViewModel.getInstance().pinStatus = null;
        PinStatus pin = new PinStatus(app);
        pin.locked = false;
        AppViewModel.getInstance().pinStatus = pin;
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
        assertEquals("Successfully downloaded and saved",
                d.statusMessage(d.importPublication(new UpdateInfo(), new File("stubs/backend/data/plans/" + file).getAbsolutePath())));
        d.db.close();
    }

    private void signIn() {
        CgDatabase db = new CgDatabase(app);
        db.open();
        db.setEncryptedAccountEmail("alex.morgan@riverside.example");
        db.saveEncryptedAccountPassword("Harbor7days");
        db.close();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** What the click started (the first activity of that class among those started since). */
    private static Intent clicked(Activity a, View v, Class<?> target) {
        while (shadowOf(a).getNextStartedActivity() != null) { }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return next(a, target);
    }

    private static Intent next(Activity a, Class<?> target) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) return i;
        }
        throw new AssertionError("did not start " + target.getSimpleName());
    }

    private static PageWebView page(WebView w) {
        return Shadow.extract(w);
    }

    private static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static int tint(TextView button) {
        return button.getCurrentTextColor();
    }

    @Test
    public void tabBarOpensEachTabAndTurnsAlertsRedWhenUnread() throws Exception {
        importPlan("plan-riverside-office.xml");
        MoreActivity more = start(MoreActivity.class, new Intent(app, MoreActivity.class));
        assertEquals(MainActivity.class.getName(), clicked(more, more.playbooksButton, MainActivity.class).getComponent().getClassName());
        clicked(more, more.accessButton, ShortcutsActivity.class);
        clicked(more, more.alertsButton, AlertsActivity.class);
        clicked(more, more.moreButton, MoreActivity.class);
        // not signed in: Issues only tells so
        more.issuesButton.performClick();
        assertEquals(app.getString(R.string.noIssuesAvailable), dialogMessage());

        signIn();
        Intent issues = clicked(more, more.issuesButton, IssueManagementActivity.class);
        IssueManagementActivity im = start(IssueManagementActivity.class, issues);
        PageWebView web = page(im.webView);
        assertTrue(web.postedUrl, web.postedUrl.endsWith("/CookieAuth/SignIn"));
        assertTrue(web.posted, web.posted.contains("em=alex.morgan%40riverside.example&pw=Harbor7days&adg=") && web.posted.endsWith("&IsMobileApp=T"));

        // the check-in brings the stand-in's unread chat for the plan: the Alerts tab turns red
        int red = app.getColor(R.color.notifyRed);
        MoreActivity again = start(MoreActivity.class, new Intent(app, MoreActivity.class));
        TestSupport.await(() -> MoreActivity.alertsActive);
        assertEquals(red, tint(again.alertsButton));
        ShortcutsActivity access = start(ShortcutsActivity.class, new Intent(app, ShortcutsActivity.class));
        assertEquals(red, tint(access.alertsButton));
    }
}
