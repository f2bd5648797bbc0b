import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/** Restore progress: the current step with the total progress, the current file with its progress. */
public class ProgressBar extends VBox {

    public enum RestoreStep { IDLE, PREPARING, RESTORING, COMPLETED, FAILED, CANCELLED }

    public enum ProgressState { PREPARING, DOWNLOADING, DECRYPTING, DONE }

    private final Label stepLabel = new Label();
    private final javafx.scene.control.ProgressBar totalBar = new javafx.scene.control.ProgressBar(0);
    private final Label operationLabel = new Label();
    private final javafx.scene.control.ProgressBar fileBar = new javafx.scene.control.ProgressBar(0);

    public ProgressBar() {
        super(4);
        totalBar.setMaxWidth(Double.MAX_VALUE);
        fileBar.setMaxWidth(Double.MAX_VALUE);
        getChildren().addAll(stepLabel, totalBar, operationLabel, fileBar);
    }

    /** Shows the step; IDLE resets both bars and clears the texts. */
    public void setStep(RestoreStep step) {
        if (step == RestoreStep.IDLE) {
            setTotalProgress(0);
            setFileProgress(0);
            stepLabel.setText("");
            operationLabel.setText("");
        } else {
            stepLabel.setText(label(step));
        }
    }

    public void setTotalProgress(double progress) {
        totalBar.setProgress(progress);
    }

    public void setFileProgress(double progress) {
        fileBar.setProgress(progress);
    }

    /** Shows e.g. "Downloading report.pdf"; the item may be null. */
    public void setCurrentOperation(ProgressState state, BackupItem item) {
        operationLabel.setText(item == null ? label(state) : label(state) + " " + item.getLocalName());
    }

    private static String label(Enum<?> value) {
        String name = value.name();
        return name.charAt(0) + name.substring(1).toLowerCase();
    }
}
