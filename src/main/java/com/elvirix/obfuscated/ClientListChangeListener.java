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
  public void onClientAdded(@SuppressWarnings("rawtypes") Vector arg0) {
    PTTCli.log.error("onClientAdded: "+arg0);
    // Only a change of exactly one client is printed; larger batches are only logged. The element
    // is cast to ClientData, so any other type throws.
    if (arg0.size() == 1) {
      cli.io.writeLine("Client joined: "+((ClientData)arg0.get(0)).getAlias());
    }
  }

  @Override
  public void onClientChanged(@SuppressWarnings("rawtypes") Vector arg0) {
    PTTCli.log.error("onClientChanged: "+arg0);
  }

  @Override
  public void onClientRemoved(@SuppressWarnings("rawtypes") Vector arg0) {
    PTTCli.log.error("onClientRemoved: "+arg0);
    if (arg0.size() == 1) {
      cli.io.writeLine("Client left: "+((ClientData)arg0.get(0)).getAlias());
    }
  }
}
