/*
 * Builds a device check-in for the backend and applies the server's reply to local storage and to
 * the screen that asked for it. A caller constructs it with one activity and calls sendCheckin
 * with a source name. Each helper matches that name by substring, picks the activity and stores it
 * in the shared context field, so the field always holds the result of the most recent lookup.
 * sendCheckin reads account data, publications and banners from CgDatabase, packs them with device
 * details into one JSON object, and hands the URL and body to CheckinTask. The task posts in the
 * background, then on the main thread updates settings, publications, banners, polls, chats and
 * task lists before calling refresh methods on the source activity.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.internal.measurement.ColumnCipher;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.incaseof.support.AlertCache;
import app.incaseof.support.Backend;
import app.incaseof.support.BannerLoader;
import app.incaseof.support.IncidentDatabaseHelper;
import app.incaseof.support.Strings;
import app.incaseof.support.UpdateInfo;

import appmodel.AppViewModel;

import pinstate.PinStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinSync {
    /**
     * Shared by every helper and by the background task. Each helper overwrites it from its own
     * name argument, and CheckinTask.onPostExecute uses whatever value the last lookup left.
     */
    public Context context;
    /**
     * Set to true when a reply carries UpdatePub, AddUserListPub or LibraryPub, even with an empty
     * array. It is cleared only on the MainActivity path when publications changed. While it is
     * true, the first poll of a reply is never shown as a popup.
     */
    public boolean pubsUpdated = false;
    /**
     * Name given to sendCheckin. It picks the context and later decides which activity's refresh
     * methods onPostExecute calls. The test is a substring match, so any name containing, say,
     * AlertsActivity selects that screen.
     */
    public String sourceName = "";
    /**
     * Only the field for the constructor that was used is set; the other activity fields stay
     * null. The source name passed later must therefore name that same activity, or the lookup
     * assigns a null field to context.
     */
    public MainActivity mainActivity;
    public DocTocActivity docTocActivity;
    public IssueManagementActivity issueManagementActivity;
    public ShortcutsActivity shortcutsActivity;
    public MoreActivity moreActivity;
    public AlertsActivity alertsActivity;
    public ActiveLists activeLists;
    public ActivePollsActivity activePollsActivity;
    public MoreAccountActivity moreAccountActivity;

    /**
     * Each constructor stores its one activity. context stays unset until sendCheckin or a helper
     * picks it by name.
     */
    public CheckinSync(MainActivity _ma){
        mainActivity = _ma;
    }

    public CheckinSync(DocTocActivity _ma){
        docTocActivity = _ma;
    }

    public CheckinSync(IssueManagementActivity _ma){
        issueManagementActivity = _ma;
    }

    public CheckinSync(ShortcutsActivity _ma){
        shortcutsActivity = _ma;
    }

    public CheckinSync(MoreActivity _ma){
        moreActivity = _ma;
    }

    public CheckinSync(AlertsActivity _ma){
        alertsActivity = _ma;
    }

    public CheckinSync(ActiveLists _ma){
        activeLists = _ma;
    }

    public CheckinSync(ActivePollsActivity _ma){
        activePollsActivity = _ma;
    }

    public CheckinSync(MoreAccountActivity _ma){
        moreAccountActivity = _ma;
    }

    /**
     * Collects the check-in data and starts the upload, then returns at once; the network call and
     * reply handling run in CheckinTask. sName must contain the name of the activity given to the
     * constructor. The helpers called here run the same name lookup, so context ends on the same
     * activity it starts with. The database is opened before the cursor reads and closed only
     * after the payload is built.
     */
    public void sendCheckin(String sName){
        sourceName = sName;
        // If several checks matched, the later one would win. No activity name tested here
        // contains another, so at most one assignment applies.
        if (sourceName.contains("MainActivity")) {
            context = mainActivity;
        }
        if (sourceName.contains("DocTocActivity")) context = docTocActivity;
        if (sourceName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sourceName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sourceName.contains("MoreActivity")) context = moreActivity;
        if (sourceName.contains("AlertsActivity")) context = alertsActivity;
        if (sourceName.contains("ActiveLists")) context = activeLists;
        if (sourceName.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sourceName.contains("MoreAccountActivity")) context = moreAccountActivity;
        // One database handle serves both cursor loops and stays open until the payload is
        // complete.
        CgDatabase cgdb = new CgDatabase(context);
        cgdb.open();
        String uEmail = getUserEmail(sourceName);
        String uPass = getPassword(sourceName);
        String uAppGuid = getAppDevGuid(sourceName);
        // A null password, and a null or empty app GUID, become empty strings, so those two fields
        // are always sent as text.
        if (null == uPass) uPass = "";
        if (null == uAppGuid || uAppGuid.length() < 1) uAppGuid = "";
        // args[0] is the endpoint, which the task passes through Backend.url. args[1] is filled
        // with the request body once the payload is built.
        String[] args = new String[2];
        args[0] = "https://backend.example/AppBackend/ICCcheckin/";
        JSONArray pubs = new JSONArray();
        JSONObject pubObj;
        // Each publication row becomes one object holding PubGUID, PubVersion and PubDate, read
        // from the PUBGUID, VERSION and LASTUPDATE columns. Rows keep cursor order, and an empty
        // table yields an empty LocalPubs array.
        Cursor pCurs = cgdb.queryAllPublications();
        if (pCurs.getCount() > 0) {
            if (pCurs.moveToFirst()) {
                while (!pCurs.isAfterLast()) {
                    int columnCount = pCurs.getColumnCount();
                    pubObj = new JSONObject();
                    for (int a = 0; a < columnCount; a++) {
                        String columnName = pCurs.getColumnName(a);
                        if (columnName != null) {
                            try {
                                pubObj.put("PubGUID", cgdb.getColumnValue(pCurs, "PUBGUID"));
                                pubObj.put("PubVersion", cgdb.getColumnValue(pCurs, "VERSION"));
                                pubObj.put("PubDate", cgdb.getColumnValue(pCurs, "LASTUPDATE"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    pubs.put(pubObj);
                    pCurs.moveToNext();
                }
            }
        }
        // Closed before the banner query; the shared cgdb handle stays open for it.
        pCurs.close();

        JSONArray banners = new JSONArray();
        JSONObject banObj;
        // Each stored banner adds an object holding only its BannerGUID. These objects are sent as
        // LocalBanners, and no banners gives an empty array.
        Cursor bCurs = cgdb.queryBanners();
        if (bCurs.getCount() > 0) {
            if (bCurs.moveToFirst()) {
                while (!bCurs.isAfterLast()) {
                    int colCount = bCurs.getColumnCount();
                    banObj = new JSONObject();
                    for (int a = 0; a < colCount; a++) {
                        try {
                            banObj.put("BannerGUID", cgdb.getColumnValue(bCurs, "BANNERGUID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    banners.put(banObj);
                    bCurs.moveToNext();
                }
            }
        }
        bCurs.close();

        // All puts share one try block, so a JSONException from any of them skips every put after
        // it. The check-in is still sent with the fields written so far.
        JSONObject checkin = new JSONObject();
        try {
            checkin.put("deviceid", getDeviceId(sourceName));
            checkin.put("email_address", uEmail);
            checkin.put("appDevGUID", uAppGuid);
            checkin.put("password", uPass);
            // DeviceName carries the same secure ANDROID_ID as deviceid. getAndroidDeviceId reads
            // it through the activity chosen by the name lookup.
            checkin.put("DeviceName", getAndroidDeviceId(sourceName));
            checkin.put("DeviceModel", getDeviceModel());
            String manufacturer = android.os.Build.MANUFACTURER;
            String platformStr;
            // A manufacturer string containing the vendor name checked here reports a separate
            // platform value; any other device reports Android. The same test below picks the
            // lowercase platform field.
            if (manufacturer.contains("Amazon")) {
                platformStr = "Kindle";
            } else platformStr = "Android";
            checkin.put("DeviceOS", platformStr);
            checkin.put("DeviceVersion", getOsVersion());
            // VendorUUID is the push token available right now. On the Firebase path that is the
            // token stored by an earlier completion, so the first check-in on a device may send an
            // empty string.
            checkin.put("VendorUUID", getPushRegistrationId(sourceName));
            checkin.put("BuildVersion", getBuildNumber(sourceName));
            checkin.put("AppVersion", getAppVersionName(sourceName));
            checkin.put("BundleID", getBundleId(sourceName));
            // hasPINset is Y or N, taken from the shared view model's PIN status. The cast
            // requires pinStatus to hold a PinStatus.
            if (((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet())
                checkin.put("hasPINset", "Y");
            else checkin.put("hasPINset", "N");
            checkin.put("LocalPubs", pubs);
            checkin.put("LocalBanners", banners);
            // notifytype and isprod have the same fixed values on every request.
            checkin.put("notifytype", "7");
            String platform;
            if (manufacturer.contains("Amazon"))
                platform = "kindle";
            else platform = "android";
            checkin.put("platform", platform);
            checkin.put("isprod", "Y");
            // Example: model text "Maker Model1 (dev1)" on platform android with release 13 gives
            // "Maker Model1 (dev1) / android / 13 (SDK: 33)".
            checkin.put("misc", getDeviceModel() + " / " + platform + " / " + getOsVersion());

            String tzo;
            try {
                // getRawOffset excludes daylight saving, so this is the zone's standard offset in
                // minutes. Example: -18000000 ms becomes -18000 s, then -300. A 5:45 zone
                // (20700000 ms) gives 345.
                int rawOffset = TimeZone.getDefault().getRawOffset();
                tzo = Integer.toString((rawOffset / 1000) / 60);
            } catch (UnsupportedOperationException ex) {
                ex.printStackTrace();
                tzo = "";
            }
            checkin.put("tzOffset", tzo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The handle is closed before the task starts, so the background thread never uses it.
        cgdb.close();
        JSONArray checkins = new JSONArray();
        checkins.put(checkin);
        // Wrapping the object in an array and stripping the first and last characters turns
        // "[{...}]" into "{...}". The body is therefore the bare object text.
        String postRequest = checkins.toString();
        args[1] = postRequest.substring(1, postRequest.length() - 1);
        // Runs asynchronously, so sendCheckin returns before any response arrives.
        new CheckinTask().execute(args);
    }

    /**
     * Returns the push registration ID for this device, or an empty string when none is available
     * yet. On the ADM path, a missing ID starts registration and the caller gets an empty string.
     * On the Firebase path, a fresh token is requested asynchronously and stored in
     * CGSettings.FCMTOKEN when it arrives, while this method returns the token an earlier
     * completion stored. Any other exception is printed and also yields an empty string.
     */
    public String getPushRegistrationId(String sName) {
        if (sName.contains("MainActivity")) context = mainActivity;
        if (sName.contains("DocTocActivity")) context = docTocActivity;
        if (sName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sName.contains("MoreActivity")) context = moreActivity;
        if (sName.contains("AlertsActivity")) context = alertsActivity;
        if (sName.contains("ActiveLists")) context = activeLists;
        if (sName.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sName.contains("MoreAccountActivity")) context = moreAccountActivity;
        String regId = "";
        boolean isAmazon = android.os.Build.MANUFACTURER.contains("Amazon");
        try {
            if (isAmazon) {
                boolean amazonAvailable = true;
                // Looking up the class first means a device without the ADM library falls through
                // with an empty ID and never reaches the ADM constructor.
                try {
                    Class.forName("com.amazon.device.messaging.ADM");
                } catch (ClassNotFoundException ex) {
                    // ADM library is not available.
                    amazonAvailable = false;
                    ex.printStackTrace();
                }
                if (amazonAvailable) {
                    ADM adm = new ADM(context);
                    String admId = adm.getRegistrationId();
                    // A null ID means the device has no registration yet. startRegister is asked
                    // for one, and this call still returns an empty string.
                    if (adm.getRegistrationId() == null) {
                        adm.startRegister();
                    } else {
                        regId = admId;
                    }
                }
            } else {
                try {
                    // The listener runs later, after this method has returned. What it writes to
                    // CGSettings only affects later calls.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed token request returns early and leaves the stored token
                            // unchanged.
                            if (!task.isSuccessful()) {
                                task.getException();
                                return;
                            }
                            // Store the new messaging token
                            String vToken = task.getResult();
                            // Each direct IncidentDatabaseHelper use in this file first creates
                            // the static CgDatabase.cipher if it is still null. Once created, the
                            // same instance is reused.
                            if (null == CgDatabase.cipher) CgDatabase.cipher = new ColumnCipher(context, 1);
                            IncidentDatabaseHelper databaseHelper = new IncidentDatabaseHelper(context);
                            SQLiteDatabase db = databaseHelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("FCMTOKEN", vToken);
                            // CGSettings is handled as a single row. If any row exists, an update
                            // with no WHERE clause rewrites FCMTOKEN in every row; otherwise a
                            // first row is inserted.
                            Cursor sCursor = db.query("CGSettings", new String[]{"FCMTOKEN"}, null, null, null, null, null);
                            if ((sCursor != null) && (sCursor.getCount() > 0)) {
                                db.update("CGSettings", values, null, null);
                            } else {
                                db.insert("CGSettings", null, values);
                            }
                            databaseHelper.close();
                            db.close();
                        }
                    });
                    // Read the last stored messaging token
                    if (null == CgDatabase.cipher) CgDatabase.cipher = new ColumnCipher(context, 1);
                    IncidentDatabaseHelper databaseHelper = new IncidentDatabaseHelper(context);
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();
                    String vTokenStr = "";
                    // Reads FCMTOKEN from the first CGSettings row. With no rows, vTokenStr stays
                    // an empty string.
                    Cursor vCursor = db.query("CGSettings", new String[]{"FCMTOKEN"}, null, null, null, null, null);
                    if ((vCursor != null) && (vCursor.getCount() > 0)) {
                        if (vCursor.moveToFirst()) {
                            vTokenStr = vCursor.getString(0);
                        }
                    }
                    vCursor.close();
                    databaseHelper.close();
                    db.close();
                    regId = vTokenStr;
                } catch (UnsupportedOperationException ex) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return regId;
    }

    /**
     * Posts the check-in on a background thread and processes the reply on the main thread. It
     * uses the raw AsyncTask type, so execute must receive a String array holding exactly the URL
     * and then the body, which doInBackground casts back.
     */
    public class CheckinTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            HttpURLConnection linkConnection;
            // The cast relies on execute being called with a String[]; varargs pass that array
            // through unchanged.
            String[] dataToSend = (String[]) objects;
            String targetURL = dataToSend[0];
            String urlParameters = dataToSend[1];
            URL url;
            try {
                // Backend.url maps the endpoint before the connection is opened.
                url = new URL(Backend.url(targetURL));
                linkConnection = (HttpURLConnection) url.openConnection();
                linkConnection.setRequestMethod("POST");
                linkConnection.setRequestProperty("Content-Type",
                        "application/json");
                linkConnection.setRequestProperty("Accept", "application/json");
                // The length is computed from the same default-charset bytes that are written
                // below, so the header matches the body.
                linkConnection.setRequestProperty("Content-Length",
                        Integer.toString(urlParameters.getBytes().length));
                linkConnection.setRequestProperty("Content-Language", "en-US");
                linkConnection.setUseCaches(false);
                linkConnection.setDoInput(true);
                linkConnection.setDoOutput(true);
                // Writing the body sends the POST. Reading getInputStream afterwards waits for the
                // server's response.
                DataOutputStream wr = new DataOutputStream( linkConnection.getOutputStream ());
                wr.write(("" + urlParameters).getBytes());
                wr.flush();
                wr.close();
                StringBuilder sb = new StringBuilder();
                InputStream stream = linkConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                // Lines are joined without separators, which is harmless for JSON text.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                stream.close();
                return sb.toString();
            } catch (IOException e) {
                // Any IO failure, including an HTTP error status thrown from getInputStream,
                // returns this plain message instead of JSON. onPostExecute then fails to parse it
                // and treats the reply as empty.
                return "Unable to retrieve web page. URL may be invalid.";
            } finally {

            }
        }

        @Override
        public void onPostExecute(Object o) {
            onPostExecute((String) o);
        }

        /**
         * Applies the reply in a fixed order: settings and account status, publication changes,
         * banners, MainActivity prompts, app banner, polls, chats and task lists, then refresh
         * calls on the source screen. Each section has its own try block, so a missing or
         * malformed key aborts only that section. On an empty or unparsable reply, jObj stays an
         * empty object and isNull is true for every key. Only the banner GUID scan, the
         * MainActivity check and the final refresh calls still run.
         */
        public void onPostExecute(String result) {
            JSONObject jObj = new JSONObject();
            try {
                jObj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // pubsNeedUpdate chooses which refresh path runs at the end. pinCountStr and pLevel
            // carry the PIN count and privacy-agreement level out of the first section.
            boolean pubsNeedUpdate = false;
            String pinCountStr = "";
            String pLevel = "";
            if (jObj.length() > 0) {
                try {
                    if (null == CgDatabase.cipher) CgDatabase.cipher = new ColumnCipher(context, 1);
                    IncidentDatabaseHelper databaseHelper = new IncidentDatabaseHelper(context);
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();
                    // optString returns an empty string when PrefsPlaybooks is absent, so
                    // CGSettings is left untouched. Any other value overwrites PREFSPLAYBOOKS in
                    // every row, or inserts the first row.
                    String incoming = jObj.optString("PrefsPlaybooks");
                    switch (incoming.length()) {
                        case 0: break;
                        default: {
                            ContentValues values = new ContentValues();
                            values.put("PREFSPLAYBOOKS", incoming);
                            Cursor sCursor = db.query("CGSettings", new String[]{"PREFSPLAYBOOKS"}, null, null, null, null, null);
                            if ((sCursor != null) && (sCursor.getCount() > 0)) {
                                db.update("CGSettings", values, null, null);
                            } else {
                                db.insert("CGSettings", null, values);
                            }
                            sCursor.close();
                        }
                    }
                    databaseHelper.close();
                    db.close();

                    //Check values if args come back as an empty string
                    String accountAuth = jObj.getString("authenticated");
                    // needPINcount is kept only when present and non-empty. Otherwise pinCountStr
                    // stays empty, and MainActivity keeps its existing pinCount.
                    if (!jObj.isNull("needPINcount")){
                        if (jObj.getString("needPINcount").length() != 0) {
                            pinCountStr = jObj.getString("needPINcount");
                        }
                    }

                    // The privacy level is read only for authenticated accounts. Later, a level
                    // containing Y opens the agreement on MainActivity.
                    if (accountAuth.contentEquals("Y")) {
                        pLevel = jObj.getString("NeedsPrivacyAgreement");
                    }

                    // An N reply logs the device out locally, after re-picking context from
                    // sourceName. If a settings row exists, settings, the app banner and orphaned
                    // banners are cleared, and MainActivity is flagged and refreshed. The cached
                    // chat, checklist and poll lists are cleared in every N case.
                    if (accountAuth.contentEquals("N")){
                        if (sourceName.contains("MainActivity")) context = mainActivity;
                        if (sourceName.contains("DocTocActivity")) context = docTocActivity;
                        if (sourceName.contains("IssueManagementActivity")) context = issueManagementActivity;
                        if (sourceName.contains("ShortcutsActivity")) context = shortcutsActivity;
                        if (sourceName.contains("MoreActivity")) context = moreActivity;
                        if (sourceName.contains("AlertsActivity")) context = alertsActivity;
                        if (sourceName.contains("ActiveLists")) context = activeLists;
                        if (sourceName.contains("ActivePollsActivity")) context = activePollsActivity;
                        if (sourceName.contains("MoreAccountActivity")) context = moreAccountActivity;
                        CgDatabase cgdb = new CgDatabase(context);
                        cgdb.open();
                        Cursor sCursor = cgdb.querySettings();
                        if (sCursor.getCount() > 0) {
                            cgdb.clearSettings();
                            cgdb.setAppBanner("");
                            cgdb.cleanOrphanBanners();
                            if (sourceName.contains("MainActivity")) {
                                mainActivity.logoutFlag = "yep";
                                mainActivity.refreshPlanList("refresh after logout from ICCcheckin");
                            }
                        }
                        sCursor.close();
                        cgdb.close();
                        AlertCache cache = new AlertCache(context);
                        cache.clearChatLists();
                        cache.clearChecklistLists();
                        cache.clearPollLists();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            try {
                // A present UpdatePub sets pubsUpdated even when its array is empty. Only stored
                // publications whose version differs are flagged. Example: stored version 3 and
                // reply Version 4 marks that GUID and sets pubsNeedUpdate. A GUID whose stored
                // version reads as the text null is skipped.
                if (!jObj.isNull("UpdatePub")) {
                    setPubsUpdated(true);
                    JSONArray pubUpdate = jObj.getJSONArray("UpdatePub");
                    if (pubUpdate.length() > 0) {
                        JSONObject pubObj;
                        CgDatabase cgdb = new CgDatabase(context);
                        cgdb.open();
                        for (int i = 0; i < pubUpdate.length(); i++) {
                            pubObj = pubUpdate.getJSONObject(i);
                            // get throws on a missing key, which ends the loop for all remaining
                            // entries.
                            String pubGuid = pubObj.get("PubGUID").toString();
                            String pubVersion = pubObj.get("Version").toString();
                            String pubRetention = pubObj.get("IsLibraryFlag").toString();
                            String pubAuthType = pubObj.get("AuthType").toString();

                            String currentInDb = cgdb.getPublicationVersion(pubGuid);
                            if (!currentInDb.equalsIgnoreCase("null")) {
                                if (!pubVersion.equals(currentInDb)) {
                                    pubsNeedUpdate = true;
                                    cgdb.markUpdateAvailable(pubGuid);
                                }
                            }
                        }
                        cgdb.close();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Every entry with a non-empty PubGUID is removed locally and forces the update
                // path at the end.
                if (!jObj.isNull("RemovePub")) {
                    JSONArray pubUpdate = jObj.getJSONArray("RemovePub");
                    if (pubUpdate.length() > 0) {
                        CgDatabase cgdb = new CgDatabase(context);
                        cgdb.open();
                        JSONObject pubObj;
                        for (int i = 0; i < pubUpdate.length(); i++) {
                            pubObj = pubUpdate.getJSONObject(i);
                            String pubGuid = pubObj.get("PubGUID").toString();
                            if (pubGuid != null && pubGuid.length() > 0) {
                                cgdb.removePublication(pubGuid);
                                pubsNeedUpdate = true;
                            }
                        }
                        cgdb.close();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // addPubs stays null unless AddUserListPub has at least one entry. MainActivity uses
            // null versus non-null to choose between the update prompt and the PIN prompt.
            ArrayList<UpdateInfo> addPubs = null;
            try {
                if (!jObj.isNull("AddUserListPub")) {
                    setPubsUpdated(true);
                    JSONArray pubUpdate = jObj.getJSONArray("AddUserListPub");
                    if (pubUpdate.length() > 0) {
                        JSONObject pubObj;
                        for (int i = 0; i < pubUpdate.length(); i++) {
                            pubObj = pubUpdate.getJSONObject(i);
                            if (null == addPubs) addPubs = new ArrayList<UpdateInfo>();
                            UpdateInfo addPub = new UpdateInfo();
                            String pubGuid = pubObj.get("PubGUID").toString();
                            String pubTitle = pubObj.get("PubTitle").toString();
                            addPub.setPubGuid(pubGuid);
                            addPub.setPubTitle(pubTitle);
                            addPub.setAuthType("userlist");
                            addPubs.add(addPub);
                            pubsNeedUpdate = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<UpdateInfo> libraryPubs = null;
            try {
                // LibraryPub entries are built the same way as AddUserListPub, including the
                // userlist auth type, but go to a separate list.
                if (!jObj.isNull("LibraryPub")) {
                    setPubsUpdated(true);
                    JSONArray pubUpdate = jObj.getJSONArray("LibraryPub");
                    if (pubUpdate.length() > 0) {
                        JSONObject pubObj;
                        for (int i = 0; i < pubUpdate.length(); i++) {
                            pubObj = pubUpdate.getJSONObject(i);
                            if (null == libraryPubs) libraryPubs = new ArrayList<UpdateInfo>();
                            UpdateInfo addPub = new UpdateInfo();
                            String pubGuid = pubObj.get("PubGUID").toString();
                            String pubTitle = pubObj.get("PubTitle").toString();
                            addPub.setPubGuid(pubGuid);
                            addPub.setPubTitle(pubTitle);
                            addPub.setAuthType("userlist");
                            libraryPubs.add(addPub);
                            pubsNeedUpdate = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Starts as the set of all stored publication GUIDs, each mapped to itself. Each
            // PubBanner entry removes its publication, so afterwards it holds only the
            // publications this reply gave no banner for.
            HashMap<String, String> pubBannerGuids = new HashMap<String, String>();
            CgDatabase cgdb = new CgDatabase(context);
            cgdb.open();
            Cursor pubBannerGuidsCursor = cgdb.queryPubGuids();
            if (pubBannerGuidsCursor.getCount() > 0) {
                pubBannerGuidsCursor.moveToFirst();

                while (!pubBannerGuidsCursor.isAfterLast()) {
                    String pubGuid = cgdb.getColumnValue(pubBannerGuidsCursor, "PUBGUID");
                    pubBannerGuids.put(pubGuid, pubGuid);
                    pubBannerGuidsCursor.moveToNext();
                }
            }
            pubBannerGuidsCursor.close();
            cgdb.close();

            try {
                // Each entry updates the saved banner row for its publication when one exists, or
                // saves a new row, and then ensureBanner runs for its BannerGUID. A missing or
                // empty ShowOnSubMenusYN or ValidThru is stored as an empty string.
                if (!jObj.isNull("PubBanner")) {
                    JSONArray pubBanner = jObj.getJSONArray("PubBanner");
                    if (pubBanner.length() > 0) {
                        JSONObject bannerObj;
                        cgdb = new CgDatabase(context);
                        cgdb.open();
                        for (int ab = 0; ab < pubBanner.length(); ab++) {
                            bannerObj = pubBanner.getJSONObject(ab);
                            String bannerGUID = bannerObj.get("BannerGUID").toString();
                            String pubGUID = bannerObj.get("PubGUID").toString();
                            String valThru;
                            String showOnSub;
                            if (!bannerObj.isNull("ShowOnSubMenusYN") && bannerObj.get("ShowOnSubMenusYN").toString().length() > 0) showOnSub = bannerObj.get("ShowOnSubMenusYN").toString();
                            else showOnSub = "";
                            if (!bannerObj.isNull("ValidThru") && bannerObj.get("ValidThru").toString().length() > 0) valThru = bannerObj.get("ValidThru").toString();
                            else valThru = "";
                            Cursor savedBannersCursor = cgdb.queryPubBanner(pubGUID);
                            if (savedBannersCursor.getCount() > 0) {
                                if (savedBannersCursor.moveToFirst()) {
                                    cgdb.updatePubBanner(pubGUID, bannerGUID, valThru, showOnSub);
                                }
                            } else {
                                cgdb.savePubBanner(pubGUID, bannerGUID, valThru, showOnSub);
                            }
                            cgdb.ensureBanner(bannerGUID);
                            savedBannersCursor.close();
                            if (pubBannerGuids.containsKey(pubGUID)) pubBannerGuids.remove(pubGUID);
                        }
                        cgdb.close();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This test checks the context's toString rather than sourceName. For an Activity that
            // does not override toString, the text begins with its class name.
            if (context.toString().contains("MainActivity")) {
                mainActivity.pendingRequests = addPubs;
                mainActivity.libraryRequests = libraryPubs;
                // Pending user-list publications come first: the update prompt is shown and the
                // PIN prompt is skipped. Otherwise a reply count such as "2" sets pinCount to 2
                // and shows the pending prompt. With no count in the reply, the stored pinCount
                // decides, and 0 shows nothing.
                if (mainActivity.pendingRequests != null) {
                    mainActivity.promptForUpdates();
                } else {
                    if (pinCountStr != null && pinCountStr.length() > 0) {
                        mainActivity.pinCount = Integer.parseInt(pinCountStr);
                    }
                    if (mainActivity.pinCount > 0) {
                        mainActivity.showPendingPrompt();
                    }
                }
            }

            try {
                // Each AppBanner element overwrites APPBANNER, so with several elements the last
                // one is kept. MainActivity refreshes once per element.
                if (!jObj.isNull("AppBanner")) {
                    JSONArray appBanner = jObj.getJSONArray("AppBanner");
                    if (appBanner.length() > 0) {
                        if (null == CgDatabase.cipher) CgDatabase.cipher = new ColumnCipher(context, 1);
                        IncidentDatabaseHelper databaseHelper = new IncidentDatabaseHelper(context);
                        SQLiteDatabase db = databaseHelper.getWritableDatabase();
                        JSONObject bannerObj;
                        String bannerHtml;
                        for (int ab = 0; ab < appBanner.length(); ab++) {
                            bannerObj = appBanner.getJSONObject(ab);
                            bannerHtml = bannerObj.getString("AppBannerHTML");
                            ContentValues values = new ContentValues();
                            values.put("APPBANNER", bannerHtml);
                            Cursor sCursor = db.query("CGSettings", new String[]{"APPBANNER"}, null, null, null, null, null);
                            if ((sCursor != null) && (sCursor.getCount() > 0)) {
                                db.update("CGSettings", values, null, null);
                            } else {
                                db.insert("CGSettings", null, values);
                            }
                            sCursor.close();
                            if (mainActivity != null) mainActivity.refreshPlanList("showing App Banner from ICCcheckin");
                        }
                        databaseHelper.close();
                        db.close();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                AlertCache alertCache = new AlertCache(context);
                // A present Polls array replaces the cached poll list. If Polls is absent, the
                // cache is still cleared when the reply was a non-empty object. An empty or
                // unparsable reply leaves the cache alone.
                if (!jObj.isNull("Polls")) {
                    alertCache.clearPollLists();
                    JSONArray polls = jObj.getJSONArray("Polls");
                    JSONObject pollObj;
                    ArrayList<String> pGuids = new ArrayList<String>();
                    ArrayList<String> pNames = new ArrayList<String>();
                    String pGuid, pName;
                    for (int i = 0; i < polls.length(); i++) {
                        pollObj = polls.getJSONObject(i);
                        pGuid = pollObj.getString("PUR_GUID");
                        pName = pollObj.getString("PollName");
                        pGuids.add(pGuid);
                        pNames.add(pName);
                        alertCache.addPollItem(pGuid, pName);
                        // Only the first poll can pop up, and only on MainActivity. It also needs
                        // no poll dialog showing and pubsUpdated false; that flag may still be set
                        // from an earlier reply that was never reset.
                        if (i == 0 && !isPubsUpdated()){
                            if (sourceName.contains("MainActivity") && !MainActivity.pollDialogShowing) {
                                mainActivity.showActivePoll(pGuid, pName);
                            }
                        }
                    }
                    // AlertsActivity gets the GUID list only when at least one poll came back;
                    // otherwise it keeps its previous list.
                    if (pGuids.size() > 0) {
                        if (sourceName.contains("AlertsActivity")) {
                            alertsActivity.pollGuids = pGuids;
                        }
                    }
                } else if (jObj.length() > 0) {
                    alertCache.clearPollLists();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (!jObj.isNull("ServiceHost")) {
                    JSONArray services = jObj.getJSONArray("ServiceHost");
                    JSONObject servObj;
                    String serviceName = "";
                    String serviceURL = "";
                    for (int i = 0; i < services.length(); i++) {
                        servObj = services.getJSONObject(i);
                        serviceName = servObj.getString("serviceName");
                        serviceURL = servObj.getString("hostURL");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Chats replaces the cached chat list. Keys are prefixed, so EventID 42 becomes
                // chatplan:42. UnreadCount is passed both as text and as its parsed int, so "5" is
                // stored as "5" and 5.
                if (!jObj.isNull("Chats")) {
                    AlertCache alertCache = new AlertCache(context);
                    alertCache.clearChatLists();
                    JSONArray Chats = jObj.getJSONArray("Chats");
                    JSONObject chatObj;
                    String eKey;
                    String eName;
                    String eLatest;
                    String ePubTitle;
                    String eUnreadCount;
                    int eUnreadNumber;
                    String ePubGuid;
                    String eRefPub;
                    for (int i = 0; i < Chats.length(); i++) {
                        chatObj = Chats.getJSONObject(i);
                        eKey = "chatplan:" + chatObj.getString("EventID");
                        eName = chatObj.getString("ChatName");
                        eLatest = chatObj.getString("LatestActivity");
                        ePubTitle = chatObj.getString("PubTitle");
                        eUnreadCount = chatObj.getString("UnreadCount");
                        eUnreadNumber = Integer.parseInt(eUnreadCount);
                        ePubGuid = chatObj.getString("PubGUID");
                        eRefPub = chatObj.getString("RefPubGUID");
                        alertCache.addChatItem(eKey, eName, eLatest, ePubTitle, eUnreadCount, ePubGuid, eRefPub, eUnreadNumber);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Tasklists follows the chat pattern and replaces the cached checklist list. Keys
                // look like taskplan:42.
                if (!jObj.isNull("Tasklists")) {
                    AlertCache alertCache = new AlertCache(context);
                    alertCache.clearChecklistLists();
                    JSONArray TaskLists = jObj.getJSONArray("Tasklists");
                    JSONObject taskObj;
                    String taskKey;
                    String taskName;
                    String taskLatest;
                    String taskPubTitle;
                    String taskUnreadCount;
                    int taskUnreadNumber;
                    String taskPubGuid;
                    String taskRefPub;
                    for (int i = 0; i < TaskLists.length(); i++) {
                        taskObj = TaskLists.getJSONObject(i);
                        taskKey = "taskplan:" + taskObj.getString("EventID");
                        taskName = taskObj.getString("TaskName");
                        taskLatest = taskObj.getString("LatestActivity");
                        taskPubTitle = taskObj.getString("PubTitle");
                        taskUnreadCount = taskObj.getString("UnreadCount");
                        taskUnreadNumber = Integer.parseInt(taskUnreadCount);
                        taskPubGuid = taskObj.getString("PubGUID");
                        taskRefPub = taskObj.getString("RefPubGUID");
                        alertCache.addChecklistItem(taskKey, taskName, taskLatest, taskPubTitle, taskUnreadCount, taskPubGuid, taskRefPub, taskUnreadNumber);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When publications changed, MainActivity either opens the privacy agreement or
            // refreshes its list, then clears pubsUpdated. The other screens get their update or
            // highlight calls, and DocTocActivity gets the updates dialog instead of
            // stopRefreshing.
            if (pubsNeedUpdate){
                if (sourceName.contains("MainActivity")) {
                    if (pLevel.contains("Y")) mainActivity.openPrivacyAgreement(pLevel);
                    else mainActivity.refreshPlanList("called from ICCcheckin");
                    setPubsUpdated(false);
                }
                if (sourceName.contains("DocTocActivity")) docTocActivity.showUpdatesAvailableDialog();
                if (sourceName.contains("IssueManagementActivity")) issueManagementActivity.refresh();
                if (sourceName.contains("ShortcutsActivity")) shortcutsActivity.updateAlertsButton();
                if (sourceName.contains("MoreActivity")) moreActivity.updateAlertHighlight();
                if (sourceName.contains("AlertsActivity")) alertsActivity.highlightAlerts();
            }else {
                // With no publication changes, MainActivity may still open the privacy agreement,
                // and it always refreshes alert counts and its badge. DocTocActivity stops its
                // refresh indicator and updates its alert mark.
                if (sourceName.contains("MainActivity")){
                    if (pLevel.contains("Y")) mainActivity.openPrivacyAgreement(pLevel);
                    new AlertCache(mainActivity).refreshCounts();
                    mainActivity.updateButtonBadge();
                }
                if (sourceName.contains("IssueManagementActivity")) issueManagementActivity.refresh();
                if (sourceName.contains("DocTocActivity")) {
                    docTocActivity.stopRefreshing();
                    docTocActivity.updateAlertIndicator();
                }
                if (sourceName.contains("ShortcutsActivity")) shortcutsActivity.updateAlertsButton();
                if (sourceName.contains("MoreActivity")) moreActivity.updateAlertHighlight();
                if (sourceName.contains("AlertsActivity")) alertsActivity.highlightAlerts();
            }

            // Runs last on every reply for MainActivity, so pending banners are sent after all of
            // the reply's banner and settings writes.
            if (sourceName.contains("MainActivity")) {
                BannerLoader banners = new BannerLoader(mainActivity);
                banners.sendPendingBanners();
            }
        }
    }

    /**
     * Returns the secure ANDROID_ID, read through the context picked from sName.
     */
    @SuppressLint("HardwareIds")
    public String getDeviceId(String sName){
        if (sName.contains("MainActivity")) context = mainActivity;
        if (sName.contains("DocTocActivity")) context = docTocActivity;
        if (sName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sName.contains("MoreActivity")) context = moreActivity;
        if (sName.contains("AlertsActivity")) context = alertsActivity;
        if (sName.contains("ActiveLists")) context = activeLists;
        if (sName.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sName.contains("MoreAccountActivity")) context = moreAccountActivity;
        return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns this package's versionName, or an empty string if the package manager can't find the
     * package.
     */
    public String getAppVersionName(String sName){
        if (sName.contains("MainActivity")) context = mainActivity;
        if (sName.contains("DocTocActivity")) context = docTocActivity;
        if (sName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sName.contains("MoreActivity")) context = moreActivity;
        if (sName.contains("AlertsActivity")) context = alertsActivity;
        if (sName.contains("ActiveLists")) context = activeLists;
        if (sName.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sName.contains("MoreAccountActivity")) context = moreAccountActivity;
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    /**
     * Returns the package name through the application context of the activity picked by name.
     */
    public String getBundleId(String sname){
        if (sname.contains("MainActivity")) context = mainActivity;
        if (sname.contains("DocTocActivity")) context = docTocActivity;
        if (sname.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sname.contains("MoreActivity")) context = moreActivity;
        if (sname.contains("AlertsActivity")) context = alertsActivity;
        if (sname.contains("ActiveLists")) context = activeLists;
        if (sname.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sname.contains("MoreAccountActivity")) context = moreAccountActivity;
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Example: manufacturer "Maker", model "Model1" and device "dev1" give "Maker Model1 (dev1)".
     */
    public String getDeviceModel() {
        return Strings.concat(android.os.Build.MANUFACTURER, " ", android.os.Build.MODEL, " (", android.os.Build.DEVICE).append(")").toString();
    }

    /**
     * Reads the same ANDROID_ID as getDeviceId, through an Activity variable that the name lookup
     * replaces with the matching activity. context is assigned alongside it.
     */
    @SuppressLint("HardwareIds")
    public String getAndroidDeviceId(String sname){
        Activity activity = new Activity();
        if (sname.contains("MainActivity")) { activity = mainActivity; context = activity; }
        if (sname.contains("DocTocActivity")) { activity = docTocActivity; context = activity; }
        if (sname.contains("IssueManagementActivity")) { activity = issueManagementActivity; context = activity; }
        if (sname.contains("ShortcutsActivity")) { activity = shortcutsActivity; context = activity; }
        if (sname.contains("MoreActivity")) { activity = moreActivity; context = activity; }
        if (sname.contains("AlertsActivity")) { activity = alertsActivity; context = activity; }
        if (sname.contains("ActiveLists")) { activity = activeLists; context = activity; }
        if (sname.contains("ActivePollsActivity")) { activity = activePollsActivity; context = activity; }
        if (sname.contains("MoreAccountActivity")) { activity = moreAccountActivity; context = activity; }
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Example: release "13" on SDK 33 gives "13 (SDK: 33)".
     */
    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE + " (SDK: " + android.os.Build.VERSION.SDK_INT + ")";
    }

    /**
     * Returns versionCode as decimal text, so 57 becomes "57". It returns an empty string if the
     * package lookup fails.
     */
    public String getBuildNumber(String sName){
        if (sName.contains("MainActivity")) context = mainActivity;
        if (sName.contains("DocTocActivity")) context = docTocActivity;
        if (sName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sName.contains("MoreActivity")) context = moreActivity;
        if (sName.contains("AlertsActivity")) context = alertsActivity;
        if (sName.contains("ActiveLists")) context = activeLists;
        if (sName.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sName.contains("MoreAccountActivity")) context = moreAccountActivity;
        String buildNum;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            buildNum = Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            buildNum = "";
        }
        return buildNum;
    }

    /**
     * Each account lookup opens its own CgDatabase, reads one stored value and closes it before
     * returning. This one returns the account email.
     */
    public String getUserEmail(String sName){
        if (sName.contains("MainActivity")) context = mainActivity;
        if (sName.contains("DocTocActivity")) context = docTocActivity;
        if (sName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sName.contains("MoreActivity")) context = moreActivity;
        if (sName.contains("AlertsActivity")) context = alertsActivity;
        if (sName.contains("ActiveLists")) context = activeLists;
        if (sName.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sName.contains("MoreAccountActivity")) context = moreAccountActivity;
        CgDatabase cg = new CgDatabase(context);
        cg.open();
        String user = cg.getAccountEmail();
        cg.close();
        return user;
    }

    /**
     * Returns the stored app-device GUID. sendCheckin sends an empty string when it is null or
     * empty.
     */
    public String getAppDevGuid(String sName){
        if (sName.contains("MainActivity")) context = mainActivity;
        if (sName.contains("DocTocActivity")) context = docTocActivity;
        if (sName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sName.contains("MoreActivity")) context = moreActivity;
        if (sName.contains("AlertsActivity")) context = alertsActivity;
        if (sName.contains("ActiveLists")) context = activeLists;
        if (sName.contains("ActivePollsActivity")) context = activePollsActivity;
        if (sName.contains("MoreAccountActivity")) context = moreAccountActivity;
        CgDatabase cg = new CgDatabase(context);
        cg.open();
        String appDevGuid = cg.getAppDevGuid();
        cg.close();
        return appDevGuid;
    }

    /**
     * Returns the stored password after decryption by CgDatabase. sendCheckin sends an empty
     * string when it is null.
     */
    public String getPassword(String sName){
        if (sName.contains("MainActivity")) context = mainActivity;
        if (sName.contains("DocTocActivity")) context = docTocActivity;
        if (sName.contains("IssueManagementActivity")) context = issueManagementActivity;
        if (sName.contains("ShortcutsActivity")) context = shortcutsActivity;
        if (sName.contains("MoreActivity")) context = moreActivity;
        if (sName.contains("AlertsActivity")) context = alertsActivity;
        if (sName.contains("ActiveLists")) context = activeLists;
        if (sName.contains("ActivePollsActivity")) context = activePollsActivity;
        CgDatabase cg = new CgDatabase(context);
        cg.open();
        String pass = cg.getDecryptedAccountPassword();
        cg.close();
        return pass;
    }

    /**
     * Returns whichever context the last name lookup or setContext assigned.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Replaces the shared context; the next helper call with a matching name overwrites it again.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public ActivePollsActivity getActivePollsActivity() {
        return activePollsActivity;
    }

    public MoreAccountActivity getMoreAccountActivity() {
        return moreAccountActivity;
    }

    /**
     * The poll section reads this to decide whether the first poll may pop up.
     */
    public boolean isPubsUpdated() {
        return pubsUpdated;
    }

    /**
     * Set by the publication sections of a reply, and cleared on the MainActivity path when
     * publications changed.
     */
    public void setPubsUpdated(boolean pubsUpdated) {
        this.pubsUpdated = pubsUpdated;
    }

    public String getSourceName() {
        return sourceName;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public DocTocActivity getDocTocActivity() {
        return docTocActivity;
    }

    public IssueManagementActivity getIssueManagementActivity() {
        return issueManagementActivity;
    }

    public ShortcutsActivity getShortcutsActivity() {
        return shortcutsActivity;
    }

    public MoreActivity getMoreActivity() {
        return moreActivity;
    }

    public AlertsActivity getAlertsActivity() {
        return alertsActivity;
    }

    public ActiveLists getActiveLists() {
        return activeLists;
    }
}
