/*
 * Timer task that runs the wrapped action's execute when the timer fires.
 */
package com.elvirix.obfuscated;

import java.util.TimerTask;

class ActionTask extends TimerTask {
	final Action action;
	ActionTask(Action action) {
		super();
		this.action = action;
	}
	@Override
	public void run() {
		action.execute();
	}
}
