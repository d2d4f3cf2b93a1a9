/*
 * Handles the switch reply for a public group found by GroupSearchHandler, printing that handler's
 * group name if the switch fails.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

class GroupSearchSwitchHandler implements SwitchGroupCallback {
  final GroupSearchHandler parent;
  GroupSearchSwitchHandler(GroupSearchHandler handler) {
    parent = handler;
  }
  @Override
  public void onGroupSwitchResponse(boolean success) {
    // Success prints nothing; the active-group change is reported by the group list listener.
    if (!success) {
      parent.cli.io.writeLine("Error: can't join group: "+parent.groupName);
    }
  }
  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }
}
