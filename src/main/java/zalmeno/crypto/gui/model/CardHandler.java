/*
 * Pairs one PKCS11Token with the signers CardCertificateListHandler.reload built for its aliases.
 * The list is kept as passed, not copied, so the caller's later changes show through
 * getCardSigners.
 */
package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import zalmeno.crypto.gui.model.signer.CardSigner;

import java.util.List;

/**
 * One inserted card and a signer for each of its certificates.
 */
public class CardHandler {

    private final PKCS11Token card;
    private final List<CardSigner> cardSigners;

    public CardHandler(PKCS11Token card, List<CardSigner> signers) {
        this.card = card;
        this.cardSigners = signers;
    }

    public PKCS11Token getCard() {
        return card;
    }

    public List<CardSigner> getCardSigners() {
        return cardSigners;
    }
}
