/*
 * Logs each exception that escapes a thread as an error entry naming that thread.
 */
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LogManager.getLogger(LoggingExceptionHandler.class);

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Passing the throwable last with no placeholder for it makes log4j record its stack
        // trace.
        LOGGER.error("Uncaught exception in {}", t.getName(), e);
    }
}
