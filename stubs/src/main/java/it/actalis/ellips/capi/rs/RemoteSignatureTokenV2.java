// Stand-in for the crypto library: a remote signature account as a token (password and OTP open it).
package it.actalis.ellips.capi.rs;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;
import it.arubapec.ca.provider.remotesign.ACPException;
import it.arubapec.ca.provider.remotesign.RemoteSignProvider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RemoteSignatureTokenV2 implements TokenSpi {

    private final String user;
    /** The account's password while a session is open. */
    private String password;

    public RemoteSignatureTokenV2(String user) {
        this.user = user;
    }

    @Override
    public boolean requiredExtendedAuth() {
        return true;
    }

    @Override
    public void openSession(boolean readOnly, String pin) throws CapiException {
        throw new CapiException(2000, "a remote account needs extended authentication");
    }

    @Override
    public void openSessionWithExtendedAuth(boolean readOnly, String password, OtpCredentials otp) throws CapiException {
        boolean valid;
        try {
            valid = RemoteSignProvider.checkOtp(user, password, otp.getOtp());
        } catch (ACPException e) {
            throw new CapiException(2001, e.getCode() + " " + e.getMessage());
        }
        if (!valid) {
            throw new CapiException(2001, "wrong OTP");
        }
        this.password = password;
    }

    @Override
    public List<String> getAliases() throws CapiException {
        try {
            return Collections.list(keyStore().aliases());
        } catch (GeneralSecurityException e) {
            throw new CapiException(2000, e.getMessage());
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) throws CapiException {
        try {
            return Arrays.stream(keyStore().getCertificateChain(alias)).toArray(X509Certificate[]::new);
        } catch (GeneralSecurityException e) {
            throw new CapiException(2000, e.getMessage());
        }
    }

    /** Needs the open session; the account's keys are protected by its password. */
    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        if (password == null) {
            throw new CapiException(2003, "no open session");
        }
        try {
            return (PrivateKey) keyStore().getKey(alias, password.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new CapiException(2000, e.getMessage());
        }
    }

    @Override
    public void closeSession() {
        password = null;
    }

    private KeyStore keyStore() throws CapiException {
        try {
            return RemoteSignProvider.getKeyStore(user);
        } catch (ACPException e) {
            throw new CapiException(2000, e.getCode() + " " + e.getMessage());
        }
    }
}
