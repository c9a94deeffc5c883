package app.incaseof.support;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;

import com.obsator.incaseof.MainActivity;

import dialogs.AlertDialogBuilder;

/**
 * Shows nothing when the playbook list is null or empty. The library count only changes the
 * message wording.
 */
public class PlaybookDownloadPrompt implements Runnable {
  public final MainActivity activity;

  public PlaybookDownloadPrompt(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    int playbooks = 0;
    int libraries = 0;
    if (this.activity.playbooks != null) {
      if (this.activity.playbooks != null) {
        playbooks = this.activity.playbooks.size();
      }

      if (this.activity.libraries != null) {
        libraries = this.activity.libraries.size();
      }

      if (playbooks > 0) {
        String message;
        AlertController.b_2 params;
        androidx.appcompat.app.b_2.a_2 builder = new AlertDialogBuilder(this.activity, 0);
        builder.a.e = "Confirm Playbook Download";
        params = builder.a;
        if (libraries > 0) {
          // Example: 3 playbooks and 2 libraries give "You have 3 playbooks and 2 libraries
          // available…". With 0 libraries that part is dropped.
          message = "You have " + playbooks + " playbooks and " + libraries + " libraries available for downloading. Do you want to load them now?";
        } else {
          message = "You have " + playbooks + " playbooks available for downloading. Do you want to load them now?";
        }

        params.g = message;
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Marks the download as requested and not deferred before starting downloads, then
            // refreshes the listing and the view.
            PlaybookDownloadPrompt.this.activity.downloadRequested = true;
            PlaybookDownloadPrompt.this.activity.downloadDeferred = false;
            PlaybookDownloadPrompt.this.activity.startDownloads();
            PlaybookDownloadPrompt.this.activity.refreshListing("from refreshListing Alert Dialog");
            PlaybookDownloadPrompt.this.activity.refreshView();
          }
        };
        params = builder.a;
        params.h = "Yes";
        params.i = yesListener;
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only closes the dialog. downloadRequested and downloadDeferred are left unchanged.
            dialog.dismiss();
          }
        };
        params.j = "No";
        params.k = noListener;
        builder.b();
      }
    }

  }
}
