import java.io.File;

import javafx.concurrent.Task;

/**
 * A task that works on a target chosen before it runs.
 */
public abstract class BackgroundTask extends Task<Void> {

    private volatile File file;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
