package io.lines;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A class for reading lines of text from an {@link InputStream}.
 * Lines are terminated by LF or CRLF. Only the charset accepted
 * by the constructor is supported.
 */
class LineReader implements Closeable {

    /**
     * The line read-ahead buffer size if
     * no custom size is specified in the
     * constructor.
     */
    private static final int DEFAULT_CAPACITY = 8 * 1024;

    /**
     * The additional space reserved in the line buffer
     * when a line does not fit into the read-ahead buffer.
     */
    private static final int BUFFER_OVERFLOW_LEN = 80;

    /**
     * Bytes of buffer from start (inclusive) to end (exclusive) have been read from the stream but
     * not yet returned as a line. end is set to -1 while a line spans several fills, which is what
     * isBufferSpent reports.
     */
    private int start;
    private int end;

    private final InputStream stream;
    private final Charset charset;

    /**
     * close sets this to null, and readLine checks it to reject calls after close.
     */
    private byte[] buffer;

    /**
     * Creates a new reader.
     * @param in The input stream.
     * @param charset The encoding used to convert bytes into characters.
     */
    public LineReader(final InputStream in, final Charset charset) {
        this(in, DEFAULT_CAPACITY, charset);
    }

    /**
     * Creates a new reader.
     * @param in The input stream.
     * @param capacity The capacity of the buffer.
     * @param charset The encoding used to convert bytes into characters.
     */
    public LineReader(final InputStream in, final int capacity, final Charset charset) {

        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only Charsets.DEFAULT is accepted. The AssertionError in readLine relies on this check,
        // because charset.name() is later passed to String constructors that declare
        // UnsupportedEncodingException.
        if (!charset.equals(Charsets.DEFAULT)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = in;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    /**
     * Closes the reader by discarding the buffer and
     * closing the underlying stream.
     */
    @Override
    public void close() throws IOException {
        // This locks the same monitor as readLine, so close cannot run in the middle of a read.
        // The null check makes a second close do nothing.
        synchronized (this.stream) {
            if (this.buffer != null) {
                this.buffer = null;
                this.stream.close();
            }
        }
    }

    /**
     * Reads the next line of text.
     * @return
     * 		A {@link String} containing the contents of the line,
     * 		not including any line-termination characters.
     *
     * @throws EOFException
     * 		If the end of the stream has been reached.
     * @throws IOException
     * 		If the reader is closed or an I/O error occurs.
     */
    @SuppressWarnings("resource")
    public String readLine() throws IOException {
        // start, end and buffer are shared state, so every read holds the stream's lock.
        synchronized (this.stream) {
            if (this.buffer == null) {
                throw new IOException("LineReader is closed");
            }

            // refill the read-ahead buffer once it is spent
            if (this.start >= this.end) {
                // fillBuffer throws EOFException at end of stream, so readLine signals the end by
                // throwing and never returns null.
                this.fillBuffer();
            }

            // seek LF in the read-ahead buffer
            for (int i = this.start; i != this.end; ++i) {
                if (this.buffer[i] == '\n') {

                    // compensate CRLF
                    final int endOffset;
                    // The check i != start keeps the CR test inside the unreturned region, since
                    // buffer[start - 1] belongs to a line already returned. For example, bytes
                    // "ab\r\n" at start 0 give an endOffset of 2 and the line "ab".
                    if ((i != this.start) && (this.buffer[i - 1] == '\r')) {
                        endOffset = i - 1;
                    } else {
                        endOffset = i;
                    }


                    // strip CRLF
                    final String res = new String(this.buffer, this.start,
                            endOffset - this.start, this.charset.name());

                    // discard the next token
                    // (will be read by the next invocation)
                    this.start = i + 1;

                    // return a line
                    return res;
                }
            }

            //
            // No LF found: concatenate the line from several
            // read-ahead buffer fills.
            //

            final ByteArrayOutputStream byteStream =
                    new ByteArrayOutputStream(this.end - this.start + BUFFER_OVERFLOW_LEN) {

                        // A CR that came just before the LF may sit in an earlier fill than the
                        // LF, which the single-buffer CRLF check above cannot see. It is therefore
                        // stripped here from the joined bytes.
                        @Override
                        public String toString() {
                            int len = this.count;

                            // strip a trailing CR
                            if (len > 0 && this.buf[len - 1] == '\r') {
                                len -= 1;
                            }

                            try {
                                return new String(this.buf, 0, len, charset.name());
                            } catch (final UnsupportedEncodingException x) {
                                // cannot be as we've checked it in the constructor
                                throw new AssertionError(x);
                            }
                        }
                    };

            while (true) {
                // Everything left in the current fill is saved before fillBuffer overwrites the
                // buffer from index 0.
                byteStream.write(this.buffer, this.start, this.end - this.start);

                // mark the line as unterminated; stays so if the refill hits the end of stream
                this.end = -1;
                this.fillBuffer();

                // seek LF in the read-ahead buffer
                for (int i = this.start; i != this.end; ++i) {
                    if (this.buffer[i] == '\n') {

                        // the final part of the line
                        if (i != this.start) {
                            // When the LF is the first byte of the fill, nothing is written, and a
                            // CR at the end of the previous fill stays last for toString to strip.
                            byteStream.write(this.buffer, this.start, i - this.start);
                        }

                        // discard the next token
                        // (will be read by the next invocation)
                        this.start = i + 1;

                        // return as a string
                        return byteStream.toString();
                    }
                }
            }
        }
    }

    /**
     * Checks whether the end of the stream was reached while a line
     * was still unterminated.
     * @return <tt>true</tt> when the last line read had no terminator,
     * 		<tt>false</tt> otherwise.
     */
    public boolean isBufferSpent() {
        return this.end == -1;
    }

    /**
     * Fills the read-ahead buffer.
     *
     * @throws EOFException
     * 		If the end of the stream has been reached.
     *
     */
    private void fillBuffer() throws IOException {
        // read may return fewer bytes than the buffer length, so end records only the bytes
        // actually read.
        final int result = this.stream.read(this.buffer, 0, this.buffer.length);

        // -1 is the InputStream end-of-stream value. start and end are left unchanged when it is
        // returned.
        if (result == -1) {
            throw new EOFException();
        }

        this.start = 0;
        this.end = result;
    }
}
