/*
 * Builds the entry screen where the user can log in, create an account, continue without an
 * account, or read the privacy and terms pages. onCreate inflates the layout, looks up the views,
 * applies fonts and one of two visual variants chosen by the package name, and then attaches the
 * click listeners. The login, create-account and continue buttons each start their target activity
 * and finish this one. The privacy and terms buttons open WebViewActivity on top and leave this
 * screen in the back stack.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.rallato.icc.hplusk.R;

public class LoginActivity extends Activity {
    public TextView titleText;
    public TextView agreeTermsText;
    public TextView subtitleText;
    public Button loginButton;
    public Button createAccountButton;
    public Button continueButton;
    public ImageView logoImage;
    public Button privacyButton;
    public Button termsButton;
    public ImageView backgroundImage;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to run before setContentView, because Android rejects a window feature request
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); /*Sets the value of the flags for the current window to force screen capture invisible*/
		setContentView(R.layout.activity_login);
		loginButton = findViewById(R.id.btnLogin);
		createAccountButton = findViewById(R.id.btnCreate);
		continueButton = findViewById(R.id.btnContinue);
        logoImage = findViewById(R.id.imageView1);
        privacyButton = findViewById(R.id.btnPrivacy);
        termsButton = findViewById(R.id.btnTerms);
        titleText = findViewById(R.id.textView1);
        agreeTermsText = findViewById(R.id.agreeToTerms);
        backgroundImage = findViewById(R.id.loginBackground);

        // The font is loaded from the app assets on each onCreate, and the same Typeface is shared
        // by every button and the agree-to-terms text below.
        Typeface iccTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        // Only the variant whose package name matches this value, ignoring case, looks up the
        // subtitle view; in the other variant subtitleText stays null.
        if (this.getPackageName().equalsIgnoreCase("com.iba.incaseof")){
            subtitleText = findViewById(R.id.textView2);
            Typeface iccBoldFace = ResourcesCompat.getFont(this, R.font.sourcesanspro_bold);
            subtitleText.setTypeface(iccBoldFace);
            // Masking uiMode keeps only the night bits, so the comparison holds whatever other
            // mode flags are set; in dark theme the logo is tinted with the primary color.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES){
                logoImage.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));}
        } else {
            // Image alpha runs from 0 to 255, so 26 draws the background at about a tenth of full
            // opacity.
            backgroundImage.setImageAlpha(26);
        }
        loginButton.setTypeface(iccTypeFace);
        createAccountButton.setTypeface(iccTypeFace);
        continueButton.setTypeface(iccTypeFace);
        privacyButton.setTypeface(iccTypeFace);
        termsButton.setTypeface(iccTypeFace);
        agreeTermsText.setTypeface(iccTypeFace);
        // Uniform auto-size scales the title text to fit the view bounds within the default size
        // range.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(titleText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent accIntent;
				accIntent = new Intent(LoginActivity.this, AccountActivity.class);
				LoginActivity.this.startActivity(accIntent);
                // Finishing removes the login screen from the back stack, so pressing back on the
                // account screen does not reopen it.
                finish();
			}
		});
        createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                Intent createIntent;
                createIntent = new Intent(LoginActivity.this, CreateAccountActivity.class);
                LoginActivity.this.startActivity(createIntent);
                finish();
			}
		});
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent mainIntent;
                // The static flag on MainActivity is cleared before the start, so it already reads
                // false when MainActivity is created.
                MainActivity.showLoginOnStart = false;
                mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                LoginActivity.this.startActivity(mainIntent);
                finish();
            }
        });
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webIntent;
                webIntent = new Intent(LoginActivity.this, WebViewActivity.class);
                webIntent.putExtra("urlLoad", "https://app-portal.example/privacy");
                webIntent.putExtra("titleLoad", "Privacy Policy");
                // WebViewActivity receives a URL, a title and a postData string, and "none" is
                // passed here.
                webIntent.putExtra("postData", "none");
                // Unlike the three navigation buttons above, this activity is not finished, so
                // back returns to the login screen.
                LoginActivity.this.startActivity(webIntent);
            }
        });
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webIntent;
                webIntent = new Intent(LoginActivity.this, WebViewActivity.class);
                webIntent.putExtra("urlLoad", "https://app-portal.example/terms");
                webIntent.putExtra("titleLoad", "Terms & Conditions");
                webIntent.putExtra("postData", "none");
                LoginActivity.this.startActivity(webIntent);
            }
        });
	}

    /**
     * Called from the toolbar to inflate the menu
     * @param menu is the Menu object to be inflated
     * @return  true if Menu items are to be shown, false if not
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}
}
