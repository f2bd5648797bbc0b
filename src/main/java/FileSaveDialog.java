/*
 * Adds a file chooser to the SaveDialog flow, with an optional suggested name, start folder and
 * extension filter. Without a save action, open defers to the inherited behaviour. With one, open
 * asks for a target, runs the action on it, and passes the target and the outcome to report. A
 * cancelled chooser ends open with nothing written or reported.
 */
import java.io.File;
import java.util.function.Predicate;

import javafx.beans.property.StringProperty;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Chooses a file to save; with a save action, that action writes the file instead of a task. */
public class FileSaveDialog extends SaveDialog {

    private static final Logger LOGGER = LogManager.getLogger(FileSaveDialog.class);
    private final StringProperty title;
    private final String name;
    private final File initialDirectory;
    private final FileChooser.ExtensionFilter filter;
    private Predicate<File> saveAction;

    public FileSaveDialog(StringProperty title, String name) {
        this(title, name, null, null);
    }

    public FileSaveDialog(StringProperty title, String name, File initialDirectory) {
        this(title, name, initialDirectory, null);
    }

    public FileSaveDialog(StringProperty title, String name, FileChooser.ExtensionFilter filter) {
        this(title, name, null, filter);
    }

    private FileSaveDialog(StringProperty title, String name, File initialDirectory, FileChooser.ExtensionFilter filter) {
        this.title = title;
        this.name = name;
        this.initialDirectory = initialDirectory;
        this.filter = filter;
    }

    /** The action returns true when the file was saved. */
    public void setSaveAction(Predicate<File> saveAction) {
        this.saveAction = saveAction;
    }

    @Override
    public void open(AppContext context) {
        if (saveAction == null) {
            super.open(context);
            return;
        }
        File target = chooseTarget(context.getPrimaryStage());
        if (target == null) {
            return;
        }
        boolean saved;
        try {
            // A runtime exception from the action is logged and counted as a failed save instead
            // of escaping from open.
            saved = saveAction.test(target);
        } catch (RuntimeException e) {
            LOGGER.error("Saving {} failed", target, e);
            saved = false;
        }
        report(target, saved);
    }

    @Override
    protected File chooseTarget(Stage owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(text(title));
        chooser.setInitialFileName(name);
        // A start folder is set only when it exists as a directory; otherwise the chooser uses its
        // own default.
        if (initialDirectory != null && initialDirectory.isDirectory()) {
            chooser.setInitialDirectory(initialDirectory);
        }
        // The filter is both offered and preselected, since it is the only one added.
        if (filter != null) {
            chooser.getExtensionFilters().add(filter);
            chooser.setSelectedExtensionFilter(filter);
        }
        return chooser.showSaveDialog(owner);
    }
}
