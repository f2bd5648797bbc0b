import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** A search field over the remote file tree, with the selection details below. */
public class RemoteFileBrowser extends VBox {

    private final SearchBox searchField = new SearchBox();
    private final RemoteFileTree fileTree = new RemoteFileTree();
    private final SelectionPanel selectionPanel = new SelectionPanel();

    public RemoteFileBrowser() {
        super(6);
        searchField.setPromptText("Search by name");
        VBox.setVgrow(fileTree, Priority.ALWAYS);
        getChildren().addAll(searchField, fileTree, selectionPanel);
    }

    public SearchBox getSearchField() {
        return searchField;
    }

    public RemoteFileTree getFileTree() {
        return fileTree;
    }

    public SelectionPanel getSelectionPanel() {
        return selectionPanel;
    }

    /** Null empties the tree; otherwise the device's root is shown expanded, so its contents load. */
    public void showDevice(Device device) {
        if (device == null) {
            fileTree.setRoot(null);
            return;
        }
        RemoteFileTree.FileBrowserItem root = new RemoteFileTree.FileBrowserItem(Device.resolve(device), false);
        fileTree.setRoot(root);
        root.setExpanded(true);
    }
}
