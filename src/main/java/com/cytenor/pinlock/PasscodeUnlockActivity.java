/*
 * Lock screen that blocks the app until the stored passcode from the shared PinStatus is entered.
 * A correct entry finishes with RESULT_OK; a wrong one shakes the layout, reports the error and
 * clears the fields for another try. Back sends the user to the home screen instead of into the
 * app.
 */
package com.cytenor.pinlock;

import android.content.Intent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.rallato.icc.hplusk.R;

import passcode.PinBaseActivity;
import pinstate.PinStatus;
import appmodel.AppViewModel;

public class PasscodeUnlockActivity extends PinBaseActivity {


    /**
     * Reset does nothing on this screen.
     */
    @Override
    public void onResetPasscode() {

    }

    /**
     * Starts the launcher's home activity and finishes this one, so the screen below is not
     * revealed.
     */
    @Override
    public void onBackPressed() {
        // the user may not leave this screen without the passcode,
        // so go to the home screen instead
        PinStatus p = (PinStatus) AppViewModel.getInstance().pinStatus;
        p.getClass();
        // this is essentially closing the app so the user needs to re open the app
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        finish();
    }

    @Override
    public void submitPasscode() {
        String passcode = (firstDigit.getText().toString()) + ((secondDigit.getText().toString())) +
                ((thirdDigit.getText().toString())) + ((fourthDigit.getText()));

          // No failure counter here: wrong entries can be retried without limit and never clear
          // the passcode.
          if (((PinStatus) AppViewModel.getInstance().pinStatus).checkPasscode(passcode)) {
            // with the correct password
            setResult(RESULT_OK);
            finish();
        } else {
            // with the wrong password
            runOnUiThread( new Thread() {
                // The Thread object is only used as a Runnable; runOnUiThread calls its run() on
                // the main thread and no new thread is started.
                public void run() {
                    Animation shake = AnimationUtils.loadAnimation(PasscodeUnlockActivity.this, R.anim.shake);
                    findViewById(R.id.AppUnlockLinearLayout1).startAnimation(shake);
                    onPasscodeError(1);

                    firstDigit.setText("");
                    secondDigit.setText("");
                    thirdDigit.setText("");
                    fourthDigit.setText("");

                    firstDigit.requestFocus();
                }
            });
        }
    }

}
