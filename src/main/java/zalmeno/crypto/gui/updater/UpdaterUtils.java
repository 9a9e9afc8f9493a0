package zalmeno.crypto.gui.updater;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.tsl.CertDb;

import java.io.File;

/**
 * Access to the certificate DB kept in the settings folder.
 */
public class UpdaterUtils {

    public static CertDb getCertDb() {
        return CertDb.load(new File(ClientProperties.getInstance().getFolder(), "certdb.properties"));
    }
}
