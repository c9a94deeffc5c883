/*
 * Dialog button listener for buttons that need no action of their own; it ignores both its
 * constructor's activity and every click.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.MainActivity;

/**
 * DialogInterface.OnClickListener that does nothing.
 */
public class NoOpClickListener implements DialogInterface.OnClickListener {

  public NoOpClickListener(MainActivity activity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // intentionally no-op
  }
}
