package app.incaseof.support;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertController;

import com.obsator.incaseof.MainActivity;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;

import dialogs.AlertDialogBuilder;

/**
 * Offers PIN setup while locked playbooks exist. pinPromptOpen is cleared only when no dialog is
 * shown.
 */
public class PinSetupPrompt implements Runnable {
  public final MainActivity activity;
  
  public PinSetupPrompt( MainActivity activity ) {
    this.activity = activity;
  }
  
  @Override
  public void run() {
    // Only a positive count shows the dialog. Zero or a negative count takes the else branch.
    if( this.activity.lockedPlaybookCount != 0 && this.activity.lockedPlaybookCount > 0 ) {
      androidx.appcompat.app.b_2.a_2 builder = new AlertDialogBuilder( this.activity , 0 );
      AlertController.b_2 params;
      ( params = builder.a ).e = "Confirm Playbook Download";
      DialogInterface.OnClickListener yesListener;
      params.g = "You have Playbook(s) available for downloading after you set a PIN.\nDo you want to set a PIN now?";
      yesListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog , int which) {
          // The result comes back to MainActivity.onActivityResult under request code 111, with
          // type 0 and data "none" sent as extras.
          Intent intent = new Intent(PinSetupPrompt.this.activity , PasscodeManagePasswordActivity.class);
          intent.putExtra("type" , 0);
          intent.putExtra("data" , "none");
          PinSetupPrompt.this.activity.startActivityForResult(intent , 111);
        }
      };
      params.h = "Yes";
      params.i = yesListener;
      DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog , int which) {
          dialog.dismiss();
        }
      };
      params.j = "No";
      params.k = noListener;
      builder.b();
    } else {
      MainActivity.pinPromptOpen = false;
    }
  }
}
