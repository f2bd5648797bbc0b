import java.io.File;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.stage.Stage;

/** Asks for a restore target, then runs the task there on a daemon thread and reports the outcome. */
public abstract class SaveDialog {

    private BackgroundTask task;
    private Consumer<File> onSucceeded;
    private Consumer<File> onFailed;

    public void setTask(BackgroundTask task) {
        this.task = task;
    }

    public void setOnSucceeded(Consumer<File> onSucceeded) {
        this.onSucceeded = onSucceeded;
    }

    public void setOnFailed(Consumer<File> onFailed) {
        this.onFailed = onFailed;
    }

    /** No target chosen: nothing happens. */
    public void open(AppContext context) {
        File target = chooseTarget(context.getPrimaryStage());
        if (target != null) {
            runTask(target);
        }
    }

    /** Shows the chooser; null when the user cancels. */
    protected abstract File chooseTarget(Stage owner);

    protected void runTask(File target) {
        task.setFile(target);
        task.setOnSucceeded(event -> report(target, true));
        task.setOnFailed(event -> report(target, false));
        Thread thread = new Thread(task, "Save Task");
        thread.setDaemon(true);
        thread.start();
    }

    protected void report(File target, boolean succeeded) {
        Consumer<File> callback = succeeded ? onSucceeded : onFailed;
        if (callback != null) {
            callback.accept(target);
        }
    }

    protected static String text(StringProperty property) {
        return property == null ? null : property.get();
    }
}
