/*
 * Switches a restore screen between a category browser and a file editor for one category, and
 * starts restores of the selected categories. Activating a category starts a background load. Only
 * if that load succeeds is the editor shown and the load's metadata file kept for that category.
 * Saving starts a background update with the kept file, then returns to the browser and moves the
 * category from available to selected. Restore builds one BackupItem per selected category, paired
 * with its kept file, and hands the set to the inherited startRestore.
 */
import com.securitycoverage.model.Category;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoryRestoreController extends AbstractRestoreController implements Resettable {

    private final static Logger LOGGER = LogManager.getLogger(CategoryRestoreController.class);

    private final CategoryBrowser categoryBrowser;
    private final CategoriesFilesEditor categoriesFilesEditor;
    private final GridPane categoryFilesEditorGridPane;
    private final GridPane categoryBrowserGridPane;
    private final Button cancelCategoryChangesButton;
    private final Button saveCategoryChangesButton;
    private final GridPane categoryBrowserActions;
    private final GridPane categoryFilesEditorActions;
    /**
     * Metadata file per category, filled by each successful load and read when loading again,
     * saving or restoring; a category never loaded yields null from get, and that null is passed
     * on to the task or item.
     */
    private final Map<Category, File> categoryFiles = new HashMap<>();
    private final SearchBox searchBox;
    /**
     * Category shown in the editor; set only by a successful load that is still current, and read
     * by the save button when it is clicked.
     */
    private Category selectedCategory;
    /**
     * The last category load started, reset to null on refresh, so a load that a refresh
     * overtook changes nothing when it succeeds.
     */
    private CategoriesFileLoadTask categoryLoadTask;

    public CategoryRestoreController(
            GridPane categoryBrowserActions,
            GridPane categoryFilesEditorActions,
            GridPane categoriesBrowserGridPane,
            GridPane categoriesFilesEditorGridPane,
            CategoryBrowser categoriesBrowser,
            CategoriesFilesEditor categoriesFilesEditor,
            DeviceListView restoreDevicesList,
            ProgressBar restoreProgressBar,
            Button cancelButton,
            Button refreshButton,
            Button restoreButton,
            Button cancelCategoryChanges,
            Button saveCategoryChanges,
            SearchBox searchBox
    ) {
        super(restoreDevicesList, restoreProgressBar, cancelButton, refreshButton, restoreButton);
        this.categoryBrowserActions = categoryBrowserActions;
        this.categoryFilesEditorActions = categoryFilesEditorActions;
        this.categoryBrowserGridPane = categoriesBrowserGridPane;
        this.categoryFilesEditorGridPane = categoriesFilesEditorGridPane;
        this.categoryBrowser = categoriesBrowser;
        this.categoriesFilesEditor = categoriesFilesEditor;
        this.cancelCategoryChangesButton = cancelCategoryChanges;
        this.saveCategoryChangesButton = saveCategoryChanges;
        this.searchBox = searchBox;
        bindControls();
    }

    private void bindControls() {
        // Restore stays disabled unless the browser has a selection and no task is running; the
        // browser itself is locked while a task runs.
        getRestoreButton().disableProperty().bind(this.categoryBrowser.hasSelectionProperty().not().or(getRunningProperty()));
        this.categoryBrowser.disableProperty().bind(getRunningProperty());
        this.cancelCategoryChangesButton.setOnAction(event -> showCategoryBrowser());
        // The lambda reads selectedCategory when the button is clicked, not when it is bound, so
        // it saves whichever category was loaded last.
        this.saveCategoryChangesButton.setOnAction(event -> startUpdateSelection(this.selectedCategory));
        this.categoryBrowser.setOnCategoryActivated(category -> loadRemoteCategoryFiles(category));
        // getValueSafe turns a null needle into an empty string before filtering.
        this.searchBox.setOnSearch(needleProperty -> this.categoriesFilesEditor.filter(needleProperty.getValueSafe(), AppContext.SEARCH_MODE));
    }

    @Override
    public void scheduleRefresh() {
        super.scheduleRefresh();
        // Returns to the browser and drops all per-category state, so files loaded before the
        // refresh are not reused afterwards.
        showCategoryBrowser();
        this.selectedCategory = null;
        this.categoryFiles.clear();
        // Nulling the current load makes the success handler of any load still running return
        // early.
        this.categoryLoadTask = null;
    }

    @Override
    protected DeviceRefreshTask createRefreshTask(Device selectedBeforeRefresh, boolean refreshDevices) {
        // The same state is cleared again before a new BackupSetLoadTask is given the browser.
        this.selectedCategory = null;
        this.categoryFiles.clear();
        this.categoryLoadTask = null;
        return new BackupSetLoadTask(getDevices(), getRestoreDevicesList(), selectedBeforeRefresh, this.categoryBrowser, refreshDevices);
    }

    private void startUpdateSelection(Category category) {
        // The file may be null if the category was never loaded.
        final UpdateCategoryFilesTask task = new UpdateCategoryFilesTask(category, categoryFiles.get(category), this.categoriesFilesEditor);
        task.setOnSucceeded(event -> {
            showCategoryBrowser();
            // The category moves to the selected list only if removing it from the available list
            // succeeded, so a category already selected is not added twice.
            if (this.categoryBrowser.getAvailableCategories().remove(category)) {
                this.categoryBrowser.getSelectedCategories().add(category);
            }
        });
        final Thread t = new Thread(task, "Update Category Files Selection Task");
        // Daemon thread, so a running update does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private void loadRemoteCategoryFiles(Category category) {
        final CategoriesFileLoadTask task = new CategoriesFileLoadTask(
                getRestoreDevicesList().getValue(),
                category,
                this.categoriesFilesEditor,
                this.categoryFiles.get(category)
        );
        // The editor appears and selectedCategory changes only after a successful load that no
        // refresh overtook. A failed load leaves the browser and the previous selection as they
        // were.
        this.categoryLoadTask = task;
        task.setOnSucceeded(event -> {
            // A later activation or a refresh replaces or nulls categoryLoadTask. For example, if
            // load A starts and B is then activated, A's success finds the field holding B and
            // changes nothing.
            if (task != this.categoryLoadTask) {
                return;
            }
            // The editor is shown before the file and selection are recorded; all three happen in
            // this handler only.
            showCategoryFilesEditor();
            this.categoryFiles.put(category, task.getMetadataFile());
            this.selectedCategory = category;
        });
        final Thread t = new Thread(task, "Load Remote Categories Files");
        t.setDaemon(true);
        t.start();
    }

    private void showCategoryBrowser() {
        this.categoryFilesEditorActions.setVisible(false);
        this.categoryFilesEditorGridPane.setVisible(false);
        // The other pair is hidden first, then each browser pane is raised and shown, so the two
        // views never both show.
        this.categoryBrowserGridPane.toFront();
        this.categoryBrowserGridPane.setVisible(true);
        this.categoryBrowserActions.toFront();
        this.categoryBrowserActions.setVisible(true);
    }

    private void showCategoryFilesEditor() {
        this.categoryBrowserActions.setVisible(false);
        this.categoryBrowserGridPane.setVisible(false);
        this.categoryFilesEditorGridPane.toFront();
        this.categoryFilesEditorGridPane.setVisible(true);
        this.categoryFilesEditorActions.toFront();
        this.categoryFilesEditorActions.setVisible(true);
        // Clearing and focusing the search box are deferred with Platform.runLater to a later pass
        // of the FX thread, after the pane switch.
        Platform.runLater(new UiRunnable(() -> {
            this.searchBox.clear();
            this.searchBox.requestFocus();
        }));
    }

    @Override
    protected void onRestoreClicked() {
        // The restore button's binding normally prevents this; the check guards direct calls.
        if (this.categoryBrowser.getSelectedCategories().isEmpty()) {
            throw new IllegalStateException("Nothing is selected for restore");
        }

        // A category never loaded in the editor gets a null file in its BackupItem.
        final Set<BackupItem> restoreRoots = this.categoryBrowser.getSelectedCategories().stream()
                .map(category -> new BackupItem(
                        getRestoreDevicesList().getValue(),
                        category,
                        this.categoryFiles.get(category)
                ))
                .collect(Collectors.toSet());
        final StringProperty saveDialogTitleProperty = AppResources.RESTORE_DIALOG_TITLE.textProperty();
        SaveDialog saveDialog = new FolderSaveDialog(saveDialogTitleProperty, null);
        // Only the CATEGORIES option is requested for this restore.
        final Set<RestoreTask.RestoreOption> options = new HashSet<>(Arrays.asList(RestoreTask.RestoreOption.CATEGORIES));
        startRestore(saveDialog, restoreRoots, options);
    }
}
