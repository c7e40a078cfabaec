/*
 * Looks up the carrier type of each phone entry in a list on a background thread, holding a
 * partial wake lock and a high-performance Wi-Fi lock for the whole run. onPreExecute runs on the
 * thread that calls execute: it takes both locks and creates the Handler. doInBackground starts
 * one CheckWorker over the list, then polls every two seconds until the worker has stopped or the
 * aborted flag is set. onPostExecute releases the locks and refreshes the count view, button and
 * activity. The worker and the UI share the phones list, each entry's status and the volatile
 * aborted and paused flags, which the setters flip to stop or suspend the loop; setContext and
 * setPhones must be called before execute, because onPreExecute reads both.
 */
package com.zentarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.security.Security;
import java.util.List;

public class PhoneCheckTask extends AsyncTask<String, Void, Void> {

    /**
     * Set to phones.size() in checkPhones and used as the end index of the single worker's range.
     */
    int total;
    TextView countView;

    Context context;

    AlertDialog dialog = null;

    int attempts = 0;
    int errors = 0;

    int requestCount = 0;

    String[] blacklistServers;

    private boolean completed = false;

    /**
     * Volatile because the worker thread, the polling loop and UI-thread code all read or write
     * it; once true, the worker stops before its next entry and the polling loop exits.
     */
    private volatile boolean aborted = false;

    List<PhoneEntry> phones;

    int threadTotal = 1;
    private int chunkSize;
    private int remainder = 0;
    private boolean running = true;
    private Main activity;
    private Button verifyButton;

    /**
     * Acquired in onPreExecute and released in onFinish; wifiLock below follows the same pairing.
     */
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;

    /**
     * Created in onPreExecute, so it is bound to the looper of the thread that called execute; the
     * worker posts view updates through it instead of touching views itself.
     */
    Handler handler;

    private Object lock = new Object();

    /**
     * While true, the worker sleeps in one-second steps between entries instead of making
     * requests.
     */
    private volatile boolean paused = false;
    private Button stopButton;

    /**
     * Handles indices from start (inclusive) to end (exclusive) of phones. Entries with status
     * zero or below are looked up and then set to status 1, so a later run skips entries that are
     * already done.
     */
    class CheckWorker extends Thread{

        private int start;
        private int end;

        public void setEnd(int end) {
            this.end = end;
        }

        public void setStart(int start) {
            this.start = start;
        }

