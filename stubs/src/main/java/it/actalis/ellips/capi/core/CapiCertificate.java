// Stand-in for the crypto library: a signer certificate with the fields the dialog reads.
package it.actalis.ellips.capi.core;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CapiCertificate {

    private final X509Certificate cert;

    public CapiCertificate(X509Certificate cert) {
        this.cert = cert;
    }

    /** Qualified for signing: key usage has nonRepudiation. */
    public boolean isCompliant() {
        boolean[] usage = cert.getKeyUsage();
        return usage != null && usage[1];
    }

    /** Whole days from now to notAfter, negative once expired. */
    public int getRemainingValidityDays() throws CapiException {
        return (int) Math.floorDiv(cert.getNotAfter().getTime() - System.currentTimeMillis(), 86400000L);
    }

    /** The subject CN; a subject without one is an error. */
    public String getSubjectCommonName() throws CapiException {
        String[] cn = subject(BCStyle.CN);
        if (cn.length == 0) {
            throw new CapiException(1, "no common name in " + cert.getSubjectX500Principal());
        }
        return cn[0];
    }

    public String[] getSubjectTitle() throws CapiException {
        return subject(BCStyle.T);
    }

    public String[] getSubjectOrganization() throws CapiException {
        return subject(BCStyle.O);
    }

    private String[] subject(ASN1ObjectIdentifier type) {
        RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(type);
        return Arrays.stream(rdns).map(r -> IETFUtils.valueToString(r.getFirst().getValue())).toArray(String[]::new);
    }
}
