/*
 * Runs one of four passcode flows, chosen by the integer "type" extra: set a new passcode with a
 * confirming second entry, remove it after a correct entry, change it (check the old one, then
 * switch to the set flow), or check it. submitPasscode joins the four digit fields, clears them
 * and branches on mode. Every result Intent carries the caller's "data" extra back unchanged. The
 * stored passcode lives in the shared PinStatus held by AppViewModel, so every change here is seen
 * app-wide. Three wrong entries in change or check mode clear that passcode and finish with
 * RESULT_FIRST_USER.
 */
package com.cytenor.pinlock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import passcode.PinBaseActivity;
import pinstate.PinStatus;
import appmodel.AppViewModel;

@SuppressLint("NewApi")
public class PasscodeManagePasswordActivity extends PinBaseActivity {
    /**
     * Not final: after the old passcode is accepted in change mode, this becomes 0, so the next
     * entries run the set-and-confirm flow.
     */
    public int mode = -1; //Passcode mode enable=0, disable=1, change=2, check=3
    public String extra_data = null; //extra data that is passed back with the result
    /**
     * Null means no first entry is pending; a mismatched confirmation sets it back to null, so the
     * user starts over.
     */
    public String first_passcode = null; //first entry, waiting to be confirmed
    /**
     * Counts wrong entries in change and check modes only; the third miss (count 3, which is > 2)
     * triggers removal.
     */
    public int failed_till_removal = 0;

    /* Set the title of activity , and hide pin reset button if mode = create*/
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // A missing "type" leaves -1, which submitPasscode sends to its default branch,
            // returning with no result set.
            mode = extras.getInt ("type", -1);
            extra_data = extras.getString ("data", null);
        }

        if (mode == 0) {
            TextView m = (TextView) findViewById(R.id.top_message);
            m.setText(R.string.passcode_set_passcode);
            Button r = (Button) findViewById(R.id.resetPassword);
            r.setVisibility(View.GONE);
        } else {
            Button r = (Button)findViewById(R.id.resetPassword);
            r.setVisibility(View.VISIBLE);
        }

        // Every launch starts with a fresh failure count.
        failed_till_removal = 0;
    }

    // called when a passcode has been entered. IF WRONG PASSCODE IS INPUT THREE TIMES, THE ACTIVITY GIVES UP AUTOMATICALLY
    @Override
    public void submitPasscode() {
        // The four single-digit fields are joined in order, e.g. "1", "2", "3", "4" gives "1234";
        // the fourth is a CharSequence and is turned into text by the string concatenation.
        String passcode = (firstDigit.getText().toString()) + ((secondDigit.getText().toString())) +
                ((thirdDigit.getText().toString())) + ((fourthDigit.getText()));

        // Cleared before branching, so every early return leaves the fields empty and ready for
        // the next entry.
        firstDigit.setText("");
        secondDigit.setText("");
        thirdDigit.setText("");
        fourthDigit.setText("");

        firstDigit.requestFocus();

        switch (mode) {
            case 0: // enable passcode
                if (first_passcode == null) {
                    // first_passcode entry we're waiting for users to re-enter
                    TextView t = (TextView) findViewById(R.id.top_message);
                    t.setText(R.string.passcode_re_enter_passcode);

                    // Kept only in memory; nothing is stored until the second entry matches it.
                    first_passcode = passcode;
                    return;
                } else {
                    // Only an exact match stores the passcode; the break then reaches the finish()
                    // after the switch.
                    if (passcode.equals(first_passcode)) {
                        Intent intent = new Intent();
                        intent.putExtra("data", extra_data);
                        setResult(RESULT_OK, intent);
                            
                        ((PinStatus) AppViewModel.getInstance().pinStatus).setPasscode(passcode);
                    } else {
                        // passcode mismatch
                        first_passcode = null;
                        messageView.setText(R.string.passcode_enter_passcode);
                        onPasscodeError(1);
                        return;
                    }
                }
                break;
            case 1: // disable passcode
                if (((PinStatus) AppViewModel.getInstance().pinStatus).checkPasscode(passcode)) {
                    Intent intent = new Intent();
                    intent.putExtra("data", extra_data);
                    setResult(RESULT_OK, intent);

                    ((PinStatus) AppViewModel.getInstance().pinStatus).setPasscode(null);//clear passcode
                    } else {
                    Intent intent = new Intent();
                    intent.putExtra("data", extra_data);
                    setResult(RESULT_CANCELED, intent);
                    return;
                }
                break;
            case 2: // change passcode
                if (((PinStatus) AppViewModel.getInstance().pinStatus).checkPasscode(passcode)) {
                    messageView.setText(R.string.passcode_enter_new_passcode);
                    // first_passcode is still null here, so the next entry is taken as the first
                    // of the new passcode and the one after as its confirmation.
                    mode = 0;
                    Button r = (Button)findViewById(R.id.resetPassword);
                    r.setVisibility(View.GONE);
                    return;
                } else {
                    failed_till_removal++;
                    onPasscodeError(failed_till_removal);
                    // With the count starting at 0, the first and second misses only report the
                    // error and keep the screen open; the third clears the stored passcode.
                    if (failed_till_removal > 2) {
                        Intent intent = new Intent();
                        intent.putExtra("data", extra_data);
                        setResult(RESULT_FIRST_USER, intent);
                        
                        ((PinStatus) AppViewModel.getInstance().pinStatus).setPasscode(null);
                        finish();
                        // Reset after finish() because finish() only schedules closing and does
                        // not stop this method.
                        failed_till_removal = 0;
                    }
                    return;
                }
            case 3: // check passcode
                if (((PinStatus) AppViewModel.getInstance().pinStatus).checkPasscode(passcode)) {
                    Intent intent = new Intent();
                    intent.putExtra("data", extra_data);
                    setResult(RESULT_OK, intent);
                } else {
                    failed_till_removal++;
                    onPasscodeError(failed_till_removal);
                    if (failed_till_removal > 2) {
                        Intent intent = new Intent();
                        intent.putExtra("data", extra_data);
                        setResult(RESULT_FIRST_USER, intent);
                        
                        ((PinStatus) AppViewModel.getInstance().pinStatus).setPasscode(null);
                        finish();
                        failed_till_removal = 0;
                    }
                    return;
                }
                break;
            default:
                return;
            }
        // Reached only by the success paths that break out of the switch; every failure or partial
        // step has already returned.
        finish();
    }

    // cancelled
    @Override
    public void onBackPressed() {
        // The caller gets RESULT_CANCELED with its data echoed back, and the failure count is
        // zeroed.
        Intent intent = new Intent();
        intent.putExtra("data", extra_data);
        setResult(RESULT_CANCELED, intent);
        
        finish();
        failed_till_removal = 0;
        super.onBackPressed();
    }

    // reset passcode button pressed
    @Override
    public void onResetPasscode () {
        // Confirming clears the passcode and finishes with RESULT_FIRST_USER, the same code used
        // after three misses, so the caller sees both cases alike; choosing no leaves the screen
        // and its state as they were.
        new AlertDialog.Builder(this)
            .setTitle("Confirm Reset PIN")
            .setMessage("For your security you will be signed out of your account. Set the new PIN after you sign into your account again")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((PinStatus) AppViewModel.getInstance().pinStatus).setPasscode(null);
                    Intent intent = new Intent();
                    intent.putExtra("data", extra_data);
                    setResult(RESULT_FIRST_USER, intent);

                    ((PinStatus) AppViewModel.getInstance().pinStatus).setPasscode(null);
                    finish();
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }
}
