/*
 * Offers to set a PIN when the activity reports a positive pinCount. Yes opens
 * PasscodeManagePasswordActivity for a result; No only dismisses. With no positive count it clears
 * the static refreshInProgress flag instead.
 */
package app.incaseof.support;

import android.content.DialogInterface;
import android.content.Intent;

import com.obsator.incaseof.MainActivity;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Offers PIN setup while locked playbooks exist. refreshInProgress is cleared only when no dialog is
 * shown.
 */
public class PinSetupPrompt implements Runnable {
  public final MainActivity activity;
  
  public PinSetupPrompt( MainActivity activity ) {
    this.activity = activity;
  }
  
  @Override
  public void run() {
    if( this.activity.pinCount != 0 && this.activity.pinCount > 0 ) {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder( this.activity , 0 );
      builder.setTitle( "Confirm Playbook Download" );
      DialogInterface.OnClickListener yesListener;
      builder.setMessage( "You have Playbook(s) available for downloading after you set a PIN.\nDo you want to set a PIN now?" );
      yesListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog , int which) {
          Intent intent = new Intent(PinSetupPrompt.this.activity , PasscodeManagePasswordActivity.class);
          // The passcode screen receives type 0 and data "none" as extras, and its result reaches
          // the activity's onActivityResult with request code 111.
          intent.putExtra("type" , 0);
          intent.putExtra("data" , "none");
          PinSetupPrompt.this.activity.startActivityForResult(intent , 111);
        }
      };
      builder.setPositiveButton( "Yes" , yesListener );
      DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog , int which) {
          dialog.dismiss();
        }
      };
      builder.setNegativeButton( "No" , noListener );
      // Neither button clears refreshInProgress, so while this dialog path is taken the flag stays
      // as it was.
      builder.show();
    } else {
      MainActivity.refreshInProgress = false;
    }
  }
}
