/*
 * Reports the reply to a group update request for the given group.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupUpdateNotifier implements UpdateGroupCallback {
  final PTTCli cli;
  final MyGroup group;

  public GroupUpdateNotifier(PTTCli cli, MyGroup group) {
    this.cli = cli;
    this.group = group;
  }

  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }

  @Override
  public void onUpdateGroupResponse(int result) {
    // 0 means the update was applied, 1 means it waits for confirmation, and 2 means it failed;
    // any other value prints nothing.
    if (result == 0) {
      cli.io.writeLine("Update Group: "+group.group);
    } else if (result == 1) {
      cli.io.writeLine("Update Group - confirmation request send: "+group.group);
    } else if (result == 2) {
      // This line prints the whole MyGroup, while the other two print only its inner group.
      cli.io.writeLine("Update Group failed: "+group);
    }
  }

}
