/*
 * Tests the PIN lock under Robolectric, with each test starting from a fresh process: setting,
 * changing and removing a PIN on the account screen, the PIN screen before a PIN plan opens, the
 * lock screen after the app returns, and the PIN state sent to the backend. All PIN state sits in
 * AppViewModel.getInstance().pinStatus, read through lock(). The "type" extra selects the screen's
 * mode: 0 to set, 2 to change, 3 to check. The screens are driven by enter, which fills the four
 * digit fields and idles the looper. Plan PIN screens report back to MainActivity with request
 * code 111 through receiveResult.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import com.cytenor.pinlock.PasscodeUnlockActivity;
import com.rallato.icc.hplusk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appmodel.AppViewModel;
import app.incaseof.support.UpdateInfo;
import passcode.PinBaseActivity;
import pinstate.PinStatus;

/** The PIN lock: setting, changing, checking and removing the PIN, and the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class PinLockTest {

    @Before
    public void reset() throws Exception {
        TestSupport.freshProcess();
    }

    @Test
    public void pinIsSetChangedAndRemovedFromTheAccountScreenAndLastsAcrossARestart() {
        startMain(null);
        // More > Account: no PIN yet, so the button sets one; Back leaves without one
        PasscodeManagePasswordActivity screen = openPinScreen(R.string.setPin, 0);
        screen.onBackPressed();
        // Back on the set screen cancels and stores nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(lock().isPinSet());

        screen = openPinScreen(R.string.setPin, 0);
        enter(screen, "1234");
        enter(screen, "1243");          // the re-entry differs: refused, start over
        // After a mismatch the screen stays open and waits for a new first entry.
        assertFalse(screen.isFinishing());
        assertFalse(lock().isPinSet());
        enter(screen, "1234");
        enter(screen, "1234");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // a restart reads the PIN back from CGSETTINGS.PLANPIN
        AppViewModel.getInstance().pinStatus = null;
        // Clearing the field first drops the in-memory state, so checkPasscode can only pass if
        // the new PinStatus found the PIN in storage.
        AppViewModel.getInstance().pinStatus = new PinStatus(RuntimeEnvironment.getApplication());
        assertTrue(lock().checkPasscode("1234"));

        // change: the old PIN first (a wrong one is refused), then the new one twice; Back would keep it
        screen = openPinScreen(R.string.changePin, 2);
        screen.onBackPressed();
        assertTrue(lock().checkPasscode("1234"));
        screen = openPinScreen(R.string.changePin, 2);
        // A wrong old PIN shows the "Wrong PIN" toast and keeps the screen open for another try.
        enter(screen, "9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        enter(screen, "1234");
        enter(screen, "5678");
        enter(screen, "5678");
        assertTrue(screen.isFinishing());
        assertTrue(lock().checkPasscode("5678"));
        assertFalse(lock().checkPasscode("1234"));

        // remove: Reset PIN, confirmed
        screen = openPinScreen(R.string.changePin, 2);
        screen.findViewById(R.id.resetPassword).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Reset ends with result code 1, which differs from both RESULT_OK (-1) and
        // RESULT_CANCELED (0); the PIN is gone afterwards.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertFalse(lock().isPinSet());
    }

    @Test
    public void theLockAndAPinPlanAskForThePin() throws Exception {
        MainActivity main = signInAndLoadPlans();

        // the team plan (userlistpin) with no PIN yet: set one first, then it opens
        PasscodeManagePasswordActivity screen = tapPlan(main, TEAM);
        // With no PIN set yet, the plan asks for one in mode 0, and the same two entries open the
        // plan.
        assertEquals(0, screen.getIntent().getIntExtra("type", -1));
        enter(screen, "2468");
        enter(screen, "2468");
        assertOpens(main, screen, TEAM);

        // with the PIN set it is checked (type 3): a wrong one is refused, Back opens nothing and keeps the PIN
        screen = tapPlan(main, TEAM);
        assertEquals(3, screen.getIntent().getIntExtra("type", -1));
        screen.onBackPressed();
        // The cancelled result is delivered to main by hand; no activity starts after it.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(lock().isPinSet());
        screen = tapPlan(main, TEAM);
        enter(screen, "1111");
        assertFalse(screen.isFinishing());
        enter(screen, "2468");
        assertOpens(main, screen, TEAM);

        // the app leaves the front and comes back: the lock screen, which only the right PIN opens
        main.lastClickTime = 0;
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing, stopping and then restarting this second MainActivity is the return to the
        // front that brings up PasscodeUnlockActivity.
        again.pause().stop();
        again.restart().start().resume();
        Intent unlock = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(PasscodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        PasscodeUnlockActivity lockScreen = Robolectric.buildActivity(PasscodeUnlockActivity.class, unlock).setup().get();
        enter(lockScreen, "1357");
        assertFalse(lockScreen.isFinishing());
        enter(lockScreen, "2468");
        assertTrue(lockScreen.isFinishing());

        // and so does a new start of the app
        AppViewModel.getInstance().pinStatus = null;
        MainActivity started = startMain(null);
        Intent next;
        // The empty loop discards started activities until the unlock screen appears or the list
        // runs out; next is null in the latter case.
        while ((next = shadowOf(started).getNextStartedActivity()) != null && !next.getComponent().getClassName().equals(PasscodeUnlockActivity.class.getName())) { }
        assertTrue(next != null);

        // three wrong PINs at a plan remove the PIN (result 1)
        screen = tapPlan(main, TEAM);
        enter(screen, "1111");
        enter(screen, "2222");
        assertFalse(screen.isFinishing());
        // The third wrong entry closes the screen with result 1 and removes the PIN.
        enter(screen, "3333");
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        assertFalse(lock().isPinSet());
    }

    @Test
    public void thePinStateReachesTheServerAndThePrompt() throws Exception {
        MainActivity main = signInAndLoadPlans();
        // Before any PIN exists, both the check-in JSON and the export request say "N".
        assertEquals("N", lastCheckin().optString("hasPINset"));
        assertEquals("N", lastExport().get("hasPINset"));

        // the server counts a PIN plan without a PIN (needPINcount): the app offers to set one
        androidx.appcompat.app.AlertDialog[] offer = new androidx.appcompat.app.AlertDialog[1];
        TestSupport.await(() -> { // it may stand under the check-in's poll prompt
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                android.widget.TextView m = d.findViewById(android.R.id.message);
                // Only a showing dialog of main whose message asks for a PIN is taken; other
                // prompts can be open at the same time.
                if (d.isShowing() && TestSupport.belongsTo(d, main) && m != null && m.getText().toString().contains("after you set a PIN"))
                    offer[0] = (androidx.appcompat.app.AlertDialog) d;
            }
            return offer[0] != null;
        });
        offer[0].getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        // The offer uses the same request code 111 as the plan PIN screen.
        assertEquals(111, prompt.requestCode);
        PasscodeManagePasswordActivity screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, prompt.intent).setup().get();
        enter(screen, "2468");
        enter(screen, "2468");
        assertTrue(lock().isPinSet());

        // the next check-in and plan request say so
        int checkins = TestSupport.backend().checkins.size(), downloads = TestSupport.backend().downloads.size();
        UpdateInfo request = new UpdateInfo();
        request.pubGuid = OFFICE;
        request.authType = "none";
        request.pubTitle = "Riverside Office Emergency Plan";
        // The request reaches MainActivity as a returned result would: requestCode 301 with
        // RESULT_OK and the UpdateInfo for the plan without authentication.
        MainActivity added = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("PublicationRequest", request).putExtra("requestCode", 301).putExtra("resultCode", Activity.RESULT_OK));
        // Waits for the plan download, a new check-in and no pending download, so that both
        // requests were made after the PIN was set.
        TestSupport.await(() -> downloadedSince(downloads, OFFICE) && TestSupport.backend().checkins.size() > checkins && !added.downloadPending);
        assertEquals("Y", lastCheckin().optString("hasPINset"));
        assertEquals("Y", lastExport().get("hasPINset"));
    }

    /**
     * The same GUID as PUB in IncidentReportTest.
     */
    private static final String OFFICE = "8b0a861a-9623-4c16-b540-9b5c33febb50";

    private static org.json.JSONObject lastCheckin() {
        Object[] all = TestSupport.backend().checkins.toArray();
        // Returns the last check-in; an empty list would make the index -1 and throw.
        return (org.json.JSONObject) all[all.length - 1];
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, String> lastExport() {
        Object[] all = TestSupport.backend().exportRequests.toArray();
        // Each export request is read back as a map of field names to values, such as hasPINset.
        return (java.util.Map<String, String>) all[all.length - 1];
    }

    /**
     * The plan that asks for a PIN; signInAndLoadPlans waits for it and for LIBRARY.
     */
    private static final String TEAM = "2d130388-1e75-44c2-a9a1-77b2e7c1c5cc";
    private static final String LIBRARY = "e7ee906d-b6fd-4c22-a596-1452a4cdc29e";

    /** Signs in as Alex (what the sign-in page stores) and loads the plans the next check-in offers. */
    private MainActivity signInAndLoadPlans() throws Exception {
        // MainActivity is started before and after the sign-in; the second start's check-in offers
        // the plans.
        startMain(null);
        TestSupport.signIn("alex.morgan@riverside.example", "Harbor7days");
        int before = TestSupport.backend().downloads.size();
        MainActivity main = startMain(null);
        // Waits for the offer dialog and accepts it with the positive button.
        TestSupport.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> downloadedSince(before, TEAM) && downloadedSince(before, LIBRARY) && !main.downloadPending);
        return main;
    }

    /** Whether the stand-in served the plan after its first {@code before} downloads (it serves every test of the run). */
    static boolean downloadedSince(int before, String guid) {
        java.util.List<String> all = TestSupport.backend().downloads;
        // Only downloads after index before count; a before larger than the list size makes
        // subList throw.
        return all.subList(before, all.size()).contains(guid);
    }

    /** Taps a plan in the list: the PIN screen it asks for, started for result 111. */
    private static PasscodeManagePasswordActivity tapPlan(MainActivity main, String guid) {
        main.lastClickTime = 0;
        // The empty loop drains earlier starts, so the ones checked below belong to this tap.
        while (shadowOf(main).getNextStartedActivity() != null) { }   // what the app opened before
        android.webkit.WebView list = main.findViewById(R.id.webview_compontent);
        // The plan list is a WebView; tapping a plan is its icoc: link followed by the plan's
        // GUID.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "icoc:" + guid);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);
        // The tap's start also appears in the plain started list; taking it off lets the next line
        // check that nothing else started.
        shadowOf(main).getNextStartedActivity();
        assertNull(shadowOf(main).getNextStartedActivity());
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, started.intent).setup().get();
    }

    /** The PIN screen closes with OK, and the plan list opens the plan when the result comes back. */
    private static void assertOpens(MainActivity main, PasscodeManagePasswordActivity screen, String guid) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        main.lastClickTime = 0;
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        // An accepted PIN leads to DocTocActivity for that plan's GUID.
        assertEquals(DocTocActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(guid, open.getStringExtra("PubGUID"));
    }

    /** Opens More > Account, checks the PIN button's label and taps it: the PIN screen in the given mode. */
    private PasscodeManagePasswordActivity openPinScreen(int label, int mode) {
        MoreAccountActivity account = Robolectric.buildActivity(MoreAccountActivity.class).setup().get();
        Button setPin = account.findViewById(R.id.txtSetPin);
        // The label tells the modes apart: setPin before a PIN exists, changePin afterwards.
        assertEquals(account.getString(label), setPin.getText().toString());
        setPin.performClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(mode, intent.getIntExtra("type", -1));
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
    }

    private static void enter(PinBaseActivity screen, String pin) {
        EditText[] digits = {screen.firstDigit, screen.secondDigit, screen.thirdDigit, screen.fourthDigit};
        // Each field gets one character, and the screen acts on its own once it has four; pin must
        // have at least four characters, or substring throws.
        for (int i = 0; i < 4; i++) digits[i].setText(pin.substring(i, i + 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PinStatus lock() {
        // pinStatus is cast to PinStatus, the only type the tests store in it.
        return (PinStatus) AppViewModel.getInstance().pinStatus;
    }

    private static MainActivity startMain(Intent intent) {
        // A null intent builds MainActivity with the default launch intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
