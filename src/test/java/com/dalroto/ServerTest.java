package com.dalroto;

import org.junit.BeforeClass;

import stubserver.StubServer;

/** Starts the server replacement (stubs/stubserver) once for the tests that talk to it. */
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() {
        StubServer.startIfNotRunning();
    }
}
