// Stand-in for the crypto library: its logger factory, on java.util.logging.
package it.actalis.ellips.capi.logging;

import java.util.logging.Logger;

public final class EllipsLoggerFactory {

    private EllipsLoggerFactory() {
    }

    public static EllipsLogger getLogger(String name) {
        return new EllipsLogger(Logger.getLogger(name));
    }
}
