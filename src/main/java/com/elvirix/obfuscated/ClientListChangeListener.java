/*
 * Reports changes in the client list from the library's callbacks. Every event is logged at error
 * level. An add or remove carrying exactly one client also writes a joined or left line with that
 * client's alias to the cli output. Batches of any other size print nothing, and the single
 * element is cast to ClientData.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Vector;

public class ClientListChangeListener implements ClientListListener{

  final PTTCli cli;
  public ClientListChangeListener(PTTCli cli) {
    this.cli = cli;
  }

  @Override
  public void onClientAdded(@SuppressWarnings("rawtypes") Vector clients) {
    PTTCli.log.error("onClientAdded: "+clients);
    if (clients.size() == 1) {
      cli.io.writeLine("Client joined: "+((ClientData)clients.get(0)).getAlias());
    }
  }

  @Override
  public void onClientChanged(@SuppressWarnings("rawtypes") Vector clients) {
    PTTCli.log.error("onClientChanged: "+clients);
  }

  @Override
  public void onClientRemoved(@SuppressWarnings("rawtypes") Vector clients) {
    PTTCli.log.error("onClientRemoved: "+clients);
    if (clients.size() == 1) {
      cli.io.writeLine("Client left: "+((ClientData)clients.get(0)).getAlias());
    }
  }
}
