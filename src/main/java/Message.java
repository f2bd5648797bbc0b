/*
 * Holds a title, text and type, and builds and shows a JavaFX alert from them when asked. The
 * resource constructors read the text at construction, formatting one argument into it where
 * given. A null title falls back to the type's title.
 */
import java.text.MessageFormat;

import javafx.scene.control.Alert;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** A modal message; show does not wait for the user. The alert is built in show, on the FX thread. */
public class Message {

    public enum Type {
        INFORMATION("Information", Alert.AlertType.INFORMATION),
        WARNING("Warning", Alert.AlertType.WARNING),
        ERROR("Error", Alert.AlertType.ERROR);

        final String title;
        final Alert.AlertType alertType;

        Type(String title, Alert.AlertType alertType) {
            this.title = title;
            this.alertType = alertType;
        }
    }

    private final String title;
    private final String text;
    private final Type type;

    public Message(String title, String text, Type type) {
        this.title = title;
        this.text = text;
        this.type = type;
    }

    public Message(AppResources resource, Type type) {
        this((String) null, resource.textProperty().get(), type);
    }

    /** The resource text with {0} replaced by arg. */
    public Message(AppResources resource, String arg, Type type) {
        // MessageFormat treats single quotes in the resource text as quoting, so a literal
        // apostrophe there must be doubled.
        this((String) null, MessageFormat.format(resource.textProperty().get(), arg), type);
    }

    public Message(String text, Type type) {
        this((String) null, text, type);
    }

    public void show(Stage owner) {
        Alert alert = new Alert(type.alertType, text);
        alert.setTitle(title != null ? title : type.title);
        alert.setHeaderText(null);
        // Lets the dialog grow in height to fit long text rather than cut it off.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        if (owner != null) {
            alert.initOwner(owner);
        }
        // Blocks input to all other windows of the program while it is open.
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.show();
    }
}
