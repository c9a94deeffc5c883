/*
 * Runs the app's start-up in Robolectric against the StubBackend, with every start-up permission
 * granted. It builds the splash screen and lets two seconds of main-looper time pass. It then
 * follows the intent the splash screen started into MainActivity. Finally it prints the started
 * activity names, the screen title and the body of the last HTML loaded into the list WebView. It
 * asserts nothing, so its output is only for reading.
 */
package com.obsator.incaseof;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.rallato.icc.hplusk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Starts the app as a user would, against the stand-in backend: the splash screen, then the playbook
 * list, and prints what the list screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.backend();
        TestSupport.grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the paused main looper's clock, so posts the splash screen delayed by up to two
        // seconds run now; if no activity was started by then, next is null and the line after
        // next throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash opened: " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs what MainActivity posted during setup, so the WebView has had its chance to load a
        // page before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView list = main.findViewById(R.id.webview_compontent);
        System.out.println("screen: " + main.getTitle());
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = shadowOf(list).getLastLoadDataWithBaseURL();
        String html = page == null ? "(none)" : page.data;
        // Prints from the first "<body" on and drops the head; a page without that tag prints
        // whole, and no load at all prints "(none)".
        System.out.println("list page: " + (html.contains("<body") ? html.substring(html.indexOf("<body")) : html));
        Intent after = shadowOf(main).getNextStartedActivity();
        if (after != null) System.out.println("then opened: " + after.getComponent().getShortClassName());
    }
}
