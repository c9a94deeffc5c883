/*
 * Tests for the screens inside a plan: the DocTocActivity menu and the links on it, event details,
 * diagrams, documents, the attachments list and the alert list. openPlan follows a deep link into
 * MainActivity and waits until it starts the plan menu. office() also waits for the check-in
 * banner, so the menu is built with it. Tests then build each screen directly from a captured
 * intent, tap its links, and check started intents, extras, page HTML and written files. Expected
 * document bytes come from the backend's plan XML through served(), so a written file is compared
 * with what the backend really sends.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs inside a playbook: its event menu, the links on it, event details, documents, attachments, alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class PlaybookContentsTest {
    /**
     * OFFICE is served without a password; LAB is opened with pw=lab2468.
     */
    private static final String OFFICE = "8b0a861a-9623-4c16-b540-9b5c33febb50";
    private static final String LAB = "e6ec8748-f0ac-4836-bc43-c0888933706b";

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh process, so plans, banners and files from other tests are
        // gone.
        TestSupport.freshProcess();
    }

    /** Follows a plan link into MainActivity, which downloads the plan from the stand-in and opens its menu. */
    private static Intent openPlan(String query) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("iba-icoc-hplusk://openplan?" + query));
        // An explicit component makes Robolectric build MainActivity regardless of the URI's
        // scheme.
        link.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent[] toc = new Intent[1];
        // The download runs in the background, so every poll drains the started intents and keeps
        // the one that opens the menu.
        TestSupport.await(() -> {
            for (Intent n; (n = shadowOf(main).getNextStartedActivity()) != null; )
                if (opens(n, DocTocActivity.class)) toc[0] = n;
            return toc[0] != null;
        });
        return toc[0];
    }

    private static DocTocActivity office() throws Exception {
        Intent toc = openPlan("pg=" + OFFICE);
        // Waits until exactly one active banner row is stored, so the menu built next includes it.
        TestSupport.await(() -> { // the check-in's plan banner, fetched in the background
            CgDatabase db = new CgDatabase(RuntimeEnvironment.getApplication()).open();
            Cursor c = db.queryBannersByStatus("A");
            int n = c.getCount();
            c.close();
            db.close();
            return n == 1;
        });
        return Robolectric.buildActivity(DocTocActivity.class, toc).setup().get();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static boolean opens(Intent intent, Class<?> type) {
        // Returns false for a null intent and for an implicit one with no component.
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
    }

    /** A tap on a page link: the WebView hands it to the screen's WebViewClient. Returns what the screen started. */
    private static Intent tap(Activity screen, int webViewId, String url) {
        // Empties the queue first, so the intent returned is the one this tap started.
        while (shadowOf(screen).getNextStartedActivity() != null) { }
        WebView web = screen.findViewById(webViewId);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Intent click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Answers the confirm dialog a link raised; returns its title. */
    private static String answer(boolean yes) {
        // The title is read before the click, because clicking dismisses the dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        confirm.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return title;
    }

    private static String page(Activity screen, int webViewId) {
        return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    /** The stand-in's bytes of an event's document, as the backend serves them. */
    private static byte[] served(String eventId) throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/backend/data/plans/plan-riverside-office.xml").toPath()));
        // DOTALL plus the lazy groups takes the first DiagramIDGraphic after the given EventID,
        // even across lines.
        Matcher m = Pattern.compile("<EventID>" + eventId + "</EventID>.*?<DiagramIDGraphic>(.*?)</DiagramIDGraphic>", Pattern.DOTALL).matcher(xml);
        assertTrue(m.find());
        // The MIME decoder accepts the line breaks the XML may put inside the base64 text.
        return Base64.getMimeDecoder().decode(m.group(1));
    }

    /** A document opened in a viewer: written whole to the Download folder and offered through the FileProvider. */
    private static void assertOffered(Intent view, String type, String eventId) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        assertEquals("content://com.rallato.icc.hplusk.fileProvider/", view.getData().toString().replaceAll("[^/]*/[^/]*$", ""));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is looked up by the URI's last segment in the app's external Download folder
        // and must match the served bytes exactly.
        File written = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                view.getData().getLastPathSegment());
        assertArrayEquals(served(eventId), Files.readAllBytes(written.toPath()));
    }

    @Test
    public void planMenuShowsEventsStyleBannerAndButtons() throws Exception {
        DocTocActivity toc = office();
        String html = page(toc, R.id.webViewDocToc);
        assertEquals("Riverside Office Emergency Plan", ((TextView) toc.findViewById(R.id.appName)).getText().toString());
        // A menu link packs its event ids, then text, background and outline colours, separated by
        // semicolons.
        for (String ev : new String[]{"icoc:1001", "icoc:1007", "menu:1003,1004;#212121;#ECEFF1;#1565C0"}) assertTrue(ev, html.contains(ev));
        assertFalse("alerts stay off the menu", html.contains("icoc:1009"));
        assertTrue(html.contains("Fire or Smoke") && html.contains("border: 2px solid #1565C0"));
        assertTrue(html.contains("-webkit-gradient") && html.contains("#E3F2FD") && html.contains("color: #212121"));
        assertTrue(html.contains("css/custom.css") && html.contains("jquery.ellipsis"));
        assertTrue(html.contains("href='tel:5550100'><p>Safety desk: 555-0100</p>"));
        assertEquals(View.VISIBLE, toc.findViewById(R.id.btnAttachments).getVisibility());

        // This plan has exactly one alert, so the panic button opens it directly with the orange
        // top bar.
        Intent alert = click(toc, R.id.btnPanic);
        assertTrue(opens(alert, EventDetailActivity.class));
        assertEquals("1009", alert.getStringExtra("EventID"));
        assertEquals("ICCOrange", alert.getStringExtra("topBarColor"));
    }

    @Test
    public void planMenuShowsEventNamesAsTextWithoutFileAccess() throws Exception {
        DocTocActivity toc = office();
        // The menu's WebView must allow no file access from file URLs.
        assertFalse(toc.webView.getSettings().getAllowUniversalAccessFromFileURLs() || toc.webView.getSettings().getAllowFileAccessFromFileURLs());
        CgDatabase db = new CgDatabase(RuntimeEnvironment.getApplication()).open();
        android.content.ContentValues name = new android.content.ContentValues();
        // Stores an event name containing an ampersand in encrypted form, as imported data is
        // stored.
        db.putEncryptedString(name, "eventName", "Fire & Smoke");
        db.db.update("CGEvent", name, "EVENTID=?", new String[]{"1001"});
        db.close();
        // A fresh menu must show the name HTML-escaped, as text rather than markup.
        assertTrue(page(start(DocTocActivity.class, toc.getIntent()), R.id.webViewDocToc).contains(">Fire &amp; Smoke</p>"));
    }

    @Test
    public void eventLinksOpenTheScreenTheEventNeeds() throws Exception {
        DocTocActivity toc = office();
        // Each event type routes to its own screen: details, diagram, incident report or live
        // form.
        Intent detail = tap(toc, R.id.webViewDocToc, "icoc:1001");
        assertTrue(opens(detail, EventDetailActivity.class));
        assertEquals("1001", detail.getStringExtra("EventID"));
        assertEquals(OFFICE, detail.getStringExtra("PubGUID"));
        assertTrue(opens(tap(toc, R.id.webViewDocToc, "icoc:1007"), EventDetailActivity.class));
        Intent diagram = tap(toc, R.id.webViewDocToc, "icoc:1003");
        assertTrue(opens(diagram, DiagaramActivity.class));
        assertEquals("1003", diagram.getStringExtra("EventID"));
        Intent report = tap(toc, R.id.webViewDocToc, "icoc:1005");
        assertTrue(opens(report, IncidentReportActivity.class));
        assertEquals("1005", report.getStringExtra("eventID"));
        Intent form = tap(toc, R.id.webViewDocToc, "icoc:1006");
        assertTrue(opens(form, LiveFormActivity.class));
        assertEquals("9caabff3-7966-4d6e-97c2-89e22809fd7f", form.getStringExtra("formGUID"));

        // icoc-ev picks an event by its sequence number; sequence 2 is event 1002.
        assertEquals("1002", tap(toc, R.id.webViewDocToc, "icoc-ev:2").getStringExtra("EventID"));
        // icoc-ir also works by sequence; sequence 5 gives the report form of event 1005, and
        // sequence 6 gives a live form.
        Intent bySeq = tap(toc, R.id.webViewDocToc, "icoc-ir:5");
        assertTrue(opens(bySeq, IncidentReportActivity.class));
        assertEquals("1005", bySeq.getStringExtra("eventID"));
        assertTrue(opens(tap(toc, R.id.webViewDocToc, "icoc-ir:6"), LiveFormActivity.class));
        // icoc-irev takes an event id instead of a sequence number.
        Intent byId = tap(toc, R.id.webViewDocToc, "icoc-irev:1007");
        assertTrue(opens(byId, IncidentReportActivity.class));
        assertEquals("1007", byId.getStringExtra("eventID"));
    }

    @Test
    public void menuLinksOpenASubMenuLevel() throws Exception {
        DocTocActivity toc = office();
        // A menu link opens a second-level DocTocActivity with the Default layout and docLevel 2.
        Intent sub = tap(toc, R.id.webViewDocToc, "menu:1003,1004;#212121;#ECEFF1;#1565C0");
        assertTrue(opens(sub, DocTocActivity.class));
        assertEquals("Maps and Documents", sub.getStringExtra("altTitle"));
        assertEquals("Default", sub.getStringExtra("layoutMethod"));
        assertEquals(2, sub.getIntExtra("docLevel", 0));
        // The sub-menu lists only the linked events, drawn in the colours the link gave.
        String html = page(start(DocTocActivity.class, sub), R.id.webViewDocToc);
        assertTrue(html.contains("icoc:1003") && html.contains("icoc:1004") && !html.contains("icoc:1001"));
        assertTrue(html.contains("#ECEFF1") && html.contains("border: 2px solid #1565C0"));

        // menug selects the Grid layout and menul the Linear one; the last colour becomes
        // custOutlineColor.
        assertEquals("Grid", tap(toc, R.id.webViewDocToc, "menug:1001;#000000;#FFFFFF;#FF0000").getStringExtra("layoutMethod"));
        Intent linear = tap(toc, R.id.webViewDocToc, "menul:1001,1002;#000000;#FFFFFF;#FF0000");
        assertEquals("Linear", linear.getStringExtra("layoutMethod"));
        assertEquals("#FF0000", linear.getStringExtra("custOutlineColor"));
        assertTrue(page(start(DocTocActivity.class, linear), R.id.webViewDocToc).contains("css/custom-linear.css"));
    }

    @Test
    public void planLinksOpenAnotherPlan() throws Exception {
        DocTocActivity toc = office();
        // A plan link goes back through MainActivity as an openplan deep link, so a missing plan
        // is downloaded first.
        Intent plan = tap(toc, R.id.webViewDocToc, "icoc-plan:" + LAB);
        assertTrue(opens(plan, MainActivity.class));
        assertEquals("iba-icoc-hplusk://openplan?pg=" + LAB, plan.getDataString());
        // icoc-plev passes the part after ? on as the ev parameter.
        assertEquals("iba-icoc-hplusk://openplan?pg=" + LAB + "&ev=2", tap(toc, R.id.webViewDocToc, "icoc-plev:" + LAB + "?2").getDataString());
        // LAB was never installed in this test, so its menu shows the not-on-device message.
        Intent notHere = new Intent(RuntimeEnvironment.getApplication(), DocTocActivity.class).putExtra("PubGUID", LAB);
        assertTrue(page(start(DocTocActivity.class, notHere), R.id.webViewDocToc).contains("Requested Playbook no longer on this device."));
    }

    @Test
    public void collabPollAndNotificationLinksOpenTheirWebPage() throws Exception {
        DocTocActivity toc = office();
        // The number after ? is the event id; the chat page is loaded by POST with the plan and
        // event ids.
        Intent chat = tap(toc, R.id.webViewDocToc, "chatplan?1001");
        assertTrue(opens(chat, WebViewActivity.class));
        assertEquals("https://collab.app.example/CollabPlanChatMVC/ChatPlan", chat.getStringExtra("urlLoad"));
        // em, pw and adg are empty because no account is signed in.
        assertEquals("PubGUID=" + OFFICE + "&RefPubGUID=&EventID=1001&em=&pw=&adg=", chat.getStringExtra("postData"));
        assertEquals("socket", chat.getStringExtra("goingTo"));
        assertEquals("https://collab.app.example/CollabPlanChatMVC/TaskPlan", tap(toc, R.id.webViewDocToc, "taskplan?1001").getStringExtra("urlLoad"));
        String[][] links = {
                {"notif-send:" + LAB, "https://app.example/AppBackend/SendNotification/?PUB_GUID=" + LAB},
                {"notif-view", "https://app.example/AppBackend/SendNotificationLog/?PUB_GUID=" + OFFICE},
                {"poll-view", "https://app.example/AppBackend/PollView/?PV_GUID=" + OFFICE},
                {"poll-start", "https://app.example/AppBackend/PollStart/?PS_GUID=" + OFFICE},
                {"poll-manage", "https://app.example/AppBackend/PollManage/?PM_GUID=" + OFFICE},
                {"push-template", "https://app.example/AppBackend/PushTemplate/?PS_GUID=" + OFFICE}};
        for (String[] link : links) {
            Intent web = tap(toc, R.id.webViewDocToc, link[0]);
            assertTrue(link[0], opens(web, WebViewActivity.class));
            // These pages are loaded by GET with em, pw and adg appended, and no post data.
            assertEquals(link[1] + "&em=&pw=&adg=", web.getStringExtra("urlLoad"));
            assertEquals("", web.getStringExtra("postData"));
            assertEquals("Riverside Office Emergency Plan", web.getStringExtra("titleLoad"));
        }
    }

    @Test
    public void outsideLinksAreConfirmedThenOpened() throws Exception {
        DocTocActivity toc = office();
        String[][] links = {{"tel:5550100", "Confirm Call"}, {"sms:5550100", "Confirm Text"},
                {"mailto:safety@riverside.example", "Confirm Email"}, {"https://health.example/first-aid", "Confirm Secure Website Visit"}};
        for (String[] link : links) {
            // Nothing starts on the tap itself; the link waits for its confirm dialog.
            assertNull(tap(toc, R.id.webViewDocToc, link[0]));
            // Each scheme gets its own dialog title, and yes opens the link unchanged with
            // ACTION_VIEW.
            assertEquals(link[1], answer(true));
            Intent view = shadowOf(toc).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[0], view.getDataString());
        }
        // Answering no must start nothing.
        tap(toc, R.id.webViewDocToc, "tel:5550199");
        answer(false);
        assertNull("No opens nothing", shadowOf(toc).getNextStartedActivity());
    }

    @Test
    public void deepLinkExtrasOpenTheirEvent() throws Exception {
        // ev=2 makes the menu open the event with sequence 2 as soon as it starts.
        Intent second = openPlan("pg=" + OFFICE + "&ev=2");
        Intent detail = shadowOf(start(DocTocActivity.class, second)).getNextStartedActivity();
        assertTrue(opens(detail, EventDetailActivity.class));
        assertEquals("1002", detail.getStringExtra("EventID"));
        assertEquals("Riverside Office Emergency Plan", detail.getStringExtra("PubTitle"));

        Intent chat = openPlan("pg=" + LAB + "&pw=lab2468");
        // An evid extra on the LAB menu opens the chat page for that event instead.
        chat.putExtra("evid", "1103");
        Intent web = shadowOf(start(DocTocActivity.class, chat)).getNextStartedActivity();
        assertTrue(opens(web, WebViewActivity.class));
        assertTrue(web.getStringExtra("postData").startsWith("PubGUID=" + LAB + "&RefPubGUID=&EventID=1103"));
    }

    @Test
    public void eventDetailShowsActionsAndContactsAndLeadsOn() throws Exception {
        DocTocActivity toc = office();
        EventDetailActivity fire = start(EventDetailActivity.class, tap(toc, R.id.webViewDocToc, "icoc:1001"));
        assertEquals("Fire or Smoke", ((TextView) fire.findViewById(R.id.txtEventTitle)).getText().toString());
        assertTrue(page(fire, R.id.webViewEventDetail).contains("Pull the nearest fire alarm."));
        assertTrue(page(fire, R.id.webViewEventDetail).contains("pays taxis home up to $100."));
        // Contacts and actions take turns in the same WebView.
        click(fire, R.id.btnEventContacts);
        assertTrue(page(fire, R.id.webViewEventDetail).contains("Dana Ortiz, 555-0101"));
        click(fire, R.id.btnEventActions);
        assertTrue(page(fire, R.id.webViewEventDetail).contains("Pull the nearest fire alarm."));
        assertNull(tap(fire, R.id.webViewEventDetail, "tel:5550101"));
        assertEquals("Confirm Call", answer(true));
        assertEquals("tel:5550101", shadowOf(fire).getNextStartedActivity().getDataString());
        // The back button starts the plan menu again for the same GUID.
        Intent back = click(fire, R.id.btnBackToPlan);
        assertTrue(opens(back, DocTocActivity.class));
        assertEquals(OFFICE, back.getStringExtra("PubGUID"));

        EventDetailActivity medical = start(EventDetailActivity.class, tap(toc, R.id.webViewDocToc, "icoc:1002"));
        click(medical, R.id.btnEventContacts);
        String contacts = page(medical, R.id.webViewEventDetail);
        assertTrue(contacts.contains("Chris Patel") && contacts.contains("tel:5550199")
                && contacts.contains("mailto:firstaid@riverside.example") && contacts.contains("https://health.example/first-aid"));
    }

    @Test
    public void eventDetailShowsContactFieldsAsTextWithoutFileAccess() throws Exception {
        DocTocActivity toc = office();
        java.util.HashMap<String, String> contact = new java.util.HashMap<>();
        contact.put("responderOrganization", "Health & Safety");
        contact.put("responderName", "Chris Patel");
        contact.put("responderTitle", "First Aider");
        contact.put("commMethodDescr", "Phone");
        contact.put("commNumOrAddr", "5550199");
        CgDatabase db = new CgDatabase(RuntimeEnvironment.getApplication()).open();
        android.content.ContentValues list = new android.content.ContentValues();
        // Stores a contact list, serialized by PublicationDownloader, whose organization contains
        // an ampersand.
        list.put("CONTACTLIST", app.incaseof.support.PublicationDownloader.serialize(new java.util.ArrayList<>(java.util.List.of(contact))));
        db.db.update("CGEvent", list, "EVENTID=?", new String[]{"1002"});
        db.close();
        EventDetailActivity medical = start(EventDetailActivity.class, tap(toc, R.id.webViewDocToc, "icoc:1002"));
        assertFalse(medical.webView.getSettings().getAllowUniversalAccessFromFileURLs() || medical.webView.getSettings().getAllowFileAccessFromFileURLs());
        click(medical, R.id.btnEventContacts);
        // The organization must appear HTML-escaped inside its heading.
        assertTrue(page(medical, R.id.webViewEventDetail).contains(">Health &amp; Safety</h3>"));
    }

    @Test
    public void eventDetailReportAndDiagramButtons() throws Exception {
        DocTocActivity toc = office();
        // Event 1007 has both a report button and a diagram button.
        EventDetailActivity headCount = start(EventDetailActivity.class, tap(toc, R.id.webViewDocToc, "icoc:1007"));
        Intent report = click(headCount, R.id.btn_report_incident);
        assertTrue(opens(report, IncidentReportActivity.class));
        assertEquals("1007", report.getStringExtra("eventID"));
        Intent diagram = click(headCount, R.id.btnDiagram);
        assertTrue(opens(diagram, DiagaramActivity.class));
        DiagaramActivity shown = start(DiagaramActivity.class, diagram);
        // The diagram is embedded in the page as a base64 PNG data URI.
        assertTrue(page(shown, R.id.webViewDiagram).contains("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkp"));

        // The event with sequence 6 has a report button that leads to a live form rather than the
        // incident form.
        EventDetailActivity check = start(EventDetailActivity.class, tap(toc, R.id.webViewDocToc, "icoc-ev:6"));
        Intent form = click(check, R.id.btn_report_incident);
        assertTrue(opens(form, LiveFormActivity.class));
        assertEquals("9caabff3-7966-4d6e-97c2-89e22809fd7f", form.getStringExtra("formGUID"));
    }

    @Test
    public void documentsAreWrittenWholeAndOfferedToAViewer() throws Exception {
        DocTocActivity toc = office();
        // Tapping the PDF event in the menu offers the file directly, without opening event
        // details.
        assertOffered(tap(toc, R.id.webViewDocToc, "icoc:1004"), "application/pdf", "1004");
        EventDetailActivity procedures = start(EventDetailActivity.class, tap(toc, R.id.webViewDocToc, "icoc-ev:4"));
        // Opening that event's details offers the same PDF as soon as the screen starts.
        assertOffered(shadowOf(procedures).getNextStartedActivity(), "application/pdf", "1004");

        Intent list = click(toc, R.id.btnAttachments);
        assertTrue(opens(list, AttachmentActivity.class));
        AttachmentActivity attachments = start(AttachmentActivity.class, list);
        ListView items = attachments.findViewById(R.id.attach_listview);
        // The plan has three attachments; PDF rows are offered to a viewer and the other rows open
        // DiagaramActivity.
        assertEquals(3, items.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            shadowOf(items).performItemClick(i);
            Intent opened = shadowOf(attachments).getNextStartedActivity();
            if (Intent.ACTION_VIEW.equals(opened.getAction())) assertOffered(opened, "application/pdf", "1004");
            else assertTrue(opens(opened, DiagaramActivity.class));
        }
    }

    @Test
    public void documentsAreRemovedWhenTheUserGoesBack() throws Exception {
        DocTocActivity toc = office();
        // Every screen writes the document under this one fixed name.
        File written = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "icoDiagram.pdf");
        AttachmentActivity attachments = start(AttachmentActivity.class, click(toc, R.id.btnAttachments));
        // The row index is found through diagramTypes, so the PDF row is tapped wherever it falls
        // in the list.
        shadowOf((ListView) attachments.findViewById(R.id.attach_listview)).performItemClick(attachments.diagramTypes.indexOf("pdf"));
        assertTrue(written.exists());
        // Pressing back on each screen must delete the file it wrote.
        attachments.onBackPressed();
        assertFalse(written.exists());

        EventDetailActivity procedures = start(EventDetailActivity.class, tap(toc, R.id.webViewDocToc, "icoc-ev:4"));
        assertTrue(written.exists());
        procedures.onBackPressed();
        assertFalse(written.exists());

        tap(toc, R.id.webViewDocToc, "icoc:1004");
        assertTrue(written.exists());
        toc.onBackPressed();
        assertFalse(written.exists());
    }

    @Test
    public void panicListsAlertsAndOpensTheOneTapped() throws Exception {
        // Installs both plans; each has one alert.
        openPlan("pg=" + OFFICE);
        openPlan("pg=" + LAB + "&pw=lab2468");
        // Started directly with only the top-bar colour extra.
        Intent fromShortcuts = new Intent(RuntimeEnvironment.getApplication(), PanicActivity.class).putExtra("topBarColor", "ICCOrange");
        PanicActivity panic = start(PanicActivity.class, fromShortcuts);
        ListView alerts = panic.findViewById(R.id.panic_listview);
        assertEquals(2, alerts.getAdapter().getCount());
        java.util.Set<String> opened = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            shadowOf(alerts).performItemClick(i);
            Intent detail = shadowOf(panic).getNextStartedActivity();
            assertTrue(opens(detail, EventDetailActivity.class));
            opened.add(detail.getStringExtra("EventID"));
            assertEquals("PanicActivity", detail.getStringExtra("comingFrom"));
            assertTrue(page(start(EventDetailActivity.class, detail), R.id.webViewEventDetail).contains("<p>"));
        }
        // Compared as a set, so the order of the list rows does not matter, but both plans' alerts
        // must appear.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("1009", "1102")), opened);
    }
}
