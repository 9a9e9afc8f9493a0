/*
 * Keeps the settings as two Properties layers, read once when the single lazily made instance is
 * built. get looks in USER, then FILE, then the default. set changes one layer in memory only, and
 * nothing reaches disk until save rewrites both files.
 */
package zalmeno.crypto.gui.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The program's settings in two layers kept in the settings folder: FILE (client.properties) and
 * USER (user.properties). A USER value wins over a FILE one.
 */
public class ClientProperties {

    public enum Priority {
        FILE,
        USER
    }

    private static ClientProperties instance;

    /**
     * The crypto.gui.home system property overrides the folder; otherwise it is .crypto-gui under
     * user.home.
     */
    private final File folder = new File(System.getProperty("crypto.gui.home", System.getProperty("user.home") + "/.crypto-gui"));
    /**
     * Fields initialize in declaration order and load reads folder, so folder must stay above
     * these two lines or it is still null when load runs.
     */
    private final Properties fileProps = load("client.properties");
    private final Properties userProps = load("user.properties");

    public static synchronized ClientProperties getInstance() {
        if (instance == null) {
            instance = new ClientProperties();
        }
        return instance;
    }

    /**
     * The settings folder, also home of the other settings files (certdb.properties).
     */
    public File getFolder() {
        return folder;
    }

    public synchronized String get(String key, String def) {
        String value = userProps.getProperty(key);
        // A key in both layers returns the USER value. A key only in client.properties returns
        // that value, and a key in neither returns def.
        return value != null ? value : fileProps.getProperty(key, def);
    }

    public synchronized void set(String key, String value, Priority priority) {
        (Priority.USER.equals(priority) ? userProps : fileProps).setProperty(key, value);
    }

    public synchronized void save() throws IOException {
        folder.mkdirs();
        store(fileProps, "client.properties");
        store(userProps, "user.properties");
    }

    // A missing file gives an empty layer.
    private Properties load(String name) {
        Properties props = new Properties();
        File file = new File(folder, name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // A file that exists but cannot be read fails the constructor, so getInstance
                // throws and leaves instance null for the next call.
                throw new UncheckedIOException(e);
            }
        }
        return props;
    }

    private void store(Properties props, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            props.store(out, null);
        }
    }
}
