/*
 * Turns clicks on menu and navigation views, chosen by view id, into activity launches. Most cases
 * build an Intent and fall through to the single startActivity at the end, while the mail, account
 * web page, log-off and not-logged-in cases start their own chooser, activity or dialog and
 * return. The account-page and issue cases read the email, decrypted password and device GUID from
 * CgDatabase, URL-encode them and hand them to the web view as post data. Log off asks for
 * confirmation, nulls the stored credentials in CGSettings, prunes unlinked banner rows and
 * restarts MainActivity.
 */
package app.incaseof.support;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.internal.measurement.ColumnCipher;
import com.obsator.incaseof.AccountActivity;
import com.obsator.incaseof.AlertsActivity;
import com.obsator.incaseof.CgDatabase;
import com.obsator.incaseof.CreateAccountActivity;
import com.obsator.incaseof.DatabaseDebugActivity;
import com.obsator.incaseof.FAQActivity;
import com.obsator.incaseof.IssueManagementActivity;
import com.obsator.incaseof.MainActivity;
import com.obsator.incaseof.MoreAccountActivity;
import com.obsator.incaseof.MoreActivity;
import com.obsator.incaseof.ShortcutsActivity;
import com.obsator.incaseof.WebViewActivity;
import com.rallato.icc.hplusk.R;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import pinstate.PinStatus;
import appmodel.AppViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends AppCompatActivity, every launch, string lookup and database open goes
 * through the context field, so the Context passed to the constructor is what starts each
 * activity.
 */
public class MenuClickListener extends AppCompatActivity implements View.OnClickListener{
        public Context context;

