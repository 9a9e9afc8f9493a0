// Stand-in for the crypto library: the validation message codes.
package it.actalis.ellips.capi.core.msg;

public enum ValidatorMessageEnum {
    EC0005_CERT_REVOKED("EC0005"),
    EC0006_CERT_SUSPENDED("EC0006");

    private final String code;

    ValidatorMessageEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
