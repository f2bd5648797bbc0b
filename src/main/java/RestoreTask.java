/*
 * Restores backed-up items of a device to local files in the background, reporting steps and byte
 * progress to a ProgressBar on the FX thread. call() first gathers the items under each selected
 * root, either by searching remote folders or by reading a category's metadata file. It then gives
 * each item a local target and reserves every target on disk before any download starts. Downloads
 * run one by one through the backend, and two inner listeners feed the shared currentItem,
 * completedSize and totalSize into the progress methods. Any failed item makes the task throw at
 * the end, and cancellation is checked between phases.
 */
import com.securitycoverage.model.Category;
import com.securitycoverage.model.CategoryBackupSetFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestoreTask extends BackgroundTask implements CancellableTask {

  /**
   * CATEGORIES switches to metadata-driven collection and category folders. Both LOCAL_DELETED
   * values keep only locally deleted items, and LOCAL_DELETED_ORIGINAL_LOCATION also restores each
   * item to its own local file. SINGLE_FILE sends every item to getFile().
   */
  public enum RestoreOption {
    SINGLE_FILE,
    MULTIPLE,
    LOCAL_DELETED_ORIGINAL_LOCATION,
    LOCAL_ALL_FILES_SPECIFIC_LOCATION,
    LOCAL_DELETED_SPECIFIC_LOCATION,
    CATEGORIES
  }

  private static final Logger LOGGER = LogManager.getLogger(RestoreTask.class);
  public static final String TITLE = "Restore Task";
  /**
   * Progress is sent only when it grows by more than MIN_PROGRESS_STEP over the last sent value,
   * or first reaches exactly 1. In-flight bytes count at MAX_INCOMPLETE_FRACTION, so with
   * totalSize 1000, completedSize 0 and 500 bytes read, the total is 0.98 × 500 / 1000 = 0.49.
   */
  private static final double MIN_PROGRESS_STEP = 0.001, MAX_INCOMPLETE_FRACTION = 0.98;
  private final Device device;
  private final Set<BackupItem> restoreRoots = new HashSet<>();
  private final ProgressBar progressBar;
  private final Set<RestoreOption> options;

  private final Map<File, BackupItem> restoredFiles = new HashMap<>();
  /**
   * Filled both when a placeholder cannot be created and when a download fails; a non-empty map at
   * the end fails the task.
   */
  private final Map<File, BackupItem> failedRestores = new HashMap<>();
  private final Map<File, String> failureMessages = new HashMap<>();
  /**
   * Targets that were on disk before the restore, as a SINGLE_FILE target may be. They are no
   * placeholders, so a failure or a cancellation leaves them in place.
   */
  private final Set<File> existingTargets = new HashSet<>();

  private final StringProperty messageProperty = new SimpleStringProperty("");

  /**
   * Reported after a fully successful restore; the empty-restore path reports COMPLETED
   * regardless.
   */
  private ProgressBar.RestoreStep completedStep = ProgressBar.RestoreStep.COMPLETED;

  private long totalSize = 0L;

  /**
   * Set by restoreFile and read by both progress methods and beginOperation; its size caps the
   * in-flight byte count.
   */
  private BackupItem currentItem;
  /**
   * completedSize sums the sizes of finished files; the other two are the last fractions sent for
   * the total and file bars, the thresholds for the next update.
   */
  private double completedSize, lastReportedProgress, currentFileProgress;

  public RestoreTask(Device device,
      Set<BackupItem> restoreRoots,
      ProgressBar restoreProgressBar,
      Set<RestoreOption> options) {
    this.device = device;
    this.restoreRoots.addAll(restoreRoots);
    this.progressBar = restoreProgressBar;
    this.options = options;
  }

  @Override
  protected Void call() throws Exception {
    reportStep(ProgressBar.RestoreStep.PREPARING);

    LOGGER.trace("Restore Options: {}", options);

    // Each collector puts a key for every root it processes, even one whose items were all
    // filtered out.
    Map<BackupItem, Set<BackupItem>> rawRestoreMap =
        options.contains(RestoreOption.CATEGORIES)
        ? collectCategoryRestoreMap()
        : collectRegularRestoreMap();

    // Nothing is on disk yet, so stopping here needs no cleanup.
    if(isCancelled()) {
      return null;
    }
    // After the cancellation check, an empty map means restoreRoots itself was empty.
    if(rawRestoreMap.isEmpty()) {
      LOGGER.trace("No files in the restore set");
      reportStep(ProgressBar.RestoreStep.COMPLETED);
      return null;
    }

    // From here on, every key in restoredFiles but the existingTargets is an empty placeholder
    // already created on disk. That is why cancellation must delete them.
    restoredFiles.putAll(createRestoreLocations(normalizeRestoreMap(rawRestoreMap)));

    if(isCancelled()) {
      restoredFiles.entrySet().stream()
          .filter(restoreOperation -> !existingTargets.contains(restoreOperation.getKey()))
          .forEach(restoreOperation -> FileRemover.delete(restoreOperation.getKey()));
      return null;
    }

    // Items whose placeholder failed went to failedRestores instead, so their sizes are left out
    // of the total.
    restoredFiles.values().stream().forEach(file -> totalSize = totalSize + file.getFileSize());
    LOGGER.trace("Restore set files: {}; Total Size: {};", restoredFiles.size(), SizeFormatter.Style.DEFAULT.format(totalSize));

    reportStep(ProgressBar.RestoreStep.RESTORING);
    // Files are restored one after another. Each call sets currentItem, which both progress
    // methods read.
    restoredFiles.entrySet().stream()
        .forEach(restoreOperation -> restoreFile(restoreOperation.getValue(), restoreOperation.getKey()));

    if(isCancelled()) {
      return null;
    }

    // The exception moves the task into failed(), which reports the FAILED step; the failure maps
    // stay readable through the getters.
    if(!failedRestores.isEmpty()) {
      failedRestores.entrySet().stream().forEach(
          restoreOperation -> LOGGER.warn("Failed to restore: {}; Size: {}; Restore Target: {}",
              MainApp.INSTANCE.getBackend().buildRemotePath(restoreOperation.getValue()),
              SizeFormatter.Style.DEFAULT.format(restoreOperation.getValue().getFileSize()),
              restoreOperation.getKey().getAbsolutePath()));
      throw new IllegalStateException("Some files could not be restored");
    }

    reportStep(completedStep);
    return null;
  }

  /**
   * call() runs off the FX thread, so every ProgressBar change is posted through runOnFxThread.
   */
  private void reportStep(ProgressBar.RestoreStep step) {
    MainApp.INSTANCE.runOnFxThread(() -> progressBar.setStep(step));
  }

  /**
   * With files of 600 and 400 bytes, finishing the first gives 600 / 1000 = 0.6, and the call with
   * 0 after the second gives exactly 1, which is always sent.
   */
  private void reportTotalProgress(double incompleteRestoreSize) {
    double actualIncompleteRestoreSize =
            incompleteRestoreSize > currentItem.getFileSize()
                    ? MAX_INCOMPLETE_FRACTION * currentItem.getFileSize()
                    : MAX_INCOMPLETE_FRACTION * incompleteRestoreSize;
    double actualProgress = (completedSize + actualIncompleteRestoreSize) / totalSize;

    if((actualProgress == 1 && lastReportedProgress != 1)
            || (actualProgress - MIN_PROGRESS_STEP > lastReportedProgress)) {
      lastReportedProgress = actualProgress;
      MainApp.INSTANCE.runOnFxThread(() -> progressBar.setTotalProgress(actualProgress));
    }
  }

  /**
   * The file fraction is not scaled, so it reaches 1 when the bytes read reach the file size: 300
   * of 300 gives 1, and 450 is clamped to 300.
   */
  private void reportFileProgress(double incompleteRestoreSize) {
    double actualIncompleteRestoreSize =
            incompleteRestoreSize > currentItem.getFileSize()
                    ? currentItem.getFileSize()
                    : incompleteRestoreSize;
    double actualProgress = actualIncompleteRestoreSize / currentItem.getFileSize();
    if((actualProgress == 1 && currentFileProgress != 1)
            || (actualProgress - MIN_PROGRESS_STEP > currentFileProgress)) {
      currentFileProgress = actualProgress;
      MainApp.INSTANCE.runOnFxThread(() -> progressBar.setFileProgress(actualProgress));
    }
  }

  /**
   * Resets the file threshold so the new operation's progress is reported from zero.
   */
  @Override
  public void beginOperation(ProgressBar.ProgressState currentOperation) {
    currentFileProgress = 0;
    MainApp.INSTANCE.runOnFxThread(() -> progressBar.setCurrentOperation(currentOperation, currentItem));
  }

  @Override
  protected void done() {
    MainApp.INSTANCE.getBackend().disconnect();
  }

  @Override
  protected void failed() {
    LOGGER.error("Failed to execute the Restore Task", getException());
    super.failed();
    reportStep(ProgressBar.RestoreStep.FAILED);
  }

  @Override
  protected void cancelled() {
    LOGGER.warn("Restore Task Cancelled");
    super.cancelled();
    reportStep(ProgressBar.RestoreStep.CANCELLED);
  }

  /**
   * The returns inside the lambdas skip only the current root or item. A file root is its own only
   * item; a folder root is expanded through searchFolder, and a null list fails the whole task.
   */
  private Map<BackupItem, Set<BackupItem>> collectRegularRestoreMap() {
    Map<BackupItem, Set<BackupItem>> restoreMap = new HashMap<>();
    restoreRoots.stream().forEach(restoreRoot -> {
      if(isCancelled()) {
        return;
      }
      restoreMap.put(restoreRoot, new HashSet<>());
      if(restoreRoot.isFile()) {
        if((options.contains(RestoreOption.LOCAL_DELETED_ORIGINAL_LOCATION)
                || options.contains(RestoreOption.LOCAL_DELETED_SPECIFIC_LOCATION))
                && !restoreRoot.isLocallyDeleted()) {
          return;
        }
        restoreMap.get(restoreRoot).add(restoreRoot);
      } else {
        List<BackupItem> treeContents =
                MainApp.INSTANCE.getBackend().searchFolder(restoreRoot, this);
        if(treeContents == null) {
          throw new IllegalStateException("Error retrieving file list for " + restoreRoot.getDisplayName());
        }
        treeContents.stream().forEach(file -> {
          if((options.contains(RestoreOption.LOCAL_DELETED_ORIGINAL_LOCATION)
                  || options.contains(RestoreOption.LOCAL_DELETED_SPECIFIC_LOCATION))
                  && !file.isLocallyDeleted()) {
            return;
          }
          restoreMap.get(restoreRoot).add(file);
        });
      }
    });
    return restoreMap;
  }

  /**
   * The metadata file is the one attached to the root, or is downloaded by the category id
   * followed by categoryMetadata.json, so id 7 gives 7categoryMetadata.json. Only selected entries
   * become items, named path.lastModified.size: a.txt changed at 100 with size 42 gives
   * a.txt.100.42. Cancellation while reading throws here rather than skipping.
   */
  private Map<BackupItem, Set<BackupItem>> collectCategoryRestoreMap() {
    Map<BackupItem, Set<BackupItem>> restoreMap = new HashMap<>();
    restoreRoots.forEach(restoreRoot -> {
      if(isCancelled()) {
        return;
      }
      Category category = restoreRoot.getCategory();
      File metadataFile =
          restoreRoot.getMetadataFile() != null
              ? restoreRoot.getMetadataFile()
              : new RemoteRequestBuilder().downloadFile(
                  AppSettings.INSTANCE.usernameProperty().getValue(),
                  AppSettings.INSTANCE.passwordProperty().getValue(),
                  device.getName(),
                  String.valueOf(category.getId()) + "categoryMetadata.json");
      if(metadataFile == null) {
        throw new IllegalStateException("Could not download the metadata file for category " + category.getId());
      }
      List<CategoryBackupSetFile> files = CategoryFiles.readFiles(metadataFile, category);
      if(isCancelled()) {
    	  throw new IllegalStateException("Cancelled by user during loading items.");
      }
      if(files == null) {
    	  throw new IllegalStateException("Error during loading categories files from file");
      }
      restoreMap.put(
          restoreRoot,
          files.stream()
              .filter(CategoryBackupSetFile::getSelected)
              .map(
                  file ->
                      new BackupItem(
                          restoreRoot,
                          file.getPath()
                              .concat(".")
                              .concat(String.valueOf(file.getLastModified()))
                              .concat(".")
                              .concat(String.valueOf(file.getSize())),
                          file.getPath(),
                          true,
                          false,
                          false))
              .collect(Collectors.toSet()));
    });

    return restoreMap;
  }

  /**
   * An item listed under two roots keeps the target from whichever root is visited last.
   */
  private Map<BackupItem, File> normalizeRestoreMap(Map<BackupItem, Set<BackupItem>> rawRestoreMap) {

    Map<BackupItem, File> normalizedRestoreMap = new HashMap<>();

    rawRestoreMap.forEach((selectedRestoreRoot, selectedRestoreRootContents) -> selectedRestoreRootContents.forEach(selectedRestoreRootContent -> {
      if(isCancelled()) {
        return;
      }
      normalizedRestoreMap.put(selectedRestoreRootContent, resolveTargetFile(selectedRestoreRoot, selectedRestoreRootContent));
    }));

    return normalizedRestoreMap;
  }

  /**
   * SINGLE_FILE is checked first, so it wins over every other option. Otherwise the folder comes
   * from buildRawLocation and the name is rebuilt from the item's local name as base plus
   * dot-extension, e.g. report.pdf under a raw location Docs/x gives Docs/report.pdf.
   */
  private File resolveTargetFile(BackupItem selectedRoot, BackupItem content) {
    if(options.contains(RestoreOption.SINGLE_FILE)) {
      return getFile();
    }
    if(options.contains(RestoreOption.LOCAL_DELETED_ORIGINAL_LOCATION)) {
      return content.getLocalFile();
    }
    File rawLocation = buildRawLocation(getFile(), selectedRoot, content);
    String originalCompleteFileName = content.getLocalName(),
            restoreFileName = FileNames.withoutExtension(originalCompleteFileName),
            restoreFileExtension = FileNames.hasExtension(originalCompleteFileName) ? "." + FileNames.extensionOf(originalCompleteFileName) : "",
            targetFileName = restoreFileName + restoreFileExtension;
    return new File(rawLocation.getParentFile(), targetFileName);
  }

  /**
   * For categories a leading " * " is dropped (" * Photos" gives Photos), and Photos(1), Photos(2)
   * and so on are tried while the folder exists. Folders are only made later in
   * createRestoreLocations, so every item of one category resolves to the same free name.
   */
  private File buildRawLocation(File rootPath, BackupItem selectionRoot, BackupItem pathComponent) {
    if(options.contains(RestoreOption.CATEGORIES)) {
      String categoryUIName = selectionRoot.getCategory().getName(),
              categoryActualName = categoryUIName.startsWith(" * ")
                      ? categoryUIName.substring(" * ".length())
                      : categoryUIName;
      File rootFolder = new File(rootPath, categoryActualName);
      int attempt = 1;
      while(rootFolder.exists()) {
        rootFolder = new File(rootPath, categoryActualName + "(" + attempt + ")");
        ++attempt;
      }
      return new File(rootFolder, FileNames.sanitizeName(pathComponent.getDisplayName()));
    }
    if(selectionRoot.isFile()) {
      return new File(rootPath, pathComponent.getLocalName());
    }
    if(selectionRoot.isDevice()) {
      return new File(rootPath, FileNames.sanitizeName(pathComponent.getDisplayName()));
    }
    return new File(new File(rootPath, selectionRoot.getLocalName()), FileNames.sanitizeName(pathComponent.getDisplayName()));
  }

  /**
   * The parent check decides success, since the result of mkdirs is not used. An IOException marks
   * that item failed under the name being tried and moves on; the returned map is keyed by the
   * name actually reserved.
   */
  private Map<File, BackupItem> createRestoreLocations(Map<BackupItem, File> normalizedRestoreMap) {
    Map<File, BackupItem> restoreLocations = new HashMap<>();
    normalizedRestoreMap.entrySet().forEach(restoreTarget -> {
      if(isCancelled()) {
        return;
      }
      File targetFile = restoreTarget.getValue();
      try {
        targetFile.getParentFile().mkdirs();
        if(!targetFile.getParentFile().exists() || !targetFile.getParentFile().isDirectory()) {
          throw new IOException("Could not create directory: " + targetFile.getParentFile().getAbsolutePath());
        }
        // createNewFile reserves the name on disk. If it already exists, the names "a(2).txt",
        // "a(3).txt" and so on are tried until one is free. With SINGLE_FILE the existing file is
        // kept as the target, and noted as no placeholder.
        if(options.contains(RestoreOption.SINGLE_FILE) && targetFile.exists()) {
          existingTargets.add(targetFile);
        }
        if(!targetFile.createNewFile() && !options.contains(RestoreOption.SINGLE_FILE)) {
          String originalCompleteFileName = targetFile.getName(),
                  fileNameWithoutExtension = FileNames.withoutExtension(originalCompleteFileName),
                  extension = FileNames.hasExtension(originalCompleteFileName) ? "." + FileNames.extensionOf(originalCompleteFileName) : "";
          int attemptNo = 2;
          do {
            targetFile = new File(targetFile.getParentFile(), fileNameWithoutExtension + "(" + attemptNo++ + ")" + extension);
          } while(!targetFile.createNewFile());
        }
        restoreLocations.put(targetFile, restoreTarget.getKey());
      } catch (IOException ex) {
        LOGGER.warn("Failed to create placeholder for restore file. Moving on.", ex);
        failedRestores.put(targetFile, restoreTarget.getKey());
      }
    });
    return restoreLocations;
  }

  /**
   * Fresh listeners per file start their byte counts at zero. On success the file's size joins
   * completedSize and the call with 0 sends the new total.
   */
  private void restoreFile(BackupItem restoreItem, File targetFile) {
    currentItem = restoreItem;
    try {
      boolean restored =
          MainApp.INSTANCE.getBackend().downloadFile(
              device,
              restoreItem,
              targetFile,
              new TotalProgressListener(),
              new FileProgressListener(),
              this);
      // A false result and a RestoreException both mark the file failed and delete its
      // placeholder; a target that existed before stays. Only the exception records a message.
      // Other exceptions leave the loop and fail the task.
      if(restored) {
        completedSize += restoreItem.getFileSize();
        reportTotalProgress(0);
      } else {
        failedRestores.put(targetFile, restoreItem);
        if(!existingTargets.contains(targetFile)) {
          FileRemover.delete(targetFile);
        }
      }
    } catch (RestoreException ex) {
      failedRestores.put(targetFile, restoreItem);
      failureMessages.put(targetFile, ex.getMessage());
      if(!existingTargets.contains(targetFile)) {
        FileRemover.delete(targetFile);
      }
    }
  }

  /**
   * Feeds both bars from one byte count, while FileProgressListener feeds only the file bar; both
   * report the task's cancellation state.
   */
  private final class TotalProgressListener implements ByteProgressListener {
    private long transferredBytes;

    @Override
    public void addBytes(int additionalBytes) {
      transferredBytes += additionalBytes;
      reportTotalProgress(transferredBytes);
      reportFileProgress(transferredBytes);
    }

    @Override
    public boolean isCancelled() {
      return RestoreTask.this.isCancelled();
    }
  }

  private final class FileProgressListener implements ByteProgressListener {
    private long transferredBytes;

    @Override
    public void addBytes(int additionalBytes) {
      transferredBytes += additionalBytes;
      reportFileProgress(transferredBytes);
    }

    @Override
    public boolean isCancelled() {
      return RestoreTask.this.isCancelled();
    }
  }

  /**
   * Both getters return the live maps, not copies.
   */
  public Map<File, BackupItem> getFailedRestores() {
    return failedRestores;
  }

  public Map<File, String> getFailureMessages() {
    return failureMessages;
  }

  /**
   * Takes effect only if set before call() reaches its final step.
   */
  public void setOnCompleted(ProgressBar.RestoreStep onCompleted) {
    this.completedStep = onCompleted;
  }
}
