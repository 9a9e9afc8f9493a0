// Stand-in for the crypto library: its logger, on java.util.logging.
package it.actalis.ellips.capi.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EllipsLogger {

    private final Logger logger;

    EllipsLogger(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
