/*
 * Joins a group by name by searching first. The first case-insensitive name match decides the next
 * step: a type 0 group is switched to directly, and a type 1 group gets an access request to its
 * admins. Follow-up replies go to GroupSearchSwitchHandler and GroupSearchAccessHandler, which
 * share this handler's cli and groupName. If no name matches, the group is created through the
 * cli.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Vector;

public class GroupSearchHandler implements SearchGroupCallback {
  final PTTCli cli;
  final String groupName;
  public GroupSearchHandler(PTTCli cli, String groupName) {
    this.cli = cli;
    this.groupName = groupName;
  }

  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("request failed ("+errorCode+"):"+message);
  }

  @Override
  public void onResult(Vector<MyGroup> result) {
    // Only the first matching name is used, even if several groups share it.
    for (MyGroup myGroup : result) {
      if (groupName.equalsIgnoreCase(myGroup.group.getGroupName())) {
        if (myGroup.group.getType() == 0) {
          cli.client.getGroupListController().switchGroup(myGroup.group.getGroupId(), new GroupSearchSwitchHandler(this));
        }
        if (myGroup.group.getType() == 1) {
          cli.io.writeLine("Info: Private group. sending access request to admins.");
          cli.client.getGroupListController().requestGroup(myGroup.group.getGroupId(), new GroupSearchAccessHandler(this));
        }
        // A match of any other type also returns here, so it does nothing and creates no group.
        return;
      }
    }

    // Reached only when no result matches, and also when the result list is empty.
    cli.createGroup(groupName);
  }
}
