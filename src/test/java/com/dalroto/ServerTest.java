package com.dalroto;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Starts the server replacement (stubs/stubserver) once for the tests that talk to it. */
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() {
        StubServer.startIfNotRunning();
    }

    /**
     * Idles the main looper until the condition holds (background tasks and Volley deliver their
     * results there), for at most thirty seconds; returns whether it held.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
