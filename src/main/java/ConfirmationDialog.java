/*
 * Builds a modal JavaFX alert with two custom buttons each time show is called, and records which
 * button was pressed. The answer starts at the default, is reset before every show, and changes
 * only through an action filter on a button. After show, getAnswer therefore returns the pressed
 * button or the default. The default answer also decides which button Enter activates.
 */
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/** A yes/no question; show waits for the answer. Closing the window gives the default answer. */
public class ConfirmationDialog {

    public enum Answer { YES, NO }

    private final String title;
    private final String text;
    private final boolean resizable;
    private final String yesText;
    private final String noText;
    private final Message.Type type;
    private final Answer defaultAnswer;
    private Answer answer;

    public ConfirmationDialog(AppResources resource, boolean resizable) {
        // A null title makes show fall back to the message type's own title.
        this(null, resource.textProperty().get(), resizable, "Yes", "No", Message.Type.WARNING, Answer.NO);
    }

    public ConfirmationDialog(String title, String text, boolean resizable, String yesText, String noText,
                              Message.Type type, Answer defaultAnswer) {
        this.title = title;
        this.text = text;
        this.resizable = resizable;
        this.yesText = yesText;
        this.noText = noText;
        this.type = type;
        this.defaultAnswer = defaultAnswer;
        this.answer = defaultAnswer;
    }

    public void show(Stage owner) {
        ButtonType yes = new ButtonType(yesText, ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType(noText, ButtonBar.ButtonData.NO);
        Alert alert = new Alert(type.alertType, text, yes, no);
        alert.setTitle(title != null ? title : type.title);
        alert.setHeaderText(null);
        alert.setResizable(resizable);
        // Keeps the dialog pane at least as tall as its preferred height, so longer texts are not
        // cut off.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        if (owner != null) {
            alert.initOwner(owner);
        }
        // Only a pressed button changes the answer; closing the window keeps the default.
        answer = defaultAnswer;
        Button yesButton = (Button) alert.getDialogPane().lookupButton(yes);
        Button noButton = (Button) alert.getDialogPane().lookupButton(no);
        yesButton.setDefaultButton(defaultAnswer == Answer.YES);
        noButton.setDefaultButton(defaultAnswer == Answer.NO);
        // Event filters run before the button's handlers, so the answer is set before the dialog
        // closes and before showAndWait returns.
        yesButton.addEventFilter(ActionEvent.ACTION, event -> answer = Answer.YES);
        noButton.addEventFilter(ActionEvent.ACTION, event -> answer = Answer.NO);
        alert.showAndWait();
    }

    public Answer getAnswer() {
        return answer;
    }
}
