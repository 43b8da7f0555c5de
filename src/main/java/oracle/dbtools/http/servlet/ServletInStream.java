/*
 * Wraps a plain InputStream as a blocking ServletInputStream. Reads, available and close go
 * straight through, and the wrapper remembers when a read has returned -1 so that isFinished can
 * report the end of the stream.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Adapts plain streams to the servlet API.
 */
final class ServletInStream {
    private ServletInStream() {
    }

    /**
     * @return a blocking servlet stream reading from in; asynchronous reading is not supported
     */
    static ServletInputStream servletStream(final InputStream in) {
        return new ServletInputStream() {
            private boolean finished;

            @Override
            public int read() throws IOException {
                return finished(in.read());
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                return finished(in.read(b, off, len));
            }

            @Override
            public int available() throws IOException {
                return in.available();
            }

            @Override
            public void close() throws IOException {
                in.close();
            }

            @Override
            public boolean isFinished() {
                return finished;
            }

            @Override
            public boolean isReady() {
                // Always true, because reads block on the wrapped stream and never need to wait
                // for a callback.
                return true;
            }

            @Override
            public void setReadListener(final ReadListener readListener) {
                // Nothing here drives read callbacks, so asking for asynchronous reading fails at
                // once.
                throw new IllegalStateException("asynchronous reading is not supported");
            }

            private int finished(final int read) {
                // |= keeps finished true once set. It becomes true only when a read returns -1:
                // after reading exactly the last byte it is still false, and a read of zero bytes
                // never sets it.
                finished |= read == -1;
                return read;
            }
        };
    }
}
