/*
 * First step of saving the incident form: script in the report activity's web view resets
 * fileCount and builds filesJSON. The callback then schedules a FormSaveTask two seconds later,
 * carrying the script's result.
 */
package app.incaseof.support;

import android.os.Handler;
import android.webkit.ValueCallback;

import com.obsator.incaseof.IncidentReportActivity;

public class FileCollectTask implements Runnable {
  public final IncidentReportActivity activity;
  
  public FileCollectTask(IncidentReportActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void run() {
    this.activity.webView.evaluateJavascript("fileCount = 0; var filesJSON = filesToJSON( document.forms[0] );", new FileCollectCallback(this));
  }
  
  public final class FileCollectCallback implements ValueCallback {
    public final FileCollectTask task;

    public FileCollectCallback( FileCollectTask task ) {
      this.task = task;
    }
    
    @Override
    public void onReceiveValue( Object value ) {
      String filesJson = ( String ) value;
      FormSaveTask callback = new FormSaveTask( this , filesJson );
      // The script result becomes filesJson, and FormSaveTask saves nothing when it is null.
      new Handler().postDelayed( callback , 2000L );
    }
  }
}
