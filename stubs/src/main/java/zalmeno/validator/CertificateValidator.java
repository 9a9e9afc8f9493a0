// Stand-in for the certificate validation service: revocation read from ${stubs.data}/revoked.properties.
package zalmeno.validator;

import it.actalis.ellips.capi.core.CapiCertificate;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.msg.ValidatorMessage;
import zalmeno.validator.bean.ValidatedCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static it.actalis.ellips.capi.core.msg.ValidatorMessageEnum.EC0005_CERT_REVOKED;
import static it.actalis.ellips.capi.core.msg.ValidatorMessageEnum.EC0006_CERT_SUSPENDED;

public final class CertificateValidator {

    private CertificateValidator() {
    }

    /** Lines {@code SERIALHEX=revoked|suspended}; a suspended certificate is revoked with an EC0006 note. */
    public static ValidatedCertificate validate(X509Certificate cert) {
        Properties revoked = new Properties();
        File file = new File(System.getProperty("stubs.data", "stubs/data"), "revoked.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                revoked.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String state = revoked.getProperty(cert.getSerialNumber().toString(16).toUpperCase(), "");
        List<ValidatorMessage> messages = new ArrayList<>();
        if (state.equals("revoked")) {
            messages.add(new ValidatorMessage(EC0005_CERT_REVOKED.getCode(), List.of()));
        } else if (state.equals("suspended")) {
            messages.add(new ValidatorMessage(EC0005_CERT_REVOKED.getCode(),
                    List.of(new ValidatorMessage(EC0006_CERT_SUSPENDED.getCode(), List.of()))));
        }
        CapiCertificate capiCert = new CapiCertificate(cert);
        String name;
        try {
            name = capiCert.getSubjectCommonName();
        } catch (CapiException e) {
            name = cert.getSubjectX500Principal().getName();
        }
        return new ValidatedCertificate(capiCert, name, !messages.isEmpty(), messages);
    }
}
