/*
 * Dialog button handler that submits waiting incident reports. It walks the CGIRWAITING rows and
 * reads each row's X_IRDATA blob by its IRDATE. It decrypts the blob, undoes the JSON-string
 * wrapping that FormSaveTask applied, and starts a ReportSubmitter.SubmitTask with the date as
 * summary. Rows whose blob cannot be read or decoded are skipped without ending the loop. The
 * cursor and store are closed and the dialog dismissed afterwards.
 */
package app.incaseof.support;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.obsator.incaseof.CgDatabase;
import com.obsator.incaseof.MainActivity;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

public class PendingFormSubmitter implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public PendingFormSubmitter(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // One submitter serves all rows; its summary is overwritten per row and read into each task's
    // arguments at execute time.
    ReportSubmitter submitter = new ReportSubmitter(this.activity);

    CgDatabase db = ReportStoreFactory.createStore( this.activity );
    Cursor cursor = db.queryIrWaiting();
    cursor.getCount();
    // The do-while reads the current row before advancing, so it runs only after this check
    // confirms at least one row.
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();

      do {
        String irDate = db.getColumnValue(cursor, "IRDATE");
        submitter.summary = irDate;
        // The blob length is queried first to size the read buffer below; a SQL error makes the
        // size 0.
        String query = "SELECT LENGTH(" + "X_" + "IRDATA" + ") FROM " + "CGIRWAITING" + " WHERE " + "IRDATE" + " =  '" + irDate + "'";

        int size;
        try {
          Cursor cursor2 = db.db.rawQuery(query, null);
          cursor2.moveToFirst();
          size = cursor2.getInt(0);
          cursor2.close();
        } catch (SQLException e) {
          e.printStackTrace();
          size = 0;
        }

        query = "SELECT " + "X_" + "IRDATA" + " FROM " + "CGIRWAITING" + " WHERE " + "IRDATE" + " = '" + irDate + "'";
        SQLiteStatement stmt = db.db.compileStatement(query);

        String decoded;
        try {
          // The blob is read through a file descriptor; a null descriptor leaves decoded null.
          ParcelFileDescriptor irData = stmt.simpleQueryForBlobFileDescriptor();
          if (irData != null) {
            FileInputStream fis = new FileInputStream(irData.getFileDescriptor());

            try {
              fis.getChannel().size();
              byte[] data = new byte[size];
              fis.read(data);
              data = CgDatabase.cipher.decrypt(data);
              decoded = null;
              // An empty decrypt result leaves decoded null, so that row is not submitted.
              if (data.length > 0) {
                // The encode and decode round trip gives back the same bytes, read as UTF-8.
                decoded = Base64.encodeToString(data, Base64.NO_WRAP);
                data = Base64.decode(decoded, Base64.NO_WRAP);
                decoded = new String(data, StandardCharsets.UTF_8);
                // Reverses FormSaveTask's wrapping: "{\"a\":1}" is read back as the JSON string it
                // quotes, {"a":1}.
                decoded = new JSONArray("[" + decoded + "]").getString(0);
              }
            } catch (Exception e) {
              e.printStackTrace();
              decoded = null;
            }
            irData.close();
          } else {
            decoded = null;
          }
        } catch (Exception e) {
          decoded = null;
        }

        stmt.close();
        // Rows are only read here; none is removed from CGIRWAITING whether or not it was
        // submitted.
        if (decoded != null) {
          submitter.new SubmitTask().execute(new String[]{"https://reports.example/AppBackend/IRsubmit/default.aspx", decoded, submitter.summary});
        }
      } while (cursor.moveToNext());
    }

    cursor.close();
    db.close();
    dialog.dismiss();
  }
}
