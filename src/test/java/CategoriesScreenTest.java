/*
 * Drives the Categories tab on other-pc. It checks that the categories are listed, opens one in
 * the files editor and filters it by search, saves a changed selection, and restores categories
 * into folders named after them. Before each test it selects the second tab, hides any open
 * dialog, selects other-pc, cancels pending changes and refreshes. Cells are found by the Category
 * they show and opened with a synthetic double click.
 */
import com.securitycoverage.model.Category;
import com.securitycoverage.model.CategoryBackupSetFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CategoriesScreenTest {

    private final CategoryBrowser browser;
    private final CategoriesFilesEditor editor;

    /**
     * JUnit makes a new instance for each test, but start returns at once after the first time, so
     * the same shared nodes are looked up every time.
     */
    CategoriesScreenTest() throws Exception {
        AppTestSupport.start();
        browser = AppTestSupport.node("#categoriesBrowser");
        editor = AppTestSupport.node("#categoriesEditor");
    }

    @BeforeEach
    void showOtherDevice() {
        AppTestSupport.fx(() -> ((TabPane) AppTestSupport.stage.getScene().lookup(".tab-pane")).getSelectionModel().select(1));
        AppTestSupport.settle();
        // This computer has no categories: a warning says so.
        AppTestSupport.fx(() -> AppTestSupport.dialogs().forEach(pane -> pane.getScene().getWindow().hide()));
        AppTestSupport.selectDevice("categories", "other-pc");
        // Cancelling first drops edits a previous test may have left, and the refresh then reloads
        // the lists.
        AppTestSupport.fx(() -> ((Button) AppTestSupport.node("#categoriesCancelChanges")).fire());
        AppTestSupport.fx(() -> ((Button) AppTestSupport.node("#categoriesRefresh")).fire());
        AppTestSupport.settle();
    }

    private static List<String> names(List<Category> categories) {
        return categories.stream().map(Category::getName).collect(Collectors.toList());
    }

    /**
     * The category's shown cell, or null while the list has none for it.
     */
    private Node cell(String name) {
        // Only cells currently showing a Category with that name count. List cells exist only for
        // rows being shown.
        return browser.lookupAll(".list-cell").stream()
                .filter(cell -> ((ListCell<?>) cell).getItem() instanceof Category category && category.getName().equals(name))
                .findFirst().orElse(null);
    }

    /**
     * Double-clicks the category's cell, on the FX thread.
     */
    private void activate(String name) {
        // A synthetic MOUSE_CLICKED with the primary button, a click count of 2 and the primary
        // button marked down, fired directly at the cell.
        cell(name).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    private void open(String name) {
        AppTestSupport.waitUntil(() -> AppTestSupport.fx(() -> cell(name) != null));
        AppTestSupport.fx(() -> activate(name));
        // The wait expects exactly two files in the editor, which is how many Work has, so this
        // helper only fits that category.
        AppTestSupport.waitUntil(() -> AppTestSupport.fx(() -> editor.getParent().isVisible() && editor.getRoot().getChildren().size() == 2));
    }

    private List<String> shownPaths() {
        // Paths of the editor's top-level items, in the order shown.
        return AppTestSupport.fx(() -> editor.getRoot().getChildren().stream().map(item -> item.getValue().getPath()).collect(Collectors.toList()));
    }

    @Test
    void loadsCategoriesOpensOneAndFiltersItsFiles() {
        // Both categories are listed, in the order of backupSetMetadata.json.
        assertEquals(List.of("Work", " * Old"), AppTestSupport.fx(() -> names(browser.getAvailableCategories())));
        // A refresh that overtakes the load keeps the browser: the load's files arrive, its end changes nothing.
        AppTestSupport.waitUntil(() -> AppTestSupport.fx(() -> cell("Work") != null));
        // Clearing, activating and refreshing in one FX job makes the refresh start before the
        // load can finish.
        AppTestSupport.fx(() -> {
            editor.clear();
            activate("Work");
            ((Button) AppTestSupport.node("#categoriesRefresh")).fire();
        });
        // The load has ended when the editor holds Work's two files and only the main window is
        // open, so no error dialog is showing.
        AppTestSupport.waitUntil(() -> AppTestSupport.fx(() -> editor.getRoot().getChildren().size() == 2 && Window.getWindows().size() == 1));
        AppTestSupport.settle();
        // After the overtaking refresh, the editor's container stays hidden even though the files
        // arrived.
        assertFalse(AppTestSupport.fx(() -> editor.getParent().isVisible()));
        open("Work");
        assertEquals(List.of("work/report.txt", "work/plan.txt"), shownPaths());
        SearchBox search = AppTestSupport.node("#categoriesSearch");
        AppTestSupport.fx(() -> {
            // Upper-case "PLAN" still finds plan.txt, so the filter ignores case.
            search.setText("PLAN");
            search.fireEvent(new ActionEvent());
        });
        assertEquals(List.of("work/plan.txt"), shownPaths());
    }

    @Test
    void savingTheSelectionWritesItAndSelectsTheCategory() {
        open("Work");
        // Fires the check box of plan.txt, the one file of Work unticked in the metadata.
        AppTestSupport.fx(() -> editor.lookupAll(".tree-cell").stream()
                .filter(cell -> ((TreeCell<?>) cell).getItem() instanceof CategoryBackupSetFile file && file.getPath().equals("work/plan.txt"))
                .forEach(cell -> ((CheckBox) ((TreeCell<?>) cell).getGraphic()).fire()));
        AppTestSupport.fx(() -> ((Button) AppTestSupport.node("#categoriesSave")).fire());
        // After saving, Work moves from the available categories to the selected ones.
        AppTestSupport.waitUntil(() -> AppTestSupport.fx(() -> names(browser.getSelectedCategories()).equals(List.of("Work"))));
        assertEquals(List.of(" * Old"), AppTestSupport.fx(() -> names(browser.getAvailableCategories())));
        // Opened again, the category is read from the saved file, not from the server.
        open("Work");
        assertTrue(AppTestSupport.fx(() -> editor.getFiles().stream().allMatch(CategoryBackupSetFile::getSelected)));
    }

    @Test
    void restoresEachCategorysSelectedFilesIntoAFolderNamedAfterIt() throws Exception {
        Path target = Files.createTempDirectory("categories");
        // An existing Old folder makes the " * Old" category restore into Old(1).
        Files.createDirectories(target.resolve("Old"));
        Device device = AppTestSupport.device("categories", "other-pc");
        // As the screen does: one root per category.
        Set<BackupItem> roots = AppTestSupport.fx(() -> browser.getAvailableCategories().stream()
                .map(category -> new BackupItem(device, category, null)).collect(Collectors.toSet()));
        RestoreTask task = AppTestSupport.restoreTask("other-pc", roots, target.toFile(), RestoreTask.RestoreOption.CATEGORIES);
        task.run();
        // get rethrows a failure of the run, so a failed restore fails the test.
        task.get();
        // Each category's folder holds its files under their stored paths. The unticked plan.txt
        // is left out.
        assertEquals("report body", Files.readString(target.resolve("Work/work/report.txt")));
        assertFalse(Files.exists(target.resolve("Work/work/plan.txt")));
        assertEquals("old notes", Files.readString(target.resolve("Old(1)/work/old/notes.txt")));
    }
}
