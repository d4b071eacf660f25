/*
 * Keeps one static stub server that test classes start and stop through a JUnit class rule.
 * startServer and stopServer share that field, so each class stops only what it started. newTimers
 * compares live threads against an earlier snapshot, and waitUntil pumps the main looper until a
 * condition holds.
 */
package com.dralario.passview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The host's parts the tests share: the stub server and waiting for background work. */
public final class TestHost {
    private static StubServer server;

    private TestHost() {
    }

    /** Starts the stub server on 127.0.0.1:80, unless another process on this machine already serves it. */
    public static void startServer() {
        try {
            server = StubServer.start();
        } catch (IOException portTaken) {
            server = null;
        }
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** The stub server for one test class: {@code @ClassRule public static final ExternalResource SERVER = TestHost.server();} */
    public static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() {
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    /** The live java.util.Timer threads that were not in {@code before}, a snapshot of Thread.getAllStackTraces(). */
    public static Set<Thread> newTimers(Set<Thread> before) {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps new "Timer-" threads, the default java.util.Timer name: before {main, Timer-0},
        // now {main, Timer-0, Timer-1} gives {Timer-1}.
        timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
        return timers;
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so it passes even if it first holds
            // just after time runs out. With 50 ms sleeps, 10000 ms allows about 200 rounds.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
