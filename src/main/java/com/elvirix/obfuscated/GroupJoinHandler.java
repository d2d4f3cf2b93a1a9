/*
 * Handles the reply to a group switch: a failed switch prints the group name, and request errors
 * are logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupJoinHandler implements SwitchGroupCallback {
  final PTTCli cli;
  final String groupName;
  public GroupJoinHandler(PTTCli cli, String groupName) {
    this.cli = cli;
    this.groupName = groupName;
  }
  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }
  @Override
  public void onGroupSwitchResponse(boolean success) {
    if (!success) {
      cli.io.writeLine("Error: cant join group: "+groupName);
    }
  }
}
