package com.obsator.incaseof;

import android.content.DialogInterface;

import model.DownloadItem;

import java.util.ArrayList;
import java.util.Iterator;

public class CancelDownloadClickListener implements DialogInterface.OnClickListener {

    public final MainActivity.DownloadTask host;

    public CancelDownloadClickListener(MainActivity.DownloadTask task) {
        this.host = task;
    }

    /**
     * Cancels the pending download: it clears the downloading flag and removes the pending id from
     * both DownloadDatabase and downloadList.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MainActivity mainActivity = host.mainActivity;
        mainActivity.downloading = false;

        // Drop the pending download from the stored records
        DownloadDatabase database = new DownloadDatabase(mainActivity);
        database.open();
        database.remove(mainActivity.pendingDownload.id);
        database.close();

        ArrayList<DownloadItem> downloads = mainActivity.downloadList;
        if (downloads != null && downloads.size() > 0) {
            // Removing through the iterator avoids ConcurrentModificationException. Every item
            // with the pending id is dropped, not just the first.
            Iterator<DownloadItem> iterator = mainActivity.downloadList.iterator();
            while (iterator.hasNext()) {
                DownloadItem item = iterator.next();
                if (item.id.contentEquals(mainActivity.pendingDownload.id)) {
                    iterator.remove();
                }
            }
        }
        mainActivity.logMessage("cleanupPendingDownload No storage permission granted");

    }
}
