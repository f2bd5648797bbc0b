/*
 * Sends each command as an HTTP request through RemoteRequestBuilder and returns the answer text,
 * turning an IOException into null with a warning in the log. The server, account and session
 * fields are shared state, and login, disconnect and each session command synchronize on this
 * object to use them. Session commands put the session id in front of their own query pairs.
 */
import com.securitycoverage.behavior.settings.ISetting;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RemoteCommandClient over HTTP. A session is kept until a command fails or the client
 * disconnects; login asks for a new one only when there is none for the same server and account.
 */
public class RemoteCommandClientImpl implements RemoteCommandClient {

    private static final Logger LOGGER = LogManager.getLogger(RemoteCommandClientImpl.class);
    /**
     * Host and port joined by a colon, the address of every request.
     */
    private String server;
    /**
     * Server, username and key together; a change in any of them forces a new login.
     */
    private String account;
    private String session;

    @Override
    public synchronized void login(ISetting host, ISetting port, ISetting username, ISetting key) {
        String newServer = host.getValue() + ":" + port.getValue();
        String newAccount = newServer + "/" + username.getValue() + "/" + key.getValue();
        if (session != null && newAccount.equals(account)) {
            return;
        }
        // Logs out the old session on the old server before the server is replaced.
        disconnect();
        server = newServer;
        account = newAccount;
        // The login answer is the session id; on failure it is null, so session commands return
        // null until a login succeeds.
        session = ask("login", "user", username.getValue(), "key", key.getValue());
    }

    @Override
    public String listFolder(String path) {
        return askInSession("list", "path", path);
    }

    @Override
    public String searchFolder(String path) {
        return askInSession("searchFolder", "path", path);
    }

    @Override
    public String searchByName(String needle, BackupItem haystack) {
        // The backend turns the item into its remote path, and the search runs in the current
        // session.
        return askInSession("searchByName", "path", MainApp.INSTANCE.getBackend().buildRemotePath(haystack), "needle", needle);
    }

    @Override
    public synchronized void disconnect() {
        if (session != null) {
            ask("logout", "session", session);
        }
        session = null;
    }

    /**
     * A failed command drops the session, so that the next login asks for a new one.
     */
    private synchronized String askInSession(String operation, String... query) {
        if (session == null) {
            return null;
        }
        // E.g. list with path p sends session, the session id, path, p: names and values take
        // turns.
        String[] sessionQuery = new String[query.length + 2];
        sessionQuery[0] = "session";
        sessionQuery[1] = session;
        System.arraycopy(query, 0, sessionQuery, 2, query.length);
        String answer = ask(operation, sessionQuery);
        if (answer == null) {
            session = null;
        }
        return answer;
    }

    /**
     * Not synchronized itself; each caller holds the lock.
     */
    private String ask(String operation, String... query) {
        try {
            return RemoteRequestBuilder.requestText(server, operation, query);
        } catch (IOException ex) {
            LOGGER.warn("{} failed: {}", operation, ex.toString());
            return null;
        }
    }
}
