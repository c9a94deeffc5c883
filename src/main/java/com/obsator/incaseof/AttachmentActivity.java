/*
 * Lists document and diagram attachments (events whose IMAGEDATA is non-empty) and opens the one
 * the user taps. The attachments come either from the single publication named in the launch
 * extras or from every publication. onCreate reads the extras and gathers event ids through
 * loadEventsForPub, which calls addDiagram for each id. addDiagram fills five parallel lists that
 * the list adapter and the click handler both read by row position. PDF, DOC, DOCX, XLS and XLSX
 * entries are written to a fixed file in the app's external downloads directory and handed to an
 * outside viewer through a FileProvider URI; any other type opens DiagaramActivity. onBackPressed
 * deletes the file for the last type tapped.
 */
package com.obsator.incaseof;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import app.incaseof.support.AttachListAdapter;
import app.incaseof.support.AttachmentClickListener;
import app.incaseof.support.MenuClickListener;

import com.rallato.icc.hplusk.R;

import androidx.core.content.ContextCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Fields are public and shared between onCreate, the item click handler, loadEventsForPub and
 * addDiagram, so a change to one list or to cursor affects all of them.
 */
public class AttachmentActivity extends AppCompatActivity
{
    /* instance variables */
    public ListView attachListView;
    public AppCompatButton playbooksButton;
    public AppCompatButton issuesButton;
    public AppCompatButton accessButton;
    public AppCompatButton alertsButton;
    public AppCompatButton moreButton;
    /**
     * Reassigned by each query in onCreate and loadEventsForPub, so whichever query ran last is
     * the one the next close() call acts on.
     */
    public Cursor cursor;
    /**
     * Set from the "PubId" extra; getInt gives 0 when the extra is absent, and 0 means attachments
     * of all publications are listed.
     */
    public int pubId;
    /**
     * Used only to look up guidPubTitle; it does not narrow which attachments are listed.
     */
    public String pubGuid;
    /**
     * Extension of the most recently tapped attachment, set in the click handler; it stays empty
     * until the first tap, so a back press before any tap deletes nothing.
     */
    public String fileType = "";
    /**
     * titles, eventIds, eventNames, imageData and diagramTypes form five parallel lists with one
     * entry per shown attachment, in addDiagram's order. addDiagram appends to all five together,
     * so index i in each describes the same row.
     */
    public ArrayList titles;
    public ArrayList eventIds;
    public ArrayList eventNames;
    public ArrayList imageData;
    public ArrayList diagramTypes;
    /**
     * When pubTitle or guidPubTitle is non-empty, addDiagram labels every entry with it (pubTitle
     * first) instead of looking up each event's own publication.
     */
    public String pubTitle = "";
    public String guidPubTitle = "";
    /**
     * From the "areThereAlerts" extra; when true, the alerts button is tinted red.
     */
    public boolean hasAlerts = false;

    // handle the system "back" button on the device
    @Override
    public void onBackPressed()
    {
        // Only the document branch of the click handler writes icoDiagram.<type>, so after a
        // diagram-type tap exists() is false here and nothing is removed.
        if (fileType != null && fileType.length() > 0)
        {
            File dropFile;

            // check to make sure we don't have diagram files lying about
            File extDir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            assert extDir != null;
            String filePath = extDir.getPath();

            // Same path the click handler writes: a fileType of "PDF" gives <downloads
            // dir>/icoDiagram.pdf.
            dropFile = new File(filePath + "/icoDiagram." + fileType.toLowerCase());
            if (dropFile.exists())
            {
                dropFile.delete();
            }
        }

        // close the activity
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE blocks screenshots and shows the window blank in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                             WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_attachment);
        Context context = getApplicationContext();
        String packageName = context.getPackageName();

        // set the font to use
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        // find required controls by Id
        attachListView = findViewById(R.id.attach_listview);
        TextView txtChooseAttach = findViewById(R.id.txtChooseAttach);
        playbooksButton = findViewById(R.id.btnPlaybooks);
        issuesButton = findViewById(R.id.btnIssues);
        accessButton = findViewById(R.id.btnAccess);
        alertsButton = findViewById(R.id.btnAlerts);
        moreButton = findViewById(R.id.btnMore);

        // add OnClickListeners to the buttons
        playbooksButton.setOnClickListener(new MenuClickListener(this));
        issuesButton.setOnClickListener(new MenuClickListener(this));
        accessButton.setOnClickListener(new MenuClickListener(this));
        alertsButton.setOnClickListener(new MenuClickListener(this));
        moreButton.setOnClickListener(new MenuClickListener(this));

        // initialize database connection
        CgDatabase db = new CgDatabase(this);
        db.open();

