import java.io.File;

/**
 * Account requests to the backup server that need no session.
 */
public interface StatusBackend {

    /**
     * Null on failure.
     */
    AccountInformation getAccountInformation(String username, String password);

    /**
     * A device's metadata file in a temporary file; null on failure.
     */
    File downloadFile(String username, String password, String deviceName, String fileName);
}
