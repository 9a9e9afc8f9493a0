// Stand-in for the crypto library: token housekeeping.
package it.actalis.ellips.capi.core;

public final class TokenHelper {

    private TokenHelper() {
    }

    /** Closes the token's session. */
    public static void destroy(TokenSpi token) {
        token.closeSession();
    }
}
