/*
 * Tracks whether the app has been in the background since the PIN was last entered, using the
 * activity callbacks. A stop while nothing is in front sets locked, and the next resume of any
 * activity other than the unlock screen clears it and starts PasscodeUnlockActivity if a PIN is
 * stored. The PIN is read from the database on each check, not cached. The lock registers for
 * callbacks only through setPasscode.
 */
package pinstate;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cytenor.pinlock.PasscodeUnlockActivity;
import com.obsator.incaseof.CgDatabase;

import appmodel.AppViewModel;

/**
 * The PIN lock. The PIN is kept in CGSettings.PLANPIN; null or "" means no PIN. While a PIN is set
 * it watches the app's activities and shows PasscodeUnlockActivity when the app comes back to the
 * front (and when it starts).
 */
public class PinStatus implements Application.ActivityLifecycleCallbacks {
    public Application application;
    public Object callback;
    public boolean locked;     // the app has left the front since the PIN was last entered
    public boolean inFront;    // an activity of the app is resumed (false between a pause and the next resume)

    /**
     * Does not store itself in AppViewModel.pinStatus or register for callbacks; the caller
     * assigns it, and setPasscode registers it.
     */
    public PinStatus(Application application) {
        this.application = application;
        // a lock made again (MainActivity created again) takes over from the one before
        Object previous = AppViewModel.getInstance().pinStatus;
        // Takes over the previous lock's locked flag and stops its callbacks, so two locks never
        // watch at once; with no previous lock it starts locked.
        if (previous instanceof PinStatus) {
            locked = ((PinStatus) previous).locked;
            application.unregisterActivityLifecycleCallbacks((PinStatus) previous);
        } else {
            locked = true;
        }
    }

    public boolean isPinSet() {
        String pin = getPasscode();
        return pin != null && pin.length() > 0;
    }

    public boolean checkPasscode(String passcode) {
        String pin = getPasscode();
        // With no PIN stored, every input fails, "" included.
        return pin != null && pin.length() > 0 && pin.equals(passcode);
    }

    /** Stores the PIN; null clears it. The lock watches the activities only while a PIN is set. */
    public void setPasscode(String passcode) {
        CgDatabase cgDatabase = new CgDatabase(application);
        cgDatabase.open();
        cgDatabase.setPasscode(passcode);
        cgDatabase.close();

        // Unregistering first keeps repeated calls from registering twice, and a cleared PIN
        // leaves the lock unregistered.
        application.unregisterActivityLifecycleCallbacks(this);
        if (passcode != null && passcode.length() > 0) {
            // Setting a PIN counts as having just entered it, so the current screen is not locked
            // at once.
            locked = false;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void setCallback(Object callback) {
        this.callback = callback;
    }

    private String getPasscode() {
        CgDatabase cgDatabase = new CgDatabase(application);
        cgDatabase.open();
        String pin = cgDatabase.getPasscode();
        cgDatabase.close();
        return pin;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        inFront = true;
        // The unlock screen's own resume clears the flag, so it never starts another copy of
        // itself.
        if (activity instanceof PasscodeUnlockActivity) {
            locked = false;
        } else if (locked) {
            // Cleared before the PIN check, so each return from the background starts at most one
            // unlock screen, and with no PIN set the return simply ends the lock.
            locked = false;
            if (isPinSet()) {
                activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        inFront = false;
    }

    /**
     * Moving between screens pauses one activity, resumes the next and only then stops the first,
     * so inFront is true and nothing locks. Pressing Home pauses and stops with inFront false,
     * which locks. A rotation stops with isChangingConfigurations true and does not lock.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // stopped with no activity of the app in front: the app has gone to the background
        if (!inFront && !activity.isChangingConfigurations()) {
            locked = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
