/*
 * Shows an emergency plan's ownership page by loading the PlanOwnership.html asset, filling its
 * placeholder comments with values read from the publication whose GUID arrives as the PubGUID
 * extra, and rendering the result in a WebView. Two toggle buttons drive the torch and a tone
 * through the static state in TorchAndTone, which is shared with any other screen using that
 * class. onPause releases the camera and stops the tone, and onResume pushes the stored flags back
 * through the setters and redraws both icons from them, so the buttons always mirror the shared
 * flags.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.TorchAndTone;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

public class PlanOwnershipActivity extends Activity {
    public WebView webView;
    public ImageButton flashlightButton;
    public ImageButton megaphoneButton;
    /**
     * Starts empty and is overwritten by the PubGUID extra; it becomes null when extras exist
     * without that key, which skips the database fill but still loads the unfilled page.
     */
    public String pubGuid = "";

    @Override
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        String htmlCode;
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_plan_ownership);

        // Toggle megaphone icon
        megaphoneButton = findViewById(R.id.btnMegaphone);
        if (megaphoneButton != null) {
            megaphoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Flips the shared flag through the setter, then reads the flag back to pick
                    // the icon, so the icon shows whatever state the setter actually left.
                    TorchAndTone.setTonePlaying(!TorchAndTone.tonePlaying);
                    if (TorchAndTone.tonePlaying) {
                        megaphoneButton.setBackgroundResource(R.drawable.iconbtn_megaphone_on);
                    } else {
                        megaphoneButton.setBackgroundResource(R.drawable.iconbtn_megaphone);
                    }
                }
            });
        }

        // Handle flashlight button
        flashlightButton = findViewById(R.id.btnFlashlight);
        // Without a torch the button is hidden and gets no listener, so onResume's hasTorch check
        // is the only other place that touches its visibility.
        if (TorchAndTone.hasTorch() == false) {
            flashlightButton.setVisibility(View.GONE);
        } else {
            if (flashlightButton != null) {
                flashlightButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        TorchAndTone.setTorch(!TorchAndTone.torchOn);
                        if (TorchAndTone.torchOn) {
                            flashlightButton.setBackgroundResource(R.drawable.iconbtn_light_on);
                        } else {
                            flashlightButton.setBackgroundResource(R.drawable.iconbtn_light);
                        }
                    }
                });
            }
        }

        webView = findViewById(R.id.webViewPlanOwn);
        // These settings let scripts in a file-scheme page run and reach other file URLs and
        // origins, which the asset base URL used when loading makes the page's origin.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptEnabled(true);

        try {
            InputStream in_s = getAssets().open("PlanOwnership.html");

            // The buffer is sized from available() and filled by one read; new String decodes it
            // with the platform default charset, which is UTF-8 on Android.
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();
            htmlCode = new String(b);
            Bundle extras = getIntent().getExtras();

            // The WebView is loaded only inside this branch, so an intent with no extras at all
            // leaves the view blank.
            if (extras != null) {
                this.pubGuid = extras.getString("PubGUID");
                if (this.pubGuid != null) {
                    // Get content ownership string
                    String contentownership = null;
                    // Each of the five lookups opens its own helper, queries the same GUID and
                    // reads one column from the first row; a column stays null when the query
                    // returns no rows.
                    CgDatabase dbHelper = new CgDatabase(this);
                    dbHelper.open();
                    Cursor cursor = dbHelper.queryPublicationByGuid(this.pubGuid);
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            contentownership = dbHelper.getColumnValue(cursor, "CONTENTOWNERSHIP");
                        }
                    }
                    dbHelper.close();

                    String plantitle = null;
                    CgDatabase dbHelper3 = new CgDatabase(this);
                    dbHelper3.open();
                    Cursor cursor3 = dbHelper3.queryPublicationByGuid(this.pubGuid);
                    if (cursor3.getCount() > 0) {
                        if (cursor3.moveToFirst()) {
                            plantitle = dbHelper3.getColumnValue(cursor3, "PUBTITLE");
                        }
                    }
                    dbHelper3.close();

                    String orgname = null;
                    CgDatabase dbHelper4 = new CgDatabase(this);
                    dbHelper4.open();
                    Cursor cursor4 = dbHelper4.queryPublicationByGuid(this.pubGuid);
                    if (cursor4.getCount() > 0) {
                        if (cursor4.moveToFirst()) {
                            orgname = dbHelper4.getColumnValue(cursor4, "ORGNAME");
                        }
                    }
                    dbHelper4.close();

                    String planimage = null;
                    CgDatabase dbHelper5 = new CgDatabase(this);
                    dbHelper5.open();
                    Cursor cursor5 = dbHelper5.queryPublicationByGuid(this.pubGuid);
                    if (cursor5.getCount() > 0) {
                        if (cursor5.moveToFirst()) {
                            planimage = dbHelper5.getColumnValue(cursor5, "IMAGEDATA");
                        }
                    }
                    dbHelper5.close();

                    String imageformat = null;
                    CgDatabase dbHelper6 = new CgDatabase(this);
                    dbHelper6.open();
                    Cursor cursor6 = dbHelper6.queryPublicationByGuid(this.pubGuid);
                    if (cursor6.getCount() > 0) {
                        if (cursor6.moveToFirst()) {
                            imageformat = dbHelper6.getColumnValue(cursor6, "IMAGEFORMAT");
                        }
                    }
                    dbHelper6.close();

                    // All four placeholders are filled only when the ownership text is non-empty;
                    // otherwise they stay in the page as HTML comments and render as nothing.
                    // replaceFirst swaps only the first occurrence of each marker.
                    if (contentownership != null && contentownership.length() > 0) {
                        // Database text is HTML-encoded and inserted literally, so '$' and '\' are not treated as group references
                        htmlCode = htmlCode.replaceFirst("<!-- contentownership -->", Matcher.quoteReplacement(TextUtils.htmlEncode(contentownership)));
                        htmlCode = htmlCode.replaceFirst("<!-- orgname -->", Matcher.quoteReplacement(TextUtils.htmlEncode(orgname)));
                        htmlCode = htmlCode.replaceFirst("<!-- plantitle -->", Matcher.quoteReplacement(TextUtils.htmlEncode(plantitle)));
                        // For format png and base64 text iVBOR... this yields
                        // src="data:image/png;base64,iVBOR..."; String.valueOf turns a null column
                        // into the literal text null instead of throwing.
                        htmlCode = htmlCode.replaceFirst("<!-- planimage -->", Matcher.quoteReplacement("<img style='display:block; margin:0 auto;' src=\"data:image/" + TextUtils.htmlEncode(String.valueOf(imageformat)) + ";base64," + TextUtils.htmlEncode(String.valueOf(planimage)) + "\" />"));
                    }
                }
                // The asset base URL makes relative links, scripts and images in the page resolve
                // against the app's assets folder.
                webView.loadDataWithBaseURL("file:///android_asset/", htmlCode, "text/html", "UTF-8", null);
            }
        } catch (IOException e) {
            // A failed asset read skips the page load entirely and only prints the stack trace.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plan_ownership, menu);
        return true;
    }


    @Override
    public void onPause() {
        // Camera and tone are released before the superclass call so the shared hardware is freed
        // as soon as the screen leaves the foreground.
        TorchAndTone.releaseCamera();
        TorchAndTone.stopTone();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set toggle button status's from state vars
        if (megaphoneButton != null) {
            // Re-applies the stored flag through the setter after onPause stopped the tone, then
            // chooses the icon from the flag as the setter left it.
            TorchAndTone.setTonePlaying(TorchAndTone.tonePlaying);
            if (TorchAndTone.tonePlaying) {
                megaphoneButton.setBackgroundResource(R.drawable.iconbtn_megaphone_on);
            } else {
                megaphoneButton.setBackgroundResource(R.drawable.iconbtn_megaphone);
            }
        }
        if (flashlightButton != null) {
            // Repeats onCreate's torch check, since the button is only hidden when no torch is
            // reported.
            if (TorchAndTone.hasTorch()) {
                TorchAndTone.setTorch(TorchAndTone.torchOn);
                if (TorchAndTone.torchOn) {
                    flashlightButton.setBackgroundResource(R.drawable.iconbtn_light_on);
                } else {
                    flashlightButton.setBackgroundResource(R.drawable.iconbtn_light);
                }
            } else {
                flashlightButton.setVisibility(View.GONE);
            }
        }
    }
}
