/*
 * A modal progress window whose show blocks until close runs or the user dismisses it. If close
 * runs before show, show returns at once. The result tells how it ended: close sets the value it
 * is given, while the Cancel button and the window's own close button give CANCELLED.
 */
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** A modal window with a message and a progress bar; show waits until it is closed. */
public class ProgressDialog {

    public enum Result { DONE, CANCELLED }

    private final String title;
    private final String message;
    private final boolean determinate;
    private final Message.Type type;
    private final boolean cancellable;
    private Stage stage;
    /**
     * Set by close, so a later show finds the dialog already ended and does not open the window.
     */
    private boolean closed;
    private Result result;

    public ProgressDialog(String title, String message, boolean determinate, Message.Type type, boolean cancellable) {
        this.title = title;
        this.message = message;
        this.determinate = determinate;
        this.type = type;
        this.cancellable = cancellable;
    }

    public ProgressDialog(String message, boolean determinate) {
        // Titled Loading, of type INFORMATION and without a Cancel button.
        this("Loading", message, determinate, Message.Type.INFORMATION, false);
    }

    public void show(Stage owner) {
        // Closed before it was shown: nothing left to wait for.
        if (closed) {
            return;
        }
        javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar(
                determinate ? 0 : javafx.scene.control.ProgressBar.INDETERMINATE_PROGRESS);
        bar.setMaxWidth(Double.MAX_VALUE);
        VBox box = new VBox(10, new Label(message), bar);
        box.setPadding(new Insets(15));
        box.setPrefWidth(420);
        if (cancellable) {
            Button cancel = new Button("Cancel");
            // Pressing Escape fires this button as well.
            cancel.setCancelButton(true);
            cancel.setOnAction(event -> close(Result.CANCELLED));
            box.getChildren().add(cancel);
        }
        stage = new Stage();
        stage.setTitle(title != null ? title : type.title);
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setScene(new Scene(box));
        // Closing through the window counts as cancelled; stage.close in close does not fire this
        // handler, so close keeps the result it set.
        stage.setOnCloseRequest(event -> result = Result.CANCELLED);
        // Blocks the caller, which must be the FX thread, until the stage closes.
        stage.showAndWait();
    }

    /** Sets the result and closes the window if it is shown. */
    public void close(Result result) {
        this.result = result;
        closed = true;
        // stage is still null when close comes before show.
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Null until the dialog ends.
     */
    public Result getResult() {
        return result;
    }
}
