package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.DeviceHelper;
import app.incaseof.support.IncidentDatabaseHelper;

public class DatabaseDebugActivity extends Activity {

	//WebView
	public WebView webView;
	public Button resetButton;
	public TextView textView;
	public DeviceHelper assetLoader;
	
	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_database_debug);
		
		assetLoader = new DeviceHelper(this.getApplicationContext());

		// setup the webView:
		
		webView = findViewById(R.id.webViewDBdebug);
		resetButton = findViewById(R.id.btnSetVerToZero);
		textView = findViewById(R.id.tvDatabaseDebug);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		textView.setTypeface(tf);

		
		// Returning true cancels every navigation the page attempts, so clicking a link leaves the
		// generated report in place.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// DO NOT LOAD THIS URL
				return true;
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { resetVersionToZero(); }
        });

		// get html template
		String html = assetLoader.readAsset("dbdebug.html");
		

		// open the database
		CgDatabase db = new CgDatabase(this);
		db.open();
		String streamHtml="";
		String tdHtml="";
		
		// page all table schemas
		String sqlQuery="select name from sqlite_master where type = 'table'";
		Cursor schemaCursor = db.db.rawQuery(sqlQuery, null);
		tdHtml += "<h1>Database Schema</h1>\n";
		tdHtml += "<table class='table table-striped table-sm table-bordered'>\n";
		if (schemaCursor.moveToFirst()) {
			int count=0;
			while (!schemaCursor.isAfterLast()) {
				String tableName=schemaCursor.getString(schemaCursor.getColumnIndex("name"));
				
				sqlQuery="PRAGMA table_info("+tableName+")";
				Cursor tableCursor = db.db.rawQuery(sqlQuery, null);
				if (tableCursor.moveToFirst()) {
					if (count++==0){
						tdHtml+="<tr>";
						tdHtml+="<td>"+"TABLE NAME"+"</td>";
						tdHtml+=db.cursorHeaders(tableCursor);
						tdHtml+="</tr>\n";
					}
					while (!tableCursor.isAfterLast()) {
						tdHtml+="<tr>";
						tdHtml+="<td>"+tableName+"</td>";
						// Each column-description row starts with its table name so the single
						// combined table stays readable; 0xff is passed here where the dump below
						// passes maxFieldSize.
						tdHtml+=db.cursorValues(tableCursor,0xff);
						tdHtml+="</tr>\n";
						tableCursor.moveToNext();
					}					
				}
				tableCursor.close();
				schemaCursor.moveToNext();
			}
		}
		tdHtml += "</table>\n";
		schemaCursor.close();
		streamHtml += tdHtml;
		
		// dump some contents
		String htmlTables="";
		int maxTableRecords=10;
		int maxFieldSize=0x28;
		
		sqlQuery="select name from sqlite_master where type = 'table'";
		Cursor tableCursor = db.db.rawQuery(sqlQuery, null);
		tableCursor.moveToFirst();
		while (!tableCursor.isAfterLast()) {
			String tableName=tableCursor.getString(tableCursor.getColumnIndex("name"));
			htmlTables += "<p>" + tableName;

			tdHtml = "";
			sqlQuery = "select * from "+tableName;
			Cursor tableCursor2 = db.db.rawQuery(sqlQuery, null);
			if (tableCursor2.moveToFirst()){
				tdHtml+="<table class='table table-sm table-bordered table-striped'>";
				tdHtml+="<tr  colspan=\""+tableCursor2.getColumnCount()+"\">"+tableName +"</tr>";
				tdHtml+="<tr>";
				tdHtml+=db.cursorHeaders(tableCursor2);
				tdHtml+="</tr>";
				// Rows stop once the cursor position reaches maxTableRecords: with 10 and a 25-row
				// table, positions 0 to 9 are written and the rest are skipped. An empty table
				// adds only its name paragraph.
				while (!tableCursor2.isAfterLast()&&maxTableRecords>tableCursor2.getPosition()) {
					tdHtml+="<tr>";
					tdHtml+=db.cursorValues(tableCursor2,maxFieldSize);
					tdHtml+="</tr>";
					tableCursor2.moveToNext();
				}
				tdHtml+="</table>";
			}
			tableCursor2.close();
			htmlTables += tdHtml;
			htmlTables += "<p>";
			tableCursor.moveToNext();
		}
		tableCursor.close();
		streamHtml+=htmlTables;
		// String.replace substitutes every literal occurrence of the placeholder; if the template
		// lacks it, the report is not shown.
		html = html.replace("<!-- dbdebug -->", streamHtml);
		
		// done with the database
		db.close();
		
		webView.setBackgroundColor(Color.parseColor("#DFDF00"));
		webView.getSettings().setJavaScriptEnabled(true);
		// The assets base URL makes relative references in the template resolve against files
		// under the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/",html, "text/html", "UTF-8",null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_database_debug, menu);
		return true;
	}
	

	/**
	 * Sets Version to 0 on every CGPublication row, since the update has no WHERE clause, then
	 * finishes the activity whether or not the update succeeded.
	 */
	private void resetVersionToZero(){
		// The static cipher is created only when none exists yet, and before the helper opens the
		// database, so an existing instance is kept.
		if (CgDatabase.cipher==null){
			CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this, 1);
		}

		IncidentDatabaseHelper dbHelper = new IncidentDatabaseHelper(this);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			// A SQLException is only logged; execution still closes the connection and finishes.
			database.execSQL("update CGPublication set Version = ?", new String[]{"0"});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		dbHelper.close();
		database.close();
		DatabaseDebugActivity.this.finish();

	}
}
