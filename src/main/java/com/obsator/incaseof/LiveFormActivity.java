/*
 * Shows a remote report form in a WebView and fills in its location and device fields by running
 * JavaScript in the page. It also turns the page's custom links into reads and writes on the local
 * database or into navigation to other screens, and supplies camera photos or picked images to the
 * page's file inputs. onCreate reads the caller's extras, sets up the WebView clients and loads
 * the form only when a network is connected. After each page load, location updates are requested
 * until one fix with accuracy under 200 is received. State is shared between calls: pendingUrl
 * links the confirm dialog to onConfirm/onCancel, and filePathCallback plus photoFile link
 * onShowFileChooser to onActivityResult.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rallato.icc.hplusk.R;
import app.incaseof.support.Backend;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements LocationListener so it can be registered directly with the LocationManager, and
 * ConfirmDialogListener so ConfirmDialog results come back to onConfirm and onCancel.
 */
public class LiveFormActivity extends FragmentActivity implements LocationListener, ConfirmDialogFragment.ConfirmDialogListener {
    public TextView titleView = null;
    public RelativeLayout loadingView = null;
    public WebView webView;
    public LocationManager locationManager;
    public String eventIdText, eventName, planTitle, formGuid, pubGuid;
    /**
     * accurateFixCount counts fixes with accuracy under 200 and is never reset, so after the first
     * one onPageFinished stops setting up location for any later page load in this instance.
     */
    public int eventId, accurateFixCount = 0;
    /**
     * Created before the chooser is launched and read back in onActivityResult when the camera
     * returns without data.
     */
    public File photoFile;
    /**
     * Kept from onShowFileChooser until onActivityResult answers it and sets it to null; while it
     * is null, onActivityResult hands the result to the superclass instead.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public boolean fromDocToc = false, gpsEnabled = false;
    /**
     * Read from extras with a default of 0, so a caller that sends no docLevel gets the
     * screen-leaving branch of onBackPressed.
     */
    public int docLevel;
    /**
     * pendingUrl holds a link that is waiting for the user's confirmation and is reset to an empty
     * string once the dialog is answered; the four coordinate strings always hold the latest fix.
     */
    public String pendingUrl, latitude, longitude, altitude, accuracy;
    /**
     * Filled once in onCreate and written into the form only by sendDeviceInfo.
     */
    public String vendorUuid, deviceModel, deviceVersion, bundleId, appVersion;
    /**
     * A cached fix from the network provider here makes the GPS branch in onPageFinished skip its
     * own registration.
     */
    public Location lastLocation;

    @Override
    // What to do when the user presses the phone Back button:
    public void onBackPressed() {
        // Levels 0 and 1 leave this screen by starting another activity; deeper levels go to the
        // dispatcher instead.
        if ( docLevel > 1 ) {
            // Deeper document levels return to the previous view:
            getOnBackPressedDispatcher().onBackPressed();
        } else if (fromDocToc ) {
            // We return to the document TOC in case they came from there:
            Intent intent = new Intent(this, DocTocActivity.class);
            intent.putExtra("EventID", Integer.toString(eventId));
            intent.putExtra("PubGUID", pubGuid);
            startActivity(intent);
            // Cleared after leaving for the table of contents, so a second back press on this same
            // instance goes to the event detail screen.
            fromDocToc = false;
        } else {
            // Or, we return to event detail:
            Intent intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra("EventID", Integer.toString(eventId));
            intent.putExtra("PubGUID", pubGuid);
            intent.putExtra("eventName", eventName);
            intent.putExtra("PubTitle", planTitle);
            startActivity(intent);
        }
    }

    // This is where everything gets started:
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE blocks screenshots and hides the form's contents in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_live_form);
        titleView = findViewById(R.id.txtEventTitle);
        loadingView = findViewById(R.id.loading);

        // The title uses the Lato font:
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        titleView.setTypeface(tf);

