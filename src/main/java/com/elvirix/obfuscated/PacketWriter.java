package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Thread that writes the outgoing packets of queued sessions.
 */
public class PacketWriter extends Thread {

    /**
     * The writer thread waits on this list while empty, so a producer must add under its lock and
     * notify it.
     */
    public LinkedList<VoipClient> queue = new LinkedList<>();

    /**
     * Creates and starts the writer thread.
     *
     */
    public PacketWriter() {
        super("AwesomePacketWriteThread");
        this.start();
    }

    @Override
    public void run() {
      try {
        while (!this.isInterrupted()) {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            VoipClient session = dequeue();
            try {
                // readBuffer holds bytes left from a partial write; they go out before any new
                // packet.
                if (session.readBuffer != null) {
                    session.socketChannel.write(session.readBuffer);
                    // Requeued so the rest is sent on a later turn.
                    if (session.readBuffer.remaining() > 0) {
                        synchronized (queue) {
                            queue.add(session);
                        }
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                AwesomePacket packet = session.pollSend();
                if (packet != null) {
                    PacketCodec.writePacket(packet, out);
                    ByteBuffer buffer = ByteBuffer.wrap(out.toByteArray());
                    session.socketChannel.write(buffer);
                    if (buffer.remaining() > 0) {
                        // Only the unsent remainder is kept for the next round.
                        session.readBuffer = buffer;
                    }
                }
            } catch(NullPointerException e) {
                // A NullPointerException is taken as a terminated connection; a warning is printed
                // and the session is not requeued.
                System.out.println("WARNING: tryed to send packet over " +
                        "terminated connection");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
      } catch(Exception e) {
          // Any other exception stops the test and ends the JVM with status 1.
          Test.stopTest(false);
          e.printStackTrace();
          System.exit(1);
      }
    }

    private VoipClient dequeue() {
        synchronized (queue) {
            VoipClient s = queue.getFirst();
            queue.removeFirst();
            return s;
        }
    }

}
