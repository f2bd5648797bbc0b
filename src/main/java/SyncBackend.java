import java.io.File;

/**
 * Downloads stored files.
 */
public interface SyncBackend {

    /**
     * The stored file in a temporary file, reporting bytes to the monitor; null on failure.
     */
    File download(String accountKey, String accountUsername, String encryptionKey, String fileName, String parentPath,
                  String deviceName, long lastModified, long fileSize, String version, DecryptionMode mode,
                  ByteProgressListener monitor);
}
