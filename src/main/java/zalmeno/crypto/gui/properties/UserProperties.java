/*
 * Names the keys of the user's choices. CryptoGui.open reads SIGNATURE_LEVEL and uses BES when it
 * is unset.
 */
package zalmeno.crypto.gui.properties;

/**
 * Keys of the user's choices in ClientProperties.
 */
public class UserProperties {

    public static final String DEFAULT_SIGNATURE_MODE = "default.signature.mode";
    public static final String LAST_SIGNATURE_MODE = "last.signature.mode";
    public static final String CERT_EXPIRATION_REMINDER_TIME = "cert.expiration.reminder.time";
    public static final String SIGNATURE_LEVEL = "signature.level";
}
