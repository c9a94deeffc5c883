/*
 * Runs an incident report form: an HTML template from the app's assets, with the event's stored
 * report spec inserted, is shown in a WebView, and hidden form fields are filled from the native
 * side. Account, event, device and location values reach the page through setFormValue, which
 * queues JavaScript calls on the WebView. Links the page opens are sorted in
 * shouldOverrideUrlLoading: they stay in the view, read or write stored private variables, open
 * app screens, or go to a confirmation dialog before an external app is launched. Photo and file
 * picks for form inputs pass through a system chooser and come back through onActivityResult. The
 * page calls back into the activity through a JavaScript bridge named "Reports".
 */
package com.obsator.incaseof;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.incaseof.support.Backend;
import app.incaseof.support.FileCollectTask;
import app.incaseof.support.MenuClickListener;
import app.incaseof.support.PermissionAcceptListener;
import app.incaseof.support.ReportCancelListener;
import app.incaseof.support.Strings;
import app.incaseof.support.TorchAndTone;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.rallato.icc.hplusk.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Screen that hosts the report WebView and is also its own location listener and the listener for
 * the confirmation dialog that guards external links; pendingExternalUrl carries the link from the
 * URL handler to the dialog callbacks.
 */
public class IncidentReportActivity extends AppCompatActivity implements LocationListener, ConfirmDialogFragment.ConfirmDialogListener
{
    /**
     * Runs when the user accepts the confirmation dialog: the URL saved by
     * shouldOverrideUrlLoading goes to whatever app handles ACTION_VIEW, and the field is then
     * cleared so a later dialog cannot reopen the same link.
     */
    @Override
    public void onConfirm(DialogFragment dialog)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingExternalUrl));
        startActivity(intent);
        pendingExternalUrl = "";
    }
    /**
     * Declining only clears the saved URL; nothing is launched.
     */
    @Override
    public void onCancel(DialogFragment dialog)
    {
        pendingExternalUrl = "";
    }

    public TextView          titleView;
    public AppCompatButton   playbooksButton, issuesButton, accessButton, alertsButton, moreButton;
    public RelativeLayout    loadingLayout;
    /**
     * Set from the "areThereAlerts" extra in onCreate; when true, the alerts button text and top
     * icon are tinted red.
     */
    public Boolean           hasAlerts = false;
    public WebView           webView;
    /**
     * Numeric form of eventIdText; it stays 0 when the extra is missing, and then loadIncidentSpec
     * is never called.
     */
    public int               eventId;
    /**
     * Read from the "docLevel" extra; values above 1 make the back button use the default back
     * handling instead of starting a new screen.
     */
    public int        docLevel;
    public String            eventIdText, pubGuid, planName, eventName;
    /**
     * Set just before the confirmation dialog opens and cleared by onConfirm or onCancel, so only
     * one pending link is held at a time.
     */
    public String            pendingExternalUrl;
    public Location          lastLocation;
    /**
     * Location values are kept as text because they go straight into the JavaScript that fills the
     * form. cancelCountdownSec and getLocationFlag are read from the report spec row by
     * loadIncidentSpec.
     */
    public String            latitude, longitude, altitude, accuracy, deviceModel, deviceVersion, vendorUuid, bundleId, appVersion, incidentSpec, encodedIncidentSpec, cancelCountdownSec, getLocationFlag;

    /**
     * Counts fixes better than 200 metres. onPageFinished starts tracking only while this is 0,
     * and onLocationChanged stops updates once it rises above 0.
     */
    public int                     locationFixCount = 0;

    public boolean                 gpsEnabled = false;
    public boolean                 networkEnabled = false;
    public LocationManager         locationManager;

    /**
     * True when the form was opened from the document contents screen; back navigation then
     * returns there and clears the flag.
     */
    public boolean cameFromDocToc = false;

    /**
     * Called both by the LocationManager and directly by startLocationTracking with a last known
     * location. The coordinates are always stored in the fields, but the form gets them only when
     * the event's GETLOCATIONYN value is exactly "Y"; in every other case, including a null flag
     * when no spec was loaded, all five form fields are set to "0.0".
     */
    @Override
    public void onLocationChanged(Location location)
    {

        latitude  = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        altitude = String.valueOf( location.getAltitude() );
        accuracy = String.valueOf( location.getAccuracy() );

        // Only report the location when the event's location flag is set to Y
        if( getLocationFlag != null && getLocationFlag.length() > 0 && getLocationFlag.contentEquals( "Y" ) )
        {
            setFormValue("ICORF_Longitude", longitude);
            setFormValue("ICORF_Latitude", latitude);
            setFormValue("ICORF_Altitude", altitude);
            setFormValue("ICORF_HorizAccuracy", accuracy);
            setFormValue("ICORF_VertAccuracy", "NONE");
        }
        else
        {
            setFormValue("ICORF_Longitude", "0.0");
            setFormValue("ICORF_Latitude", "0.0");
            setFormValue("ICORF_Altitude", "0.0");
            setFormValue("ICORF_HorizAccuracy", "0.0");
            setFormValue("ICORF_VertAccuracy", "0.0");
        }

        // getAccuracy is a radius in metres. A fix of 35.0 counts, so updates stop after this
        // call. A fix of 450.0 does not count, so the listener stays registered and the next,
        // perhaps better, fix overwrites the form values.
        float lat_long_accuracy = location.getAccuracy();

        if ((lat_long_accuracy < 200))
        {
            ++locationFixCount;
        }
        // After the first fix that counts, updates are removed, so the form holds that fix and is
        // not refreshed again.
        if (locationFixCount > 0)
        {
            if (locationManager != null)
            {
                if (locationManager == null) {
                    return;
                } else
                {
                    locationManager.removeUpdates(this);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Releases the torch camera and stops any tone before the activity leaves the foreground, and
     * removes location updates. onResume does not request updates again; tracking starts again
     * only through startLocationTracking.
     */
    @Override
    public void onPause()
    {
        TorchAndTone.releaseCamera(); TorchAndTone.stopTone();
        super.onPause();
        if(locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * Picks a location source and fills the location fields. When coarse location is not granted,
     * the fields get zeros. Otherwise the network provider is tried first: updates are requested
     * and any last known network fix is applied at once. GPS is used only when no last known
     * location was found, and its last fix, if any, is applied the same way. Every exception is
     * caught and printed, so a failure leaves the form without location values but does not stop
     * the screen.
     */
    public void startLocationTracking()
    {
        try
        {
            // The manager is kept in a field because onLocationChanged and onPause must remove
            // this listener from the same instance.
            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(
                    this,
                    ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) // Pull location information if allowed by user.
            {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With both providers off, the method returns before populateFormFields;
                // onPageFinished still fills the non-location fields.
                if (!gpsEnabled && !networkEnabled)
                {
                    // no provider is enabled
                    return;
                }
                else // It is possible to get location information from one or the other provider
                {
                    if (networkEnabled)
                    {
                        try
                        {
                            // Requests updates at most every 60000 ms and only after 10 m of
                            // movement, delivered to this activity's onLocationChanged.
                            locationManager
                                    .requestLocationUpdates(
                                            LocationManager.NETWORK_PROVIDER,
                                            60000, 10, this
                                    );
                        }
                        catch (SecurityException e)
                        {
                            e.printStackTrace();
                        }
                        if (locationManager != null)
                        {
                            try
                            {
                                // The cached fix lets the form be filled right away instead of
                                // waiting for the first update, which may take up to a minute.
                                lastLocation = locationManager
                                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            }
                            catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }
                            if (lastLocation != null)
                            {
                                // populateFormFields runs here as well as at the end of the
                                // method, so a cached network fix triggers two full refills of the
                                // form.
                                onLocationChanged(lastLocation);
                                populateFormFields();
                            }
                        }
                    }
                    // Fall back to GPS when the network gave no location
                    if (gpsEnabled)
                    {
                        // A cached network fix is enough; GPS updates are not requested in that
                        // case, and the method returns before the final populateFormFields.
                        if (lastLocation != null)
                        {
                            return;
                        }
                        else
                        {
                            try
                            {
                                locationManager
                                        .requestLocationUpdates(
                                                LocationManager.GPS_PROVIDER,
                                                60000, 10, this
                                        );
                            }
                            catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }
                            if (locationManager == null)
                            {
                                return;
                            }
                            else
                            {
                                try
                                {
                                    lastLocation = locationManager
                                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                }
                                catch (SecurityException e)
                                {
                                    e.printStackTrace();
                                }
                                if (lastLocation == null)
                                {
                                    return;
                                }
                                else
                                {
                                    onLocationChanged(lastLocation);
                                }
                            }
                        }
                    }
                    else
                    {
                        return;
                    }
                }
            }
            else
            {
                // No location permission: the form still gets explicit zero values, so the page
                // never receives blank location fields.
                setFormValue("ICORF_Longitude", "0.0");
                setFormValue("ICORF_Latitude", "0.0");
                setFormValue("ICORF_Altitude", "0.0");
                setFormValue("ICORF_HorizAccuracy", "0.0");
                setFormValue("ICORF_VertAccuracy", "0.0");
            }
            // Reached only when no branch above returned early, that is when permission is missing
            // or the network path ran and GPS was not needed or not enabled.
            populateFormFields();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    /**
     * Provider changes are only shown to the user; tracking is not restarted or redirected.
     */
    @Override
    public void onProviderEnabled(String provider)
    {
        Toast.makeText(
                this, "Enabled new provider " + provider, Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Toast.makeText(this, "Disabled provider " + provider, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Handles the answer to every requestPermissions call made in onCreate. At most one
     * explanation dialog is shown, for the first permission that was denied while the system still
     * allows a rationale. Location tracking is then started in every case, and
     * startLocationTracking itself writes zeros if location access is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++)
        {
            String permission = permissions[i];
            // shouldShowRequestPermissionRationale is false after the user has chosen not to be
            // asked again, so no dialog appears in that case; the dialog's buttons are handled by
            // ReportCancelListener and PermissionAcceptListener.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && shouldShowRequestPermissionRationale(permission))
            {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, 0);
                builder.setTitle(R.string.app_name);
                builder.setMessage("Not all permissions are set.\n\nPlease consider approving all the permissions asked by going into Settings and grant permissions there.");
                ReportCancelListener declineListener = new ReportCancelListener(this);
                builder.setNegativeButton("No Thanks", declineListener);
                PermissionAcceptListener acceptListener = new PermissionAcceptListener(this);
                builder.setPositiveButton("Yes Please", acceptListener);
                builder.show();
                // One dialog covers every denied permission
                break;
            }
        }
        startLocationTracking();
    }


    /**
     * Replaces plain back handling on the top level of a document. For example, docLevel 1 with
     * cameFromDocToc false starts EventDetailActivity with the event id, publication GUID, event
     * name and plan title, so that screen can rebuild itself from the extras alone.
     */
    @Override
    public void onBackPressed()
    {
        if(docLevel > 1)
        {
            getOnBackPressedDispatcher().onBackPressed();
        }
        else
        {
            // Only the publication GUID is passed back to the contents screen, and the flag is
            // cleared so a later back press goes to the event detail instead.
            if(cameFromDocToc)
            {
                Intent tocInt = new Intent(this, DocTocActivity.class);
                Integer.toString(eventId);
                tocInt.putExtra("PubGUID", pubGuid);
                startActivity(tocInt);
                cameFromDocToc = false;
            }
            else
            {
                Intent evtDetInt = new Intent(this, EventDetailActivity.class);
                evtDetInt.putExtra("EventID", Integer.toString(eventId));
                evtDetInt.putExtra("PubGUID", pubGuid);
                evtDetInt.putExtra("eventName", eventName);
                evtDetInt.putExtra("PubTitle", planName);
                startActivity(evtDetInt);
            }
        }

    }
    /**
     * Builds the screen, asks for missing permissions, gathers device and event details, and sets
     * up the WebView clients. When a network connection exists, it loads the template with the
     * event's report spec inserted; otherwise it shows a dialog that leaves the screen. Location
     * tracking starts from onPageFinished or onRequestPermissionsResult, not from here.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // FLAG_SECURE keeps the form out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_incident_report);

        // Set up the title header view
        titleView = findViewById(R.id.txtEventTitle);
        loadingLayout = this.findViewById(R.id.loading);

        // The asset font is loaded on every create and applied only to the title.
        Typeface lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        titleView.setTypeface(lato);

        // Set up the buttons at the top of the form
        playbooksButton = findViewById(R.id.btnPlaybooks);
        issuesButton    = findViewById(R.id.btnIssues);
        accessButton    = findViewById(R.id.btnAccess);
        alertsButton    = findViewById(R.id.btnAlerts);
        moreButton      = findViewById(R.id.btnMore);

        // Every header button gets its own MenuClickListener bound to this activity; which button
        // was tapped is left to that listener.
        playbooksButton.setOnClickListener(new MenuClickListener(this));
        issuesButton.setOnClickListener(new MenuClickListener(this));
        accessButton.setOnClickListener(new MenuClickListener(this));
        alertsButton.setOnClickListener(new MenuClickListener(this));
        moreButton.setOnClickListener(new MenuClickListener(this));

        // Request permissions if we need them
        if (
                ContextCompat.checkSelfPermission(
                        this,
                        CAMERA
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        this,
                        ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        )
        {
            // When both camera and coarse location are missing, all three permissions go in one
            // request. Otherwise only the missing group is requested, and if both branches below
            // run, two separate requests with the same code 200 follow each other.
            requestPermissions(
                    new String[]{
                            ACCESS_COARSE_LOCATION,
                            ACCESS_FINE_LOCATION,
                            CAMERA
                    },
                    200
            );
        }
        else
        {
            if (
                    ContextCompat.checkSelfPermission(
                            this,
                            ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
            )
            {
                // The permission is NOT already granted.
                requestPermissions(
                        new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                        200
                );
            }

            if (
                    ContextCompat.checkSelfPermission(
                            this,
                            CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
            )
            {
                // The permission is NOT already granted.
                requestPermissions(
                        new String[]{CAMERA},
                        200
                );
            }
        }

        ContextCompat.checkSelfPermission(
                this,
                READ_PHONE_STATE
        );

        // Collect device details for the form
        vendorUuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The empty string in front only forces string concatenation; for example, manufacturer
        // "Acme" and model "X1" give "Acme X1".
        deviceModel = "" + (Build.MANUFACTURER + " " + Build.MODEL);
        deviceVersion = ""
                + (Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT
                + ")");
        try
        {
            // If the package lookup fails, appVersion stays null and the form gets the text null
            // for that field.
            bundleId   = getApplicationContext().getPackageName();
            appVersion = this.getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Extras keys here use lower-case first letters ("eventID", "pubGUID"), while the intents
        // this screen starts use "EventID" and "PubGUID".
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            eventIdText = extras.getString("eventID");
            pubGuid = extras.getString("pubGUID");
            eventName = extras.getString("eventName");
            planName = extras.getString("planName");
            cameFromDocToc = extras.getBoolean("fromDocToc");
            docLevel = extras.getInt("docLevel");
            hasAlerts = extras.getBoolean("areThereAlerts");


            // Integer.parseInt throws NumberFormatException for non-numeric text, and nothing here
            // catches it.
            if (eventIdText != null)
                eventId = Integer.parseInt(eventIdText);
        }
        // Keeps titles that already say what they are. "Fire Incident" is shown as is, while
        // "Fire" becomes "Fire Report Form".
        if ( eventName.matches( ".*Incident.*" ) || eventName.matches( ".*Report.*" ) )
            titleView.setText(eventName);
        else
            titleView.setText(eventName + " Report Form");

        if (hasAlerts)
        {
            int notifyColor = ContextCompat.getColor(this, R.color.notifyRed);

            alertsButton.setTextColor(notifyColor);
            // getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon
            // above the label, which is tinted to match the text.
            Drawable topDrawable = alertsButton.getCompoundDrawables()[1];
            topDrawable.setTint(notifyColor);
        }
        // Now that we've collected the information yielded from outside the app at
        // runtime, initialize the WebView
        webView = findViewById(R.id.webViewIncident);
        WebSettings set = webView.getSettings();
        // File URLs may not read other files or other origins, even though the page itself is
        // loaded under a file base URL.
        set.setAllowUniversalAccessFromFileURLs(false);
        set.setAllowFileAccessFromFileURLs(false);
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        // Exposes a WebAppBridge to page scripts as window.Reports; only its @JavascriptInterface
        // methods can be called from JavaScript.
        webView.addJavascriptInterface(new WebAppBridge(this), "Reports");

        webView.setWebViewClient(new WebViewClient()
        {
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            )
            {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // A page reload after a counted fix does not restart tracking, but the other form
                // fields are filled again every time a page finishes loading.
                if (locationFixCount == 0)
                {
                    startLocationTracking();
                }
                // The hidden account, event and device fields are filled whether or not a location is known
                populateFormFields();
                // Done loading. Hide the spinner.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(
                    WebView view, String url, Bitmap favicon
            )
            {
                // Loading.  Show some "loading" spinner
                loadingLayout.setVisibility(View.VISIBLE);
            }

            // Only a failed host lookup gets a dialog; other load errors are left to the default
            // handling. Both dialog buttons dismiss and force a reload of the current page, so the
            // two choices act the same.
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error
            )
            {
                super.onReceivedError(view, request, error);
                new StringBuilder("UH OH!!!! Something is wrong!!! Request: ")
                        .append(request.getUrl().toString())
                        .append(" and error code: ").append(error.getErrorCode())
                        .append(" and error description:  ").append(error.getDescription());


                if(error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP)
                {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                            IncidentReportActivity.this,
                            R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog
                    );

                    builder.setTitle(R.string.problemSubmitting);
                    builder.setMessage(R.string.problemSubmitDescription);

                    DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            webView.loadUrl("javascript:window.location.reload( true )");
                        };
                    };
                    builder.setPositiveButton("Yes", acceptListener);
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            webView.loadUrl("javascript:window.location.reload( true )");
                        };
                    };
                    builder.setNegativeButton("No", cancelListener);

                    builder.show();

                }



            }

            // Decides where a link from the page goes; returning true keeps the WebView from
            // loading it. A URL of 4 characters or fewer, or one without a colon after its first
            // character, is blocked outright. The scheme is lower-cased, so "MAILTO:" and
            // "mailto:" are treated alike. For "tel:123", the title becomes "Confirm Call" and the
            // message is "123".
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                System.out.printf("URL IS: %s\n", url);
                if (url.length() > 4)
                {
                    int colHere = url.indexOf(":");
                    if (colHere > 0 && colHere < url.length())
                    {
                        // lowercase the beginning of the URL
                        String prefix = url.substring(0, colHere).toLowerCase();
                        String confirmDialogTitle = Strings.concat("Please confirm ", prefix);
                        String confirmDialogMessage = url.substring(colHere + 1);
                        // Local content stays in the WebView
                        if (prefix.equals("file"))
                        {
                            // pass back to webView
                            return false;
                        }
                        else
                        {
                            if (prefix.equals("about")) return false;
                        }
                        // Other links are routed to a confirmation dialog
                        if (prefix.equals("mailto"))
                        {
                            confirmDialogTitle = "Confirm Email";
                        }
                        if (prefix.equals("tel"))
                        {
                            confirmDialogTitle = "Confirm Call";
                        }
                        // For plain http the whole URL, scheme included, is shown as the message
                        // instead of the text after the colon.
                        if (prefix.equals("http"))
                        {
                            confirmDialogTitle = "Confirm Website Visit";
                            confirmDialogMessage = url;
                        }
                        if (prefix.equals("https"))
                        {
                            // Secure links keep the default title and message.
                        }
                        // Scheme that copies stored private variables of this publication into
                        // same-named form fields, one database open per name; empty names from
                        // doubled commas are skipped.
                        if (prefix.equals("icovars"))
                        {
                            // Fill the listed form fields from their stored values:
                            // ICOVARS://variablename,variablename
                            String list = url.substring(8);
                            // substring(8) drops the eight characters of "icovars:". For
                            // "icovars:city,zip", the fields "city" and "zip" are filled, if rows
                            // with values exist for this publication.
                            String[] varlist = list.split(",");
                            for (String currentVar : varlist)
                            {
                                if (currentVar.length() > 0)
                                {
                                    CgDatabase db = new CgDatabase( IncidentReportActivity.this );
                                    db.open();
                                    Cursor cur = db.queryPrivateVar( pubGuid, currentVar );
                                    if (cur.getCount()>0)
                                    {
                                        if (cur.moveToFirst() && ! db.isColumnNull( cur, "VARVALUE" ))
                                        {
                                            // Stored values keep apostrophes as the text \x27 (see
                                            // the icodata branch). That is turned back into a real
                                            // apostrophe, and escapeJsString then encodes the id
                                            // and value again so they cannot end the quoted string
                                            // in the generated script.
                                            String varId = escapeJsString( currentVar );
                                            String varValue = escapeJsString(
                                                    db.getColumnValue( cur,"VARVALUE"   ).replace( "\\x27", "'" ) );
                                            // The script sets the element's value and then calls
                                            // its onchange handler, if there is one, so page logic
                                            // that listens for changes runs as though the user had
                                            // typed the value.
                                            String jsToRun = String.join("",
                                                    Strings.concat("javascript:(function() { " +
                                                                "document.getElementById('", varId  ,
                                                                "').value = '",
                                                                varValue,
                                                                "';" +
                                                                " if ( document.getElementById('"),
                                                    varId,
                                                    "').onchange ){ " +
                                                    " document.getElementById('"  ,
                                                    varId, "').onchange(); } })();");

                                            webView.loadUrl(jsToRun);
                                        }
                                    }
                                    cur.close();db.close();
                                }
                            }
                            return true;
                        }
                        // Scheme the page uses to save one private variable of this publication.
                        // substring(8) drops "icodata:"; the name is the text before the first "="
                        // and the value the text between the first and second "="; an empty or
                        // missing value is saved as an empty string.
                        if (prefix.equals("icodata"))
                        {
                            String list = url.substring(8);
                            String parts[] = list.split("=");
                            String value = "";
                            if (parts.length > 1 && parts[1].length() > 0) value = parts[1];
                            if (parts[0].length() > 0)
                            {
                                CgDatabase db = new CgDatabase( IncidentReportActivity.this );
                                System.out.println(new StringBuilder( "Parameter is "   )
                                        .append( parts[0] )
                                        .toString());
                                db.open();
                                // For "icodata:note=It's%20late", the name is "note" and the saved
                                // value is It\x27s late: %20 becomes a space and each apostrophe
                                // is stored as the text \x27, which the icovars branch turns back
                                // into an apostrophe when reading.
                                db.savePrivateVar(pubGuid, parts[0], value.replace("%20", " ").replace("\'", "\\x27"));
                                db.close();
                            }
                            return true;
                        }
                        // App deep-link schemes with these prefixes are handled inside the app
                        // instead of being confirmed. Both "openevent" and "openplan" are checked,
                        // so a URL containing both starts both screens, and any other URL with
                        // these prefixes is dropped.
                        if( prefix.startsWith( "iba-icoc-" ) || prefix.startsWith( "com.dudesolutions" ) || prefix.startsWith( "edu.utah.em.uheadsup" ) )
                        {
                            // verify that the URI is openevent or openplan, and if so, process the request internally
                            if(url.contains( "openevent" ))
                            {
                                // The event sequence is the text after the last "="; for
                                // "iba-icoc-x:openevent?e=S7" it is "S7". It is looked up within
                                // the current publication, found through its GUID.
                                String[] urlParts = url.split( "=" );
                                String deepLinkEventGuid = urlParts[urlParts.length - 1];
                                // Get the pubId for this report
                                CgDatabase db = new CgDatabase( IncidentReportActivity.this );
                                db.open();
                                Cursor pubCurs = db.queryPublicationByGuid( pubGuid );
                                String pubId = db.getColumnValue( pubCurs, "PUBID" );
                                // find the eventid for that guid
                                pubCurs.close();
                                Cursor eventCurs = db.queryEventBySeq( pubId, deepLinkEventGuid );
                                String eventId = db.getColumnValue( eventCurs, "EVENTID" );
                                eventCurs.close();
                                db.close();

                                // open that event from that pub
                                Intent evDetInt = new Intent( IncidentReportActivity.this, EventDetailActivity.class );
                                evDetInt.putExtra( "EventID", eventId );
                                evDetInt.putExtra( "PubGUID", pubGuid );
                                evDetInt.putExtra( "PubTitle", planName );
                                startActivity( evDetInt );
                            }
                            // The whole URI is handed to MainActivity as intent data, with
                            // "restart" set so it knows it was reached from a deep link.
                            if(url.contains( "openplan" ))
                            {
                                Uri deeplink = Uri.parse( url );
                                // Move to the main activity and tell it we want to enter a plan
                                Intent mainInt = new Intent( IncidentReportActivity.this, MainActivity.class );
                                mainInt.setData(deeplink);
                                mainInt.putExtra("restart", true);
                                startActivity(mainInt);
                            }
                            return true;
                        }
                        else
                        {
                            // Ask the user before leaving the app
                            pendingExternalUrl = url;
                            // Any remaining scheme, mailto, tel, http and https included, waits
                            // for the user: the URL is saved first so onConfirm can open it after
                            // the dialog closes.
                            ConfirmDialogFragment.newInstance(
                                    IncidentReportActivity.this, confirmDialogTitle, confirmDialogMessage
                            ).show( IncidentReportActivity.this.getSupportFragmentManager(), "ConfirmDialog" );
                            return true;
                        }
                    }
                }
                // URLs too short to carry a scheme, or with no colon, are swallowed here and never
                // loaded.
                return true;
            }
        });
        ConnectivityManager connec =
                (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);

        // The template is loaded only when an active network is available and connected; otherwise
        // the dialog in the else branch is the only content, and its OK button leaves through
        // onBackPressed.
        if (connec.getActiveNetworkInfo() != null
                &&
                connec.getActiveNetworkInfo().isAvailable()
                &&
                connec.getActiveNetworkInfo().isConnected())
        {
            // We're online
            try
            {
                InputStream is = getAssets().open("incidentreport.htm");

                // available() is used as the full asset size, and the bytes are decoded with the
                // platform's default charset.
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                String html = new String(buffer);

                // The spec is inserted only for a real event. quoteReplacement keeps any "$" or
                // "\" in the spec literal, since replaceFirst would otherwise treat them as group
                // references.
                if (extras != null && eventId > 0)
                {
                    incidentSpec = loadIncidentSpec(eventId);
                    if(incidentSpec != null) html = html.replaceFirst("<!-- incidentspec -->", Matcher.quoteReplacement(incidentSpec));
                    // The form's post target is placed at its marker only on the same event path;
                    // without an event id the marker stays in the page.
                    html = html.replaceFirst("<!-- postToAction -->", Backend.url("https://reports.example/AppBackend/IncidentReport/"));
                }
                // The raw spec is also sent back as Base64 without line breaks in the
                // ICORF_HTMLform field; a spec of one character or none leaves that field null.
                if (incidentSpec != null && incidentSpec.length() > 1)
                    encodedIncidentSpec = Base64.encodeToString(
                            incidentSpec.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP
                    );

                webView.setWebChromeClient(
                        new WebChromeClient()
                        {
                            // Called when a file input on the page is tapped. The page's callback
                            // is stored in a field, because the answer arrives later in
                            // onActivityResult under request code 1.
                            public boolean onShowFileChooser(
                                    WebView webView,
                                    ValueCallback<Uri[]> filePathCallback,
                                    FileChooserParams fileChooserParams
                            )
                            {
                                // A callback still waiting from an earlier chooser is answered
                                // with null first, because the WebView requires each callback to
                                // receive exactly one answer before it can open another chooser.
                                if (fileChooserCallback != null)
                                {
                                    fileChooserCallback.onReceiveValue(null);
                                }
                                fileChooserCallback = filePathCallback;

                                Intent takePictureIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE
                                );
                                Intent[] intentArray;

                                // The camera appears in the chooser only when some app can take a
                                // picture; otherwise just the content picker is offered.
                                if (takePictureIntent.resolveActivity(
                                        getPackageManager()
                                ) != null)
                                {

                                    intentArray = new Intent[]{ takePictureIntent };
                                }
                                else
                                {
                                    intentArray = new Intent[0];
                                }

                                try
                                {
                                    // The empty target file is created before the camera runs, so
                                    // capturedImageFile names it when onActivityResult has to read
                                    // the photo.
                                    capturedImageFile = createImageFile();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    // Without a file for the photo the chooser is not shown; the page gets no files
                                    fileChooserCallback.onReceiveValue(null);
                                    fileChooserCallback = null;
                                    return true;
                                }

                                // The camera app gets a content URI through the FileProvider,
                                // whose authority is the package name plus ".fileProvider", and
                                // writes the picture into capturedImageFile.
                                Uri imageURI = FileProvider.getUriForFile(
                                        IncidentReportActivity.this,
                                        getPackageName()
                                                + ".fileProvider",
                                        capturedImageFile
                                );

                                takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, imageURI );

                                Intent chooser = new Intent( Intent.ACTION_GET_CONTENT );
                                chooser.addCategory( Intent.CATEGORY_OPENABLE );
                                chooser.setType( "image/*" );

                                // The chooser wraps a GET_CONTENT pick of any openable image, with
                                // the camera intent listed first as an extra choice.
                                Intent intentLauncher = new Intent( Intent.ACTION_CHOOSER );
                                intentLauncher.putExtra(Intent.EXTRA_INTENT, chooser);
                                intentLauncher.putExtra( Intent.EXTRA_INITIAL_INTENTS, intentArray );
                                intentLauncher.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                                startActivityForResult(intentLauncher, 1);
                                return true;
                            }
                        });
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(false);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Without a network the form is never loaded; the dialog's only button leaves the
            // screen through onBackPressed.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                    this,
                    R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog
            );

            builder.setTitle(R.string.noCommsTitle);
            builder.setMessage(R.string.noCommsMsg);
            builder.setIcon(R.drawable.ico_launch_icon);


            DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onBackPressed();
                };
            };
            builder.setPositiveButton("OK", acceptListener);


            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.incident_report, menu);
        return true;
    }

    /**
     * Set by createImageFile just before the chooser opens and read only by
     * insertImageToMediaStore; each new chooser replaces it.
     */
    public File capturedImageFile = null;

    /**
     * Answers the waiting file input. The result type is chosen in this order: no intent means a
     * camera photo, clip data means one or more picked files, a data string means a single pick,
     * and an intent carrying neither is again treated as a camera photo. A cancelled pick sends
     * null, which the WebView treats as no selection. Other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        if (requestCode == 1 && fileChooserCallback != null)
        {
            Uri[] uris = null;
            if (resultCode == Activity.RESULT_OK)
            {
                if (intent == null)
                {
                    // No data returned: the camera wrote to our file
                    uris = new Uri[]{ insertImageToMediaStore() };
                }
                else
                {
                    // For example, three images picked at once give a three-element array in the
                    // order the clip data lists them.
                    if (intent.getClipData() != null)
                    {
                        // data bundle contains content uri data for single or multiple selected files
                        ClipData clipData = intent.getClipData();
                        uris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++)
                        {
                            uris[i] = clipData.getItemAt(i).getUri();
                        }
                    }
                    else if (intent.getDataString() != null)
                    {
                        String dataString = intent.getDataString();
                        if (dataString != null)
                        {
                            uris = new Uri[]{ Uri.parse( dataString ) };
                        }
                    }
                    else
                    {
                        // Some camera apps return an intent with no data; the photo is then taken
                        // from the file the camera was told to write.
                        uris = new Uri[]{ insertImageToMediaStore() };
                    }
                }
            }

            // The callback is cleared after answering so the next chooser does not answer it a
            // second time.
            fileChooserCallback.onReceiveValue(uris);
            fileChooserCallback = null;
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, intent );
        }
    }

    /**
     * Creates an empty JPEG file in the app's own external Pictures folder. createTempFile adds a
     * unique number after the prefix, so names follow the pattern
     * ICC-IMG_yyyyMMdd_HHmmss_<number>.jpg, and two photos in the same second still get different
     * files. Throws IOException when the file cannot be created, which makes the chooser answer
     * null.
     */
    public File createImageFile() throws IOException
    {
        SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date now = new Date();
        String date = timeStamp.format(now);
        String imageFileName = Strings.concat("ICC-IMG_", date, "_");
        File pictureDirectory = getExternalFilesDir( Environment.DIRECTORY_PICTURES );
        String picturePath = pictureDirectory.toString();

        File image = File.createTempFile(imageFileName, ".jpg", pictureDirectory);
        picturePath = image.toString();

        return image;
    }

    /**
     * Decodes the captured file fully into a Bitmap and adds it to the shared image store under a
     * title built from the current time. The string returned by insertImage is parsed into the Uri
     * that the file input receives.
     */
    private Uri insertImageToMediaStore()
    {
        Bitmap bmp = BitmapFactory.decodeFile(capturedImageFile.getAbsolutePath());
        String path;
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss a", Locale.getDefault()
        );
        Date now = new Date();
        String fileName = Strings.concat("ICC-IMG_", sdf.format(now), "_");

        path = MediaStore.Images.Media.insertImage(
                getContentResolver(), bmp, fileName, null
        );
        return Uri.parse(path);
    }

    /**
     * Reads the first report spec row for the event. As a side effect it sets cancelCountdownSec
     * and getLocationFlag, which setFormValue and onLocationChanged read later. Returns null, and
     * leaves those fields unchanged, when the event has no row.
     */
    public String loadIncidentSpec(int eventId)
    {
        CgDatabase db = new CgDatabase(this);
        db.open();
        String spec = null;
        Cursor c = db.queryReportSpecByEvent(eventId);
        if (c.getCount() > 0 && c.moveToFirst())
        {
            spec = db.getColumnValue( c, "INCIDENTSPEC" );
            cancelCountdownSec = db.getColumnValue( c, "CANCELCOUNTDOWNSEC" );
            getLocationFlag    = db.getColumnValue( c, "GETLOCATIONYN"      );
        }
        c.close();
        db.close();


        return spec;
    }

    /**
     * Opens the database on every call; populateFormFields calls it twice per refill.
     */
    public String getEmailAddress()
    {
        CgDatabase db = new CgDatabase(this);
        db.open();
        String emailAddress = db.getAccountEmail();
        db.close();
        return emailAddress;
    }

    /**
     * Escapes text for use inside a single- or double-quoted JavaScript string in a javascript:
     * URL. Quotes, angle brackets and percent signs become hex escapes, so the script cannot close
     * its string, form a script tag, or be percent-decoded by the URL loader. For example, O'Neil
     * <b> becomes O\x27Neil \x3cb\x3e.
     */
    private static String escapeJsString(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray())
        {
            switch (ch)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\x27"); break;
                case '"': sb.append("\\x22"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '%': sb.append("\\x25"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Queues two scripts on the WebView: one sets a single form field through the page's
     * set_form_value, and one passes cancelCountdownSec to the page's setVariable. Both run later
     * on the UI thread, in the order the calls were made. The key is not escaped and must not
     * contain quotes.
     */
    public void setFormValue(String key, String val)
    {
        try
        {
            // Escape the value so it stays inside the JavaScript string literal
            String safeVal = val == null ? null : val.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // For key ICORF_Latitude and value 51.5 the script is
            // javascript:set_form_value("ICORF_Latitude","51.5");. A null value becomes the quoted
            // text null, because of string concatenation.
            final String setValueScript = "javascript:set_form_value(\"" + key + "\",\"" + safeVal + "\"); ";
            // cancelCountdownSec is inserted without quotes, as a number literal; while no spec
            // row has set it, the script passes null.
            String CountdownSecScript = "javascript:(function () { setVariable(" + cancelCountdownSec + ");})()";
            // The loads are posted because this method is also reached from location callbacks and
            // page events, and WebView calls must run on its UI thread.
            webView.post(new Runnable (){
                @Override
                    public void run() {
                        webView.loadUrl(setValueScript);
                        webView.loadUrl(CountdownSecScript);
                    }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pushes every form value the native side knows, apart from location, into the page: account
     * email and password, app device GUID, event and plan identity, device time and details, and
     * the Base64 spec. Each value is a separate setFormValue call, so running it again simply
     * overwrites the same fields.
     */
    public void populateFormFields()
    {
        long myTime = System.currentTimeMillis();
        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern,
        // so ICORF_DeviceTime is local time without a time zone.
        java.text.DateFormat dateFormat = new java.text.SimpleDateFormat();
        String currentTime = dateFormat.format( new Date( myTime ) );

        setFormValue( "ICORF_email_address", getEmailAddress() );


        // The decrypted account password is sent into the form only when an account email is
        // stored.
        if ( getEmailAddress().length() > 0 )
        {
            CgDatabase db = new CgDatabase( this );
            db.open();
            String userPassword = db.getDecryptedAccountPassword();
            db.close();
            setFormValue( "ICORF_password", userPassword );

        }

        // A null or empty app device GUID leaves that form field untouched instead of setting it
        // to empty.
        CgDatabase db = new CgDatabase( this );
        db.open();
        String appDevGuid = db.getAppDevGuid();
        db.close();
        if ( appDevGuid != null && appDevGuid.length() > 0 )
        {
            setFormValue( "ICORF_appDevGUID", appDevGuid );
        }

        setFormValue( "ICORF_EventID", eventIdText );
        setFormValue( "ICORF_PubGUID", pubGuid );
        setFormValue( "ICORF_EventName", eventName );
        setFormValue( "ICORF_PlanName", planName );

        setFormValue( "ICORF_DeviceTime", currentTime );
        setFormValue( "ICORF_DeviceOS", "Android" );
        setFormValue( "ICORF_DeviceName",
                Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                ) );
        setFormValue( "ICORF_DeviceModel", deviceModel );
        setFormValue( "ICORF_DeviceVersion", deviceVersion );
        setFormValue( "ICORF_VendorUUID", vendorUuid );
        setFormValue( "ICORF_BundleID", bundleId );
        setFormValue( "ICORF_AppVersion", appVersion );
        // Null unless a spec longer than one character was loaded in onCreate.
        setFormValue( "ICORF_HTMLform", encodedIncidentSpec );
    }

    /**
     * Holds the page's pending file input callback between onShowFileChooser and onActivityResult;
     * null means no chooser is waiting.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    public final class WebAppBridge
    {
        public Activity hostActivity;

        public WebAppBridge(Activity host)
        {
            this.hostActivity = host;
        }

        @JavascriptInterface
        public void createLogout(String url)
        {
        }

        /**
         * Shows the page's text as a long toast with the hosting activity as its context.
         */
        @JavascriptInterface
        public void showToast(String toast)
        {
            Toast.makeText(hostActivity, toast, Toast.LENGTH_LONG).show();
        }

        /**
         * Answers with the strings "yes" or "no" rather than a boolean, using the same
         * connectivity test as onCreate.
         */
        @JavascriptInterface
        public String doWeHaveComms()
        {
            ConnectivityManager connec =
                    (ConnectivityManager) hostActivity.getSystemService(hostActivity.CONNECTIVITY_SERVICE);

            if (connec.getActiveNetworkInfo() != null
                    &&
                    connec.getActiveNetworkInfo().isAvailable()
                    &&
                    connec.getActiveNetworkInfo().isConnected())
            {
                // We're online
                return ("yes");
            }
            else
            {
                return ("no");
            }


        }

        /**
         * Page asks whether a failed submission should be kept. Yes posts a FileCollectTask for
         * this activity to run on the WebView's thread; No leaves the form through the same back
         * navigation as the back button.
         */
        @JavascriptInterface
        public void doYouWantToSaveForLater()
        {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                    hostActivity,
                    R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog
            );

            builder.setTitle(R.string.problemSubmitting);
            builder.setMessage(R.string.problemSubmitDescription);

            DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The user has chosen.
                    try
                    {
                        webView.post( new FileCollectTask( IncidentReportActivity.this ) );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                };
            };
            builder.setPositiveButton("Yes", acceptListener);
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onBackPressed();
                };
            };
            builder.setNegativeButton("No", cancelListener);

            builder.show();

        }
    }
}
