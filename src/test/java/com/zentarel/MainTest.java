/*
 * Runs Main end to end against a local HTTP server started fresh for each test on a free loopback
 * port. The server's credentials match those typed in Launch.start. Each test drives the screen
 * through Launch's helpers or button clicks and pumps the main looper while waiting. It then
 * checks the views, the last toast and the number of lookups in the log. Runs are shaped by prefs
 * set before Verify and by Robolectric shadows that put the app in the background or remove the
 * active network.
 */
package com.zentarel;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Collections;

import stubs.TwilioLookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs, through Main, against the Twilio Lookup stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Six distinct numbers: a full run makes six lookups, so fewer than six shows the run ended
     * early.
     */
    private static final String SIX = "+15552010001\n+15552010002\n+15552010003\n+15552010004\n+15552010005\n+15552010006";

    private HttpServer lookup;
    private Main main;

    @Before
    public void setUp() throws Exception {
        lookup = TwilioLookup.start(0, "ACtest", "secret", Paths.get("stubs/carriers.txt"));
        main = Launch.start("http://127.0.0.1:" + lookup.getAddress().getPort(), "ACtest", "secret");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        lookup.stop(0);
    }

    private int lookups() {
        // Counts log markers by splitting: a log holding the marker twice between other text
        // splits into three pieces, giving 2.
        return PhoneUtils.getLog(main).split("Twilio Lookup response").length - 1;
    }

    private void idleFor(long millis) throws InterruptedException {
        // Sleeps in 50 ms steps and drains the main looper each time, so the task's main-thread
        // updates run while the test waits.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void runShowsEachTypeAndASecondRunLooksUpOnlyNewNumbers() throws Exception {
        Launch.check(main, "+15552010001\n+15552020001\n+15553000001\n+33123456789\n+12");

        // Results follow input order, one line per number. Count "0" means every entry, "+12"
        // included, ended with a positive status.
        assertEquals("+15552010001 MOBILE\n+15552020001 MOBILE\n+15553000001 LANDLINE\n+33123456789 UNKNOWN\n+12 ERROR\n",
                main.resultsView.getText().toString());
        assertEquals("0", main.countView.getText().toString());
        assertEquals("Finished!", ShadowToast.getTextOfLatestToast());
        assertEquals("Verify", main.verifyButton.getText().toString());

        // The field keeps the first five numbers, so the reload reuses their checked entries. Only
        // the new number is looked up: 5 + 1 = 6.
        Launch.check(main, main.phonesField.getText() + "\n+15552010009");

        assertEquals(6, lookups());
        assertTrue(main.resultsView.getText().toString().endsWith("+15552010009 MOBILE\n"));
    }

    @Test
    public void wrongTokenGivesErrorAndLogsIt() throws Exception {
        // Typed before Verify, which saves the field to prefs before the task starts.
        main.tokenField.setText("wrong");
        Launch.check(main, "+15552010001");

        assertEquals("+15552010001 ERROR\n", main.resultsView.getText().toString());
        assertTrue(main.logView.getText().toString().contains("Wrong Twilio AUTH/SID?"));
    }

    @Test
    public void pauseHoldsTheRunAndResumeFinishesIt() throws Exception {
        PhoneUtils.putIntPref(main, "PAUSE_URLS", "PAUSE_URLS", 300);
        main.phonesField.setText(SIX);
        main.verifyButton.performClick();
        // The first click starts a task; the second finds it running and not aborted, so it pauses
        // it.
        main.verifyButton.performClick();
        assertEquals("Resume", main.verifyButton.getText().toString());

        idleFor(1500);
        int held = lookups();
        idleFor(1500);
        // At most one lookup may happen before the pause takes hold. The unchanged count across
        // the next 1.5 s shows the paused run makes no progress.
        assertTrue(held <= 1);
        assertEquals(held, lookups());

        // A third click on the running, paused task resumes it.
        main.verifyButton.performClick();
        assertEquals("Pause", main.verifyButton.getText().toString());
        Launch.idleUntilDone(main);
        assertEquals(6, lookups());
        assertEquals("Finished!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        PhoneUtils.putIntPref(main, "PAUSE_URLS", "PAUSE_URLS", 300);
        main.phonesField.setText(SIX);
        main.verifyButton.performClick();
        idleFor(500);
        main.stopButton.performClick();
        // stopChecking sets the label on the main thread at once, before the task has ended.
        assertEquals("Verify", main.verifyButton.getText().toString());

        Launch.idleUntilDone(main);
        assertTrue(lookups() < 6);
        assertEquals("Checking stopped!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void runStopsAfterTheFifthLookupInTheBackground() throws Exception {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.processName = main.getPackageName();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Lists the app's own process as IMPORTANCE_CACHED, so a foreground check sees the app as
        // in the background.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));

        Launch.check(main, SIX + "\n+15552010007");

        assertEquals(5, lookups());
        assertEquals(0, main.phones.get(4).getStatus());
        // Seven numbers with count "3" means four were checked. Although five lookups were logged,
        // the fifth entry (index 4) keeps status 0, so the fifth reply is not stored.
        assertEquals("3", main.countView.getText().toString());
        assertEquals("Checking stopped!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void runStopsAfterRepeatedNetworkLoss() throws Exception {
        // A null active network means no connectivity is reported. The server is still reachable
        // on loopback.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PhoneUtils.putIntPref(main, "PAUSE_URLS", "PAUSE_URLS", 1500);

        Launch.check(main, SIX);

        assertTrue(lookups() < 6);
        assertTrue(Integer.parseInt(main.countView.getText().toString()) > 0);
        // No toast at all in this test, so this end does not pass through stopChecking, which
        // always shows one.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Verify", main.verifyButton.getText().toString());
    }
}
