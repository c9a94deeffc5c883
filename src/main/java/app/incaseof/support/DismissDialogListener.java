/*
 * Dialog button handler that dismisses its dialog whichever button was pressed.
 */
package app.incaseof.support;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener
{
    public DismissDialogListener (ReportSubmitter.SubmitTask s)
    {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
