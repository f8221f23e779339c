package any.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads a stream to its end on a thread of its own, so that a child process never blocks on a full
 * pipe, and holds what it read until it is asked for.
 */
public class StreamSucker extends Thread {

    private final Reader reader;
    private final StringBuffer held = new StringBuffer();

    private StreamSucker(Reader reader) {
        this.reader = reader;
    }

    /** Starts reading the reader to its end in the background. */
    public static StreamSucker eatAndHold(Reader reader) {
        StreamSucker sucker = new StreamSucker(reader);
        // As a daemon, the thread never keeps the JVM alive when nobody joins it.
        sucker.setDaemon(true);
        sucker.start();
        return sucker;
    }

    public void run() {
        char[] buffer = new char[4096];
        int n;
        try {
            while ((n = reader.read(buffer)) != -1) {
                // held is only written here. join() in regurgitateStream waits for this loop to
                // end before held is read.
                held.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // the process closed the stream: what was read so far is held
        }
    }

    /** Waits for the end of the stream and gives what was read, in the platform's default charset. */
    public InputStream regurgitateStream() {
        try {
            join();
        } catch (InterruptedException e) {
            // When the wait is interrupted, the text read so far is returned and the interrupt
            // flag is set again.
            Thread.currentThread().interrupt();
        }
        // The text is encoded in the platform's default charset, so the caller must decode it with
        // that charset.
        return new ByteArrayInputStream(held.toString().getBytes());
    }
}
