package zalmeno.crypto.gui.model.signer;

import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import zalmeno.validator.bean.ValidatedCertificate;

/**
 * A signer on a smart card; the card gives the ATR checked against the blacklist.
 */
public class CardSigner extends Signer {

    private final PKCS11Token card;

    public CardSigner(ValidatedCertificate vc, TokenSpi token, String alias, PKCS11Token card) {
        super(vc, token, alias);
        this.card = card;
    }

    public PKCS11Token getCard() {
        return card;
    }
}
