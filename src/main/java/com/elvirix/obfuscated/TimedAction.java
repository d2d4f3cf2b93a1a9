package com.elvirix.obfuscated;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for executing stuff in the TimedActionTask.
 * Actions can be scheduled and will start depending on the clients state.
 *
 */
public abstract class TimedAction {
    /**
     * Timer this action will be started with
     */
    public Timer timer;

    /**
     * Name of this action
     */
    private String name;

    /**
     * String.hashCode of this actions name
     */
    protected int nameHash;

    /**
     * Client that performs this action
     */
    public VoipClient host;

    /**
     * StateType to execute this action in.
     */
    public State stateType;

    /**
     * Creates a new action
     * and registers it as a transition of the given state type
     *
     * @param actionsName Actions name
     * @param timer       Timer that runs the action
     * @param host        VoipClient that does run the action
     * @param stateType   State this action is executed in
     * @throws IllegalArgumentException
     */
    public TimedAction(String actionsName, Timer timer, VoipClient host, State stateType) throws IllegalArgumentException {

        // The name must be non-null and non-empty, because equality rests on it alone.
        if (actionsName == null) {
            throw new IllegalArgumentException("Actions name is null," +
                " name of Action must be a valid String with one or more chars");
        } else if (actionsName.length() == 0) {
            throw new IllegalArgumentException("Actions name is empty," +
                " name of Action must be a valid String with one or more chars");
        }
        this.timer = timer;
        name = actionsName;
        nameHash = actionsName.hashCode();
        this.host = host;
        // Each action registers with its state as soon as it is built, so stateType must not be
        // null.
        stateType.addTransitions(this);
        this.stateType = stateType;
    }

    /**
     * Creates a timer task that runs this action once
     *
     * @param client not used
     * @return the new timer task
     */
    public TimerTask createTimerTask(VoipClient client) {
        // A TimerTask can be scheduled only once, so every scheduling needs the new task returned
        // here.
        return new TimedActionTask(this);
    }

    /**
     * @return Returns the interval in ms this action should run
     */
    public abstract long getNextRunTime();

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof TimedAction)) return false;
        // Names are compared, so two actions with the same name are equal whatever their timer,
        // client or state.
        return (nameHash == ((TimedAction) obj).nameHash) && name.equals(((TimedAction) obj).name);
    }

    @Override
    public int hashCode() {
        return nameHash;
    }

    /**
     * Runs this actions actual logic
     */
    public void runOnce() {
        // The transition happens only if the client is still in this action's state. Otherwise the
        // run is reported and no state change is made.
        if (host.isInState(stateType)) {
            host.setState(getNextState());
        } else {
            System.out.println(host.username +
                " started action " + name + " in wrong state : " + host.state);
        }
        // Rescheduling happens in both branches, so the chain of timer tasks continues after a run
        // in the wrong state.
        host.scheduleActions(timer);
    }

    /**
     * Returns the state this action leads to
     *
     * @return returns the code of the next state this action will lead to
     */
    public abstract State getNextState();
}
