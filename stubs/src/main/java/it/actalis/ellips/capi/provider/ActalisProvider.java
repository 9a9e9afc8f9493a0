// Stand-in for the crypto library: its JCA provider, offering the token key store.
package it.actalis.ellips.capi.provider;

import java.security.Provider;

public class ActalisProvider extends Provider {

    public ActalisProvider() {
        super("Actalis", "1.0", "Token key store");
        put("KeyStore.ActalisKeyStore", ActalisKeyStoreSpi.class.getName());
    }
}
