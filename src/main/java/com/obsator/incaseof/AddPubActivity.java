/*
 * Builds a POST body from the root organisation ID and every installed publication's GUID and
 * version, and posts it to the catalog endpoint in a web view. It then waits for the page to
 * follow an icoc: link. That link's query string is parsed into an UpdateInfo, which is sent to
 * MainActivity together with the requestCode this screen was started with. A loading overlay
 * covers the web view between each page start and finish, and the alerts tab turns red when the
 * caller reports pending alerts.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import app.incaseof.support.Backend;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.MenuClickListener;
import app.incaseof.support.UpdateInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/*
 * Shows the publication catalog in a web view and hands a chosen publication on to MainActivity.
 */
public class AddPubActivity extends Activity {
    public AppCompatButton playbooksButton;
    public AppCompatButton issuesButton;
    public AppCompatButton accessButton;
    public AppCompatButton alertsButton;
    public AppCompatButton moreButton;
    public RelativeLayout loadingLayout;
    public WebView webView;

    /**
     * Read from the starting intent in onCreate, and 0 when absent; it is passed on unchanged in
     * the extras of the MainActivity intent.
     */
    public int requestCode = 0;
    /**
     * Set from the areThereAlerts extra; Bundle.getBoolean yields false when the key is missing,
     * so the tab keeps its normal colour.
     */
    public Boolean hasAlerts = false;

    public static final int defaultFlags = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_pub);
        loadingLayout = findViewById(R.id.loading);
        playbooksButton = findViewById(R.id.btnPlaybooks);
        issuesButton = findViewById(R.id.btnIssues);
        accessButton = findViewById(R.id.btnAccess);
        alertsButton = findViewById(R.id.btnAlerts);
        moreButton = findViewById(R.id.btnMore);
        playbooksButton.setOnClickListener(new MenuClickListener(this));
        issuesButton.setOnClickListener(new MenuClickListener(this));
        accessButton.setOnClickListener(new MenuClickListener(this));
        alertsButton.setOnClickListener(new MenuClickListener(this));
        moreButton.setOnClickListener(new MenuClickListener(this));
        webView = findViewById(R.id.webViewAddPub);
        // The overlay and the web view swap visibility on every page start and finish, so partly
        // drawn pages are never shown.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingLayout.setVisibility(View.VISIBLE);
                view.setVisibility(View.INVISIBLE);
            }

            // Returns true for every URL, so the web view never follows a link by itself, and
            // links without the icoc: scheme do nothing at all.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with the icoc: scheme carry the chosen publication in their query string
                if (url.startsWith("icoc:")) {
                    // A link with no question mark is ignored. The query is split on & and then on
                    // =, keeping only the text between the first and second =. Pairs without = are
                    // skipped, and a repeated key keeps its last value. For example
                    // icoc:pick?PubGUID=abc&PubTitle=My%20Plan gives PubGUID abc and PubTitle My
                    // Plan.
                    int question = url.indexOf("?");
                    if(question > 0) {
                        String[] paramStrings = url.substring(question + 1).split("&");
                        HashMap<String, String> map = new HashMap();
                        for(int i=0;i< paramStrings.length;i++) {
                            String[] subParams = paramStrings[i].split("=");
                            if(subParams.length > 1) {
                                String value = subParams[1];
                                try {
                                    // If decoding fails, the raw undecoded text is kept.
                                    value = URLDecoder.decode(subParams[1], "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                map.put(subParams[0], value);
                            }
                        }
                        UpdateInfo upd = new UpdateInfo();
                        upd.pubGuid = map.get("PubGUID");
                        // No password is taken from the link. A missing AuthType or PubTitle falls
                        // back to none or no title, while a missing PubGUID leaves pubGuid null.
                        upd.password = "";
                        upd.authType = map.containsKey("AuthType") ? map.get("AuthType") : "none";
                        upd.pubTitle = map.containsKey("PubTitle") ? map.get("PubTitle") : "no title";
                        Intent goTrip = new Intent(AddPubActivity.this, MainActivity.class);
                        goTrip.putExtra("PublicationRequest", upd);
                        goTrip.putExtra("requestCode", requestCode);
                        goTrip.putExtra("resultCode", Activity.RESULT_OK);
                        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to
                        // MainActivity, so MainActivity's result goes to the activity that started
                        // this one.
                        goTrip.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        goTrip.toString();
                        startActivity(goTrip);
                    }
                }
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hasAlerts = extras.getBoolean("areThereAlerts");
            requestCode = extras.getInt("requestCode");
        }
        if (hasAlerts) {
            int red = ContextCompat.getColor(this, R.color.notifyRed);
            alertsButton.setTextColor(red);
            // Index 1 of getCompoundDrawables is the top drawable, so the button's layout must
            // give it one or this line throws.
            alertsButton.getCompoundDrawables()[1].setTint(red);
        }
        String rootOrgID = getString(R.string.rootOrgID);
        // The rootOrgID string resource must hold a plain integer, or parseInt throws
        // NumberFormatException and the screen fails to open.
        int rootOrg = Integer.parseInt(rootOrgID);
        // Installed publications and their versions
        CgDatabase mDbHelper;
        Cursor pubsCursor;
        StringBuilder guidBuilder = new StringBuilder();
        mDbHelper = new CgDatabase(AddPubActivity.this);
        mDbHelper.open();
        pubsCursor = mDbHelper.queryAllPublications();
        // Each installed publication adds a repeated PubGUID and Version pair. With root org 12,
        // publication A at version 3 and B at version 1, the body becomes
        // OrgID=12&PubGUID=A&Version=3&PubGUID=B&Version=1. With no publications it is just
        // OrgID=12.
        if (pubsCursor.getCount() > 0) {
            pubsCursor.moveToFirst();
            do {
                guidBuilder.append("&PubGUID=");
                guidBuilder.append(mDbHelper.getColumnValue(pubsCursor, "PUBGUID"));
                guidBuilder.append("&Version=");
                guidBuilder.append(mDbHelper.getColumnValue(pubsCursor, "VERSION"));
            } while (pubsCursor.moveToNext());
        }
        // The cursor and the database are closed here; the built string is all the request needs
        // from them.
        pubsCursor.close();
        mDbHelper.close();

        String paramString = ("OrgID=" + rootOrg + guidBuilder.toString());
        if (paramString == null) {
            throw new IllegalArgumentException("data may not be null");
        }
        byte[] postBytes;
        try {
            // When the runtime does not support a charset with this name, the catch falls back to
            // the platform default charset.
            postBytes = paramString.getBytes("BASE64");
        } catch (UnsupportedEncodingException e) {
            postBytes = paramString.getBytes();
        }
        // postUrl sends the bytes as the body of a POST, and the page it loads drives
        // onPageStarted and onPageFinished above.
        webView.postUrl(Backend.url("https://backend.example/AppBackend/ExportOrgTreePub/"), postBytes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_add_pub, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
