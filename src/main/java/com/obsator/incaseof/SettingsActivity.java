/*
 * Shows a settings screen as a bundled HTML page in a WebView, and turns taps on that page's
 * custom-scheme links into other screens, email drafts or database changes. loadSettingsPage reads
 * the template asset, fills three placeholder comments from the database and PIN state, and loads
 * the result with the asset folder as base URL. The WebViewClient set in onCreate covers the page
 * with a waiting layout between page start and finish, and catches every link in
 * shouldOverrideUrlLoading. The header buttons toggle static torch and tone state in TorchAndTone;
 * onPause releases that hardware and onResume reapplies it, redraws both buttons and rebuilds the
 * page.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rallato.icc.hplusk.R;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;

import app.incaseof.support.CursorFormatter;
import app.incaseof.support.TorchAndTone;

import app.incaseof.support.Strings;

import appmodel.AppViewModel;
import pinstate.PinStatus;

import java.io.IOException;
import java.io.InputStream;

/**
 * The lint suppression covers the setJavaScriptEnabled call made on the WebView settings in
 * onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SettingsActivity extends Activity {

	/**
	 * Filled by loadSettingsPage; the client's start and finish callbacks swap it with
	 * waitingLayout.
	 */
	public WebView webView;
	public RelativeLayout waitingLayout;
	/**
	 * Starts empty and is replaced by the "PubGUID" extra when extras exist. It selects the
	 * publication row whose ownership column decides the Plan Ownership item, and is passed on to
	 * the ownership screen.
	 */
	public String pubGuid = "";
	/**
	 * Set only when the incident link is tapped, from the device's ANDROID_ID, and posted as the
	 * VendorUUID form field.
	 */
	public String vendorUuid = "";
	public ImageButton megaphoneButton, flashlightButton;
    public String packageInfo="";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView; Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		
		Context context = getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		try {
			// Flags 0 request no extra sections, because only the toString text is kept.
			PackageInfo pInfo = packageManager.getPackageInfo(getPackageName(), 0);
			packageInfo = pInfo.toString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Setup the header.
		megaphoneButton = findViewById(R.id.btnMegaphone);
		if (megaphoneButton != null) {
			megaphoneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Inverts the shared static flag, then chooses the icon from the flag as it
					// stands after the call, so the icon follows whatever state TorchAndTone ends
					// in.
					TorchAndTone.setTonePlaying( !TorchAndTone.tonePlaying );
					if ( TorchAndTone.tonePlaying ) {
						megaphoneButton.setBackgroundResource(R.drawable.button_megaphone_on);
					} else {
						megaphoneButton.setBackgroundResource(R.drawable.button_megaphone_off);
					}
				}
			});
		}
		
		flashlightButton = findViewById(R.id.btnFlashlight);
		// On a device without a torch the button is hidden and gets no listener. onResume repeats
		// this check.
		if ( !TorchAndTone.hasTorch() ) {
			flashlightButton.setVisibility(View.GONE);
		} else {
			if (flashlightButton != null) {
				flashlightButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TorchAndTone.setTorch( !TorchAndTone.torchOn );
						if ( TorchAndTone.torchOn ) {
							flashlightButton.setBackgroundResource(R.drawable.button_flashlight_on);
						} else {
							flashlightButton.setBackgroundResource(R.drawable.button_flashlight_off);
						}
					}
				});
			}
		}
		
		
		
		// Setup the back button.
		ImageButton backBtn = findViewById(R.id.btnBackToMain);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			    	CgDatabase db = new CgDatabase(SettingsActivity.this);
		            db.open();
		            String emailRet = db.getAccountEmail();
		            db.close();
		            
			    	// The back button goes through the overridden onBackPressed, so the on-screen
			    	// button and the hardware back key share one exit path.
			    	onBackPressed();
			        finish();
				}
			});
		}

		// Get the public GUID for the publication.  
		Bundle extras = getIntent().getExtras();
		// With no extras at all, pubGuid keeps its empty default. Bundle.getString returns null
		// when only the "PubGUID" key is absent.
		if (extras != null) {
			pubGuid = extras.getString("PubGUID");
		}

		// Configure the WebView for use with the detail file.
		webView = findViewById(R.id.webViewSettings);
		waitingLayout = findViewById(R.id.settingswaitinglayout);
		WebSettings wvSettings = webView.getSettings();
		wvSettings.setAllowUniversalAccessFromFileURLs(true);	//  gives read to file:/// content on load
		wvSettings.setAllowFileAccessFromFileURLs(true);
		wvSettings.setJavaScriptEnabled(true);				//  gives JS in onLoad on WebView
		webView.setBackgroundColor( Color.TRANSPARENT );

		// Every later reload, after logout and on each resume, reports through the client
		// installed next.
		loadSettingsPage();
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        // The page is shown only once it has fully loaded, and the waiting layout is
		        // hidden at the same time.
		        view.setVisibility(View.VISIBLE);
		    	waitingLayout.setVisibility(View.GONE);
		        super.onPageFinished(view, url);
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        // INVISIBLE rather than GONE keeps the WebView's space in the layout while the
		        // waiting layout covers it.
		        view.setVisibility(View.INVISIBLE);
		    	waitingLayout.setVisibility(View.VISIBLE);
		    }
		    
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// The feedback address and long app name are read for every intercepted URL,
		    	// before any matching. An empty resource string falls back to the literal defaults
		    	// below.
		    	Resources resources = getResources();
				String feedbackEmail = getString(R.string.feedbackEmail);				
				String appNameLongTemp = resources.getString(R.string.icoAppLongName);
				
				if (feedbackEmail == null || feedbackEmail.length() <= 0) {
					feedbackEmail = "support@harborview.example";
				}
				
				if (appNameLongTemp == null || appNameLongTemp.length() <= 0) {
					appNameLongTemp = "Harborview Planner";
				}
				
				final String appNameLong = appNameLongTemp;
				
		    	// Each link is compared with an exact string. The scheme part picks the recipient
		    	// and wording, and the host part picks the action. Any URL that matches nothing
		    	// drops to the default handling at the end.
		    	if (url.equals("icoc://about")) {
		    		Intent i = new Intent(SettingsActivity.this, InfoActivity.class);
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("icoc://account")) {
		    		Intent i = new Intent(SettingsActivity.this, AccountActivity.class);
			    	CgDatabase db = new CgDatabase(SettingsActivity.this);
		            db.open();
		            	String emailRet = db.getAccountEmail();
		            	// The account screen always receives authFlag true on this path.
		            	i.putExtra("authFlag", true);
		            db.close();
		            
			    	startActivity(i);
		    		return true;
		    	} else if (url.equals("icoc://passcode")) {
		    		// When a PIN is set the passcode screen opens with type 2, otherwise with type
		    		// 0. Both use request code 111, which onActivityResult checks.
		    		if (((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet()) {
			    		Intent i = new Intent(SettingsActivity.this, PasscodeManagePasswordActivity.class);
			    		i.putExtra("type", 2);
			    		i.putExtra("data", "none");
			    		SettingsActivity.this.startActivityForResult(i, 111);
			    		return true;
		    		} else {
			    		Intent i = new Intent(SettingsActivity.this, PasscodeManagePasswordActivity.class);
		    			i.putExtra("type", 0);
			    		i.putExtra("data", "none");
			    		SettingsActivity.this.startActivityForResult(i, 111);
			    		return true;
		    		}
		    	} else if (url.equals("icoc://faq")) {
		    		Intent i = new Intent(SettingsActivity.this, FAQActivity.class);
		    		startActivity(i);
		    		return true;
				} else if (url.equals("icoc://feedback")) {
					// These feedback branches differ only in recipient and app name. Each hands
					// its text to sendEmail, which opens an app chooser instead of sending
					// anything itself.
					String str = "Please view the following feedback for the "+appNameLong+" mobile app:";
					sendEmail(feedbackEmail, "App Feedback", str);
					return true;
				} else if (url.equals("cmaa://feedback")) {
					sendEmail("info@lakeside.example", "App Feedback", "Please view the following feedback for the Lakeside Suite mobile app:");
					return true;				
				} else if (url.equals("sdude://feedback")) {
					String str = "Please view the following feedback for the "+appNameLong+" mobile app:";
					sendEmail("support@brightpath.example", "App Feedback", str);
					return true;				
				} else if (url.equals("fdude://feedback")) {
					String str = "Please view the following feedback for the "+appNameLong+" mobile app:";
					sendEmail("support@stonegate.example", "App Feedback", str);
					return true;
				} else if (url.equals("belfor://feedback")) {
					String str = "Please view the following feedback for the "+appNameLong+" mobile app:";
					sendEmail("notify@redline.example", "App Feedback", str);
					return true;
				} else if (url.equals("icoc://incident")) {
    		    	Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		// ANDROID_ID is read fresh on each tap and posted as "VendorUUID=<id>" through
		    		// WebViewActivity's postData extra.
		    		vendorUuid = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    		    	i.putExtra("urlLoad", "https://harborview.example/AppBackend/IncidentReportLog/");
    		    	i.putExtra("titleLoad", "Incident Reports Sent");
    		    	i.putExtra("postData", "VendorUUID=" + vendorUuid);
    		    	startActivity(i);
			        return true;
				} else if (url.equals("icoc://moreInfo")) {
					// The draft body is a fill-in template; the user completes the blank fields in
					// the mail app.
					String subject = Strings.concat("More information about ", appNameLong);
					String str = "I would like more information about the "+appNameLong+" service."
							+ "\n\nMy information is as follows:"
							+ "\nName:"
							+ "\nWork email:"
							+ "\nBest Phone to contact me:"
							+ "\nOrganization:"
							+ "\nState:"
							+ "\n\nI'm specifically interested in:"
							+ "\n\nMany thanks for your assistance."
							+ "\n~App User";
					sendEmail(feedbackEmail, subject, str);
		    		return true;
				} else if (url.equals("cmaa://moreInfo")) {
					String str = "I would like more information about the Lakeside Suite developed by Harborview Planner service."
							+ "\n\nMy information is as follows:"
							+ "\nName:"
							+ "\nWork email:"
							+ "\nBest Phone to contact me:"
							+ "\nOrganization:"
							+ "\nState:"
							+ "\n\nI'm specifically interested in:"
							+ "\n\nMany thanks for your assistance."
							+ "\n~App User";
					sendEmail("info@lakeside.example", "More infomation about Lakeside Suite", str);
		    		return true;
				} else if (url.equals("sdude://moreInfo")) {
					String str = "I would like more information about the Brightpath Responder service."
							+ "\n\nMy information is as follows:"
							+ "\nName:"
							+ "\nWork email:"
							+ "\nBest Phone to contact me:"
							+ "\nOrganization:"
							+ "\nState:"
							+ "\n\nI'm specifically interested in:"
							+ "\n\nMany thanks for your assistance."
							+ "\n~App User";
					sendEmail("support@brightpath.example", "More infomation about Brightpath Responder", str);
		    		return true;
		    	} else if (url.equals("fdude://moreInfo")) {
					String str = "I would like more information about the Stonegate Playbook service."
							+ "\n\nMy information is as follows:"
							+ "\nName:"
							+ "\nWork email:"
							+ "\nBest Phone to contact me:"
							+ "\nOrganization:"
							+ "\nState:"
							+ "\n\nI'm specifically interested in:"
							+ "\n\nMany thanks for your assistance."
							+ "\n~App User";
					sendEmail("support@stonegate.example", "More infomation about Stonegate Hub", str);
		    		return true;
		    	} else if (url.equals("belfor://moreInfo")) {
					String str = "I would like more information about the Redline Notify service."
							+ "\n\nMy information is as follows:"
							+ "\nName:"
							+ "\nWork email:"
							+ "\nBest Phone to contact me:"
							+ "\nOrganization:"
							+ "\nState:"
							+ "\n\nI'm specifically interested in:"
							+ "\n\nMany thanks for your assistance."
							+ "\n~App User";
					sendEmail("notify@redline.example", "More infomation about Redline Notify", str);
		    		return true;
				} else if (url.equals("icoc://msg")) {
			    	// Builds a comma-separated list of every stored PUBGUID and posts it to the
			    	// message log page as "PubGUID=<list>".
			    	Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
			    	CgDatabase db = new CgDatabase(SettingsActivity.this);
		            db.open();
		    		Cursor rsPubGuid = db.queryPubGuids();
		    		StringBuilder pubGuidList = new StringBuilder();
		    		// If the query returns no rows, the list stays empty, the trim is skipped and
		    		// the posted body is just "PubGUID=".
		    		if ( rsPubGuid.getCount() > 0 ) {
		    			if ( rsPubGuid.moveToFirst() ) {
		    				do{
	    						pubGuidList.append( CursorFormatter.appendColumnValue(db, rsPubGuid, "PUBGUID", new StringBuilder(), ",") );
		    				} while ( rsPubGuid.moveToNext() );
		    			}
		    		}
		    		// The cursor is closed before the database, and both are closed before the
		    		// activity starts.
		    		rsPubGuid.close();
		            db.close();
		            // Drop the trailing separator.
		            if ( pubGuidList.length() > 0 ) {
		            	pubGuidList.setLength( pubGuidList.length() - 1 );
		            }

		    		
			    	i.putExtra("urlLoad", "https://harborview.example/AppBackend/PushMessageLog/");
			    	i.putExtra("titleLoad", "Push Messages Received");
			    	i.putExtra("postData", "PubGUID=" + pubGuidList.toString());
			        startActivity(i);
			        return true;
			    } else if (url.equals("icoc://planOwn")) {
		    		Intent i = new Intent(SettingsActivity.this, PlanOwnershipActivity.class);
		    		// Passes on the GUID this screen received. It is also the GUID that made the
		    		// Plan Ownership item appear.
		    		i.putExtra("PubGUID", pubGuid);
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("icoc://privacy")) {
		    		Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		i.putExtra("urlLoad", "https://harborview.example/privacy");
		    		i.putExtra("titleLoad", "Harborview Planner - Privacy Policy");
		    		// Pages without a form body get the literal "none" as postData, unlike the
		    		// incident and message links.
		    		i.putExtra("postData", "none");
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("sdude://privacy")) {
		    		Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		i.putExtra("urlLoad", "https://parentco.example/privacy");
		    		i.putExtra("titleLoad", "Brightpath - Privacy Policy");
		    		i.putExtra("postData", "none");
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("fdude://privacy")) {
		    		Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		i.putExtra("urlLoad", "https://parentco.example/privacy");
		    		i.putExtra("titleLoad", "Stonegate - Privacy Policy");
		    		i.putExtra("postData", "none");
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("belfor://privacy")) {
		    		Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		i.putExtra("urlLoad", "https://www.redline.example/en/gb/privacy-policy");
		    		i.putExtra("titleLoad", "Redline Notify - Privacy Policy");
		    		i.putExtra("postData", "none");
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("icoc://terms")) {
		    		Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		i.putExtra("urlLoad", "https://harborview.example/terms");
		    		i.putExtra("titleLoad", "Harborview Planner - Terms of Use");
		    		i.putExtra("postData", "none");
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("sdude://terms")) {
		    		Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		i.putExtra("urlLoad", "https://parentco.example/terms");
		    		i.putExtra("titleLoad", "Brightpath - Terms of Use");
		    		i.putExtra("postData", "none");
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("fdude://terms")) {
		    		Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
		    		i.putExtra("urlLoad", "https://parentco.example/terms");
		    		// The title comes from a substring test on the package info text. If the
		    		// package lookup failed, packageInfo is empty and the second title is used.
		    		String title = (packageInfo.contains("belforalert")) ? "Redline Notify - Terms of Use" : "Stonegate - Terms of Use";
		    		i.putExtra("titleLoad", title);
		    		i.putExtra("postData", "none");
		    		startActivity(i);
		    		return true;
		    	} else if (url.equals("icoc://logout")) {
			    	// Clears stored settings and the banner, then rebuilds the page so that
			    	// loadSettingsPage re-runs its checks against the cleared data.
			    	CgDatabase db = new CgDatabase(SettingsActivity.this);
		            db.open();
		            db.clearSettings();
		            db.setAppBanner("");
		            db.close();
		            
		            loadSettingsPage();
		            return true;
		    	}
		        // Unmatched URLs go to WebViewClient's default, which returns false, so the
		        // WebView loads them itself.
		        return super.shouldOverrideUrlLoading(view, url);
		    }
		});
	}
	
	/**
	 * Builds the settings page from the "settingsDetail.html" asset. Each of three placeholder
	 * comments is replaced by a list item or by an empty string, and an IOException while reading
	 * the asset leaves the WebView unchanged.
	 */
	public void loadSettingsPage() {
    	try {
    		InputStream is = getAssets().open("settingsDetail.html");
    		byte[] buffer = new byte[is.available()];
    		is.read(buffer);
    		is.close();
    		String passcode, logoutLink, planOwn, logoutBtn;
			String detailAsString = new String(buffer);
			
          	// Find out if we need to add a Plan Ownership button
    		CgDatabase db = new CgDatabase(SettingsActivity.this);
    		db.open(); 
	    	// Plan Ownership is offered only when a publication row exists for pubGuid and its
	    	// CONTENTOWNERSHIP value is non-empty. No row, or a null or empty value, leaves the
	    	// item out.
	    	Cursor rs = db.queryPublicationByGuid(pubGuid);
	    	String accountOwner = null;
	    	if ( rs.getCount() > 0 ) {
	    		if ( rs.moveToFirst() ) {
	    			accountOwner = db.getColumnValue(rs, "CONTENTOWNERSHIP");
		    	} else {
		    		accountOwner = null;
		    	}
	    	} 
	    	rs.close();
	    	db.close();
			if ( (accountOwner != null) && (accountOwner.length() > 0 ) ) {
				planOwn = "<li><a href='icoc://planOwn' id='link3'><img src='images/settings/plan_ownership.png' alt='Plan Ownership' class='ui-li-icon'>Plan Ownership</a></li>";
			} else {
				planOwn = "";
			}
			
	        if (((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet()) {
	        	passcode = "Change PIN";
	        } else {
	        	passcode = "Set PIN";
	        }
	        db = new CgDatabase(this);
	        db.open();
	        	// The Log off item appears only when an account email is stored. After logout, the
	        	// rebuild decides again.
	        	if (((db.getAccountEmail().length()) > 0)) {
	        		logoutBtn = "<li data-icon='false'><a href='icoc://logout' id='link13'><img src='images/settings/logout.png' alt='Log off' class='ui-li-icon'>Log off</a></li>";
	        	} else {
	        		logoutBtn = "";
	        	}
	        	if (logoutBtn.length() > 0) {
	        		logoutLink = logoutBtn;
	        	} else {
	        		logoutLink = "";
	        	}
	        db.close();
		    // replaceFirst treats its first argument as a regex and gives '$' and '\' special
		    // meaning in the replacement. The current placeholders and inserted strings use none
		    // of these, and only the first occurrence of each placeholder is replaced.
		    detailAsString = detailAsString.replaceFirst("<!-- passcode -->", passcode);
		    detailAsString = detailAsString.replaceFirst("<!-- planOwn -->", planOwn);
		    // The logout placeholder receives logoutLink, which is either the logout link or
		    // empty.
		    detailAsString = detailAsString.replaceFirst("<!-- logout -->", logoutLink);
		    
		    // The asset folder as base URL makes relative paths such as images/settings/logout.png
		    // resolve inside the app's assets. A null history URL adds no history entry.
		    webView.loadDataWithBaseURL("file:///android_asset/", detailAsString, "text/html", "UTF-8", null);
    	} catch(IOException e) {
			e.printStackTrace();
    	}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent receivedIntent ) {
		// Only a result of RESULT_FIRST_USER for request 111 is treated as a failed PIN check. It
		// clears settings and the banner, then opens the login screen with authFlag true. Any
		// other result does nothing here, and the page is rebuilt by onResume.
		if ( requestCode == 111 && resultCode == RESULT_FIRST_USER ) {	//  failed passcode verification
			Toast.makeText(this, "Passcode verify failed", Toast.LENGTH_LONG).show();
	    	CgDatabase db = new CgDatabase(this);
            db.open();
            	db.clearSettings();
            	db.setAppBanner("");
            db.close();
            
			Intent i = new Intent( SettingsActivity.this, LoginActivity.class );
			i.putExtra( "authFlag", true );
			startActivity(i);
		}
	}
	
	@Override
    public void onBackPressed() {
        // Reads the account email before leaving, then calls the default back handling and
        // finishes the activity.
        CgDatabase db = new CgDatabase(SettingsActivity.this);
    	db.open(); 
	    String emailRet = db.getAccountEmail();
	    db.close();

        super.onBackPressed();
        finish();
    }
	
	public void sendEmail(String eMail, String subject, String message) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type offers the chooser to apps that handle email-style messages.
        emailIntent.setType("message/rfc822");
        // The mail app's screen is cleared from this task if the task is reset from the launcher.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in a one-element
        // array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{eMail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // The chooser title reuses the subject line.
        startActivity(Intent.createChooser(emailIntent, subject));
	}
	
	@Override
	public void onPause() {
		// Torch and tone are released whenever this screen leaves the foreground. onResume
		// reapplies whatever the static flags then hold.
		TorchAndTone.releaseCamera();
		TorchAndTone.stopTone();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if ( megaphoneButton != null ) {
			// Passing the current flag back to its own setter re-applies the stored tone state
			// after onPause stopped it.
			TorchAndTone.setTonePlaying( TorchAndTone.tonePlaying );
			if ( TorchAndTone.tonePlaying ) {
				megaphoneButton.setBackgroundResource(R.drawable.button_megaphone_on);
			} else {
				megaphoneButton.setBackgroundResource(R.drawable.button_megaphone_off);
			}
		}
		if ( flashlightButton != null ) {
			if ( TorchAndTone.hasTorch() ) {
				TorchAndTone.setTorch( TorchAndTone.torchOn );
				if ( TorchAndTone.torchOn ) {
					flashlightButton.setBackgroundResource(R.drawable.button_flashlight_on);
				} else {
					flashlightButton.setBackgroundResource(R.drawable.button_flashlight_off);
				}
			} else {
				// Without a torch the button stays hidden, matching the check in onCreate.
				flashlightButton.setVisibility(View.GONE);
			}
		}
		// Rebuilds the page on each resume so the PIN label, ownership item and logout item
		// reflect changes made on other screens, such as the passcode screen.
		loadSettingsPage();
	}
}
