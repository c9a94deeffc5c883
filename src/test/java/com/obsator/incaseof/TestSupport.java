package com.obsator.incaseof;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.backend.StubBackend;

/** What the tests share: the stand-in backend, granted permissions, and waiting for background work. */
final class TestSupport {
    private static StubBackend backend;

    /** The stand-in backend, started once per sandbox, with the app's fetches pointed at it. */
    static synchronized StubBackend backend() throws Exception {
        if (backend == null) {
            backend = new StubBackend(new File("stubs/backend/data"));
            System.setProperty("incaseof.backend", backend.start(0));
        }
        return backend;
    }

    /** The permissions a user grants at the splash screen. */
    static Application grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        return app;
    }

    /** Runs the main looper until the condition holds: background tasks post their results to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
