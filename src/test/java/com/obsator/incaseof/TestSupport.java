/*
 * Shared helpers for the Robolectric tests. backend() starts one StubBackend and points the app at
 * it through the incaseof.backend system property. grantPermissions and signIn prepare the
 * Application and its CgDatabase, and freshProcess resets static app state between tests.
 * AsyncTask work goes through TASKS, a one-thread executor whose unfinished tasks are counted in
 * UNFINISHED, so settle and await can run the main looper until that work, and the results it
 * posts, are done. freshProcess must run before a test builds its screens, because it installs
 * that executor and drains earlier work first.
 */
package com.obsator.incaseof;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.incaseof.support.AlertCache;
import appmodel.AppViewModel;
import stubs.backend.StubBackend;

/** What the tests share: the stand-in backend, granted permissions, and waiting for background work. */
final class TestSupport {
    /**
     * Set by the first backend() call and never cleared or stopped here.
     */
    private static StubBackend backend;
    /** Tasks handed to TASKS below and not yet run to their end: a task just taken from the queue counts too. */
    private static final AtomicInteger UNFINISHED = new AtomicInteger();
    /** Runs the app's AsyncTasks one after another, as AsyncTask does, where a test can see them end. */
    private static final ThreadPoolExecutor TASKS = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
        @Override
        public void execute(Runnable command) {
            // Counted before the task is queued, so settle never sees zero in the gap between a
            // submit and the task's start.
            UNFINISHED.incrementAndGet();
            super.execute(command);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // ThreadPoolExecutor calls afterExecute on the worker thread once run returns or
            // throws, so the count drops even for a task that fails.
            UNFINISHED.decrementAndGet();
        }
    };

    /** The stand-in backend, started once per sandbox, with the app's fetches pointed at it. */
    static synchronized StubBackend backend() {
        if (backend == null) {
            try {
                backend = new StubBackend(new File("stubs/backend/data"));
                // Port 0 lets the system choose a free port; the base URL it returns goes into the
                // property at once, before any request can read it.
                System.setProperty("incaseof.backend", backend.start(0));
            } catch (Exception e) {
                // Rethrown unchecked so callers of backend() need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** The account as the account screens keep it, in a store the app has brought up to date. */
    static void signIn(String email, String password) {
        CgDatabase db = new CgDatabase(RuntimeEnvironment.getApplication()).open();
        db.upgradeSchema();
        db.setEncryptedAccountEmail(email);
        db.saveEncryptedAccountPassword(password);
        db.close();
    }

    /** The permissions a user grants at the splash screen. */
    static Application grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the Application's shadow, so permission checks made from any of the app's
        // activities see them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        return app;
    }

    /**
     * The backend, the granted permissions, and the static state of the app's classes as a fresh
     * process has it: Robolectric gives each test a new Application but keeps static fields.
     */
    static Application freshProcess() throws Exception {
        backend();
        // background work of an earlier test (a check-in and what it starts) ends and answers its own screens first
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        // Waits for tasks still counted from an earlier test before anything below is reset, so a
        // late result cannot write into the fields just reset.
        settle();
        // Drops the dialogs earlier tests opened, so this test's latest-dialog lookups start
        // empty.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        MainActivity.passcodeChecked = null;
        MainActivity.refreshInProgress = false;
        MainActivity.downloadCancelled = false;
        MainActivity.showLoginOnStart = true;
        MainActivity.passcodeVerified = false;
        MainActivity.lastPollCheckTime = 0L;
        MainActivity.pollingScheduled = false;
        MainActivity.pollDialogShowing = false;
        MoreActivity.alertsActive = false;
        DocTocActivity.isResumed = false;
        CgDatabase.cipher = null;
        AppViewModel.getInstance().pinStatus = null;
        Application app = grantPermissions();
        AlertCache cache = new AlertCache(app);
        cache.clearChatLists();
        cache.clearChecklistLists();
        cache.clearPollLists();
        // The androidx FileProvider caches its path strategies in this static map; an empty map
        // makes the next lookup build one against this test's Application.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        return app;
    }

    /**
     * Whether a dialog was opened by this screen: a check-in of an earlier test may still answer its
     * own screen while the next test runs.
     */
    static boolean belongsTo(Dialog dialog, Activity screen) {
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && c != screen) c = ((ContextWrapper) c).getBaseContext();
        return c == screen;
    }

    /** Waits until every background task started so far, and what it started in turn, has run and answered. */
    static void settle() throws InterruptedException {
        // Both must hold at once: a finished task may have posted its result to the main looper,
        // and running that result may start another task.
        await(() -> UNFINISHED.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper until the condition holds: background tasks post their results to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds of wall-clock time; after that the waiting test fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // idle runs everything already due on the main looper. The short sleep gives the TASKS
            // thread time to move on before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
