/*
 * Device refresh task for the file-browsing restore screen: after DeviceRefreshTask selects a
 * device, it clears the search text and shows that device's files in the remote browser.
 */
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteFileRefreshTask extends DeviceRefreshTask {

    private final static Logger LOGGER = LogManager.getLogger(RemoteFileRefreshTask.class);
    private final RemoteFileBrowser remoteFileBrowser;

    public RemoteFileRefreshTask(List<Device> restoreDevices, DeviceListView restoreDevicesList, Device selectedDeviceBeforeRefresh, RemoteFileBrowser remoteFileBrowser, boolean reloadDevices) {
        super(restoreDevices, restoreDevicesList, selectedDeviceBeforeRefresh, reloadDevices);
        this.remoteFileBrowser = remoteFileBrowser;
    }

    @Override
    protected void loadBackupSets(Device selectedDevice) {
        LOGGER.trace("Selected device: {}",
                selectedDevice == null ? "No Device Selected" : selectedDevice.getDisplayName());
        // Clearing the search first means the browser shows the device's full contents, not a
        // previous search result.
        remoteFileBrowser.getSearchField().setText(null);
        remoteFileBrowser.showDevice(selectedDevice);
    }

}
