/*
 * Shows the publications stored in the CGPublication table, each with its title, version, type,
 * last update and install date. onCreate shows a loading overlay, queries all rows ordered by
 * LastUpdate, and copies the columns into five parallel lists that PlanUpdateListAdapter reads by
 * the same index. The library flag column decides whether a row is labeled Library or Plan, and
 * the overlay is hidden again at the end of onCreate after the whole query has run.
 */
package com.obsator.incaseof;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import androidx.appcompat.app.AppCompatActivity;
import app.incaseof.support.PlanUpdateListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PlanLibraryUpdatesActivity extends AppCompatActivity {
    public ArrayList lastUpdates;
    public ArrayList installedDates;
    public RelativeLayout loadingLayout;
    public ListView updateList;
    public ArrayList titles;
    public ArrayList versions;
    public ArrayList pubTypes;

    /**
     * Displays the installed plans and libraries with their update dates.
     * @param savedInstanceState This is passed to provide onCreate with the previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_plan_updates);

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        loadingLayout =  findViewById(R.id.loading);
        // The overlay is shown while the rows are read and hidden at the end of this method.
        loadingLayout.setVisibility(View.VISIBLE);
        TextView testLabel = findViewById(R.id.planLibraryTitle);

        titles = new ArrayList<String>();
        versions = new ArrayList<String>();
        pubTypes = new ArrayList<String>();
        lastUpdates = new ArrayList<String>();
        installedDates = new ArrayList<String>();

        Typeface iccTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        updateList = findViewById(R.id.update_listview);

        CgDatabase myDb = new CgDatabase(this);
        myDb.open();
        SQLiteDatabase pubDb = myDb.db;
        String[] pubColumns = { "_id", "PubID", "PubGUID", "PubTitle", "X_PUBTITLE", "PubDetail", "X_PUBDETAIL", "Version", "LastUpdate", "OrgName", "X_OrgName", "ImageFormat", "ImageData", "X_ImageData", "UpdateAvailable", "ISLIBRARYFLAG", "DEPENDPUBGUIDLIST", "OrgID", "installed" };
        // With no selection every row is returned, sorted ascending by the stored LastUpdate
        // value.
        Cursor pubsCursor = pubDb.query("CGPublication", pubColumns, null, null, null, null, "LastUpdate");
        if (pubsCursor != null && pubsCursor.getCount() > 0) {
            pubsCursor.moveToFirst();
            do { //goes through all of the publications in the list
                String pubTitle = myDb.getColumnValue(pubsCursor, "PubTitle");
                titles.add(pubTitle);

                // Each row adds exactly one entry to each of the five lists, which keeps them
                // index-aligned for the adapter.
                String pubVersion = myDb.getColumnValue(pubsCursor, "VERSION");
                versions.add(pubVersion);

                String pubType = myDb.getColumnValue(pubsCursor, "ISLIBRARYFLAG");
                // Only an exact uppercase "Y" counts as a library, and any other value, including
                // an empty one, is labeled Plan.
                if (pubType.equals("Y")){
                    pubTypes.add("Library");
                } else {
                    pubTypes.add("Plan");
                }

                String pubDate = myDb.getColumnValue(pubsCursor, "LASTUPDATE");
                lastUpdates.add(pubDate);

                String installedDate = myDb.getColumnValue(pubsCursor, "INSTALLED");
                // A missing install date is shown as the current time, but it is not written back.
                if (installedDate.isEmpty()){
                    // hh is the 12-hour hour and a is the AM/PM marker, both formatted in the
                    // device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.getDefault());
                    installedDate = sdf.format(new Date());
                }
                installedDates.add(installedDate);


            } while (pubsCursor.moveToNext()); //until there are no more publications
        }
        pubsCursor.close();

        myDb.close();

        // With no rows no adapter is set, so the list stays empty.
        if (titles.size() > 0) {
            PlanUpdateListAdapter adapter = new PlanUpdateListAdapter(this, titles, versions, pubTypes, lastUpdates,installedDates, iccTypeFace);
            updateList.setAdapter(adapter);
        }

        loadingLayout.setVisibility(View.GONE);
    }
}
