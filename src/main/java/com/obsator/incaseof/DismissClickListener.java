/*
 * Dialog button handler that only dismisses its dialog; the task passed to the constructor is
 * ignored.
 */
package com.obsator.incaseof;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(MainActivity.PlaybookDownloadTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
