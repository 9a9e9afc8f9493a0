package zalmeno.crypto.gui.service.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * English texts of one resource bundle; one shared instance a bundle. A missing key is shown as
 * the key itself.
 */
public class I18N {

    private static final Map<String, I18N> instances = new ConcurrentHashMap<>();

    private final ResourceBundle bundle;

    private I18N(String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
    }

    public static I18N getInstance(String bundle) {
        return instances.computeIfAbsent(bundle, I18N::new);
    }

    public String get(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    public String get(String key, Object... args) {
        return MessageFormat.format(get(key), args);
    }
}
