// Stand-in for the crypto library: its checked exception with a numeric error code.
package it.actalis.ellips.capi.core;

public class CapiException extends Exception {

    private final int code;

    public CapiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
