/*
 * Lists one kind of collaboration item, picked by the pageTitle extra, from seven parallel lists
 * in AlertCache that share one index per item. A row click turns that index into a POST to the
 * chat or task plan page, adds the stored account from accountParams, and closes this screen.
 * Other screens also use accountParams to sign their requests.
 */
package com.obsator.incaseof;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.ActiveListAdapter;
import app.incaseof.support.AlertCache;
import app.incaseof.support.MenuClickListener;

import java.util.ArrayList;

/**
 * The active secure chats (pageTitle "chat") or shared checklists ("task") that the check-in put
 * in AlertCache. A row opens its chat or task plan in WebViewActivity, whose back comes here.
 */
public class ActiveLists extends AppCompatActivity {
    public String pageTitle;
    /**
     * Raw lists aliased to AlertCache's own lists, not copies; index i in each describes the same
     * item.
     */
    public ArrayList planLinks, listNames, latestActivity, pubNames, unreadCounts, pubGuids, refPubGuids;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps screenshots and the recent-apps preview from showing the list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_alerts);

        for (int id : new int[] { R.id.btnPlaybooks, R.id.btnIssues, R.id.btnAccess, R.id.btnAlerts, R.id.btnMore }) {
            findViewById(id).setOnClickListener(new MenuClickListener(this));
        }

        pageTitle = getIntent().getStringExtra("pageTitle");
        // Anything but exactly "chat", including a missing extra, shows the checklists.
        final boolean chat = "chat".equals(pageTitle);
        // AlertCache keeps, per item: plan link, name, latest activity, plan title, unread text,
        // PubGUID and RefPubGUID
        planLinks = chat ? AlertCache.chatTitles : AlertCache.checklistTitles;
        listNames = chat ? AlertCache.chatSubtitles : AlertCache.checklistSubtitles;
        latestActivity = chat ? AlertCache.chatDates : AlertCache.checklistDates;
        pubNames = chat ? AlertCache.chatStatuses : AlertCache.checklistStatuses;
        unreadCounts = chat ? AlertCache.chatNotes : AlertCache.checklistNotes;
        pubGuids = chat ? AlertCache.chatLabels : AlertCache.checklistLabels;
        refPubGuids = chat ? AlertCache.chatIcons : AlertCache.checklistIcons;

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        listView = findViewById(R.id.menuAlert);
        // The adapter gets the names before the plan links, the reverse of the field order, and
        // one typeface for all three text styles.
        listView.setAdapter(new ActiveListAdapter(this, listNames, planLinks, latestActivity, pubNames, unreadCounts, typeface, typeface, typeface));

        // The position indexes every parallel list, so they must all be the same length. The event
        // id is the plan link minus its nine-character prefix, e.g. "taskplan:1201" gives "1201",
        // and a link shorter than nine characters throws.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the plan link is "chatplan:<EventID>" or "taskplan:<EventID>"
                String eventId = planLinks.get(position).toString().substring(9);
                Intent i = new Intent(ActiveLists.this, WebViewActivity.class);
                i.putExtra("urlLoad", "https://collab.app.example/CollabPlanChatMVC/" + (chat ? "ChatPlan" : "TaskPlan"));
                // The GUIDs and the event id go into the form body as they are, unencoded; only
                // the account values are encoded, by accountParams.
                i.putExtra("postData", "PubGUID=" + pubGuids.get(position) + "&RefPubGUID=" + refPubGuids.get(position)
                        + "&EventID=" + eventId + accountParams(ActiveLists.this));
                i.putExtra("titleLoad", listNames.get(position).toString());
                i.putExtra("goingTo", "socket");
                i.putExtra("cameFrom", "ActiveLists");
                i.putExtra("pageTitle", pageTitle);
                startActivity(i);
                // This screen leaves the back stack; pageTitle and cameFrom travel with the intent
                // so the way back can rebuild the same list.
                finish();
            }
        });
    }

    /**
     * The stored account as "&em=..&pw=..&adg=..", each value URL-encoded ("" when not stored).
     */
    public static String accountParams(Context context) {
        // These defaults are kept when no settings row exists or a getter returns null.
        String em = "", pw = "", adg = "";
        CgDatabase db = new CgDatabase(context);
        db.open();
        Cursor settings = db.querySettings();
        // An empty settings table skips the getters, so a device with no account sends three empty
        // values.
        if (settings.getCount() > 0 && settings.moveToFirst()) {
            em = db.getAccountEmail();
            pw = db.getDecryptedAccountPassword();
            adg = db.getAppDevGuid();
        }
        // The cursor is closed before the database that produced it.
        settings.close();
        db.close();
        return "&em=" + Uri.encode(em == null ? "" : em) + "&pw=" + Uri.encode(pw == null ? "" : pw)
                + "&adg=" + Uri.encode(adg == null ? "" : adg);
    }
}
