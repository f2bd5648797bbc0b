/*
 * Abstract background task that optionally reloads the shared device list and then picks a device
 * to select. call() fetches devices when reloadDevices is set, keeps the previous selection if a
 * device with that name is still listed, and otherwise uses the device named by the computer-name
 * setting. It then posts the selection and the subclass's loadBackupSets to the FX thread.
 * succeeded hides the busy indicator, while failed shows a warning and hides it there.
 */
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DeviceRefreshTask extends Task<Void> {

    private final static Logger LOGGER = LogManager.getLogger(DeviceRefreshTask.class);
    private final List<Device> devices;
    private final DeviceListView restoreDevicesList;
    private final Device previousDevice;
    private final boolean reloadDevices;

    public DeviceRefreshTask(List<Device> restoreDevices, DeviceListView restoreDevicesList, Device selectedDeviceBeforeRefresh, boolean reloadDevices) {
        this.devices = restoreDevices;
        this.restoreDevicesList = restoreDevicesList;
        this.previousDevice = selectedDeviceBeforeRefresh;
        this.reloadDevices = reloadDevices;
    }

    @Override
    protected Void call() throws Exception {

        // load devices
        if (reloadDevices) loadDevices();

        // select device
        selectDevice(resolveDeviceToSelect());

        return null;
    }

    private void loadDevices() throws Exception {
        // load devices
        List<Device> fetchedDevices = MainApp.INSTANCE.getBackend().fetchDevices(AppSettings.INSTANCE.usernameProperty(), AppSettings.INSTANCE.passwordProperty());

        if (fetchedDevices == null) {
            throw new IllegalStateException("Error while loading the devices from the backend");
        }

        // Devices with no backups are never added to the list. The list is shown, so it is changed
        // on the FX thread, and this task waits for that before it picks a device from it.
        FutureTask<Boolean> addDevices = new FutureTask<>(() -> devices.addAll(fetchedDevices.stream()
                // discarding devices with no backups
                .filter(device -> !device.hasNoBackups())
                // adding the device to the list
                .collect(Collectors.toList())));
        MainApp.INSTANCE.runOnFxThread(addDevices);
        // Blocks until the FX thread has added the devices, so resolveDeviceToSelect below sees
        // the new list; a failure in the job surfaces here and fails the task.
        addDevices.get();
    }

    private Device resolveDeviceToSelect() {
        // With no previous selection, or one whose name is gone after a reload, the configured
        // computer's device is chosen; otherwise the previous device is kept.
        return hasNoPreviousDevice() || isPreviousDeviceMissing() ? findRequestedDevice() : previousDevice;
    }

    private boolean isPreviousDeviceMissing() {
        // Matches by name, so a device object from before the reload still counts as present when
        // a device with the same name is fetched again.
        return devices.stream().filter(device -> previousDevice.getName().equals(device.getName())).count() == 0;
    }


    /**
     * Optional.get throws NoSuchElementException when no listed device has the configured computer
     * name, which fails the task.
     */
    private Device findRequestedDevice() {
        return devices.stream()
                .filter(device -> AppSettings.INSTANCE.computerNameProperty().getValue().equals(device.getName()))
                .findFirst()
                .get();
    }

    private boolean hasNoPreviousDevice() {
        return previousDevice == null;
    }

    @Override
    protected void failed() {
        super.failed();
        LOGGER.error("Failed to execute the Refresh Task", getException());
        showRefreshFailed();
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        LOGGER.trace("Refresh Task done");
        MainApp.INSTANCE.hideBusy();
    }

    @Override
    protected void done() {
        super.done();
    }

    private void showRefreshFailed() {
        MainApp.INSTANCE.runOnFxThread(() -> {
            Message failureMessage = new Message(AppResources.REFRESH_FAILED, Message.Type.WARNING);
            failureMessage.show(MainApp.INSTANCE.getPrimaryStage());
            MainApp.INSTANCE.hideBusy();
        });
    }

    private void selectDevice(Device selectedDevice) {
        // Selection and the subclass hook run together in one FX-thread job, so loadBackupSets
        // runs after the selection is set.
        MainApp.INSTANCE.runOnFxThread(() -> {
            restoreDevicesList.getSelectionModel().select(selectedDevice);
            loadBackupSets(selectedDevice);
        });
    }

    protected abstract void loadBackupSets(Device selectedDevice);
}
