/*
 * Handles the reply to a group creation. Success joins the new group by name through the cli, and
 * a rejection or a pending approval is printed.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupCreateHandler implements UpdateGroupCallback {
  final PTTCli cli;
  final String groupName;
  public GroupCreateHandler(PTTCli cli, String groupName) {
    this.cli = cli;
    this.groupName = groupName;
  }
  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }
  @Override
  public void onUpdateGroupResponse(int result) {
    // Values other than 0, 1 and 2 are ignored.
    switch (result) {
      case 0:
        cli.joinGroup(groupName);
        break;
      case 2:
        cli.io.writeLine("Creating group failed. Rejected");
        break;
      case 1:
        cli.io.writeLine("Cant join directly. Group Admin/Owner will be notified.");
        break;
    }
  }
}
