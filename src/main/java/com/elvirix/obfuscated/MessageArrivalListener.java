package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MessageArrivalListener implements GenericMessageListener {
  final PTTCli cli;
  public MessageArrivalListener(PTTCli cli) {
    this.cli = cli;
  }

  @Override
  public void onControllerLoadOrReset() {
  }

  @Override
  public void onMessageArrived(GenericMessage arg0) {
    PTTCli.log.debug("text message arrived");
    StringBuffer buffer = new StringBuffer();
    // Messages sent by this user are dropped before any text is added.
    if (arg0.getSenderId() == cli.client.getUserId()) {
      return;
    }
    // Type 1 is labelled a workflow; otherwise subtype 1 is labelled private text and anything
    // else group text.
    if (arg0.getType().getType() == 1) {
      buffer.append("New workflow");
    }
    else {
      if (arg0.getType().getSubType() == 1) {
        buffer.append("New private text");
      }
      else {
        buffer.append("New group text");
      }
    }
    try {
      // Text is encoded as UTF-8 and decoded with consoleEncoding; if that encoding is
      // unsupported, this part is left out and the message still prints.
      buffer.append(" message from \""+new String(arg0.getSenderAlias().getBytes("UTF-8"),PTTCli.consoleEncoding)+"\": ");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    try {
      if ((arg0.getTextBody()!=null) && arg0.getTextBody().getText() != null) {
        buffer.append(new String(arg0.getTextBody().getText().getBytes("UTF-8"),PTTCli.consoleEncoding));
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    cli.io.writeLine(buffer.toString());
    PTTCli.log.debug(buffer.toString());
  }

  @Override
  public void onMessageCreatedOrChanged(GenericMessage arg0, boolean arg1) {
  }

  @Override
  public void onMessageDeleted(GenericMessage arg0, boolean arg1) {
  }
}
