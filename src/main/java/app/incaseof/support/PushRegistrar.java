/*
 * Registers the device for push notifications by posting a form-encoded record to a backend
 * endpoint. sendRegistration gathers the device token, notify type, platform flag, device id,
 * build details, package name and app version. It may append the stored publication GUIDs and
 * versions, then closes the database and hands the URL and body to PushRegistrationTask. The task
 * sends the POST off the main thread and reads the response as one string, which onPostExecute
 * receives.
 */
package app.incaseof.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.obsator.incaseof.CgDatabase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushRegistrar {
  public Context context;

  public PushRegistrar (Context context) {
    this.context = context;
  }

  @SuppressLint("Assert")
  public void sendRegistration (String devToken, int notifyType, Boolean... deviceType) {
    // The optional Boolean picks the plt value: with no argument the flag stays false and the
    // android platform value is sent.
    Boolean isKindle = false;
    if (deviceType.length > 0) {
      isKindle = deviceType[0].booleanValue();
    }

    final CgDatabase cg = new CgDatabase(context);

    final String urlStr = "https://push.example/AppBackend/iOSregPush/";

    final StringBuilder regStr = new StringBuilder();

    cg.open();
    try {
      PackageManager manager = context.getPackageManager();
      PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
      String plt = isKindle? "plt=kindle" : "plt=android";
      String checkProduction = "prd=Y";
      // Joins six build fields with commas into one misc value, in the order manufacturer, device,
      // model, release, SDK level and product.
      final String misc = Build.MANUFACTURER + "," + Build.DEVICE + "," + Build.MODEL + "," + Build.VERSION.RELEASE + "," + Integer.toString(Build.VERSION.SDK_INT) + "," + Build.PRODUCT;

      String appVersion = info.versionName;
      String bundleId = context.getPackageName();
      String formData = plt+"&"+checkProduction+"&devtoken="+devToken+"&deviceid="+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+"&misc="+misc+"&bundleid="+bundleId+"&appversion="+appVersion + "&notifyType=" + notifyType;
      regStr.append(formData);

      if (Build.MANUFACTURER.contains("Amazon")) {
        Cursor pubCursor = cg.queryAllPublications();

        // collect the GUID and version for each publication stored
        if (pubCursor != null && pubCursor.getCount() > 0) {
          if (pubCursor.moveToFirst()) {
            // Each stored publication adds a PubGUID and a Version parameter, so two publications
            // append four parameters in row order.
            do {
              regStr.append("&PubGUID=" + cg.getColumnValue(pubCursor, "PUBGUID"));
              regStr.append("&Version=" + cg.getColumnValue(pubCursor, "VERSION"));
            } while (pubCursor.moveToNext());
          }
        }

        pubCursor.close();
      }

      cg.close();

      // The database is closed before the task starts, so the background request never touches it,
      // and the body is fixed as a string at this point.
      new PushRegistrationTask().execute(urlStr, regStr.toString());
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  public class PushRegistrationTask extends AsyncTask<String, Void, String> {

    public PushRegistrationTask() {
    }

    @Override
    public String doInBackground(String... args) {
      String urlString = args[0];	
      String regString = args[1];
      String contents = "";

      try {
        // build the POST request
        URL url = new URL(Backend.url(urlString));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Content-Length is the body's byte length in the platform default charset, declared
        // before the body is written.
        conn.setRequestProperty("Content-Length", Integer.toString(regString.getBytes().length));
        conn.setRequestProperty("Content-Language", "en-US");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // Send request
        DataOutputStream outStream =
            new DataOutputStream (conn.getOutputStream ());
        outStream.writeBytes(regString);
        outStream.flush();
        outStream.close();

        // collect the response from the server
        StringBuilder sb = new StringBuilder();
        InputStream is = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;

        // Response lines are appended without their line breaks, so a two-line reply "a" and "b"
        // becomes "ab".
        while ((line = reader.readLine()) != null) {
          sb.append(line);
          int length = line.getBytes().length;
        }

        reader.close();

        contents = sb.toString();
      } catch (IOException e) {
        // Any IOException from opening, writing or reading replaces the response with this fixed
        // message instead of propagating.
        contents = "Unable to retrieve web page. URL may be invalid.";
      }

      // done. return the response to the onPostExecute
      return contents;
    }

    @Override
    public void onPostExecute(String result) {
      String regResults = "";

      regResults = result;

    }	        
  }
}
