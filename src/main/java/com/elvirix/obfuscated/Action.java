package com.elvirix.obfuscated;

import java.util.Timer;
import java.util.TimerTask;

// timed action
public abstract class Action {
	protected int nameHash;
	private String name;
	public Timer timer;
	public BlockingVoipClient host;
	public ClientState state;

	public Action(String name, Timer timer, BlockingVoipClient host, ClientState state) throws IllegalArgumentException {
		super();
		
		if (name == null) {
			throw new IllegalArgumentException("Actions name is null, name of Action must be a valid String with one or more chars");
		}
		
		if (name.length() == 0) {
			throw new IllegalArgumentException("Actions name is empty, name of Action must be a valid String with one or more chars");
		}
		
		this.timer = timer;
		this.name = name;
		this.nameHash = name.hashCode();
		this.host = host;
		state.addTasks(this);
		this.state = state;
	}
	
	/**
	 * Return next state after execution of action. 
	 * @return next state
	 */
	public abstract ClientState getNextState();

	public abstract long getNextRunTime();
	
	/**
	 * Return a TimerTask which is used as action. 
	 */
	public TimerTask createTimerTask(BlockingVoipClient container) {
		return new ActionTask(this);
	}
	
	/**
	 * Return name of the action. 
	 * @return Return name of the action
	 */
	@Override
	public String toString() {
		return name;
	}	


	/**
	 * Return true if Objects are Action Objects and Action names
	 * are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (obj == null ) {
			return false;
		}
		
		if( obj == this ){
			return true;
		}
		if( !(obj instanceof Action)  ){
			return false;
		}
		if( nameHash == ((Action)obj).nameHash && name.equals(((Action)obj).name) ){
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return nameHash;
	}
	
	/**
	 * Execute action on host
	 */
	public void execute() {
		if (host.isInState(state)) {
			System.out.println(host.username + " started action " + name);
			host.switchState(getNextState());
		}
		else {
			System.out.println(host.username + " started action " + name + " in wrong state : "+host.state);
		}
		
		host.scheduleNextTask(timer);
	}
}
