/*
 * Background task that downloads one category's file-list metadata, parses it and fills a
 * CategoriesFilesEditor with tree items. call() first posts a cancellable download dialog,
 * downloads the metadata unless a file was passed in, then loadItems clears the editor, reads the
 * files and feeds them to the FX thread in batches while the worker waits for every batch to land.
 * Cancelling either dialog cancels the task, and each step checks isCancelled before going on.
 * failed() shows a too-many-files message for an OutOfMemoryError and a generic one otherwise, and
 * all outcomes close both dialogs.
 */
import com.securitycoverage.model.Category;
import com.securitycoverage.model.CategoryBackupSetFile;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.concurrent.Task;
import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoriesFileLoadTask extends Task<Void> {

    private final static Logger LOGGER = LogManager.getLogger(CategoriesFileLoadTask.class);
    private final static String TASK_NAME = "Load Categories Files Editor Task";
    /**
     * Tree items are added to the editor this many at a time, one FX-thread job per batch.
     */
    private static final int BATCH_SIZE = 1000;


    private final ProgressDialog downloadDialog = new ProgressDialog("DOWNLOADING FILELIST", "FileHopper is currently dowloading the category filelist.\nThis process could take several minutes. Please wait...", false, Message.Type.INFORMATION, true);
    private final ProgressDialog loadingDialog = new ProgressDialog("Please be patient, loading items", false);

    private final CategoriesFilesEditor categoriesFilesEditor;
    private final Device restoreDevice;
    private final Category category;
    /**
     * Written on the FX thread and polled by the worker thread, hence volatile.
     */
    private volatile boolean editorCleared = false;
    /**
     * Counts tree items added on the FX thread, so the worker can wait until every batch is in.
     */
    private final AtomicInteger addedCount = new AtomicInteger(0);
    /**
     * A non-null file given to the constructor skips the download; otherwise call() fills it, and
     * getMetadataFile returns it.
     */
    private File metadataFile;

    public CategoriesFileLoadTask(Device restoreDevice, Category category, CategoriesFilesEditor categoriesFilesEditor, File metadataFile) {
        this.categoriesFilesEditor = categoriesFilesEditor;
        this.category = category;
        this.restoreDevice = restoreDevice;
        this.metadataFile = metadataFile;
    }

    @Override
    protected Void call() throws Exception {

        LOGGER.trace("Started {}", TASK_NAME);

        // The dialog is only posted, so a cancel from it can arrive at any later point; that is
        // why isCancelled is checked after each step.
        confirmDownloadDialog();

        if (isCancelled()) {
            return null;
        }

        // download the metadata file if it has not already been passed in
        if (metadataFile == null) {
            RemoteRequestBuilder statusBackend = new RemoteRequestBuilder();
            // The remote name is the category id followed by a fixed suffix, for example id 7
            // requests "7categoryMetadata.json".
            metadataFile = statusBackend.downloadFile(AppSettings.INSTANCE.usernameProperty().getValue(),
                    AppSettings.INSTANCE.passwordProperty().getValue(),
                    restoreDevice.getName(),
                    String.valueOf(category.getId()) + "categoryMetadata.json");
        }

        // A failed download ends the task through failed(), which shows the loading-failed
        // message.
        if (metadataFile == null) {
            throw new IllegalStateException("Could not download the metadata file for category " + category.getId());
        }
        LOGGER.trace("{} result {}", TASK_NAME, metadataFile.getAbsolutePath());

        if (isCancelled()) {
            return null;
        }

        loadItems(metadataFile);

        return null;
    }

    protected void confirmDownloadDialog() {
        MainApp.INSTANCE.runOnFxThread(() -> {
            downloadDialog.show(MainApp.INSTANCE.getPrimaryStage());
            ProgressDialog.Result answer = downloadDialog.getResult();
            if (answer == ProgressDialog.Result.CANCELLED) {
                // Guarded so a task that has already finished is not cancelled.
                if (!isDone()) {
                    cancel();
                }
            }
        });
    }

    protected void confirmLoadingDialog() {
        MainApp.INSTANCE.runOnFxThread(() -> {
            loadingDialog.show(MainApp.INSTANCE.getPrimaryStage());
            ProgressDialog.Result answer = loadingDialog.getResult();
            if (answer == ProgressDialog.Result.CANCELLED) {
                if (!isDone()) {
                    cancel();
                }
            }
        });
    }


    protected void loadItems(File metadataFile) {

        // Shows the second cancellable dialog for the long item-loading phase.
        confirmLoadingDialog();

        // The editor must be cleared on the FX thread before any batch is added; the worker spins
        // until this job has set editorCleared.
        MainApp.INSTANCE.runOnFxThread(() -> {
            downloadDialog.close(ProgressDialog.Result.DONE);
            categoriesFilesEditor.clear();
            editorCleared = true;
        });

        while (!editorCleared) {
            ThreadUtils.pauseBriefly();
        }

        // Throwing ends call() at once; the cancel already set the task's final state.
        if (isCancelled()) {
            throw new IllegalStateException("Cancelled by user before loading items.");
        }

        List<CategoryBackupSetFile> files = CategoryFiles.readFiles(metadataFile, category);

        if (isCancelled()) {
            throw new IllegalStateException("Cancelled by user during loading items.");
        }

        if (files == null) {
            throw new IllegalStateException("Error during loading categories files from file");
        }

        // The full file list is handed over before the tree items arrive in batches.
        categoriesFilesEditor.setFiles(files, MainApp.INSTANCE);

        int numberOfFiles = files.size();

        // Runs numberOfFiles / 1000 + 1 batches: 2500 files give 3 batches (0-1000, 1000-2000,
        // 2000-2500), and 2000 files give 3 batches with an empty last one.
        IntStream.range(0, numberOfFiles / BATCH_SIZE + 1)
                .forEach(index -> {
                    if (isCancelled()) {
                        throw new IllegalStateException("Cancelled by user during loading items.");
                    }
                    int nextIndexCandidate = (index + 1) * BATCH_SIZE;

                    MainApp.INSTANCE.runOnFxThread(() -> {
                        // Checked again on the FX thread, since the job may run after a cancel.
                        if (isCancelled()) return;
                        List<TreeItem<CategoryBackupSetFile>> batch = files
                                .subList(index * BATCH_SIZE, nextIndexCandidate > numberOfFiles ? numberOfFiles : nextIndexCandidate)
                                .stream()
                                .map(categoryBackupSetFile -> new TreeItem<>(categoryBackupSetFile))
                                .collect(Collectors.toList());

                        categoriesFilesEditor.addItems(batch);
                        addedCount.addAndGet(batch.size());
                    });
                });

        // Waits until every posted batch has been added. With zero files the count already equals
        // zero, so this returns at once.
        while (addedCount.get() < numberOfFiles && !isCancelled()) {
            LOGGER.trace("Added {} out of {} files", addedCount, numberOfFiles);
            ThreadUtils.sleep(SizeFormatter.Timing.Delay.SHORT.toMillis());
        }
        LOGGER.trace("Added {} out of {} files", addedCount, numberOfFiles);
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        LOGGER.warn("Download cancelled by user.");

        // The busy indicator is shown and then hidden on a separate daemon thread, with any
        // exception logged by the handler.
        Thread cancelDownloadThread = new Thread(() -> {
            MainApp.INSTANCE.showBusy();
            MainApp.INSTANCE.hideBusy();
        }, "Cancel Download Thread");
        cancelDownloadThread.setUncaughtExceptionHandler(new LoggingExceptionHandler());
        cancelDownloadThread.setDaemon(true);
        cancelDownloadThread.start();


    }

    @Override
    protected void failed() {
        super.failed();
        LOGGER.error("Failed to load filelist.", getException());
        // An OutOfMemoryError counts as a list too large to load, so it gets its own message.
        if (getException() instanceof OutOfMemoryError) {
            showTooManyFiles();
        } else {
            showLoadingFailed();
        }
    }

    private void showLoadingFailed() {
        MainApp.INSTANCE.runOnFxThread(() -> {
            Message failureMessage = new Message("Loading Filelist Failed", Message.Type.WARNING);
            failureMessage.show(MainApp.INSTANCE.getPrimaryStage());
            downloadDialog.close(ProgressDialog.Result.CANCELLED);
            loadingDialog.close(ProgressDialog.Result.CANCELLED);
        });

    }

    private void showTooManyFiles() {
        MainApp.INSTANCE.runOnFxThread(() -> {
            Message tooManyFilesMessage = new Message("This category contains too many files.", Message.Type.WARNING);
            tooManyFilesMessage.show(MainApp.INSTANCE.getPrimaryStage());
            downloadDialog.close(ProgressDialog.Result.CANCELLED);
            loadingDialog.close(ProgressDialog.Result.CANCELLED);
        });
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        LOGGER.trace("Check Quota Task done");
        // Both dialogs are closed with DONE on success, the same way the failure messages close
        // them with CANCELLED.
        downloadDialog.close(ProgressDialog.Result.DONE);
        loadingDialog.close(ProgressDialog.Result.DONE);
    }

    public File getMetadataFile() {
        return metadataFile;
    }
}
