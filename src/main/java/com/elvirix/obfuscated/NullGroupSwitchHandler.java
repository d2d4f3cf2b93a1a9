/*
 * Handles the reply to switching into the NULL group: a failure prints an error, and request
 * errors are logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class NullGroupSwitchHandler implements SwitchGroupCallback {
  final PTTCli cli;
  public NullGroupSwitchHandler(PTTCli cli) {
    this.cli = cli;
  }
  @Override
  public void onGroupSwitchResponse(boolean success) {
    if (!success) {
      cli.io.writeLine("Error: cant join the NULL group");
    }
  }
  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    // Only the message is logged, without the error code.
    PTTCli.log.error("request failed: "+message);
  }
}
