/*
 * Named state holding a list of Action tasks; equality and hashing depend on the name alone, with
 * its hash cached at construction.
 */
package com.elvirix.obfuscated;

import java.util.Vector;

public class ClientState {
	public String name;
	protected int hash;

	public Vector<Action> tasks;

	/**
	 * Rejects null or empty names, so every instance has a name of at least one character.
	 */
	public ClientState(String name) throws IllegalArgumentException {
		if (name == null)
			throw new IllegalArgumentException("State name is null, name of State must be a valid String with one or more chars");
		if (name.length() == 0)
			throw new IllegalArgumentException("State name is empty, name of State must be a valid String with one or more chars");
		this.name = name;
		this.hash = name.hashCode();

		tasks = new Vector<Action>();
	}

	public void addTasks(Action... tasks) {
		for (Action task : tasks) {
			// Each task is added while holding the vector's lock; a null varargs array throws
			// NullPointerException at the loop.
			synchronized (this.tasks) {
				this.tasks.add(task);
			}
		}

	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (!(o instanceof ClientState)) {
			return false;
		}
		return (hash == ((ClientState) o).hash) && name.equals(((ClientState) o).name);
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
