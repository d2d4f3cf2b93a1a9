package de.zaldevex.telco.util;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * see java.io.PipedInputStream. A circular buffer shared between one writer thread and one reader thread.
 *
 */
public class PipedInputStream extends java.io.InputStream implements de.zaldevex.telco.util.NoObfuscate
{
	private static final Log log = LogFactory.getLog(PipedInputStream.class);
	/**
	 * Recorded on first use so a dead peer thread can be detected.
	 */
	Thread writeSide; // who writes into this pipe?
	Thread readSide; // who reads from this pipe?
	boolean debugLogging = true;

	boolean closedByWriter = false;
	boolean closedByReader = false;
	boolean connected = false;
	/**
	 * The size of the pipe's circular input buffer.
	 */
	protected int pipeSize = 16000;

	/**
	 * The circular buffer into which incoming data is placed.
	 */
	protected byte buffer[] = new byte[pipeSize];

	/**
	 * The index of the position in the circular buffer at which the next byte of data will be stored when received from the
	 * connected piped output stream. <code>in&lt;0</code> implies the buffer is empty, <code>in==out</code> implies the buffer is
	 * full
	 */
	protected int in = -1;

	/**
	 * The index of the position in the circular buffer at which the next byte of data will be read by this piped input stream.
	 */
	protected int out = 0;

	/**
	 * Creates a <code>PipedInputStream</code> so that it is not yet {@linkplain #connect(de.zaldevex.telco.util.PipedOutputStream)
	 * connected} and where the default {@linkplain #buffer the buffer} size (16000 bytes) is used. It must be
	 * {@linkplain de.zaldevex.telco.util.PipedOutputStream#connect(de.zaldevex.telco.util.PipedInputStream) connected} to a
	 * <code>PipedOutputStream</code> before being used.
	 */
	public PipedInputStream()
	{
	}

	/**
	 * Creates a <code>PipedInputStream</code> so that it is not yet {@linkplain #connect(de.zaldevex.telco.util.PipedOutputStream)
	 * connected} and it uses the specified {@code pipeSize} for the {@linkplain #buffer the buffer} size. It must be
	 * {@linkplain de.zaldevex.telco.util.PipedOutputStream#connect(de.zaldevex.telco.util.PipedInputStream)} connected} to a
	 * <code>PipedOutputStream</code> before being used.
	 *
	 * @param pipeSize
	 *            the initial input buffer size.
	 */
	public PipedInputStream(int pipeSize)
	{
		// A negative size throws NegativeArraySizeException here.
		this.pipeSize = pipeSize;
		buffer = new byte[pipeSize];
	}

	/**
	 * Creates a <code>PipedInputStream</code> so that it is connected to the piped output stream {@code src} and uses the
	 * default {@linkplain #buffer the buffer} size. Data bytes written to {@code src} will then be available as input from this
	 * stream.
	 *
	 * @param src
	 *            the stream to connect to.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public PipedInputStream(PipedOutputStream src) throws IOException
	{
		connect(src);
	}

	/**
	 * Creates a <code>PipedInputStream</code> so that it is connected to the piped output stream {@code src} and uses the
	 * specified {@code pipeSize} for the {@linkplain #buffer the buffer} size. Data bytes written to {@code src} will then be
	 * available as input from this stream.
	 *
	 * @param pipeSize
	 *            the initial input buffer size.
	 * @param src
	 *            the stream to connect to.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public PipedInputStream(PipedOutputStream src, int pipeSize) throws IOException
	{
		this.pipeSize = pipeSize;
		buffer = new byte[pipeSize];
		connect(src);
	}

	/**
	 * Causes this piped input stream to be connected to the piped output stream {@code src}. If this object is already connected
	 * to some other piped output stream, an <code>IOException</code> is thrown.
	 * <p>
	 * If <code>src</code> is an unconnected piped output stream and <code>snk</code> is an unconnected piped input stream, they
	 * may be connected by either the call:
	 * 
	 * <pre>
	 * snk.connect(src)
	 * </pre>
	 * 
	 * or the call:
	 * 
	 * <pre>
	 * src.connect(snk)
	 * </pre>
	 * 
	 * </p>
	 * <p>
	 * The two calls have the same effect.
	 * </p>
	 *
	 * @param src
	 *            the piped output stream to connect to.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void connect(PipedOutputStream src) throws IOException
	{
		src.connect(this);
	}

	/**
	 * Receives a byte of data. This method will block while the buffer is full.
	 *
	 * @param data
	 *            the byte being received
	 * @exception IOException
	 *                If the pipe is <a href=#BROKEN> <code>broken</code></a>, {@linkplain #connect(de.zaldevex.telco.util.PipedOutputStream)
	 *                unconnected}, closed.
	 */
	protected void receive(int data) throws IOException
	{
		checkStateForReceive();

		if (writeSide == null) {
			log.debug("Writer set to " + Thread.currentThread());
		} else if (writeSide != Thread.currentThread()) {
			// One writer thread is assumed; a change is logged with a stack trace but still
			// accepted.
			log.warn("Writer changed from " + writeSide + " to " + Thread.currentThread(), new Exception());
		}
		writeSide = Thread.currentThread();
		// Checked without the lock; awaitSpace re-tests in a loop until the reader frees space.
		if (in == out) // non-synchronized check
		{
			awaitSpace();
		}
		synchronized (this) {
			// Empty is marked by in < 0, so both indices restart at 0 before the first byte.
			if (in < 0) {
				in = 0;
				out = 0;
			}
			buffer[in++] = (byte) (data & 0xFF);
			if (in >= buffer.length) {
				in = 0;
			}
			notify();
		}
	}

