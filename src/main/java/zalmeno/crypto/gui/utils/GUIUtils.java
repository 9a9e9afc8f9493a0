package zalmeno.crypto.gui.utils;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import zalmeno.crypto.gui.model.signer.Signer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

/**
 * Small helpers shared by the panels.
 */
public class GUIUtils {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Logs the address and, where a desktop browser is available, opens it on its own thread.
     */
    public static void openUrl(String url) {
        logger.info("Opening URL: " + url);
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }).start();
        }
    }

    /**
     * A DOM id from the prefix and the signer's certificate name, e.g. "0_Name_1__A_" for
     * "Name 1 (A)".
     */
    public static String generateIdFromKeyHandler(String prefix, Signer signer) {
        return prefix + "_" + signer.getValidatedCertificate().getCertName().replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
