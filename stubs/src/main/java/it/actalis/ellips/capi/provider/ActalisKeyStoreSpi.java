// Stand-in for the crypto library: a read-only key store over a token's aliases and keys.
package it.actalis.ellips.capi.provider;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActalisKeyStoreSpi extends KeyStoreSpi {

    private TokenSpi token;
    /** Alias -> certificate chain, read from the token at load. */
    private final Map<String, Certificate[]> chains = new LinkedHashMap<>();

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
        token = ((ActalisKeyStoreParameters) param).getToken();
        chains.clear();
        try {
            for (String alias : token.getAliases()) {
                chains.put(alias, token.getCertificateChain(alias));
            }
        } catch (CapiException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        throw new IOException("load needs ActalisKeyStoreParameters");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        try {
            return token.getPrivateKey(alias);
        } catch (CapiException e) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return chains.get(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = chains.get(alias);
        return chain == null ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Certificate cert = engineGetCertificate(alias);
        return cert == null ? null : ((X509Certificate) cert).getNotBefore();
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(chains.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return chains.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return chains.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return chains.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return chains.keySet().stream().filter(a -> chains.get(a)[0].equals(cert)).findFirst().orElse(null);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("read-only");
    }
}
