// Stand-in for the certificate validation service: a certificate with its validation outcome.
package zalmeno.validator.bean;

import it.actalis.ellips.capi.core.CapiCertificate;
import it.actalis.ellips.capi.core.msg.ValidatorMessage;

import java.util.List;

public class ValidatedCertificate {

    private final CapiCertificate cert;
    private final String certName;
    private final boolean certRevoked;
    private final List<ValidatorMessage> messages;

    public ValidatedCertificate(CapiCertificate cert, String certName, boolean certRevoked, List<ValidatorMessage> messages) {
        this.cert = cert;
        this.certName = certName;
        this.certRevoked = certRevoked;
        this.messages = messages;
    }

    public CapiCertificate getCert() {
        return cert;
    }

    public String getCertName() {
        return certName;
    }

    public boolean isCertRevoked() {
        return certRevoked;
    }

    public List<ValidatorMessage> getMessages() {
        return messages;
    }
}
