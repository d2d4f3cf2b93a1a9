/*
 * Handles the reply to a renewed group access request: failures are logged, and a result of 1 is
 * reported on the cli with the group name.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupAccessRequestHandler implements UpdateMyGroupCallback {
  final PTTCli cli;
  final String groupName;
  public GroupAccessRequestHandler(PTTCli cli, String groupName) {
    this.cli = cli;
    this.groupName = groupName;
  }
  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }
  @Override
  public void onUpdateMyGroupResponse(int result) {
    // Only result 1 is reported; any other value passes silently.
    if (result == 1) {
      cli.io.writeLine("re-requesting group access failed. group: "+groupName);
    }
  }
}
