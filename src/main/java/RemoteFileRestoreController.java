/*
 * Restore controller for browsing a device's remote files: it connects the file tree's expand,
 * selection and search events to background loading, and turns the checked items into a restore.
 * onRestoreClicked classifies the selection, picks restore options and a matching save dialog, may
 * rewrite the set of restore roots, and then hands everything to startRestore. Folder contents are
 * fetched lazily on a daemon thread the first time a folder is expanded and added on the FX
 * thread.
 */
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteFileRestoreController extends AbstractRestoreController implements RemoteBrowsingController {

    private static final Logger LOGGER = LogManager.getLogger(RemoteFileRestoreController.class);
    private final RemoteFileBrowser remoteFileBrowser;


    public RemoteFileRestoreController(
            DeviceListView restoreDevicesList,
            RemoteFileBrowser remoteFileBrowser,
            ProgressBar restoreProgressBar,
            Button cancelButton,
            Button refreshButton,
            Button restoreButton) {

        super(restoreDevicesList, restoreProgressBar, cancelButton, refreshButton, restoreButton);

        this.remoteFileBrowser = remoteFileBrowser;

        // This is this class's own private bindControls; the superclass constructor has already
        // run its private one, so both sets of bindings apply.
        bindControls();
    }

    private void bindControls() {
        // Restore stays disabled while nothing is checked in the tree or a restore is running.
        getRestoreButton().disableProperty().bind(remoteFileBrowser.getFileTree().noSelectionProperty().or(getRunningProperty()));
        remoteFileBrowser.disableProperty().bind(getRunningProperty());
        // Expanding a folder loads its contents once; selection changes refresh the selection
        // panel summary.
        remoteFileBrowser.getFileTree().setOnExpand((restoreTreeItem) -> loadRemoteFolderContents(restoreTreeItem));
        remoteFileBrowser.getFileTree().setOnSelectionChanged((selectedRestoreRoots) -> updateRestoreSelection(selectedRestoreRoots));
        remoteFileBrowser.getSearchField().setOnSearch((needle) -> onSearch(needle));
    }

    private void updateRestoreSelection(Set<BackupItem> selectedRestoreRoots) {
        remoteFileBrowser.getSelectionPanel().update(SelectionType.of(selectedRestoreRoots), selectedRestoreRoots);
    }

    private void onSearch(StringProperty needle) {
        if (!MainApp.INSTANCE.getBusyIndicator().isActive()) {
            // Searches are ignored while a busy task runs; an empty search text triggers a full
            // refresh instead of a search.
            if (needle.getValueSafe().isEmpty()) {
                // an empty search reloads the current device
                refresh();
            } else {
                Thread thread = new Thread(new SearchTask(needle, Device.resolve(getRestoreDevicesList().getValue()), remoteFileBrowser.getFileTree()), "Search Thread");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    @Override
    // device before refresh could be null
    protected DeviceRefreshTask createRefreshTask(Device selectedBeforeRefresh, boolean refreshDevices) {
        // The search field is emptied and focused whenever a refresh task is created, for both
        // device changes and refreshes.
        remoteFileBrowser.getSearchField().clear();
        remoteFileBrowser.getSearchField().requestFocus();
        return new RemoteFileRefreshTask(getDevices(), getRestoreDevicesList(), selectedBeforeRefresh, remoteFileBrowser, refreshDevices);
    }

    @Override
    protected void onRestoreClicked() {

        // Copied into a new set because the cases below remove and add roots without touching the
        // tree's own selection.
        Set<BackupItem> restoreRoots = new HashSet<>(remoteFileBrowser.getFileTree().getSelectedRestoreRoots());
        SelectionType selectionType = SelectionType.of(restoreRoots);
        if (selectionType == SelectionType.NONE) {
            throw new IllegalStateException("Nothing is selected for restore");
        }

        SaveDialog saveDialog = null;
        // For single selections this is the only root; for multiple ones it is whichever element
        // the HashSet yields first.
        BackupItem selectionDetails = restoreRoots.iterator().next();
        StringProperty saveDialogTitleProperty = AppResources.SAVE_RESTORE_TITLE.textProperty();
        Set<RestoreTask.RestoreOption> options = new HashSet<>();

        // SINGLE_FILE restores one file, and every other known type is restored as multiple items.
        switch (selectionType) {
            case SINGLE_FILE:
                options.add(RestoreTask.RestoreOption.SINGLE_FILE);
                break;
            case SINGLE_FOLDER:
            case MULTIPLE_FOLDERS:
            case MIXED:
            case DEVICE_ROOT:
                options.add(RestoreTask.RestoreOption.MULTIPLE);
                break;
            default:
                throw new IllegalStateException("Selection Type is Unknown");
        }

        // choose the save dialog that matches the selection
        switch (selectionType) {
            case SINGLE_FILE:
                // a single file: suggest its original folder if it still exists
                if (selectionDetails.hasOriginalLocation()) {
                    File originalLocation = selectionDetails.getLocalFile().getParentFile();
                    if (originalLocation.exists()) {
                        saveDialog = new FileSaveDialog(saveDialogTitleProperty,
                                selectionDetails.getLocalName(), originalLocation);
                    } else {
                        saveDialog = new FileSaveDialog(saveDialogTitleProperty, selectionDetails.getLocalName());
                    }


                    // In both file branches the selected root is swapped for the selection panel's
                    // restore item before the restore starts.
                    restoreRoots.remove(selectionDetails);
                    restoreRoots.add(remoteFileBrowser.getSelectionPanel().getRestoreItem());
                } else {
                    saveDialog = new FileSaveDialog(saveDialogTitleProperty,
                            selectionDetails.getLocalName());

                    restoreRoots.remove(selectionDetails);
                    restoreRoots.add(remoteFileBrowser.getSelectionPanel().getRestoreItem());
                }
                break;
            case SINGLE_FOLDER:
                // update the restore roots set with the sub items of the selection
                restoreRoots.remove(selectionDetails);
                // For example, a folder with children a and b is restored as the two roots a and
                // b.
                restoreRoots.addAll(selectionDetails.getChildItems());
                // falls through

            case MULTIPLE_FOLDERS:
            case DEVICE_ROOT:
                // offer the original location, otherwise choose a folder
                if (selectionDetails.hasOriginalLocation()) {
                    // Adds the deleted-original-location option and returns ORIGINAL_LOCATION,
                    // without showing a dialog.
                    RestoreLocationDialog.Choice answer = addDeletedOriginalOption(options);
                    if (answer == null) {
                        return;
                    }
                    if (answer == RestoreLocationDialog.Choice.ORIGINAL_LOCATION) {
                        saveDialog = new OriginalLocationDialog(null);
                    } else {
                        // The folder dialog is given the computer name from the settings in this
                        // branch, but the selected device's display name in the one below.
                        saveDialog = new FolderSaveDialog(saveDialogTitleProperty, AppSettings.INSTANCE.computerNameProperty().getValue());
                    }

                } else { // otherwise choose a folder, preselecting the selected device
                    saveDialog = new FolderSaveDialog(saveDialogTitleProperty,
                            Device.resolve(getRestoreDevicesList().getSelectionModel().getSelectedItem()).getDisplayName());
                }
                break;
            case MIXED:
                // offer the original location, otherwise choose a folder
                if (selectionDetails.hasOriginalLocation()) {
                    RestoreLocationDialog.Choice answer = addDeletedOriginalOption(options);
                    if (answer == null) {
                        return;
                    }
                    if (answer == RestoreLocationDialog.Choice.ORIGINAL_LOCATION) {
                        saveDialog = new OriginalLocationDialog(null);
                    } else {
                        // Unlike the folder cases, the mixed case passes the first root's local
                        // name, or null when there is no original location.
                        saveDialog = new FolderSaveDialog(saveDialogTitleProperty,
                                selectionDetails.getLocalName());
                    }

                } else {
                    saveDialog = new FolderSaveDialog(saveDialogTitleProperty, null);
                }
                break;
            default:
                throw new IllegalStateException("Selection Type is Unknown");
        }


        if (saveDialog == null) {
            throw new IllegalStateException("Save Dialog Not Available.");
        }


        // By now options holds SINGLE_FILE or MULTIPLE, possibly with the deleted-original option,
        // and saveDialog matches the selection type.
        startRestore(saveDialog, restoreRoots, options);
    }

    private void loadRemoteFolderContents(RemoteFileTree.FileBrowserItem restoreTreeItem) {

        // Each folder is fetched once; after markLoaded, expanding it again does nothing.
        if (restoreTreeItem.isLoaded()) return;

        MainApp.INSTANCE.showBusy();

        // Children are cleared on the FX thread before the fetch, so results are added to an empty
        // node.
        restoreTreeItem.getChildren().clear();

        Thread thread = new Thread(() -> {
            // The backend call runs on this worker thread; a null result means the listing failed.
            List<BackupItem> contents = MainApp.INSTANCE.getBackend().listContents(restoreTreeItem.getValue());

            if (contents == null) {
                showDevicesUnavailable();
                return;
            }
            MainApp.INSTANCE.runOnFxThread(() -> {
                contents.stream()
                        .forEach(content -> remoteFileBrowser.getFileTree().addChild(restoreTreeItem,
                                new RemoteFileTree.FileBrowserItem(content, restoreTreeItem.isSelected())));

                restoreTreeItem.markLoaded();
                // The busy indicator shown before the fetch is hidden here on success, and in
                // showDevicesUnavailable on failure.
                MainApp.INSTANCE.hideBusy();
            });
        }, "Retrieve Remote Folder Contents");


        // An exception in the fetch also shows the warning, which hides the busy indicator.
        thread.setUncaughtExceptionHandler(new LoggingExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                super.uncaughtException(t, e);
                showDevicesUnavailable();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void showDevicesUnavailable() {
        MainApp.INSTANCE.runOnFxThread(() -> {
            Message devicesUnavailable = new Message(AppResources.DEVICES_UNAVAILABLE, Message.Type.WARNING);
            devicesUnavailable.show(MainApp.INSTANCE.getPrimaryStage());
            MainApp.INSTANCE.hideBusy();
        });
    }

    private RestoreLocationDialog.Choice addDeletedOriginalOption(Set<RestoreTask.RestoreOption> options) {

        options.add(RestoreTask.RestoreOption.LOCAL_DELETED_ORIGINAL_LOCATION);
        return RestoreLocationDialog.Choice.ORIGINAL_LOCATION;
    }

}
