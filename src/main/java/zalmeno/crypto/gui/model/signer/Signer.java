package zalmeno.crypto.gui.model.signer;

import it.actalis.ellips.capi.core.TokenSpi;
import zalmeno.validator.bean.ValidatedCertificate;

/**
 * A certificate that can sign: its validation, the token holding its key and the key's alias.
 */
public class Signer {

    private final ValidatedCertificate validatedCertificate;
    private final TokenSpi token;
    private final String alias;

    public Signer(ValidatedCertificate vc, TokenSpi token, String alias) {
        this.validatedCertificate = vc;
        this.token = token;
        this.alias = alias;
    }

    public ValidatedCertificate getValidatedCertificate() {
        return validatedCertificate;
    }

    public TokenSpi getToken() {
        return token;
    }

    public String getAlias() {
        return alias;
    }
}
