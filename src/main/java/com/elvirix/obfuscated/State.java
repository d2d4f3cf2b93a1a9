package com.elvirix.obfuscated;

import java.util.Vector;

/**
 * A named state with its transitions; states are equal when their names are equal.
 *
 */
public class State {

	public Vector<TimedAction> transitions;
	public String name;
	/**
	 * Cached name hash, returned by hashCode and checked first by equals before the names are
	 * compared.
	 */
	protected int hash;

	/**
	 * The name must be non-null and non-empty; its hash is fixed here.
	 */
	public State(String stateName) throws IllegalArgumentException {
		if (stateName == null)
			throw new IllegalArgumentException("State name is null, name " +
					"of State must be a valid String with one or more chars");
		if (stateName.length() == 0)
			throw new IllegalArgumentException("State name is empty, name " +
					"of State must be a valid String with one or more chars");
		name = stateName;
		hash = stateName.hashCode();
		transitions = new Vector<TimedAction>();
	}

	public void addTransitions(TimedAction... transitions) {
		for (TimedAction transition: transitions)
			synchronized(this.transitions) {
				this.transitions.add(transition);
			}
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (!(o instanceof State))
			return false;
		if (hash == ((State) o).hash && name.equals(((State) o).name))
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return hash;
	}

}
