package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

public class ConnectionStatusListener extends PTTConnectorListener
{
  final PTTCli cli;
  public ConnectionStatusListener(PTTCli cli) {
    this.cli = cli;
  }
  @Override
  public void onPTTStatusChanged(int statusCode)
  {
    // Codes with no known descriptor are logged as errors, not printed.
    StatusDescriptor desc = cli.client.getStatusDescriptor(statusCode);
    if (desc!=null) {
      cli.io.writeLine("New status: "+desc.name);
    }
    else {
      PTTCli.log.error("changed to unknown status");
    }
  }
  @Override
  public void onPTTConnected(PTTClientSocket socket, ClientDescriptor descriptor) {
    cli.io.writeLine("Connected to PTT server");
  }
  @Override
  public void onPTTDisconnected(boolean arg0, int arg1, String arg2, int arg3) {
    // The disconnect prints when the client had been connected, or when the login was refused
    // for its account data (such as a wrong password), which ends the attempts.
    if (arg0 || cli.client.needNewAccountInfo(arg1)) {
      cli.io.writeLine("Disconnected "+arg1+": "+arg2);
    }
  }
}
