// Stand-in for the crypto library: the load parameter naming the token behind the key store.
package it.actalis.ellips.capi.provider;

import it.actalis.ellips.capi.core.TokenSpi;

import java.security.KeyStore;

public class ActalisKeyStoreParameters implements KeyStore.LoadStoreParameter {

    private final TokenSpi token;

    public ActalisKeyStoreParameters(TokenSpi token) {
        this.token = token;
    }

    public TokenSpi getToken() {
        return token;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
