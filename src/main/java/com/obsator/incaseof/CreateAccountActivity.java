/*
 * Shows the account-creation pages in a WebView and keeps the credentials typed into them. Each
 * time the page navigates, JavaScript reads the email and password fields. The email is stored
 * Base64-encoded in the CGSettings table, and the password goes through
 * CgDatabase.saveEncryptedAccountPassword. When a login page from the account URL's host and
 * scheme finishes loading, the stored values are filled back into those fields. Reaching a success
 * page, or pressing back, starts MainActivity with the "restart" and "authFlag" extras.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.internal.measurement.ColumnCipher;
import com.rallato.icc.hplusk.R;

import app.incaseof.support.Strings;

import app.incaseof.support.IncidentDatabaseHelper;
import app.incaseof.support.TorchAndTone;

import org.json.JSONException;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("all")
public class CreateAccountActivity extends Activity
{
    /* instance variables */
    public WebView webView;
    /**
     * Covers the screen until the first page finishes loading, then onPageFinished hides it.
     */
    public RelativeLayout loadingLayout;
    /**
     * Loaded first, and used by isAccountHost as the reference host and scheme.
     */
    public String accountUrl;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @SuppressWarnings("all")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_account);

        /* set the font to use */
        Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "fonts/Lato-Regular.ttf");

        /* set the font on the label */
        TextView appNameLabel = this.findViewById(R.id.appName);
        appNameLabel.setTypeface(typeFace);

        // get the layout we'll be using
        loadingLayout = this.findViewById(R.id.loading);

        /* get reference to the Web View */
        webView = this.findViewById(R.id.webViewCreateAcct);
        webView.getSettings().setJavaScriptEnabled(true);
        // Stops the WebView from remembering form entries itself; the credentials are kept only
        // through the database code below.
        webView.getSettings().setSaveFormData(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        String customGuid = this.getResources().getString(R.string.appaccount_wrapper);
        if (customGuid != null)
        {
            // The appaccount_wrapper string is appended as the "custom" query parameter.
            this.accountUrl = Strings.concat("https://portal.example/appaccount/newacct.aspx?custom=", customGuid);
        }
        else
        {
            this.accountUrl = "https://portal.example/appaccount/newacct.aspx";
        }

        webView.loadUrl(this.accountUrl);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                view.setVisibility(View.VISIBLE);

                // load the saved username and password if shown the logon page
                if (url.endsWith("login.aspx") && isAccountHost(url))
                {
                    CgDatabase db = new CgDatabase(CreateAccountActivity.this);
                    db.open();
                    String acctEmail = db.getAccountEmail();
                    String acctPassword = db.getDecryptedAccountPassword();

                    // Injection is skipped when either the stored email or the password is empty.
                    if (acctPassword != null && acctEmail.length() > 0 && acctPassword.length() > 0)
                    {
                        // escapeJs keeps the value inside the single-quoted literal: O'Neil
                        // becomes O\x27Neil. A '%' becomes \x25, so decoding of the javascript:
                        // URL cannot change it.
                        String emailJS = Strings.concat("javascript:(function() { var v1 = " +
                        "document.getElementById('ctl00_ContentPlaceHolder1_txtEmail'); if (v1) " +
                        "{v1.value = '", escapeJs(acctEmail), "';}})();");
                        String pswdJS = Strings.concat("javascript:(function() { var v2 = " +
                        "document.getElementById('ctl00_ContentPlaceHolder1_txtPassword'); if " +
                        "(v2) {v2.value = '", escapeJs(acctPassword), "';}})();");
                        // Each javascript: URL runs its function in the current page, setting the
                        // field only if the element exists.
                        webView.loadUrl(emailJS);
                        webView.loadUrl(pswdJS);
                    }
                    db.close();
                }

                // return to the initial page if the account was created
                if (url.toLowerCase().contains("success.aspx"))
                {
                    // start the main login activity
                    Intent mainIntent = new Intent(CreateAccountActivity.this, MainActivity.class);
                    mainIntent.putExtra("restart", true);
                    mainIntent.putExtra("authFlag", true);
                    startActivity(mainIntent);
                }

                super.onPageFinished(view, url);

                // hide the loading data message
                loadingLayout.setVisibility(View.GONE);
            }

            // handle page requests
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // get the account e-mail address entered by the user
                webView.evaluateJavascript("javascript:(function() { var v1 = " +
                "document.getElementById('ctl00_ContentPlaceHolder1_txtEmail'); var rv1; " +
                "if (v1) {rv1 = v1.value;} else {rv1 = \"\";} return rv1; })();", new ValueCallback()
                {
                    @Override
                    public void onReceiveValue(Object email)
                    {
                        String acctEmail = (String) email;
                        String cleanString;

                        if (acctEmail != null && acctEmail.length() > 0)
                        {
                            if (acctEmail.startsWith("\"") && acctEmail.endsWith("\"") && acctEmail.length() > 1)
                            {
                                // Length 2 is exactly the two quotes of an empty string, which is
                                // also what comes back when the field is missing.
                                if (acctEmail.length() == 2)
                                {
                                    cleanString = "";
                                }
                                else
                                {
                                    cleanString = unquoteJs(acctEmail);
                                }
                            }
                            else
                            {
                                cleanString = acctEmail;
                            }

                            if (cleanString.length() > 0)
                            {
                                // we have an account e-mail; save it for later use
                                CreateAccountActivity cntx = CreateAccountActivity.this;

                                // Sets the static cipher on first use, so later CgDatabase work in
                                // the process finds it set.
                                if (CgDatabase.cipher == null)
                                {
                                    /* initialize the cipher struct */
                                    CgDatabase.cipher = new ColumnCipher(cntx, 1);
                                }

                                // initialize database object
                                SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(cntx);
                                SQLiteDatabase idDb = dbHelper.getWritableDatabase();

                                // prepare values to use
                                ContentValues values = new ContentValues();

                                // add the values to store
                                values.put("ENCACCTEMAILADDR", Base64.encodeToString(cleanString.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));

                                // check for an existing record
                                String storageTab = "CGSettings";
                                String[] colsList = new String[]
                                        {"ENCACCTEMAILADDR"};

                                Cursor theCursor = idDb.query(storageTab, colsList, null, null, null, null, null);
                                // CGSettings is treated as a single row: the update has no where
                                // clause and changes every existing row.
                                if (theCursor != null && theCursor.getCount() > 0)
                                {
                                    // update the existing record
                                    idDb.update(storageTab, values, null, null);
                                }
                                else
                                {
                                    // insert a new setting record
                                    idDb.insert(storageTab, null, values);
                                }
                                theCursor.close();
                                dbHelper.close();
                                idDb.close();
                            }
                        }
                    }
                });

                // get the password the user typed and store it
                webView.evaluateJavascript("javascript:(function() { var v2 = " +
                "document.getElementById('ctl00_ContentPlaceHolder1_txtPassword'); var rv2; " +
                "if (v2) {rv2 = v2.value;} else {rv2 = \"\";} return rv2; })();", new ValueCallback()
                {
                    @Override
                    public void onReceiveValue(Object password)
                    {
                        String acctPassword = (String) password;
                        String cleanString;

                        // Same unquoting as the email callback above; the cleaned password is
                        // saved only when non-empty.
                        if (acctPassword != null && acctPassword.length() > 0)
                        {
                            if (acctPassword.startsWith("\"") && acctPassword.endsWith("\"") && acctPassword.length() > 1)
                            {
                                if (acctPassword.length() == 2)
                                {
                                    cleanString = "";
                                }
                                else
                                {
                                    cleanString = unquoteJs(acctPassword);
                                }
                            }
                            else
                            {
                                cleanString = acctPassword;
                            }

                            if (cleanString.length() > 0)
                            {
                                // we have an account password; save it for later use
                                CgDatabase db = new CgDatabase(CreateAccountActivity.this);
                                db.open();
                                // The password goes through CgDatabase's own encrypted save rather
                                // than the Base64 column used for the email.
                                db.saveEncryptedAccountPassword(cleanString);
                                db.close();
                            }
                        }
                    }
                });
                return false;
            }
        });
    }

    // true when the page comes from the same scheme and host as the account portal
    private boolean isAccountHost(String url)
    {
        // getHost returns null for URLs without a host, such as about:blank, and the method then
        // returns false. A page on the same host but a different scheme, e.g. http against https,
        // also returns false.
        Uri pageUri = Uri.parse(url);
        Uri accountUri = Uri.parse(this.accountUrl);
        String pageHost = pageUri.getHost();
        return pageHost != null && pageHost.equalsIgnoreCase(accountUri.getHost())
                && accountUri.getScheme() != null && accountUri.getScheme().equalsIgnoreCase(pageUri.getScheme());
    }

    // escape a value for use inside a single-quoted JavaScript string in a javascript: URL
    private static String escapeJs(String value)
    {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. Carriage returns and newlines become escape sequences so the literal
        // stays on one line.
        return value.replace("\\", "\\\\").replace("'", "\\x27").replace("%", "\\x25")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // the text of the JSON string literal that evaluateJavascript hands back, its escapes undone
    private static String unquoteJs(String value)
    {
        try
        {
            return (String) new JSONTokener(value).nextValue();
        }
        catch (JSONException e)
        {
            // If parsing fails, only the outer quotes are dropped and any escapes inside stay as
            // they are.
            return value.substring(1, value.length() - 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_account, menu);
        return true;
    }

    @Override
    public void onPause()
    {
        // release the camera and stop beep
        TorchAndTone.releaseCamera();
        TorchAndTone.stopTone();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // handle the system "back" button on the device
    @Override
    public void onBackPressed()
    {
        // start the main login activity
        Intent mainIntent = new Intent(CreateAccountActivity.this, MainActivity.class);
        mainIntent.putExtra("restart", true);
        mainIntent.putExtra("authFlag", true);
        startActivity(mainIntent);

        super.onBackPressed();
        finish();
    }
}
