/*
 * Downloads a stored file over HTTP into a temporary file, passing each chunk to the progress
 * monitor. The file is returned only when the copy ends without the monitor being cancelled. On a
 * cancel or an IOException, the partial file is handed to FileRemover and null is returned.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SyncBackend over HTTP. The server sends the file encrypted; the version is not used.
 */
public class SyncBackendImpl implements SyncBackend {

    private static final Logger LOGGER = LogManager.getLogger(SyncBackendImpl.class);

    @Override
    public File download(String accountKey, String accountUsername, String encryptionKey, String fileName, String parentPath,
                         String deviceName, long lastModified, long fileSize, String version, DecryptionMode mode,
                         ByteProgressListener monitor) {
        File file = null;
        // The request sends the account, the encryption key, the device, the folder, the name, the
        // modification time and the size. The version and the mode are not sent.
        try (InputStream in = RemoteRequestBuilder.request(RemoteRequestBuilder.server(), "download", "user", accountUsername,
                "key", accountKey, "encryptionKey", encryptionKey, "device", deviceName, "parent", parentPath, "name", fileName,
                "modified", String.valueOf(lastModified), "size", String.valueOf(fileSize))) {
            file = File.createTempFile("restore", ".tmp");
            try (OutputStream out = new FileOutputStream(file)) {
                StreamUtils.copy(in, out, 10240, monitor, null);
            }
            // A cancel stops the copy early, so a partial file is never returned.
            if (!monitor.isCancelled()) {
                return file;
            }
        } catch (IOException ex) {
            LOGGER.warn("Could not download {}: {}", fileName, ex.toString());
        }
        // Reached after a cancel or any IOException. The file is still null here when the request
        // failed before the temporary file was created.
        FileRemover.delete(file);
        return null;
    }
}
