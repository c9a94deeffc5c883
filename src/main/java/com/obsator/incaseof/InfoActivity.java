/*
 * Shows an about page built from the InfoPage.html asset. Its placeholders are filled with build
 * details from buildVersionInfo and the current-year string resource. When a PubGUID extra is
 * given, a styled box with that publication's CONTENTOWNERSHIP text from CgDatabase is added. The
 * web view client turns mailto links into a prefilled send intent and keeps http links inside the
 * view, and buildVersionInfo is called with HTML and with plain newline separators.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.rallato.icc.hplusk.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InfoActivity extends Activity {

	//WebView
	public WebView webView;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);
		
		ImageButton button = findViewById(R.id.btnBack);
		// set button listener
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Starts a new MainActivity without finishing this one.
				Intent i = new Intent(InfoActivity.this, MainActivity.class);
 	        	InfoActivity.this.startActivity(i);
	            }
	        });

		// setup the webView:
		
		webView = findViewById(R.id.webViewCreateAcct);
		
		InputStream is;
		// Everything through the web view setup sits in this try, so an IOException on the asset
		// leaves the view empty and installs no link handling.
		try {
			is = getAssets().open("InfoPage.html");
			
		// available() is taken as the full size of the asset
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();
		
		// and convert to String
		String html = new String(buffer)
		.replaceFirst("<!-- builddatestring -->", buildVersionInfo("<br />"))
		.replaceFirst("<!-- copyright date -->",  getResources().getString(R.string.currentYear));
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String pubGUID = extras.getString("PubGUID");
			// Ownership is looked up only when the PubGUID extra is present; only the first
			// matching row is read, and null or empty text leaves the placeholder untouched.
			if (pubGUID != null) {

				// get ownership string from database
				String ownership = null;
				CgDatabase db = new CgDatabase(this);
				db.open();
				Cursor cursor = db.queryPublicationByGuid(pubGUID);
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst())
						ownership = db.getColumnValue(cursor, "CONTENTOWNERSHIP");
				}
				cursor.close();
				db.close();

				// if we have a value, substitute it in
				if (ownership != null && ownership.length() > 0) {
					// String.replace fills every occurrence of the placeholder, wrapping the text
					// in a box with fixed inline styles.
					html = html.replace("<!-- contentOwnership -->",
						 "<div style='width: 70%; margin: 0 auto; padding: .5em;background-color: #2C3539;border: 1px solid #5f5f5f;color: #eeeeee;'>" +
										ownership + "</div>");
				}

			}
		}
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL("file:///android_asset/",html, "text/html", "UTF-8",null);
		
		
		// mailto links open an e-mail intent, http links load in the web view
		
		webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

            	// Strips the mailto: prefix and uses the rest as the single recipient of an
            	// ACTION_SEND text/plain intent. Its body carries the build info with newline
            	// separators, the device model and the Android release.
            	if (url.startsWith("mailto:")){
          		
		        	String emailAddress = url.replaceFirst("mailto:", "").trim();
		
		            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		            emailIntent.setType("text/plain");
		            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
		            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Request Information");
		            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
		                    "Please send me more information about Example App."+
                            "\nExampleApp " + buildVersionInfo("\n") +
                            "\nDevice " + android.os.Build.MODEL +
            				"\nAndroid " + android.os.Build.VERSION.RELEASE + "\n\n");
		            InfoActivity.this.startActivity(emailIntent);
		            return true;
            	}
            	else if (url.startsWith("http")) {
 					// Matching on the "http" prefix covers https too; such links load in this view
 					// instead of leaving the app.
 					view.loadUrl(url);
            		return true;
 				}
            	
                // Any other scheme is left to the WebView's default handling.
                return false;
            }
        });
		
		
			} catch (IOException e) {
				e.printStackTrace();
			}
	}


	/**
	 * Returns "Version <versionName> (build <versionCode>)", then "Built <date>", then a fixed
	 * link, joined by lb, with the date in the default short date-time format. If the package
	 * lookup fails or the APK cannot be opened as a zip, the result is just "n/a".
	 */
	public final String buildVersionInfo(String lb) {

		String builddatestring = "n/a";
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), 0);
 
			try {
				// The APK at sourceDir is opened as a zip only to read the modification time of
				// its classes.dex entry.
				ZipFile zf = new ZipFile(ai.sourceDir);
				ZipEntry ze = zf.getEntry("classes.dex");
				
				long time = ze != null ? ze.getTime() : info.lastUpdateTime; // an APK without classes.dex (resources only) dates by its install
				builddatestring = SimpleDateFormat.getInstance().format(new Date(time));
				getResources();
				String sRes = "Version " + info.versionName + " (build " + info.versionCode + ")";

			    sRes += lb + "Built " + builddatestring;
				sRes += lb + "https://vendor.example";
				builddatestring = sRes;
				zf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return builddatestring;
	}





	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_info, menu);
		return true;
	}
	@Override
	public void onResume() {
        super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
}
