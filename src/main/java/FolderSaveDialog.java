/*
 * Picks a folder with a directory chooser as the target for the inherited save flow.
 */
import java.io.File;

import javafx.beans.property.StringProperty;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/** Chooses a folder; the target is that folder, or its sub-folder folderName when given. */
public class FolderSaveDialog extends SaveDialog {

    private final StringProperty title;
    private final String folderName;

    public FolderSaveDialog(StringProperty title, String folderName) {
        this.title = title;
        this.folderName = folderName;
    }

    @Override
    protected File chooseTarget(Stage owner) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(text(title));
        File chosen = chooser.showDialog(owner);
        // Example: choosing /data with folderName Restore gives /data/Restore, which is only named
        // here and not created; a cancel returns null.
        return chosen == null || folderName == null ? chosen : new File(chosen, folderName);
    }
}
