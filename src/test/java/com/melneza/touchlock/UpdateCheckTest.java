/*
 * Tests the update check that MainActivity runs on a background thread when it opens. The JVM's
 * HTTP proxy settings send the app's HTTP requests to a local UpdateServer, which answers 1 when
 * its newest version is above the one asked about. When it answers 1, the main screen finishes and
 * opens YeniUygulama_Touch. On an answer of 0, or when the server is unreachable, the main screen
 * stays open and starts nothing.
 */
package com.melneza.touchlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private HttpServer server;

    @After
    public void stopServer() {
        // Stopping the server and clearing the proxy keeps later tests in this JVM from sending
        // HTTP to a dead port.
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Points the app's HTTP at a stand-in update server, which is stopped at once when asked. */
    private void updateServer(int newestVersion, boolean running) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the proxy.
        server = UpdateServer.start(0, newestVersion);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // A stopped server leaves the proxy unreachable, so the check's request fails.
        if (!running) {
            server.stop(0);
        }
    }

    /** Opens the main screen and lets its background update check finish. */
    private MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only a Thread subclass declared inside MainActivity passes this test, and joining
            // it, for up to 10 s, waits for the check to finish; idle then runs the results it
            // posted.
            if (thread.getClass().getEnclosingClass() == MainActivity.class) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newerVersionOpensNewAppScreenOnly() throws Exception {
        // The server says newer for 11 but not for 10, so the app asks about version 10.
        updateServer(11, true);
        MainActivity announced = launch();
        assertTrue(announced.isFinishing());
        Intent next = shadowOf(announced).getNextStartedActivity();
        assertEquals(YeniUygulama_Touch.class.getName(), next.getComponent().getClassName());

        for (boolean running : new boolean[] {true, false}) {
            // Stops the previous server before starting the next one on a new port.
            server.stop(0);
            updateServer(10, running);
            MainActivity current = launch();
            assertFalse(current.isFinishing());
            assertNull(shadowOf(current).getNextStartedActivity());
        }
    }

    @Test
    public void newAppScreenLoadsPublisherPage() {
        YeniUygulama_Touch activity = Robolectric.buildActivity(YeniUygulama_Touch.class).setup().get();
        WebView page = activity.findViewById(R.id.web_view_yeni_uygulama);
        // The screen's web view must have requested this fixed page.
        assertEquals("http://www.app-publisher.example/touchlock/yeniuygulama.php", shadowOf(page).getLastLoadedUrl());
    }
}
