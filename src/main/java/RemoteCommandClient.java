import com.securitycoverage.behavior.settings.ISetting;

/**
 * Commands to the backup server that run in a session. Each answer is the response body, or null
 * on any failure.
 */
public interface RemoteCommandClient {

    void login(ISetting host, ISetting port, ISetting username, ISetting key);

    String listFolder(String path);

    String searchFolder(String path);

    String searchByName(String needle, BackupItem haystack);

    void disconnect();
}
