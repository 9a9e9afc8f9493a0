// Stand-in for the crypto library: a signing token (smart card or remote account).
package it.actalis.ellips.capi.core;

import it.actalis.ellips.capi.rs.OtpCredentials;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface TokenSpi {

    boolean requiredExtendedAuth();

    void openSession(boolean readOnly, String pin) throws CapiException;

    void openSessionWithExtendedAuth(boolean readOnly, String password, OtpCredentials otp) throws CapiException;

    List<String> getAliases() throws CapiException;

    X509Certificate[] getCertificateChain(String alias) throws CapiException;

    PrivateKey getPrivateKey(String alias) throws CapiException;

    void closeSession();
}
