/*
 * A dialog button handler that sends the user from the download task's permission prompt to this
 * app's page in the system settings, using the task's mainActivity both to name the package and to
 * start the screen.
 */
package com.obsator.incaseof;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the app's settings page, where the storage permission can be granted.
 */
public class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity.PlaybookDownloadTask host;

    public SettingsDialogListener(MainActivity.PlaybookDownloadTask task) {
        this.host = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI aims the details screen at this app rather than a list of apps.
        Uri uri = Uri.fromParts("package", host.mainActivity.getPackageName(), null);
        intent.setData(uri);
        host.mainActivity.startActivity(intent);
    }
}
