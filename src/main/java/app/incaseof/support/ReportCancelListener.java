/*
 * Cancels the dialog, which also runs any cancel listener set on it, then has the incident report
 * activity repopulate its form fields.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.IncidentReportActivity;

public class ReportCancelListener implements DialogInterface.OnClickListener {
  public final IncidentReportActivity activity;
  
  public ReportCancelListener( IncidentReportActivity activity ) {
    this.activity = activity;
  }
  
  @Override
  public void onClick( DialogInterface dialog , int which ) {
    dialog.cancel();
    this.activity.populateFormFields();
  }
}
