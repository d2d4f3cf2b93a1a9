/*
 * Gives AbstractStreamCliIO the output and input streams chosen by the caller through its two
 * getters; the cli reference is stored but not read here.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamCliIO extends AbstractStreamCliIO {

  final PTTCli cli;
  final OutputStream outputStream;
  final InputStream inputStream;
  public StreamCliIO(PTTCli cli, OutputStream outputStream, InputStream inputStream) {
    this.cli = cli;
    this.outputStream = outputStream;
    this.inputStream = inputStream;
  }
  @Override
  OutputStream getOutputStream() {
    return outputStream;
  }

  @Override
  InputStream getInputStream() {
    return inputStream;
  }
}
