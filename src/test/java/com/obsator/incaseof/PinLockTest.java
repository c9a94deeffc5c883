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
import com.rallato.icc.hplusk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appmodel.AppViewModel;
import passcode.PinBaseActivity;
import pinstate.PinStatus;

/** The PIN lock: setting, changing, checking and removing the PIN, and the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class PinLockTest {

    @Before
    public void reset() throws Exception {
        TestSupport.backend();
        TestSupport.grantPermissions();
        AppViewModel.getInstance().pinStatus = null;
        CgDatabase.cipher = null;
        MainActivity.passcodeVerified = false;
        MainActivity.passcodeChecked = null;
        MainActivity.refreshInProgress = false;
        MainActivity.lastPollCheckTime = 0L;
        MainActivity.pollingScheduled = false;
    }

    @Test
    public void pinIsSetChangedAndRemovedFromTheAccountScreenAndLastsAcrossARestart() {
        startMain(null);
        // More > Account: no PIN yet, so the button sets one; Back leaves without one
        PasscodeManagePasswordActivity screen = openPinScreen(R.string.setPin, 0);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(lock().isPinSet());

        screen = openPinScreen(R.string.setPin, 0);
        enter(screen, "1234");
        enter(screen, "1243");          // the re-entry differs: refused, start over
        assertFalse(screen.isFinishing());
        assertFalse(lock().isPinSet());
        enter(screen, "1234");
        enter(screen, "1234");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // a restart reads the PIN back from CGSETTINGS.PLANPIN
        AppViewModel.getInstance().pinStatus = null;
        AppViewModel.getInstance().pinStatus = new PinStatus(RuntimeEnvironment.getApplication());
        assertTrue(lock().checkPasscode("1234"));

        // change: the old PIN first (a wrong one is refused), then the new one twice; Back would keep it
        screen = openPinScreen(R.string.changePin, 2);
        screen.onBackPressed();
        assertTrue(lock().checkPasscode("1234"));
        screen = openPinScreen(R.string.changePin, 2);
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
        assertEquals(1, shadowOf(screen).getResultCode());
        assertFalse(lock().isPinSet());
    }

    /** Opens More > Account, checks the PIN button's label and taps it: the PIN screen in the given mode. */
    private PasscodeManagePasswordActivity openPinScreen(int label, int mode) {
        MoreAccountActivity account = Robolectric.buildActivity(MoreAccountActivity.class).setup().get();
        Button setPin = account.findViewById(R.id.txtSetPin);
        assertEquals(account.getString(label), setPin.getText().toString());
        setPin.performClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(mode, intent.getIntExtra("type", -1));
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
    }

    private static void enter(PinBaseActivity screen, String pin) {
        EditText[] digits = {screen.firstDigit, screen.secondDigit, screen.thirdDigit, screen.fourthDigit};
        for (int i = 0; i < 4; i++) digits[i].setText(pin.substring(i, i + 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PinStatus lock() {
        return (PinStatus) AppViewModel.getInstance().pinStatus;
    }

    private static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
