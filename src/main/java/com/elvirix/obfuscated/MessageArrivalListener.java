/*
 * Prints incoming text and workflow messages on the cli, skipping messages the user sent. A header
 * is built from the message type and sender alias, then the text body is added. The alias and body
 * are re-encoded from their UTF-8 bytes into PTTCli.consoleEncoding. The line is also logged at
 * debug level.
 */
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
  public void onMessageArrived(GenericMessage message) {
    PTTCli.log.debug("text message arrived");
    StringBuffer buffer = new StringBuffer();
    // The user's own messages come back through this callback too, so they are dropped here.
    if (message.getSenderId() == cli.client.getUserId()) {
      return;
    }
    // Type 1 is a workflow; for other types, subtype 1 marks a private text, and anything else a
    // group text.
    if (message.getType().getType() == 1) {
      buffer.append("New workflow");
    }
    else {
      if (message.getType().getSubType() == 1) {
        buffer.append("New private text");
      }
      else {
        buffer.append("New group text");
      }
    }
    try {
      // The alias's UTF-8 bytes are decoded with the console encoding. If that encoding is not
      // supported, the sender part is left out but the message still prints.
      buffer.append(" message from \""+new String(message.getSenderAlias().getBytes("UTF-8"),PTTCli.consoleEncoding)+"\": ");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    try {
      // With no body or no text, the line ends after the sender header.
      if ((message.getTextBody()!=null) && message.getTextBody().getText() != null) {
        buffer.append(new String(message.getTextBody().getText().getBytes("UTF-8"),PTTCli.consoleEncoding));
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    cli.io.writeLine(buffer.toString());
    PTTCli.log.debug(buffer.toString());
  }

  @Override
  public void onMessageCreatedOrChanged(GenericMessage message, boolean sent) {
  }

  @Override
  public void onMessageDeleted(GenericMessage message, boolean deleted) {
  }
}
