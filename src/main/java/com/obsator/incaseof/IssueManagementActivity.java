/*
 * Opens the issue tracker in the inherited WebView screen, forcing the WebView to post the sign-in
 * before the parent builds the page.
 */
package com.obsator.incaseof;

import android.os.Bundle;

/**
 * The Issues tab: the issue tracker page opened with WebViewActivity's extras urlLoad, titleLoad
 * and postData (the sign-in POST). The WebView posts the sign-in itself, so the session cookie it
 * gets stays with the page.
 */
public class IssueManagementActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // a non-empty goingTo makes WebViewActivity post through the WebView
        getIntent().putExtra("goingTo", "IssueManagementActivity");
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the issues page again with its sign-in POST.
     */
    public void refresh() {
        // Reuses the inherited url and postData; getBytes uses the platform default charset, which
        // is UTF-8 on Android.
        webView.postUrl(url, postData.getBytes());
    }
}
