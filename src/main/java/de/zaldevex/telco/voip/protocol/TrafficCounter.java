/*
 * Wraps another PTTNetSocket so that traffic through its streams can be tallied in one shared
 * counter. getInputStream and getOutputStream fetch the inner socket's streams and wrap each in a
 * counting stream that is handed this object. addBytes adds to the running total, and getAndReset
 * hands the total out and starts again from zero. Both are synchronized, so streams used on
 * different threads update one value. Closing, TLS, UDP sending, the UDP port and the remote
 * address pass straight through to the wrapped socket.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.CountingInputStream;
import com.elvirix.obfuscated.CountingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TrafficCounter implements PTTNetSocket {
    /**
     * Running byte total since construction or the last getAndReset, guarded by this object's
     * monitor.
     */
    private int counter;
    private PTTNetSocket socket;

    /**
     * @param socket Socket to wrap
     */
    public TrafficCounter(PTTNetSocket socket) {
        // Rejecting null here lets every delegating method below call socket without a check.
        if ( socket==null ) throw new IllegalArgumentException("socket is null");
        this.socket = socket;
    }

    /**
     * Reads and resets the traffic counter
     *
     * @return bytes sent/received so far since traffic counter opened or read last time
     */
    public synchronized int getAndReset() {
        // Reading and zeroing happen under one lock, so bytes added in between are neither lost
        // nor counted twice. For example, after adds of 100 and 40 this returns 140, and the next
        // call returns 0.
        int r = counter;
        counter = 0;
        return r;
    }

    /**
     * Adds x bytes to counter
     *
     * @param bytes bytes sent/received
     */
    public synchronized void addBytes(int bytes) {
        counter += bytes;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream is = socket.getInputStream();
        // A fresh wrapper is built on each call, and all of them share this counter.
        return new CountingInputStream(this, is);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream os = socket.getOutputStream();
        return new CountingOutputStream(this, os);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public String getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public void startTls(boolean compressed) throws IOException {
        socket.startTls(compressed);
    }

    @Override
    public void sendUdpPacket(byte[] data) throws IllegalStateException, IOException {
        // UDP packets go straight to the inner socket, not through the counting streams, and
        // nothing here calls addBytes for them.
        socket.sendUdpPacket(data);
    }

    @Override
    public void setUdpPort(int udpPort) throws IOException {
        socket.setUdpPort(udpPort);
    }
}
