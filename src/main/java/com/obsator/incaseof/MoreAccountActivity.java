/*
 * Shows the account section of the More tab and decides which account actions appear from what is
 * stored in the local database. onCreate wires the five bottom navigation buttons and all account
 * buttons to MenuClickListener, turns the alerts tab red when the launching intent says alerts
 * exist, and sends a check-in naming this screen. A stored decrypted password selects the
 * signed-in layout; failing that, a stored app device GUID does. With neither, only log-in and
 * create-account are shown, and the PIN button label follows the shared view model's PIN status.
 */
package com.obsator.incaseof;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.rallato.icc.hplusk.R;

import androidx.appcompat.app.AppCompatActivity;
import appmodel.AppViewModel;
import pinstate.PinStatus;
import app.incaseof.support.DeviceHelper;
import app.incaseof.support.MenuClickListener;

public class MoreAccountActivity extends AppCompatActivity {
    public DeviceHelper session;
	public AppCompatButton moreButton;
    public AppCompatButton playbooksButton;
	public AppCompatButton alertsButton;
	public AppCompatButton accessButton;
	public AppCompatButton issuesButton;
	public Boolean alertsFlag = false;
	public Button userSettingsButton;
	public Button logOffButton;
	public Button logInButton;
	public Button setPinButton;
	public Button createAccountButton;
	public Button changePasswordButton;
	public Button userPrefButton;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_more_account);
		// Built from the application context, whose context field is used below to open the
		// database.
		session = new DeviceHelper(getApplicationContext());

		Typeface iccTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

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

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, so an intent that has extras but no
            // alert flag leaves the tab uncolored.
            alertsFlag = extras.getBoolean("areThereAlerts");
        }

        if (alertsFlag) {
            @ColorInt int colorNotifyRed = ContextCompat.getColor(this, R.color.notifyRed);
            alertsButton.setTextColor(colorNotifyRed);
            // getCompoundDrawables returns the left, top, right and bottom drawables, so index 1
            // is the icon above the label, which takes the same red as the text.
            alertsButton.getCompoundDrawables()[1].setTint(colorNotifyRed);
        }

        CheckinSync sync = new CheckinSync(this);
        sync.sendCheckin("MoreAccountActivity");

		userSettingsButton = findViewById(R.id.txtUserSettings);
		setPinButton = findViewById(R.id.txtSetPin);
		logOffButton = findViewById(R.id.txtLogOff);
		logInButton = findViewById(R.id.txtLogIn);
		createAccountButton = findViewById(R.id.txtCreateAccount);
		changePasswordButton = findViewById(R.id.txtChangePassword);
		userPrefButton = findViewById(R.id.txtUserPref);

		// Each database instance is opened, read once and closed before the next one opens, so no
		// handle is still open when the layout is chosen.
		CgDatabase myDb = new CgDatabase(session.context.getApplicationContext());
		myDb.open();
		String foundPassword = myDb.getDecryptedAccountPassword();
		myDb.close();

		CgDatabase myDb2 = new CgDatabase(session.context.getApplicationContext());
		myDb2.open();
		String appDevGuid = myDb2.getAppDevGuid();
		myDb2.close();

		// A password takes precedence over the device GUID, and only in the password case is
		// change-password made visible; with only a GUID it is hidden.
		if (!TextUtils.isEmpty(foundPassword)) {
			logInButton.setVisibility(View.GONE);
			createAccountButton.setVisibility(View.GONE);
			userSettingsButton.setVisibility(View.VISIBLE);
			userPrefButton.setVisibility(View.VISIBLE);
			logOffButton.setVisibility(View.VISIBLE);
			if (foundPassword.length() > 0) {
				changePasswordButton.setVisibility(View.VISIBLE);
			}
		} else if (!TextUtils.isEmpty(appDevGuid)) {
			logInButton.setVisibility(View.GONE);
			createAccountButton.setVisibility(View.GONE);
			userSettingsButton.setVisibility(View.VISIBLE);
			userPrefButton.setVisibility(View.VISIBLE);
			logOffButton.setVisibility(View.VISIBLE);
			if (appDevGuid.length() > 0) {
				changePasswordButton.setVisibility(View.GONE);
			}
		} else {
			// With neither value stored the user is treated as signed out, so only the log-in and
			// create-account buttons stay visible.
			logInButton.setVisibility(View.VISIBLE);
			createAccountButton.setVisibility(View.VISIBLE);
			userSettingsButton.setVisibility(View.GONE);
			userPrefButton.setVisibility(View.GONE);
			changePasswordButton.setVisibility(View.GONE);
			logOffButton.setVisibility(View.GONE);
		}

		// With no PIN set, the button offers to set one rather than change it.
		if (((PinStatus) AppViewModel.getInstance().pinStatus).isPinSet()) {
			setPinButton.setText(R.string.changePin);
		} else {
			setPinButton.setText(R.string.setPin);
		}

		userSettingsButton.setOnClickListener(new MenuClickListener(this));
		setPinButton.setOnClickListener(new MenuClickListener(this));
		logOffButton.setOnClickListener(new MenuClickListener(this));
		logInButton.setOnClickListener(new MenuClickListener(this));
		createAccountButton.setOnClickListener(new MenuClickListener(this));
		changePasswordButton.setOnClickListener(new MenuClickListener(this));
		userPrefButton.setOnClickListener(new MenuClickListener(this));
		// This view has no field, and the branches above never change its visibility.
		findViewById(R.id.txtManageAccounts).setOnClickListener(new MenuClickListener(this));
	}

}
