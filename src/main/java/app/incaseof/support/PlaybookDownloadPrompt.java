/*
 * Asks the user whether to download the playbooks listed in the activity's pendingRequests,
 * mentioning libraryRequests when there are any. A dialog appears only when pendingRequests is
 * non-null and non-empty. Yes saves the requests, refreshes the plan list and starts the
 * publication download; No only closes the dialog.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.MainActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PlaybookDownloadPrompt implements Runnable {
  public final MainActivity activity;

  public PlaybookDownloadPrompt(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    int playbooks = 0;
    int libraries = 0;
    // A null pendingRequests skips everything, even when libraryRequests has entries.
    if (this.activity.pendingRequests != null) {
      if (this.activity.pendingRequests != null) {
        playbooks = this.activity.pendingRequests.size();
      }

      if (this.activity.libraryRequests != null) {
        libraries = this.activity.libraryRequests.size();
      }

      // Libraries alone never trigger the prompt; with zero playbooks nothing is shown.
      if (playbooks > 0) {
        String message;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity, 0);
        builder.setTitle("Confirm Playbook Download");
        // For 3 playbooks and 2 libraries the message reads "You have 3 playbooks and 2 libraries
        // available…". With 0 libraries, the shorter playbooks-only wording is used.
        if (libraries > 0) {
          message = "You have " + playbooks + " playbooks and " + libraries + " libraries available for downloading. Do you want to load them now?";
        } else {
          message = "You have " + playbooks + " playbooks available for downloading. Do you want to load them now?";
        }

        builder.setMessage(message);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Marks the download as pending and the prompt as answered, stores the plans as pending
            // rows, refreshes the list and starts the downloads.
            PlaybookDownloadPrompt.this.activity.downloadPending = true;
            PlaybookDownloadPrompt.this.activity.updatePending = false;
            PlaybookDownloadPrompt.this.activity.saveRequests();
            PlaybookDownloadPrompt.this.activity.refreshPlanList("from refreshListing Alert Dialog");
            PlaybookDownloadPrompt.this.activity.startPublicationDownload();
          }
        };
        builder.setPositiveButton("Yes", yesListener);
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only closes the dialog. downloadPending and updatePending are left unchanged.
            dialog.dismiss();
          }
        };
        builder.setNegativeButton("No", noListener);
        builder.show();
      }
    }

  }
}