        @Override
        public void run() {
            super.run();

            PhoneUtils.putLongPref(context, "RETRY_MX", "RETRY_MX", 1L);

            // Credentials are read once per worker run from preferences and default to empty when
            // unset.
            String accountSid = PhoneUtils.getStringPref(context, CarrierConstants.SID_KEY, CarrierConstants.SID_KEY, "");
            String authToken = PhoneUtils.getStringPref(context, CarrierConstants.TOKEN_KEY, CarrierConstants.TOKEN_KEY, "");

            // Delay in milliseconds after each lookup, from a preference with a default of 100.
            int pause = PhoneUtils.getIntPref(context, "PAUSE_URLS", "PAUSE_URLS", 100);

            int checkCounter = 0;

            for(int i=start; i<end; i++)
            {

                // Abort is checked before each entry, so a stop takes effect once the lookup in
                // progress has returned.
                if (isAborted(PhoneCheckTask.this))
                {
                    return;
                }

                // Abort is checked again after every second of pausing, so a stop still ends the
                // thread while it is paused.
                while(isPaused(PhoneCheckTask.this))
                {
                    try {
                        Thread.sleep(1000);
                        if (isAborted(PhoneCheckTask.this))
                        {
                            return;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                PhoneEntry entry = phones.get(i);

                // Only entries with status at or below zero are looked up; requestCount counts
                // just these lookups.
                if(entry.getStatus()<=0)
                {
                    requestCount++;

                    // lookupCarrierType returns an error constant instead of throwing, so a failed
                    // lookup still reaches the status update below.
                    entry.setCarrier(PhoneUtils.lookupCarrierType(context, accountSid, authToken, entry.getPhone()));


                    checkCounter++;
                    // checkCounter is never reset, so the check runs after the fifth lookup and
                    // after every lookup after that. For example, lookups 1 to 4 skip it, and
                    // lookups 5, 6 and 7 each call it.
                    if(checkCounter>=5) {
                        if (!Main.canContinueChecking(context))
                        {
                            // The stop is posted because stopChecking and setText change views.
                            // The worker returns at once, before setStatus(1), so the entry just
                            // looked up keeps its old status and is looked up again on the next
                            // run.
                            handler.post(() -> {

                                try {
                                    setAbortedFor(PhoneCheckTask.this, true);
                                    setPausedFor(PhoneCheckTask.this, true);
                                    getActivity(PhoneCheckTask.this).stopChecking();

                                    if (getVerifyButton(PhoneCheckTask.this)!=null)
                                    {
                                        getVerifyButton(PhoneCheckTask.this).setText("Verify");
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                            });

                            return;
                        }

                    }

                    // Status 1 marks the entry as handled, whatever result the lookup gave.
                    entry.setStatus(1);

                    try {
                        Thread.sleep(pause);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // About half of the lookups, chosen at random, post a count refresh that runs
                    // 100 ms later on the handler's thread.
                    if (Math.random(  ) < 0.5)
                    {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public synchronized void run() {
                                // This reads the same list the worker is updating. Only entries
                                // with a status below zero are counted as left, so entries at
                                // exactly zero are not included.
                                List<PhoneEntry> phones = getPhones() ;
                                int left = 0;
                                for(PhoneEntry p:phones)
                                {
                                    if (p.getStatus()<0)
                                    {
                                        left++;
                                    }
                                }

                                getCountView(PhoneCheckTask.this).setText("" + left);
                                try {
                                    if (getActivity(PhoneCheckTask.this)!=null)
                                    {
                                        getActivity(PhoneCheckTask.this).updateUi(false);
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                            }
                        }, 100);

                    }

                    // Requests a collection once every 50 lookups, for example after lookups 50,
                    // 100 and 150.
                    if (requestCount % 50==0)
                    {
                        Runtime runtime = Runtime.getRuntime();
                        runtime.gc();
                    }
                }
            }

        }
    }

    /**
     * These static accessors give the worker and its posted runnables access to the task's private
     * flags and views.
     */
    static boolean isAborted(PhoneCheckTask task)
    {
        return task.aborted;
    }

    static boolean isPaused(PhoneCheckTask task)
    {
        return task.paused;
    }

    @Override
    protected Void doInBackground(String... strings) {
        // The arguments are passed on, but checkPhones does not read them.
        return checkPhones(strings);
    }

    protected Void checkPhones(String... s) {

        running = true;

        this.total = phones.size();

        // With threadTotal fixed at 1, the loop below builds a single worker covering indices 0 to
        // total.
        threadTotal = 1;

        CheckWorker[] threads = new CheckWorker[1];

        for (int i=0; i<threadTotal; i++) {
            try {
            threads[i] = new CheckWorker();
            if (i==0)
            {
                if (threadTotal==1)
                {
                    threads[i].setStart(0);
                    threads[i].setEnd(total);
                }
                else {
                    threads[i].setStart(0);
                    threads[i].setEnd(i * chunkSize + chunkSize);
                }
            }
            else if (i==threadTotal-1)
            {
                if (i*chunkSize < remainder) {
                    threads[i].setStart(i * chunkSize);
                } else {
                    threads[i].setStart(remainder+1);
                }
                threads[i].setEnd(remainder);
            }
            else
            {
                if (i*chunkSize < remainder) {
                    threads[i].setStart(i * chunkSize);
                } else {
                    threads[i].setStart(remainder+1);
                }

                if (i*chunkSize + chunkSize < remainder)
                {
                    threads[i].setEnd(i * chunkSize + chunkSize);
                }
                else
                {
                    threads[i].setEnd(remainder);
                }
            }

            threads[i].start();
            }catch (Throwable t)
            {
                t.printStackTrace();
            }

        }

        // A worker started above keeps running after this loop exits on abort; it stops only when
        // it sees the flag at its next entry.
        boolean finished = false;
        while(!aborted)
        {
            try {
                // Stays true only when no worker is alive any more.
                finished = true;
                for (int i=0; i<threadTotal; i++) {
                    if (threads[i].isAlive()) {
                        finished = false;
                    }
                }
                if (finished)
                {
                    break;
                }

                // Retry twice, resetting the DNS cache and nudging the connection, before giving up
                if (!PhoneUtils.isNetworkAvailable(context)) {
                    try {
                        // A TTL of zero makes the JVM resolve host names again instead of reusing
                        // cached addresses. The two broadcasts are sent before each wait, and the
                        // second wait is longer.
                        Security.setProperty("networkaddress.cache.ttl", "0");
                        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                        Thread.sleep(1500);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (!PhoneUtils.isNetworkAvailable(context)) {
                        try {
                            Security.setProperty("networkaddress.cache.ttl", "0");
                            context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                            context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                            Thread.sleep(2500);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // After the third failed check (about four seconds of waiting in total),
                        // abort ends this loop, and the worker stops before its next entry.
                        if (!PhoneUtils.isNetworkAvailable(context)) {
                            Log.e("nowifi","stop!");
                            aborted = true;
                        }
                    }
                }

                // Sets the polling interval; a finished worker is noticed at most about two
                // seconds late.
                Thread.sleep(2000);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        running  = false;

        return null;
    }

    public List<PhoneEntry> getPhones() {
        return phones;
    }

    public int getInitialCount() {
        return initialCount;
    }

    public boolean isRunning() {
        return running;
    }




    /**
     * Set by the caller through setInitialCount; onFinish subtracts requestCount from it for the
     * count shown at the end.
     */
    private int initialCount = 0;

    /**
     * Runs on the UI thread through onPostExecute. For example, with initialCount 120 and 30
     * lookups made, the view shows 90.
     */
    protected void onFinish(Void v) {

        running = false;
        // The count at start, as handed on by the caller, less the lookups made.
        countView.setText("" +(initialCount - requestCount));
        if (verifyButton!=null)
        {
            verifyButton.setText("Verify");
        }

        // These are the only releases of the two locks, so the task must end through onPostExecute
        // for them to be freed.
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (wifiLock!=null)
        {
            wifiLock.release();
        }
        try {
            if (activity!=null) {
                activity.updateUi(false);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // No toast appears when the run was stopped by a user abort, by the canContinueChecking
        // check or by losing the network.
        if (!aborted) {
            Toast.makeText(context, "Finished!", Toast.LENGTH_LONG).show();
        }
    }

    public void setPhones(List<PhoneEntry> phones) {
        this.phones = phones;
    }

    public void setInitialCount(int initialCount) {
        this.initialCount = initialCount;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onFinish(aVoid);
    }

    @Override
    protected void onPreExecute() {
        // This needs the context set beforehand. It acquires the wake lock without a timeout, so
        // the lock is held until onFinish.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        wakeLock.acquire();

        // Splits on runs of CR and LF characters, so blank lines between server names do not
        // produce extra empty entries.
        blacklistServers = PhoneUtils.getStringPref(context, "BLACK_MX_SERVER", "BLACK_MX_SERVER", "").split("[\\r\\n]+");

        handler = new Handler();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TAG");
        wifiLock.acquire();

        running = true;

        // Records the list size when the task starts.
        this.remainder = phones.size();

        threadTotal = 1;
    }

    public void setStopButton(Button stopButton) {
        this.stopButton = stopButton;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void setCountView(TextView countView) {
        this.countView = countView;
    }

    static TextView getCountView(PhoneCheckTask task) {
        return task.countView;
    }

    public void setActivity(Main activity) {
        this.activity = activity;
    }

    static Main getActivity(PhoneCheckTask task) {
        return task.activity;
    }

    public void setVerifyButton(Button verifyButton) {
        this.verifyButton = verifyButton;
    }

    static Button getVerifyButton(PhoneCheckTask task) {
        return task.verifyButton;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    static void setAbortedFor(PhoneCheckTask task, boolean aborted)
    {
        task.aborted = aborted;
    }

    static void setPausedFor(PhoneCheckTask task, boolean paused)
    {
        task.paused = paused;
    }
}
