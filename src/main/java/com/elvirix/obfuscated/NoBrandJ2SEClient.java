/*
 * Supplies a J2SE client that reports no brand as its client type, keeping a reference to the cli.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTClientType;

public class NoBrandJ2SEClient extends J2SEClient {
  
  final PTTCli cli;

  public NoBrandJ2SEClient(PTTCli cli) {
    super();
    this.cli = cli;
  }

  /**
   * BRAND_NONE is returned regardless of cli state.
   */
  @Override
  public PTTClientType getClientType() {
    return PTTClientType.BRAND_NONE;
  }

}
