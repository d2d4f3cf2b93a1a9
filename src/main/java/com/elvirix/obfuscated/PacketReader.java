package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Thread that finishes connects and reads incoming data of all
 * sessions registered at the selector.
 */
public class PacketReader extends Thread {

    private boolean paused = false;
    private Object lock = new Object();
    private Selector selector;
    private ByteBuffer readBuffer = null;

    /**
     * Creates and starts the reader thread.
     *
     * @param selector
     */
    public PacketReader(Selector selector) {
        if (selector == null)
            throw new IllegalArgumentException("Selector is null");
        this.selector = selector;
        // One 2048-byte buffer serves every channel; a read takes at most 2048 bytes, and receive
        // gets the backing array, so it must use the bytes before the next read overwrites them.
        this.readBuffer = ByteBuffer.allocate(2048);
        // The thread starts inside the constructor, so select may run before any channel is
        // registered.
        this.start();
    }

    public void pause() {
        synchronized(lock) {
            paused = true;
            // wakeup breaks a blocked select so the loop sees the flag; without it the pause waits
            // for the next ready channel.
            selector.wakeup();
        }
    }

    public void unpause() {
        synchronized(lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
      try {
        while(!this.isInterrupted()) {
            // While paused the thread waits on lock until unpause notifies; an interrupt during
            // that wait ends the thread.
            synchronized (lock) {
                if (paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    continue;
                }
            }
            try {
                selector.select();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Iterator<SelectionKey> iterator =
                    selector.selectedKeys().iterator();
            while(iterator.hasNext()) {
                SelectionKey key = iterator.next();
                if (!key.isValid()) {
                    System.out.println("not valid");
                    continue;
                }
                // The selector never clears its selected set, so a handled key must be removed or
                // it returns on the next select.
                iterator.remove();
                if (key.isConnectable()) {
                    try {
                        SocketChannel channel = (SocketChannel)key.channel();
                        channel.finishConnect();
                        // After connecting only reads are of interest; connect readiness would
                        // otherwise keep firing.
                        key.interestOps(SelectionKey.OP_READ);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A failed connect marks the session disconnected, closes the channel,
                        // cancels the key and skips the read step.
                        VoipClient session = (VoipClient) key.attachment();
                        session.setState(session.disconnectedState);
                        try {
                            key.channel().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        key.cancel();
                        continue;
                    }
                }
                if (key.isReadable()) {
                    // An IOException leaves read at -1, so it is handled like end of stream.
                    int read = -1;
                    ((Buffer) readBuffer).clear();
                    try {
                        read = ((SocketChannel)key.channel()).read(this.readBuffer);
                    } catch (ClosedByInterruptException e) {
                        // An interrupt during read closes the channel and ends the thread.
                        return ;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (read > 0) {
                        VoipClient session =
                                (VoipClient)key.attachment();
                        try {
                            session.receive(readBuffer.array(), read);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (read == -1) {
                        VoipClient session = (VoipClient) key.attachment();
                        session.setState(session.disconnectedState);
                        try {
                            key.channel().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        key.cancel();
                    }
                }
            }
        }
      } catch (Exception e) {
          // Any other exception stops the test and ends the JVM with status 1.
          Test.stopTest(false);
          e.printStackTrace();
          System.exit(1);
      }
    }

}
