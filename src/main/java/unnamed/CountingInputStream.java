/*
 * Counts bytes on their way through a wrapped stream, adding them to static AppState counters.
 * Each read method forwards to the source and adds whatever count it returns. mark, reset,
 * available and markSupported forward to the source without counting.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and adds every byte read to three AppState counters.
 */
public class CountingInputStream
        extends InputStream {

    /**
     * The wrapped stream; all reads, mark, reset, available and markSupported delegate to it.
     */
    private final InputStream source;

    public CountingInputStream(InputStream inputStream) {
        source = inputStream;
        // Only pageBytesRead restarts per stream. The other two counters keep accumulating
        // across streams.
        AppState.pageBytesRead = 0L;
    }

    public final int read() throws IOException {
        int ret = source.read();
        // A return of -1 signals end of stream, so only a real byte is counted.
        if (ret != -1) {
            AppState.totalBytesRead++;
            AppState.pageBytesRead++;
            AppState.sessionBytesRead++;
        }
        return ret;
    }

    public final int read(byte b[], int off, int len) throws IOException {
        int ret = 0;
        if (b != null) {
            ret = source.read(b, off, len);
        }
        // Only a positive result is counted. A result of 0 or -1 (end of stream) leaves all three
        // counters unchanged, while a read returning 512 adds 512 to each.
        if (ret > 0) {
            AppState.totalBytesRead += ret;
            AppState.pageBytesRead += ret;
            AppState.sessionBytesRead += ret;
        }
        return ret;
    }

    public final int read(byte b[]) throws IOException {
        int ret = 0;
        if (b != null) {
            ret = source.read(b);
        }
        // Same counting rule as the offset variant: only a positive result reaches the counters.
        if (ret > 0) {
            AppState.totalBytesRead += ret;
            AppState.pageBytesRead += ret;
            AppState.sessionBytesRead += ret;
        }
        return ret;
    }

    public int available() throws IOException {
        return source.available();
    }

    public synchronized void mark(int readLimit) {
        source.mark(readLimit);
    }

    public synchronized void reset() throws IOException {
        source.reset();
    }

    public void close() throws IOException {
        // does not close the source stream
        super.close();
    }

    public boolean markSupported() {
        return source.markSupported();
    }
}
