/*
 * Loads the bundled settings.properties once into a single shared instance and exposes each known
 * key as a bindable string setting. A key is looked up first among Java system properties, then in
 * the file, and otherwise falls back to the empty string. The seven settings are read once, at
 * construction; only the restore-alerts flag is looked up again on every call.
 */
import com.securitycoverage.behavior.settings.ISetting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.beans.property.SimpleStringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The program's settings, read from settings.properties. A Java system property of the same key
 * overrides a value.
 */
public final class AppSettings {

    /**
     * A setting that can also be set.
     */
    public static class Setting extends SimpleStringProperty implements ISetting {

        Setting(String value) {
            super(value);
        }
    }

    /**
     * Declared before INSTANCE so that the logger already exists when the constructor runs during
     * class initialization and logs a read failure.
     */
    private static final Logger LOGGER = LogManager.getLogger(AppSettings.class);
    public static final AppSettings INSTANCE = new AppSettings();

    private final Properties properties = new Properties();
    private final Setting username, password, encryptionKey, computerName, syncDeviceName, serverHost, serverPort;

    private AppSettings() {
        try (InputStream in = AppSettings.class.getResourceAsStream("/settings.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            LOGGER.warn("Could not read settings.properties", ex);
        }
        username = setting("username");
        password = setting("password");
        encryptionKey = setting("encryptionKey");
        computerName = setting("computerName");
        syncDeviceName = setting("syncDeviceName");
        serverHost = setting("serverHost");
        serverPort = setting("serverPort");
    }

    /**
     * Example: with -DserverPort=9000 given on the command line and serverPort=8443 in the file,
     * the result is 9000; with neither, it is the empty string.
     */
    private String read(String key) {
        return System.getProperty(key, properties.getProperty(key, ""));
    }

    private Setting setting(String key) {
        return new Setting(read(key));
    }

    public Setting usernameProperty() {
        return username;
    }

    /**
     * The account key.
     */
    public Setting passwordProperty() {
        return password;
    }

    public Setting encryptionKey() {
        return encryptionKey;
    }

    /**
     * This computer's device name.
     */
    public Setting computerNameProperty() {
        return computerName;
    }

    public Setting syncDeviceName() {
        return syncDeviceName;
    }

    public Setting serverHost() {
        return serverHost;
    }

    public Setting serverPort() {
        return serverPort;
    }

    /**
     * Looked up on each call rather than kept; only a case-insensitive "true" enables alerts, so a
     * missing key gives false.
     */
    public boolean isRestoreAlertsEnabled() {
        return Boolean.parseBoolean(read("restoreAlerts"));
    }
}
