/*
 * Wraps a Runnable so that a RuntimeException it throws is logged as an error and swallowed.
 * Errors still propagate to the thread that runs it.
 */
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Runnable that logs what it throws.
 */
public class UiRunnable implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(UiRunnable.class);
    private final Runnable runnable;

    public UiRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (RuntimeException ex) {
            LOGGER.error("UI action failed", ex);
        }
    }
}
