package zalmeno.crypto.gui.utils;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.vol.utils.Constants;
import zalmeno.crypto.gui.beans.CardCertificateListHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the card certificates, then watches for cards inserted or removed (by their ATRs, once a
 * second) and loads them again. Listeners run around every load.
 */
public class CardMonitor {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final List<Runnable> startListeners = new CopyOnWriteArrayList<>();
    private static final List<Runnable> endListeners = new CopyOnWriteArrayList<>();
    private static volatile boolean loading = false;

    /**
     * The first load runs on the caller's thread; the polling runs on a daemon thread.
     */
    public static void start() {
        List<String> atrs = readAtrs();
        reload();
        Thread poller = new Thread(() -> {
            List<String> last = atrs;
            while (true) {
                try {
                    Thread.sleep(1000);
                    List<String> current = readAtrs();
                    if (!current.equals(last)) {
                        last = current;
                        reload();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }, "card-monitor");
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * The flag is cleared before the end listeners run, so a listener added meanwhile is not left
     * waiting for an end that has already passed.
     */
    private static synchronized void reload() {
        loading = true;
        startListeners.forEach(Runnable::run);
        try {
            CardCertificateListHandler.getInstance().reload();
        } finally {
            loading = false;
            endListeners.forEach(Runnable::run);
        }
    }

    private static List<String> readAtrs() {
        return PKCS11Token.list().stream().map(card -> card.getAtr().getMessage()).sorted().toList();
    }

    public static boolean isLoading() {
        return loading;
    }

    public static void addOnStartReloadingListener(Runnable listener) {
        startListeners.add(listener);
    }

    public static void addOnEndReloadingListener(Runnable listener) {
        endListeners.add(listener);
    }

    public static void removeOnStartReloadingListener(Runnable listener) {
        startListeners.remove(listener);
    }

    public static void removeOnEndReloadingListener(Runnable listener) {
        endListeners.remove(listener);
    }
}
