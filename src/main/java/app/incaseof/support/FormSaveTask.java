/*
 * Reads the incident form and the collected file contents from the web view as one JSON value,
 * encrypts it into a waiting-report row, and confirms with a dialog. FormSaveTask runs the script,
 * and FormSaveCallback stores the result through IncidentDatabaseHelper using the static
 * CgDatabase cipher. FormSaveCallback then passes itself to DismissAndBackListener, which follows
 * the task and callback references back to the activity.
 */
package app.incaseof.support;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.ValueCallback;

import com.google.android.gms.internal.measurement.ColumnCipher;
import com.obsator.incaseof.CgDatabase;
import com.obsator.incaseof.IncidentReportActivity;
import com.rallato.icc.hplusk.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class FormSaveTask implements Runnable {
  public final FileCollectTask.FileCollectCallback callback;
  public final String filesJson;
  
  public FormSaveTask( FileCollectTask.FileCollectCallback callback , String filesJson ) {
    this.callback = callback;
    this.filesJson = filesJson;
  }
  
  @Override
  public void run() {
    // When the file result is null, no script runs, so no row is written and no dialog appears.
    if( this.filesJson != null ) {
      this.callback.task.activity.webView
          .evaluateJavascript( "var formJSON = formToJSON( document.forms[0] );var retJSON = { 'formJSON': formJSON , 'filesJSON': fileContents };retJSON;",
                               new FormSaveCallback(this) );
    }
  }
  
  public final class FormSaveCallback implements ValueCallback {
    public final FormSaveTask task;
    
    public FormSaveCallback( FormSaveTask task ) {
      this.task = task;
    }
    
    @Override
    public void onReceiveValue( Object value ) {
      String formValue = ( String ) value;
      try {
        // Wrap the value in a JSON array and strip the brackets to get it as an escaped JSON string
        JSONArray array = new JSONArray();
        array.put( formValue );
        String arrayJson = array.toString();
        // For a result {"a":1} the array text is ["{\"a\":1}"], so irdata keeps the outer quotes
        // and escapes: "{\"a\":1}".
        String irdata = arrayJson.substring( 1 , arrayJson.length() - 1 );
        
        IncidentReportActivity activity = this.task.callback.task.activity;
        // The shared cipher is created only when no code has set it yet; PendingFormSubmitter
        // later decrypts with this same static field.
        if( CgDatabase.cipher == null ) {
          CgDatabase.cipher = new ColumnCipher( activity , 1 );
        }
        IncidentDatabaseHelper dbHelper = new IncidentDatabaseHelper( activity );
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long millisecondsSinceEpoch = System.currentTimeMillis();
        String dateTime = new SimpleDateFormat( "yyyyMMdd_HHmmss" , Locale.getDefault() ).format( new Date( millisecondsSinceEpoch ) );
        String eventName = this.task.callback.task.activity.eventName;
        
        ContentValues values = new ContentValues();
        String irDataEncryptedCol = "X_" + "IRDATA".toUpperCase();
        String irDataCol = "IRDATA";
        // The plain IRDATA column is always written empty. The form data goes only into X_IRDATA,
        // which is NULL when irdata is empty or encryption yields no bytes.
        values.put( irDataCol.toUpperCase() , "" );
        byte[] encryptedIrData;
        if( irdata != null && irdata.length() > 0 && ( encryptedIrData = CgDatabase.cipher.encrypt( irdata ) ).length > 0 ) {
          values.put( irDataEncryptedCol , encryptedIrData );
        } else {
          values.putNull( irDataEncryptedCol );
        }
        values.put( "IRDATE" , dateTime );
        values.put( "IREVENT" , eventName );
        // PendingFormSubmitter finds each row's encrypted blob by this IRDATE text, which is
        // formatted to the second.
        db.insert( "CGIRWAITING" , null , values );
        dbHelper.close();
        db.close();
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder( this.task.callback.task.activity , 0 );
        dialog.setTitle( R.string.formSaved );
        dialog.setMessage( R.string.formSavedDescription );
        dialog.setPositiveButton( android.R.string.ok , new DismissAndBackListener( this ) );
        dialog.show();
      } catch( Exception e ) {
        // Any failure in encoding, storage or showing the dialog is only logged, and the user then
        // sees no confirmation.
        e.printStackTrace();
      }
    }
  }
}
