/*
 * Serves restore requests against a remote backup server: the account's device list, folder
 * listings, folder and name searches, server paths built from item chains, and the download of one
 * file. Listing and search calls log in first and, if the client answers null, log in once more
 * and retry once. The search variants also check an enclosing task for cancellation around each
 * blocking step. Answers are split into BackupItems whose file names are decoded from server form
 * and then sorted. downloadFile works out the folder relative to the device and the file name from
 * the remote path. It then either copies a matching local copy or downloads and decrypts into the
 * locked target, reporting progress states.
 */
import com.securitycoverage.behavior.settings.ISetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteRestoreService implements RestoreBackend {

    private final static Logger LOGGER = LogManager.getLogger(RemoteRestoreService.class);
    private final RemoteCommandClient remoteClient = new RemoteCommandClientImpl();

    @Override
    public List<Device> fetchDevices(ISetting accountUsername, ISetting accountKey) {
        // login/get backup set
        final StatusBackend statusBackend = new RemoteRequestBuilder();
        // A null answer gives a null device list, which differs from an account with no devices,
        // which gives an empty list.
        final AccountInformation quotaAccountInformation = statusBackend.getAccountInformation(accountUsername.getValue(), accountKey.getValue());
        if (quotaAccountInformation == null) {
            return null;
        }

        final List<Device> restoreDevices = new ArrayList<>();
        quotaAccountInformation.getDevices().stream()
                .forEach(deviceInformation -> {
                    // A device whose name equals the sync device setting is shown under the
                    // this-device label. A separate flag records whether its name equals the
                    // computer name setting.
                    boolean syncDevice = AppSettings.INSTANCE.syncDeviceName().getValue().equals(deviceInformation.getName());
                    restoreDevices.add(new Device(deviceInformation.getName(),
                            syncDevice ? AppResources.THIS_DEVICE_NAME.textProperty().getValue() : deviceInformation.getName(),
                            deviceInformation.getDetails(),
                            AppSettings.INSTANCE.computerNameProperty().getValue().equals(deviceInformation.getName()),
                            syncDevice
                    ));
                });

        return restoreDevices;
    }

    @Override
    public List<BackupItem> listContents(BackupItem restoreRoot) {
        // Logs in before each request; a null answer triggers one more login and one retry.
        ensureLoggedIn();
        final String remotePath = buildRemotePath(restoreRoot);
        String answer = remoteClient.listFolder(remotePath);
        if (answer == null) {
            ensureLoggedIn();
            answer = remoteClient.listFolder(remotePath);
        }
        // Returns null if both attempts answered null.
        return parseListing(answer, restoreRoot, false);
    }

    @Override
    public List<BackupItem> searchFolder(BackupItem restoreRoot, FutureTask enclosingTask) {
        // Cancellation is checked around each blocking call. Null means cancelled or no answer,
        // which is distinct from an empty result.
        if (enclosingTask.isCancelled()) {
            return null;
        }
        ensureLoggedIn();
        if (enclosingTask.isCancelled()) {
            return null;
        }
        final String remotePath = buildRemotePath(restoreRoot);
        String answer = remoteClient.searchFolder(remotePath);
        // The retry is skipped once the task is cancelled, so a cancelled null answer reaches
        // parseListing and yields null.
        if (answer == null && !enclosingTask.isCancelled()) {
            ensureLoggedIn();
            if (enclosingTask.isCancelled()) {
                return null;
            }
            answer = remoteClient.searchFolder(remotePath);
            if (enclosingTask.isCancelled()) {
                return null;
            }
        }
        return parseListing(answer, restoreRoot, true);
    }

    @Override
    public List<BackupItem> searchByName(String needle, BackupItem haystack, FutureTask enclosingTask) {
        if (enclosingTask.isCancelled()) {
            return null;
        }
        ensureLoggedIn();
        if (enclosingTask.isCancelled()) {
            return null;
        }
        // Unlike searchFolder, the haystack item itself is passed to the client, not a remote
        // path.
        String answer = remoteClient.searchByName(needle, haystack);
        if (answer == null && !enclosingTask.isCancelled()) {
            ensureLoggedIn();
            if (enclosingTask.isCancelled()) {
                return null;
            }
            answer = remoteClient.searchByName(needle, haystack);
            if (enclosingTask.isCancelled()) {
                return null;
            }
        }
        return parseListing(answer, haystack, true);
    }

    private void ensureLoggedIn() {
        // Login details are read from the settings on every call.
        this.remoteClient.login(
                AppSettings.INSTANCE.serverHost(),
                AppSettings.INSTANCE.serverPort(),
                AppSettings.INSTANCE.usernameProperty(),
                AppSettings.INSTANCE.passwordProperty()
        );
    }

    /**
     * The answer holds one entry per CRLF-separated line, and a leading ':' marks a folder. An
     * empty answer yields an empty list, and no answer yields null. Search answers get native
     * separators. The result is always sorted.
     */
    private List<BackupItem> parseListing(String answer, BackupItem restoreRoot, boolean isSearchAnswer) {
        if (answer == null) {
            return null;
        }
        final List<BackupItem> contents = new ArrayList<>();
        if (!answer.isEmpty()) {
            // String.split drops trailing empty strings, so a final CRLF adds no empty entry.
            final String[] rawMessages = answer.split("\r\n");
            for (String rawMessage : rawMessages) {
                final String message = ServerNameCodec.convert(rawMessage);
                // entries prefixed with ':' are folders
                if (message.startsWith(":")) {
                    // The folder path keeps the server form without the ':'; decodeServerPath
                    // returns folder names unchanged.
                    final String folderPath = message.substring(":".length());
                    String folderName = decodeServerPath(restoreRoot, false, folderPath);
                    if (isSearchAnswer) {
                        folderName = toNativePath(folderName);
                    }
                    // Each child inherits its parent's extra-name-layer and local-availability
                    // flags.
                    contents.add(new BackupItem(restoreRoot, folderPath, folderName, false, restoreRoot.hasExtraNameLayer(), restoreRoot.isLocallyAvailable()));
                } else {
                    final String filePath = message;
                    String fileName = decodeServerPath(restoreRoot, true, filePath);
                    if (isSearchAnswer) {
                        fileName = toNativePath(fileName);
                    }
                    contents.add(new BackupItem(restoreRoot, filePath, fileName, true, restoreRoot.hasExtraNameLayer(), restoreRoot.isLocallyAvailable()));
                }
            }
        }
        BackupItem.sort(contents);

        return contents;
    }

    /**
     * Accepts files only and decodes the server name twice; a folder raises
     * IllegalArgumentException.
     */
    private String decodeServerFileName(BackupItem parent, boolean isFile, String serverName) {
        final String name;
        if (isFile) {
            name = ServerNameCodec.decode(ServerNameCodec.decode(serverName));
        } else {
            throw new IllegalArgumentException("Not allowed to restore folders, only files");
        }
        return name;
    }

    private String decodeServerPath(BackupItem parent, boolean isFile, String serverName) {
        final String path;
        // With an extra name layer, file names are decoded three times instead of twice; folder
        // names are returned unchanged in both cases.
        if (parent.hasExtraNameLayer()) {
            if (isFile) {
                path = ServerNameCodec.decode(ServerNameCodec.decode(ServerNameCodec.decode(serverName)));
            } else {
                path = serverName;
            }
        } else {
            if (isFile) {
                path = ServerNameCodec.decode(ServerNameCodec.decode(serverName));
            } else {
                path = serverName;
            }
        }
        return path;
    }

    private String toNativePath(String path) {
        // For example "docs/a.txt" becomes "docs\a.txt" where the separator is a backslash.
        String nativePath = path.replace("/", File.separator);
        // On systems where the root is the separator, an empty path becomes the root separator
        // itself.
        if (FileRemover.OsInfo.ROOT_IS_SEPARATOR && nativePath.isEmpty()) {
            nativePath = File.separator;
        }
        return nativePath;
    }

    @Override
    public String buildRemotePath(BackupItem restoreRoot) {
        // Walks parents up to the first device item and puts each server name in front of the
        // list. For example, device D, folder F and file X give "/D/F/X", and a device item alone
        // gives "/D". The parent chain must reach a device item.
        final StringBuilder pathBuilder = new StringBuilder();
        final List<String> pathToFolder = new ArrayList<>();

        BackupItem device = restoreRoot;
        BackupItem currentPathComponent = restoreRoot;

        // create list holding components of the path,
        // from folder to device
        // save the device path item
        while (!currentPathComponent.isDevice()) {
            pathToFolder.add(0, currentPathComponent.getServerName());
            device = currentPathComponent.getParent();
            currentPathComponent = currentPathComponent.getParent();
        }
        pathToFolder.add(0, device.getServerName());

        // create remote path representation:
        // path to folder, starting with device folder
        pathToFolder.stream().forEach(pathComponent ->
                pathBuilder.append("/")
                        .append(pathComponent)
        );

        return pathBuilder.toString();
    }

    @Override
    public void disconnect() {
        this.remoteClient.disconnect();
    }

    /**
     * Downloads a remote backed-up file.
     *
     * @param device               A device selected for restore
     *                             which contains the item which is being restored.
     * @param remoteFile           Remote file which is being downloaded.
     * @param localFile            The local file which must receive data from the server.
     * @param downloadMonitor      A monitor for reporting download progress.
     * @param decryptionMonitor    A monitor for reporting decryption progress.
     * @param enclosingTask        The encompassing restore task. Used to check for cancellation.
     */
    @Override
    public boolean downloadFile(Device device,
                      BackupItem remoteFile,
                      File localFile,
                      ByteProgressListener downloadMonitor,
                      ByteProgressListener decryptionMonitor,
                      CancellableTask enclosingTask
    ) throws RestoreException {

        // A task already cancelled returns false before any progress state is set.
        if (enclosingTask.isCancelled()) {
            return false;
        }

        enclosingTask.beginOperation(ProgressBar.ProgressState.PREPARING);

        final String remotePath = buildRemotePath(remoteFile);

        File temporaryFile = null;
        LOGGER.trace("Restoring: {}; Size: {}; Restore Target: {}", remotePath, SizeFormatter.Style.DEFAULT.format(remoteFile.getFileSize()), localFile.getAbsolutePath());
        int lastFolderSeparatorPosition;
        String machineRelativeParentPath;
        String fileNameWithMetadata;
        // determine path to folder and file name
        // determine path to folder (we do not need server path to device!)
        final String machineRelativeRemotePath = remotePath.substring(
                "/".length() * 2 + device.getName().length());
        lastFolderSeparatorPosition = machineRelativeRemotePath.lastIndexOf("/");

        // "docs/a.txt" has its last '/' at 4, giving parent "docs" and name "a.txt". With no '/'
        // or a leading one, the file counts as lying in the device root, with parent "/".
        if (lastFolderSeparatorPosition != -1 && lastFolderSeparatorPosition != 0) {
            machineRelativeParentPath = machineRelativeRemotePath.substring(
                    0, lastFolderSeparatorPosition);
            fileNameWithMetadata = machineRelativeRemotePath.substring(
                    machineRelativeParentPath.length() + "/".length());
        } else {
            // means file was saved on root of device folder
            machineRelativeParentPath = "/";
            fileNameWithMetadata = machineRelativeRemotePath;
        }

        // The name is decoded before the target file is opened, so a decoding exception leaves the
        // target untouched and skips the finally block.
        final String fileNameWithoutMetadata = decodeServerFileName(remoteFile, true, fileNameWithMetadata);

        // Opening the stream creates or truncates the target, and the channel lock is held for the
        // whole write.
        try (final FileOutputStream fileOutputStream = new FileOutputStream(localFile)) {
            // lock the restore target while writing to it
            try (final FileLock fileLock = fileOutputStream.getChannel().lock()) {
                if (enclosingTask.isCancelled()) {
                    return false;
                }
                // The local copy is used only if it is available and not deleted, is not the same
                // File object as the target, and matches the remote size and last-modified time
                // exactly; otherwise the file is downloaded.
                if (remoteFile.isLocallyAvailable()
                        && !remoteFile.isLocallyDeleted()
                        && remoteFile.getLocalFile() != localFile
                        && remoteFile.getFileSize() == remoteFile.getLocalFile().length()
                        && remoteFile.getLastModified() == remoteFile.getLocalFile().lastModified()) {
                    enclosingTask.beginOperation(ProgressBar.ProgressState.DECRYPTING);
                    try (final FileInputStream localInputStream = new FileInputStream(remoteFile.getLocalFile())) {
                        // Copies in 10240-byte chunks and reports progress to the decryption
                        // monitor, since this branch has no separate download step.
                        StreamUtils.copy(localInputStream,
                                fileOutputStream,
                                10240,
                                decryptionMonitor,
                                null
                        );
                    } catch (IOException ex) {
                        // A copy failure returns false; the finally block still runs.
                        LOGGER.warn("Local Copy Error", ex);
                        return false;
                    }
                } else {
                    enclosingTask.beginOperation(ProgressBar.ProgressState.DOWNLOADING);
                    final SyncBackend syncBackend = new SyncBackendImpl();
                    temporaryFile = syncBackend.download(
                            AppSettings.INSTANCE.passwordProperty().getValue(),
                            AppSettings.INSTANCE.usernameProperty().getValue(),
                            AppSettings.INSTANCE.encryptionKey().getValue(),
                            ServerNameCodec.convert(ServerNameCodec.convert(fileNameWithoutMetadata)),
                            ServerNameCodec.convert(ServerNameCodec.convert(machineRelativeParentPath)),
                            device.getName(),
                            remoteFile.getLastModified(),
                            remoteFile.getFileSize(),
                            null,
                            DecryptionMode.STANDARD,
                            downloadMonitor
                    );
                    // A null temporary file means the download failed.
                    if (temporaryFile == null) {
                        LOGGER.warn("Download Error");
                        return false;
                    }
                    if (enclosingTask.isCancelled()) {
                        return false;
                    }
                    // Decryption writes straight into the locked target stream.
                    enclosingTask.beginOperation(ProgressBar.ProgressState.DECRYPTING);
                    DecryptionMode.STANDARD.decrypt(temporaryFile, fileOutputStream, decryptionMonitor);
                }
                // Success requires that the task is still not cancelled after writing; a cancel
                // during decryption returns false even though data was written.
                return !enclosingTask.isCancelled();
            }
        } catch (IOException ex) {
            // IO failures are logged and fall through to the final false.
            LOGGER.warn("Restore Failed", ex);
        } finally {
            // Runs on every exit from the try, including early returns. temporaryFile is null on
            // the local-copy path or after a failed download, and the state ends at DONE.
            FileRemover.delete(temporaryFile);
            enclosingTask.beginOperation(ProgressBar.ProgressState.DONE);
        }

        return false;
    }
}
