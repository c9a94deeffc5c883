/*
 * Runs the More tab. It highlights the More navigation button, shows the app version and last
 * update date, and routes the FAQ, contact, terms, privacy, account and debug entries through
 * MenuClickListener. After sending a check-in that names this screen, it makes sure the alert
 * lists are cached and then turns the alerts tab red when any chat, checklist or poll item is
 * pending. The public static alertsActive flag holds the result of that check beyond this
 * instance. On destroy it asks DeviceHelper to clear the cache.
 */
package com.obsator.incaseof;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rallato.icc.hplusk.R;

import androidx.appcompat.app.AppCompatActivity;
import app.incaseof.support.AlertCache;
import app.incaseof.support.DeviceHelper;
import app.incaseof.support.MenuClickListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MoreActivity extends AppCompatActivity {
    public DeviceHelper session;
    public AppCompatButton playbooksButton;
    public AppCompatButton moreButton;
    public AppCompatButton alertsButton;
    public AppCompatButton accessButton;
    public AppCompatButton issuesButton;
    public FloatingActionButton debugButton;
    public TextView developedLabel;
    /**
     * This flag is shared by every instance and written only by updateAlertHighlight, and it keeps
     * its last value after the activity is destroyed.
     */
    public static Boolean alertsActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_more);
        session = new DeviceHelper(this);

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

        // The label and the top icon of the More tab are tinted together, which marks it as the
        // active tab.
        @ColorInt int colorIccBlue = ContextCompat.getColor(this, R.color.iccBlue);
        moreButton.setTextColor(colorIccBlue);
        moreButton.getCompoundDrawables()[1].setTint(colorIccBlue);

        TextView versionLabel = findViewById(R.id.txtVersion);
        // This fallback is shown if the package lookup fails.
        String versionText="n/a";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Resources packageResources = getResources();
            DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            // lastUpdateTime is in milliseconds since the epoch and is formatted as a two-digit
            // day, a short month name and a four-digit year. For example, versionName 2.1 and
            // versionCode 42 give "v. 2.1 (build 42) " followed by that date.
            String lastUpdateDate = dateFormat.format(new Date(packageInfo.lastUpdateTime));
            versionText = "v. " + packageInfo.versionName + " (build " + packageInfo.versionCode + ") " + lastUpdateDate;
        } catch (PackageManager.NameNotFoundException e) {
            // The stack trace is only logged, and the label keeps "n/a".
            e.printStackTrace();
        }

        versionLabel.setText(versionText);

        Button faqButton = findViewById(R.id.txtFaq);
        faqButton.setOnClickListener(new MenuClickListener(this));

        Button contactButton = findViewById(R.id.txtMoreInfo);
        contactButton.setOnClickListener(new MenuClickListener(this));

        Button termsButton = findViewById(R.id.txtTerms);
        termsButton.setOnClickListener(new MenuClickListener(this));

        Button privacyButton = findViewById(R.id.txtPrivacy);
        privacyButton.setOnClickListener(new MenuClickListener(this));

        Button accountButton = findViewById(R.id.txtAccountLink);
        accountButton.setOnClickListener(new MenuClickListener(this));

        debugButton = findViewById(R.id.floatDebug);
        // The debug button is hidden as soon as it is found, but its listener is still attached
        // below.
        debugButton.setVisibility(View.GONE);
        debugButton.setOnClickListener(new MenuClickListener(this));

        developedLabel = findViewById(R.id.txtDeveloped);
        Resources developedResources = getResources();
        // Three string resources are concatenated with a space only before the last one, so any
        // spacing between the first two has to come from the resources themselves.
        String developedText = developedResources.getString(R.string.copyrightLine) + developedResources.getString(R.string.currentYear) + " " + developedResources.getString(R.string.rdsInc);
        developedLabel.setText(developedText);

        CheckinSync sync = new CheckinSync(this);
        sync.sendCheckin("MoreActivity");

        //Ensure cached alert lists
        AlertCache alertCache = new AlertCache(this);
        // This runs before updateAlertHighlight so the lists exist when the counts are taken.
        alertCache.ensureLists();
        updateAlertHighlight();
    }

    /**
     * Recounts unread chat and checklist items and unanswered polls through a new AlertCache, and
     * any count above zero turns the alerts tab red and sets alertsActive. Because ||
     * short-circuits, the later counts are not updated once an earlier one is positive. When all
     * three counts are zero, the flag is cleared.
     */
    public void updateAlertHighlight() {
        AlertCache alertCache = new AlertCache(this);

        if((alertCache.updateChatUnreadCount() > 0) ||
                (alertCache.updateChecklistUnreadCount() > 0) ||
                (alertCache.updatePollsUnansweredCount() > 0))
        {
            @ColorInt int colorNotifyRed = ContextCompat.getColor(this, R.color.notifyRed);
            alertsButton.setTextColor(colorNotifyRed);
            alertsButton.getCompoundDrawables()[1].setTint(colorNotifyRed);
            alertsActive = true;
        }
        else
        {
            alertsActive = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception while clearing the cache is caught and only logged, so onDestroy still
            // completes.
            DeviceHelper.clearCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
