/*
 * Drives Main under Robolectric the way a user would. start builds the activity through its
 * lifecycle and types the credentials. check types the numbers and clicks Verify. idleUntilDone
 * waits for the task while pumping the main looper. MainTest reuses these helpers. launch reads
 * the endpoint, credentials and numbers file from system properties and prints what the screen
 * ends up showing.
 */
package com.zentarel;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app with Robolectric as its host and does the user's part:
 * mvn -q test -Dtest=Launch -Dlookup=URL -Dsid=SID -Dtoken=TOKEN -Dphones=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Main main = start(System.getProperty("lookup"), System.getProperty("sid"), System.getProperty("token"));
        // Lines are joined with "\n", which Main's line split turns back into one number per line.
        check(main, String.join("\n", Files.readAllLines(Paths.get(System.getProperty("phones")))));

        System.out.println("Left to check: " + main.countView.getText());
        System.out.println(main.resultsView.getText());
        System.out.println("Log:\n" + main.logView.getText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Starts Main with the lookup endpoint setting, and types the credentials. */
    static Main start(String lookup, String sid, String token) {
        // setup runs onCreate, so the saved credentials are loaded first; the setText calls below
        // then overwrite them.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        PhoneUtils.putStringPref(main, "LOOKUP_URL", "LOOKUP_URL", lookup);
        main.sidField.setText(sid);
        main.tokenField.setText(token);
        return main;
    }

    /** Types the numbers, presses Verify and waits for the run to end. */
    static void check(Main main, String phones) throws InterruptedException {
        main.phonesField.setText(phones);
        main.verifyButton.performClick();
        idleUntilDone(main);
    }

    static void idleUntilDone(Main main) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        // task is set by the Verify click in check. AsyncTask reports FINISHED only after its
        // completion has run on the main thread, so the looper is idled each time round.
        while (main.task.getStatus() != AsyncTask.Status.FINISHED) {
            // Fails the test if the run lasts more than 60 seconds.
            assertTrue("the run did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
