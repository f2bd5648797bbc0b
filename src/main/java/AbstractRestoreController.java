/*
 * Base controller for a restore screen, built around one device list, a progress bar and cancel,
 * refresh and restore buttons. Refresh clears the list and runs a subclass-made DeviceRefreshTask
 * on a daemon thread, while a device selection runs the same kind of task without reloading
 * devices. The subclass handles restore clicks and ends in startRestore, which creates a
 * RestoreTask and binds the running property to it. That property locks the list and refresh
 * button during a restore, and with restoreStarted it decides whether closing the window or
 * leaving the screen is blocked.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.Button;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractRestoreController implements ScreenController {

    interface RestoreActionCodes {
        int ACTION_NONE = 0;
        int ACTION_CANCEL = 1;
        int ACTION_CONFIRM = 2;
    }

    private static final Logger LOGGER = LogManager.getLogger(AbstractRestoreController.class);
    private final DeviceListView restoreDevicesList;
    private final ProgressBar progressBar;
    private final Button cancelButton;
    private final Button refreshButton;
    private final Button restoreButton;

    /**
     * Backing list that refresh tasks fill and clear; the list view is never given it directly,
     * only the sorted view below.
     */
    private final ObservableList<Device> devices = FXCollections.observableArrayList();
    /**
     * Live sorted view over devices, so items added in any order appear in the default device
     * order.
     */
    private final SortedList<Device> sortedDevices = new SortedList<>(devices, Device.Comparators.DEFAULT_ORDER);
    /**
     * False until startRestore binds it to a RestoreTask; after that it follows that task's
     * running state.
     */
    private final BooleanProperty running = new SimpleBooleanProperty(false);
    private RestoreTask restoreTask;
    /**
     * Set by scheduleRefresh and cleared by isActionAllowed once no restore is running.
     */
    private boolean restoreStarted = false;

    public AbstractRestoreController(
            DeviceListView restoreDevicesList,
            ProgressBar restoreProgressBar,
            Button cancelButton,
            Button refreshButton,
            Button restoreButton) {

        this.restoreDevicesList = restoreDevicesList;
        progressBar = restoreProgressBar;
        this.cancelButton = cancelButton;
        this.refreshButton = refreshButton;
        this.restoreButton = restoreButton;

        // Both steps read the control fields, so they run only after every field above is
        // assigned.
        initValues();
        bindControls();
    }

    private void initValues() {
        restoreDevicesList.setItems(sortedDevices);
        progressBar.setStep(ProgressBar.RestoreStep.IDLE);
    }

    private void bindControls() {
        // Cancel is clickable only while a restore runs, and the list and refresh button are
        // locked for its whole duration.
        cancelButton.disableProperty().bind(running.not());
        getRestoreDevicesList().disableProperty().bind(running);
        refreshButton.disableProperty().bind(running);
        // Each selection change, including a change to null, goes through onDeviceSelected and may
        // start a background task.
        getRestoreDevicesList().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onDeviceSelected(newValue));
        refreshButton.setOnAction(event -> refresh());
        restoreButton.setOnAction(event -> onRestoreClicked());
        cancelButton.setOnAction(event -> confirmCancelRestore());
    }

    private void onDeviceSelected(Device newValue) {
        // An active busy indicator means another task is in flight. refresh shows it before
        // clearing the selection, so the null selection that clearSelection fires starts no second
        // task here.
        if (!MainApp.INSTANCE.getBusyIndicator().isActive()) {
            // Passes false, so only the newly selected device's backup data is reloaded, not the
            // device list.
            Thread thread = new Thread(createRefreshTask(newValue, false), "Device Changed Task");
            thread.setDaemon(true);
            MainApp.INSTANCE.showBusy();
            thread.start();
        }
    }

    public void onWindowClose(WindowEvent event) {
        boolean allowed = isActionAllowed(AppResources.CLOSE_DURING_RESTORE);
        if (allowed) {
            MainApp.INSTANCE.getBackend().disconnect();
        } else {
            // Consuming the close request keeps the window open while a restore is running.
            event.consume();
        }
    }

    public void registerCloseHandler(CloseableComponent<CloseGuard> component) {
        // The guard's return value decides whether the component may close; false keeps it open
        // after the warning.
        component.getCloseHandler().setGuard(() -> {
            boolean allowed = isActionAllowed(AppResources.LEAVE_DURING_RESTORE);
            if (allowed) {
                MainApp.INSTANCE.getBackend().disconnect();
            }
            return allowed;
        });
    }

    public void scheduleRefresh() {
        restoreStarted = true;
        // The refresh is queued on the FX thread; refresh itself then defers its work again with
        // Platform.runLater.
        MainApp.INSTANCE.runOnFxThread(() -> refresh());
    }

    public ProgressBar getRestoreProgressBar() {
        return progressBar;
    }

    public ObservableList<Device> getDevices() {
        return devices;
    }

    public DeviceListView getRestoreDevicesList() {
        return restoreDevicesList;
    }

    public Button getRestoreButton() {
        return restoreButton;
    }

    public BooleanProperty getRunningProperty() {
        return running;
    }

    protected void refresh() {
        Platform.runLater(new UiRunnable(() -> {
            // Read before the selection is cleared below, so the refresh task can reselect this
            // device if it is still listed; true makes the task refetch devices.
            Device selectedDeviceBeforeRefresh = restoreDevicesList.getSelectionModel().getSelectedItem();
            Thread thread = new Thread(createRefreshTask(selectedDeviceBeforeRefresh, true), "Refresh Restore Screen Task");
            thread.setDaemon(true);
            // The busy indicator must be showing before clearSelection, otherwise the selection
            // listener would start its own task.
            MainApp.INSTANCE.showBusy();
            progressBar.setStep(ProgressBar.RestoreStep.IDLE);
            restoreDevicesList.getSelectionModel().clearSelection();
            // The list is emptied before the thread starts, so the task adds fetched devices to an
            // empty list.
            devices.clear();
            thread.start();
        }));
    }


    private boolean isActionAllowed(AppResources message) {

        // Blocks only when a restore was flagged and is still running, and shows the given warning
        // text. If the flag is set but nothing runs, the flag is reset and the action is allowed.
        if (restoreStarted) {
            if (running.get()) {
                Message messageDialog = new Message("NOTICE", message.textProperty().get(), Message.Type.WARNING);
                messageDialog.show(MainApp.INSTANCE.getPrimaryStage());
                return false;
            } else {
                restoreStarted = false;
            }
        }

        return true;
    }

    private void confirmCancelRestore() {
        // The answer is read once show returns; only YES cancels the current restore task.
        ConfirmationDialog confirmationDialog = new ConfirmationDialog(AppResources.CANCEL_RESTORE_CONFIRMATION, false);
        confirmationDialog.show(MainApp.INSTANCE.getPrimaryStage());
        if (confirmationDialog.getAnswer() == ConfirmationDialog.Answer.YES) {
            restoreTask.cancel();
        }
    }

    protected void startRestore(SaveDialog saveDialog, Set<BackupItem> restoreRoots, Set<RestoreTask.RestoreOption> options) {
        // The restore target is the device selected in the list at the moment the restore starts.
        restoreTask = new RestoreTask(restoreDevicesList.getSelectionModel().getSelectedItem(), restoreRoots, progressBar, options);

        // Binding here drives all the control locks set up in bindControls for the life of this
        // restore.
        running.bind(restoreTask.runningProperty());

        saveDialog.setTask(restoreTask);


        saveDialog.setOnFailed((restoreTarget) -> MainApp.INSTANCE.runOnFxThread(() -> {
            // With the alerts setting off, only a plain warning is shown; with it on, the user may
            // pick Save Report (YES) to write the failure list or Close (NO, the default answer).
            if (!AppSettings.INSTANCE.isRestoreAlertsEnabled()) {
                LOGGER.trace("Some errors occured during restore, but the RESTORE_ALERTS setting is turned off.");
                Message restoreFailed = new Message(AppResources.RESTORE_ERRORS, Message.Type.WARNING);
                restoreFailed.show(MainApp.INSTANCE.getPrimaryStage());
            } else {
                LOGGER.trace("Some error occured during restore, promting user for course of action");
                ConfirmationDialog restoreFailed = new ConfirmationDialog("ERROR!",
                        AppResources.RESTORE_ERRORS.textProperty().get(),
                        false,
                        "Save Report", "Close", Message.Type.WARNING, ConfirmationDialog.Answer.NO);
                restoreFailed.show(MainApp.INSTANCE.getPrimaryStage());
                if (restoreFailed.getAnswer() == ConfirmationDialog.Answer.YES) {
                    LOGGER.trace("User chose to save a report. Prompting for location");
                    saveErrorReport();
                } else {
                    LOGGER.trace("User chose to discard errors.");
                }
            }
        }));

        // The outcome handlers are posted to the FX thread because they show dialogs.
        saveDialog.setOnSucceeded((restoreTarget) -> MainApp.INSTANCE.runOnFxThread(() -> {
            Message restoreCompleted = new Message(AppResources.RESTORE_COMPLETED, Message.Type.INFORMATION);
            restoreCompleted.show(MainApp.INSTANCE.getPrimaryStage());
        }));

        saveDialog.open(MainApp.INSTANCE);

    }

    protected abstract void onRestoreClicked();

    protected abstract DeviceRefreshTask createRefreshTask(Device selectedDevice, boolean refreshDevices);

    /**
     * Writes one CSV row per failed restore with three columns: file name, parent folder path and
     * failure reason.
     */
    private void saveErrorReport() {
        FileSaveDialog fileSaveDialog = new FileSaveDialog(
                new SimpleStringProperty("Choose report location"), "RestoreExceptionReport",
                new FileChooser.ExtensionFilter("CSV - Coma Separeted Values", "*.csv"));

        fileSaveDialog.setSaveAction((file) -> {
            String[] headers = new String[]{"File Name", "File Path", "Reason for failure"};
            List<String[]> contents = new ArrayList<>();
            // For example, a failed target of /home/u/a.txt gives the row "a.txt", "/home/u" and
            // its stored message.
            restoreTask.getFailedRestores().forEach((restoreTarget, restoreRoot) -> {
                String[] lineContents = new String[headers.length];
                lineContents[0] = restoreTarget.getName();
                lineContents[1] = restoreTarget.getParentFile().getAbsolutePath();
                // A target with no recorded message gets the fixed fallback text instead of null.
                lineContents[2] = restoreTask.getFailureMessages().getOrDefault(restoreTarget, "Unknwon");
                contents.add(lineContents);
            });

            return CsvWriter.write(file, headers, contents.toArray(new String[0][0]));
        });

        fileSaveDialog.setOnFailed((file) -> MainApp.INSTANCE.runOnFxThread(() -> {
            Message errorMessage = new Message(AppResources.REPORT_SAVE_FAILED, file.getAbsolutePath(), Message.Type.WARNING);
            errorMessage.show(MainApp.INSTANCE.getPrimaryStage());
        }));

        fileSaveDialog.setOnSucceeded((file) -> MainApp.INSTANCE.runOnFxThread(() -> {
            Message successMessage = new Message(AppResources.REPORT_SAVED, file.getAbsolutePath(), Message.Type.INFORMATION);
            successMessage.show(MainApp.INSTANCE.getPrimaryStage());
        }));

        fileSaveDialog.open(MainApp.INSTANCE);

    }

}
