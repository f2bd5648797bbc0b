/*
 * Tests for the client's rules: how a selection of backup items is classified, how stored names
 * yield size, time and display names, and how local paths and deletion are judged. They also check
 * how CSV cells are quoted, how category metadata is read and written back, and how the backend
 * reacts to bad credentials, a restarted server and a port where nothing listens. The three item
 * fields form a shared device, folder and file tree. JUnit 5 creates a fresh instance for each
 * test method by default, so these items are rebuilt for every test.
 */
import com.securitycoverage.model.Category;
import com.securitycoverage.model.CategoryBackupSetFile;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {

    private final BackupItem thisComputer = Device.resolve(new Device("pc", "This device", 1, true, true));
    private final BackupItem folder = new BackupItem(thisComputer, "docs", "docs", false, true, true);
    /**
     * The stored name carries extra dot parts after the display name "a.b.txt". The tests below
     * expect its last part to be the size (12) and the one before it the last-modified time
     * (1700).
     */
    private final BackupItem file = new BackupItem(folder, "a.b.txt.1.1700.12", "a.b.txt", true, true, true);

    @Test
    void selectionTypes() {
        BackupItem other = new BackupItem(thisComputer, "music", "music", false, true, true);
        assertEquals(SelectionType.NONE, SelectionType.of(Set.of()));
        assertEquals(SelectionType.SINGLE_FILE, SelectionType.of(Set.of(file)));
        assertEquals(SelectionType.SINGLE_FOLDER, SelectionType.of(Set.of(folder)));
        assertEquals(SelectionType.DEVICE_ROOT, SelectionType.of(Set.of(thisComputer)));
        // Two folders give MULTIPLE_FOLDERS, while one folder plus a file gives MIXED instead.
        assertEquals(SelectionType.MULTIPLE_FOLDERS, SelectionType.of(Set.of(folder, other)));
        assertEquals(SelectionType.MIXED, SelectionType.of(Set.of(other, file)));
    }

    @Test
    void storedNamesGiveSizeTimeAndNames() {
        assertEquals(12, file.getFileSize());
        assertEquals(1700, file.getLastModified());
        // A folder reports size 0 even though it holds the file.
        assertEquals(0, folder.getFileSize());
        // Three decode passes on the server name are expected to give back the plain display name.
        assertEquals("a.b.txt", ServerNameCodec.decode(ServerNameCodec.decode(ServerNameCodec.decode(file.getServerName()))));
        // A plain "e" followed by a combining acute accent must become the single precomposed "é",
        // which is Unicode NFC form.
        assertEquals("\u00e9.txt", ServerNameCodec.convert("e\u0301.txt"));
        assertEquals("a.b", FileNames.withoutExtension("a.b.txt"));
        assertEquals("txt", FileNames.extensionOf("a.b.txt"));
        // A name made only of a leading dot and a word does not count as having an extension.
        assertFalse(FileNames.hasExtension(".profile"));
        // The colon and the question mark become underscores, but the slash is kept.
        assertEquals("a_b/c_", FileNames.sanitizeName("a:b/c?"));
    }

    @Test
    void localPathsAndDeletedFiles() throws Exception {
        // The local file is built from the folder chain under the device root, so "docs" plus the
        // file's display name gives /docs/a.b.txt.
        assertEquals(new File("/docs/a.b.txt"), file.getLocalFile());
        assertTrue(file.hasOriginalLocation());
        // Nothing exists at /docs/a.b.txt, so the file counts as deleted locally.
        assertTrue(file.isLocallyDeleted());
        Path present = Files.createTempFile("present", ".txt");
        // Dropping the first character of the temp folder path (the leading separator on Unix-like
        // systems) lets root-relative joining lead back to the real temp folder.
        BackupItem tmp = new BackupItem(thisComputer, "tmp", present.getParent().toString().substring(1), false, true, true);
        // The temp file really exists there, so it is not reported as deleted.
        assertFalse(new BackupItem(tmp, "x.1.1.1", present.getFileName().toString(), true, true, true).isLocallyDeleted());
        // The device is built with both flags false, and its file item is expected to have no
        // original location and never to count as deleted.
        BackupItem elsewhere = new BackupItem(Device.resolve(new Device("o", "o", 1, false, false)), "x.1.1", "x", true, false, false);
        assertFalse(elsewhere.hasOriginalLocation());
        assertFalse(elsewhere.isLocallyDeleted());
    }

    @Test
    void csvQuotesCellsThatNeedIt() throws Exception {
        File csv = Files.createTempFile("report", ".csv").toFile();
        // Cells containing a comma, a quote or a newline are wrapped in quotes, with inner quotes
        // doubled. Rows end in CRLF, while a newline inside a cell is kept as is.
        assertTrue(CsvWriter.write(csv, new String[] {"a", "b"}, new String[][] {{"x,y", "say \"hi\""}, {"two\nlines", "plain"}}));
        assertEquals("a,b\r\n\"x,y\",\"say \"\"hi\"\"\"\r\n\"two\nlines\",plain\r\n", Files.readString(csv.toPath()));
        // Writing to a directory must return false rather than throw.
        assertFalse(CsvWriter.write(csv.getParentFile(), new String[] {"a"}, new String[0][]));
    }

    @Test
    void metadataIsReadAndSavedBack() throws Exception {
        Path dir = Files.createTempDirectory("metadata");
        Files.writeString(dir.resolve("bad.json"), "{not json");
        Files.writeString(dir.resolve("list.json"), "[{\"id\":3,\"name\":\"Photos\"}]");
        Files.writeString(dir.resolve("3.json"), "{\"id\":3,\"files\":[{\"path\":\"p/a.jpg\",\"lastModified\":5,\"size\":7,\"selected\":true}]}");
        // A null, missing or malformed file gives null in each case.
        assertNull(CategoryFiles.readCategories(null));
        assertNull(CategoryFiles.readCategories(dir.resolve("missing.json").toFile()));
        assertNull(CategoryFiles.readCategories(dir.resolve("bad.json").toFile()));
        Category photos = CategoryFiles.readCategories(dir.resolve("list.json").toFile()).get(0);
        assertEquals(3, photos.getId());
        List<CategoryBackupSetFile> files = CategoryFiles.readFiles(dir.resolve("3.json").toFile(), photos);
        // Setting the selection to the value it was read with (true) does not mark it modified;
        // only a real change does.
        files.get(0).setSelected(true);
        assertFalse(files.get(0).isSelectionModified());
        files.get(0).setSelected(false);
        assertTrue(files.get(0).isSelectionModified());
        // The files are saved over the same JSON file, and reading it back must keep path, size
        // and time along with the new unselected state.
        CategoryFiles.save(files, photos.getId(), dir.resolve("3.json").toFile());
        CategoryBackupSetFile saved = CategoryFiles.readFiles(dir.resolve("3.json").toFile(), photos).get(0);
        assertEquals("p/a.jpg", saved.getPath());
        assertEquals(7, saved.getSize());
        assertEquals(5, saved.getLastModified());
        assertFalse(saved.getSelected());
    }

    @Test
    void protocolErrorsAndALostSession() throws Exception {
        // Starts the shared app and the local backup server that the backend calls below use.
        AppTestSupport.start();
        StatusBackend status = new RemoteRequestBuilder();
        // Wrong credentials give null instead of an exception.
        assertNull(status.getAccountInformation(AppTestSupport.USER, "wrong"));
        assertNull(status.downloadFile(AppTestSupport.USER, AppTestSupport.KEY, "other-pc", "missing.json"));
        RestoreBackend backend = MainApp.INSTANCE.getBackend();
        BackupItem otherPc = Device.resolve(new Device("other-pc", "other-pc", 3, false, false));
        assertNull(backend.fetchDevices(AppSettings.INSTANCE.usernameProperty(), () -> "wrong"));
        assertEquals("work", backend.listContents(otherPc).get(0).getDisplayName());
        // A new server forgets the sessions: the listing logs in again once.
        int port = AppTestSupport.server.getAddress().getPort();
        AppTestSupport.server.stop(0);
        AppTestSupport.server = BackupServer.start(AppTestSupport.data, port);
        assertEquals("work", backend.listContents(otherPc).get(0).getDisplayName());
        // No answer, even after logging in again, gives null.
        ServerSocket down = new ServerSocket(0);
        down.close();
        AppSettings.INSTANCE.serverPort().set(String.valueOf(down.getLocalPort()));
        try {
            // The task is never run; it is only passed to the search calls.
            FutureTask<Void> task = new FutureTask<>(() -> null);
            assertNull(backend.listContents(otherPc));
            assertNull(backend.searchFolder(otherPc, task));
            assertNull(backend.searchByName("report", otherPc, task));
        } finally {
            // Restores the working port so that later use of the shared settings reaches the
            // server.
            AppSettings.INSTANCE.serverPort().set(String.valueOf(port));
        }
    }
}
