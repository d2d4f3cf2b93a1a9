/*
 * Turns group-list events into cli output. Incoming and cancelled membership requests print the
 * requester alias and group name, the request one with the /accept and /reject commands to answer
 * it. Switching the active group prints the new group. The other four callbacks are empty, so
 * those events produce no output.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

public class GroupListEventListener extends GroupListListener {
  final PTTCli cli;
  public GroupListEventListener(PTTCli cli) {
    this.cli = cli;
  }
  @Override
  public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {
    // Both request events read request.client.alias and group.group, so neither may be null.
    StringBuffer buffer = new StringBuffer("request cancelled from: ").
                            append(request.client.alias).
                            append(" for group: ").
                            append(group.group.getGroupName());
    cli.io.writeLine(buffer.toString());
  }

  @Override
  public void onActiveGroupSwitched(GroupDescriptor group) {
    // group id 0 is the NULL group
    if (group.getGroupId() != 0) {
      // Group ids other than 0 print the group's name.
      cli.io.writeLine("Changed Group: "+group.getGroupName());
    } else {
      cli.io.writeLine("You are now in the NULL group.");
    }
  }

  /**
   * The next four overrides are empty, so these events are dropped on purpose.
   */
  @Override
  public void onGroupChanged(GroupDescriptor group) {
  }

  @Override
  public void onGroupInvite(MyGroup group) {
  }

  @Override
  public void onGroupOnlineUsersChanged(GroupDescriptor group) {
  }

  @Override
  public void onMyGroupsChanged(@SuppressWarnings("rawtypes") Vector myGroups) {
  }

  @Override
  public void onRequestNotification(MyRequest request, MyGroup group) {
    // The alias is shown three times: once as the sender and once in each of the two command
    // hints, so it can be copied into /accept or /reject.
    StringBuffer buffer = new StringBuffer("Got request from: ").
                            append(request.client.alias).
                            append(" for group: ").
                            append(group.group.getGroupName()).
                            append("\n - To accept request send /accept ").
                            append(request.client.alias).
                            append("\n - To reject request send /reject ").
                            append(request.client.alias);
    cli.io.writeLine(buffer.toString());
  }
}
