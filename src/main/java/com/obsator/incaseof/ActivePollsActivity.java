/*
 * Shows the pending polls from AlertCache and opens a tapped poll's form in WebViewActivity,
 * signing the request with the stored account through ActiveLists.accountParams. Back returns to
 * the alerts screen only when that is where the user came from.
 */
package com.obsator.incaseof;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.AlertCache;
import app.incaseof.support.MenuClickListener;
import app.incaseof.support.MixedListAdapter;

/**
 * The polls still to answer, as the check-in put them in AlertCache (pollTitles holds the poll
 * GUIDs, pollOptions their names). A row opens its poll form in WebViewActivity.
 */
public class ActivePollsActivity extends AppCompatActivity {
    public String cameFrom;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_alerts);

        for (int id : new int[] { R.id.btnPlaybooks, R.id.btnIssues, R.id.btnAccess, R.id.btnAlerts, R.id.btnMore }) {
            findViewById(id).setOnClickListener(new MenuClickListener(this));
        }

        // Read once here and used only by onBackPressed.
        cameFrom = getIntent().getStringExtra("cameFrom");

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        listView = findViewById(R.id.menuAlert);
        // list type 1: poll rows showing the names
        listView.setAdapter(new MixedListAdapter(this, AlertCache.pollTitles, AlertCache.pollOptions, typeface, 1));

        // The position indexes pollTitles and pollOptions together, so the two lists must stay in
        // step.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ActivePollsActivity.this, WebViewActivity.class);
                // The poll GUID goes into the query unencoded, and accountParams supplies the
                // rest, starting with its own "&".
                i.putExtra("urlLoad", "https://backend.example/AppBackend/PollForm/?PUR_GUID=" + AlertCache.pollTitles.get(position)
                        + ActiveLists.accountParams(ActivePollsActivity.this));
                // An empty postData leaves everything in the URL.
                i.putExtra("postData", "");
                i.putExtra("titleLoad", AlertCache.pollOptions.get(position).toString());
                // This screen is not finished, so back from the form returns to the list.
                startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // From anywhere else, back just closes this screen and whatever is below it shows.
        if ("AlertsActivity".equals(cameFrom)) {
            startActivity(new Intent(this, AlertsActivity.class));
        }
        finish();
    }
}
