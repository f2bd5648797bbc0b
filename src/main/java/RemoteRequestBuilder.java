import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StatusBackend over HTTP, and the requests that all clients of the backup server send: a GET on
 * "http://<server>/<operation>" with URL-encoded query values.
 */
public class RemoteRequestBuilder implements StatusBackend {

    private static final Logger LOGGER = LogManager.getLogger(RemoteRequestBuilder.class);

    @Override
    public AccountInformation getAccountInformation(String username, String password) {
        try (Reader reader = new InputStreamReader(request(server(), "account", "user", username, "key", password), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, AccountInformation.class);
        } catch (IOException | JsonParseException ex) {
            LOGGER.warn("Could not get the account information: {}", ex.toString());
            return null;
        }
    }

    @Override
    public File downloadFile(String username, String password, String deviceName, String fileName) {
        try (InputStream in = request(server(), "metadata", "user", username, "key", password, "device", deviceName, "name", fileName)) {
            File file = File.createTempFile("metadata", ".json");
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException ex) {
            LOGGER.warn("Could not download {}: {}", fileName, ex.toString());
            return null;
        }
    }

    /**
     * "host:port" of the server that the settings name.
     */
    static String server() {
        return AppSettings.INSTANCE.serverHost().getValue() + ":" + AppSettings.INSTANCE.serverPort().getValue();
    }

    /**
     * The body of the answer; any status but 200 is an IOException.
     */
    static InputStream request(String server, String operation, String... query) throws IOException {
        StringBuilder url = new StringBuilder("http://").append(server).append('/').append(operation);
        for (int i = 0; i < query.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(operation + " answered " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    static String requestText(String server, String operation, String... query) throws IOException {
        try (InputStream in = request(server, operation, query)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
