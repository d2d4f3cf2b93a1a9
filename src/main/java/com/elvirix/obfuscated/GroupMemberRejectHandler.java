/*
 * Handles the reply to rejecting a member request: result 0 prints success for the requester, and
 * any other value prints a failure.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupMemberCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupMemberRejectHandler implements UpdateGroupMemberCallback {
  final PTTCli cli;
  final String requesterName;
  public GroupMemberRejectHandler(PTTCli cli, String requesterName) {
    this.cli = cli;
    this.requesterName = requesterName;
  }
  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }
  @Override
  public void onUpdateGroupMemberResponse(int result) {
    // Every value except 0 counts as a failure, not just one code.
    if (result == 0) {
      cli.io.writeLine("Rejected group request from "+requesterName);
    } else {
      cli.io.writeLine("Rejecting group request for "+requesterName+" failed");
    }
  }
}
