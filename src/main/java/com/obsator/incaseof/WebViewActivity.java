/*
 * Shows a page in a full-window WebView chosen by intent extras. The page is loaded directly,
 * posted through the WebView, or posted on a background thread with the returned HTML rendered in
 * the view. The view stays hidden from each page start until that page finishes, and a page whose
 * URL contains Success.aspx closes the activity. File inputs on a page open a chooser offering an
 * image picker and, when a camera app exists, a camera capture into a temp file; onActivityResult
 * then hands the chosen URIs back through the stored filePathCallback. Back presses reopen the
 * screen named by cameFrom before finishing.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import app.incaseof.support.Backend;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.incaseof.support.Strings;

import com.rallato.icc.hplusk.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class WebViewActivity extends Activity {

    public String title;
    public String url;
    // Form body for the first request; "none", empty or null each skip posting, as the branch in
    // onCreate shows.
    public String postData;

    public WebView webView;
    // Name of the screen to reopen on back; only five exact values start a screen in
    // onBackPressed.
    public String cameFrom;
    // Non-empty means the WebView posts the body itself; null or empty means PostUrlTask posts it.
    public String goingTo;
    public RelativeLayout loadingView;
    // Callback from the latest file chooser, held until onActivityResult answers it; the WebView
    // waits for one answer on it.
    public ValueCallback<Uri[]> filePathCallback;
    // Target the camera writes into; onActivityResult decodes it when the result carries no picked
    // URI.
    public File photoFile;
    public String pageTitle;
    public TextView titleView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_web_view);

        // Every extra is optional; with no extras postData stays null, so the load branch below
        // loads nothing.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            url = b.getString("urlLoad");
            title = b.getString("titleLoad");
            postData = b.getString("postData");

            if (b.getString("goingTo") != null) {
                goingTo = b.getString("goingTo");
            }

            if (b.getString("cameFrom") != null) {
                cameFrom = b.getString("cameFrom");
            }

            ArrayList<CharSequence> listNames = b.getCharSequenceArrayList("listNames");

            ArrayList<CharSequence> listPlanLinks = b.getCharSequenceArrayList("listPlanLinks");

            ArrayList<CharSequence> listLatestActivity = b.getCharSequenceArrayList("listLatestActivity");

            ArrayList<CharSequence> listPubNames = b.getCharSequenceArrayList("listPubNames");

            ArrayList<CharSequence> listUnreadCounts = b.getCharSequenceArrayList("listUnreadCounts");

            ArrayList<CharSequence> listPubGUIDs = b.getCharSequenceArrayList("listPubGUIDs");

            ArrayList<CharSequence> listRefPubGUIDs = b.getCharSequenceArrayList("listRefPubGUIDs");

            pageTitle = b.getString("pageTitle");

        }

        loadingView = findViewById(R.id.loading);

        titleView = findViewById(R.id.webViewTitle);

        webView = findViewById(R.id.webView1);
        titleView.setText(title);

        // File URLs may not read other files or origins, while JavaScript is on; zoom works by
        // gesture only because the on-screen controls are hidden.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // LOAD_NO_CACHE sends each load to the network instead of reusing cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.TRANSPARENT);

        CookieManager cookieManager = CookieManager.getInstance();

        // Cookies from earlier visits are removed and the change flushed to storage before any
        // page is loaded.
        cookieManager.removeAllCookies(new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                if (o.equals("true")) {

                }
            }
        });

        cookieManager.flush();

        // Load choice: "none" in any case or an empty body loads url with GET; a null body loads
        // nothing; any other body is posted.
        if (postData != null && (postData.equalsIgnoreCase("none") || postData.isEmpty())) {

            webView.loadUrl(url);

        } else if (postData == null) {

        } else {

            // Null goingTo posts on a background thread, and the reply is rendered as HTML by
            // PostUrlTask.
            if (goingTo == null) {

                new PostUrlTask().execute(url, postData);

            } else {
                if (goingTo.length() > 0) {


                    // The WebView sends the POST itself and shows the reply as a normal
                    // navigation.
                    webView.postUrl(url, postData.getBytes());

                } else {


                    // An empty goingTo is treated the same as a null one.
                    new PostUrlTask().execute(url, postData);
                }

            }


        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                /*If a callback exists already, we need to clear it or else issues happen when trying to
                select a file a second time in the same session*/
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                // Kept so onActivityResult, or the failure path below, can answer the page later.
                filePathCallback = filePath;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                Intent[] intentArray;
                // The camera is offered only when some app can handle image capture; otherwise the
                // chooser lists only the image picker.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                //Create the file where the photo should go
                try {
                    // The temp file is made even when no camera app exists.
                    photoFile = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without a file for the photo the chooser is not shown; the page gets no files.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    return true;
                }

                // The authority is the package name plus .fileProvider and has to match a
                // FileProvider declared for this app, or getUriForFile throws
                // IllegalArgumentException.
                Uri photoUri = FileProvider.getUriForFile(WebViewActivity.this,
                        WebViewActivity.this.getPackageName() + ".fileProvider",
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                // The chooser's main target picks any image through GET_CONTENT; the camera intent
                // joins it as an extra initial choice.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                // Request code 1 is the value onActivityResult checks to route the result to
                // filePathCallback.
                startActivityForResult(chooserIntent, 1);

                // Returning true tells the WebView this code now owns the callback and will answer
                // it.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A URL containing Success.aspx ends the activity, though the lines below still
                // run for this call.
                if (url.contains("Success.aspx")) {
                    finish();
                }

                // Showing the view only on finish pairs with onPageStarted hiding it, so partly
                // loaded pages are not seen; the loading view is gone after the first finish and
                // stays gone.
                view.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
                loadingView.setVisibility(View.GONE);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                view.setVisibility(View.INVISIBLE);
            }
        });


    }

    // Builds a unique .jpg in the app's external Pictures folder; createTempFile adds a generated
    // number after the timestamp prefix, so two captures in the same second still get different
    // names. If that folder is unavailable the directory is null and Java's default temp directory
    // is used.
    public File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = Strings.concat("ICC-IMG_", timeStamp, "_");

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imagePath = File.createTempFile(imageFileName, ".jpg", storageDir);
        String currentPhotoPath = imagePath.toString();
        return imagePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 1 with a waiting callback is handled here; every other result goes to the
        // superclass.
        if (requestCode == 1 && filePathCallback != null) {
            // Null stays the answer when the user cancels, which tells the WebView that no file
            // was chosen.
            Uri[] results = null;

            //Check if response is positive
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes into EXTRA_OUTPUT and may return no data, so a null intent is
                // read as a captured photo.
                if (intent == null) {
                    //If there is not data, then we may have taken a photo
                    Bitmap bitmapImage = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

                    String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a", Locale.getDefault()).format(new java.util.Date());
                    String imageFileName = Strings.concat("ICC-IMG_", timeStamp, "_");

                    // The photo is copied into the shared image library, and the returned content
                    // URI is what the page receives.
                    String savedImageURL = MediaStore.Images.Media.insertImage(
                            getContentResolver(),
                            bitmapImage,
                            imageFileName,
                            null
                    );

                    Uri savedImageURI = Uri.parse(savedImageURL);


                    results = new Uri[]{savedImageURI};
                } else {
                    // Several picked images arrive as ClipData; for example three items give a
                    // three-element results array in the same order.
                    if (intent.getClipData() != null) {
                        ClipData cd = intent.getClipData();
                        results = new Uri[cd.getItemCount()];
                        for (int i = 0; i < cd.getItemCount(); i++) {
                            results[i] = cd.getItemAt(i).getUri();
                        }
                    } else if (intent.getDataString() != null) {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};

                        }
                    } else {
                        // With neither clip data nor a data string, the result is handled as a
                        // camera capture, the same as the null-intent case.
                        Bitmap bitmapImage = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

                        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a", Locale.getDefault()).format(new java.util.Date());
                        String imageFileName = Strings.concat("ICC-IMG_", timeStamp, "_");

                        String savedImageURL = MediaStore.Images.Media.insertImage(
                                getContentResolver(),
                                bitmapImage,
                                imageFileName,
                                null
                        );

                        Uri savedImageURI = Uri.parse(savedImageURL);


                        results = new Uri[]{savedImageURI};
                    }
                }

            }
            // The callback is answered once and then cleared, so the next chooser starts without a
            // stale callback.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;

            return;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public void onBackPressed() {

        // A null cameFrom goes straight to the default back handling and finish.
        if (cameFrom != null) {

            // An empty origin leaves the back press unhandled
            if (cameFrom.length() <= 0) {
                return;
            }

            // Each known origin starts its screen before this one finishes; any other value starts
            // nothing.
            if (cameFrom.contentEquals("MainActivity")) {
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
            } else if (cameFrom.contentEquals("DocTocActivity")) {

                Intent docTocIntent = new Intent(this, DocTocActivity.class);
                startActivity(docTocIntent);
            } else if (cameFrom.contentEquals("Manage Accounts")) {
                // MainActivity gets restart, authFlag, requestCode and resultCode as plain extras,
                // not as a real activity result, and FLAG_ACTIVITY_FORWARD_RESULT passes this
                // activity's result target on.
                Intent mainIntentA = new Intent(this, MainActivity.class);
                mainIntentA.putExtra("restart", true);
                mainIntentA.putExtra("authFlag", false);
                mainIntentA.putExtra("requestCode", 111);
                mainIntentA.putExtra("resultCode", 1);
                mainIntentA.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(mainIntentA);
            } else if (cameFrom.contentEquals("ActiveLists")) {

                Intent listIntent = new Intent(this, ActiveLists.class);
                // The pageTitle received in onCreate is handed back to the list screen.
                listIntent.putExtra("pageTitle", pageTitle);
                startActivity(listIntent);

            } else if (cameFrom.contentEquals("User Preferences")) {

                Intent prefIntent = new Intent(this, MoreAccountActivity.class);
                startActivity(prefIntent);

            }


        }

        // Reached for a null origin and for every non-empty one, so this screen closes after any
        // replacement has been started.
        super.onBackPressed();
        finish();
    }

    // Posts form data off the UI thread and shows the reply: doInBackground takes the path and the
    // body, and onPostExecute renders whatever string it returns.
    public class PostUrlTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            String result = "";

            try {
                // The request goes to Backend.url(params[0]), not to params[0] itself, while the
                // rendered page still uses the field url as its base.
                URL postURL = new URL(Backend.url(params[0]));

                String strURL = params[0];

                HttpURLConnection urlConn = (HttpURLConnection) postURL.openConnection();

                urlConn.setRequestMethod("POST");
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String postParameters = params[1];
                // Content-Length counts the body's bytes in the platform default charset.
                String strContentLength = Integer.toString(params[1].getBytes().length);

                urlConn.setRequestProperty("Content-Length", strContentLength);
                urlConn.setRequestProperty("Content-Language", "en-US");

                urlConn.setUseCaches(false);
                urlConn.setDoInput(true);
                // setDoOutput has to be set before getOutputStream, or the body cannot be written.
                urlConn.setDoOutput(true);

                DataOutputStream dsopt = new DataOutputStream(urlConn.getOutputStream());
                dsopt.writeBytes(params[1]);
                dsopt.flush();
                dsopt.close();

                StringBuilder strBuilder = new StringBuilder();
                // getResponseCode sends the request; for an error status, getInputStream throws an
                // IOException, so the catch below supplies the page text.
                int responseCode = urlConn.getResponseCode();

                InputStream inputStream = urlConn.getInputStream();

                if(inputStream != null)
                {
                    // Reads in the platform default charset; for example a reply "a\r\nb" comes
                    // out as "a\nb\n".
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    int lineSize = 0;
                    // readLine drops line breaks, so each line gets its break back.
                    while ((line = bufferedReader.readLine()) != null) {
                        strBuilder.append(line).append('\n');
                        lineSize = line.getBytes().length;
                    }
                    bufferedReader.close();

                    result =  strBuilder.toString();
                }
                else
                {
                    result = "";
                }
            } catch (IOException e) {
                e.printStackTrace();

                // Any network or HTTP error reaches the user as this message in place of a page.
                result = "Unable to retrieve web page. URL may be invalid.";
                return result;
            }

            return result;
        }


        @Override
        public void onPostExecute(String result) {

           // Runs on the UI thread; the reply is loaded as HTML with url as base, so relative
           // links and resources resolve against it.
           webView.loadDataWithBaseURL(url, result,"text/html", "utf-8", null);

        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_view, menu);
        // Returning true makes the inflated menu show.
        return true;
    }


}
