package de.zaldevex.telco.voip.protocol.rmi;

import java.io.IOException;

/**
 * A remote (admin) call over the PTT connection failed: not sent, no answer, or an answer that
 * could not be read.
 */
public class PTTRemoteException extends IOException {

	private static final long serialVersionUID = 1L;

	public PTTRemoteException(String message) {
		super(message);
	}

	public PTTRemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
