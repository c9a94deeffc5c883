/*
 * Dialog button listener that closes the dialog and then sends a back press to the incident report
 * activity, reached through the save callback chain.
 */
package app.incaseof.support;

import android.content.DialogInterface;

public class DismissAndBackListener implements DialogInterface.OnClickListener {
  public final FormSaveTask.FormSaveCallback formCallback;
  
  public DismissAndBackListener( FormSaveTask.FormSaveCallback formCallback ) {
    this.formCallback = formCallback;
  }
  
  @Override
  public void onClick( DialogInterface dialog , int which ) {
    dialog.dismiss();
    this.formCallback.task.callback.task.activity.onBackPressed();
  }
}
