/*
 * Screen that gathers numbers and starts, pauses and stops a PhoneCheckTask over them. onCreate
 * restores the saved credentials. Verify either toggles pause on a live run, or saves the
 * credentials, rebuilds the list through updateUi(true) and hands the list, views and current
 * count to a new task. The phones list and its PhoneEntry objects are shared with the task.
 * updateUi counts entries whose status is still at most 0.
 */
package com.zentarel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen: Twilio credentials, the numbers to check, Verify (start, pause, resume) and Stop,
 * the count of numbers left, the results and the log.
 */
public class Main extends Activity {

    /**
     * Package-private so the tests in this package can read and drive the views directly.
     */
    EditText sidField;
    EditText tokenField;
    EditText phonesField;
    Button verifyButton;
    Button stopButton;
    TextView countView;
    TextView resultsView;
    TextView logView;

    /**
     * Replaced by a new list on each reload, never cleared in place; each task receives the list
     * that is current when it starts.
     */
    List<PhoneEntry> phones = new ArrayList<PhoneEntry>();

    /**
     * Null until the first Verify. It is kept after the run ends, so a later click and the tests
     * can still read its state.
     */
    PhoneCheckTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        sidField = findViewById(R.id.sid);
        tokenField = findViewById(R.id.token);
        phonesField = findViewById(R.id.phones);
        verifyButton = findViewById(R.id.verify);
        stopButton = findViewById(R.id.stop);
        countView = findViewById(R.id.count);
        resultsView = findViewById(R.id.results);
        logView = findViewById(R.id.log);

        // Both the preference file and the key are named SID_KEY. The default "" leaves the field
        // empty on first launch.
        sidField.setText(PhoneUtils.getStringPref(this, CarrierConstants.SID_KEY, CarrierConstants.SID_KEY, ""));
        tokenField.setText(PhoneUtils.getStringPref(this, CarrierConstants.TOKEN_KEY, CarrierConstants.TOKEN_KEY, ""));

        verifyButton.setOnClickListener(v -> verify());
        stopButton.setOnClickListener(v -> stopChecking());

        // With the list still empty, this writes "0" to countView. That keeps the view parseable,
        // because verify later reads it with Integer.parseInt.
        updateUi(false);
    }

    private void verify() {
        // Only a running task that was not aborted is paused or resumed. After Stop, a task that
        // is still finishing lets this click fall through and start a second task.
        if (task != null && task.isRunning() && !PhoneCheckTask.isAborted(task)) {
            task.setPaused(!PhoneCheckTask.isPaused(task));
            verifyButton.setText(PhoneCheckTask.isPaused(task) ? "Resume" : "Pause");
            return;
        }

        // Saved trimmed before the run, so the next onCreate shows the values used by this run.
        PhoneUtils.putStringPref(this, CarrierConstants.SID_KEY, CarrierConstants.SID_KEY, sidField.getText().toString().trim());
        PhoneUtils.putStringPref(this, CarrierConstants.TOKEN_KEY, CarrierConstants.TOKEN_KEY, tokenField.getText().toString().trim());

        // Must run before setInitialCount: it rebuilds the list and writes the number of unchecked
        // entries, which the next lines parse. For example, three numbers with one already checked
        // give "2".
        updateUi(true);

        task = new PhoneCheckTask();
        task.setPhones(phones);
        task.setContext(this);
        task.setActivity(this);
        task.setCountView(countView);
        task.setInitialCount(Integer.parseInt(countView.getText().toString()));
        task.setVerifyButton(verifyButton);
        task.setStopButton(stopButton);
        task.execute();

        verifyButton.setText("Pause");
    }

    /**
     * Called by Stop and by the task when it stops itself.
     */
    public void stopChecking() {
        // Task is null before the first Verify; the label and toast are still shown then.
        if (task != null) {
            task.setAborted(true);
        }
        verifyButton.setText("Verify");
        Toast.makeText(this, "Checking stopped!", Toast.LENGTH_LONG).show();
    }

    /**
     * With reload, rebuilds the phone list from the numbers field first; a number already in the
     * list keeps its entry, so a later run skips it once checked.
     */
    public void updateUi(boolean reload) {
        // Entries are matched by exact trimmed text. If the old list held a number twice, the
        // later entry wins in the map. A number typed twice that is already known gets the same
        // PhoneEntry object twice.
        if (reload) {
            Map<String, PhoneEntry> known = new HashMap<String, PhoneEntry>();
            for (PhoneEntry p : phones) {
                known.put(p.getPhone(), p);
            }
            phones = new ArrayList<PhoneEntry>();
            // Runs of CR and LF split as one, so "a\r\n\r\nb" gives "a" and "b". A leading newline
            // or an empty field yields "", which the length check drops.
            for (String line : phonesField.getText().toString().split("[\\r\\n]+")) {
                String phone = line.trim();
                if (phone.length() > 0) {
                    phones.add(known.containsKey(phone) ? known.get(phone) : new PhoneEntry(phone));
                }
            }
        }

        int left = 0;
        StringBuilder results = new StringBuilder();
        for (PhoneEntry p : phones) {
            // Any status of 0 or below counts as left to check.
            if (p.getStatus() <= 0) {
                left++;
            }
            // An unchecked entry has carrier "", so its line is the number followed by a trailing
            // space.
            results.append(p.getPhone()).append(" ").append(p.getCarrier()).append("\n");
        }
        countView.setText("" + left);
        resultsView.setText(results.toString());
        logView.setText(PhoneUtils.getLog(this));
    }

    public static boolean canContinueChecking(Context context) {
        // Below Android 12 this is always true; from Android 12 on, it is true only while the app
        // is in the foreground.
        return !PhoneUtils.isAndroid12OrLater() || PhoneUtils.isAppInForeground(context);
    }
}
