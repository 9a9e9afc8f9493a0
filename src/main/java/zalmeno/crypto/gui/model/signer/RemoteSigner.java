package zalmeno.crypto.gui.model.signer;

import it.actalis.ellips.capi.core.TokenSpi;
import zalmeno.validator.bean.ValidatedCertificate;

/**
 * A signer of the logged remote signature account.
 */
public class RemoteSigner extends Signer {

    public RemoteSigner(ValidatedCertificate vc, TokenSpi token, String alias) {
        super(vc, token, alias);
    }
}
