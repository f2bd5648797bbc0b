/*
 * Fixed messages shown to the user. Each is wrapped, when asked for, in a string property so that
 * it can be bound to controls or read with get. The texts never change after construction.
 */
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The texts shown to the user. REPORT_SAVED and REPORT_SAVE_FAILED take the file path as {0}.
 */
public enum AppResources {
    CLOSE_DURING_RESTORE("A restore is running. Cancel it or wait until it ends before closing the program."),
    LEAVE_DURING_RESTORE("A restore is running. Cancel it or wait until it ends before leaving this screen."),
    CANCEL_RESTORE_CONFIRMATION("Do you want to cancel the restore?"),
    RESTORE_ERRORS("Some files could not be restored."),
    RESTORE_COMPLETED("The restore is complete."),
    REPORT_SAVE_FAILED("The error report could not be saved to {0}."),
    REPORT_SAVED("The error report was saved to {0}."),
    REFRESH_FAILED("The devices could not be loaded. Check the connection and press Refresh."),
    RESTORE_DIALOG_TITLE("Choose where to restore the categories"),
    SAVE_RESTORE_TITLE("Choose where to restore"),
    DEVICES_UNAVAILABLE("The backed-up files cannot be reached right now. Try again later."),
    THIS_DEVICE_NAME("This device");

    private final String text;

    AppResources(String text) {
        this.text = text;
    }

    /**
     * Each call builds a new property that holds the constant text, so setting one returned
     * property changes neither the enum nor any other caller's copy.
     */
    public StringProperty textProperty() {
        return new SimpleStringProperty(text);
    }
}
