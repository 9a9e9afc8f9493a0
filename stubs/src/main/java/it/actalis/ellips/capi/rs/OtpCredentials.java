// Stand-in for the crypto library: the one-time password of a remote signature.
package it.actalis.ellips.capi.rs;

public class OtpCredentials {

    private final String otp;

    public OtpCredentials(String otp) {
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
