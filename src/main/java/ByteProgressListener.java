/**
 * Callback that takes counts of added bytes and answers whether the work is cancelled;
 * DecryptionMode passes one to its copy.
 */
public interface ByteProgressListener {

    void addBytes(int additionalBytes);

    boolean isCancelled();
}
