/*
 * Reads a named image from the program's images resource folder and returns it as a base64 data
 * URI, with a MIME type derived from the file extension.
 */
package zalmeno.crypto.gui.utils.swt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * Images of the program as data URIs, for the page's img elements.
 */
public class ImageHandler {

    public static String retrieveBase64Image(String name) {
        try (InputStream in = ImageHandler.class.getResourceAsStream("/zalmeno/crypto/gui/images/" + name)) {
            // Takes the text after the last dot. For example, "logo.png" gives "image/png" and
            // "icon.svg" gives "image/svg+xml".
            String type = name.substring(name.lastIndexOf('.') + 1);
            String mime = "svg".equals(type) ? "image/svg+xml" : "image/" + type;
            return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            // Read errors are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
