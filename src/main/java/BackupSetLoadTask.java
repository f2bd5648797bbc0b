/*
 * Refresh task for the category restore screen: once a device is selected, it downloads that
 * device's backup-set metadata file, parses it into categories and loads them into the category
 * browser as the available set. It runs as DeviceRefreshTask's loadBackupSets step.
 */
import com.securitycoverage.model.Category;

import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupSetLoadTask extends DeviceRefreshTask {

    private final static Logger LOGGER = LogManager.getLogger(BackupSetLoadTask.class);
    private final CategoryBrowser categoriesBrowser;

    public BackupSetLoadTask(List<Device> restoreDevices, DeviceListView restoreDevicesList, Device selectedDeviceBeforeRefresh, CategoryBrowser restoreCategoriesBrowser, boolean reloadDevices) {
        super(restoreDevices, restoreDevicesList, selectedDeviceBeforeRefresh, reloadDevices);
        this.categoriesBrowser = restoreCategoriesBrowser;
    }

    @Override
    protected void loadBackupSets(Device selectedDevice) {
        LOGGER.trace("Selected device: {}",
                selectedDevice == null ? "No Device Selected" : selectedDevice.getDisplayName());
        // Both lists are emptied first, so a device with no metadata leaves the browser blank
        // rather than showing the previous device's categories.
        categoriesBrowser.getAvailableCategories().clear();
        categoriesBrowser.getSelectedCategories().clear();

        // download metadata file
        RemoteRequestBuilder statusBackend = new RemoteRequestBuilder();
        // The metadata file is fetched by device name with the stored credentials, then parsed
        // into Category objects.
        List<Category> metadata = CategoryFiles.readCategories(statusBackend.downloadFile(AppSettings.INSTANCE.usernameProperty().getValue(),
                AppSettings.INSTANCE.passwordProperty().getValue(),
                selectedDevice.getName(),
                "backupSetMetadata.json"));

        // A null result gets a warning dialog, and the browser stays empty.
        if (metadata == null) {
            Message messageDialog = new Message("WARNING!", "The selected machine is either using an outdated version of FileHopperPlus\n or does not have any files backed up.", Message.Type.WARNING);
            messageDialog.show(MainApp.INSTANCE.getPrimaryStage());
            return;
        }

        // All categories start as available, with the selected list empty.
        categoriesBrowser.setCategories(Collections.emptyList(), FXCollections.observableArrayList(metadata), FXCollections.observableArrayList());

    }

}
