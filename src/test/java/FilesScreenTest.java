/*
 * Drives the Files tab. It checks the device list and its refresh, the contents shown when folders
 * are expanded, a down server being reported, search results, and how ticking items changes the
 * selection panel and the Restore button. Before each test it selects the first tab and clears the
 * device selection so this computer is shown again. Tree items are reached by display name through
 * AppTestSupport.treeItem.
 */
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilesScreenTest {

    @BeforeEach
    void showFiles() throws Exception {
        AppTestSupport.start();
        AppTestSupport.fx(() -> ((TabPane) AppTestSupport.stage.getScene().lookup(".tab-pane")).getSelectionModel().select(0));
        AppTestSupport.settle();
        // Clearing the selection reloads this computer's device with a new tree.
        AppTestSupport.fx(() -> ((DeviceListView) AppTestSupport.node("#filesDevices")).getSelectionModel().clearSelection());
        AppTestSupport.settle();
    }

    private static RemoteFileBrowser browser() {
        return AppTestSupport.node("#filesBrowser");
    }

    private static List<String> shownNames(RemoteFileTree.FileBrowserItem item) {
        // Expands the item, waits for it to load, and returns its children's display names in the
        // order shown.
        AppTestSupport.fx(() -> item.setExpanded(true));
        AppTestSupport.waitUntil(item::isLoaded);
        return AppTestSupport.fx(() -> item.getChildren().stream().map(child -> child.getValue().getDisplayName()).toList());
    }

    @Test
    void startListsDevicesWithBackupsAndShowsThisComputer() {
        DeviceListView devices = AppTestSupport.node("#filesDevices");
        // This computer is listed first as "This device". empty-pc, which has no stored files, is
        // not listed.
        assertEquals(List.of("This device", "other-pc"), AppTestSupport.fx(() -> devices.getItems().stream().map(Device::getDisplayName).toList()));
        assertEquals("this-pc", AppTestSupport.fx(() -> devices.getValue().getName()));
        // The root's only child is the first folder of the stored local path, tmp for a temp
        // folder under /tmp.
        assertEquals(List.of("tmp"), shownNames(AppTestSupport.treeItem()));
    }

    @Test
    void refreshReloadsDevicesAndSelectingAnotherShowsItsFolders() throws Exception {
        // A device that appears on the server only after startup. The finally block removes its
        // file and folder.
        AppTestSupport.store("new-pc", "x.txt", "x");
        try {
            AppTestSupport.fx(() -> ((Button) AppTestSupport.node("#filesRefresh")).fire());
            AppTestSupport.settle();
            assertEquals("new-pc", AppTestSupport.device("files", "new-pc").getName());
            AppTestSupport.selectDevice("files", "other-pc");
            assertEquals(List.of("work"), shownNames(AppTestSupport.treeItem()));
            AppTestSupport.fx(() -> ((Button) AppTestSupport.node("#filesRefresh")).fire());
            AppTestSupport.settle();
            DeviceListView devices = AppTestSupport.node("#filesDevices");
            // After the second refresh, other-pc is still the one and only selected device.
            assertEquals(List.of("other-pc"), AppTestSupport.fx(() -> devices.getSelectionModel().getSelectedIndices().stream()
                    .map(index -> devices.getItems().get(index).getName()).toList()));
        } finally {
            // The stored name is x.txt followed by the time and the size 1 that store added.
            Files.delete(AppTestSupport.data.resolve("tester/devices/new-pc/x.txt." + AppTestSupport.MODIFIED + ".1"));
            Files.delete(AppTestSupport.data.resolve("tester/devices/new-pc"));
        }
    }

    @Test
    void expandingListsContentsAndAServerThatIsDownIsReported() throws Exception {
        AppTestSupport.selectDevice("files", "other-pc");
        // The folders and files of work, in the order the tree shows them.
        assertEquals(List.of("old", "plan.txt", "report.txt"), shownNames(AppTestSupport.treeItem("work")));
        String port = AppSettings.INSTANCE.serverPort().get();
        ServerSocket down = new ServerSocket(0);
        down.close();
        // Opening and then closing a server socket gives a port with nothing listening, so
        // requests there fail.
        AppSettings.INSTANCE.serverPort().set(String.valueOf(down.getLocalPort()));
        // treeItem expands only the items above old, which were already loaded earlier in this
        // test. old itself is expanded next, against the dead port.
        RemoteFileTree.FileBrowserItem old = AppTestSupport.treeItem("work", "old");
        try {
            AppTestSupport.fx(() -> old.setExpanded(true));
            // The failed load of old is reported in a dialog, which is closed with OK.
            AppTestSupport.answer(AppResources.DEVICES_UNAVAILABLE.textProperty().get(), "OK");
        } finally {
            // The working port is put back even when the dialog never appears.
            AppSettings.INSTANCE.serverPort().set(port);
        }
    }

    @Test
    void searchShowsResultsAndAnEmptySearchReloads() {
        SearchBox search = browser().getSearchField();
        AppTestSupport.fx(() -> {
            // "C.TXT" finds c.txt, so search ignores case.
            search.setText("C.TXT");
            search.fireEvent(new ActionEvent());
        });
        AppTestSupport.settle();
        RemoteFileTree.FileBrowserItem results = AppTestSupport.treeItem("Search results");
        // A result is named by its stored path without the leading '/' and without the ".1"
        // suffix.
        assertEquals(List.of(AppTestSupport.local.toString().substring(1) + "/docs/sub/c.txt"), shownNames(results));
        AppTestSupport.fx(() -> {
            search.setText("");
            search.fireEvent(new ActionEvent());
        });
        AppTestSupport.settle();
        // An empty search brings back the normal tree.
        assertEquals(List.of("tmp"), shownNames(AppTestSupport.treeItem()));
    }

    @Test
    void tickingUpdatesTheSelectionAndEnablesRestore() {
        Button restore = AppTestSupport.node("#filesRestore");
        // Nothing is ticked yet, so Restore is disabled.
        assertTrue(restore.isDisabled());
        RemoteFileTree.FileBrowserItem a = AppTestSupport.treeItem(AppTestSupport.localPath("docs", "a.txt"));
        RemoteFileTree.FileBrowserItem b = AppTestSupport.treeItem(AppTestSupport.localPath("docs", "b.txt"));
        AppTestSupport.fx(() -> a.setSelected(true));
        // One ticked file shows its name in the first label of the selection panel, and two show a
        // count.
        assertEquals("Name: a.txt", AppTestSupport.fx(() -> ((Label) browser().getSelectionPanel().getChildren().get(0)).getText()));
        assertFalse(restore.isDisabled());
        AppTestSupport.fx(() -> b.setSelected(true));
        assertEquals("2 items selected", AppTestSupport.fx(() -> ((Label) browser().getSelectionPanel().getChildren().get(0)).getText()));
        AppTestSupport.fx(() -> {
            a.setSelected(false);
            b.setSelected(false);
        });
        // Unticking both disables Restore again.
        assertTrue(restore.isDisabled());
        // A ticked folder with one file unticked is partly ticked: its ticked items are the roots.
        RemoteFileTree.FileBrowserItem docs = AppTestSupport.treeItem(AppTestSupport.localPath("docs"));
        // Both changes run in one FX job, so the label is read only after both.
        AppTestSupport.fx(() -> {
            docs.setSelected(true);
            a.setSelected(false);
        });
        assertEquals("2 items selected", AppTestSupport.fx(() -> ((Label) browser().getSelectionPanel().getChildren().get(0)).getText()));
        assertEquals(Set.of("b.txt", "sub"), AppTestSupport.fx(() -> browser().getFileTree().getSelectedRestoreRoots().stream()
                .map(BackupItem::getDisplayName).collect(Collectors.toSet())));
    }
}
