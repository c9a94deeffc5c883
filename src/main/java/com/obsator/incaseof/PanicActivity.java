/*
 * Lists panic-button alerts read from the local database and opens an event detail screen for the
 * tapped one. onCreate wires the bottom navigation and tints the alerts tab when the intent says
 * alerts exist. It then walks the type "A" events and, for each one it keeps, appends to four
 * parallel lists. Those lists share indexes, so a clicked position maps straight to an event ID
 * and name, and the alert flag received here is passed on to the detail screen.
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.rallato.icc.hplusk.R;

import androidx.appcompat.app.AppCompatActivity;
import app.incaseof.support.MenuClickListener;
import app.incaseof.support.MixedListAdapter;

import java.util.ArrayList;

public class PanicActivity extends AppCompatActivity {
    /**
     * This list is parallel with eventIds, eventNames and images, so index i in each one belongs
     * to the same event and onItemClick can look up by position.
     */
    public ArrayList titles;
    public AppCompatButton playbooksButton;
    public AppCompatButton issuesButton;
    public AppCompatButton accessButton;
    public AppCompatButton moreButton;
    public AppCompatButton alertsButton;
    public ArrayList eventIds;
    public ArrayList eventNames;
    public ArrayList images;
    public ListView panicList;
    public Boolean alertsFlag = false;

    /**
     * Displays the Panic Button list of panic events.
     * @param savedInstanceState	the previously saved state
     */
    @SuppressWarnings("ConstantConditions")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_panic);
	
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
		
        titles = new ArrayList<String>();
        eventIds = new ArrayList<Integer>();
        eventNames = new ArrayList<String>();
        images = new ArrayList<String>();
        
        Typeface iccTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        
        panicList = findViewById(R.id.panic_listview);
        
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            alertsFlag = extras.getBoolean("areThereAlerts");
        }
        
        if (alertsFlag) {
            int colorNotifyRed = ContextCompat.getColor(this,R.color.notifyRed);
        	alertsButton.setTextColor(colorNotifyRed);
	        alertsButton.getCompoundDrawables()[1].setTint(colorNotifyRed);
        }
        // One database handle serves the events query and every per-event publication query, and
        // it is closed only after the loop.
        CgDatabase myDb = new CgDatabase(this);
        myDb.open();
        Cursor eventCursor = myDb.queryEventsByType("A"); // Panic Button Alerts
	    Integer z = 0; //Counts the listed alerts
        // An empty result skips the loop, which leaves the lists empty and the list view without
        // an adapter.
        if(eventCursor.getCount() >0){
    		eventCursor.moveToFirst();
	    	do {
	    	    String eventDescription = myDb.getColumnValue(eventCursor,"EVENTDESCRIPTION");
	    	    // Only events whose description is longer than 60 characters are listed, so a
	    	    // description of exactly 60 characters is skipped.
	    	    if(eventDescription.length() > 60){
    	    		// This value is the publication whose title and image are shown for the event.
    	    		// parseLong and parseInt throw if the stored text is not a number.
    	    		Long pubId = Long.parseLong(myDb.getColumnValue(eventCursor, "RELEVENTTOPUB")); //used to set the image next to the title in the list view
        		    int eventId = Integer.parseInt(myDb.getColumnValue(eventCursor, "EVENTID"));
		            eventIds.add(eventId);
		            String eventName = myDb.getColumnValue(eventCursor, "EVENTNAME");
		            eventNames.add(eventName); //Set the Event Name to be used on the detail view
        		    Cursor pubCursor = myDb.queryPublicationById(pubId);
		            String pubTitle = myDb.getColumnValue(pubCursor, "PUBTITLE");
		            titles.add(pubTitle);
		            String imageData = myDb.getColumnValue(pubCursor, "IMAGEDATA");
		    		images.add(imageData);
		    		++z;
        		    // Each publication cursor is closed inside the loop, so only the events cursor
        		    // stays open across iterations.
        		    pubCursor.close();
    	    	}
		    } while(eventCursor.moveToNext());
        }
        eventCursor.close();
        myDb.close();
        if (titles.size() > 0){
	    	// The adapter receives titles and images in the same order as eventIds and eventNames,
	    	// so row positions line up with them.
	    	MixedListAdapter adapter = new MixedListAdapter(this, titles, images, iccTypeFace, 0);
	        panicList.setAdapter(adapter);
		    }
        
        panicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Integer idString = position;
                String test = Integer.toString(idString); 
                String check = panicList.getItemAtPosition(position).toString();
                // The position indexes the parallel lists; for example, position 2 yields the name
                // and ID of the third kept event.
                final String eventNameString =  eventNames.get(position).toString();
	    		String eventIdString =  eventIds.get(position).toString();
	    		Intent pubIntent = new Intent(PanicActivity.this, EventDetailActivity.class);
	    		if (eventIdString.length() > 0) {
	    			pubIntent.putExtra("EventID", eventIdString);
	    		}
	    		// The name extra is only added when the event name is non-empty.
	    		if (eventNameString.length() > 0) {
	    			pubIntent.putExtra("eventName", eventNameString);
	    		}
	    		pubIntent.putExtra("PubTitle", "Alert");
    			pubIntent.putExtra("comingFrom", "PanicActivity");
    			pubIntent.putExtra("topBarColor", "ICCOrange");
    			// Forwards the alert flag that this screen received from its own launching intent.
    			pubIntent.putExtra("areThereAlerts", alertsFlag);
				PanicActivity.this.startActivity(pubIntent);
            }
        });
	}
}
