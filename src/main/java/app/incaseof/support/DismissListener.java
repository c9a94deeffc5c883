/*
 * Dialog button listener that only dismisses the dialog; it does not keep the activity passed to
 * its constructor.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.MainActivity;

public class DismissListener implements DialogInterface.OnClickListener {
  public DismissListener( MainActivity activity ) {
  
  }
  
  @Override
  public void onClick( DialogInterface dialog , int which ) {
    dialog.dismiss();
  }
}
