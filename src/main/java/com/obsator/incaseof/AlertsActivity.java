/*
 * Shows a fixed menu of alert categories and opens the screen for the tapped row; each row is
 * built from the notifyMenuItems string array and a matching icon. Positions 0, 1 and 3 read
 * publication GUIDs or account details from CgDatabase and pass a URL, title and form-encoded POST
 * body to WebViewActivity. The other positions open dedicated activities, and position 2 first
 * checks the poll GUIDs received in the starting intent. The window is marked secure, and the
 * bottom tab bar is wired to MenuClickListener. The alerts tab is drawn blue, or red when
 * AlertCache reports unread chats, unread checklists or unanswered polls.
 */
package com.obsator.incaseof;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.AlertCache;
import app.incaseof.support.DeviceHelper;
import app.incaseof.support.MenuClickListener;
import app.incaseof.support.MenuListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the alert categories and opens the matching screen for each.
 */
public class AlertsActivity extends AppCompatActivity {

    /**
     * Supplies the device's Android ID, which is sent as VendorUUID for the incident report log.
     */
    public DeviceHelper deviceHelper;
    /**
     * Stays null when the intent has no extras or no pollGuids key; position 2 treats null and
     * empty alike and shows the no active polls dialog.
     */
    public ArrayList pollGuids = null;
    /**
     * Holds the row titles in list order; the click handler relies on a row's position to pick its
     * action.
     */
    public ArrayList menuTitles;
    /**
     * Drawable IDs in the same order as menuTitles, one per row.
     */
    public ArrayList menuIcons;
    public ListView menuList;

