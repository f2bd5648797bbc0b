/*
 * Shows a flat list of a category's files under a hidden root, each row a check box labelled with
 * path, formatted size and date. setFiles stores the list, possibly from a background thread, and
 * filter rebuilds the visible rows from it; clear and addItems change the rows directly. Each
 * check box is backed by one property per file object, and toggling it writes the new state back
 * into that file's selection.
 */
import com.securitycoverage.model.CategoryBackupSetFile;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.util.StringConverter;

/** The files of one category, each with a check box bound to its selection. */
public class CategoriesFilesEditor extends TreeView<CategoryBackupSetFile> {

    /**
     * The label is the path, three spaces, then the size and date in parentheses; an item with no
     * value shows an empty string. fromString returns null because the cells only display text.
     */
    private static final StringConverter<TreeItem<CategoryBackupSetFile>> CONVERTER = new StringConverter<>() {
        @Override
        public String toString(TreeItem<CategoryBackupSetFile> item) {
            CategoryBackupSetFile file = item == null ? null : item.getValue();
            return file == null ? "" : file.getPath() + "   (" + SizeFormatter.Style.DEFAULT.format(file.getSize())
                    + ", " + SelectionPanel.formatDate(file.getLastModified()) + ")";
        }

        @Override
        public TreeItem<CategoryBackupSetFile> fromString(String string) {
            return null;
        }
    };

    /** One check state per file, so recycled cells show the same state. FX thread only. */
    private final Map<CategoryBackupSetFile, BooleanProperty> checks = new IdentityHashMap<>();
    /**
     * Volatile so that a list stored from another thread is seen by filter on the FX thread. It
     * starts empty, so filtering before setFiles shows no rows.
     */
    private volatile List<CategoryBackupSetFile> files = List.of();

    public CategoriesFilesEditor() {
        super(new TreeItem<>());
        setShowRoot(false);
        setCellFactory(view -> new CheckBoxTreeCell<>(this::checkOf, CONVERTER));
    }

    public void clear() {
        getRoot().getChildren().clear();
        checks.clear();
    }

    public void addItems(List<TreeItem<CategoryBackupSetFile>> items) {
        getRoot().getChildren().addAll(items);
    }

    /** May be called off the FX thread. */
    public void setFiles(List<CategoryBackupSetFile> files, AppContext context) {
        this.files = files;
    }

    public List<CategoryBackupSetFile> getFiles() {
        return files;
    }

    /** Shows the stored files whose path matches the needle; all of them for an empty needle. */
    public void filter(String needle, BiPredicate<String, String> mode) {
        // The null or empty check comes first, so mode is not consulted for an empty needle. New
        // tree items are built on every call, while the check states stay in checks, keyed by the
        // file object, and so survive a new filter.
        List<TreeItem<CategoryBackupSetFile>> items = files.stream()
                .filter(file -> needle == null || needle.isEmpty() || mode.test(file.getPath(), needle))
                .map(file -> new TreeItem<>(file))
                .toList();
        getRoot().getChildren().setAll(items);
    }

    /**
     * Reuses the property made the first time a file is shown, which was seeded from its stored
     * selection. The hidden root has no value and gets null.
     */
    private ObservableValue<Boolean> checkOf(TreeItem<CategoryBackupSetFile> item) {
        CategoryBackupSetFile file = item.getValue();
        if (file == null) {
            return null;
        }
        return checks.computeIfAbsent(file, key -> {
            BooleanProperty check = new SimpleBooleanProperty(key.getSelected());
            check.addListener((observable, was, now) -> key.setSelected(now));
            return check;
        });
    }
}
