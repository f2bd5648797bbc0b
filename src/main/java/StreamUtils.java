import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /**
     * Copies, reporting each chunk to the monitor and to the second listener when there is one;
     * stops when the monitor is cancelled.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize, ByteProgressListener monitor,
                            ByteProgressListener second) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read;
        while (!monitor.isCancelled() && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            monitor.addBytes(read);
            if (second != null) {
                second.addBytes(read);
            }
        }
    }
}
