/*
 * Turns a dialog button press into a second warning before wiping saved reports. Clicking
 * dismisses the first dialog and shows a warning with OK and Cancel. OK makes sure
 * CgDatabase.cipher exists, opens the incident database for writing, deletes every row of
 * CGIRWAITING and closes it. Cancel only dismisses.
 */
package app.incaseof.support;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.internal.measurement.ColumnCipher;
import com.obsator.incaseof.CgDatabase;
import com.obsator.incaseof.MainActivity;
import com.rallato.icc.hplusk.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ClearReportsListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public ClearReportsListener(final MainActivity pActivity) {
    activity = pActivity;
  }

  @Override
  public void onClick(final DialogInterface dialogInterface, final int i) {
    // close the current dialog
    dialogInterface.dismiss();

    // build a warning dialog
    final MaterialAlertDialogBuilder warningAlert =
        new MaterialAlertDialogBuilder(activity, R.style.WarnDialogTheme);
    warningAlert.setMessage(
        "Are you sure you want to delete ALL the saved reports?");


    warningAlert.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            final MainActivity cgContext = activity;
            // The cipher is shared static state, so it is created only when no earlier code has
            // set it and is otherwise reused.
            if (CgDatabase.cipher == null) {
              CgDatabase.cipher = new ColumnCipher(cgContext, 1);
            }

            // load the DB
            final SQLiteOpenHelper helper =
                new IncidentDatabaseHelper(cgContext);
            final SQLiteDatabase db = helper.getWritableDatabase();

            // delete all saved reports
            final String tableName = "CGIRWAITING";
            final String whereclause = null;
            final String[] whereargs = null;
            // Passing null as the where clause makes SQLiteDatabase.delete remove every row of the
            // table rather than a filtered subset.
            db.delete(tableName, whereclause, whereargs);
            // The helper and database are closed before the dialog is dismissed, so the connection
            // does not outlive this click.
            helper.close();
            db.close();
            dialog.dismiss();
          }
        });

    // declare the CANCEL button behavior
    final DialogInterface.OnClickListener dialogCancelButtonClickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
          }
        };

    // attach listener to CANCEL button
    warningAlert.setNegativeButton(android.R.string.cancel, dialogCancelButtonClickListener);

    // display the warning dialog
    warningAlert.show();
  }
}
