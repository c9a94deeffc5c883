/*
 * Handles a dialog button that abandons the download held in the activity's pendingRequest. It
 * dismisses the dialog, clears the activity's downloadPending flag, deletes that publication's
 * rows through CgDatabase, then strips matching entries from the activity's pendingRequests list.
 */
package com.obsator.incaseof;

import android.content.DialogInterface;

import app.incaseof.support.UpdateInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class CancelDownloadClickListener implements DialogInterface.OnClickListener {

    /**
     * Gives access to the activity whose pending-download state the click clears.
     */
    public final MainActivity.PlaybookDownloadTask host;

    public CancelDownloadClickListener(MainActivity.PlaybookDownloadTask task) {
        this.host = task;
    }

    /**
     * Cancels the pending download: it clears the downloading flag and removes the pending id from
     * both the stored publications and pendingRequests.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MainActivity mainActivity = host.mainActivity;
        mainActivity.downloadPending = false;

        // Drop the pending download from the stored records
        CgDatabase database = new CgDatabase(mainActivity);
        // The database is opened just for this delete and closed right after, and pendingRequest
        // must be non-null when the button is pressed.
        database.open();
        database.deletePublicationData(mainActivity.pendingRequest.pubGuid);
        database.close();

        ArrayList<UpdateInfo> downloads = mainActivity.pendingRequests;
        if (downloads != null && downloads.size() > 0) {
            Iterator<UpdateInfo> iterator = mainActivity.pendingRequests.iterator();
            // Removing through the iterator avoids a ConcurrentModificationException, and every
            // entry whose pubGuid matches is dropped, duplicates included.
            while (iterator.hasNext()) {
                UpdateInfo item = iterator.next();
                if (item.pubGuid.contentEquals(mainActivity.pendingRequest.pubGuid)) {
                    iterator.remove();
                }
            }
        }
        System.out.println("cleanupPendingDownload No storage permission granted");

    }
}