	/**
	 * Receives data into an array of bytes. This method will block while the buffer is full.
	 *
	 * @param b
	 *            the buffer into which the data is received
	 * @param off
	 *            the start offset of the data
	 * @param len
	 *            the maximum number of bytes received
	 * @exception IOException
	 *                If the pipe is <a href=#BROKEN> <code>broken</code></a>, {@linkplain #connect(de.zaldevex.telco.util.PipedOutputStream)
	 *                unconnected}, closed.
	 */
	public void receive(byte b[], int off, int len) throws IOException
	{
		checkStateForReceive();

		if (writeSide == null) {
			log.debug("Writer set to " + Thread.currentThread());
		} else if (writeSide != Thread.currentThread()) {
			log.warn("Writer changed from " + writeSide + " to " + Thread.currentThread(), new Exception());
		}
		writeSide = Thread.currentThread();

		while (len > 0) {
			if (in == out) {
				awaitSpace();
			}

			synchronized (this) {
				int currentAvailable = 0;
				// COMPUTE HOW MUCH SPACE IS AVAILABLE AT THIS MOMENT

				if (out < in) {
					currentAvailable = buffer.length - in;
				} else if (in < out) {
					// in == -1 means empty, so both indices restart at 0 and the whole buffer is
					// free.
					if (in == -1) {
						in = out = 0;
						currentAvailable = buffer.length;
					} else {
						currentAvailable = out - in;
					}
				}

				if (currentAvailable > len)
				{
					currentAvailable = len;
				}
				if (currentAvailable <= 0)
				{
					continue;
				}

				System.arraycopy(b, off, buffer, in, currentAvailable);
				len -= currentAvailable;
				off += currentAvailable;
				if ((in += currentAvailable) >= buffer.length) {
					in = 0;
				}
				notify();
			}
		}
	}

	private void checkStateForReceive() throws IOException
	{
		if (!connected)
			throw new IOException("Pipe not connected");
		else if (closedByWriter || closedByReader)
			throw new IOException("Pipe closed");
		else if (readSide != null && !readSide.isAlive())
			throw new IOException("Read end dead");
	}

	/**
	 * Polls every 50 ms and wakes the reader each time; throws once either side closed or the
	 * reader thread died.
	 */
	private void awaitSpace() throws IOException
	{
		boolean alreadyLogged = false;

		while (in == out) {
			if ((closedByWriter || closedByReader) || (readSide != null && !readSide.isAlive())) {
				String txt = "Pipe broken: ";
				if (closedByWriter) {
					txt += "closed by " + writeSide;
				} else {
					txt += "caused by " + readSide;
				}
				throw new IOException(txt);
			}
			try {
				if (!alreadyLogged) {
					alreadyLogged = true;
					if (debugLogging) {
						log.debug("received data from " + this.writeSide + " and awaiting space");
					}
				}
				synchronized (this)
				{
					// wake up the reader and check again shortly
					notifyAll();
					wait(50);
				}
			} catch (InterruptedException ex) {
				throw new java.io.InterruptedIOException();
			}
		}

	}

	/**
	 * Notifies all waiting threads that the last byte of data has been received.
	 */
	public synchronized void receivedLast()
	{
		// The reader returns -1 only after draining what is buffered.
		closedByWriter = true;
		notifyAll();
	}