        // ANDROID_ID is later sent as the form's ICORF_VendorUUID value.
        vendorUuid = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Manufacturer and model joined with a space, for example "X" and "Y" give "X Y".
        deviceModel = String.valueOf(new StringBuilder().append(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
        // Release name and SDK level, so release R at level N gives "R (SDK: N)".
        deviceVersion = String.valueOf(new StringBuilder().append(android.os.Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")"));
        try
        {
            // If the package lookup fails, bundleId is already set but appVersion stays null, and
            // sendDeviceInfo then writes the text "null" into the form.
            bundleId = getApplicationContext().getPackageName();
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Here we receive the parameters passed by the calling screen:
        Bundle extras = getIntent().getExtras();
        // Without extras every string stays null and eventId stays 0.
        if ( extras != null ) {
            eventIdText = extras.getString("eventID");
            pubGuid = extras.getString("pubGUID");
            eventName = extras.getString("eventName");
            planTitle = extras.getString("planName");
            // Missing keys give false and 0, the defaults of getBoolean and getInt.
            fromDocToc = extras.getBoolean("fromDocToc");
            docLevel = extras.getInt("docLevel");
            formGuid = extras.getString("formGUID");
            // parseInt throws NumberFormatException for non-numeric text, so the caller must send
            // digits.
            if (eventIdText != null) eventId = Integer.parseInt(eventIdText); // Gives us an integer version of the Event ID.
        }

        // First we figure out the name of the incident to display in the header strip.
        if ( eventName.matches(".*Incident.*") || eventName.matches(".*Report.*") ) {
            titleView.setText(eventName);
        } else {
            titleView.setText(eventName + " Report Form");
        }

        webView = findViewById(R.id.webViewLiveForm);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // JavaScript must stay on, because every field value is set through javascript: URLs and
        // the icovars handler calls the page's onchange handlers.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Tracks the page lifecycle to show and hide the loading view, and catches every link the
        // page tries to open.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Location fields are filled until an accurate fix has arrived:
                if ( accurateFixCount == 0 ) {
                    try {
                        // Stored in the field so onLocationChanged and onPause can remove this
                        // listener later.
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        // With both providers off, the fields get placeholder text and the device
                        // fields are filled only if the user picks "No Thanks" in the dialog.
                        if (!gpsEnabled && !networkEnabled) {
                            // No location provider enabled, so we ask them about it:
                            setWebFormValue("ICORF_Longitude", "Location not available");
                            setWebFormValue("ICORF_Latitude", "Location not available");
                            setWebFormValue("ICORF_Altitude", "Location not available");
                            setWebFormValue("ICORF_HorizAccuracy", "Location not available");
                            setWebFormValue("ICORF_VertAccuracy", "NONE");
                            // Now we display a dialog that asks them to go to Settings to enable GPS. Note this doesn't actually turn location tracking on - it prompts them to go to the Settings menu:
                            showLocationOffDialog();
                        } else {
                            if ( networkEnabled ) {
                                try {
                                    // Updates come at most once every 60000 ms and only after 10 m
                                    // of movement; without location permission a SecurityException
                                    // is printed and the code moves on.
                                    locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 60000, 10, LiveFormActivity.this );
                                }
                                catch (SecurityException e) {
                                    e.printStackTrace();
                                }
                                if ( locationManager != null ) {
                                    try {
                                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    }
                                    catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                    // A cached fix fills the fields right away and sends device
                                    // info; if there is none, the fields wait for the listener,
                                    // and that path never calls sendDeviceInfo.
                                    if ( lastLocation != null ) {
                                        onLocationChanged( lastLocation );
                                        sendDeviceInfo();
                                    }
                                }
                            }
                            if ( gpsEnabled ) {
                                // GPS is registered only when the network provider gave no cached
                                // fix, so a cached network fix means only network updates are
                                // received.
                                if ( lastLocation == null ) {
                                    try {
                                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 60000, 10, LiveFormActivity.this );
                                    }
                                    catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                    if ( locationManager != null ) {
                                        try {
                                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                        }
                                        catch (SecurityException e) {
                                            e.printStackTrace();
                                        }
                                        if ( lastLocation != null ) {
                                            onLocationChanged( lastLocation );
                                            sendDeviceInfo();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Hidden after every page finish, whether or not the location block ran.
                loadingView.setVisibility(View.GONE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown at the start of every navigation, including each javascript: call that
                // setWebFormValue makes.
                loadingView.setVisibility(View.VISIBLE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.printf("URL IS: %s\n", url);
                // URLs of four characters or fewer, such as "a:bc", are dropped without any
                // action.
                if ( url.length() > 4 ) {
                    int firstColonAt = url.indexOf(":");
                    if (firstColonAt > 0 && firstColonAt < url.length()) {
                        // This is the part of the URL up to the first colon, lowercase:
                        String scheme = url.substring(0, firstColonAt).toLowerCase();
                        String dialogTitle = "Please confirm " + scheme;
                        // The message is everything after the first colon, so "tel:123" shows the
                        // title "Confirm Call" with the message "123".
                        String dialogMessage = url.substring((firstColonAt + 1));
                        if (scheme.equals("file")) {
                            return false; // Allow the WebClient to handle the scheme:
                        }
                        if (scheme.equals("about")) return false; // Allow the WebClient to handle the scheme:
                        if (scheme.equals("mailto")) dialogTitle = "Confirm Email";
                        if (scheme.equals("tel")) dialogTitle = "Confirm Call";
                        if (scheme.equals("http")) {
                            dialogTitle = "Confirm Website Visit";
                            // For http links the dialog shows the whole URL, not just the part
                            // after the colon.
                            dialogMessage = url;
                        }
                        // https links keep the default title "Please confirm https", and their
                        // message starts with "//".
                        if (scheme.equals("https")) {
                        }
                        if (scheme.equals("icovars")) {
                            // Here we copy any variables we have saved in the local DB to the web page running in the web view:
                            String copyFromOtherCascadeRaw = url.substring(8);
                            String[] whichCols = copyFromOtherCascadeRaw.split(",");
                            for ( String whichCol : whichCols ) {
                                if (whichCol.length() > 0) {
                                    // Each name opens and closes its own database connection.
                                    CgDatabase db = new CgDatabase(LiveFormActivity.this);
                                    db.open();
                                    Cursor cursor = db.queryPrivateVar(pubGuid, whichCol);
                                    // Only an existing row with a non-null VARVALUE changes the
                                    // page; otherwise that field keeps its current value.
                                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                                        if ( !db.isColumnNull(cursor, "VARVALUE") ) {
                                            String colValue = db.getColumnValue(cursor, "VARVALUE");
                                            // Sets the element's value and then calls its onchange
                                            // handler if one exists, so page logic that depends on
                                            // the field runs as if the user had typed the value.
                                            String scriptText = "javascript:(function() { document.getElementById('" + whichCol + "').value = '" + colValue + "'; if ( document.getElementById('" + whichCol + "').onchange ){  document.getElementById('" + whichCol + "').onchange(); } })();";
                                            webView.loadUrl(scriptText);
                                        }
                                    }
                                    cursor.close();
                                    db.close();
                                }
                            }
                            // Returned as handled, so the WebView never tries to navigate to the
                            // icovars URL.
                            return true;
                        }
                        if (scheme.equals("icodata")) {
                            // "icodata:" is also eight characters long: "icodata:name=value"
                            // splits into ["name","value"], a missing or empty value is stored as
                            // "", and in "a=b=c" only "b" is saved.
                            String copyToOtherCascadeRaw = url.substring(8);
                            String parameter = "";
                            String[] tokens = copyToOtherCascadeRaw.split("=");
                            if ( tokens.length > 1 ) if ( tokens[1].length() > 0 ) parameter = tokens[1];
                            if (tokens[0].length() > 0) {
                                CgDatabase db = new CgDatabase(LiveFormActivity.this);
                                System.out.println("Parameter is " + tokens[0]);
                                db.open();
                                // Only %20 is decoded. A single quote is stored as \x27 so that,
                                // when icovars later places the value inside a single-quoted
                                // JavaScript string, the escape produces a quote instead of ending
                                // the string.
                                parameter = parameter.replace("%20", " ");
                                parameter = parameter.replace("'", "\\x27");
                                // Saved against pubGuid under the name before '='; an empty name
                                // saves nothing but still returns true.
                                db.savePrivateVar(pubGuid, tokens[0], parameter);
                                db.close();
                            }
                            return true;
                        }
                        // Links with the app's own scheme prefixes are always consumed; a URL that
                        // contains both "openevent" and "openplan" starts both screens.
                        if (scheme.startsWith("iba-icoc-") || scheme.startsWith("com.dudesolutions") || scheme.startsWith("edu.utah.em.uheadsup")) {
                            if ( url.contains("openevent") ) {
                                // The sequence is the text after the last '=', so a link ending in
                                // "seq=4" opens the event with sequence 4.
                                String[] tokens = url.split("=");
                                String eventSeq = tokens[(tokens.length-1)];
                                CgDatabase db = new CgDatabase(LiveFormActivity.this);
                                db.open();
                                // Looks up two steps: pubGuid gives PUBID, then PUBID together
                                // with the sequence gives the EVENTID that is passed on as a
                                // string.
                                Cursor cursor = db.queryPublicationByGuid(pubGuid);
                                String pubId = db.getColumnValue(cursor, "PUBID");
                                cursor.close();
                                Cursor cursor2 = db.queryEventBySeq(pubId, eventSeq);
                                String eventNumToOpen = db.getColumnValue(cursor2, "EVENTID");
                                cursor2.close();
                                db.close();
                                Intent intent = new Intent(LiveFormActivity.this, EventDetailActivity.class);
                                intent.putExtra("EventID", eventNumToOpen);
                                intent.putExtra("PubGUID", pubGuid);
                                intent.putExtra("PubTitle", planTitle);
                                startActivity(intent);
                            }
                            if ( url.contains("openplan") ) {
                                // The whole link is passed as the intent data, with restart set so
                                // MainActivity can act on it.
                                Uri urlAsUri = Uri.parse(url);
                                Intent intent = new Intent(LiveFormActivity.this, MainActivity.class);
                                intent.setData(urlAsUri);
                                intent.putExtra("restart", true);
                                startActivity(intent);
                            }
                            return true; // The app's own schemes are handled here.
                        } else {
                            // Here we save the URL & deal with it for real if they say we should. This is to give them a warning that we're about to open an Intent.
                            pendingUrl = url;
                            ConfirmDialogFragment.newInstance(LiveFormActivity.this, dialogTitle, dialogMessage).show(getSupportFragmentManager(),"ConfirmDialog");
                        }
                    }
                }
                // Also reached for URLs that are too short or have no scheme, so these never load
                // either.
                return true;
            }

        });

        // An offline device never loads the form; it gets a dialog whose OK button leaves through
        // onBackPressed.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = (connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isAvailable() &&
                connectivityManager.getActiveNetworkInfo().isConnected());

        if ( isConnected ) {
            StringBuilder urlToOpen = new StringBuilder();
            urlToOpen.append("https://liveforms.example/AppBackend/LiveForm/Default.aspx");
            if (extras != null) {
                urlToOpen.append(("?fg=" + formGuid + "&pg=" + pubGuid));

                CgDatabase db = new CgDatabase(this);
                db.open();
                String accountEmail = db.getAccountEmail();
                db.close();
                db = new CgDatabase(this);
                db.open();
                String plainPassword = db.getDecryptedAccountPassword();
                db.close();
                if (accountEmail.length() > 0) urlToOpen.append("&em=" + Uri.encode(accountEmail));
                if (plainPassword != null && plainPassword.length() > 0) urlToOpen.append("&pw=" + Uri.encode(plainPassword));

                if (eventId > 0) {
                    db = new CgDatabase(this);
                    db.open();
                    Cursor cursor = db.queryReportSpecByEvent(eventId);
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        db.getColumnValue(cursor, "INCIDENTSPEC");
                        db.getColumnValue(cursor, "CANCELCOUNTDOWNSEC");
                    }
                    cursor.close();
                    db.close();
                }
            }

            // Installed only when online; it serves the page's file inputs with a chooser that
            // lists image pickers and, if one is available, the camera.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Double check that we don't have any existing callbacks
                    if (LiveFormActivity.this.filePathCallback != null) {
                        // A callback left over from an earlier request gets null, meaning no file,
                        // before the new one replaces it.
                        LiveFormActivity.this.filePathCallback.onReceiveValue(null);
                    }
                    LiveFormActivity.this.filePathCallback = filePathCallback;

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Stays empty when no camera app can resolve the capture intent, so the
                    // chooser then offers only the content picker.
                    Intent [] intentArray = new Intent[0];
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    }
                    try {
                        // The file must exist before launch so the camera can write into it
                        // through EXTRA_OUTPUT.
                        photoFile = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without a file for the photo the chooser is not shown; the page gets no files.
                        LiveFormActivity.this.filePathCallback.onReceiveValue(null);
                        LiveFormActivity.this.filePathCallback = null;
                        return true;
                    }
                    // The authority is the package name plus ".fileProvider"; getUriForFile fails
                    // unless a FileProvider is declared under that exact authority with a path
                    // covering this directory.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(LiveFormActivity.this, getPackageName() + ".fileProvider",photoFile));

                    // The picker accepts only images; the camera is added beside it as an initial
                    // intent of the system chooser.
                    Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    chooserIntent.setType("image/*");
                    Intent intent = new Intent(Intent.ACTION_CHOOSER);
                    intent.putExtra(Intent.EXTRA_INTENT, chooserIntent);
                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    intent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    // Request code 1 is the value onActivityResult checks before it answers the
                    // callback.
                    startActivityForResult(intent, 1);
                    return true;
                }
            });

            webView.loadUrl(Backend.url(urlToOpen.toString()));
            // Overview mode with the wide viewport off sets how the loaded form fits the screen
            // width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(false);
        } else {
            MaterialAlertDialogBuilder builder =
                    new MaterialAlertDialogBuilder(LiveFormActivity.this, R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog);
            builder.setTitle(R.string.noCommsTitle);
            builder.setMessage(R.string.noCommsMsg);
            builder.setIcon(R.drawable.ico_launch_icon)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The OK button leaves by the same routes as the Back button.
                            LiveFormActivity.this.onBackPressed( );
                        }
                    });

            // Here we display the built AlertDialog:
            builder.show();
        }
    }

    /**
     * Called both by the registered providers and directly from onPageFinished with a cached fix;
     * every call overwrites all four location fields.
     */
    @Override
    public void onLocationChanged( Location location) {
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        altitude = String.valueOf(location.getAltitude());
        accuracy = String.valueOf(location.getAccuracy());
        setWebFormValue("ICORF_Longitude", longitude);
        setWebFormValue("ICORF_Latitude", latitude);
        setWebFormValue("ICORF_Altitude", altitude);
        setWebFormValue("ICORF_HorizAccuracy", accuracy);
        setWebFormValue("ICORF_VertAccuracy", "NONE");
        // Accuracy is in meters: a fix of 35 counts and stops updates, while one of 500 still
        // fills the fields but updates continue, so a later fix replaces it.
        if ( location.getAccuracy() < 200 ) accurateFixCount++;
        if ( accurateFixCount > 0 ) {
            if ( locationManager != null ) if ( locationManager != null ) locationManager.removeUpdates(LiveFormActivity.this);
        }
    }

    // Here's where we assign the rest of the webform inputs:
    public void sendDeviceInfo() {
        long now = System.currentTimeMillis();
        // The no-argument SimpleDateFormat uses the device locale's default short date and time
        // pattern.
        SimpleDateFormat formatter = new SimpleDateFormat();
        Date date = new Date(now);
        String localDateTime = (formatter.format(date));
        CgDatabase db = new CgDatabase(this);
        db.open();
        String accountEmail = db.getAccountEmail();
        db.close();
        setWebFormValue("ICORF_email_address", accountEmail);
        setWebFormValue("ICORF_DeviceTime", localDateTime);
        setWebFormValue("ICORF_DeviceOS", "Android");
        setWebFormValue("ICORF_DeviceName", null);
        setWebFormValue("ICORF_DeviceModel", deviceModel);
        setWebFormValue("ICORF_DeviceVersion", deviceVersion);
        setWebFormValue("ICORF_VendorUUID", vendorUuid);
        setWebFormValue("ICORF_BundleID", bundleId);
        setWebFormValue("ICORF_AppVersion", appVersion);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only informs the user; the listener registration is not changed when a provider turns on
        // or off.
        Toast.makeText(this, "Disabled provider " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Report that Location Services is turned off.
    public void showLocationOffDialog(){
        // setup the alert builder
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(LiveFormActivity.this, 0);
        builder.setTitle("Location Services are Off.");
        builder.setMessage("GPS is not enabled. It might be helpful to provide your location on this report. Do you want to go to Settings menu?");
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                sendDeviceInfo();
            }
        });
        builder.setPositiveButton("Yes Please", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // Here we show the AlertDialog
        builder.show();
    }

    /**
     * Clearing the stored link means a declined link is not kept for later.
     */
    @Override
    public void onCancel(DialogFragment dialog) {
        // User touched the dialog's negative button
        pendingUrl = "";
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // The confirmed link is handed to whichever app handles its scheme, and then cleared.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(pendingUrl));
        startActivity(intent);
        pendingUrl = "";
    }

    // Just for File upload functionality:
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, or no pending page callback, go to the default handling so this
        // screen does not answer a request it did not make.
        if (requestCode != 1 || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // Stays null for a cancelled result, which tells the page that no file was chosen.
        Uri[] result = null;

        if (resultCode == Activity.RESULT_OK) {
            // A camera result with EXTRA_OUTPUT can come back with no intent, so the photo is read
            // from photoFile, added to MediaStore under the title "ICC-IMG_" plus the device date
            // and time plus "_", and the URI that MediaStore returns is handed to the page.
            if (intent == null) {
                Bitmap mbitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a", Locale.getDefault());
                java.util.Date d = new java.util.Date();
                String deviceDateTime = localDateFormat.format(d);
                String deviceTimeStr = "ICC-IMG_" + deviceDateTime + "_";
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), mbitmap, deviceTimeStr, null);
                result = new Uri[]{Uri.parse(path)};
            }else if (intent.getClipData() != null) {
                // Multiple files:
                ClipData clipData = intent.getClipData();
                // Multiple selection: one URI for each clip item, in order.
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    result[i] = clipData.getItemAt(i).getUri();
                }
            }else if (intent.getDataString() == null) {
                // Single file taken with camera.
                Bitmap mbitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a", Locale.getDefault());
                java.util.Date d = new java.util.Date();
                String deviceDateTime = localDateFormat.format(d);
                String deviceTimeStr = "ICC-IMG_" + deviceDateTime + "_";
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), mbitmap, deviceTimeStr, null);
                result = new Uri[]{Uri.parse(path)};
            }else {
                // Every other option:
                String dataString = intent.getDataString();
                if (dataString != null) {
                    result = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // Every request is answered exactly once and then cleared, which lets the next file input
        // open a new chooser.
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    /**
     * The name is "ICC-IMG_" plus yyyyMMdd_HHmmss plus "_", then random digits added by
     * createTempFile, then ".jpg", in the app's own external Pictures folder; if
     * getExternalFilesDir returns null, createTempFile uses the system temp folder.
     */
    public File createImageFile() throws IOException {
        Date currentTime = new Date(System.currentTimeMillis());
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(currentTime);
        String imageFileName = "ICC-IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.incident_report, menu);
        return true;
    }

    /**
     * Updates stop while the screen is paused, and onResume does not restart them, so they come
     * back only when a page finishes loading before an accurate fix.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ( locationManager != null ) locationManager.removeUpdates(LiveFormActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a javascript: URL that sets the value of the element with the given id, and posts it
     * to the WebView's thread, so location callbacks and dialog buttons can call this from
     * anywhere.
     */
    public void setWebFormValue( String formFieldName, String fieldValue ) {
        try {
            String javaScriptString = "javascript:var a = document.getElementById('" + formFieldName + "').value = '" + fieldValue + "';";
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl(javaScriptString);
                }
            });
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
