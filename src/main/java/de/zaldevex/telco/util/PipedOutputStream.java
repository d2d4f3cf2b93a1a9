package de.zaldevex.telco.util;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PipedOutputStream extends java.io.OutputStream implements de.zaldevex.telco.util.NoObfuscate
{
	private static final Log log = LogFactory.getLog(PipedOutputStream.class);
	private de.zaldevex.telco.util.PipedInputStream sink;
	/**
	 * Optional preload, written in full and closed as soon as connect succeeds.
	 */
	private byte[] buffer = null;

	/**
	 * Creates an unconnected PipedOutputStream. It must be <a href="#connect(PipedInputStream)"> connected</a> to a
	 * PipedInputStream before being used.
	 */
	public PipedOutputStream()
	{
	}

	/**
	 * Creates a PipedOutputStream connected to the given PipedInputStream.
	 * 
	 * @param sink
	 *            The piped input stream to connect to.
	 * @throws IOException
	 *             thrown if already connected.
	 */
	public PipedOutputStream(de.zaldevex.telco.util.PipedInputStream sink) throws IOException
	{
		this.connect(sink);
	}

	public PipedOutputStream(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Connect this PipedOutputStream to an PipedInputStream. If this object is already connected to some PipedInputStream, an IOException is
	 * thrown.
	 * <p>
	 * An alternative is to call the connect(PipedOutputStream) method from the sink.
	 * 
	 * @param sink
	 *            The piped input stream to connect to.
	 * @throws IOException
	 *             thrown if already connected.
	 */
	public synchronized void connect(PipedInputStream sink) throws IOException
	{
		// Both sides must be unconnected; the sink indices are reset to an empty buffer.
		if (sink == null)
		{
			throw new NullPointerException();
		}
		else if (this.sink != null || sink.connected)
		{
			throw new IOException("Already connected");
		}

		this.sink = sink;
		sink.in = -1;
		sink.out = 0;
		sink.connected = true;
		// Runs inside the synchronized connect; if the preload exceeds the sink buffer, this
		// blocks until a reader drains it.
		if (this.buffer != null) {
			write(this.buffer, 0, this.buffer.length);
			// Marks the end at once, so the reader gets the preload followed by -1.
			close();
		}
	}

	/**
	 * Write a byte to the pipe. If a reader thread is waiting, then notify it.
	 * 
	 * @param b
	 *            the byte to write.
	 * @throws IOException
	 *             if an I/O error occurs, i.e. no connected PipedInputStream.
	 */
	public void write(int b) throws IOException
	{
		if (sink == null)
			throw new IOException("Pipe not connected");
		sink.receive(b);
	}

	/**
	 * Write a buffer to the pipe. If a reader thread is waiting, then notify it.
	 * 
	 * @param b
	 *            the byte array to write.
	 * @throws IOException
	 *             if an I/O error occurs, i.e. no connected PipedInputStream.
	 */
	public void write(byte b[], int off, int len) throws IOException
	{
		if (sink == null)
		{
			throw new IOException("Pipe not connected");
		}
		else if (b == null)
		{
			throw new NullPointerException();
		}
		else if ((off < 0) || (off > b.length) || (len < 0) || (off + len > b.length) || (off + len < 0))
		{
			throw new IndexOutOfBoundsException();
		}
		else if (len == 0)
		{
			return;
		}
		// Blocks while the sink buffer is full.
		sink.receive(b, off, len);
	}

	/**
	 * Flushes this pipe. Notifies all waiting readers.
	 */
	public synchronized void flush() throws IOException
	{
		if (sink != null)
		{
			synchronized (sink)
			{
				// Nothing is buffered on this side, so flushing only wakes threads waiting on the
				// sink.
				sink.notifyAll();
			}
		}
	}

	/**
	 * Close the PipedOutputStream. This indicates to a reader that the stream is closed. It notifies all waiting readers.
	 */
	public void close() throws IOException
	{
		if (sink != null)
		{
			sink.receivedLast();
		}
	}

	/**
	 * Reads the sink flags without locking; false once either end has closed.
	 */
	public boolean isAlive()
	{
		return (sink != null && sink.connected && (!sink.closedByWriter) && (!sink.closedByReader));
	}
}
