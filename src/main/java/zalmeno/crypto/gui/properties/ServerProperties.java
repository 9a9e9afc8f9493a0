/*
 * Key names for the time-stamp and remote signature settings. There is a main and an alternative
 * TSA, each with its own address, account and password, one policy key, and the remote account
 * list with the selected user.
 */
package zalmeno.crypto.gui.properties;

/**
 * Keys of the time-stamp authority and remote signature settings in ClientProperties.
 */
public class ServerProperties {

    public static final String TSA_SERVER_ADDRESS = "tsa.server.address";
    public static final String TSA_ALTERNATIVE_SERVER_ADDRESS = "tsa.alternative.server.address";
    public static final String TSA_POLICY = "tsa.policy";
    public static final String TSA_ACCOUNT = "tsa.account";
    public static final String TSA_PASSWORD = "tsa.password";
    public static final String TSA_ALTERNATIVE_ACCOUNT = "tsa.alternative.account";
    public static final String TSA_ALTERNATIVE_PASSWORD = "tsa.alternative.password";
    public static final String REMOTE_SIGNATURE_USERLIST = "remote.signature.userlist";
    public static final String REMOTE_SIGNATURE_SELECTED_USER = "remote.signature.selected.user";
}
