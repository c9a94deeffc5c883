package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import app.incaseof.support.PublicationDownloader;
import app.incaseof.support.UpdateInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Incident reports and live forms: the report form online and offline, saved for later and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncidentReportTest.RecordingWebView.class)
public class IncidentReportTest {
    static final String PUB = "8b0a861a-9623-4c16-b540-9b5c33febb50";
    static final String PLAN = "Riverside Office Emergency Plan";

    /** Keeps every URL a WebView is told to load: the app fills its forms through javascript: URLs. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    Application app;

    @Before
    public void setUp() throws Exception {
        RecordingWebView.urls.clear();
        CgDatabase.cipher = null;
        TestSupport.backend();
        app = TestSupport.grantPermissions();
        CgDatabase db = new CgDatabase(app);
        db.open();
        db.upgradeSchema(); // as MainActivity does at start
        db.close();
        PublicationDownloader importer = new PublicationDownloader(app);
        assertEquals(1, importer.importPublication(new UpdateInfo(), "stubs/backend/data/plans/plan-riverside-office.xml"));
        importer.db.close();
    }

    /** The intent EventDetailActivity sends for an event with a report spec. */
    static Intent reportIntent(Context c, String eventId, String eventName) {
        return new Intent(c, IncidentReportActivity.class).putExtra("eventID", eventId).putExtra("pubGUID", PUB)
                .putExtra("eventName", eventName).putExtra("planName", PLAN);
    }

    static String loaded(String part) {
        for (String u : RecordingWebView.urls) if (u.contains(part)) return u;
        return null;
    }

    @Test
    public void reportFormOnlineCarriesSpecPostTargetAndHiddenFields() throws Exception {
        CgDatabase db = new CgDatabase(app);
        db.open();
        db.setEncryptedAccountEmail("alex.morgan@riverside.example");
        db.saveEncryptedAccountPassword("Harbor7days");
        db.close();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.5);
        here.setLongitude(-81.7);
        here.setAccuracy(20);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        IncidentReportActivity ir = Robolectric.buildActivity(IncidentReportActivity.class,
                reportIntent(app, "1005", "Report an Incident")).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(ir.webView).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("name=\"irWhere\""));
        assertTrue(page.data.contains("action=\"" + System.getProperty("incaseof.backend") + "/AppBackend/IncidentReport/\""));

        shadowOf(ir.webView).getWebViewClient().onPageFinished(ir.webView, page.baseUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loaded("set_form_value(\"ICORF_email_address\",\"alex.morgan@riverside.example\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_password\",\"Harbor7days\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_EventID\",\"1005\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_PubGUID\",\"" + PUB + "\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_PlanName\",\"" + PLAN + "\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_DeviceOS\",\"Android\")"));
        assertNotNull(loaded("set_form_value(\"ICORF_Latitude\",\"41.5\")"));
        assertNotNull(loaded("setVariable(5)"));
        assertNotNull(loaded("set_form_value(\"ICORF_HTMLform\",\""));
    }
}
