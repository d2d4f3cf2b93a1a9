package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.GroupListListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for periodically executed actions.
 * Actions are started with scheduleNext and then run by calling execute
 * whenever nextRunTime has been reached.
 */
public abstract class ScheduledAction extends GroupListListener {
    protected static final Log LOG = LogFactory.getLog(ScheduledAction.class);

    /**
     * Size of all collected group
     */
    protected int totalCount;

    /**
     * Size of all collected groups minus active ones minus owned ones
     */
    protected int otherCount;

    /**
     * Number of currently owned groups.
     */
    protected int ownedCount;

    /**
     * Number of currently active ones.
     */
    protected int activeCount;

    /**
     * Number of currently joined groups.
     */
    protected int joinedCount;

    /**
     * Number of groups with pending issues
     */
    protected int pendingCount;


    /**
     * Timestamp/timer for the next run
     */
    public long nextRunTime = 0;

    /**
     * Timestamp/timer for last run
     */
    public long lastRunTime = 0;

    /**
     * Schedules the next execution of this action by calling computeNextRun()
     *
     * @return This action for chaining
     */
    public ScheduledAction scheduleNext() {
        // Used for the first run only. Later runs reschedule inside execute.
        nextRunTime = computeNextRun(System.currentTimeMillis());
        return this;
    }

    /**
     * Execute this action
     */
    public void execute() {
        // lastRunTime is taken before performAction and nextRunTime after it, so the next interval
        // counts from the end of the action's work.
        lastRunTime = System.currentTimeMillis();
        performAction();
        // The main loop sleeps until the smallest nextRunTime. A value not later than now makes
        // the action run again on the next pass without a pause.
        nextRunTime = computeNextRun(System.currentTimeMillis());
    }

    /**
     * @return An simple list of group information's in the following order:
     *         [totalCount, activeCount, ownedCount, otherCount, joinedCount, pendingCount] where
     *         totalCount = all groups
     *         activeCount = active groups
     *         ownedCount = owned groups
     *         otherCount = total - active - owned
     *         joinedCount = joined groups
     *         pendingCount = pending groups
     */
    public int[] getCounts() {
        // otherCount is derived here, so the field is only current right after this call; for
        // example, total 10, active 2 and owned 3 give other 5.
        otherCount = totalCount - activeCount - ownedCount;
        // StressRunner.describeActions relies on this fixed order of six counts.
        return new int[]{totalCount, activeCount, ownedCount, otherCount, joinedCount, pendingCount};
    }

    /**
     * Performs the action logic
     */
    protected abstract void performAction();

    /**
     * Cancels this action
     */
    protected abstract void cancel();

    /**
     * Method should return the next run time for this ScheduledAction
     *
     * @param now current time in ms
     * @return Returns a simple long (hopefully larger) than before
     */
    protected abstract long computeNextRun(long now);
}
