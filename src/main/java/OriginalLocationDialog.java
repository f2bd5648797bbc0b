import java.io.File;

import javafx.beans.property.StringProperty;
import javafx.stage.Stage;

/** Restores to the original location: no chooser, the task runs at once with a null target. */
public class OriginalLocationDialog extends SaveDialog {

    public OriginalLocationDialog(StringProperty title) {
    }

    @Override
    public void open(AppContext context) {
        runTask(null);
    }

    @Override
    protected File chooseTarget(Stage owner) {
        return null;
    }
}
