/*
 * Prints the result of a user search on the cli. Request failures are logged with their error
 * code.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Vector;

public class UserSearchResultPrinter implements SearchUserCallback {
  final PTTCli cli;
  public UserSearchResultPrinter(PTTCli cli) {
    this.cli = cli;
  }

  @Override
  public void onRequestFailed(int requestId, int errorCode, String message) {
    PTTCli.log.error("Search Users failed (code: "+errorCode+"): "+message);
  }

  @Override
  public void onResult(Vector<ClientData> users) {
    // Each following line lists user id, username and alias; an empty result prints only this
    // header.
    StringBuffer sb = new StringBuffer("Search User Result (Username - Alias): \n");
    for (ClientData user : users) {
      sb.append("  - "+user.getUserId()+" - "+user.getUsername()+" - "+user.getAlias()+" \n");
    }
    cli.io.writeLine(sb.toString());
  }
}