	/**
	 * Reads the next byte of data from this piped input stream. The value byte is returned as an <code>int</code> in the range
	 * <code>0</code> to <code>255</code>. This method blocks until input data is available, the end of the stream is detected, or
	 * an exception is thrown.
	 *
	 * @return the next byte of data, or <code>-1</code> if the end of the stream is reached.
	 * @exception IOException
	 *                if the pipe is {@linkplain #connect(de.zaldevex.telco.util.PipedOutputStream) unconnected},
	 *                <a href=#BROKEN> <code>broken</code></a>, closed, or if an I/O error occurs.
	 */
	public int read() throws IOException
	{
		// Buffered data stays readable after the writer dies; the error comes only when nothing is
		// left and the writer never closed.
		if (!connected)
			throw new IOException("Pipe not connected");
		else if (closedByReader)
			throw new IOException("Pipe closed");
		else if ((writeSide != null) && (!writeSide.isAlive()) && (!closedByWriter) && (in < 0))
			throw new IOException("Write end dead");

		if (readSide == null) {
			log.debug("Reader set to " + Thread.currentThread());
		} else if (readSide != Thread.currentThread()) {
			log.warn("Reader changed from " + readSide + " to " + Thread.currentThread());
		}
		readSide = Thread.currentThread();

		// Polls every 500 ms; notifyAll wakes a writer blocked in awaitSpace.
		while (in < 0) {
			if (closedByWriter)
			{
				/* closed by writer, return EOF */
				return -1;
			}
			if ((writeSide != null) && (!writeSide.isAlive())) {
				throw new IOException("Pipe broken");
			}
			/* might be a writer waiting */
			synchronized (this)
			{
				notifyAll();
				try {
					wait(500);
				} catch (InterruptedException ex) {
					throw new java.io.InterruptedIOException();
				}
			}
		}
		synchronized (this) {
			int ret = buffer[out++] & 0xFF;
			if (out >= buffer.length) {
				out = 0;
			}
			// After a read, in == out can only mean empty, since otherwise it marks a full buffer,
			// so it is reset to -1.
			if (in == out)
				/* now empty */
			{
				in = -1;
			}

			return ret;
		}
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this piped input stream into an array of bytes. Less than <code>len</code>
	 * bytes will be read if the end of the data stream is reached or if <code>len</code> exceeds the pipe's
	 * {@linkplain #buffer buffer} size (specification-deviation). If <code>len</code> is zero, then no bytes are read and
	 * <code>0</code> is returned; otherwise, this method blocks until at least 1 byte of input is available, end of the stream has
	 * been reached, or an exception is thrown.
	 *
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the end of the
	 *         stream has been reached.
	 * @exception IOException
	 *                if the pipe is {@linkplain #connect(de.zaldevex.telco.util.PipedOutputStream) unconnected},
	 *                <a href=#BROKEN> <code>broken</code></a>, closed, or if an I/O error occurs.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || off > b.length || len < 0 ||
			(off + len) > b.length || (off + len) < 0) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}

		/* possibly wait on the first character */
		int c = read();
		if (c < 0) {
			return -1;
		}
		b[off] = (byte) c;
		int rlen = 1;
		synchronized (this) {
			// The pre-decrement accounts for the byte already taken by read().
			while ((in >= 0) && (--len > 0)) {
				b[off + rlen] = buffer[out++];
				rlen++;
				if (out >= buffer.length) {
					out = 0;
				}
				if (in == out)
					/* now empty */
				{
					in = -1;
				}
			}
		}
		return rlen;
	}

	/**
	 * Returns the number of bytes that can be read from this input stream without blocking. The available methods of two
	 * connected pipes (from PipedOutputStream to PipedInputStream) is the number of bytes written to the pipe but not yet read.
	 *
	 * @return the number of bytes that can be read from this input stream without blocking, or <code>-1</code> if the pipe
	 *         was closed by the writer and no data is left (specification-deviation).
	 * @exception IOException
	 *                if the pipe is unconnected, closed by the reader, or the write end is dead while no data is left.
	 */
	public int available() throws IOException
	{
		if (!connected)
			throw new IOException("Pipe not connected");
		else if (closedByReader)
			throw new IOException("Pipe closed");
		else if (closedByWriter) {
			synchronized (this) {
				if (in < 0) {
					// -1 once the writer closed and nothing is left; MixedAudioInputStream treats
					// a negative value as the end of that stream.
					return -1;
				}
			}
		} else if ((writeSide != null) && (!writeSide.isAlive())) {
			synchronized (this) {
				if (in < 0) {
					throw new IOException("Write end dead");
				}
			}
		}

		// Example: 16000 bytes, in=100, out=15900 gives 100 + 16000 - 15900 = 200 bytes.
		synchronized (this) {
			if (in < 0) {
				return 0;
			} else if (in == out) {
				return buffer.length;
			} else if (in > out) {
				return (in - out);
			} else {
				return (in + buffer.length - out);
			}
		}
	}

	/**
	 * Closes this piped input stream and releases any system resources associated with the stream.
	 *
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void close() throws IOException
	{
		// Set before locking; in = -1 discards any unread data.
		closedByReader = true;
		synchronized (this) {
			in = -1;
			notify(); // wake up a possibly waiting writer
		}
	}
}
