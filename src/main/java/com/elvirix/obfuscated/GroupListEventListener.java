package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

/**
 * Turns group-list events into console text; the events overridden with empty bodies are ignored.
 */
public class GroupListEventListener extends GroupListListener {
  final PTTCli cli;
  public GroupListEventListener(PTTCli cli) {
    this.cli = cli;
  }
  @Override
  public void onRequestNotificationCancelled(MyRequest arg0, MyGroup arg1) {
    // Both request events read arg0.client.alias and arg1.group, so neither may be null.
    StringBuffer buffer = new StringBuffer("request cancelled from: ").
                            append(arg0.client.alias).
                            append(" for group: ").
                            append(arg1.group.getGroupName());
    cli.io.writeLine(buffer.toString());
  }

  @Override
  public void onActiveGroupSwitched(GroupDescriptor arg0) {
    // group id 0 is the NULL group
    if (arg0.getGroupId() != 0) {
      cli.io.writeLine("Changed Group: "+arg0.getGroupName());
    } else {
      cli.io.writeLine("You are now in the NULL group.");
    }
  }

  @Override
  public void onGroupChanged(GroupDescriptor arg0) {
  }

  @Override
  public void onGroupInvite(MyGroup arg0) {
  }

  @Override
  public void onGroupOnlineUsersChanged(GroupDescriptor arg0) {
  }

  @Override
  public void onMyGroupsChanged(@SuppressWarnings("rawtypes") Vector arg0) {
  }

  @Override
  public void onRequestNotification(MyRequest arg0, MyGroup arg1) {
    // The alias is printed as the argument to use with /accept and /reject, so the user can copy
    // it directly.
    StringBuffer buffer = new StringBuffer("Got request from: ").
                            append(arg0.client.alias).
                            append(" for group: ").
                            append(arg1.group.getGroupName()).
                            append("\n - To accept request send /accept ").
                            append(arg0.client.alias).
                            append("\n - To reject request send /reject ").
                            append(arg0.client.alias);
    cli.io.writeLine(buffer.toString());
  }
}
