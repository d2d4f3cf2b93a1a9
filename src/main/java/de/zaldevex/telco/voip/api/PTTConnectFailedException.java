/*
 * Connect failure carrying an int reason code and, if given, the id of another client; that id
 * stays -1 when the two-argument constructor is used.
 */
package de.zaldevex.telco.voip.api;

public class PTTConnectFailedException  extends Exception {
	private static final long serialVersionUID = 1L;
	private int reason;
	private int otherClientId = -1;

	public PTTConnectFailedException(int reason, String msg) {
		super(msg);
		this.reason = reason;
	}

	public PTTConnectFailedException(int reason, String msg, int otherClientId) {
		super(msg);
		this.reason = reason;
		this.otherClientId = otherClientId;
	}

	public int getReason() {
		return reason;
	}

	public int getOtherClientId() {
		return otherClientId;
	}

	public boolean hasOtherClientId() {
		// Only positive ids count, so both the default -1 and an explicit 0 read as absent.
		return otherClientId > 0;
	}
}
