import com.securitycoverage.behavior.settings.ISetting;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Where backed-up devices, folders and files come from.
 */
public interface RestoreBackend {

    List<Device> fetchDevices(ISetting accountUsername, ISetting accountKey);

    List<BackupItem> listContents(BackupItem restoreRoot);

    List<BackupItem> searchFolder(BackupItem restoreRoot, FutureTask enclosingTask);

    List<BackupItem> searchByName(String needle, BackupItem haystack, FutureTask enclosingTask);

    String buildRemotePath(BackupItem restoreRoot);

    void disconnect();

    boolean downloadFile(Device device, BackupItem remoteFile, File localFile, ByteProgressListener downloadMonitor,
                         ByteProgressListener decryptionMonitor, CancellableTask enclosingTask) throws RestoreException;
}
