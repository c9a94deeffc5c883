/*
 * Drives plan downloads through the list screen from start to finish. Each test starts from a
 * fresh process with login already passed and the store upgraded, then opens MainActivity in one
 * of two ways: plainly, so it offers the pending downloads, or with the intent the add-playbook
 * page sends. Each test then waits on the WebView's last loaded HTML and on main.downloadPending.
 * The helpers link the screens: pick builds that intent by tapping a link on AddPubActivity, and
 * password answers the PasswordActivity the list started for result and hands its result back.
 * held and eventName read the store directly, each opening and closing its own CgDatabase.
 */
package com.obsator.incaseof;

import static com.obsator.incaseof.PlaybookListTest.LAB;
import static com.obsator.incaseof.PlaybookListTest.LIBRARY;
import static com.obsator.incaseof.PlaybookListTest.RIVERSIDE;
import static com.obsator.incaseof.PlaybookListTest.TEAM;
import static com.obsator.incaseof.PlaybookListTest.list;
import static com.obsator.incaseof.PlaybookListTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallato.icc.hplusk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Plan downloads from the list screen: offered plans, a pick on the add-playbook page, passwords and failures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class PlaybookDownloadTest {
    /**
     * Set anew before every test by TestSupport.freshProcess, and every helper opens its own
     * database on it rather than sharing one.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshProcess();
        MainActivity.showLoginOnStart = false; // the user has been past the login screen, as LoginActivity records
        new CgDatabase(app).open().upgradeSchema(); // and the list screen has brought the store up to date
    }

    @Test
    public void offeredPlaybookDownloadsWithItsProgressAndTheScreenComesBack() throws Exception {
        // Account credentials are stored before the screen starts; with them in place the screen
        // is expected to offer one plan and one library for download.
        CgDatabase db = new CgDatabase(app).open();
        db.initialize();
        db.setEncryptedAccountEmail("alex.morgan@riverside.example");
        db.saveEncryptedAccountPassword("Harbor7days");
        db.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // The offer arrives as a dialog after start-up, so the test polls until the latest dialog
        // is showing rather than reading it at once.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("You have 1 playbooks and 1 libraries available for downloading. Do you want to load them now?", message());
        synchronized (TestSupport.backend()) { // the stand-in holds its answer while the screen is looked at
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the click posted, so the loading row and
            // progress text are on screen before the lock is released and the download can finish.
            shadowOf(Looper.getMainLooper()).idle();
            // The loading row carries a cancelico: link built from the plan's GUID; the cancel
            // test taps the same kind of link.
            assertTrue(page(main).contains("<a href='cancelico:" + TEAM + "'>Cancel</a>"));
            assertTrue(((TextView) main.findViewById(R.id.pbWaiting)).getText().toString().startsWith("Loading 1 of 1 Plans...\n\nLoading 0 of 1 Libraries..."));
        }

        // Waiting on the flag as well as the heading makes the library check below run only after
        // the screen reports nothing pending.
        TestSupport.await(() -> page(main).contains("<h3>Incident Response Team</h3>") && !main.downloadPending);
        // The offered library counts as held once its row has a positive ORGID, as held reads it.
        assertTrue(held(LIBRARY));
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, list(main).getVisibility());
        // Event 1201 is read back through CgDatabase.getColumnValue, which yields the plain name
        // even though the store keeps it encrypted.
        assertEquals("Team Call Tree", eventName(1201));
        TestSupport.settle();
    }

    @Test
    public void addPlaybookPickDownloadsThePlan() throws Exception {
        // The intent pick returns must keep the request code the add-playbook page was opened
        // with.
        Intent picked = pick(RIVERSIDE, "none", "Riverside Office Emergency Plan");
        assertEquals(301, picked.getIntExtra("requestCode", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, picked).setup().get();
        TestSupport.await(() -> page(main).contains("<h3>Riverside Office Emergency Plan</h3>") && !main.downloadPending);

        CgDatabase db = new CgDatabase(app).open();
        // Events are queried by the plan's publication id 101; the download must bring nine of
        // them, and the first in the cursor's order is checked by name.
        Cursor events = db.queryEventsByRelPub(101);
        assertEquals(9, events.getCount());
        events.moveToFirst();
        assertEquals("Fire or Smoke", db.getColumnValue(events, "EVENTNAME"));
        events.close();
        // A raw query skips CgDatabase's decoding to show what CGEVENT actually holds for event
        // 1001.
        Cursor raw = db.db.rawQuery("SELECT EVENTNAME, X_EVENTNAME FROM CGEVENT WHERE EVENTID = 1001", null);
        raw.moveToFirst();
        assertEquals("", raw.getString(0)); // the name is kept only in its cipher twin
        assertFalse(raw.isNull(1));
        raw.close();
        // Event 1005 must have exactly one report spec, with non-empty INCIDENTSPEC text.
        Cursor spec = db.queryReportSpecByEvent(1005);
        assertEquals(1, spec.getCount());
        spec.moveToFirst();
        assertTrue(db.getColumnValue(spec, "INCIDENTSPEC").length() > 0);
        spec.close();
        db.close();
        TestSupport.settle();
    }

    @Test
    public void passwordPlanAsksAgainAfterAWrongOneThenLoadsWithItsLibrary() throws Exception {
        // A plan picked with AuthType password makes the list open PasswordActivity for result
        // before any download starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, pick(LAB, "password", "Research Lab Safety Plan")).setup().get();
        // The first answer is wrong, so the list must start PasswordActivity again; password waits
        // for that second request, and the next answer lets the download go on.
        password(main, "wrong1", true);
        password(main, "lab2468", true);
        TestSupport.await(() -> page(main).contains("<h3>Research Lab Safety Plan</h3>") && !main.downloadPending);
        CgDatabase db = new CgDatabase(app).open();
        // The lab plan needs the library, so the library row must be downloaded too: its title
        // readable and its ORGID positive rather than the negative pending marker.
        Cursor library = db.queryPublicationByGuid(LIBRARY);
        library.moveToFirst();
        assertEquals("First Aid Library", db.getColumnValue(library, "PUBTITLE"));
        assertTrue(Integer.parseInt(db.getColumnValue(library, "ORGID")) > 0);
        library.close();
        db.close();
        TestSupport.settle();
    }

    @Test
    public void refusedCancelledAndStoppedDownloadsLeaveTheListUsable() throws Exception {
        // a plan the user is not on the list of
        MainActivity main = Robolectric.buildActivity(MainActivity.class, pick(TEAM, "userlistpin", "Incident Response Team")).setup().get();
        // Only a dialog is awaited, since a refused plan produces a message and no list entry.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(message().startsWith("Your account is not authorized for this Playbook."));
        TestSupport.settle();

        // the password screen cancelled
        MainActivity second = Robolectric.buildActivity(MainActivity.class, pick(LAB, "password", "Research Lab Safety Plan")).setup().get();
        // Cancel on the password screen ends the pick with no text entered, and no downloaded row
        // may remain for the plan.
        password(second, null, false);
        assertFalse(held(LAB));

        // Cancel on the loading row while the plan is on its way
        MainActivity third;
        // Holding the backend lock keeps the Riverside download from completing, so the Cancel
        // link is still on the page when it is tapped.
        synchronized (TestSupport.backend()) {
            third = Robolectric.buildActivity(MainActivity.class, pick(RIVERSIDE, "none", "Riverside Office Emergency Plan")).setup().get();
            WebView list = list(third);
            assertTrue(page(third).contains("href='cancelico:" + RIVERSIDE + "'"));
            // The tap is simulated by passing the cancelico: URL to the WebView's client, as the
            // page's link would.
            shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "cancelico:" + RIVERSIDE);
        }
        // Copied into an effectively final local so the lambda below can capture it; third is
        // assigned inside the synchronized block.
        MainActivity stopped = third;
        // After the lock is released, the screen must drop the Riverside row, hide the loading
        // view and show the list again, with nothing held for that GUID.
        TestSupport.await(() -> !page(stopped).contains("Riverside"));
        assertFalse(held(RIVERSIDE));
        assertEquals(View.GONE, stopped.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, list(stopped).getVisibility());
        TestSupport.settle();
    }

    /** A tap on a plan's link on the add-playbook page (opened with request code 301): the intent it sends to the list. */
    private Intent pick(String guid, String authType, String title) {
        // The add-playbook page reads requestCode from its own extras, and the list expects 301
        // back, as asserted in addPlaybookPickDownloadsThePlan.
        Intent open = new Intent(app, AddPubActivity.class).putExtra("requestCode", 301);
        AddPubActivity add = Robolectric.buildActivity(AddPubActivity.class, open).setup().get();
        WebView page = add.findViewById(R.id.webViewAddPub);
        // The link's query uses + for spaces, so "Research Lab Safety Plan" is sent as
        // Research+Lab+Safety+Plan.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "icoc:?PubGUID=" + guid + "&AuthType=" + authType + "&PubTitle=" + title.replace(" ", "+"));
        // The page forwards the pick by starting another activity, and that started intent is what
        // the tests launch MainActivity with.
        return shadowOf(add).getNextStartedActivity();
    }

    /** Answers the password screen the list opened: Use with the text, or Cancel. */
    private static void password(MainActivity main, String text, boolean use) throws Exception {
        // A one-element array lets the polling lambda pass the found request out, since captured
        // locals must be effectively final.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        TestSupport.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // Each call takes the next started-for-result request off the queue; other activities
            // are skipped, and only a PasswordActivity request ends the wait.
            if (started != null && started.intent.getComponent().getClassName().equals(PasswordActivity.class.getName())) next[0] = started;
            return next[0] != null;
        });
        ShadowActivity.IntentForResult asked = next[0];
        // The list must ask for the password with request code 201.
        assertEquals(201, asked.requestCode);
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        // On Cancel the text field is left alone, so null can be passed for text.
        if (use) ((EditText) screen.findViewById(R.id.editTextPassword)).setText(text);
        screen.findViewById(use ? R.id.btnUsePassword : R.id.btnCancelDownload).performClick();
        // The password screen's result code and intent are delivered to the list by hand through
        // receiveResult, which then handles them as a returned activity result.
        shadowOf(main).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String message() {
        // Reads the most recent dialog's standard message view and assumes such a dialog exists.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Whether the plan is downloaded (a pending row has a negative ORGID). */
    private boolean held(String guid) {
        CgDatabase db = new CgDatabase(app).open();
        Cursor c = db.queryPublicationByGuid(guid);
        // A missing row also counts as not held, since moveToFirst is false on an empty cursor.
        boolean held = c.moveToFirst() && Integer.parseInt(db.getColumnValue(c, "ORGID")) > 0; // downloaded, not pending
        c.close();
        db.close();
        return held;
    }

    private String eventName(int eventId) {
        CgDatabase db = new CgDatabase(app).open();
        Cursor c = db.queryEventById(eventId);
        // Assumes the event exists; the cursor is not checked before the name is read.
        c.moveToFirst();
        String name = db.getColumnValue(c, "EVENTNAME");
        c.close();
        db.close();
        return name;
    }
}
