/*
 * Checked exception with an optional reason message passed to Exception.
 */
package com.elvirix.obfuscated;

public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException() {
	}

	public ClientException(String reason) {
		super(reason);
	}

}
