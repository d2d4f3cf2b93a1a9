/*
 * Stream-based CLI IO wired to the process console: output goes to System.out and input comes from
 * System.in.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;

import java.io.InputStream;
import java.io.OutputStream;

public class ConsoleCli extends AbstractStreamCliIO {
	final PTTCli cli;

	public ConsoleCli(PTTCli cli) {
		this.cli = cli;
	}

	@Override
	OutputStream getOutputStream() {
		return System.out;
	}

	@Override
	InputStream getInputStream() {
		return System.in;
	}
}
