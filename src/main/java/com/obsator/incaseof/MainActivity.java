/*
 * MainActivity is the home screen: it turns the locally stored playbooks into an HTML list inside
 * a WebView and handles the custom links on that page to open, delete, reorder or cancel
 * playbooks. Rows in CGPublication with a negative ORGID are queued downloads.
 * startPublicationDownload takes the first one and runs PlaybookDownloadTask, which posts to the
 * backend and imports the result. onPostExecute then calls startPublicationDownload again until no
 * queued row is left, and refreshPlanList redraws the list. onCreate also handles account and
 * playbook migration between packages, deep links, push-message dialogs, push registration and
 * one-time database clean-ups. Static flags shared across instances track passcode, refresh and
 * polling state, and a repeating check-in runs every minute while the screen is resumed.
 */
package com.obsator.incaseof;

import android.Manifest;
import app.incaseof.support.Backend;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallato.icc.hplusk.R;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;

import appmodel.AppViewModel;

import pinstate.PinStatus;

import app.incaseof.support.AlertCache;
import app.incaseof.support.ClearReportsListener;
import app.incaseof.support.DeviceHelper;
import app.incaseof.support.ReportStoreFactory;
import app.incaseof.support.IncidentDatabaseHelper;
import app.incaseof.support.MenuClickListener;
import app.incaseof.support.NoOpClickListener;
import app.incaseof.support.PinSetupPrompt;
import app.incaseof.support.PublicationDownloader;
import app.incaseof.support.UpdateInfo;
import app.incaseof.support.PushRegistrar;
import app.incaseof.support.PendingFormSubmitter;
import app.incaseof.support.DismissListener;
import app.incaseof.support.TorchAndTone;
import app.incaseof.support.PlaybookDownloadPrompt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class MainActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogListener {
    // Boxed Boolean, so it is null until onCreate sets it. onCreate sets it false when the intent
    // carries the restart extra and true when there are no extras; it is also set true just before
    // a playbook is opened from the list.
    public static Boolean passcodeChecked;
    // Guard for showPendingPrompt, which sets it true. onPause, onResume, onStop and the passcode
    // result (request 111) set it back to false, so the prompt check can run again after each of
    // those.
    public static boolean refreshInProgress;
    // Static so the background download task can read it. The cancelico link sets it;
    // startPublicationDownload clears it before every download. doInBackground reads it after the
    // response is saved and skips the import when it is set.
    public static boolean downloadCancelled;
    // onCreate clears the database and opens LoginActivity, when there are no playbooks and no
    // account email, only while this is true.
    public static boolean showLoginOnStart = true;
    public static Boolean passcodeVerified = false;
    // Timestamp in milliseconds used by showPendingPrompt's 15-second throttle; 0 means no call
    // has been made yet.
    public static long lastPollCheckTime = 0L;
    // True while periodicTask is posted on the handler. onPause, onStop and onDestroy set it false
    // when they remove the task, and onResume checks it before posting.
    public static boolean pollingScheduled = false;
    // Set while the active-poll dialog from showActivePoll is open, and cleared by either of its
    // buttons.
    public static boolean pollDialogShowing = false;

    // Created while the activity is constructed, so it is bound to the main thread and
    // periodicTask runs there.
    public final Handler handler = new Handler();
    // Sends a check-in and then reposts itself with a 60000 ms delay. It keeps repeating every
    // minute until onPause, onStop or onDestroy removes it. onResume posts the first run.
    public final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            CheckinSync checkinSync = new CheckinSync(MainActivity.this);
            checkinSync.sendCheckin("MainActivity");
            // Repeat the check-in every minute
            handler.postDelayed(this, 60000L);
        }
    };
    // deletePubGuid holds the guid from an icod: link until the ConfirmDelete dialog is answered.
    // pubGuid holds the playbook guid sent with a push message in the intent extras.
    public String deletePubGuid = "", pubGuid = "";
    // Filled from the database when a tapped playbook has an update available. onConfirm inserts
    // it again as a queued row, and onCancel opens its installed version.
    public UpdateInfo selectedRequest = new UpdateInfo();
    // Request code for the activity result that adds a new playbook; onActivityResult compares
    // against this field.
    public int publicationRequestCode = 301;
    // Backend root set in onCreate; startPublicationDownload appends the export path to it.
    public String baseUrl;
    // eventId and eventName come from loadPanicEvents and are passed to EventDetailActivity when
    // there is exactly one panic event.
    public String eventId = "";
    public String eventName = "";
    // Set by loadDiagramEvent from the first event that has a diagram; the attachments button uses
    // them when there is exactly one attachment.
    public String diagramEventId = "";
    public String diagramType = "";
    public WebView webView;
    public RelativeLayout loadingLayout;
    public TextView loadingText;                   // shows the download progress
    public UpdateInfo pendingRequest;      // the request currently being downloaded, used by the Cancel link
    // Event value from a deep link or the intent extras, forwarded as the "ev" extra whenever a
    // playbook is opened.
    public String eventParam = "";
    public Uri intentData;
    public SwipeRefreshLayout swipeRefresh;
    public long lastClickTime = 0L;
    // True from the moment a download is queued until startPublicationDownload finds no queued
    // row. While it is true, refreshPlanList skips its own check-in.
    public boolean downloadPending = false;
    // Guard for promptForUpdates so only one update prompt is queued; the Update button in
    // confirmDownload clears it.
    public boolean updatePending = false;
    // Guid of the playbook waiting for the passcode screen, cleared once that playbook is opened
    // or the flow is reset.
    public String pendingPubGuid;
    public String userEmail;
    // planCount and libraryCount are the sizes of the two request lists, copied in at the start of
    // each download. They are the totals in the progress text. panicEventCount and attachmentCount
    // drive the panic and attachments buttons.
    public int planCount, libraryCount, panicEventCount, attachmentCount, pinCount;
    public AppCompatButton playbooksButton, issuesButton, accessButton, alertsButton, moreButton;
    // Both lists stay null until a request is added. saveRequests iterates pendingRequests
    // directly, so it must be non-null there; libraryRequests may stay null.
    public ArrayList<UpdateInfo> pendingRequests = null;
    public ArrayList<UpdateInfo> libraryRequests = null;
    public int loadCount = 0;
    // Deep-link and extra values. handleIntentData and onCreate fill them; they start as empty
    // strings, but a missing key can leave one of them null.
    public String host = "", uriText = "", pubGuidParam = "", passwordParam = "", returnParam = "", dblParam = "", dbcParam = "", eventIdParam = "", packageInfo = "";
    // Set when a migrate-in link inserted playbooks; onCreate starts the download for them and
    // then clears it.
    public boolean migrationPending = false;
    public String appBanner = "";
    public DeviceHelper settingsHelper;
    // Progress counters that startPublicationDownload advances for each queued row and
    // onPostExecute resets to 0 when the queue is finished or a download fails.
    public int planLoadedCount = 0, pendingUpdateCount = 0, libraryLoadedCount = 0;
    // Kept so confirmDownload can tell if its dialog is already showing and avoid stacking a
    // second one.
    public AlertDialog confirmDialog;
    // String flag with the values "yep" and "nope". Every path through refreshPlanList ends with
    // it back at "nope", so a "yep" only affects the next refresh.
    public String logoutFlag = "nope";
    // Scheme of the launching intent, read in onCreate to spot migrate-in and migrate-out links.
    public String intentScheme = "";

    // Shows the update confirmation only when no earlier instance of it is on screen, so repeated
    // calls from pull-to-refresh or showUpdatesIfPending do not stack dialogs.
    public void confirmDownload() {
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new AlertDialog.Builder(this).create();
            confirmDialog.setTitle("Confirm Download");
            confirmDialog.setMessage("Please confirm download of updated content.");
            confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Update", (dialog, which) -> {
                // Marks a download as running and clears updatePending so promptForUpdates may
                // prompt again later.
                downloadPending = true;
                updatePending = false;

                // Every direct open of IncidentDatabaseHelper in this class first makes sure the
                // static CgDatabase.cipher exists.
                if (CgDatabase.cipher == null) {
                    CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(MainActivity.this, 1);
                }
                SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(MainActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                try {
                    // Turns every row flagged UPDATEAVAILABLE = 'Y' into a queued row with ORGID
                    // -1, which is exactly the value startPublicationDownload searches for.
                    // VERSION is set to '1' at the same time.
                    db.execSQL("update CGPublication set ORGID = '-1', VERSION = '1' where UPDATEAVAILABLE = 'Y'");
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // The helper and database handle are closed before the download starts, so the
                // download's own store opens them fresh.
                dbHelper.close();
                db.close();

                // The rows are queued first, so the refresh that follows lists them as Loading
                // entries. The caller text ends in checkIfUpdatesAvailable, which makes
                // refreshPlanList skip showUpdatesIfPending, so the rows still flagged 'Y' do not
                // reopen this dialog from inside the refresh.
                startPublicationDownload();
                refreshPlanList("called from checkIfUpdatesAvailable");
            });
            confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
                confirmDialog.dismiss();
            });
            confirmDialog.show();
        }
    }

    // Clears the PinStatus callback and sets RESULT_FIRST_USER with an empty intent. onCreate
    // calls this for a logoff extra just before refreshing with "refresh after logout".
    public void returnResult() {
        ((PinStatus) AppViewModel.getInstance().pinStatus).setCallback(null);
        setResult(RESULT_FIRST_USER, new Intent());
        ((PinStatus) AppViewModel.getInstance().pinStatus).setCallback(null);
    }

    // Downloads one queued playbook at a time. It finds the first CGPublication row whose ORGID is
    // -1 (queued or update) or -99 (migrated in), builds the form body for it and starts
    // PlaybookDownloadTask. onPostExecute calls this again after each success, so the queue drains
    // one row per pass. When no such row exists, it clears downloadPending and sends a check-in
    // instead.
    public final void startPublicationDownload() {
        // The list sizes become the totals in the progress text. For example, two plan requests
        // and one library request give planCount 2 and libraryCount 1.
        if (pendingRequests != null) {
            planCount = pendingRequests.size();
        }
        if (libraryRequests != null) {
            libraryCount = libraryRequests.size();
        }

        CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);
        // Distinct query over every row with a negative ORGID. This takes in both the -1 queued
        // rows and the -99 migrated rows.
        Cursor cursor = cgDatabaseHelper.db.query(true, "CGPublication", new String[]{"OrgID", "PubID", "Sequence", "PubGUID", "X_PubTitle", "PubTitle", "PubDetail", "X_PUBDETAIL", "Version", "TextColor", "MuteColor", "BorderColor", "Password", "X_Password", "AuthType", "colorBox", "contentOwnership", "X_CONTENTOWNERSHIP", "gradientBGFlag", "planExpiration", "watermarkData", "watermarkDescr", "watermarkPosition", "watermarkType", "UpdateAvailable", "imageFormat", "imageData", "X_imageData", "REFGUID", "REFPASS", "X_REFPASS", "OrgName", "X_OrgName"}, "ORGID < 0", null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The number of queued rows, including the one about to be fetched. onPostExecute
        // refreshes the list and resets the counters only when this has dropped to 0 or the
        // download failed.
        pendingUpdateCount = cursor.getCount();
        UpdateInfo newRequest = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            boolean success = false;

            // Stops at the first row with ORGID -1 or -99. Each row visited advances
            // planLoadedCount until it reaches planCount, and after that libraryLoadedCount. With
            // planCount 2 and libraryCount 1, three successive calls show 1 of 2 plans, then 2 of
            // 2 plans, then 1 of 1 library.
            while (!cursor.isAfterLast() && !success) {
                if (planLoadedCount != planCount) {
                    planLoadedCount++;
                } else if (libraryLoadedCount != libraryCount) {
                    libraryLoadedCount++;
                }

                String pubTitle = cgDatabaseHelper.getColumnValue(cursor, "PUBTITLE");
                String orgID = cgDatabaseHelper.getColumnValue(cursor, "ORGID");

                if (orgID.equals("-1") || orgID.equals("-99")) {
                    newRequest = new UpdateInfo();
                    newRequest.pubGuid = cgDatabaseHelper.getColumnValue(cursor, "PUBGUID");
                    newRequest.password = cgDatabaseHelper.getColumnValue(cursor, "PASSWORD");
                    newRequest.authType = cgDatabaseHelper.getColumnValue(cursor, "AUTHTYPE");
                    newRequest.refGuid = cgDatabaseHelper.getColumnValue(cursor, "REFGUID");
                    newRequest.refPass = cgDatabaseHelper.getColumnValue(cursor, "REFPASS");
                    newRequest.sequence = cgDatabaseHelper.getColumnValue(cursor, "SEQUENCE");
                    newRequest.pubTitle = pubTitle;
                    success = true;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        cgDatabaseHelper.close();

        // No queued row is left, so the chain of downloads ends here. The check-in takes the place
        // of the one refreshPlanList skipped while downloadPending was true.
        if (newRequest == null) {
            downloadPending = false;
            CheckinSync checkinSync = new CheckinSync(this);
            checkinSync.sendCheckin("MainActivity");
            return;
        }

        // Hides the list and shows the loading panel while the download runs; onPageFinished or
        // onPostExecute shows the list again.
        webView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // PlaybookDownloadTask imports into this request and the cancelico link compares its guid,
        // so it must be set before the task starts.
        this.pendingRequest = newRequest;

        // Relative path; the task passes it through Backend.url before opening the connection.
        String url = baseUrl + "/AppBackend/PubExport/";

        StringBuilder sbParams = new StringBuilder();

        sbParams.append("PubGUID=").append(newRequest.pubGuid);

        CheckinSync checkinSync = new CheckinSync(this);

        // Reference-based auth sends the lower-cased auth type, the reference guid and the
        // reference password encoded with Uri.encode.
        if (newRequest.authType.equalsIgnoreCase("refpass") || newRequest.authType.equalsIgnoreCase("refugis")) {
            sbParams.append("&authtype=").append(newRequest.authType.toLowerCase());
            sbParams.append("&RefGUID=" + newRequest.refGuid);
            sbParams.append("&RefPass=" + Uri.encode(newRequest.refPass));
        }

        // Password-protected playbooks send their own password as PubPass, encoded with
        // Uri.encode.
        if (newRequest.authType.equalsIgnoreCase("password")) {
            sbParams.append("&PubPass=").append(Uri.encode(newRequest.password));
        }

        // The email is URL-encoded here. If the encoding throws, the raw value is kept and the
        // error is only printed.
        String varEmail = checkinSync.getUserEmail("MainActivity");
        try {
            varEmail = URLEncoder.encode(varEmail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Builds the account fields. A non-empty email adds email_address, then appDevGUID only
        // when it is longer than 4 characters and password only when it is longer than 1
        // character. An empty email sends blank appDevGUID and password. A null email sends all
        // three blank.
        if (varEmail != null) {
            if (varEmail.length() > 0) {
                sbParams.append("&email_address=" + varEmail);

                String varPassword = checkinSync.getPassword("MainActivity");
                if (varPassword != null && varPassword.length() > 0) {
                    try {
                        varPassword = URLEncoder.encode(varPassword, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                String varAppDevGUID = checkinSync.getAppDevGuid("MainActivity");
                if (varAppDevGUID != null && varAppDevGUID.length() > 0) {
                    try {
                        varAppDevGUID = URLEncoder.encode(varAppDevGUID, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (varAppDevGUID.length() > 4) {
                    sbParams.append("&appDevGUID=" + varAppDevGUID);
                }

                if (varPassword != null && varPassword.length() > 1) {
                    sbParams.append("&password=" + varPassword);
                }
            } else {
                sbParams.append("&appDevGUID=&password=");
            }
        } else {
            sbParams.append("&email_address=&appDevGUID=&password=");
        }

        // Device description fields follow. DeviceOS gets a different value when the manufacturer
        // name contains Amazon.
        sbParams.append("&DeviceName=").append(checkinSync.getAndroidDeviceId("MainActivity"));

        sbParams.append("&DeviceModel=" + checkinSync.getDeviceModel());
        sbParams.append("&DeviceOS=" + ((Build.MANUFACTURER.contains("Amazon")) ? "Kindle" : "Android"));

        sbParams.append("&DeviceVersion=" + checkinSync.getOsVersion());
        sbParams.append("&VendorUUID=" + checkinSync.getPushRegistrationId("MainActivity"));
        sbParams.append("&AppVersion=" + checkinSync.getAppVersionName("MainActivity"));
        sbParams.append("&BundleID=" + checkinSync.getBundleId("MainActivity"));
        // Tells the backend whether a PIN is set, as Y or N taken from the shared PinStatus.
        sbParams.append(((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet() ? "&hasPINset=Y" : "&hasPINset=N");
        sbParams.append("&DeviceID=" + checkinSync.getDeviceId("MainActivity"));

        // Clears any cancel left over from an earlier download and marks this one as running
        // before the task starts.
        downloadCancelled = false;
        downloadPending = true;
        PlaybookDownloadTask playbookDownloadTask = new PlaybookDownloadTask();
        // The task gets the relative URL first and the form body second; doInBackground reads them
        // in that order.
        playbookDownloadTask.execute(url, sbParams.toString());
    }

    // Reads a deep link from the launching intent: query keys pg, pw, ev, ret, dbl, dbc and evid,
    // and the host. A stored playbook is opened directly; an unknown guid is queued for download.
    // onCreate and onStart both call this, and the intent data is cleared at the end so the same
    // link is handled only once.
    public final void handleIntentData() {
        intentData = getIntent().getData();

        if (intentData != null) {
            uriText = intentData.toString();

            host = intentData.getHost();

            // Each key is read only when its text appears somewhere in the URI. getQueryParameter
            // gives null when that text matched elsewhere but the key itself is absent.
            if (uriText.contains("pg")) {
                pubGuidParam = intentData.getQueryParameter("pg").toLowerCase();
            }

            if (uriText.contains("pw")) {
                passwordParam = intentData.getQueryParameter("pw");
            }

            if (uriText.contains("ev")) {
                eventParam = intentData.getQueryParameter("ev");
            }

            if (uriText.contains("ret")) {
                returnParam = intentData.getQueryParameter("ret");
            }

            if (uriText.contains("dbl")) {
                dblParam = intentData.getQueryParameter("dbl");
            }

            if (uriText.contains("dbc")) {
                dbcParam = intentData.getQueryParameter("dbc");
            }

            if (uriText.contains("evid")) {
                eventIdParam = intentData.getQueryParameter("evid");
            }

            // The expireallplans host sets Version to 0 on every CGPublication row.
            if (host.equals("expireallplans")) {
                if (CgDatabase.cipher == null) {
                    CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this, 1);
                }

                SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                try {
                    db.execSQL("update CGPublication set Version = ?", new String[]{"0"});
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                dbHelper.close();
                db.close();
            }

            // Both values are URL-decoded once more after getQueryParameter. If decoding throws,
            // the value is left as it was.
            if (passwordParam != null) {
                try {
                    passwordParam = URLDecoder.decode(passwordParam, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (returnParam != null) {
                try {
                    returnParam = URLDecoder.decode(returnParam, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // With a guid in the link: if the playbook is stored and not queued (ORGID other than
            // -1), DocTocActivity opens it with all link parameters. If it is queued, nothing
            // happens. If it is unknown, it is added as a new download request.
            if (pubGuidParam != null && pubGuidParam.length() > 0) {
                CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);

                Cursor cursor = cgDatabaseHelper.queryPublicationByGuid(pubGuidParam);

                cursor.moveToFirst();

                UpdateInfo newRequest;

                if (cursor.getCount() > 0) {
                    String orgID = cgDatabaseHelper.getColumnValue(cursor, "ORGID");

                    if (!orgID.equalsIgnoreCase("-1")) {
                        Intent openActIntent = new Intent(this, DocTocActivity.class);
                        openActIntent.putExtra("PubGUID", pubGuidParam);
                        openActIntent.putExtra("ev", eventParam);
                        openActIntent.putExtra("evid", eventIdParam);
                        openActIntent.putExtra("ret", returnParam);
                        openActIntent.putExtra("dbl", dblParam);
                        openActIntent.putExtra("dbc", dbcParam);
                        startActivity(openActIntent);
                    }
                } else {
                    if (pendingRequests == null) {
                        pendingRequests = new ArrayList<>();
                    }

                    newRequest = new UpdateInfo();
                    newRequest.pubGuid = pubGuidParam;
                    newRequest.pubTitle = "Loading...";

                    // A pw value longer than 3 characters makes the request password-protected.
                    // For example, "abcd" gives authType password, while an empty or 3-character
                    // value gives none with a blank password.
                    if (passwordParam.length() > 3) {
                        newRequest.authType = "password";
                        newRequest.password = passwordParam;
                    } else {
                        newRequest.authType = "none";
                        newRequest.password = "";
                    }
                    pendingRequests.add(newRequest);

                    // The order matters. saveRequests must insert the rows before
                    // startPublicationDownload queries for negative ORGIDs, and the refresh in
                    // between shows the new row as Loading.
                    if (pendingRequests != null) {
                        downloadPending = true;
                        saveRequests();
                        refreshPlanList("called from dont need password");
                        startPublicationDownload();
                    }
                }
                cursor.close();
                cgDatabaseHelper.close();
            }
            // Clearing the data stops the next onStart or onCreate pass from handling the same
            // link again.
            getIntent().setData(null);
        }
    }

    // Inserts every pending and library request as a queued row. The final argument -1 matches the
    // ORGID that startPublicationDownload looks for. A null libraryRequests list is treated as
    // empty.
    public final void saveRequests() {
        CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);

        for (UpdateInfo request : pendingRequests) {
            cgDatabaseHelper.insertPublication(request.pubTitle, request.pubGuid, request.authType, request.password, request.sequence, 1, -1);
        }
        for (UpdateInfo request : libraryRequests != null ? libraryRequests : new ArrayList<UpdateInfo>()) {
            cgDatabaseHelper.insertPublication(request.pubTitle, request.pubGuid, request.authType, request.password, request.sequence, 1, -1);
        }

        cgDatabaseHelper.close();
    }

    // Rebuilds the playbook page from the planlist.html asset by replacing placeholder comments:
    // dark-mode CSS, list items, app banner and swipe-to-delete script. It then loads the page
    // into the WebView. The caller text steers the work: containing ICCcheckin skips the check-in,
    // ending in checkIfUpdatesAvailable skips the update prompt, and "refresh after logout"
    // enables the logout branch at the end.
    @SuppressLint("SetJavaScriptEnabled")
    public void refreshPlanList(String caller) {
        AlertCache alertCache = new AlertCache(this);

        // No check-in for ICCcheckin callers, and none while a download is pending; the download
        // chain sends its own check-in when it ends.
        if (!caller.contains("ICCcheckin")) {
            CheckinSync checkinSync = new CheckinSync(this);
            if (!downloadPending) {
                checkinSync.sendCheckin("MainActivity");
            }
        }

        String planListHTML = settingsHelper.readAsset("planlist.html");
        // Masks uiMode down to its night bits so only the dark-theme state is compared.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            // The search text begins with a space, so the template must contain exactly " <!--
            // nightMode -->" for the dark stylesheet to be linked.
            planListHTML = planListHTML.replace(" <!-- nightMode -->", "<link rel='stylesheet' href='css/darkMode.css' />");
        }

        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryBackground));
        // The background drawable is cleared on every manufacturer except Amazon.
        if (!Build.MANUFACTURER.contains("Amazon")) {
            webView.setBackgroundResource(0);
        }

        StringBuilder sb = new StringBuilder();

        CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);

        // The PREFSPLAYBOOKS setting picks the order: "updated" by LastUpdate newest first
        // (libraries left out), "pubtitle" by title, "orgname" by organisation and then title.
        // Anything else, or a null value, uses queryPublications.
        Cursor cursor = cgDatabaseHelper.db.query("CGSettings", new String[]{"PREFSPLAYBOOKS"}, null, null, null, null, null);
        String playBookOrder = "";
        if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {
            playBookOrder = cursor.getString(0);
        }
        cursor.close();

        if (playBookOrder != null) {
            if (playBookOrder.equalsIgnoreCase("updated")) {
                cursor = cgDatabaseHelper.db.query("CGPublication", new String[]{"_id", "PubID", "PubGUID", "PubTitle", "X_PubTitle", "PubDetail", "X_PUBDETAIL", "Version", "LastUpdate", "OrgName", "X_OrgName", "ImageFormat", "ImageData", "X_ImageData", "UpdateAvailable", "ISLIBRARYFLAG", "sequence", "OrgID"}, "(ISLIBRARYFLAG is null) or (ISLIBRARYFLAG != 'Y')", null, null, null, "LastUpdate DESC");
            } else if (playBookOrder.equalsIgnoreCase("pubtitle")) {
                // Builds "title||rowid" strings and sorts them as plain strings, so equal titles
                // fall back to the row id text.
                ArrayList<String> list = new ArrayList<>();
                Cursor c = cgDatabaseHelper.queryPublicationTitles();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String columnValue = cgDatabaseHelper.getColumnValue(c, "PUBTITLE") + "||" + cgDatabaseHelper.getColumnValue(c, "_ID");
                    list.add(columnValue);
                    c.moveToNext();
                }
                c.close();
                Collections.sort(list);

                // Order by the row ids of the titles sorted alphabetically
                StringBuilder pubOrderSb = new StringBuilder(" ");
                // Turns the sorted ids into ORDER BY terms. "_ID = n DESC" is 1 only for row n, so
                // rows come out in list order. With sorted ids 7 then 3 the clause is " _ID = 7
                // DESC, _ID = 3 DESC", which puts row 7 first.
                for (int i = 0; i < list.size(); i += 1) {
                    String[] pubIDSplit = list.get(i).split("\\|\\|"); // title, row id
                    String pubIDValue = pubIDSplit[1];
                    pubOrderSb.append("_ID = ").append(pubIDValue).append(" DESC,");
                }
                // Drops the trailing comma. With an empty list it drops the leading space instead
                // and leaves an empty clause.
                pubOrderSb.setLength(pubOrderSb.length() - 1);

                cursor = cgDatabaseHelper.queryPublicationsOrdered(pubOrderSb.toString());

            } else if (playBookOrder.equalsIgnoreCase("orgname")) {
                // Same technique as the title order, with the organisation name first and the
                // title second as a tiebreak. The row id is therefore the third field.
                ArrayList<String> list = new ArrayList<>();
                Cursor c = cgDatabaseHelper.queryPublicationTitles();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String columnValue = cgDatabaseHelper.getColumnValue(c, "ORGNAME") + "||" + cgDatabaseHelper.getColumnValue(c, "PUBTITLE") + "||" + cgDatabaseHelper.getColumnValue(c, "_ID");
                    list.add(columnValue);
                    c.moveToNext();
                }
                c.close();
                Collections.sort(list);

                StringBuilder pubOrgNameOrderSb = new StringBuilder(" ");
                for (int i = 0; i < list.size(); i += 1) {
                    String[] pubIDSplit = list.get(i).split("\\|\\|"); // org name, title, row id
                    String pubIDValue = pubIDSplit[2];
                    pubOrgNameOrderSb.append("_ID = ").append(pubIDValue).append(" DESC,");
                }
                pubOrgNameOrderSb.setLength(pubOrgNameOrderSb.length() - 1);

                cursor = cgDatabaseHelper.queryPublicationsOrdered(pubOrgNameOrderSb.toString());

            } else {
                cursor = cgDatabaseHelper.queryPublications();
            }
        } else {
            cursor = cgDatabaseHelper.queryPublications();
        }

        // Each row becomes one list item. A negative ORGID gives a Loading entry with a numbered
        // progress box and a cancelico link. Any other value gives an icoc: link with a thumbnail,
        // the title, and a line with organisation, version and date.
        if (cursor.moveToFirst()) {
            int loadingCount = 0;
            do {
                if (cursor.getInt(cursor.getColumnIndex("ORGID")) < 0) {
                    sb.append("<li data-icon=\"false\" class=\"_ezswipe\" id=\"pub" + cgDatabaseHelper.getColumnValue(cursor, "PUBID") + "\" >\n");
                    sb.append("<h3 class='loadingHeading'>");
                    sb.append(cgDatabaseHelper.getColumnValue(cursor, "PUBTITLE"));
                    sb.append("</h3>\n");
                    sb.append("<p class='loading'><span style='float:left;width: 74%;'>");
                    sb.append("<strong>Loading...</strong>");
                    // Progress boxes are numbered prog1, prog2 and so on, in the order the queued
                    // rows appear in the list.
                    sb.append("<div id='prog" + ++loadingCount + "'><div id='progBar'></div></div>");
                    sb.append("</span>");
                    sb.append("<span class='cancelDl'>");
                    // The guid is HTML-encoded because it goes inside an attribute;
                    // shouldOverrideUrlLoading strips the cancelico: prefix when the link is
                    // tapped.
                    sb.append("<a href='cancelico:" + TextUtils.htmlEncode(cgDatabaseHelper.getColumnValue(cursor, "PUBGUID")) + "'>Cancel</a>");
                    sb.append("</span></p>");
                    sb.append("</li>");
                } else {
                    sb.append("<li data-icon=\"false\" class=\"_ezswipe\" id=\"pub" + cgDatabaseHelper.getColumnValue(cursor, "PUBID") + "\" >\n");
                    sb.append("<a class=\"ui-btn\" href=\"icoc:" + TextUtils.htmlEncode(cgDatabaseHelper.getColumnValue(cursor, "PUBGUID")) + "\" rel=\"external\">\n");
                    // Only jpg, gif, png, bmp and webp are used as inline base64 data URIs; any
                    // other format shows the bundled blank icon.
                    if (cgDatabaseHelper.getColumnValue(cursor, "IMAGEFORMAT").contentEquals("jpg") || cgDatabaseHelper.getColumnValue(cursor, "IMAGEFORMAT").contentEquals("gif") || cgDatabaseHelper.getColumnValue(cursor, "IMAGEFORMAT").contentEquals("png") || cgDatabaseHelper.getColumnValue(cursor, "IMAGEFORMAT").contentEquals("bmp") || cgDatabaseHelper.getColumnValue(cursor, "IMAGEFORMAT").contentEquals("webp")) {
                        sb.append("<img class=\"ui-li-thumb\" src=\"data:image/" + cgDatabaseHelper.getColumnValue(cursor, "IMAGEFORMAT") + ";base64," + cgDatabaseHelper.getColumnValue(cursor, "IMAGEDATA") + "\" />");
                    } else {
                        sb.append("<img class=\"ui-li-thumb\" src=\"file:///android_asset/images/blank_icon.png\" />");
                    }
                    sb.append("<h3>");
                    sb.append(cgDatabaseHelper.getColumnValue(cursor, "PUBTITLE"));
                    sb.append("</h3>\n");
                    sb.append("<p><strong>" + cgDatabaseHelper.getColumnValue(cursor, "ORGNAME") + " -  <i>v." + cgDatabaseHelper.getColumnValue(cursor, "VERSION"));
                    // Takes the text before the first whitespace of LASTUPDATE and splits it on
                    // "/" into three parts, named day, month and year in that order.
                    String[] ymd = cgDatabaseHelper.getColumnValue(cursor, "LASTUPDATE").split("\\s+");
                    String[] date = ymd[0].split("/");
                    String day = date[0];
                    String month = date[1];
                    String year = date[2];

                    // The middle part is read as a two-digit month number and printed as a short
                    // month name. For example, "03" becomes "Mar" in an English locale. The text
                    // stays "THIS MONTH" if parsing fails.
                    SimpleDateFormat inFormat = new SimpleDateFormat("MM");
                    SimpleDateFormat outFormat = new SimpleDateFormat("MMM");
                    Date dateMonth = null;
                    try {
                        dateMonth = inFormat.parse(month);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String localizedMonth = "THIS MONTH";
                    if (dateMonth != null) {
                        localizedMonth = outFormat.format(dateMonth);
                    }

                    // The parts are printed in reverse order, third, middle, then first: "X/03/Y"
                    // shows as "Y Mar X".
                    sb.append(" - " + year + " " + localizedMonth + " " + day + "</i></strong></p>\n");
                    sb.append("</a>");
                    sb.append("</li>\n");
                }
            } while (cursor.moveToNext());

        } else {
            // With no playbooks, the page sits over a transparent background showing the
            // empty-state drawable.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundResource(R.drawable.ic_nothing_here_nographic);
        }

        String playBooks = sb.toString();

        cursor.close();
        cgDatabaseHelper.close();

        planListHTML = planListHTML.replace("<!-- planlist -->", playBooks);

        // The banner is skipped once this install has migrated out. A stored banner of 4
        // characters or fewer is ignored.
        if (!getLegalAccepted().contains("Migrated-Out")) {
            cgDatabaseHelper = ReportStoreFactory.createStore(this);
            cursor = cgDatabaseHelper.db.query("CGSettings", new String[]{"APPBANNER"}, null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
            if (cursor != null && cursor.getCount() > 0) {
                appBanner = cgDatabaseHelper.getColumnValue(cursor, "APPBANNER");
                if (appBanner.length() > 4) {
                    planListHTML = planListHTML.replace("<!-- appBanner -->", appBanner);
                }
            }

            cgDatabaseHelper.close();
        }

        sb = new StringBuilder();
        cgDatabaseHelper = ReportStoreFactory.createStore(this);
        // The script binds a swiperight handler to every item id "pub" + PUBID, including queued
        // rows. The handler navigates to icod:GUID, which shouldOverrideUrlLoading turns into a
        // delete confirmation.
        cursor = cgDatabaseHelper.queryAllPublications();

        if (cursor.getCount() > 0) {
            sb.append("<script>\n");
            if (cursor.moveToFirst()) {
                do {
                    // swiping a playbook to the right asks to delete it
                    sb.append("\t$('#pub" + cgDatabaseHelper.getColumnValue(cursor, "PUBID") + "').bind('swiperight', function(){\n");
                    // JSONObject.quote turns the URL into a quoted JavaScript string literal with
                    // any quotes or backslashes in the guid escaped.
                    sb.append("\t\twindow.location.replace(" + JSONObject.quote("icod:" + cgDatabaseHelper.getColumnValue(cursor, "PUBGUID")) + "); \n");
                    sb.append("\t});\n");
                } while (cursor.moveToNext());
            }
            sb.append("</script>\n");
        }

        String deleteScript = sb.toString();

        cursor.close();
        cgDatabaseHelper.close();

        planListHTML = planListHTML.replace("<!-- delscript -->", deleteScript);

        // Callers ending in checkIfUpdatesAvailable come from the update flow itself and must not
        // reopen the update dialog.
        if (!caller.endsWith("checkIfUpdatesAvailable")) {
            showUpdatesIfPending();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The asset base URL lets the template's relative css and image paths load from the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", planListHTML, "text/html", "UTF-8", null);

        // Panic and diagram counts are reloaded so the two buttons act on the same data the list
        // now shows.
        loadPanicEvents();
        loadDiagramEvent();

        alertCache.updateChatUnreadCount();
        alertCache.updateChecklistUnreadCount();
        alertCache.updatePollsUnansweredCount();

        // Stops the pull-to-refresh spinner that started this refresh, if it was one.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        // After a logout that left no playbooks, the banner tables are emptied and LoginActivity
        // opens with authFlag set. SINGLE_TOP reuses an existing instance if it is already on top.
        if ((caller.contentEquals("refresh after logout")) && (playBooks.isEmpty()) && logoutFlag.equalsIgnoreCase("yep")) {
            if (logoutFlag.equalsIgnoreCase("yep")) {
                logoutFlag = "nope";
            }

            if (CgDatabase.cipher == null) {
                CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this, 1);
            }

            SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {
                db.execSQL("DELETE FROM CGPUBBANNER");
                db.execSQL("DELETE FROM CGBANNER");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            dbHelper.close();
            db.close();

            Intent selectActivity = new Intent(this, LoginActivity.class);
            selectActivity.putExtra("authFlag", true);
            selectActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(selectActivity);
        } else if (logoutFlag.equalsIgnoreCase("yep") && playBooks.isEmpty()) {
            logoutFlag = "nope";
            Intent selectActivity = new Intent(this, LoginActivity.class);
            selectActivity.putExtra("authFlag", true);
            selectActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(selectActivity);

        } else {
            // Any other case drops the flag, so it is spent by the next refresh.
            logoutFlag = "nope";
        }
    }

    // Two separate steps. The first asks Firebase for the current token and stores it in
    // CGSettings when the request completes. The second reads whatever token is already stored
    // and, if it is not empty, sends it through PushRegistrar. Because the completion is delivered
    // later, the send uses the token saved by an earlier run, and a first run with nothing stored
    // sends nothing.
    public void registerFcmToken() {
        try {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // A failed token request is dropped without storing anything.
                            if (!task.isSuccessful()) {
                                task.getException();
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            if (CgDatabase.cipher == null) {
                                CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(MainActivity.this, 1);
                            }

                            SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(MainActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("FCMTOKEN", token);

                            Cursor cursor = db.query("CGSettings", new String[]{"FCMTOKEN"}, null, null, null, null, null);

                            // Updates FCMTOKEN on every CGSettings row when any row exists, and
                            // inserts a row otherwise.
                            if (cursor != null && cursor.getCount() > 0) {
                                db.update("CGSettings", contentValues, null, null);
                            } else {
                                db.insert("CGSettings", null, contentValues);
                            }

                            dbHelper.close();
                            db.close();

                        }
                    });

            if (CgDatabase.cipher == null) {
                CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(MainActivity.this, 1);
            }

            SQLiteOpenHelper openHelper = new IncidentDatabaseHelper(MainActivity.this);
            SQLiteDatabase db = openHelper.getWritableDatabase();

            Cursor cursor = db.query("CGSettings", new String[]{"FCMTOKEN"}, null, null, null, null, null);

            String settingsFCMToken = "";
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                settingsFCMToken = cursor.getString(0);
            }
            cursor.close();

            openHelper.close();
            db.close();

            // Null or empty means no token was stored yet, so no registration is sent.
            if (settingsFCMToken != null && !settingsFCMToken.equals("")) {
                PushRegistrar pushRegistrar = new PushRegistrar(this);
                pushRegistrar.sendRegistration(settingsFCMToken, 7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Offered only to one of the two listed source packages, when it has not migrated in yet and
    // the other listed package is installed. Yes opens a migrate-out URI that the receiving side
    // handles in its onCreate, and then records a Migrated-In marker.
    public void offerMigration() {
        if (!getLegalAccepted().contains("Migrated-In") &&
                (packageInfo.contains("com.dudesolutions.sdcm01") || packageInfo.contains("edu.utah.em.uheadsup")) && isPackageInstalled("com.iba.incaseofaca")) {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this, 0);
            alertDialogBuilder.setTitle("Confirm Migration");
            alertDialogBuilder.setMessage("Do you want to migrate\n" +
                    "the Playbooks installed in\n" +
                    "'In Case of Crisis for Education' ?\n" +
                    "\n" +
                    "If you do, then \n" +
                    "'In Case of Crisis for Education'\n" +
                    "will open momentarily.");
            alertDialogBuilder.setPositiveButton("Yes", (dialog, which) -> {
                StringBuilder sbMigrateOut = new StringBuilder("icoedu-migrate-out://");
                Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                sbMigrateOut.append("stringAndroidID");
                // The suffix names the source package. The migrate-out branch of onCreate checks
                // for "-sdcm01" or "-uheadsup" to choose the reply scheme and target package.
                if (packageInfo.contains("com.dudesolutions.sdcm01")) {
                    sbMigrateOut.append("-sdcm01");
                }
                if (packageInfo.contains("edu.utah.em.uheadsup")) {
                    sbMigrateOut.append("-uheadsup");
                }

                Uri uri = Uri.parse(sbMigrateOut.toString());
                Intent iMigrate = new Intent(Intent.ACTION_VIEW, uri);
                // The same URI is also sent as the "scheme" extra, which the migrate-out branch of
                // onCreate reads to pick the reply scheme.
                iMigrate.putExtra("scheme", sbMigrateOut.toString());
                startActivity(iMigrate);

                // Both stored values contain "Migrated-In", so later checks in onCreate and
                // offerMigration skip the offer.
                CgDatabase databaseHelper = new CgDatabase(this);
                databaseHelper.open();
                if (packageInfo.contains("com.dudesolutions.sdcm01")) {
                    databaseHelper.setLegalAccepted("SDCM-Migrated-In");
                }
                if (packageInfo.contains("edu.utah.em.uheadsup")) {
                    databaseHelper.setLegalAccepted("UHU-Migrated-In");
                }
                databaseHelper.close();
            });
            alertDialogBuilder.setNegativeButton("No", (dialog, which) -> {
                // do nothing
            });
            alertDialogBuilder.show();
        }
    }

    // Returns legalAccepted from the first CGSettings row, or "" when there is none. Callers use
    // contains on it to look for the Migrated-In and Migrated-Out markers.
    public final String getLegalAccepted() {
        CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);

        Cursor cursor = cgDatabaseHelper.db.query("CGSettings", new String[]{"legalAccepted"}, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        String legalAccepted = "";
        if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
            legalAccepted = cgDatabaseHelper.getColumnValue(cursor, "LEGALACCEPTED");
        }

        cursor.close();
        cgDatabaseHelper.close();

        return legalAccepted;
    }

    // Turns the alerts button text and top drawable red when any chat, checklist or poll count is
    // above 0. Nothing in this method sets the normal color back.
    public void updateButtonBadge() {
        AlertCache alertCache = new AlertCache(this);

        if ((alertCache.updateChatUnreadCount() > 0) || (alertCache.updateChecklistUnreadCount() > 0) || (alertCache.updatePollsUnansweredCount() > 0)) {
            int notifyRed = ContextCompat.getColor(this, R.color.notifyRed);
            alertsButton.setTextColor(notifyRed);
            // Index 1 of getCompoundDrawables is the top drawable.
            alertsButton.getCompoundDrawables()[1].setTint(notifyRed);
        }
    }

    // The dialog tags come from shouldOverrideUrlLoading. Declining an update opens the installed
    // version instead, and declining a delete forgets the pending guid.
    @Override
    public void onCancel(@NonNull DialogFragment dialog) {
        if (dialog.getTag().equals("ConfirmUpdate")) {
            // Update declined, open the installed version
            Intent openActIntent = new Intent(this, DocTocActivity.class);
            openActIntent.putExtra("PubGUID", selectedRequest.pubGuid);
            startActivity(openActIntent);
        } else if (dialog.getTag().equals("ConfirmDelete")) {
            deletePubGuid = "";
        }
    }

    @Override
    public void onConfirm(@NonNull DialogFragment dialog) {
        // Re-queues the selected playbook as a row with -1 for both numeric arguments, refreshes
        // to show it as Loading, then starts the download.
        if (dialog.getTag().equals("ConfirmUpdate")) {
            downloadPending = true;
            CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);
            cgDatabaseHelper.insertPublication(selectedRequest.pubTitle, selectedRequest.pubGuid, selectedRequest.authType, selectedRequest.password, selectedRequest.sequence, -1, -1);
            refreshPlanList("called from dont need password");
            startPublicationDownload();
            cgDatabaseHelper.close();

        } else if (dialog.getTag().equals("ConfirmDelete")) {
            // Guids of 10 characters or fewer are ignored. After a deletion the list is redrawn
            // and push registration is sent again.
            if ((this.deletePubGuid != null) && (this.deletePubGuid.length() > 10)) {
                CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);
                cgDatabaseHelper.deletePublicationData(this.deletePubGuid);
                cgDatabaseHelper.close();

                // refresh the page
                refreshPlanList("called from ConfirmDelete");

                if (Build.MANUFACTURER.contains("Amazon")) {
                    registerAdmMessaging();
                } else {
                    registerFcmToken();
                }

                this.deletePubGuid = "";
            }
        }
    }

    // Handles results from the passcode screen (111), the password screen (201), the add-playbook
    // screen (publicationRequestCode) and request 302. onCreate also calls it directly with the
    // launching intent as data when the extras carry a requestCode. RESULT_CANCELED is tested
    // before the request-code chain, so a cancelled add or 302 result does nothing.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);
        userEmail = cgDatabaseHelper.getAccountEmail();
        String userPassword = cgDatabaseHelper.getDecryptedAccountPassword();
        String appDeviceGuid = cgDatabaseHelper.getAppDevGuid();

        // 111 = passcode screen
        if (requestCode == 111) {
            refreshInProgress = false;
            if (resultCode == RESULT_OK) {
                // The "data" extra is the playbook guid to open, or "none" for a plain unlock.
                String info = data.getStringExtra("data");
                passcodeVerified = true;
                Toast.makeText(MainActivity.this, "Passcode verified",
                        Toast.LENGTH_LONG).show();
                if (info.equals("none")) {
                    return;
                }
                Intent docTocIntent = new Intent(this, DocTocActivity.class);
                docTocIntent.putExtra("PubGUID", info);
                docTocIntent.putExtra("ev", eventParam);
                pendingPubGuid = null;
                long curClickTime = System.currentTimeMillis();
                // The same one-second debounce on lastClickTime that guards the list links stops a
                // second DocTocActivity launch.
                if (curClickTime > (lastClickTime + 1000)) {
                    lastClickTime = curClickTime;
                    startActivity(docTocIntent);
                }
            }
            // Leaving the passcode screen with no account email wipes settings, passcode and
            // session and sends the user to login.
            if ((resultCode == RESULT_FIRST_USER) && (userEmail.length() == 0)) {
                // The passcode screen was left without being logged in
                passcodeVerified = false;
                CgDatabase cgDatabaseHelper2 = new CgDatabase(this);
                cgDatabaseHelper2.open();
                cgDatabaseHelper2.clearSettings();
                cgDatabaseHelper2.setPasscode("");
                cgDatabaseHelper2.clearSession();
                cgDatabaseHelper2.close();
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.putExtra("authFlag", true);
                startActivity(loginIntent);
            }
        }

        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 201) {
                // A cancelled password entry removes the queued row and its pending request, so
                // the Loading entry disappears after the refresh.
                UpdateInfo cancelledRequest = (UpdateInfo) data.getExtras().getSerializable("PublicationRequest");
                cgDatabaseHelper.deletePublicationData(cancelledRequest.pubGuid);

                if (pendingRequests != null && pendingRequests.size() > 0) {
                    for (Iterator<UpdateInfo> iterator = pendingRequests.iterator(); iterator.hasNext(); ) {
                        if (iterator.next().pubGuid.contentEquals(cancelledRequest.pubGuid)) {
                            iterator.remove();
                        }
                    }
                }
                refreshPlanList("after password cancelled");
            }
        } else if (requestCode == publicationRequestCode) {
            // A new playbook is stored as a queued row. Password-protected ones first collect the
            // password through request 201; the others download straight away.
            if (resultCode == RESULT_OK && data.getExtras() != null) {
                UpdateInfo newRequest = (UpdateInfo) data.getExtras().getSerializable("PublicationRequest");

                downloadPending = true;
                cgDatabaseHelper.insertPublication(newRequest.pubTitle, newRequest.pubGuid, newRequest.authType, newRequest.password, newRequest.sequence, 1, -1);

                if (newRequest.authType.equalsIgnoreCase("password")) {
                    Intent passwordIntent = new Intent(this, PasswordActivity.class);
                    passwordIntent.putExtra("PublicationRequest", newRequest);
                    startActivityForResult(passwordIntent, 201);
                } else {
                    newRequest.password = "";
                    refreshPlanList("called from dont need password");
                    startPublicationDownload();
                }
            }
        } else if (requestCode == 201) {
            // Any non-cancelled password result stores the password, forces AuthType to password
            // and nulls X_PASSWORD for that guid. The download then restarts, picking up the row
            // again.
            UpdateInfo newRequest = (UpdateInfo) data.getExtras().getSerializable("PublicationRequest");
            String updGuid = newRequest.pubGuid;
            String updPassword = newRequest.password;
            try {
                cgDatabaseHelper.db.execSQL("update CGPublication set Password = ? , AuthType = 'password' where PubGUID = ?", new String[]{updPassword, updGuid});
                cgDatabaseHelper.db.execSQL("update CGPublication set X_PASSWORD = null where PubGUID = ?", new String[]{updGuid});
            } catch (SQLException e) {
                e.printStackTrace();
            }

            startPublicationDownload();

        } else if (requestCode == 302) {
            // After a successful 302 result, push registration is sent again and the returned
            // playbook opens.
            if (resultCode == RESULT_OK && data.getExtras() != null) {
                if (Build.MANUFACTURER.contains("Amazon")) {
                    registerAdmMessaging();
                } else {
                    registerFcmToken();
                }
                String docTocGuid = data.getStringExtra("PubGUID");
                Intent docTocIntent = new Intent(this, DocTocActivity.class);
                docTocIntent.putExtra("PubGUID", docTocGuid);
                startActivity(docTocIntent);
            }
        }
        cgDatabaseHelper.close();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first, and only closes the activity when the page
        // has focus but no history left.
        if (webView.isFocused() && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Simple root detection: build tags, known su locations, then 'which su'
        {
            boolean rooted = false;
            String buildTags = android.os.Build.TAGS;

            if (!rooted) {
                // test-keys in the build tags is the first sign checked.
                rooted = buildTags != null && buildTags.contains("test-keys");
            }

            if (!rooted) {
                // Any one of these su or Superuser paths existing counts as rooted.
                String[] locations = {
                        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
                };

                int result = 0;
                for (String location : locations) {
                    File suFile = new File(location);
                    if (suFile.exists()) {
                        result = 1;
                        break;
                    }
                }
                rooted = result == 1;

                if (!rooted) {
                    Process p = null;
                    try {
                        // Any output line from "which su" counts as rooted. Failures are caught
                        // below and count as not rooted.
                        p = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        if (in.readLine() != null) {
                            rooted = true;
                        }
                    } catch (Throwable t) {
                        // 'which' is missing or failed, treat as not rooted
                    } finally {
                        if (p != null) p.destroy();
                    }
                }
            }

            // The dialog does not stop onCreate; setup goes on behind it, and the app ends only
            // when the button is pressed.
            if (rooted) {
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this, 0);
                alertDialogBuilder.setTitle("Checking for Rooted Devices");
                alertDialogBuilder.setMessage("Your device IS rooted. Rooted devices are not aloud. Click below to exit.");
                alertDialogBuilder.setIcon(R.drawable.ic_dialog_alert);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        // finish closes this screen and System.exit(0) then ends the whole
                        // process.
                        System.exit(0);
                    }
                };

                alertDialogBuilder.setPositiveButton("Click here to exit", dialogClickListener);
                alertDialogBuilder.show();
            }
        }

        Context context = this.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        try {
            // The string form of the PackageInfo is searched with contains for the listed package
            // names; if the lookup fails, it keeps its empty default.
            this.packageInfo = packageManager.getPackageInfo(getPackageName(), 0).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // offerMigration repeats these checks and also requires the target package to be
        // installed.
        if (this.packageInfo.contains("com.dudesolutions.sdcm01") && !getLegalAccepted().contains("Migrated-In")) {
            offerMigration();
        }

        if (this.packageInfo.contains("edu.utah.em.uheadsup") && !getLegalAccepted().contains("Migrated-In")) {
            offerMigration();
        }

        if (settingsHelper == null) {
            settingsHelper = new DeviceHelper(getApplicationContext());
        }

        refreshInProgress = false;

        // Migration in from a previous package
        intentScheme = getIntent().getScheme();

        if (intentScheme != null && (intentScheme.contains("sdcm01-migrate-in") || intentScheme.contains("uheadsup-migrate-in"))) {
            String objectContents = getIntent().getData().toString();
            CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);
            // The schema is upgraded before any migrated values are written.
            cgDatabaseHelper.upgradeSchema();
            String[] substrings = objectContents.split(",");

            if (substrings.length > 1) {
                String accountEmail = substrings[0];
                // The email is the text after "//" in the first comma part; without "//" an empty
                // email is stored.
                String[] emailSubs = accountEmail.split("//");
                if (emailSubs.length > 1) {
                    accountEmail = emailSubs[1];
                } else {
                    accountEmail = "";
                }

                if (accountEmail != null) {
                    cgDatabaseHelper.setEncryptedAccountEmail(accountEmail);
                }

                String accountPassword = substrings[1];
                if (accountPassword != null) {
                    cgDatabaseHelper.saveEncryptedAccountPassword(accountPassword);
                }

                if (substrings.length > 2) {
                    for (int i = 2; i < substrings.length; i++) {
                        String planEntry = substrings[i];
                        // guid/password/title/version/authtype
                        String[] planFields = planEntry.split("/");
                        // Entries with fewer than five slash-separated fields are skipped.
                        if (planFields.length > 4) {
                            String planGuid = planFields[0];
                            String planPassword = planFields[1];
                            String planTitle = planFields[2];
                            // A version that is not all digits is passed as null.
                            Integer planVersion = planFields[3].matches("\\d+") ? Integer.valueOf(planFields[3]) : null;
                            String planAuthType = planFields[4];
                            // ORGID -99 queues the plan for startPublicationDownload, and
                            // migrationPending makes onCreate start that download later.
                            cgDatabaseHelper.insertPublication(planTitle, planGuid, planAuthType, planPassword, "-1", planVersion, -99);
                            migrationPending = true;
                        }
                    }

                }
            }
            cgDatabaseHelper.close();
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String scheme = extras.getString("scheme");

            if (scheme != null && scheme.length() > 0) {
                // Sends the account and every playbook except userlist ones back in the same comma
                // and slash format that the migrate-in branch parses. A playbook's password is
                // included only for password auth.
                if (intentScheme.contains("icoedu-migrate-out")) {
                    // Send the account and playbook list back to the previous package
                    StringBuilder sbMigrateOut = new StringBuilder();
                    String migrateTargetPackage = null;

                    if (scheme.contains("-sdcm01")) {
                        sbMigrateOut.append("sdcm01-migrate-in://");
                        migrateTargetPackage = "com.dudesolutions.sdcm01";
                    }

                    if (scheme.contains("-uheadsup")) {
                        sbMigrateOut.append("uheadsup-migrate-in://");
                        migrateTargetPackage = "edu.utah.em.uheadsup";
                    }

                    CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);
                    sbMigrateOut.append(cgDatabaseHelper.getAccountEmail() + "," + cgDatabaseHelper.getDecryptedAccountPassword());

                    Cursor cursor = cgDatabaseHelper.db.query("CGPublication", new String[]{"PUBGUID", "AUTHTYPE", "PASSWORD", "X_PASSWORD", "VERSION", "PUBTITLE", "X_PUBTITLE"}, null, null, null, null, null);

                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                String thisAuth = cgDatabaseHelper.getColumnValue(cursor, "AUTHTYPE");

                                if (!thisAuth.contains("userlist")) {
                                    String pubGuid = cgDatabaseHelper.getColumnValue(cursor, "PUBGUID");

                                    String thisPassword = "";
                                    if (thisAuth.contains("password")) {
                                        thisPassword = cgDatabaseHelper.getColumnValue(cursor, "PASSWORD");
                                    }

                                    String thisVersion = cgDatabaseHelper.getColumnValue(cursor, "VERSION");
                                    String thisTitle = cgDatabaseHelper.getColumnValue(cursor, "PUBTITLE");

                                    sbMigrateOut.append("," + pubGuid + "/" + thisPassword + "/" + thisTitle + "/" + thisVersion + "/" + thisAuth);
                                }

                            } while (cursor.moveToNext());
                        }

                        // The reply goes only to an installed target package, and sending it
                        // records Migrated-Out, which hides the app banner in refreshPlanList.
                        if (migrateTargetPackage != null && isPackageInstalled(migrateTargetPackage)) {
                            cgDatabaseHelper.setLegalAccepted("Migrated-Out");
                            Uri uri = Uri.parse(sbMigrateOut.toString());
                            Intent iMigrate = new Intent(Intent.ACTION_VIEW, uri);
                            iMigrate.setPackage(migrateTargetPackage);
                            startActivity(iMigrate);
                        }
                    }

                    cursor.close();
                    cgDatabaseHelper.close();
                }
            }

            // A restart extra resets the passcode check. A guid awaiting the passcode is opened
            // directly when authFlag is set, or sent to the passcode screen as request 111.
            if (extras.getBoolean("restart")) {
                passcodeChecked = false;

                if (pendingPubGuid != null) {
                    if (extras.getBoolean("authFlag")) {
                        Intent docIntent = new Intent(this, DocTocActivity.class);
                        docIntent.putExtra("PubGUID", pendingPubGuid);
                        docIntent.putExtra("ev", eventParam);
                        startActivity(docIntent);
                    } else {
                        Intent passcodeIntent = new Intent(this, PasscodeManagePasswordActivity.class);
                        passcodeIntent.putExtra("data", pendingPubGuid);
                        passcodeIntent.putExtra("type", 0);
                        startActivityForResult(passcodeIntent, 111);
                    }
                    pendingPubGuid = null;
                }
            }
        } else {
            // A launch without extras forgets any earlier passcode verification.
            passcodeVerified = false;
            passcodeChecked = true;
        }

        pendingPubGuid = null;

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().setFlags(WindowManager
                .LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);

        String packageName = this.getApplicationContext().getPackageName();

        TextView appNameText = findViewById(R.id.appName);
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        /*
         * Start migration check
         */
        CgDatabase cgDatabaseHelper = new CgDatabase(this);
        cgDatabaseHelper.open();
        cgDatabaseHelper.upgradeSchema();
        // Leftover queued rows with ORGID -1 are deleted on every start. Migrated rows with -99
        // are kept for the download started later in onCreate.
        cgDatabaseHelper.db.delete("CGPublication", "orgId = -1 ", null);
        String migrationSuccess = null;

        CgDatabase tempDbHelper = new CgDatabase(this);
        tempDbHelper.open();
        migrationSuccess = tempDbHelper.getSixDotThreeDotOne();

        // The SixDotThreeDotOne setting moves an old stored password into encrypted storage. Not
        // OK plus a stored password marks it OLD; OLD copies the password and marks it OK, so the
        // copy happens once.
        if (((migrationSuccess == null) || !migrationSuccess.equals("OK")) && (settingsHelper.getStoredAccountPassword() != null) && (settingsHelper.getStoredAccountPassword().length() > 0)) {
            settingsHelper.getStoredAccountPassword();
            tempDbHelper.setSixDotThreeDotOne("OLD");
        }

        migrationSuccess = tempDbHelper.getSixDotThreeDotOne();

        if ((migrationSuccess != null) && migrationSuccess.equals("OLD")) {
            tempDbHelper.saveEncryptedAccountPassword(settingsHelper.getStoredAccountPassword());
            tempDbHelper.setSixDotThreeDotOne("OK");
        }

        tempDbHelper.close();

        /*
         * End migration check
         */

        userEmail = cgDatabaseHelper.getAccountEmail();
        String userPass = cgDatabaseHelper.getDecryptedAccountPassword();
        String userGuid = cgDatabaseHelper.getAppDevGuid();

        Cursor userPubCursor = cgDatabaseHelper.queryAllPublications();

        // With no playbooks, no email and showLoginOnStart set, the database is reset and login
        // opens. For the two listed source packages this happens only when the other listed
        // package is not installed.
        if (packageInfo.contains("com.dudesolutions.sdcm01") || packageInfo.contains("edu.utah.em.uheadsup")) {
            if (!isPackageInstalled("com.iba.incaseofaca")) {
                if ((userPubCursor.getCount() == 0) && (userEmail.length() == 0) && showLoginOnStart) {
                    cgDatabaseHelper.clearAll();
                    cgDatabaseHelper.initialize();
                    Intent selectActivity = new Intent(this, LoginActivity.class);
                    startActivity(selectActivity);
                }
            }
        } else {
            if ((userPubCursor.getCount() == 0) && (userEmail.length() == 0) && showLoginOnStart) {
                cgDatabaseHelper.clearAll();
                cgDatabaseHelper.initialize();
                Intent selectActivity = new Intent(this, LoginActivity.class);
                startActivity(selectActivity);
            }
        }

        userPubCursor.close();

        showUpdatesIfPending();

        webView = findViewById(R.id.webview_compontent);

        ImageButton infoButton = findViewById(R.id.info_button);
        infoButton.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        loadingLayout = findViewById(R.id.loading);
        baseUrl = "https://backend.example";

        loadingText = findViewById(R.id.pbWaiting);

        playbooksButton = findViewById(R.id.btnPlaybooks);
        issuesButton = findViewById(R.id.btnIssues);
        accessButton = findViewById(R.id.btnAccess);
        alertsButton = findViewById(R.id.btnAlerts);
        moreButton = findViewById(R.id.btnMore);

        ImageButton panicButton = findViewById(R.id.btnPanic);
        // The counts are loaded before the listener is set so the first tap sees current data.
        loadPanicEvents();
        if (panicButton != null) {
            panicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityIntent;
                    // One panic event opens its detail directly, several open the list, and none
                    // shows a toast.
                    if (panicEventCount == 1) {
                        activityIntent = new Intent(MainActivity.this, EventDetailActivity.class);
                        if (eventId.length() > 0) {
                            activityIntent.putExtra("EventID", eventId);
                        }
                        if (eventName.length() > 0) {
                            activityIntent.putExtra("eventName", eventName);
                        }
                        activityIntent.putExtra("PubTitle", "Alert");
                    } else if (panicEventCount > 1) {
                        activityIntent = new Intent(MainActivity.this, PanicActivity.class);
                    } else {
                        Toast.makeText(MainActivity.this,
                                getText(R.string.noPanicEvents),
                                Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    activityIntent.putExtra("topBarColor", "ICCOrange");
                    startActivity(activityIntent);
                }
            });
        }

        ImageButton attachmentsButton = findViewById(R.id.btnAttachments);
        loadDiagramEvent();
        if (attachmentsButton != null) {
            attachmentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One attachment: document types are written to the app's external Downloads
                    // folder and opened in an outside viewer, and any other type opens
                    // DiagaramActivity. Several attachments open AttachmentActivity; none shows a
                    // toast.
                    if (attachmentCount == 1) {
                        // diagramEventId is set by loadDiagramEvent whenever attachmentCount is
                        // positive.
                        final int eventId = Integer.parseInt(diagramEventId);
                        Intent activityIntent;
                        if (diagramType.equalsIgnoreCase("pdf") || diagramType.equalsIgnoreCase("docx") ||
                                diagramType.equalsIgnoreCase("doc") || diagramType.equalsIgnoreCase("xlsx") || diagramType.equalsIgnoreCase("xls")) {
                            // Document attachments are written to a file and opened in an external viewer
                            CgDatabase cgDb = ReportStoreFactory.createStore(MainActivity.this);
                            final byte[] eventAttachment = cgDb.getEventDiagramData(eventId);
                            FileOutputStream fos;
                            try {
                                File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                String path = Objects.requireNonNull(mediaStorageDir).getPath();

                                final String extension = diagramType.toLowerCase();

                                // A fixed file name, so each opened attachment overwrites the
                                // previous one of the same extension.
                                File attachFile = new File(path + "/" + "icoDiagram" + "." + extension);
                                attachFile.createNewFile();
                                fos = new FileOutputStream(attachFile);
                                fos.write(eventAttachment, 0, eventAttachment.length);
                                fos.close();

                                if (attachFile.exists()) {
                                    // The file is shared through the app's FileProvider authority,
                                    // built from the package name plus ".fileProvider".
                                    Uri attachUri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getPackageName() + ".fileProvider", attachFile);
                                    Intent windocIntent = new Intent(android.content.Intent.ACTION_VIEW);
                                    if (extension.equalsIgnoreCase("pdf")) {
                                        windocIntent.setDataAndType(attachUri, "application/pdf");
                                    }
                                    if (extension.equalsIgnoreCase("docx")) {
                                        windocIntent.setDataAndType(attachUri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                                    }
                                    if (extension.equalsIgnoreCase("doc")) {
                                        windocIntent.setDataAndType(attachUri, "application/msword");
                                    }
                                    if (extension.equalsIgnoreCase("xlsx")) {
                                        windocIntent.setDataAndType(attachUri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                                    }
                                    if (extension.equalsIgnoreCase("xls")) {
                                        windocIntent.setDataAndType(attachUri, "application/vnd.ms-excel");
                                    }
                                    windocIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    // setFlags replaces the flags instead of adding to them, so
                                    // the intent ends up with only the read-grant flag.
                                    windocIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try {
                                        startActivity(windocIntent);
                                    } catch (ActivityNotFoundException e) {
                                        MaterialAlertDialogBuilder vwrAlertBuilder = new MaterialAlertDialogBuilder(MainActivity.this, 0);
                                        vwrAlertBuilder.setTitle("No " + extension + " File Viewer Installed");
                                        vwrAlertBuilder.setMessage("A file viewer for " + extension + " files could not be located on this device.");
                                        DialogInterface.OnClickListener vwrClickListener = new NoOpClickListener(MainActivity.this);
                                        vwrAlertBuilder.setPositiveButton("OK", vwrClickListener);
                                        vwrAlertBuilder.show();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            cgDb.close();
                        } else {
                            activityIntent = new Intent(MainActivity.this, DiagaramActivity.class);

                            activityIntent.putExtra("EventID", Integer.toString(eventId));
                            startActivity(activityIntent);
                        }
                    } else if (attachmentCount > 1) {
                        Intent attachActivity = new Intent(MainActivity.this, AttachmentActivity.class);
                        startActivity(attachActivity);
                    } else {
                        Toast.makeText(MainActivity.this,
                                getText(R.string.noAttachEvents),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        }
        cgDatabaseHelper.close();

        // Watch the activity lifecycle for the PIN lock
        AppViewModel appViewModel = AppViewModel.getInstance();
        Application application = getApplication();
        PinStatus activityWatcher = new PinStatus(application);
        // The new watcher replaces the view model's PinStatus. It gets lifecycle callbacks only
        // when a PIN is set, and unregistering first stops this object from being registered
        // twice.
        appViewModel.pinStatus = activityWatcher;
        if (activityWatcher.isPinSet()) {
            activityWatcher.application.unregisterActivityLifecycleCallbacks(activityWatcher);
            activityWatcher.application.registerActivityLifecycleCallbacks(activityWatcher);
        }

        // Each bottom button gets its own MenuClickListener for this activity.
        playbooksButton.setOnClickListener(new MenuClickListener(this));
        issuesButton.setOnClickListener(new MenuClickListener(this));
        accessButton.setOnClickListener(new MenuClickListener(this));
        alertsButton.setOnClickListener(new MenuClickListener(this));
        moreButton.setOnClickListener(new MenuClickListener(this));

        updateButtonBadge();

        // Mark the playbooks button as the current selection
        int selectedColor;
        // The playbooks button is tinted as the current tab.
        selectedColor = ContextCompat.getColor(this, R.color.iccBlue);
        playbooksButton.setTextColor(selectedColor);
        playbooksButton.getCompoundDrawables()[1].setTint(selectedColor);

        swipeRefresh = findViewById(R.id.swipeRefresh);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh redraws the list and, when any playbook is flagged
                        // UPDATEAVAILABLE = 'Y', also asks to download the updates.
                        if (CgDatabase.cipher == null) {
                            CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(MainActivity.this, 1);
                        }

                        SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(MainActivity.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        Cursor cursor = db.query("CGPublication", new String[]{"_id", "PubID", "PubGUID", "PubTitle", "X_PubTitle", "PubDetail", "X_PUBDETAIL", "Version", "LastUpdate", "OrgName", "X_OrgName", "ImageFormat", "ImageData", "X_ImageData", "UpdateAvailable", "ISLIBRARYFLAG", "DEPENDPUBGUIDLIST", "OrgID"}, "(UPDATEAVAILABLE = 'Y')", null, null, null, "sequence");

                        if (cursor.getCount() > 0) {
                            refreshPlanList("called from toRefresh because pending updates");
                            confirmDownload();
                        } else {
                            refreshPlanList("called from toNOTRefresh");
                        }
                        cursor.close();
                        dbHelper.close();
                        db.close();
                    }
                });

        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is enabled only while the page is scrolled to the top, so
                // scrolling back up within the list is not taken as a refresh.
                if (webView.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Pages loaded from file URLs may not read other files or other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Once the page loads, the loading panel hides and the list shows.
                loadingLayout.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @SuppressLint("SimpleDateFormat")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // icoc: open a playbook
                if (url.startsWith("icoc:")) {
                    String pubguidClicked = url.substring(5);
                    Date currentDate = new Date(System.currentTimeMillis());
                    // The default expiry is the current time in milliseconds doubled, which is far
                    // in the future. A playbook with no parsable expiry is therefore never treated
                    // as expired.
                    Date doubleTimeExpire = new Date(System.currentTimeMillis() * 2);

                    CgDatabase cgDatabaseHelper = new CgDatabase(MainActivity.this);
                    cgDatabaseHelper.open();
                    Cursor cursor = cgDatabaseHelper.queryPublicationByGuid(pubguidClicked);
                    String updFlag = "";
                    String pubAuthType = cgDatabaseHelper.getColumnValue(cursor, "AUTHTYPE");

                    if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                        updFlag = cgDatabaseHelper.getColumnValue(cursor, "UPDATEAVAILABLE");
                        // the plan's expiry date: the text before the first space of PLANEXPIRATION
                        String planExpiration = cgDatabaseHelper.getColumnValue(cursor, "PLANEXPIRATION");
                        // PLANEXPIRATION is read as "M/d/yyyy" text before its first space; with
                        // no space after the first character, the default stays in force.
                        if (planExpiration.indexOf(" ") > 0) {
                            try {
                                doubleTimeExpire = new SimpleDateFormat("M/d/yyyy").parse(planExpiration.substring(0, planExpiration.indexOf(" ")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (updFlag.equals("Y")) {
                            selectedRequest.authType = cgDatabaseHelper.getColumnValue(cursor, "AUTHTYPE");
                            selectedRequest.password = cgDatabaseHelper.getColumnValue(cursor, "PASSWORD");
                            selectedRequest.pubGuid = cgDatabaseHelper.getColumnValue(cursor, "PUBGUID");
                            selectedRequest.pubTitle = cgDatabaseHelper.getColumnValue(cursor, "PUBTITLE");
                        }
                    }
                    cursor.close();
                    cgDatabaseHelper.close();

                    // An available update takes priority over expiry, and an expired playbook
                    // shows a notice instead of opening. Each dialog or launch is debounced to
                    // once per second through lastClickTime.
                    if (updFlag.equals("Y")) {
                        DialogFragment newFragment = ConfirmDialogFragment.newInstance(MainActivity.this, "Update Available", "An update to this Playbook is available.\nDo you want to update it now?");
                        long curClickTime = System.currentTimeMillis();
                        if (curClickTime > (lastClickTime + 1000)) {
                            lastClickTime = curClickTime;
                            newFragment.show(MainActivity.this.getSupportFragmentManager(), "ConfirmUpdate");
                        }
                    } else if (doubleTimeExpire.before(currentDate)) {
                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(MainActivity.this, 0);
                        alertDialogBuilder.setTitle("This playbook has expired.");
                        alertDialogBuilder.setMessage("Contact your administrator to update");
                        alertDialogBuilder.setPositiveButton("OK", null);
                        long curClickTime = System.currentTimeMillis();
                        if (curClickTime > (lastClickTime + 1000)) {
                            lastClickTime = curClickTime;
                            alertDialogBuilder.show();
                        }
                    } else {
                        passcodeChecked = true;
                        // Playbooks with userlistpin auth go through the passcode screen: type 3
                        // when a PIN is set, type 0 otherwise. The guid is kept in pendingPubGuid,
                        // and the result returns to onActivityResult as request 111.
                        if (pubAuthType.equalsIgnoreCase("userlistpin")) {
                            if (passcodeChecked || (!passcodeVerified)) {
                                view.goBack();
                                long curClickTime = System.currentTimeMillis();
                                if (curClickTime > (lastClickTime + 1000)) {
                                    lastClickTime = curClickTime;
                                    Intent intent;
                                    if (((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet()) {
                                        intent = new Intent(MainActivity.this, PasscodeManagePasswordActivity.class);
                                        intent.putExtra("type", 3);
                                    } else {
                                        intent = new Intent(MainActivity.this, PasscodeManagePasswordActivity.class);
                                        intent.putExtra("type", 0);
                                    }
                                    intent.putExtra("data", pubguidClicked);

                                    pendingPubGuid = pubguidClicked;
                                    startActivityForResult(intent, 111);
                                }
                                return true;
                            } else {
                                Intent docTocIntent = new Intent(MainActivity.this, DocTocActivity.class);
                                docTocIntent.putExtra("PubGUID", pubguidClicked);
                                docTocIntent.putExtra("ev", eventParam);
                                docTocIntent.putExtra("appBannerHTML", appBanner);
                                pendingPubGuid = null;

                                long curClickTime = System.currentTimeMillis();
                                if (curClickTime > (lastClickTime + 1000)) {
                                    lastClickTime = curClickTime;
                                    startActivity(docTocIntent);
                                } else {
                                    System.out.println("skipping dup launch");
                                }
                            }
                        } else {
                            Intent docTocIntent = new Intent(MainActivity.this, DocTocActivity.class);
                            docTocIntent.putExtra("PubGUID", pubguidClicked);
                            docTocIntent.putExtra("ev", eventParam);
                            docTocIntent.putExtra("appBannerHTML", appBanner);
                            pendingPubGuid = null;

                            long curClickTime = System.currentTimeMillis();
                            if (curClickTime > (lastClickTime + 1000)) {
                                lastClickTime = curClickTime;
                                startActivity(docTocIntent);
                            } else {
                                System.out.println("skipping dup launch");
                            }
                        }
                    }
                }
                // icod: ask to delete a playbook
                if (url.startsWith("icod:")) {
                    // The guid is kept until the ConfirmDelete dialog calls onConfirm, which
                    // deletes it, or onCancel, which forgets it.
                    deletePubGuid = url.substring(5);

                    CgDatabase cgDatabaseHelper = new CgDatabase(MainActivity.this);
                    cgDatabaseHelper.open();
                    Cursor cursor = cgDatabaseHelper.queryPublicationByGuid(deletePubGuid);
                    String pubTitle = "";

                    if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                        pubTitle = cgDatabaseHelper.getColumnValue(cursor, "PUBTITLE");
                    }
                    cursor.close();
                    cgDatabaseHelper.close();

                    DialogFragment newFragment = ConfirmDialogFragment.newInstance(MainActivity.this, "Confirm Delete", "Do you really want to delete \n" + pubTitle + "?");
                    newFragment.show(MainActivity.this.getSupportFragmentManager(), "ConfirmDelete");
                }

                // sort: store the new order of the playbooks
                if (url.startsWith("sort:")) {
                    // The payload is a comma list of item ids such as "pub12". The 3-character
                    // prefix is stripped and sequence numbers from 1 are written in list order, so
                    // "sort:pub12,pub5" gives row 12 sequence 1 and row 5 sequence 2.
                    String values = url.substring(5);
                    String[] pubIds = values.split(",");
                    long sequence = 1;

                    if (CgDatabase.cipher == null) {
                        CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(MainActivity.this, 1);
                    }

                    SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(MainActivity.this);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    for (String pubID : pubIds) {
                        if ((pubID != null) && (pubID.length() > 0)) {
                            pubID = pubID.substring(3);
                            // Long.parseLong turns the id into a number before it goes into the
                            // SQL text.
                            String sql = "update CGPublication set sequence = " + sequence + " where PUBID = " + Long.parseLong(pubID);
                            try {
                                db.execSQL(sql);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            sequence = sequence + 1;
                        }
                    }
                    dbHelper.close();
                    db.close();
                }

                // cancelico: cancel the running download
                if (url.startsWith("cancelico:")) {
                    String pubguidClicked = url.substring(10);

                    // Acts only when the link names the download in progress. The request itself
                    // still finishes, but the flag stops its import, and the queued row and
                    // pending request are removed.
                    if (pendingRequest != null) {
                        if (pendingRequest.pubGuid.equals(pubguidClicked)) {
                            downloadCancelled = true;
                            CgDatabase cgDatabaseHelper = new CgDatabase(MainActivity.this);
                            cgDatabaseHelper.open();
                            cgDatabaseHelper.deletePublicationData(pubguidClicked);
                            cgDatabaseHelper.close();
                            if (pendingRequests != null && pendingRequests.size() > 0) {
                                for (Iterator<UpdateInfo> iterator = pendingRequests.iterator(); iterator.hasNext(); ) {
                                    if (iterator.next().pubGuid.contentEquals(pubguidClicked)) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }

                // market: links are handed to whichever app handles them.
                if (url.contains("market:")) {
                    Uri uri = Uri.parse(url);
                    Intent link = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(link);
                    return true;
                }
                return true;
            }

        });

        // Extras can carry the same values as a deep link. handleIntentData runs here only for the
        // listed schemes, and runs again unconditionally further down, where the cleared data
        // keeps the link from being handled twice.
        if (extras != null) {
            returnParam = extras.getString("ret");
            dblParam = extras.getString("dbl");
            dbcParam = extras.getString("dbc");
            pubGuidParam = extras.getString("pg");
            eventParam = extras.getString("ev");

            intentData = getIntent().getData();
            if (intentData != null) {
                if (intentData.getScheme().contains("iba-icoc") || intentData.getScheme().startsWith("com.dudesolutions") || intentData.getScheme().startsWith("edu.utah.em.uheadsup")) {
                    handleIntentData();
                }
            }
        }

        if (extras != null) {
            pubGuid = extras.getString("PubGUID");
            String msgTitle = extras.getString("msgtitle");
            String msgBody = extras.getString("msgbody");
            // Only show the push message for a playbook if the plan has not expired

            if (pubGuid != null && msgTitle != null && msgBody != null) {
                // The message is shown only if the expiry is not before now. The default expiry is
                // far in the future, as in the list links.
                long currentTime = System.currentTimeMillis();
                Date displayTime = new Date(currentTime);
                Date expireTime = new Date(System.currentTimeMillis() * 2);

                cgDatabaseHelper = ReportStoreFactory.createStore(this);
                Cursor cursor = cgDatabaseHelper.queryPublicationByGuid(pubGuid);

                cursor.moveToFirst();
                if ((cursor.getCount() > 0) && !(cursor.isNull(cursor.getColumnIndex("PLANEXPIRATION")))) {
                    String planExpiration = cursor.getString(cursor.getColumnIndex("PLANEXPIRATION"));
                    // Only expiry values longer than 10 characters are parsed. "MM/dd/yyyy" is 10
                    // characters, so a first space at 9 means a one-digit month and the
                    // "M/dd/yyyy" pattern is used.
                    if (planExpiration.length() > 10) {
                        int firstSpace = planExpiration.indexOf(" ");
                        String thisDate = planExpiration.substring(0, firstSpace);

                        String regDateFormat = "MM/dd/yyyy";
                        if (firstSpace == 9) {
                            regDateFormat = "M/dd/yyyy";
                        }

                        SimpleDateFormat inputFormat = new SimpleDateFormat(regDateFormat);

                        try {
                            expireTime = inputFormat.parse(thisDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                cursor.close();
                cgDatabaseHelper.close();

                if (!expireTime.before(displayTime)) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, 0);
                    dialogBuilder.setTitle(R.string.icoAppLongName);

                    String pubTitle;

                    cgDatabaseHelper = ReportStoreFactory.createStore(this);
                    cursor = cgDatabaseHelper.queryPublicationByGuid(pubGuid);

                    pubTitle = "";
                    if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                        pubTitle = cgDatabaseHelper.getColumnValue(cursor, "PUBTITLE");
                    }

                    cgDatabaseHelper.close();

                    StringBuilder sbMsg = new StringBuilder();
                    sbMsg.append(msgBody);
                    sbMsg.append("\n");
                    sbMsg.append("\n");
                    sbMsg.append("Do you want to open \n");
                    sbMsg.append(pubTitle);
                    sbMsg.append("\n");
                    sbMsg.append("playbook?");

                    dialogBuilder.setMessage(sbMsg.toString());

                    dialogBuilder.setIcon(R.drawable.ic_dialog_alert);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent docTocIntent = new Intent(MainActivity.this, DocTocActivity.class);
                            docTocIntent.putExtra("PubGUID", pubGuid);
                            startActivity(docTocIntent);
                        }
                    };

                    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    };

                    dialogBuilder.setPositiveButton("Yes", dialogClickListener);
                    dialogBuilder.setNegativeButton("No", dialogClickListener2);
                    dialogBuilder.show();
                }
            } else if (msgTitle != null && msgBody != null) {
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, 0);
                dialogBuilder.setTitle(R.string.icoAppLongName);

                StringBuilder sbMsg = new StringBuilder();
                sbMsg.append(msgBody);

                dialogBuilder.setMessage(sbMsg.toString());

                dialogBuilder.setIcon(R.drawable.ic_dialog_alert);

                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                };

                dialogBuilder.setPositiveButton("OK", okClickListener);
                dialogBuilder.show();
            }

            int requestCode = extras.getInt("requestCode");
            int resultCode = extras.getInt("resultCode");

            // A requestCode above 0 in the extras replays an activity result here, with the
            // launching intent as the data.
            if (requestCode > 0) {
                onActivityResult(requestCode, resultCode, getIntent());
            }

            String stringLogoutFlag = extras.getString("logoff");
            // A logoff extra clears the PIN callback, then refreshes with the logout caller text
            // so the login screen opens if no playbooks are left.
            if (stringLogoutFlag != null && stringLogoutFlag.equals("logoff")) {
                returnResult();
                refreshPlanList("refresh after logout");
            }
        }

        // Amazon devices register through ADM. Other devices need Play services: a fixable problem
        // shows the resolution dialog, while anything else closes the screen, and FCM registration
        // is skipped in both cases.
        if (Build.MANUFACTURER.contains("Amazon")) {
            registerAdmMessaging();
        } else {
            // Check device for Play Services before registering for push
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int availabilityResult = apiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            boolean playServicesAvailable;
            if (availabilityResult != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(availabilityResult)) {
                    apiAvailability.getErrorDialog(this, availabilityResult, 0, null).show();
                } else {
                    finish();
                }
                playServicesAvailable = false;
            } else {
                playServicesAvailable = true;
            }
            if (playServicesAvailable) {
                registerFcmToken();
            }
        }

        handleIntentData();

        // Downloads the playbooks queued by a migrate-in link, once.
        if (migrationPending) {
            startPublicationDownload();
            migrationPending = false;
        }

        // Remove library playbooks which no other playbook depends on
        HashMap<String, String> libraryGuids = new HashMap<String, String>();
        HashMap<String, String> dependGuids = new HashMap<String, String>();

        cgDatabaseHelper = ReportStoreFactory.createStore(this);
        Cursor cursor = cgDatabaseHelper.queryAllPublications();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Guids are lower-cased on both sides so matching ignores case. Libraries L1 and L2
            // with one plan depending on "l1" leave only L2 to be removed.
            do {
                String isLibrary = cgDatabaseHelper.getColumnValue(cursor, "ISLIBRARYFLAG");
                String pubGuid = cgDatabaseHelper.getColumnValue(cursor, "PUBGUID").toLowerCase();
                String dependList = cgDatabaseHelper.getColumnValue(cursor, "DEPENDPUBGUIDLIST").toLowerCase();

                if (isLibrary.equalsIgnoreCase("Y") && !libraryGuids.containsKey(pubGuid)) {
                    libraryGuids.put(pubGuid, pubGuid);
                }

                if (dependList != null) {
                    String[] dependentSplit = dependList.split(",");
                    for (String dependentPubGuid : dependentSplit) {
                        if (!dependGuids.containsKey(dependentPubGuid)) {
                            dependGuids.put(dependentPubGuid, dependentPubGuid);
                        }
                    }
                }
            } while (cursor.moveToNext());

            // Every guid named in any DEPENDPUBGUIDLIST is taken off the library set, and what
            // remains is deleted.
            Set<String> dependKeys = dependGuids.keySet();
            for (String key : dependKeys) {
                libraryGuids.remove(key);
            }

            Set<String> keys = libraryGuids.keySet();
            for (String pubGuidDelete : keys) {
                cgDatabaseHelper.removePublication(pubGuidDelete);
            }
        }

        cgDatabaseHelper.close();

        /* Encrypt old database records if not already set */

        cgDatabaseHelper = new CgDatabase(this);
        cgDatabaseHelper.open();

        cursor = cgDatabaseHelper.db.query(
                "CGSettings",
                new String[]{"ISENCRYPTEDYN"},
                null, null, null, null, null);
        // With a settings row, legacy data is migrated unless ISENCRYPTEDYN is already Y, and the
        // flag is then set. Without a settings row, migration runs only if publications exist;
        // with none, the flag is left unset.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                String isEncryptedYN = "";
                if (cursor.moveToFirst()) {
                    isEncryptedYN = cgDatabaseHelper.getColumnValue(cursor, "ISENCRYPTEDYN");
                }

                if (!isEncryptedYN.equalsIgnoreCase("Y")) {
                    cgDatabaseHelper.migrateLegacyData();
                }

                cgDatabaseHelper.setIsEncrypted("Y");

            } else {
                Cursor publicationCursor = cgDatabaseHelper.queryAllPublications();
                if (publicationCursor == null) {
                    cgDatabaseHelper.setIsEncrypted("Y");
                } else if (publicationCursor.getCount() > 0) {
                    cgDatabaseHelper.migrateLegacyData();
                    cgDatabaseHelper.setIsEncrypted("Y");
                }
            }
        } else {
            cgDatabaseHelper.setIsEncrypted("Y");
        }

        cursor.close();
        cgDatabaseHelper.close();

        cgDatabaseHelper = new CgDatabase(this);
        cgDatabaseHelper.open();
        cursor = cgDatabaseHelper.queryAllPublications();

        if (cursor != null && (cursor.getCount() > 0)) {
            String pubId = "";
            String pubDateTime = "";

            cursor.moveToFirst();
            do {
                pubDateTime = cgDatabaseHelper.getColumnValue(cursor, "LASTUPDATE");
                pubId = cgDatabaseHelper.getColumnValue(cursor, "PUBID");

                if ((pubDateTime != null) && (pubDateTime.length() > 0)) {
                    // Values that already start with "20" are taken as year-first and left alone.
                    if (!pubDateTime.startsWith("20")) {
                        // reformat M/d/yyyy time into yyyy/MM/dd time, padding month and day to two digits
                        String[] dateTime = pubDateTime.split("/");
                        // The old form is month/day/year followed by two more space-separated
                        // parts. "3/7/YYYY 10:05:00 AM" becomes "YYYY/03/07 10:05:00 AM".
                        String[] yearAndTime = dateTime[2].split(" ");

                        String monthPart = "";
                        String dayPart = "";
                        if (dateTime[0].length() == 1) {
                            monthPart = "0" + dateTime[0];
                        }
                        if (dateTime[1].length() == 1) {
                            dayPart = "0" + dateTime[1];
                        }

                        String newDateTime = "";
                        if (monthPart.length() > 0 && dayPart.length() > 0) {
                            newDateTime = yearAndTime[0] + "/" + monthPart + "/" + dayPart + " " + yearAndTime[1] + " " + yearAndTime[2];
                        } else if (monthPart.length() > 0) {
                            newDateTime = yearAndTime[0] + "/" + monthPart + "/" + dateTime[1] + " " + yearAndTime[1] + " " + yearAndTime[2];
                        } else if (dayPart.length() > 0) {
                            newDateTime = yearAndTime[0] + "/" + dateTime[0] + "/" + dayPart + " " + yearAndTime[1] + " " + yearAndTime[2];
                        } else {
                            newDateTime = yearAndTime[0] + "/" + dateTime[0] + "/" + dateTime[1] + " " + yearAndTime[1] + " " + yearAndTime[2];
                        }

                        ContentValues values = new ContentValues();
                        values.put("LASTUPDATE", newDateTime);

                        String[] columns = {"pubId"};

                        Cursor publicationCursor = cgDatabaseHelper.db.query("CGPublication", columns, "pubId=?", new String[]{pubId}, null, null, null);
                        // The row is updated only when it is found by pubId.
                        if (publicationCursor != null && publicationCursor.getCount() > 0) {
                            // Publication exists, so update
                            String selection = "pubId=" + pubId;
                            cgDatabaseHelper.db.update("CGPublication", values, selection, null);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        cgDatabaseHelper.close();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The prompt is shown only when the active network is both available and connected.
        boolean isOnline = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
        if (isOnline) {
            /* Offer to submit incident reports waiting while offline */
            if (CgDatabase.cipher == null) {
                CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this, 1);
            }

            SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor pendingCursor = db.query("CGIRWAITING", new String[]{"IRDATE", "IREVENT"}, null, null, null, null, "IRDATE");
            if ((pendingCursor != null) && (pendingCursor.getCount() > 0)) {
                MaterialAlertDialogBuilder reportsDialogBuilder = new MaterialAlertDialogBuilder(this, 0);
                String reportCount = Integer.toString(pendingCursor.getCount());
                // A single report uses the singular words "report" and "it"; any other count uses
                // "reports" and "them".
                String reportsMessage = pendingCursor.getCount() == 1
                        ? getString(R.string.foundReportsDescription, reportCount, "report", "it")
                        : getString(R.string.foundReportsDescription, reportCount, "reports", "them");
                reportsDialogBuilder.setTitle(R.string.foundReportsWaiting);
                reportsDialogBuilder.setMessage(reportsMessage);
                // The three buttons submit every waiting report, dismiss the dialog, or delete
                // them all.
                reportsDialogBuilder.setPositiveButton("Submit All", new PendingFormSubmitter(this));
                reportsDialogBuilder.setNegativeButton("Submit Later", new DismissListener(this));
                reportsDialogBuilder.setNeutralButton("Delete All", new ClearReportsListener(this));
                reportsDialogBuilder.show();
            }
            pendingCursor.close();

            dbHelper.close();
            db.close();
        }
    }

    @Override
    public void onDestroy() {
        // The repeating check-in stops when the activity is destroyed, and then the cache is
        // cleared; a failure there is only printed.
        handler.removeCallbacks(periodicTask);
        pollingScheduled = false;

        super.onDestroy();

        try {
            DeviceHelper.clearCache(this);
        } catch (Exception ignoreException) {
            ignoreException.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Releases the camera and stops the tone from TorchAndTone, and stops the repeating
        // check-in, whenever the screen leaves the foreground.
        TorchAndTone.releaseCamera();
        TorchAndTone.stopTone();

        refreshInProgress = false;

        handler.removeCallbacks(periodicTask);
        pollingScheduled = false;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshInProgress = false;

        AlertCache alertCache = new AlertCache(this);
        // The alert lists are prepared before the refresh so the unread counts it updates have
        // data to work on.
        alertCache.ensureLists();
        refreshPlanList("called from onResume");

        boolean PIN = ((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet();

        // Posts the first check-in a minute after resuming. onPause always clears the flag, so a
        // normal pause and resume cycle lands on this branch; if the flag were still set, the task
        // would be removed instead.
        if (!pollingScheduled) {
            handler.postDelayed(periodicTask, 60000);
            pollingScheduled = true;
        } else {
            handler.removeCallbacks(periodicTask);
            pollingScheduled = false;
        }
    }

    @Override
    public void onStart() {
        // handleIntentData runs on every start, before super.onStart; the cleared intent data
        // keeps a link from being handled twice.
        handleIntentData();

        super.onStart();
    }

    @Override
    public void onStop() {
        refreshInProgress = false;

        handler.removeCallbacks(periodicTask);
        pollingScheduled = false;

        // The cached email is dropped whenever the screen stops being visible; onCreate and
        // onActivityResult read it again from the database.
        userEmail = "";

        super.onStop();
    }

    // Asks the user to answer the active poll for a playbook. OK opens PollForm in WebViewActivity
    // with the account details in the query string; both buttons clear pollDialogShowing.
    public void showActivePoll(final String pubGuid, final String pubTitle) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, 0);
        dialogBuilder.setTitle("Answer Active Poll");
        dialogBuilder.setMessage("Please answer the active poll.");

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CgDatabase cgDatabaseHelper = new CgDatabase(MainActivity.this);
                cgDatabaseHelper.open();

                String email = "";
                String password = "";
                String appDevGuid = "";

                Cursor cursor = cgDatabaseHelper.querySettings();
                if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                    email = cgDatabaseHelper.getAccountEmail();
                    password = cgDatabaseHelper.getDecryptedAccountPassword();
                    appDevGuid = cgDatabaseHelper.getAppDevGuid();
                }

                cgDatabaseHelper.close();

                StringBuilder sd = new StringBuilder();

                sd.append("https://backend.example");
                sd.append("/AppBackend/PollForm/");
                sd.append("?PUR_GUID=" + pubGuid);

                try {
                    email = URLEncoder.encode(email, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The email is always sent, even when empty.
                sd.append("&em=" + email);

                String replacementString = "&pw=&adg=";

                // With an email, the URL ends "&pw=<password>&adg=<guid>", both URL-encoded;
                // without one it ends with blank "&pw=&adg=".
                if (email.length() > 0) {
                    if (password != null && password.length() > 0) {
                        try {
                            password = URLEncoder.encode(password, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    sd.append("&pw=" + password);

                    try {
                        appDevGuid = URLEncoder.encode(appDevGuid, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    replacementString = "&adg=" + appDevGuid;
                }

                sd.append(replacementString);

                Intent webIntent = new Intent(MainActivity.this, WebViewActivity.class);
                String url = sd.toString();
                webIntent.putExtra("urlLoad", url);
                webIntent.putExtra("postData", "");
                webIntent.putExtra("titleLoad", pubTitle);
                startActivity(webIntent);
                pollDialogShowing = false;
            }
        };
        dialogBuilder.setPositiveButton("OK", okClickListener);

        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pollDialogShowing = false;
            }
        };
        dialogBuilder.setNegativeButton("Cancel", cancelClickListener);

        Dialog dialog = dialogBuilder.create();

        // A dialog returned by create is not yet showing, so this shows it every time and sets the
        // flag.
        if (!dialog.isShowing()) {
            dialog.show();
            pollDialogShowing = true;
        }
    }

    // Offers PIN setup on the UI thread when no PIN is set and the account has a stored password
    // or device guid.
    public void showPendingPrompt() {
        long currentTimeMillis = System.currentTimeMillis();
        if (lastPollCheckTime != 0) {
            // Calls within 15000 ms of the previous call only move the timestamp forward and
            // return. Calls at 0, 10 and 20 seconds let only the first one through, because each
            // gap is measured from the call before it.
            if ((currentTimeMillis - lastPollCheckTime) < 15000) {
                lastPollCheckTime = currentTimeMillis;
                return;
            }
        } else {
            lastPollCheckTime = currentTimeMillis;
        }

        if (refreshInProgress) {
            return;
        }

        // refreshInProgress stays true until a lifecycle method or the passcode result clears it,
        // so the prompt runs at most once per foreground visit.
        refreshInProgress = true;

        if (((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet()) {
            return;
        }

        CgDatabase cgDatabaseHelper = new CgDatabase(getApplicationContext());
        cgDatabaseHelper.open();
        String userPassword = cgDatabaseHelper.getDecryptedAccountPassword();
        cgDatabaseHelper.close();

        cgDatabaseHelper = new CgDatabase(getApplicationContext());
        cgDatabaseHelper.open();
        String appDevGuid = cgDatabaseHelper.getAppDevGuid();
        cgDatabaseHelper.close();

        // Goes ahead when at least one of the password and the device guid is non-empty.
        if ((userPassword != null || appDevGuid != null) && !((userPassword == null || userPassword.length() == 0) && appDevGuid.length() == 0)) {
            runOnUiThread(new PinSetupPrompt(this));
        }
    }

    // Opens the download confirmation when any playbook is flagged UPDATEAVAILABLE = 'Y';
    // confirmDownload itself prevents duplicate dialogs.
    public void showUpdatesIfPending() {
        if (CgDatabase.cipher == null) {
            CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this, 1);
        }

        SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query("CGPublication", new String[]{"_id", "PubID", "PubGUID", "PubTitle", "X_PubTitle", "PubDetail", "X_PUBDETAIL", "Version", "LastUpdate", "OrgName", "X_OrgName", "ImageFormat", "ImageData", "X_ImageData", "UpdateAvailable", "ISLIBRARYFLAG", "DEPENDPUBGUIDLIST", "OrgID"}, "(UPDATEAVAILABLE = 'Y')", null, null, null, "sequence");
        if (cursor.getCount() > 0) {
            confirmDownload();
        }

        cursor.close();
        dbHelper.close();
        db.close();
    }

    // attachmentCount is the number of events with a diagram type, and the first such row supplies
    // the id and type the attachments button uses for a single attachment.
    public final void loadDiagramEvent() {
        CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);

        Cursor cursor = cgDatabaseHelper.queryEventsWithType();
        attachmentCount = cursor.getCount();

        if (attachmentCount > 0) {
            if (cursor.moveToFirst()) {
                diagramEventId = cgDatabaseHelper.getColumnValue(cursor, "EVENTID");
                diagramType = cgDatabaseHelper.getColumnValue(cursor, "DIAGRAMTYPE");
            }
        }

        cursor.close();
        cgDatabaseHelper.close();
    }

    // Counts type "A" events whose description is longer than 60 characters. The first pass leaves
    // eventId and eventName from the last such row; the second pass replaces them with the first
    // row's values when that row qualifies. Rows [long, short, long] give a count of 2 and the
    // first row's id.
    public final void loadPanicEvents() {
        CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);

        Cursor cursor = cgDatabaseHelper.queryEventsByType("A");
        int eventTotal = cursor.getCount();
        panicEventCount = 0;
        if (eventTotal > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String currentEventName = cgDatabaseHelper.getColumnValue(cursor, "EVENTDESCRIPTION");
                if (currentEventName.length() > 60) {
                    panicEventCount = panicEventCount + 1;
                    eventId = cgDatabaseHelper.getColumnValue(cursor, "EVENTID");
                    eventName = cgDatabaseHelper.getColumnValue(cursor, "EVENTNAME");
                }
                cursor.moveToNext();
            }
        }

        if (eventTotal > 0) {
            cursor.moveToFirst();
            String currentEventName = cgDatabaseHelper.getColumnValue(cursor, "EVENTDESCRIPTION");
            if (currentEventName.length() > 60) {
                eventId = cgDatabaseHelper.getColumnValue(cursor, "EVENTID");
                eventName = cgDatabaseHelper.getColumnValue(cursor, "EVENTNAME");
            }
            while (cursor.moveToNext()) {
                currentEventName = cgDatabaseHelper.getColumnValue(cursor, "EVENTDESCRIPTION");
            }
        }

        cursor.close();
        cgDatabaseHelper.close();
    }

    // Any package lookup failure counts as not installed.
    public final boolean isPackageInstalled(String packagename) {
        Context context = this.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // A registration is sent only when the ADM class exists on the device. With no registration id
    // yet, ADM registration is started; otherwise the existing id is sent with the extra true
    // flag. Any failure is only printed.
    public void registerAdmMessaging() {
        try {
            boolean hasADM = false;

            // Amazon Device Messaging is only available where its class is present
            try {
                Class.forName("com.amazon.device.messaging.ADM");
                hasADM = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                hasADM = false;
            }
            if (hasADM) {
                ADM adm = new ADM(MainActivity.this);
                String registrationId = adm.getRegistrationId();
                if (adm.getRegistrationId() == null) {
                    adm.startRegister();
                } else {
                    PushRegistrar pushRegistrar = new PushRegistrar(MainActivity.this);
                    pushRegistrar.sendRegistration(registrationId, 7, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Only "Y" opens the privacy agreement page. With a stored email, appDevGUID, password and
    // email_address are posted as a URL-encoded JSON object in the AppReqJSON field. Without an
    // email, the field is sent empty.
    public void openPrivacyAgreement(String showAgreement) {
        if (showAgreement.contentEquals("Y")) {
            CgDatabase cgDatabaseHelper = ReportStoreFactory.createStore(this);
            Cursor cursor = cgDatabaseHelper.querySettings();
            int count = cursor.getCount();
            String encodedRequest = "";
            String email;
            String password;
            String appDevGuid;
            if (count > 0 && cursor.moveToFirst()) {
                email = cgDatabaseHelper.getAccountEmail();
                password = cgDatabaseHelper.getDecryptedAccountPassword();
                appDevGuid = cgDatabaseHelper.getAppDevGuid();
            } else {
                email = "";
                password = "";
                appDevGuid = "";
            }
            cursor.close();

            if (email.length() > 0) {
                JSONObject requestObject = new JSONObject();
                try {
                    requestObject.put("appDevGUID", appDevGuid);
                    requestObject.put("password", password);
                    requestObject.put("email_address", email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray requestArray = new JSONArray();
                requestArray.put(requestObject);
                String arrayText = requestArray.toString();
                // strip the surrounding brackets to send the bare object
                String objectText = arrayText.substring(1, arrayText.length() - 1);
                try {
                    encodedRequest = URLEncoder.encode(objectText, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cgDatabaseHelper.close();

            Intent privacyIntent = new Intent(this, WebViewActivity.class);
            privacyIntent.putExtra("urlLoad", "https://backend.example/AppAccount/privacyAgreement.aspx");
            privacyIntent.putExtra("titleLoad", getString(R.string.privacyAgree));
            privacyIntent.putExtra("postData", "AppReqJSON=" + encodedRequest);
            privacyIntent.putExtra("goingTo", "AppAccount");
            startActivity(privacyIntent);
        }
    }

    // Queues a single download prompt on the UI thread; further calls do nothing until the Update
    // button in confirmDownload clears updatePending.
    public void promptForUpdates() {
        if (updatePending) {
            return;
        }
        updatePending = true;
        runOnUiThread(new PlaybookDownloadPrompt(this));
    }

    // Performs one playbook download: it posts the form body, saves the response to a temporary
    // file in the external cache, and imports it into pendingRequest. Its result string tells
    // onPostExecute whether to continue the queue, ask for a password, or report a failure.
    public class PlaybookDownloadTask extends AsyncTask<String, Integer, String> {
        public final MainActivity mainActivity = MainActivity.this;

        @Override
        public String doInBackground(String... urlParams) {
            int done = 0;
            String responseText = "";

            try {

                URL urlHandle = new URL(Backend.url(urlParams[0]));

                HttpURLConnection connection = (HttpURLConnection) urlHandle.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the body's byte count in the default charset, and writeBytes
                // then sends one byte per character.
                connection.setRequestProperty("Content-Length", Integer.toString(urlParams[1].getBytes().length));
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParams[1]);
                wr.flush();
                wr.close();

                boolean hasPermission = false;
                MainActivity activity = MainActivity.this;
                if (activity != null) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        hasPermission = true;
                    }
                }

                // This message is returned unless the import runs and replaces it. That covers
                // storage being unavailable, a response of 100 bytes or fewer, and a cancelled
                // download.
                String str = "Playbook Load Failed";
                // the app's own external cache needs no storage permission from KitKat on
                if (hasPermission || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File cache = getExternalCacheDir();
                    String pathToSD = cache + "/icocTempFile.dat";
                    File outputFile = new File(pathToSD);
                    FileOutputStream fileOutStream = new FileOutputStream(outputFile);

                    InputStream inStream = connection.getInputStream();
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream));
                    String line = buffReader.readLine();

                    int statusCode = connection.getResponseCode();

                    // readLine strips line breaks, so the file holds the response with its lines
                    // joined; done counts the bytes written.
                    while (line != null) {
                        fileOutStream.write(line.getBytes());
                        done += line.getBytes().length;
                        line = buffReader.readLine();
                    }

                    buffReader.close();
                    fileOutStream.close();

                    // Responses of 100 bytes or fewer, or cancelled downloads, are not imported.
                    // The importer's database is closed and detached afterwards.
                    if ((done > 100) && (!downloadCancelled)) {
                        PublicationDownloader publicationDownloader = new PublicationDownloader(MainActivity.this);
                        int downloadResult = publicationDownloader.importPublication(pendingRequest, pathToSD);
                        str = publicationDownloader.statusMessage(downloadResult);

                        CgDatabase dbHelper = publicationDownloader.db;
                        if (dbHelper != null) {
                            dbHelper.close();
                            publicationDownloader.db = null;
                        }
                    }
                    // The temporary file is deleted whether or not an import ran.
                    outputFile.delete();
                }
                responseText = str;
            } catch (EOFException e) {
                return "Unable to retrieve all the contents. Please check your network connection.";
            } catch (IOException e) {
                return "Unable to retrieve content. Please check your network connection.";
            }

            return responseText;
        }

        @Override
        public void onPostExecute(String result) {
            // After a success, push registration is sent again, a playbook named by a deep link
            // opens once (pubGuidParam is then cleared), and the next queued row starts.
            if (result.equalsIgnoreCase("Successfully downloaded and saved")) {
                if (Build.MANUFACTURER.contains("Amazon")) {
                    registerAdmMessaging();
                } else {
                    registerFcmToken();
                }
                if (pubGuidParam != null && pubGuidParam.length() > 0) {
                    Intent docTocIntent = new Intent(MainActivity.this, DocTocActivity.class);
                    docTocIntent.putExtra("PubGUID", pubGuidParam);
                    docTocIntent.putExtra("ev", eventParam);
                    startActivity(docTocIntent);
                    pubGuidParam = "";
                }
                // continue with the next pending playbook
                startPublicationDownload();
            } else if (result.equals("User Not Authorized for Crisis Plan.")) {
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(MainActivity.this, 0);
                alertDialog.setTitle("Playbook Not Downloaded");
                alertDialog.setMessage("Your account is not authorized for this Playbook. If you think this is an error, please contact your administrator.");
                DialogInterface.OnClickListener dialogClickListener = new DismissClickListener(this);
                alertDialog.setPositiveButton("OK", dialogClickListener);

                alertDialog.show();
            } else if (result.startsWith("Password")) {
                Intent passwordIntent = new Intent(MainActivity.this, PasswordActivity.class);
                passwordIntent.putExtra("PublicationRequest", pendingRequest);

                startActivityForResult(passwordIntent, 201);
            } else {
                boolean hasPermission = false;
                MainActivity activity = MainActivity.this;
                if (activity != null) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        hasPermission = true;
                    }
                }

                // For other failures, a dialog about the storage permission appears only when
                // WRITE_EXTERNAL_STORAGE is not granted.
                if (hasPermission == false) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(MainActivity.this, 0);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage("The storage permission is not set.\n\n" +
                            "In order for our app to work, it needs permission to read and write to local storage. " +
                            "This is where we keep your playbooks, so they are accessible offline.\n\n" +
                            "Please approve the storage permission by going into Settings and grant permission there.");
                    DialogInterface.OnClickListener settingsClickListener = new SettingsDialogListener(this);
                    alertDialog.setNeutralButton("Settings", settingsClickListener);
                    DialogInterface.OnClickListener dialogClickListener = new CancelDownloadClickListener(this);
                    alertDialog.setPositiveButton("OK", dialogClickListener);
                    alertDialog.show();
                }
            }

            // The chain ends when nothing was left to queue or the download failed. The list is
            // then redrawn, the loading panel hidden, and the progress counters reset to 0.
            if (MainActivity.this.pendingUpdateCount <= 0 || !result.equalsIgnoreCase("Successfully downloaded and saved")) {
                refreshPlanList("called from onPostExecute unsuccessful");
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loadingText.setText(R.string.systemWaiting);
                MainActivity.this.planLoadedCount = 0;
                MainActivity.this.pendingUpdateCount = 0;
                MainActivity.this.libraryLoadedCount = 0;
            }
        }

        @Override
        public void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            super.onPreExecute();

            // Progress uses counters that startPublicationDownload already advanced. With
            // planLoadedCount 1 and planCount 2 the text starts "Loading 1 of 2 Plans...", and a
            // libraries line is added only when libraryCount is above 0.
            if (MainActivity.this.libraryCount > 0) {
                loadingText.setText("Loading " + MainActivity.this.planLoadedCount + " of " + MainActivity.this.planCount + " Plans...\n\n" + "Loading " + MainActivity.this.libraryLoadedCount + " of " + MainActivity.this.libraryCount + " Libraries...\n\n" + getString(R.string.systemWaiting));
            } else {
                loadingText.setText("Loading " + MainActivity.this.planLoadedCount + " of " + MainActivity.this.planCount + " Plans...\n\n" + getString(R.string.systemWaiting));
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

}
