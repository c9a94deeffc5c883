/*
 * Reuses the account-creation screen unchanged and only swaps the page its WebView loads for the
 * login page.
 */
package com.obsator.incaseof;

import android.os.Bundle;

/**
 * Sign-in to an existing account: the account portal of CreateAccountActivity opened at its login
 * page, where the saved email and password are filled in and the ones typed are stored.
 */
public class AccountActivity extends CreateAccountActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pattern takes newacct.aspx and everything after it, query included, so
        // .../AppAccount/newacct.aspx?x=1 loads .../AppAccount/login.aspx; a URL without
        // newacct.aspx loads unchanged.
        webView.loadUrl(accountUrl.replaceFirst("newacct\\.aspx.*", "login.aspx"));
    }
}