        // see if we're to pull all attachments or just those for one publication
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // getBoolean and getInt return false and 0 when a key is missing, so an intent without
            // these extras lists everything with no red alert button.
            this.hasAlerts = extras.getBoolean("areThereAlerts");
            this.pubId = extras.getInt("PubId");
            // Both lookups can run. pubId alone decides what is listed, while a title found by
            // either lookup overrides the per-event titles in addDiagram.
            if (this.pubId > 0)
            {
                this.cursor = db.queryPublicationById(this.pubId);
                this.pubTitle = db.getColumnValue(this.cursor, "PUBTITLE");
            }
            this.pubGuid = extras.getString("pubGuid");
            if (this.pubGuid != null && this.pubGuid.length() > 0)
            {
                this.cursor = db.queryPublicationByGuid(this.pubGuid);
                this.guidPubTitle = db.getColumnValue(this.cursor, "PUBTITLE");
            }
        }

        if (this.hasAlerts)
        {
            int alertColor = ContextCompat.getColor(this, R.color.notifyRed);

            // set alert button to red
            this.alertsButton.setTextColor(alertColor);
            Drawable[] allDrawables = this.alertsButton.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon drawn
            // above the button text.
            allDrawables[1].setTint(alertColor);
        }

        // intialize arrays to hold needed values
        this.titles = new ArrayList();
        this.eventIds = new ArrayList();
        this.eventNames = new ArrayList();
        this.imageData = new ArrayList();
        this.diagramTypes = new ArrayList();

        // see if we pulled attachments for one publication
        if (this.pubId > 0)
        {
            this.loadEventsForPub(this.pubId);
        }
        else
        {
            // Keys of the form "title,id" make a plain string sort order publications by title,
            // with the id compared as text when titles are equal.
            ArrayList titleList = new ArrayList();
            ArrayList orderedPubs = new ArrayList();

            this.cursor = db.queryAllPublications();
            this.cursor.moveToFirst();
            while (!this.cursor.isAfterLast())
            {
                String titleVal = db.getColumnValue(this.cursor, "PUBTITLE");
                String pubIdVal = db.getColumnValue(this.cursor, "_ID");
                String keyString = titleVal + "," + pubIdVal;
                titleList.add(keyString);
                this.cursor.moveToNext();
            }

            // sort the list
            Collections.sort(titleList);

            // get the ids out of the sorted list
            StringBuilder stringBuilder = new StringBuilder(" ");
            for (int entryPos = 0; entryPos < titleList.size(); entryPos++)
            {
                // The lookahead splits only at the last comma, so a title that contains commas
                // stays whole: "Fire, Flood,12" gives ["Fire, Flood", "12"].
                String[] fields = titleList.get(entryPos).toString().split(",(?=[^,]*$)");

                // Builds an ORDER BY of equality tests. For sorted ids 12 then 7 the builder holds
                // " _ID = 12 DESC,_ID = 7 DESC,". Each test is 1 only for its own row, and DESC
                // puts that row first, so rows come back in the title order.
                stringBuilder.append("_ID = " + fields[1] + " DESC,");
            }

            // remove trailing comma
            stringBuilder.setLength(stringBuilder.length() - 1);
            String sortOrder = stringBuilder.toString();

            // get list of publications
            String tableName = "CGPublication";
            String[] columnList = new String[]
                    {"_id", "PubID", "PubGUID", "PubTitle", "X_PUBTITLE", "PubDetail", "X_PUBDETAIL",
                            "Version", "LastUpdate", "OrgName", "X_OrgName", "ImageFormat", "ImageData",
                            "X_ImageData", "UpdateAvailable", "ISLIBRARYFLAG", "DEPENDPUBGUIDLIST", "OrgID",};

            this.cursor = db.db.query(tableName, columnList, null, null, null, null, sortOrder);

            ArrayList pubList = new ArrayList();

            // enter pub ids into ArrayList
            if (this.cursor != null && this.cursor.getCount() > 0)
            {
                this.cursor.moveToFirst();
                while (this.cursor.isAfterLast() == false)
                {
                    // PUBID is read here, while _ID was used for ordering. Each value is passed to
                    // loadEventsForPub in title order, and parseInt below throws if it is not
                    // numeric.
                    String publicationId = db.getColumnValue(this.cursor, "PUBID");
                    pubList.add(publicationId);
                    this.cursor.moveToNext();
                }

            }

            // close the cursor
            this.cursor.close();

            // Every publication appends to the same shared lists. addDiagram skips an id already
            // present, so an event reached from two publications appears once, under the first one
            // processed.
            for (int publ = 0; publ < pubList.size(); publ++)
            {
                loadEventsForPub(Integer.parseInt(pubList.get(publ).toString()));
            }
        }

        // close the database
        db.close();

        // display the attachments in a list view
        if (this.eventNames.size() > 0)
        {
            AttachListAdapter customAdapter = new AttachListAdapter(this, titles, this.eventNames, this.imageData, typeFace);
            this.attachListView.setAdapter(customAdapter);
        }

        // add listeners to handle when an attachment display is requested
        this.attachListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // get the event id for this iondex
                int eventId = Integer.parseInt(eventIds.get(position).toString());

                // Kept in the field so onBackPressed can later find and remove the file written
                // for this type.
                fileType = diagramTypes.get(position).toString();

                // The comparison ignores case, so "PDF" and "pdf" both take this branch; the file
                // name and MIME choice below use the lowercase form.
                if (fileType.equalsIgnoreCase("pdf") || fileType.equalsIgnoreCase("docx") || fileType
                    .equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("xlsx") || fileType.equalsIgnoreCase("xls"))
                {
                    // initialize database object
                    CgDatabase db = new CgDatabase(AttachmentActivity.this);
                    db.open();

                    // get the diagram data from the database
                    byte[] binaryData = db.getEventDiagramData(eventId);

                    // write database stream to a file
                    try
                    {
                        // determine the external files directory
                        File extDir = AttachmentActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        assert extDir != null;
                        String filePath = extDir.getPath();

                        // write file to temp path
                        File viewerFile;
                        String lowercaseFileType = fileType.toLowerCase();
                        // One fixed name per extension, so opening a second PDF overwrites the
                        // first one's file.
                        viewerFile = new File(filePath + "/icoDiagram." + lowercaseFileType);
                        FileOutputStream docFile = new FileOutputStream(viewerFile);
                        docFile.write(binaryData);
                        docFile.close();

                        if (viewerFile.exists())
                        {
                            // Get uri from file.
                            String packageName = AttachmentActivity.this.getPackageName();
                            // The authority must match a FileProvider declared for the app.
                            // getUriForFile throws IllegalArgumentException if the file lies
                            // outside that provider's configured paths.
                            Uri viewerUri = FileProvider.getUriForFile(AttachmentActivity.this,
                                                            packageName + ".fileProvider", viewerFile);

                            // launch Viewer Intent
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Exactly one of these five checks matches, since the outer condition
                            // admits only these extensions.
                            if (lowercaseFileType.equalsIgnoreCase("pdf"))
                            {
                                intent.setDataAndType(viewerUri, "application/pdf");
                            }

                            if (lowercaseFileType.equalsIgnoreCase("docx"))
                            {
                                intent.setDataAndType(viewerUri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                            }

                            if (lowercaseFileType.equalsIgnoreCase("doc"))
                            {
                                intent.setDataAndType(viewerUri, "application/msword");
                            }

                            if (lowercaseFileType.equalsIgnoreCase("xlsx"))
                            {
                                intent.setDataAndType(viewerUri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                            }

                            if (lowercaseFileType.equalsIgnoreCase("xls"))
                            {
                                intent.setDataAndType(viewerUri, "application/vnd.ms-excel");
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // allow accessing the file
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // start activity
                            try
                            {
                                AttachmentActivity.this.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // no Activity to handle this kind of files
                                AlertDialog.Builder alertBuilder = new MaterialAlertDialogBuilder(AttachmentActivity.this, 0);
                                alertBuilder.setTitle("No " + lowercaseFileType + " File Viewer Installed").setMessage("A file viewer for " + lowercaseFileType + " files could not be located on this device.").setPositiveButton("OK", new AttachmentClickListener(AttachmentActivity.this)).show();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // close the database
                    db.close();
                }
                else
                {
                    // open the diagram Activity
                    Intent diagramIntent = new Intent(AttachmentActivity.this, DiagaramActivity.class);
                    diagramIntent.putExtra("EventID", Integer.toString(eventId));
                    AttachmentActivity.this.startActivity(diagramIntent);
                }
            }
        });
    }

    /**
     * Collects the event ids to show for one publication and passes each to addDiagram in order.
     * With a non-empty CUSTOMMENU, that comma list sets the starting order and menu targets are
     * appended after it. Otherwise the list holds the publication's related events and their menu
     * targets. For a library publication it also holds the events of publications returned by
     * queryPubIdByRef for its GUID.
     */
    public final void loadEventsForPub(int pubId)
    {
        // initialize database object
        CgDatabase db = new CgDatabase(this);
        db.open();

        ArrayList eventList;

        // test for manually-set event order
        this.cursor = db.queryPublicationById(pubId);
        String menuInfo = db.getColumnValue(this.cursor, "CUSTOMMENU");
        // CUSTOMMENU holds comma-separated event ids; each must parse as an int or parseInt
        // throws.
        if (menuInfo.length() > 0)
        {
            eventList = new ArrayList(Arrays.asList(menuInfo.split(",")));

            // run through the event list and add any needed menu numbers
            for (int evt = 0; evt < eventList.size(); evt++)
            {
                int eventId = Integer.parseInt(eventList.get(evt).toString());
                this.cursor = db.queryEventById(eventId);
                if (this.cursor != null && this.cursor.getCount() == 1)
                {
                    this.cursor.moveToFirst();
                    String alertAction = db.getColumnValue(this.cursor, "ALTACTION");
                    if (alertAction.length() > 0)
                    {
                        if (alertAction.startsWith("menu:"))
                        {
                            // Keeps the text before the first ';' and drops the 5-character
                            // "menu:" prefix: "menu:4,9;x" gives "4,9", then ["4", "9"].
                            String menuList = alertAction.split(";")[0].substring(5);
                            ArrayList altList = new ArrayList(Arrays.asList(menuList.split(",")));
                            for (int aEvt = 0; aEvt < altList.size(); aEvt++)
                            {
                                String menuEvent = (String) altList.get(aEvt);
                                if (!eventList.contains(menuEvent))
                                {
                                    eventList.add(menuEvent);
                                }
                            }
                        }
                        else if (alertAction.startsWith("menug:") || alertAction.startsWith("menul:"))
                        {
                            // Both prefixes are 6 characters: "menul:3,8" gives "3,8".
                            String menuList = alertAction.split(";")[0].substring(6);
                            ArrayList altList = new ArrayList(Arrays.asList(menuList.split(",")));
                            for (int aEvt = 0; aEvt < altList.size(); aEvt++)
                            {
                                String menuEvent = (String) altList.get(aEvt);
                                if (!eventList.contains(menuEvent))
                                {
                                    eventList.add(menuEvent);
                                }
                            }
                        }
                    }
                }
            }

            // add the events to the display lists
            for (int evt = 0; evt < eventList.size(); evt++)
            {
                int eventId = Integer.parseInt(eventList.get(evt).toString());
                this.addDiagram(eventId);
            }
        }
        else
        {
            // get a list of events for the publication
            eventList = new ArrayList();
            this.cursor = db.queryEventsByRelPub(pubId);
            if (this.cursor != null && this.cursor.getCount() > 0)
            {
                this.cursor.moveToFirst();

                while (!this.cursor.isAfterLast())
                {
                    String eventVal = db.getColumnValue(this.cursor, "EVENTID");
                    String altVal = db.getColumnValue(this.cursor, "ALTACTION");

                    // Ids are kept in first-seen order, and a repeated EVENTID from another row is
                    // ignored.
                    if (eventVal.length() > 0 && !eventList.contains(eventVal))
                    {
                        eventList.add(eventVal);
                    }

                    // Unlike the custom branch, targets added here are not scanned for their own
                    // menus, because this loop walks cursor rows rather than eventList.
                    if (altVal.length() > 0 && altVal.startsWith("menu"))
                    {
                        if (altVal.startsWith("menu:"))
                        {
                            String menuItems = altVal.split(";")[0].substring(5);
                            ArrayList altItems = new ArrayList(Arrays.asList(menuItems.split(",")));
                            for (int alt = 0; alt < altItems.size(); alt++)
                            {
                                String menuKey = (String) altItems.get(alt);
                                if (!eventList.contains(menuKey))
                                {
                                    eventList.add(menuKey);
                                }
                            }
                        }
                        else if (altVal.startsWith("menug:") || altVal.startsWith("menul:"))
                        {
                            String menuItems = altVal.split(";")[0].substring(6);
                            ArrayList altItems = new ArrayList(Arrays.asList(menuItems.split(",")));
                            for (int alt = 0; alt < altItems.size(); alt++)
                            {
                                String menuKey = (String) altItems.get(alt);
                                // Only this branch drops short keys: "12" is skipped while "123"
                                // is kept.
                                if (menuKey.length() > 2 && !eventList.contains(menuKey))
                                {
                                    eventList.add(menuKey);
                                }
                            }
                        }
                    }

                    // move to the next result
                    this.cursor.moveToNext();
                }
            }

            // see if the publicaton links to another library
            this.cursor = db.db.query("CGPublication", new String[] {"PubGUID", "ISLIBRARYFLAG"}, "PUBID=?", new String[] {String.valueOf(pubId)}, null, null, null);

            if (this.cursor != null && this.cursor.moveToFirst())
            {
                // get the PubGuid for this library
                String tmpGuid = db.getColumnValue(this.cursor, "PUBGUID");
                // contentEquals("Y") is case-sensitive; any other flag value, or an empty GUID,
                // skips the linked-publication step.
                if (db.getColumnValue(this.cursor, "ISLIBRARYFLAG").contentEquals("Y") && tmpGuid.length() > 0)
                {
                    // get the pubID for any linked publications and append events from it's event list (if any)
                    Cursor linkCursor = db.queryPubIdByRef(tmpGuid);

                    if (linkCursor != null && linkCursor.getCount() > 0)
                    {
                        linkCursor.moveToFirst();
                        while (!linkCursor.isAfterLast())
                        {
                            // Each linked publication contributes its related events, without menu
                            // expansion and without duplicates.
                            String linkedPubId = db.getColumnValue(linkCursor, "PUBID");
                            if (linkedPubId.length() > 0)
                            {
                                Cursor libCursor = db.queryEventsByRelPub(Integer.parseInt(linkedPubId));

                                if (libCursor != null && libCursor.getCount() > 0)
                                {
                                    libCursor.moveToFirst();

                                    while (!libCursor.isAfterLast())
                                    {
                                        String childVal = db.getColumnValue(libCursor, "EVENTID");
                                        if (childVal.length() > 0 && !eventList.contains(childVal))
                                        {
                                            eventList.add(childVal);
                                        }

                                        // move to the next result
                                        libCursor.moveToNext();
                                    }
                                }

                                libCursor.close();
                            }
                            linkCursor.moveToNext();
                        }
                    }

                    linkCursor.close();
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Here is the list of events: ");
            sb.append(eventList);
            String eventListString = sb.toString();

            // add the events to the display lists
            for (int evt = 0; evt < eventList.size(); evt++)
            {
                int eventId = Integer.parseInt(eventList.get(evt).toString());
                this.addDiagram(eventId);
            }
        }

        // close the cursor
        this.cursor.close();

        // close the database
        db.close();
    }

    /**
     * Adds one event to the parallel lists when its query returns exactly one row, IMAGEDATA is
     * non-empty and the id is not already listed. The title is pubTitle or guidPubTitle when
     * either is set. Otherwise it is the title of the event's RELEVENTTOPUB publication, or of the
     * publication its REFGUID names when that is non-empty.
     */
    public final void addDiagram(int eventId)
    {
        // open the database
        CgDatabase db = new CgDatabase(AttachmentActivity.this);
        db.open();

        Cursor cursor = db.queryEventsByTypeAndId(eventId);
        if (cursor != null)
        {
            // Zero rows or several rows add nothing.
            if (cursor.getCount() == 1)
            {
                // get the image data
                cursor.moveToFirst();
                String imageData = db.getColumnValue(cursor, "IMAGEDATA");
                if (imageData.length() > 0)
                {
                    // get the publication title
                    int relEventToPub = Integer.parseInt(db.getColumnValue(cursor, "RELEVENTTOPUB"));
                    String eventName = db.getColumnValue(cursor, "EVENTNAME");
                    String diagramType = db.getColumnValue(cursor, "DIAGRAMTYPE");

                    String pubTitle;
                    if (this.pubTitle.length() > 0 || this.guidPubTitle.length() > 0)
                    {
                        pubTitle = this.pubTitle.length() > 0 ? this.pubTitle : this.guidPubTitle;
                    }
                    else
                    {
                        pubTitle = "";
                        // An id of 0 or less leaves the title empty, and the row is still added.
                        if (relEventToPub > 0)
                        {
                            Cursor pubCursor = db.queryPublicationById(relEventToPub);
                            String refGuid = db.getColumnValue(pubCursor, "REFGUID");
                            if (refGuid.length() > 0)
                            {
                                Cursor refCursor = db.queryPublicationByGuid(refGuid);
                                pubTitle = db.getColumnValue(refCursor, "PUBTITLE");
                                refCursor.close();
                            }
                            else
                            {
                                pubTitle = db.getColumnValue(pubCursor, "PUBTITLE");
                            }
                            pubCursor.close();
                        }
                    }

                    // add this item to the arrays
                    if (!this.eventIds.contains(eventId))
                    {
                        this.eventIds.add(eventId);
                        this.eventNames.add(eventName);
                        this.imageData.add(imageData);
                        this.diagramTypes.add(diagramType);
                        this.titles.add(pubTitle);
                    }
                }
            }

            // close the cursor and the database
            cursor.close();
            db.close();
        }
    }
}
