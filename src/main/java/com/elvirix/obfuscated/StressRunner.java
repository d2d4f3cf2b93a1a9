package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main stresstest loop for one simulated client
 */
public class StressRunner implements Runnable {
    private static final Log LOG = LogFactory.getLog(StressRunner.class);
    /**
     * Audio input stream the recorder reads from
     */
    protected InputStream inputStream;
    /**
     * whether the main loop keeps running
     */
    private boolean isRunning = false;
    private Thread thread;

    /**
     * vector with Actions in order:
     * 0: StressGroupSwitchTask
     * 1: AudioCallTask
     * 2: StressPositionUpdateTask
     * 3: StatusSwitchTask
     * 4: SocketWatchdog
     */
    Vector<ScheduledAction> actions;

    /**
     * config and client this runner uses
     */
    StressConfig config = null;
    J2SEClient client;



    /**
     * create a new stresstest with given client and settings
     *
     * @param PTTClientController
     *            client who's simulated
     */
    public StressRunner(J2SEClient PTTClientController, StressConfig initialConfig) {
        client = PTTClientController;
        // This changes the walker of the given config, so runners that share one config would also
        // share one position. Give each runner its own copy.
        initialConfig.walker.placeRandomly();
        config = initialConfig;
        // init builds the tasks from client and config, so both must be set before this call.
        init();
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        isRunning = true;
        thread = Thread.currentThread();

        //start delay
        try {
            // Sleeps from 10 s up to 10 s plus startDelayMs; with the default 10000 ms that is 10
            // to 20 s. An interrupt here ends the run before any action is scheduled.
            Thread.sleep((int) (Math.random() * config.startDelayMs) + 10000);
        } catch (InterruptedException e) {
            return;
        }

        //create tasks
        for (int i = 0; i <= 4; i++) {
            // Indices 0 to 4 are exactly the five actions added in init. Another task added there
            // also has to be covered by this bound.
            actions.get(i).scheduleNext();
        }

        //main loop
        while (isRunning && StressTest.waveFiles.length > 0) {
            //validate current connection
            if (client != null) {
                // The loop also never starts when StressTest.waveFiles is empty. A dropped client
                // gets up to 15 s to reconnect; an interrupt or a still missing connection ends
                // this runner.
                if (!client.isConnected()) {
                    try {
                        client.waitUntilConnected(15000);
                    } catch (InterruptedException e) {
                        System.out.println(" ### ERROR: disconnected client could not reconnect ### ");
                        break;
                    }
                    if (!client.isConnected()) {
                        System.out.println(" ### ERROR: disconnected client could not reconnect ### ");
                        break;
                    }
                }
            } else {
                System.out.println(" ### ERROR: no client detected ### ");
                break;
            }
            // Collects the earliest nextRunTime over all actions, read after any due action has
            // rescheduled itself in execute.
            long nexttime = Long.MAX_VALUE;

            //execute timers
            for (ScheduledAction a : actions) {
                if (System.currentTimeMillis() >= a.nextRunTime) {
                    a.execute();
                }
                if (a.nextRunTime < nexttime) {
                    nexttime = a.nextRunTime;
                }
            }

            //sleep until next action
            long now = System.currentTimeMillis();
            // If an action is already due again, the loop goes on without sleeping.
            if (nexttime > now) {
                try {
                    Thread.sleep(nexttime - now);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged. The loop keeps going until isRunning is
                    // false.
                    LOG.info("is interrupted");
                }
            }
        }
    }


    /**
     * Initialize the Action list
     */
    private void init() {
        // Recorders from this factory read this runner's inputStream, so it must be set before a
        // call is recorded.
        client.setAudioFactory(new StressAudioFactory(this));

        actions = new Vector<ScheduledAction>();

        actions.add(new StressGroupSwitchTask(config, client));
        actions.add(new AudioCallTask(config, client, this));
        actions.add(new StressPositionUpdateTask(config, client));
        actions.add(new StatusSwitchTask(config, client));
        actions.add(new SocketWatchdog(config, client));
    }

    /**
     * stop this runner, cancel its actions and stop the client
     */
    public void stop() {
        isRunning = false;
        for (ScheduledAction a : actions) {
            a.cancel();
        }
        if (client.isStarted()) {
            client.stopClient();
        }
        // Wakes the runner's thread; the thread calling stop (the cleanup) goes on uninterrupted.
        if (thread != null) {
            thread.interrupt();
        }
    }

    final InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Returns a string containing each (action count) part separated by ;
     * @return Returns user id;socket watchdog counts;group switch task counts;audio call task counts;position update task counts;status switch task counts
     *         where each count is in order: total;active;owned;other;joined;pending
     */
    public String describeActions() {
        // The result is the user id followed by the socket, group switch, audio call, position and
        // status counts. That is six counts per action, 1 + 5 × 6 = 31 fields. The indices rely on
        // the order in init.
        String groupswitch = StringUtils.join(ArrayUtils.toObject(actions.get(0).getCounts()), ";");
        String audiocall = StringUtils.join(ArrayUtils.toObject(actions.get(1).getCounts()), ";");
        String posupdate = StringUtils.join(ArrayUtils.toObject(actions.get(2).getCounts()), ";");
        String statusswitch = StringUtils.join(ArrayUtils.toObject(actions.get(3).getCounts()), ";");
        String socket = StringUtils.join(ArrayUtils.toObject(actions.get(4).getCounts()), ";");
        return StringUtils.join(new String[]{client.getUserId() + "", socket, groupswitch, audiocall, posupdate, statusswitch}, ";");
    }
}
