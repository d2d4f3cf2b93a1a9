/*
 * Wraps an InputStream with a fixed-size buffer and reads from it under a lock. Each refill
 * through fillBuffer asks the wrapped stream only for what available() reports, or for the
 * requested size if that is larger. So reads block only when nothing is ready. read, skip and
 * available take from the buffer first, and large reads bypass it. close clears both buf and in,
 * and after that every call except close throws "Stream closed".
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInputLite extends InputStream {
    
    protected volatile byte buf[];

    /**
     * count is the number of valid bytes in buf, and position is the index of the next one to
     * return; the buffer is empty when position >= count.
     */
    protected int count = 0;

    protected int position = 0;

    public InputStream in;

    public BufferedInputLite(InputStream in, int size) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("size <= 0");
        }
        this.in = in;
        buf = new byte[size];
    }

    private InputStream getInStream() throws IOException {
        InputStream stream = in;
        if (stream == null) {
            throw new IOException("Stream closed");
        }
        return stream;
    }

    private byte[] getBufferArray() throws IOException {
        byte[] buffer = this.buf;
        if (buffer == null) {
            throw new IOException("Stream closed");
        }
        return buffer;
    }

    private void fillBuffer(int size) throws IOException {
        byte[] buffer = getBufferArray();
        InputStream input = getInStream();
        position = 0;
        count = 0;
        
        int available = input.available();
        int size_read = 0;
        // When the request is larger than what is ready, at most min(size, buffer length) bytes
        // are requested, which may block. Otherwise the read is capped to what is ready and to the
        // buffer length. Example: 0 ready and size 1 reads one byte, waiting if needed.
        if (size > available) { // asking for more than one can get
            if (size <= buffer.length) {
                size_read = input.read(buffer, 0, size);
            } else {
                size_read = input.read(buffer, 0, buffer.length);
            }
        } else {
            if (available > buffer.length) { // do not read more than size supports
                size_read = input.read(buffer, 0, buffer.length);
            } else {
                size_read = input.read(buffer, 0, available); // read available
            }
        }

        // A result of -1 or 0 leaves count at 0, so callers see an empty buffer and report end of
        // stream.
        if (size_read > 0) {
            count = size_read;
        }
    }

    @Override
    public synchronized int read() throws IOException {
        if (position >= count) {
            fillBuffer(1);
            if (position >= count) {
                return -1;
            }
        }
        return getBufferArray()[position++] & 0xFF;
    }

    private int readBuffered(byte[] dst, int offset, int size) throws IOException {
        int available = count - position;
        int size_read = 0;
        if (available <= 0) {
            // A request at least as large as the buffer goes straight into dst, which skips a
            // pointless copy.
            if (size >= getBufferArray().length) {
                return getInStream().read(dst, offset, size);
            }
            fillBuffer(size);
            available = count - position;
            if (available <= 0) {
                return -1;
            }
        }
        size_read = (available < size) ? available : size;
        System.arraycopy(getBufferArray(), position, dst, offset, size_read);
        position += size_read;
        return size_read;
    }

    @Override
    public synchronized int read(byte[] dst, int offset, int size) throws IOException {
        getBufferArray();
        
        // A negative offset or size, an overflowed sum or a range past dst's end sets the sign bit
        // of the OR, so any one of them throws.
        if ((offset | size | (offset + size) | (dst.length - (offset + size))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (size == 0) {
            return 0;
        }
        
        int off = 0;
        InputStream input;
        do {
            // This local count hides the field; it holds only the bytes copied in this pass.
            int count = readBuffered(dst, offset + off, size - off);
            if (count <= 0) {
                // End of stream on the first pass returns -1; otherwise the bytes already copied
                // are returned.
                return (off == 0) ? count : off;
            }
            off += count;
            if (off >= size) {
                return off;
            }
            input = in;
        } while (input == null || input.available() > 0);
        return off;
    }

    @Override
    public synchronized long skip(long amount) throws IOException {
        getBufferArray();
        if (amount <= 0) {
            return 0;
        }
        long available = count - position;

        // With nothing buffered, the skip goes to the wrapped stream; otherwise it skips only what
        // is buffered.
        if (available <= 0) {
            return getInStream().skip(amount);
        }

        if (available < amount) {
            amount = available;
        }

        position += amount;
        return amount;
    }

    @Override
    public synchronized int available() throws IOException {
        return getInStream().available() + (count - position);
    }

    @Override
    public void close() throws IOException {
        InputStream input = in;
        try {
            if (input != null) {
                input.close();
            }
        } finally {
            // The finally clears the fields even if the wrapped close throws.
            buf = null;
            in = null;
        }
    }
}
