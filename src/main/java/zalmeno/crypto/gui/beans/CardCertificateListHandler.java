/*
 * Keeps one shared list of inserted smart cards, each paired with a validated signer for every
 * alias it holds. reload rebuilds the list from PKCS11Token.list, publishes it by swapping a
 * volatile reference, then hands that same list to each registered listener. getCardCerts returns
 * the list published last, which is empty until the first reload.
 */
package zalmeno.crypto.gui.beans;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.vol.utils.Constants;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.desktop.Listener;
import zalmeno.validator.CertificateValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The inserted cards with a validated signer for each certificate. Listeners get the new list
 * after every reload.
 */
public class CardCertificateListHandler {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final CardCertificateListHandler instance = new CardCertificateListHandler();

    private final List<Listener<List<CardHandler>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<CardHandler> cardCerts = new ArrayList<>();

    public static CardCertificateListHandler getInstance() {
        return instance;
    }

    public List<CardHandler> getCardCerts() {
        return cardCerts;
    }

    /**
     * A card whose certificates cannot be read is logged and left out.
     */
    public synchronized void reload() {
        // The list is built aside and assigned whole, so readers of getCardCerts never see a
        // half-filled list.
        List<CardHandler> cards = new ArrayList<>();
        for (PKCS11Token card : PKCS11Token.list()) {
            try {
                List<CardSigner> signers = new ArrayList<>();
                for (String alias : card.getAliases()) {
                    // Element 0 of the chain is the certificate validated and signed with. The
                    // card serves both as the token and as the card kept in the signer.
                    signers.add(new CardSigner(CertificateValidator.validate(card.getCertificateChain(alias)[0]), card, alias, card));
                }
                cards.add(new CardHandler(card, signers));
            } catch (CapiException e) {
                logger.error("Cannot read the certificates of the card " + card.getAtr().getMessage() + ": " + e.getMessage(), e);
            }
        }
        cardCerts = cards;
        // Listeners run on the calling thread while the reload lock is held, and they receive the
        // very list object that getCardCerts now returns.
        for (Listener<List<CardHandler>> listener : listeners) {
            listener.handle(cards);
        }
    }

    public void addListener(Listener<List<CardHandler>> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<List<CardHandler>> listener) {
        listeners.remove(listener);
    }
}
