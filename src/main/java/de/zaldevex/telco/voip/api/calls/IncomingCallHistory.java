/*
 * Keeps a bounded, newest-first list of incoming calls in a Vector and tells registered listeners
 * about each added, evicted or removed call. addCall inserts at the front and drops the oldest
 * entry once the count passes maxSize. A removed or evicted call is disposed after the listeners
 * hear of it. Access to the list and the cursor is synchronized on the calls Vector, while adding
 * and removing listeners is synchronized on the listeners Vector. currentIndex is a cursor that
 * moveTo and moveBy clamp to the list bounds, and clear resets it along with the sequence counter.
 */
package de.zaldevex.telco.voip.api.calls;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps incoming calls newest first, at index 0, and holds at most maxSize of them. Each call gets
 * a sequence number from callCounter.
 */
public class IncomingCallHistory {
	private static final Log log = LogFactory.getLog(IncomingCallHistory.class);

	/**
	 * Next sequence number to hand out. It only grows in addCall and is reset by clear.
	 */
	private int callCounter = 0;
	private Vector calls = new Vector();
	/**
	 * Cursor into calls. moveTo may set it to -1, and on an empty list moveTo and moveBy both end
	 * at -1.
	 */
	private int currentIndex = 0;
	private Vector listeners = new Vector();
	private final int maxSize;

	public IncomingCallHistory(int size) {
		super();
		maxSize = size;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void addCall(IncomingCallData data) {
		IncomingCallData evictedCall = null;
		synchronized (calls) {
			// The number is assigned under the lock, so concurrent addCall calls get distinct,
			// increasing numbers.
			data.sequenceNumber = callCounter;
			callCounter++;

			calls.insertElementAt(data, 0);
			// Example with maxSize 3: the fourth insert makes size 4, so the call now at index 3,
			// the oldest, is taken out and size returns to 3.
			if (calls.size() > maxSize) {
				evictedCall = (IncomingCallData) calls.elementAt(calls.size() - 1);
				calls.removeElementAt(calls.size() - 1);
			}
			// Keeps the cursor at or below the last valid index after the insert and any eviction.
			if (currentIndex >= calls.size()) {
				currentIndex = calls.size() - 1;
			}
		}
		fireCallAdded(data);
		// Listeners hear of the eviction, and the evicted call is disposed, after the lock is
		// released and after they hear of the new call. With no overflow, evictedCall is null and
		// this does nothing.
		if (evictedCall != null) {
			fireCallRemoved(evictedCall);
			evictedCall.dispose();
		}
	}

	/**
	 * Finds the first held call that is equal to call by a linear scan. If none matches, index
	 * stays -1, the two-argument overload logs the resulting ArrayIndexOutOfBoundsException, and
	 * listeners are still told and the call is still disposed.
	 */
	public void removeCall(IncomingCallData call) {
		if (call == null) {
			return;
		}
		int index = -1;
		for (int i = 0; i < calls.size(); i++) {
			IncomingCallData heldCall = (IncomingCallData) calls.elementAt(i);
			if ((heldCall != null) && heldCall.equals(call)) {
				index = i;
				break;
			}
		}
		removeCall(call, index);
	}

	/**
	 * The element at index is removed without checking that it is call. Listener notification and
	 * dispose happen whether or not the removal succeeded.
	 */
	public void removeCall(IncomingCallData call, int index) {

		if (call != null) {
			try {
				calls.removeElementAt(index);
			} catch (ArrayIndexOutOfBoundsException e) {
				log.error("tried to remove a call which was not in list", e);
			}
			fireCallRemoved(call);
			call.dispose();
		}
	}

	/**
	 * Runs on the caller's thread without taking the listeners lock. When called from clear, it
	 * runs while the calls lock is held.
	 */
	private void fireCallRemoved(IncomingCallData call) {
		for (int i = 0; i < listeners.size(); i++) {
			IncomingCallHistoryListener l = (IncomingCallHistoryListener) listeners.elementAt(i);
			l.onCallRemoved(call);
		}
	}

	private void fireCallAdded(IncomingCallData data) {
		for (int i = 0; i < listeners.size(); i++) {
			IncomingCallHistoryListener l = (IncomingCallHistoryListener) listeners.elementAt(i);
			l.onCallAdded(data);
		}
	}

	public int getCount() {
		synchronized (calls) {
			return calls.size();
		}
	}

	public IncomingCallData getCall(int index) {
		synchronized (calls) {
			return (IncomingCallData) calls.elementAt(index);
		}
	}

	/**
	 * Always returns the newest call at index 0, whatever currentIndex is, or null when the list
	 * is empty.
	 */
	public IncomingCallData getNextForPlayback() {
		synchronized (calls) {
			if (calls.size() > 0) {
				return (IncomingCallData) calls.elementAt(0);
			}
			return null;
		}
	}

	/**
	 * Clamps index into -1..size-1 and returns true only if the cursor changed. Example: with 3
	 * calls and the cursor at 1, moveTo(7) sets it to 2 and returns true.
	 */
	public boolean moveTo(int index) {
		synchronized (calls) {
			if (index < -1) {
				index = -1;
			}
			if (index >= calls.size()) {
				index = calls.size() - 1;
			}
			int lastIndex = currentIndex;
			currentIndex = index;
			if (index != lastIndex) {
				return true;
			}
			return false;
		}
	}

	/**
	 * count is subtracted, so a positive count moves toward newer calls at lower indices. Example:
	 * with 4 calls and the cursor at 2, moveBy(5) gives -3, which is clamped to 0, and returns
	 * true.
	 */
	public boolean moveBy(int count) {
		synchronized (calls) {
			int lastIndex = currentIndex;
			currentIndex -= count;
			if (currentIndex < 0) {
				currentIndex = 0;
			}
			if (currentIndex >= calls.size()) {
				currentIndex = calls.size() - 1;
			}
			if (lastIndex != currentIndex) {
				return true;
			}
			return false;
		}

	}

	public synchronized int getIndex(IncomingCallData call) {
		// The index is the call's current position in the list; -1 means the call is no longer
		// held, for example because it was already evicted.
		int index = calls.indexOf(call);
		if (index >= maxSize) {
			return -1;
		}

		return index;
	}

	public void addListener(IncomingCallHistoryListener l) {
		synchronized (listeners) {
			// contains uses equals, so adding the same listener twice registers it once.
			if (!listeners.contains(l)) {
				listeners.addElement(l);
			}
		}
	}

	public void removeListener(IncomingCallHistoryListener l) {
		synchronized (listeners) {
			listeners.removeElement(l);
		}
	}

	public void clear() {
		synchronized (calls) {
			// Calls are taken from the front one at a time, and each non-null call is reported and
			// then disposed, all while the calls lock is held.
			while (calls.size() > 0) {
				IncomingCallData removedCall = (IncomingCallData) calls.elementAt(0);
				calls.removeElementAt(0);
				if (removedCall != null) {
					fireCallRemoved(removedCall);
				}
				if (removedCall != null) {
					removedCall.dispose();
				}

			}
			// The loop leaves the list empty, so the counter restarts at 0.
			callCounter = calls.size();
			currentIndex = 0;
		}
	}

	/**
	 * Returns the live Vector held by this object rather than a copy.
	 */
	public Vector<IncomingCallData> getAll() {
		return calls;

	}
}