        public MenuClickListener (Context context) {
            this.context = context;

        }
        @Override
        public void onClick(View v) {
            // Every case that breaks assigns i before the shared startActivity below; cases that
            // return early leave it null and never reach that call.
            Intent i = null;

            switch(v.getId()){
                // Terms and privacy open the same web view with a URL and a title built from the
                // short app name; postData is the literal "none" rather than a form body.
                case R.id.txtTerms:
                    i = new Intent(context,WebViewActivity.class);
                    i.putExtra("urlLoad", "https://appvendor.example/terms");
                    i.putExtra("titleLoad",context.getString(R.string.icoAppShortName) + " - Terms of Use");
                    i.putExtra("postData", "none");
                    break;
                case R.id.txtPrivacy:
                    i = new Intent(context,WebViewActivity.class);
                    i.putExtra("urlLoad", "https://appvendor.example/privacy");
                    i.putExtra("titleLoad",context.getString(R.string.icoAppShortName) + " - Privacy Policy");
                    i.putExtra("postData", "none");
                    break;

                case R.id.txtCreateAccount:
                    i = new Intent(context,CreateAccountActivity.class);
                    break;
                case R.id.txtLogIn:
                    i = new Intent(context,AccountActivity.class);
                    break;
                case R.id.txtFaq:
                    i = new Intent(context,FAQActivity.class);
                    break;
                // Builds a send intent limited to the message/rfc822 MIME type, wraps it in a
                // chooser titled with the subject and starts it here, returning so the shared
                // startActivity is skipped.
                case R.id.txtMoreInfo:
                    String appLongName = context.getString(R.string.icoAppLongName);
                    String emailTo = context.getString(R.string.feedbackEmail);
                    String subject = "More information about " + appLongName;
                    String body = "I would like more information about the " + appLongName + " service.\n\nMy information is as follows:\nName:\nWork email:\nBest Phone to contact me:\nOrganization:\nState:\n\nI'm specifically interested in:\n\nMany thanks for your assistance.\n~App User"
                            ;
                    Intent mailer = new Intent(Intent.ACTION_SEND);
                    mailer.setType("message/rfc822");
                    mailer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
                    mailer.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mailer.putExtra(Intent.EXTRA_TEXT, body);
                    Intent chooser = Intent.createChooser(mailer, subject);
                    context.startActivity(chooser);
                    return;

                // The three account cases fall through into one block, and the view id is tested
                // again below to pick the URL and label; an id added to this group without its own
                // branch would load an empty url labelled "WebViewActivity".
                case R.id.txtUserSettings:

                case R.id.txtManageAccounts:

                case R.id.txtUserPref:
                    String url = "";
                    String cameFrom = "WebViewActivity";
                    String wrapperurl = "";
                    String acctEmail = "";
                    String acctPassword = "";
                    String guid = "";

                    CgDatabase cgdata = new CgDatabase(context);
                    cgdata.open();
                    Cursor crules = cgdata.querySettings();
                    // Credentials are read only when the settings query has at least one row;
                    // otherwise email, password and guid stay empty strings.
                    if ((crules.getCount() > 0) && (crules.moveToFirst())) {
                        acctEmail = cgdata.getAccountEmail();
                        acctPassword = cgdata.getDecryptedAccountPassword();
                        guid = cgdata.getAppDevGuid();
                    }
                    crules.close();
                    cgdata.close();

                    // For example, txtManageAccounts selects the EmailAddresses.aspx page with the
                    // label "Manage Accounts".
                    if (v.getId() == R.id.txtUserSettings) {
                        url = "https://appvendor.example/AppAccount/appSettings/UserSettings.aspx";
                        cameFrom = "User Settings";
                    }
                    if (v.getId() == R.id.txtManageAccounts) {
                        url = "https://appvendor.example/AppAccount/appSettings/EmailAddresses.aspx";
                        cameFrom = "Manage Accounts";
                    }

                    if (v.getId() == R.id.txtUserPref) {
                        url = "https://appvendor.example/AppAccount/appSettings/PrefsPlaybooks.aspx";
                        cameFrom = "User Preferences";
                    }

                    // The wrapper resource is appended as the custom query parameter only when it
                    // is longer than one character, so an empty or one-character value leaves the
                    // URL bare; for example "abc" gives "...UserSettings.aspx?custom=abc".
                    wrapperurl = context.getString(R.string.appaccount_wrapper);
                    if (wrapperurl.length() > 1) {
                        url = url + "?custom=" + wrapperurl;
                    }

                    String getData = "";
                    JSONObject jo = new JSONObject();
                    // The encoded email decides whether credentials go out: an empty email encodes
                    // to an empty string, which sends the else branch below and clears guid and
                    // password.
                    String ue = "";
                    try {
                        ue = URLEncoder.encode(acctEmail, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (ue != null && ue.length() > 0) {

                        try {
                            guid = URLEncoder.encode(guid, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            guid = "";
                        }
                        try {
                            acctPassword = URLEncoder.encode(acctPassword, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            acctPassword = "";
                        }
                    } else {
                        // without an account email no credentials are sent
                        guid = "";
                        acctPassword = "";
                    }

                    // The three values placed here are already URL-encoded strings.
                    try {
                        jo.put("appDevGUID", guid);
                        jo.put("password", acctPassword);
                        jo.put("email_address", ue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Wrapping the object in an array and cutting off the first and last
                    // characters leaves the object's own JSON text, e.g. [{"a":"b"}] becomes
                    // {"a":"b"}.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jo);
                    String str = jsonArray.toString();
                    str = str.substring(1, str.length() - 1);
                    try{
                        // The whole JSON text is encoded again on top of the per-value encoding
                        // above, so an "@" in the email becomes "%40" and then "%2540"; if this
                        // step fails the body is sent as an empty AppReqJSON value.
                        str = URLEncoder.encode(str, "UTF-8");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        str = "";
                    }
                    getData = "AppReqJSON=" + str;

                    // goingTo and cameFrom both carry the same page label chosen above.
                    Intent ActivityIntent = new Intent(context, WebViewActivity.class);
                    ActivityIntent.putExtra("urlLoad", url);
                    ActivityIntent.putExtra("postData", getData);
                    ActivityIntent.putExtra("goingTo", cameFrom);
                    ActivityIntent.putExtra("cameFrom", cameFrom);
                    context.startActivity(ActivityIntent);
                    return;


                // Reads the PIN state from the AppViewModel singleton, cast to PinStatus, to
                // choose between the change and new-PIN modes of the passcode screen.
                case R.id.txtSetPin:
                    Intent setpinintent = null;
                    if (((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet()) {
                        setpinintent = new Intent(context, PasscodeManagePasswordActivity.class);
                        setpinintent.putExtra("type",2); // 2 to reset (change)
                    } else {
                        setpinintent = new Intent(context, PasscodeManagePasswordActivity.class);
                        setpinintent.putExtra("type",0); // 0 to enter new
                    }
                    setpinintent.putExtra("data","none");
                    i = setpinintent;
                    break;

                // Opens the forgot-password page with no post body and, unlike the terms and
                // privacy cases, no title extra.
                case R.id.txtChangePassword:
                    i = new Intent(context,WebViewActivity.class);
                    i.putExtra("urlLoad", "https://appvendor.example/AppAccount/appSettings/forgotpw.aspx");
                    i.putExtra("postData", "none");
                    break;
                // Passes the value of MoreActivity.alertsActive as it stands at click time.
                case R.id.txtAccountLink:
                    i = new Intent(context,MoreAccountActivity.class);
                    i.putExtra("areThereAlerts", MoreActivity.alertsActive);
                    break;
                // Nothing is cleared until the user confirms; the dialog is shown and the case
                // returns, so the shared startActivity is never reached from here.
                case R.id.txtLogOff:
                    // pop up are you sure?
                    MaterialAlertDialogBuilder logoffbuilder = new MaterialAlertDialogBuilder(context, 0);

                    String logofftitle = context.getString(R.string.logOffTitle);
                    logoffbuilder.setTitle(logofftitle);

                    String logoffmessage = context.getString(R.string.logOffMessage) + " "
                            + context.getString(R.string.icoAppLongName);

                    final Intent logOffIntent = new Intent(context,MainActivity.class);
                    logoffbuilder.setMessage(logoffmessage);
                    logoffbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // delete account info and reset db
                            Context context = MenuClickListener.this.context;
                            // Makes sure CgDatabase's static cipher exists before the database
                            // helper opens, creating one from the current context only if none has
                            // been set yet.
                            if (CgDatabase.cipher == null){
                                CgDatabase.cipher = new ColumnCipher(context, 1);
                            }
                            SQLiteOpenHelper dbHelper = new IncidentDatabaseHelper(context);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            String table = "CGSettings";
                            String[] columns = {
                                    "ENCACCTEMAILADDR",
                                    "ACCTPASSWORD",
                                    "APPDEVGUID"
                            };
                            String selection = null;
                            String[] selectionArgs = null;
                            String groupBy = null;
                            String having = null;
                            String orderBy = null;

                            // The update below has no where clause, so it nulls these columns plus
                            // PREFSPLAYBOOKS and SIXDOTTHREEDOTONE in every CGSettings row,
                            // whatever the cursor holds.
                            Cursor crules = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
                            if (crules != null) {
                                crules.moveToFirst();
                                ContentValues vals = new ContentValues();
                                vals.putNull("ENCACCTEMAILADDR");
                                vals.putNull("ACCTPASSWORD");
                                vals.putNull("APPDEVGUID");
                                vals.putNull("PREFSPLAYBOOKS");
                                vals.putNull("SIXDOTTHREEDOTONE");
                                db.update("CGSettings",vals,null,null);
                                crules.close();
                            }

                            // Order matters: CGPUBBANNER is pruned first, so the second statement
                            // also removes CGBANNER rows whose only links were just deleted. An
                            // SQL error in either is printed and the log-off goes on.
                            try {
                                // remove banners no longer linked to a publication
                                db.execSQL("delete from CGPUBBANNER where pubGUId not in ( select pubGUId from CGPublication )");
                                db.execSQL("delete from CGBANNER where BANNERGUID not in ( select BANNERGUID from CGPUBBANNER )");

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            dbHelper.close();
                            db.close();

                            // MainActivity is started with the extra logoff=logoff only after the
                            // settings update and pruning above have run.
                            logOffIntent.putExtra("logoff","logoff");
                            MenuClickListener.this.context.startActivity(logOffIntent);
                        }
                    });
                    // Declining just closes the dialog and leaves every stored value as it was.
                    logoffbuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    });
                    logoffbuilder.show();
                    return;

                // Opens the database debug screen through the shared startActivity.
                case R.id.floatDebug:
                  i = new Intent(context, DatabaseDebugActivity.class);
                  break;

                case R.id.btnPlaybooks:
                    i = new Intent(context,MainActivity.class);
                    // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top of the task
                    // instead of stacking a duplicate; the other bottom-bar buttons set it too.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                // Reads the email, decrypted password and device GUID the same way as the account
                // cases, then either prepares a sign-in post for the issue site or shows a
                // not-logged-in dialog.
                case R.id.btnIssues:
                    i = new Intent(context,IssueManagementActivity.class);
                    String email ="";
                    String password = "";
                    String localGuid = "";
                    CgDatabase settingsData = new CgDatabase(context);
                    settingsData.open();
                    Cursor settingsCursor = settingsData.querySettings();
                    if ((settingsCursor.getCount() > 0) && (settingsCursor.moveToFirst())) {
                        email = settingsData.getAccountEmail();
                        password = settingsData.getDecryptedAccountPassword();
                        localGuid = settingsData.getAppDevGuid();
                    }
                    settingsCursor.close();
                    settingsData.close();

                    boolean hasUser = email.length() > 0;
                    boolean hasDev = localGuid.length() > 0;

                    // The non-short-circuit | gives the same result as || here: sign-in goes ahead
                    // when either an email or a device GUID is stored.
                    if (hasUser | hasDev) {
                    String urlLoad = "https://issues.appvendor.example" + "/CookieAuth/SignIn";
                    i.putExtra("urlLoad",urlLoad);
                    i.putExtra("titleLoad", context.getString(R.string.issueManagement));

                    // The body takes the form
                    // expire=f&em=<email>&pw=<password>&adg=<guid>&IsMobileApp=T; with only a GUID
                    // stored it becomes expire=f&em=&pw=&adg=&IsMobileApp=T, so no credentials are
                    // sent.
                    StringBuilder sb = new StringBuilder();
                    sb.append("expire=f");
                    try {
                        email = URLEncoder.encode(email, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    sb.append("&em=" + email);
                    if (email.length() > 0) {
                        // The password is encoded only when it is present and non-empty; the
                        // device GUID is added only alongside a non-empty email.
                        if (password != null && password.length() > 0) {
                            try {
                                password = URLEncoder.encode(password, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        sb.append("&pw=");
                        sb.append(password);
                        try {
                            localGuid = URLEncoder.encode(localGuid, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        sb.append("&adg=" + localGuid);
                    } else
                        sb.append("&pw=&adg=");

                    sb.append("&IsMobileApp=T");
                    i.putExtra("postData", sb.toString());
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    else
                    {
                        // With neither an email nor a GUID stored, a dialog explains that no
                        // issues are available and the case returns without starting any activity.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, 0);
                        String builderTitle = context.getString(R.string.notLoggedIn);
                        builder.setTitle(builderTitle);
                        String builderMessage = context.getString(R.string.noIssuesAvailable);
                        builder.setMessage(builderMessage);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        return;



                    }
                    // Reached only on the sign-in path, so i carries the URL, title and post body
                    // into the shared startActivity.
                    break;
                case R.id.btnAccess:
                    i = new Intent(context,ShortcutsActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                case R.id.btnAlerts:
                    i = new Intent(context,AlertsActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                case R.id.btnMore:

                    i = new Intent(context,MoreActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                // Unknown ids return here, so the final startActivity is never called with a null
                // intent.
                default:
                    return;
            }
            context.startActivity(i);
        }
    }
