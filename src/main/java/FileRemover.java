import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes files that a restore leaves behind.
 */
public final class FileRemover {

    private static final Logger LOGGER = LogManager.getLogger(FileRemover.class);

    public static final class OsInfo {
        /**
         * True where the file system root is the separator itself, as "/" is.
         */
        public static final boolean ROOT_IS_SEPARATOR = new File(File.separator).getAbsolutePath().equals(File.separator);
    }

    /**
     * A null or missing file is fine.
     */
    public static void delete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            LOGGER.warn("Could not delete {}", file);
        }
    }
}
