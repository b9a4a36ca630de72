package com.mivorio.dev665280.app722722;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.file.Paths;

import stubs.station.StationServer;

/**
 * The start command ({@code mvn -q test-compile exec:java}): starts the station stand-in unless
 * it runs already, then the app under Robolectric, which takes commands from standard input
 * ({@link StartSession}).
 */
public final class StartApp {

    private StartApp() {
    }

    public static void main(String[] args) throws Exception {
        // As the tests run (pom.xml, surefire): the Android classes are instrumented here.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StationServer.ensureRunning(Paths.get(""));
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