    public AppCompatButton playbooksButton;
    public AppCompatButton issuesButton;
    public AppCompatButton accessButton;
    public AppCompatButton alertsButton;
    public AppCompatButton moreButton;
    /**
     * Loaded from the app assets and handed to MenuListAdapter for the row text.
     */
    public Typeface typeface;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_alerts);

        deviceHelper = new DeviceHelper(getApplicationContext());

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        Bundle extras = getIntent().getExtras();
        // Of the chat, task and poll lists in the extras, only pollGuids is kept in a field; the
        // rest stay local to this block.
        if (extras != null) {
            extras.toString();

            // Chat extras:
            ArrayList<CharSequence> chatNames = extras.getCharSequenceArrayList("chatNames");
            ArrayList<CharSequence> chatPlanLinks = extras.getCharSequenceArrayList("chatPlanLinks");
            ArrayList<CharSequence> chatLatestActivity = extras.getCharSequenceArrayList("chatLatestActivity");
            ArrayList<CharSequence> chatPubNames = extras.getCharSequenceArrayList("chatPubNames");
            ArrayList<CharSequence> chatUnreadCounts = extras.getCharSequenceArrayList("chatUnreadCounts");
            ArrayList<CharSequence> chatPubGUIDs = extras.getCharSequenceArrayList("chatPubGUIDs");
            ArrayList<CharSequence> chatRefPubGUIDs = extras.getCharSequenceArrayList("chatRefPubGUIDs");

            // Task extras:
            ArrayList<CharSequence> taskNames = extras.getCharSequenceArrayList("taskNames");
            ArrayList<CharSequence> taskPlanLinks = extras.getCharSequenceArrayList("taskPlanLinks");
            ArrayList<CharSequence> taskLatestActivity = extras.getCharSequenceArrayList("taskLatestActivity");
            ArrayList<CharSequence> taskPubNames = extras.getCharSequenceArrayList("taskPubNames");
            ArrayList<CharSequence> taskUnreadCounts = extras.getCharSequenceArrayList("taskUnreadCounts");
            ArrayList<CharSequence> taskPubGUIDs = extras.getCharSequenceArrayList("taskPubGUIDs");
            ArrayList<CharSequence> taskRefPubGUIDs = extras.getCharSequenceArrayList("taskRefPubGUIDs");

            // Poll extras:
            pollGuids = extras.getCharSequenceArrayList("pollGuids");
            ArrayList<CharSequence> pollTitles = extras.getCharSequenceArrayList("pollTitles");
        }

        // Reports this screen to CheckinSync by name before the menu is built.
        new CheckinSync(this).sendCheckin("AlertsActivity");

            // menuTitles is replaced further down by the string array, and menuIcons receives its
            // entries there.
            menuTitles = new ArrayList();
            menuIcons = new ArrayList();

            playbooksButton = findViewById(R.id.btnPlaybooks);
            issuesButton = findViewById(R.id.btnIssues);
            accessButton = findViewById(R.id.btnAccess);
            alertsButton = findViewById(R.id.btnAlerts);
            moreButton = findViewById(R.id.btnMore);
            playbooksButton.setOnClickListener(new MenuClickListener(this));
            issuesButton.setOnClickListener(new MenuClickListener(this));
            accessButton.setOnClickListener(new MenuClickListener(this));
            alertsButton.setOnClickListener(new MenuClickListener(this));
            moreButton.setOnClickListener(new MenuClickListener(this));
            // The alerts tab is the current screen, so it is tinted blue; highlightAlerts may
            // later repaint it red. The button must have a top drawable, which is index 1 of
            // getCompoundDrawables.
            int blue = ContextCompat.getColor(this, R.color.iccBlue);
            alertsButton.setTextColor(blue);
            alertsButton.getCompoundDrawables()[1].setTint(blue);
        AlertCache alertCache = new AlertCache(this);

        menuList = findViewById(R.id.menuAlert);

        // A plain ArrayAdapter is set first and is replaced by MenuListAdapter only when the
        // string array has entries, so an empty array leaves an empty list.
        ArrayAdapter menuAdapter = new ArrayAdapter(this, R.layout.list_active);
        menuList.setAdapter(menuAdapter);

        String[] menuItemDescs = getResources().getStringArray(R.array.notifyMenuItems);
        menuTitles = new ArrayList<String>(Arrays.asList(menuItemDescs));
        // Icons are matched to titles by index, so this order must follow both the order of
        // notifyMenuItems and the position checks in the click handler.
        menuIcons.add(R.drawable.ic_notifications_active);
        menuIcons.add(R.drawable.ic_poll);
        menuIcons.add(R.drawable.ic_format_list_bulleted);
        menuIcons.add(R.drawable.ic_report);
        menuIcons.add(R.drawable.ic_update);
        menuIcons.add(R.drawable.ic_chat);
        menuIcons.add(R.drawable.ic_assignment);

        if (menuTitles.size() > 0) {
            MenuListAdapter adapter = new MenuListAdapter(AlertsActivity.this, menuTitles, menuIcons, typeface);
            menuList.setAdapter(adapter);
        }

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String title;
                // The position is turned into a string and compared against each case below. The
                // checks are separate if statements with distinct values, so at most one runs for
                // a given row.
                String pos = Integer.toString(position);
                Object pub = menuList.getItemAtPosition(position);
                String pubString = pub.toString();
                String itemTitle = menuTitles.get(position).toString();

                // Push message log
                if (pos.equals("0")) {
                    // The body sent for position 0 is PubGUID with the comma-joined GUIDs, then
                    // Poll=N, then em, pw and adg with the account values URI-encoded.
                    Intent i = new Intent(AlertsActivity.this, WebViewActivity.class);

                    CgDatabase mDbHelper = new CgDatabase(AlertsActivity.this);
                    mDbHelper.open();

                    // The account fields stay empty strings when the settings query returns no
                    // row, so the body still carries em=, pw= and adg= keys with empty values.
                    String em = "";
                    String pw = "";
                    String adg = "";

                    // Every stored publication GUID is appended followed by a comma, so GUIDs A
                    // and B give A,B, here. The last comma is removed below, and with no
                    // publications the PubGUID value is empty.
                    Cursor pubsCursor = mDbHelper.queryPubGuids();
                    StringBuilder sb = new StringBuilder();
                    if (pubsCursor.getCount() > 0) {
                        if (pubsCursor.moveToFirst()) {
                            do {
                                sb.append(mDbHelper.getColumnValue(pubsCursor, "PUBGUID") + ",");
                            } while (pubsCursor.moveToNext());
                        }
                    }
                    pubsCursor.close();

                    // account info from db
                    Cursor acctCursor = mDbHelper.querySettings();
                    if (acctCursor.getCount() > 0) {
                        if (acctCursor.moveToFirst()) {
                            em = mDbHelper.getAccountEmail();
                            pw = mDbHelper.getDecryptedAccountPassword();
                            adg = mDbHelper.getAppDevGuid();
                        }
                    }
                    acctCursor.close();

                    // The database is closed only after both cursors are closed and before the
                    // next screen starts.
                    mDbHelper.close();
                    // drop the trailing comma
                    if(sb.length() > 0) { sb.setLength(sb.length() - 1); }
                    title = getString(R.string.pushRecvd);
                    String url = "https://backend.example/AppBackend/PushMessageLog/";
                    String params = "PubGUID=" + sb.toString() + "&"
                            + "Poll=N"
                            + "&" + "em=" + Uri.encode(em)
                            + "&" + "pw=" + Uri.encode(pw)
                            + "&" + "adg=" + Uri.encode(adg);

                    i.putExtra("urlLoad", url);
                    i.putExtra("titleLoad", title);
                    i.putExtra("postData", params);

                    startActivity(i);
                    // finish removes this menu, so going back from the log does not return here.
                    finish();
                }

                // Poll log
                if (pos.equals("1")) {
                    // Posts to the same log URL with the same GUID list as position 0, but with
                    // Poll=Y and no account fields.
                    Intent i = new Intent(AlertsActivity.this, WebViewActivity.class);

                    CgDatabase mDbHelper = new CgDatabase(AlertsActivity.this);
                    mDbHelper.open();

                    Cursor pubsCursor = mDbHelper.queryPubGuids();
                    StringBuilder sb = new StringBuilder();
                    if (pubsCursor.getCount() > 0) {
                        if (pubsCursor.moveToFirst()) {
                            do {
                                sb.append(mDbHelper.getColumnValue(pubsCursor, "PUBGUID") + ",");
                            } while (pubsCursor.moveToNext());
                        }
                    }
                    pubsCursor.close();

                    mDbHelper.close();

                    // Same trailing-comma trim as position 0, so A,B, becomes A,B.
                    if(sb.length() > 0) { sb.setLength(sb.length() - 1); }
                    title = getString(R.string.pollRecvd);
                    i.putExtra("urlLoad", "https://backend.example/AppBackend/PushMessageLog/");
                    i.putExtra("titleLoad", title);
                    i.putExtra("postData", "PubGUID=" + sb.toString() + "&" + "Poll=Y");

                    startActivity(i);
                    finish();
                }

                // Active polls
                if (pos.equals("2")) {

                    // Only a non-null, non-empty pollGuids opens ActivePollsActivity. The list
                    // itself is not passed on, only a cameFrom extra naming this screen. Both
                    // other cases show the same dismiss-only dialog.
                    if (pollGuids != null) {
                        if (pollGuids.size() > 0) {
                            Intent i = new Intent(AlertsActivity.this, ActivePollsActivity.class);
                            i.putExtra("cameFrom", "AlertsActivity");
                            startActivity(i);
                            finish();
                        }
                        else {
                            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(AlertsActivity.this, 0);
                            alertDialogBuilder.setTitle(R.string.noActivePolls);
                            alertDialogBuilder.setMessage(R.string.noPollsMsg);
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            };
                            // "OK" button that dismisses the dialog
                            alertDialogBuilder.setNeutralButton("OK", okListener);
                            alertDialogBuilder.show();
                        }
                    }
                    else {
                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(AlertsActivity.this, 0);
                        alertDialogBuilder.setTitle(R.string.noActivePolls);
                        alertDialogBuilder.setMessage(R.string.noPollsMsg);
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        };
                        // "OK" button that dismisses the dialog
                        alertDialogBuilder.setNeutralButton("OK", okListener);
                        alertDialogBuilder.show();
                    }

                }

                // Incident reports sent
                if (pos.equals("3")) {

                    Intent i = new Intent(AlertsActivity.this, WebViewActivity.class);
                    // Position 3 identifies the device by its Android ID instead of by publication
                    // GUIDs, and adds the same URI-encoded account fields as position 0.
                    String vendorGuid = deviceHelper.getAndroidId();

                    // account info from db
                    CgDatabase mDbHelper = new CgDatabase(AlertsActivity.this);
                    mDbHelper.open();

                    String em = "";
                    String pw = "";
                    String adg = "";

                    Cursor acctCursor = mDbHelper.querySettings();
                    if (acctCursor.getCount() > 0) {
                        if (acctCursor.moveToFirst()) {
                            em = mDbHelper.getAccountEmail();
                            pw = mDbHelper.getDecryptedAccountPassword();
                            adg = mDbHelper.getAppDevGuid();
                        }
                    }
                    acctCursor.close();

                    mDbHelper.close();

                    // The body here is VendorUUID, em, pw and adg; when there are no settings, the
                    // last three are sent empty.
                    title = "Incident Reports Sent";
                    String url = "https://backend.example/AppBackend/IncidentReportLog/";
                    i.putExtra("urlLoad", url);
                    i.putExtra("titleLoad", title);
                    String params = "VendorUUID=" + vendorGuid
                            + "&" + "em=" + Uri.encode(em)
                            + "&" + "pw=" + Uri.encode(pw)
                            + "&" + "adg=" + Uri.encode(adg);
                    i.putExtra("postData", params);

                    startActivity(i);
                    finish();
                }

                // Plan library updates
                if (pos.equals("4")) {
                    // Unlike the other rows this one does not call finish, so back returns to this
                    // menu.
                    Intent i = new Intent(AlertsActivity.this, PlanLibraryUpdatesActivity.class);

                    startActivity(i);

                }

                // Chat lists
                if (pos.equals("5")) {
                    final String pageTitle = "chat";
                    // Positions 5 and 6 open the same ActiveLists screen and differ only in the
                    // pageTitle extra, chat or task.
                    Intent i = new Intent(AlertsActivity.this, ActiveLists.class);
                    i.putExtra("pageTitle", pageTitle);

                    startActivity(i);
                    finish();
                }

                // Task lists
                if (pos.equals("6")) {
                    final String pageTitle = "task";
                    Intent i = new Intent(AlertsActivity.this, ActiveLists.class);
                    i.putExtra("pageTitle", pageTitle);

                    startActivity(i);
                    finish();
                }
            }
        });
        // Runs after the menu and its listener are set up; highlightAlerts then checks the counts
        // and may override the blue tint set above.
        alertCache.ensureLists();
        highlightAlerts();
    }

    /**
     * Builds its own AlertCache and turns the alerts tab red when any count is above zero. Because
     * || stops at the first positive result, the later update methods are then skipped. For
     * example, with 2 unread chats neither the checklist nor the poll count is computed.
     */
    public void highlightAlerts() {
        AlertCache alertCache = new AlertCache(this);
        if (alertCache.updateChatUnreadCount() > 0
            || alertCache.updateChecklistUnreadCount() > 0
            || alertCache.updatePollsUnansweredCount() > 0
        ) {
            int red = ContextCompat.getColor(AlertsActivity.this, R.color.notifyRed);
            alertsButton.setTextColor(red);
            alertsButton.getCompoundDrawables()[1].setTint(red);
        }
    }

    /**
     * Closes the screen directly without calling super, so back only finishes this activity.
     */
    @Override public void onBackPressed() {
        finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from clearing the cache is printed and swallowed, so teardown continues.
        try {
            DeviceHelper.clearCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public void onStop() {
        super.onStop();
    }
}
