/*
 * Exercises the playbook list screen from start-up onward. The splash hands over to MainActivity,
 * a first run goes to login, and an older store is upgraded in place to encrypted X_ columns. The
 * list also follows the saved sort preference, and the column cipher answers empty where it cannot
 * decrypt. Tests seed the store through CgDatabase or by raw SQL via IncidentDatabaseHelper, then
 * read the list as the HTML last loaded into its WebView. The GUID constants and the start, list
 * and page helpers are package-visible and shared with PlaybookDownloadTest.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;


import com.rallato.icc.hplusk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import com.google.android.gms.internal.measurement.ColumnCipher;

import app.incaseof.support.IncidentDatabaseHelper;
import appmodel.AppViewModel;

/** The playbook list screen: start-up, the list, downloads and adding a playbook, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class PlaybookListTest {
    /**
     * Fixed publication GUIDs shared by both test classes; in the upgrade test the LAB row names
     * LIBRARY as its dependency.
     */
    static final String RIVERSIDE = "8b0a861a-9623-4c16-b540-9b5c33febb50", LAB = "e6ec8748-f0ac-4836-bc43-c0888933706b",
            TEAM = "2d130388-1e75-44c2-a9a1-77b2e7c1c5cc", LIBRARY = "e7ee906d-b6fd-4c22-a596-1452a4cdc29e";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshProcess();
    }

    @Test
    public void splashOpensTheListAndFirstRunGoesToLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash moves on after a delay, so the looper is run two seconds ahead before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A fresh store has no saved login, so the list's first started activity is LoginActivity.
        MainActivity main = start(next);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        CgDatabase db = new CgDatabase(app).open();
        // Start-up alone creates the current schema, with the encrypted X_ column, and exactly one
        // settings row.
        assertTrue(db.columnExists("CGPUBLICATION", "X_PUBTITLE"));
        Cursor settings = db.querySettings();
        assertEquals(1, settings.getCount());
        settings.close();
        db.close();
        // the empty state: no plans, the "nothing here" picture behind the list
        assertFalse(page(main).contains("<li"));
        assertEquals(R.drawable.ic_nothing_here_nographic, shadowOf(list(main).getBackground()).getCreatedFromResId());
        TestSupport.settle();
    }

    @Test
    public void splashGoesOnToTheListAfterTheUserVisitsTheAppSettings() throws Exception {
        // With the phone-state permission denied and a rationale allowed, the refusal shows a
        // dialog whose neutral button leads to the app-details settings screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The permission result is passed in directly with request code 200, as the system would
        // deliver it after a refusal.
        splash.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings;
        // Requests are drained until the settings one appears; each call removes the request it
        // returns, so the loop advances.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals((settings = shadowOf(splash).getNextStartedActivityForResult()).intent.getAction())) { }
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);   // the user comes back
        // On return the splash resumes its delayed hand-off, so two more seconds of looper time
        // bring the start of MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startUpgradesAnOldStore() throws Exception {
        // a store of the version before the X_ columns: plain values, M/d/yyyy dates, one library no plan needs
        SQLiteDatabase old = new IncidentDatabaseHelper(app).getWritableDatabase();
        // Columns added by hand so the old rows can hold the library flag and dependency list that
        // the upgrade reads.
        for (String c : new String[]{"REFGUID", "REFPASS", "ISLIBRARYFLAG", "DEPENDPUBGUIDLIST", "CUSTOMMENU"}) {
            old.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN " + c + " VARCHAR");
        }
        // This row's date is in month/day/year form, while the others are already year first; the
        // upgrade rewrites it year first with month and day zero-padded, leaving the hour as
        // written.
        oldRow(old, 101, RIVERSIDE, "Riverside Office Emergency Plan", 3, "5/4/2025 9:30:00 AM", null, null);
        oldRow(old, 102, LAB, "Research Lab Safety Plan", 2, "2025/03/02 02:15:00 PM", null, LIBRARY);
        // Row 103 survives because the LAB row lists it as a dependency; row 104 is a library no
        // plan names, so the upgrade removes it.
        oldRow(old, 103, LIBRARY, "First Aid Library", 1, "2025/01/09 08:00:00 AM", "Y", null);
        oldRow(old, 104, "0f0f0f0f-0000-4000-8000-000000000104", "Old Library", 1, "2024/01/01 08:00:00 AM", "Y", null);
        // Two contacts on the same event check that the upgrade encrypts each row's own name
        // rather than one value for all.
        old.execSQL("INSERT INTO CGCONTACT (SEQUENCE, RELCONTACTTOEVENT, RESPONDERNAME) VALUES (1, 1001, 'Dana Price'), (2, 1001, 'Lee Park')");
        old.close();

        MainActivity main = start(new Intent(app, MainActivity.class));
        // Unlike a fresh install, starting over this store opens no other activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        CgDatabase db = new CgDatabase(app).open();
        // Raw SQL skips CgDatabase's decoding, so the plain and X_ columns can be compared
        // directly.
        Cursor c = db.db.rawQuery("SELECT PUBGUID, PUBTITLE, X_PUBTITLE, LASTUPDATE FROM CGPUBLICATION ORDER BY PUBID", null);
        assertEquals(3, c.getCount()); // the orphan library is gone, the one the lab plan needs stays
        c.moveToFirst();
        // The plain title is emptied and the text lives only in X_PUBTITLE, readable through the
        // shared cipher.
        assertEquals("", c.getString(1));
        assertEquals("Riverside Office Emergency Plan", CgDatabase.cipher.decryptText(c.getBlob(2)));
        assertEquals("2025/05/04 9:30:00 AM", c.getString(3));
        c.moveToLast();
        assertEquals(LIBRARY, c.getString(0));
        c.close();
        c = db.db.rawQuery("SELECT X_RESPONDERNAME FROM CGCONTACT ORDER BY SEQUENCE", null);
        c.moveToFirst();
        assertEquals("Dana Price", CgDatabase.cipher.decryptText(c.getBlob(0))); // each contact keeps its own data
        c.moveToLast();
        assertEquals("Lee Park", CgDatabase.cipher.decryptText(c.getBlob(0)));
        c.close();
        // ISENCRYPTEDYN is set to Y once the values have been moved into the encrypted columns.
        Cursor flag = db.db.rawQuery("SELECT ISENCRYPTEDYN FROM CGSETTINGS", null);
        flag.moveToFirst();
        assertEquals("Y", flag.getString(0));
        flag.close();
        db.close();
        // The list shows the rewritten update date as day, abbreviated month and year after the
        // title.
        assertTrue(page(main).contains("Riverside Office Emergency Plan") && page(main).contains(" - 04 May 2025"));
        TestSupport.settle();
    }

    /**
     * Inserts a row in the pre-upgrade layout: ORGID 1 marks it downloaded, and SEQUENCE is pubId
     * minus 100, so 101 gives 1. library and depends fill the columns added by hand.
     */
    private static void oldRow(SQLiteDatabase db, int pubId, String guid, String title, int version, String updated, String library, String depends) {
        ContentValues v = new ContentValues();
        v.put("ORGID", 1);
        v.put("PUBID", pubId);
        v.put("SEQUENCE", pubId - 100);
        v.put("VERSION", version);
        v.put("LASTUPDATE", updated);
        v.put("PUBGUID", guid);
        v.put("PUBTITLE", title);
        v.put("ORGNAME", "Riverside Facilities");
        v.put("AUTHTYPE", "none");
        v.put("ISLIBRARYFLAG", library);
        v.put("DEPENDPUBGUIDLIST", depends);
        db.insert("CGPUBLICATION", null, v);
    }

    @Test
    public void listFollowsTheChosenOrderWithThumbnailsAndBanner() throws Exception {
        CgDatabase db = new CgDatabase(app).open();
        // The schema is brought to the current version before rows are saved through CgDatabase.
        db.upgradeSchema();
        byte[] png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGMQTT0ARwzEcQDz0xOhLo+CuAAAAABJRU5ErkJggg==", 0);
        saved(db, 101, RIVERSIDE, "Riverside Office Emergency Plan", "Alpha Org", 3, "2025/05/14 09:30:00 AM", png, 1);
        saved(db, 102, LAB, "Research Lab Safety Plan", "Zeta Org", 2, "2025/06/01 02:15:00 PM", null, 2);
        db.setIsEncrypted("Y");
        db.close();

        MainActivity main = start(new Intent(app, MainActivity.class));
        // Each pair is a PREFSPLAYBOOKS value and the plan expected first. updated puts the more
        // recently updated Research plan first, pubtitle sorts Research before Riverside, and
        // orgname puts Alpha Org's Riverside first. An empty value falls back to the saved
        // sequence, where Riverside is 1.
        String[][] orders = {{"updated", "Research"}, {"pubtitle", "Research"}, {"orgname", "Riverside"}, {"", "Riverside"}};
        for (String[] order : orders) {
            SQLiteDatabase sql = new IncidentDatabaseHelper(app).getWritableDatabase();
            // The preference is written by raw SQL and the list refreshed by hand, so one activity
            // covers every order.
            sql.execSQL("UPDATE CGSETTINGS SET PREFSPLAYBOOKS = ?", new Object[]{order[0]});
            sql.close();
            main.refreshPlanList("called from toNOTRefresh");
            String page = page(main);
            int research = page.indexOf("<h3>Research"), riverside = page.indexOf("<h3>Riverside");
            // Both headings must be found, and research precedes riverside exactly when the
            // expected first plan is Research; comparing the two booleans checks either direction.
            assertTrue(order[0], research > 0 && riverside > 0 && (order[1].equals("Research") == research < riverside));
        }
        String page = page(main);
        // A plan with an image shows it inline as base64 PNG text without line breaks; a plan
        // without one falls back to a blank icon.
        assertTrue(page.contains("src=\"data:image/png;base64," + android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP) + "\""));
        assertTrue(page.contains("images/blank_icon.png"));
        assertTrue(page.contains("<b>Fire drill on Friday at 10:00.</b>"));
        assertTrue(page.contains("Alpha Org -  <i>v.3 - 14 May 2025"));
        TestSupport.settle();
    }

    private static void saved(CgDatabase db, int pubId, String guid, String title, String org, int version, String updated, byte[] image, int seq) {
        // Only what the list shows is filled in: the image type is png when an image is given and
        // empty otherwise, and seq sets the saved order that an empty preference sorts by.
        db.savePublication(pubId, title, null, 1, version, "A", updated, null, image == null ? "" : "png", null, image, null, null, null, null,
                "none", null, org, guid, null, null, null, null, null, null, null, null, null, "grid", seq, null, null, "N", null, null);
    }

    /** MainActivity from the intent, after its first check-in has been answered (the app banner shows). */
    static MainActivity start(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.await(() -> page(main).contains("Fire drill"));
        return main;
    }

    static WebView list(Activity main) {
        // The list is a WebView whose HTML the screen loads with loadDataWithBaseURL.
        return main.findViewById(R.id.webview_compontent);
    }

    static String page(Activity main) {
        // Only the latest load is read, and before any load the page counts as empty text.
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL p = shadowOf(list(main)).getLastLoadDataWithBaseURL();
        return p == null ? "" : p.data;
    }

    @Test
    public void theFieldCipherAnswersEmptyWhereItCannotDecrypt() {
        assertEquals("", new ColumnCipher(app, 1).decryptText(new byte[]{1, 2, 3}));       // not text this key wrote
        assertEquals("", new ColumnCipher(null, 1).decryptText(new ColumnCipher(app, 1).encrypt("x")));   // no context, no key
        // Encrypting without a Context yields an empty array, not null.
        assertEquals(0, new ColumnCipher(null, 1).encrypt("x").length);
    }
}
