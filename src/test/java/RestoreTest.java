/*
 * Runs restores both directly through RestoreTask and through the Files screen's Restore button.
 * It covers a single file, a folder into a target with an existing file, and this computer's files
 * back to their original place. It also covers cancelling a restore that hangs on a silent server,
 * refusing to leave the tab or close the window during one, and a failing file with its CSV
 * report. Before each test it shows the Files tab, reloads this computer and makes a new empty
 * target folder.
 */
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestoreTest {

    private Path target;

    @BeforeEach
    void showFiles() throws Exception {
        AppTestSupport.start();
        AppTestSupport.fx(() -> tabs().getSelectionModel().select(0));
        AppTestSupport.settle();
        AppTestSupport.fx(() -> ((DeviceListView) AppTestSupport.node("#filesDevices")).getSelectionModel().clearSelection());
        AppTestSupport.settle();
        // Each test gets its own new, empty target folder.
        target = Files.createTempDirectory("target");
    }

    private static TabPane tabs() {
        return (TabPane) AppTestSupport.stage.getScene().lookup(".tab-pane");
    }

    private static BackupItem item(String... names) {
        // The BackupItem behind the tree item reached by these display names.
        return AppTestSupport.treeItem(names).getValue();
    }

    @Test
    void restoresOneFileDecrypted() throws Exception {
        AppTestSupport.selectDevice("files", "other-pc");
        File file = target.resolve("saved.txt").toFile();
        // SINGLE_FILE writes the one root under the chosen file name, saved.txt here, with the
        // content the server stores.
        AppTestSupport.restoreTask("other-pc", Set.of(item("work", "report.txt")), file, RestoreTask.RestoreOption.SINGLE_FILE).run();
        assertEquals("report body", Files.readString(file.toPath()));
    }

    @Test
    void restoresAFolderTreeIntoAFolderBesideExistingFiles() throws Exception {
        AppTestSupport.selectDevice("files", "other-pc");
        // An existing report.txt in the target that the restore must not overwrite.
        Files.writeString(target.resolve("report.txt"), "kept");
        // As the screen does for one folder: the folder's contents are the roots.
        Set<BackupItem> roots = new HashSet<>(item("work").getChildItems());
        RestoreTask task = AppTestSupport.restoreTask("other-pc", roots, target.toFile(), RestoreTask.RestoreOption.MULTIPLE);
        task.run();
        task.get();
        assertEquals("kept", Files.readString(target.resolve("report.txt")));
        // The restored copy gets the name report(2).txt instead of replacing the existing file.
        assertEquals("report body", Files.readString(target.resolve("report(2).txt")));
        assertEquals("plan body", Files.readString(target.resolve("plan.txt")));
        // Subfolders are recreated below the target.
        assertEquals("old notes", Files.readString(target.resolve("old/notes.txt")));
    }

    @Test
    void restoresOnlyDeletedFilesToTheirOriginalPlaceAndCopiesUnchangedOnes() throws Exception {
        Path docs = AppTestSupport.local.resolve("docs");
        Files.createDirectories(docs);
        // docs exists locally with a changed a.txt, while b.txt and sub/c.txt are missing.
        Files.writeString(docs.resolve("a.txt"), "ALPHA");
        RemoteFileTree.FileBrowserItem folder = AppTestSupport.treeItem(AppTestSupport.localPath("docs"));
        try {
            AppTestSupport.fx(() -> folder.setSelected(true));
            AppTestSupport.fx(() -> ((Button) AppTestSupport.node("#filesRestore")).fire());
            // The screen's restore of the ticked folder ends with the completion dialog, closed
            // with OK.
            AppTestSupport.answer(AppResources.RESTORE_COMPLETED.textProperty().get(), "OK");
            // The present a.txt keeps its local content, and only the missing files come from the
            // server.
            assertEquals("ALPHA", Files.readString(docs.resolve("a.txt")));
            assertEquals("bravo", Files.readString(docs.resolve("b.txt")));
            assertEquals("charlie", Files.readString(docs.resolve("sub/c.txt")));
            // A present file with the stored size and time is copied, not downloaded.
            docs.resolve("a.txt").toFile().setLastModified(AppTestSupport.MODIFIED);
            File copy = target.resolve("a.txt").toFile();
            AppTestSupport.restoreTask("this-pc", Set.of(item(AppTestSupport.localPath("docs", "a.txt"))), copy, RestoreTask.RestoreOption.SINGLE_FILE).run();
            // The copy holds the local "ALPHA", not the stored "alpha". Both are 5 bytes, matching
            // the stored size, and the time was just set to MODIFIED.
            assertEquals("ALPHA", Files.readString(copy.toPath()));
        } finally {
            // Children are deleted before their folders. The empty name resolves to docs itself,
            // so it is removed last.
            for (String name : new String[] {"sub/c.txt", "sub", "a.txt", "b.txt", ""}) {
                Files.deleteIfExists(docs.resolve(name));
            }
        }
    }

    /**
     * Starts a restore of this computer to its original place against a server that never answers.
     */
    private static ServerSocket startHangingRestore() throws Exception {
        // The root item of this computer's tree, ticked below so the whole device is restored.
        RemoteFileTree.FileBrowserItem root = AppTestSupport.treeItem();
        ServerSocket silent = AppTestSupport.silentServer();
        // From here on, requests go to the silent server and wait.
        AppSettings.INSTANCE.serverPort().set(String.valueOf(silent.getLocalPort()));
        AppTestSupport.fx(() -> root.setSelected(true));
        AppTestSupport.fx(() -> ((Button) AppTestSupport.node("#filesRestore")).fire());
        // Cancel becoming enabled shows that the restore is running.
        AppTestSupport.waitUntil(() -> !((Button) AppTestSupport.node("#filesCancel")).isDisabled());
        return silent;
    }

    private static void cancelRestore(ServerSocket silent) throws Exception {
        // runLater returns at once, so the test can go on to answer the confirmation that the
        // click shows.
        Platform.runLater(() -> ((Button) AppTestSupport.node("#filesCancel")).fire());
        AppTestSupport.answer(AppResources.CANCEL_RESTORE_CONFIRMATION.textProperty().get(), "Yes");
        // The server goes once the cancel has interrupted the restore, so that its failing login cannot end it first.
        AppTestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Save Task") && thread.isInterrupted()));
        silent.close();
        // Points the port back at the running server for later tests.
        AppSettings.INSTANCE.serverPort().set(String.valueOf(AppTestSupport.server.getAddress().getPort()));
    }

    @Test
    void cancelsARunningRestore() throws Exception {
        ServerSocket silent = startHangingRestore();
        cancelRestore(silent);
        ProgressBar progress = AppTestSupport.node("#filesProgress");
        // The first label of the progress bar reads "Cancelled" once the restore has stopped.
        AppTestSupport.waitUntil(() -> AppTestSupport.fx(() -> ((Label) progress.getChildren().get(0)).getText()).equals("Cancelled"));
        // Cancel is disabled again once the restore has ended.
        assertTrue(((Button) AppTestSupport.node("#filesCancel")).isDisabled());
    }

    @Test
    void leavingTheScreenOrClosingTheWindowDuringARestoreIsRefused() throws Exception {
        ServerSocket silent = startHangingRestore();
        try {
            AppTestSupport.fx(() -> tabs().getSelectionModel().select(1));
            AppTestSupport.answer(AppResources.LEAVE_DURING_RESTORE.textProperty().get(), "OK");
            // Switching to the second tab is refused with a dialog, and the first tab stays
            // selected.
            assertEquals(0, AppTestSupport.fx(() -> tabs().getSelectionModel().getSelectedIndex()));
            // A close request on the main window is refused the same way, and the window stays
            // showing.
            AppTestSupport.fx(() -> AppTestSupport.stage.fireEvent(new WindowEvent(AppTestSupport.stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
            AppTestSupport.answer(AppResources.CLOSE_DURING_RESTORE.textProperty().get(), "OK");
            assertTrue(AppTestSupport.stage.isShowing());
        } finally {
            // Cancelling in finally keeps the hanging restore and the silent port from outliving
            // the test.
            cancelRestore(silent);
        }
    }

    @Test
    void aFailingFileFailsTheRestoreAndIsInTheErrorReport() throws Exception {
        AppTestSupport.selectDevice("files", "other-pc");
        Set<BackupItem> roots = Set.of(item("work", "report.txt"), item("work", "plan.txt"));
        // plan.txt's stored name: its path, then the time and the size 9.
        Path stored = AppTestSupport.data.resolve("tester/devices/other-pc/work/plan.txt." + AppTestSupport.MODIFIED + ".9");
        Path moved = stored.resolveSibling("moved");
        // With its stored file moved away, plan.txt cannot be downloaded while report.txt still
        // can. The finally block moves it back.
        Files.move(stored, moved);
        try {
            RestoreTask task = AppTestSupport.restoreTask("other-pc", roots, target.toFile(), RestoreTask.RestoreOption.MULTIPLE);
            task.run();
            // One failed file fails the whole task, so get throws ExecutionException, yet the
            // other file was still restored.
            assertThrows(ExecutionException.class, task::get);
            assertEquals("report body", Files.readString(target.resolve("report.txt")));
            assertFalse(Files.exists(target.resolve("plan.txt")));
            // The report as the screen writes it: name, folder, reason.
            File report = target.resolve("report.csv").toFile();
            // One row for each failed file: its name, its parent folder, and its failure message
            // or the fallback text when it has none.
            String[][] rows = task.getFailedRestores().keySet().stream().map(file -> new String[] {file.getName(),
                    file.getParentFile().getAbsolutePath(), task.getFailureMessages().getOrDefault(file, "Unknwon")}).toArray(String[][]::new);
            assertTrue(CsvWriter.write(report, new String[] {"File Name", "File Path", "Reason for failure"}, rows));
            // A header and one row, each ended by \r\n. plan.txt has no message, so its reason is
            // the fallback text.
            assertEquals("File Name,File Path,Reason for failure\r\nplan.txt," + target + ",Unknwon\r\n", Files.readString(report.toPath()));
            // A single file that fails onto a file the user chose to replace leaves that file.
            File mine = target.resolve("mine.txt").toFile();
            Files.writeString(mine.toPath(), "mine");
            AppTestSupport.restoreTask("other-pc", Set.of(item("work", "plan.txt")), mine, RestoreTask.RestoreOption.SINGLE_FILE).run();
            // Checks only that mine.txt still exists after the failed single-file restore, not its
            // content.
            assertTrue(mine.exists());
        } finally {
            Files.move(moved, stored);
        }
    }
}
