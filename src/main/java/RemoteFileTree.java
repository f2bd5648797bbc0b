import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;

/** The remote files of a device with check boxes; a folder's contents load when it is first expanded. */
public class RemoteFileTree extends TreeView<BackupItem> {

    public interface ExpandListener {
        void onExpand(FileBrowserItem item);
    }

    public interface SelectionListener {
        void onSelectionChanged(Set<BackupItem> roots);
    }

    /** One remote item; a folder shows its arrow before its contents are loaded. */
    public static class FileBrowserItem extends CheckBoxTreeItem<BackupItem> {

        private boolean loaded;

        public FileBrowserItem(BackupItem value, boolean selected) {
            super(value);
            setSelected(selected);
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void markLoaded() {
            loaded = true;
        }

        @Override
        public boolean isLeaf() {
            return getValue() == null || getValue().isFile();
        }
    }

    private ExpandListener expandListener;
    private SelectionListener selectionListener;
    private boolean searchMode;
    private final BooleanProperty noSelection = new SimpleBooleanProperty(this, "noSelection", true);
    private final EventHandler<TreeItem.TreeModificationEvent<BackupItem>> expandHandler = event -> {
        if (event.getTreeItem() instanceof FileBrowserItem item && !item.isLoaded() && expandListener != null) {
            expandListener.onExpand(item);
        }
    };
    private final EventHandler<CheckBoxTreeItem.TreeModificationEvent<BackupItem>> checkHandler =
            event -> updateSelection();

    public RemoteFileTree() {
        setCellFactory(CheckBoxTreeCell.forTreeView());
        // Both events bubble up from the descendants to the root.
        rootProperty().addListener((observable, oldRoot, newRoot) -> {
            if (oldRoot != null) {
                oldRoot.removeEventHandler(TreeItem.<BackupItem>branchExpandedEvent(), expandHandler);
                oldRoot.removeEventHandler(CheckBoxTreeItem.<BackupItem>checkBoxSelectionChangedEvent(), checkHandler);
            }
            if (newRoot != null) {
                newRoot.addEventHandler(TreeItem.<BackupItem>branchExpandedEvent(), expandHandler);
                newRoot.addEventHandler(CheckBoxTreeItem.<BackupItem>checkBoxSelectionChangedEvent(), checkHandler);
            }
            searchMode = false;
            updateSelection();
        });
    }

    public void setOnExpand(ExpandListener listener) {
        expandListener = listener;
    }

    public void setOnSelectionChanged(SelectionListener listener) {
        selectionListener = listener;
    }

    /** True when no restore root is checked. */
    public BooleanProperty noSelectionProperty() {
        return noSelection;
    }

    /** Checked items whose parent is not fully checked. */
    public Set<BackupItem> getSelectedRestoreRoots() {
        Set<BackupItem> roots = new HashSet<>();
        collectRoots(getRoot(), roots);
        return roots;
    }

    /** In search mode a child of the root (the search results) is never listed from the server. */
    public void addChild(FileBrowserItem parent, FileBrowserItem child) {
        boolean searchResults = searchMode && parent == getRoot();
        if (searchResults) {
            child.markLoaded();
        }
        parent.getChildren().add(child);
        if (searchResults) {
            child.setExpanded(true);
        }
    }

    public FileBrowserItem getRootItem() {
        return (FileBrowserItem) getRoot();
    }

    /** On: clears the root's children, leaving room for the search results. A new root ends it. */
    public void setSearchMode(boolean on) {
        searchMode = on;
        if (on && getRoot() != null) {
            getRoot().getChildren().clear();
            updateSelection();
        }
    }

    private void updateSelection() {
        Set<BackupItem> roots = getSelectedRestoreRoots();
        noSelection.set(roots.isEmpty());
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(roots);
        }
    }

    private static void collectRoots(TreeItem<BackupItem> item, Set<BackupItem> roots) {
        if (item == null) {
            return;
        }
        if (item instanceof FileBrowserItem checkItem && checkItem.isSelected() && !checkItem.isIndeterminate()) {
            roots.add(item.getValue());
        } else {
            item.getChildren().forEach(child -> collectRoots(child, roots));
        }
    }
}
