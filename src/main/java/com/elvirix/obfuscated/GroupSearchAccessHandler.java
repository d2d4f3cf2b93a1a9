/*
 * Handles the access request sent for a private group found by a search. It reads cli and
 * groupName from the GroupSearchHandler that created it.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

class GroupSearchAccessHandler implements UpdateMyGroupCallback {
  final GroupSearchHandler parent;
  GroupSearchAccessHandler(GroupSearchHandler handler) {
    parent = handler;
  }

  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }

  @Override
  public void onUpdateMyGroupResponse(int result) {
    // Only result 1 prints a failure; other values pass silently.
    if (result == 1) {
      parent.cli.io.writeLine("requesting group access failed. group: "+parent.groupName);
    }
  }
}
