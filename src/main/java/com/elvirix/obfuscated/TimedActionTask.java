/*
 * Timer task that calls its action's runOnce each time the timer fires it.
 */
package com.elvirix.obfuscated;

import java.util.TimerTask;

class TimedActionTask extends TimerTask {
    final TimedAction action;
    TimedActionTask(TimedAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.runOnce();
    }
}
