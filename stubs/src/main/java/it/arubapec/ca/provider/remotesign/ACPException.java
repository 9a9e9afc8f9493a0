// Stand-in for the remote signature service: its error with the service's code.
package it.arubapec.ca.provider.remotesign;

public class ACPException extends Exception {

    private final String code;

    public ACPException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
