/*
 * Drives the push path end to end under Robolectric. MainActivity starts fetch a device token,
 * from Firebase or from ADM when Build.MANUFACTURER is "Amazon", store it in the CGSettings table
 * and register it with TestSupport.backend(), whose recorded registrations are looked up by their
 * devtoken entry. Push messages go to MyFirebaseMessagingService as raw MESSAGING_EVENT intents,
 * and a tap on the resulting notification is replayed by sending its content intent and starting
 * MainActivity with the intent that tap launched. Each test starts from TestSupport.freshProcess()
 * with no cached Firebase instance. The started-activity queue is drained before each action, so
 * the next started intent always belongs to that action.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.internal.measurement.ColumnCipher;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallato.icc.hplusk.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import com.google.android.gms.common.ConnectionResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.incaseof.support.UpdateInfo;
import appmodel.AppViewModel;

/** Push: registering the device's token with the backend, and a push message from arrival to tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class PushTest {
    /**
     * Publication GUID of the plan that loadOfficePlan loads; pushes name it in their planguid
     * extra, and the plan they open must carry it as PubGUID.
     */
    private static final String OFFICE = "8b0a861a-9623-4c16-b540-9b5c33febb50";
    /**
     * Captured when each test instance is built, before any test overwrites the static field, so
     * that restore can put it back.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        TestSupport.freshProcess();
        // Clears the cached FirebaseMessaging singleton so getInstance builds a new one for this
        // test instead of reusing one that holds a token from an earlier test.
        ReflectionHelpers.setStaticField(FirebaseMessaging.class, "instance", null);
    }

    @After
    public void restore() {
        // Build.MANUFACTURER is a static field, so the "Amazon" value forced by the ADM test would
        // otherwise carry into every later test in the same process.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void theFirebaseTokenIsStoredAndRegisteredAndANewOneReplacesIt() throws Exception {
        // The first start fetches the token and writes it to CGSettings.FCMTOKEN, which is the
        // value storedToken reads back.
        startMain(null);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, storedToken());
        startMain(null);                       // registers the stored token
        // Registration reaches the backend asynchronously, so the test polls until a record with
        // this devtoken appears.
        TestSupport.await(() -> registration(token) != null);
        assertEquals("android", registration(token).get("plt"));
        assertEquals("7", registration(token).get("notifyType"));

        // Firebase hands the app a new token
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "renewed-token")).create().startCommand(0, 1);
        // Handling the new token registers it on its own, without another MainActivity start.
        TestSupport.await(() -> registration("renewed-token") != null);
        startMain(null);                       // the list screen fetches the token again and keeps it
        assertEquals("renewed-token", storedToken());
    }

    @Test
    public void theSystemCanStartTheRegistrationServiceAndItLeavesAWorkingCipher() throws Exception {
        // the system makes a service through its public no-argument constructor
        assertTrue(new android.app.AppComponentFactory().instantiateService(getClass().getClassLoader(),
                RegistrationIntentService.class.getName(), null) instanceof RegistrationIntentService);
        // first in a new process, it sets up the field cipher the app's screens then use
        Robolectric.buildIntentService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
        // A round trip: text encrypted by a separately built ColumnCipher must decrypt through the
        // cipher the service left in CgDatabase.cipher, so the two must agree.
        assertEquals("Riverside", CgDatabase.cipher.decryptText(new ColumnCipher(app, 1).encrypt("Riverside")));
    }

    @Test
    public void withoutPlayServicesTheAppOffersThem() throws Exception {
        // The shadow reports SERVICE_MISSING through a static field for the rest of this test; the
        // finally block restores SUCCESS so that later tests see Play services as present.
        ShadowGoogleApiAvailability.result = ConnectionResult.SERVICE_MISSING;
        try {
            MainActivity main = startMain(null);
            assertTrue(ShadowDialog.getLatestDialog().isShowing()); // Play services' own "get it" dialog
            // The missing service only adds a dialog; MainActivity itself must keep running.
            assertFalse(main.isFinishing());
        } finally {
            ShadowGoogleApiAvailability.result = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void onAnAmazonDeviceTheAdmRegistrationIdIsRegistered() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        startMain(null);                       // asks ADM to register
        // After the first start the ADM registration id exists. The second start then sends it,
        // and the backend records it with plt "kindle" instead of "android".
        String id = new ADM(app).getRegistrationId();
        assertNotNull(id);
        startMain(null);
        TestSupport.await(() -> registration(id) != null);
        assertEquals("kindle", registration(id).get("plt"));
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensThePlanUnlessItHasExpired() throws Exception {
        // The plan must already be in the database so the message dialog can name it and its
        // positive button can open it.
        loadOfficePlan();

        Intent tap = push(OFFICE, "Fire drill at 10:00");
        Dialog dialog = startFrom(tap, "Fire drill at 10:00");
        String text = message(dialog);
        // The dialog text starts with the push body and adds the plan title; passing the text as
        // the assert message shows it if the check fails.
        assertTrue(text, text.startsWith("Fire drill at 10:00") && text.contains("Riverside Office Emergency Plan"));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the plan's activity start is queued before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        // MainActivity may start other activities around the click; those are skipped until the
        // DocTocActivity intent turns up.
        while (open != null && !open.getComponent().getClassName().equals(DocTocActivity.class.getName())) {
            open = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(open);
        assertEquals(OFFICE, open.getStringExtra("PubGUID"));

        // a message without a plan is only shown
        assertEquals("Building closed today", message(startFrom(push(null, "Building closed today"), "Building closed today")));

        // an expired plan is not offered, and tapped in the list it does not open
        CgDatabase db = new CgDatabase(app).open();
        // Writes a past expiration straight into CGPublication so the app's checks treat the plan
        // as expired.
        db.db.execSQL("update CGPublication set PLANEXPIRATION = ? where PUBGUID = ?", new Object[]{"1/15/2020 12:00:00 AM", OFFICE});
        db.close();
        // This push names the expired plan, so no dialog showing its body may appear.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push(OFFICE, "Fire drill at 11:00")).setup().get();
        assertNull(shown("Fire drill at 11:00"));
        // Zeroing lastClickTime before the simulated list tap keeps a click time recorded during
        // setup from affecting how the tap is handled.
        main.lastClickTime = 0;
        android.webkit.WebView list = main.findViewById(com.rallato.icc.hplusk.R.id.webview_compontent);
        // Drains the started activities so the final null check reflects only what the tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // A list tap reaches the app as an icoc: URL carrying the plan GUID, passed through the
        // list WebView's client.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "icoc:" + OFFICE);
        assertEquals("This playbook has expired.", title(ShadowDialog.getLatestDialog()));
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    /** Firebase delivers a message with a notification and data; returns the intent its notification's tap sends. */
    private Intent push(String planGuid, String body) throws Exception {
        // The extras use the keys Firebase puts on a delivered message: gcm.n.* for the
        // notification part and plain keys for the data part.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890").putExtra("gcm.n.title", "Riverside").putExtra("gcm.n.body", body)
                .putExtra("action", "open");
        // Without a planguid the message has no plan to offer.
        if (planGuid != null) event.putExtra("planguid", planGuid);
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification with id 1; any other id would leave this null.
        Notification shown = shadowOf(nm).getNotification(1);
        assertNotNull(shown);
        assertEquals(body, shown.extras.getString(Notification.EXTRA_TEXT));
        // Empties the queue so the intent returned below is the one the content intent started.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        shown.contentIntent.send();            // the tap
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens what the notification's tap opens; returns the dialog showing the message. */
    private static Dialog startFrom(Intent tap, String body) {
        // The tap must target MainActivity, which then shows the message.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        return shown(body);
    }

    /** The showing dialog whose message starts with the text (the check-in's poll prompt may stand over it). */
    private static Dialog shown(String text) {
        // Scans every dialog shown so far, not just the latest, because another dialog may be on
        // top. It returns the first one still showing whose message matches, or null.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && m.getText().toString().startsWith(text)) return d;
        }
        return null;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The plan as the add-playbook page hands it to the plan list, downloaded from the stand-in. */
    private void loadOfficePlan() throws Exception {
        UpdateInfo request = new UpdateInfo();
        request.pubGuid = OFFICE;
        request.authType = "none";
        request.pubTitle = "Riverside Office Emergency Plan";
        // Counts the downloads already recorded so that the wait below only accepts one that
        // happens after this start.
        int before = TestSupport.backend().downloads.size();
        // Starts MainActivity with the extras the add-playbook result carries, request object
        // included, so that it downloads the plan.
        MainActivity main = startMain(new Intent(app, MainActivity.class)
                .putExtra("PublicationRequest", request).putExtra("requestCode", 301).putExtra("resultCode", Activity.RESULT_OK));
        // Waits for both a backend download of this GUID and for MainActivity to clear
        // downloadPending, so the plan is saved before the test goes on.
        TestSupport.await(() -> PinLockTest.downloadedSince(before, OFFICE) && !main.downloadPending);
    }

    /** What the stand-in backend received as the registration of a device token, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> registration(String token) {
        // Registrations are matched on their devtoken entry. The first match is returned, and a
        // token with no match gives null.
        for (Object r : TestSupport.backend().pushRegistrations.values()) {
            if (token.equals(((Map<String, String>) r).get("devtoken"))) return (Map<String, String>) r;
        }
        return null;
    }

    private String storedToken() {
        CgDatabase db = new CgDatabase(app).open();
        android.database.Cursor c = db.db.query("CGSettings", new String[]{"FCMTOKEN"}, null, null, null, null, null);
        // Only the first CGSettings row is read; an empty table gives null.
        String token = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return token;
    }

    private static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the main-looper work the start posted, so dialogs and queued starts exist by the
        // time the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
