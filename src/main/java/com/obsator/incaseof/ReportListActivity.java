/*
 * Lists the saved incident report specs, each shown with its plan title, event name and event
 * image, and opens the matching report when a row is tapped. onCreate reads every spec row, looks
 * up its publication and its event separately, and keeps six parallel lists that share one index
 * per visible row. Three of them feed AttachListAdapter for display, and the click handler reads
 * four of them by the tapped position. The alerts flag arrives as an extra, tints the alerts
 * button, and is passed on to the next screen.
 */
package com.obsator.incaseof;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.AttachListAdapter;
import app.incaseof.support.MenuClickListener;

import java.util.ArrayList;
import java.util.Arrays;

public class ReportListActivity extends AppCompatActivity {
    public Typeface typeface;
    public ListView reportListView;
    public ArrayList<String> planNames;
    public ArrayList<String> pubIds;
    public ArrayList<String> eventIds;
    public ArrayList<String> eventNames;
    public ArrayList<String> imageData;
    public ArrayList<String> pubGuids;
    public Boolean hasAlerts = false;

    // Bottom nav bar buttons
    public AppCompatButton playbooksButton;
    public AppCompatButton issuesButton;
    public AppCompatButton alertsButton;
    public AppCompatButton accessButton;
    public AppCompatButton moreButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_report_list);
        reportListView = findViewById(R.id.reports_listview);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        // Get extras passed to this activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing areThereAlerts key reads as false.
            hasAlerts = extras.getBoolean("areThereAlerts");
        }

        // Setup bottom navbar
        playbooksButton = findViewById(R.id.btnPlaybooks);
        issuesButton = findViewById(R.id.btnIssues);
        accessButton = findViewById(R.id.btnAccess);
        alertsButton = findViewById(R.id.btnAlerts);
        moreButton = findViewById(R.id.btnMore);

        // We need to setup menu item click listeners

        playbooksButton.setOnClickListener(new MenuClickListener(this));
        issuesButton.setOnClickListener(new MenuClickListener(this));
        accessButton.setOnClickListener(new MenuClickListener(this));
        alertsButton.setOnClickListener(new MenuClickListener(this));
        moreButton.setOnClickListener(new MenuClickListener(this));

        // If we have alerts, tint the alerts button text and icon.
        if (hasAlerts) {
            int color = ContextCompat.getColor(this, R.color.notifyRed);
            alertsButton.setTextColor(color);
            // Index 1 of getCompoundDrawables is the top drawable, so only the icon above the
            // label is tinted.
            alertsButton.getCompoundDrawables()[1].setTint(color);
        }

        pubIds = new ArrayList<String>();
        eventIds = new ArrayList<String>();
        pubGuids = new ArrayList<String>();
        planNames = new ArrayList<String>();
        eventNames = new ArrayList<String>();
        imageData = new ArrayList<String>();

        // The outer cursor stays open while each row opens and closes its own helpers for the
        // publication and event lookups.
        CgDatabase dbHelper = new CgDatabase(this);
        dbHelper.open();
        Cursor cursor = dbHelper.queryReportSpecs();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String pid = dbHelper.getColumnValue(cursor, "PUBID");
                    String eid = dbHelper.getColumnValue(cursor, "EVENTID");

                    // pubIds and eventIds grow once per spec row. The other four lists grow only
                    // when the publication or event lookup finds a row; a spec whose lookup finds
                    // none is taken out of all six again below, so the lists stay index-aligned.
                    pubIds.add(pid);
                    eventIds.add(eid);

                    // A non-numeric PUBID or EVENTID throws NumberFormatException here, and
                    // nothing in this method catches it.
                    Long pubId = Long.valueOf(pid);
                    Integer eventId = Integer.valueOf(eid);

                    CgDatabase dbHelper2 = new CgDatabase(this);
                    dbHelper2.open();
                    Cursor cursor2 = dbHelper2.queryPublicationById(pubId);
                    if (cursor2 != null) {
                        if ((cursor2.getCount() > 0)) {
                            if (cursor2.moveToFirst()) {
                                String pubGUID = dbHelper2.getColumnValue(cursor2, "PUBGUID");
                                String planname = dbHelper2.getColumnValue(cursor2, "PUBTITLE");
                                pubGuids.add(pubGUID);
                                planNames.add(planname);
                            }
                        }
                    }
                    cursor2.close();
                    dbHelper2.close();

                    CgDatabase dbHelper3 = new CgDatabase(this);
                    dbHelper3.open();
                    Cursor cursor3 = dbHelper3.queryEventById(eventId);
                    if (cursor3 != null) {
                        if ((cursor3.getCount() > 0)) {
                            if (cursor3.moveToFirst()) {
                                String eventname = dbHelper3.getColumnValue(cursor3, "EVENTNAME");
                                String eventImage = dbHelper3.getColumnValue(cursor3, "IMAGEDATA");
                                eventNames.add(eventname);
                                imageData.add(eventImage);
                            }
                        }
                    }
                    cursor3.close();
                    dbHelper3.close();

                    // pubGuids grows together with planNames and imageData together with
                    // eventNames, so checking those two lists covers all four. Example: after
                    // adding the third spec, if the event lookup found nothing, eventNames has 2
                    // entries against 3 pubIds; row is 2, so index 2 is removed from every list
                    // longer than 2 and all six end at size 2.
                    if (planNames.size() < pubIds.size() || eventNames.size() < pubIds.size()) {
                        int row = pubIds.size() - 1;
                        for (ArrayList<String> list : Arrays.asList(pubIds, eventIds, pubGuids, planNames, eventNames, imageData)) {
                            if (list.size() > row) list.remove(row);
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();

        // With no surviving rows the list gets no adapter and stays empty, though the click
        // listener is still set.
        if (pubIds.size() > 0) {
            AttachListAdapter adapter = new AttachListAdapter(this, planNames, eventNames, imageData, typeface);
            reportListView.setAdapter(adapter);
        }

        // Because the six lists stay index-aligned, the tapped position selects the same spec in
        // every list.
        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Intent intent = new Intent(ReportListActivity.this, IncidentReportActivity.class);
                String eventId = eventIds.get(position).toString();
                String pubGuid = pubGuids.get(position).toString();
                String eventName = eventNames.get(position).toString();
                String planName = planNames.get(position).toString();

                intent.putExtra("eventID", eventId);
                intent.putExtra("pubGUID", pubGuid);
                intent.putExtra("eventName", eventName);
                intent.putExtra("planName", planName);
                intent.putExtra("docLevel", 4);
                // The alert flag is forwarded under the same key this activity read it from.
                intent.putExtra("areThereAlerts", hasAlerts);
                startActivity(intent);
            }
        });
    }
}
