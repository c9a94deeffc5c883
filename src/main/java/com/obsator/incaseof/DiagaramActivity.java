/*
 * Shows one event's diagram as an inline base64 image in a WebView, with its own two-finger zoom
 * and a back path chosen by the launching intent. onCreate reads the extras, fetches the event's
 * diagram blob and its DIAGRAMTYPE through CgDatabase, builds an img tag with a data URI and
 * injects it into the diagram.html asset. The touch listener tracks pointer positions in static
 * fields and applies the scale to the page through JavaScript. onBackPressed rebuilds an intent
 * for either the table-of-contents screen or the event detail screen from the same extras.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.DeviceHelper;

import java.util.Objects;

public class DiagaramActivity extends Activity {
	
	public DeviceHelper assetLoader;
	
	// incoming bundle variables
	public int eventId;
	public String diagramGoto = "";
	public String pubGuid = "";
	public String pubTitle = "";
	public int docLevel = 0;
	public String customMenu;

	/**
	 * Static, so the zoom carries across instances of this activity; baseZoom is the scale when
	 * the current pinch began and zoomScale is the latest applied one.
	 */
	public static float baseZoom=1.0f, zoomScale=1.0f;

	private static final float MAX_ZOOM = 4.0f;
	private static final float MIN_ZOOM = 0.5f;
	/**
	 * Set to 1 after the first finger lands, 2 while a second finger is down and 5 once a pointer
	 * lifts; only 2 lets moves change the zoom.
	 */
	public int touchMode;
	public static float startX0,startY0,startX1,startY1,currentX0,currentY0,currentX1,currentY1;
		public float currentSpan,startSpan;

	public WebView webView;

	
	/**
	 * Returns the Euclidean distance rounded to a whole number: (0,0) to (3,4) gives 5, and (0,0)
	 * to (1,1) gives 1 rather than 1.414.
	 */
	public static float distance(float x1,float y1,float x2,float y2){
		float x=x2-x1, y=y2-y1;
		return Math.round(Math.sqrt(x*x+y*y));
	}
	
	/** Called when the activity is first created. */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
		   			  WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_diagaram);
		
		assetLoader = new DeviceHelper(this.getApplicationContext());


		// setup the webView:
		
 		webView = findViewById(R.id.webViewDiagram);
  		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
 		webView.setWebViewClient(new WebViewClient() {
 			@Override
 			public boolean shouldOverrideUrlLoading(WebView view, String url) {
 				// DO NOT LOAD THIS URL
				return true;
			}
 		});

		/* 
		 * custom pinch zoom: the page is scaled through javascript
		 * and the touches on this webview are handled here
		 */
		 
		webView.setOnTouchListener(new View.OnTouchListener () {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				float newZoomScale;
				// Masking strips the pointer index bits so ACTION_POINTER_DOWN and
				// ACTION_POINTER_UP match for any pointer.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					startX0 = Math.round(event.getX());
					startY0 = Math.round(event.getY());
					touchMode = 1;
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == 2) {
						currentX0 = Math.round(event.getX(0));
						currentY0 = Math.round(event.getY(0));
						currentX1 = Math.round(event.getX(1));
						currentY1 = Math.round(event.getY(1));
						currentSpan = distance(currentX0, currentY0, currentX1,
								currentY1);

						// Both spans must be positive to avoid dividing by zero; a span rounds to
						// zero when the two touch points are less than half a pixel apart.
						if (startSpan > 0 & currentSpan > 0) {
							// The scale is relative to the pinch's starting span: baseZoom 1.0
							// with a start span of 200 and a current span of 300 gives 1.5, while
							// baseZoom 3.0 with the span doubled gives 6.0, clamped to MAX_ZOOM
							// 4.0.
							newZoomScale = baseZoom
									* (currentSpan / startSpan);
							if (newZoomScale > MAX_ZOOM)
								newZoomScale = MAX_ZOOM;
							if (newZoomScale < MIN_ZOOM)
								newZoomScale = MIN_ZOOM;
							zoomScale = newZoomScale;
							((WebView) view).loadUrl("javascript:document.body.style.zoom = "
									+ newZoomScale + "; ");
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					touchMode = 2;
					startX0 = Math.round(event.getX(0));
					startY0 = Math.round(event.getY(0));
					startX1 = Math.round(event.getX(1));
					startY1 = Math.round(event.getY(1));
					startSpan = distance(startX0, startY0, startX1, startY1);
					currentSpan = startSpan;
					break;
				// Commits the last applied scale so the next pinch starts from it; mode 5 stops
				// further moves from zooming until a new second finger goes down.
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 5;
					baseZoom = zoomScale;
					break;
				}
				// Returning false leaves the event to the WebView as well, so normal scrolling and
				// taps still work alongside the zoom.
				return false;
			}
		});
		 
		Bundle extras = getIntent().getExtras();
		if (extras !=null)
		{
			// EventID arrives as a decimal string; a missing or non-numeric value makes parseInt
			// throw NumberFormatException.
			eventId = Integer.parseInt(extras.getString("EventID"));
			diagramGoto = extras.getString("diagramGoto");
			pubGuid = extras.getString("PubGUID");
			pubTitle = extras.getString("PubTitle");
			docLevel = extras.getInt("docLevel");
			customMenu = extras.getString("customMenu");

			if (diagramGoto != null){
				Objects.requireNonNull(diagramGoto);
			}

			String html = assetLoader.readAsset("diagram.html");
			
			// get values to be injected
			
			int rowId = eventId;
	        String diagramData = null;
	        
			CgDatabase db = new CgDatabase(this);
			db.open();
	        
			diagramData = db.getBlobAsBase64(rowId,"CGEVENT",
					"X_DIAGRAMDATA",
				    "EVENTID");

	        
	        // get the mime type for the diagram

			String diagramType="";
			// The event row supplies DIAGRAMTYPE, lower-cased into the MIME subtype: "PNG" yields
			// data:image/png;base64,... With no row, the placeholder is replaced by an empty
			// string and the page shows no image.
			Cursor cursor = db.queryEventDetails(rowId);
			
				// build the dataURI
	        if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					diagramType = db.getColumnValue(cursor, "DIAGRAMTYPE")
							.toLowerCase();
					diagramData = "<img src=\"data:image/"
							+ diagramType + ";base64,"
							+ diagramData + "\" />";
				}
				else
					diagramData = "";
			}
	        else
	        	diagramData = "";
	        
			cursor.close();

			// update the diagram div
	        html = html.replaceFirst("<!-- diagram -->", diagramData);
			
			// done with the database
			db.close();
			
			// load the html into the web view
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html","UTF-8",null);
			// Resets the shared zoom for the freshly loaded page; this happens only when extras
			// were present.
			baseZoom = 1.0f;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_diagaram, menu);
		return true;
	}

    @Override
    public void onBackPressed() {

		// Without a diagramGoto extra, the default back behaviour applies.
		if (diagramGoto == null) {
			super.onBackPressed();
			return;
		}

		Intent i;
		
		// "backtoDocToc" in any letter case returns to DocTocActivity with customMenu as
		// eventList; any other value goes to EventDetailActivity, with the event id turned back
		// into the string form this activity parses.
		if (diagramGoto.equalsIgnoreCase("backtoDocToc")) {
			i = new Intent(this, DocTocActivity.class);
			i.putExtra("PubGUID", pubGuid);
			i.putExtra("eventList", customMenu);
		} else {
			i = new Intent(this, EventDetailActivity.class);
			i.putExtra("PubGUID", pubGuid);
			i.putExtra("EventID", Integer.toString(eventId));
		}
		
		i.putExtra("PubTitle", pubTitle);
		i.putExtra("customMenu", customMenu);
		i.putExtra("docLevel", docLevel);
		// This activity is not finished here, so it stays in the back stack beneath the started
		// one.
		startActivity(i);
	 
	}
	
}
