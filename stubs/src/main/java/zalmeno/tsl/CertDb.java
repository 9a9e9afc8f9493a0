// Stand-in for the trust-list database: the blacklist of card ATRs (lines ATRHEX=true|false).
package zalmeno.tsl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class CertDb {

    private final Properties atrs;

    private CertDb(Properties atrs) {
        this.atrs = atrs;
    }

    /** A missing file is an empty database. */
    public static CertDb load(File file) {
        Properties atrs = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                atrs.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new CertDb(atrs);
    }

    /** The blacklist entry of the ATR, or null. */
    public AtrDbItem getBlackListAtrItem(String atr) {
        String valid = atrs.getProperty(atr);
        return valid == null ? null : new AtrDbItem(Boolean.parseBoolean(valid));
    }
}
