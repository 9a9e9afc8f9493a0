/*
 * Holds the remote-signature session in static volatile fields, so every caller shares one
 * session. login asks the provider for the account's credential types, then builds one
 * RemoteSigner for each alias of the user's token. Only after all signers are built does it store
 * the types, user and password, switch the state to LOGGED and publish the signers. logout resets
 * these fields and publishes an empty signer list. The list of known users is separate from the
 * session, and its listeners run after every add or remove.
 */
package zalmeno.crypto.gui.utils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.rs.RemoteSignatureTokenV2;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.provider.remotesign.ACPException;
import it.arubapec.ca.provider.remotesign.RemoteSignProvider;
import zalmeno.crypto.gui.beans.RemoteCertificateListHandler;
import zalmeno.crypto.gui.model.signer.RemoteSigner;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.validator.CertificateValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The remote signature session: known users, the logged account with its password and
 * credential types, and the account's signers handed to RemoteCertificateListHandler.
 */
public class RemoteSignatureHandler {

    public enum RemoteState {
        LOGGED,
        NOT_LOGGED
    }

    public enum CredentialType {
        SMS,
        CALL
    }

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * addIfAbsent on this list keeps users free of duplicates; getUsers hands out this live list
     * itself.
     */
    private static final CopyOnWriteArrayList<String> users = new CopyOnWriteArrayList<>();
    private static final List<Runnable> usersListeners = new CopyOnWriteArrayList<>();
    private static volatile RemoteState state = RemoteState.NOT_LOGGED;
    private static volatile String loggedUser;
    private static volatile String loggedUserPassword;
    /**
     * Holds the credential type names returned by the provider's login; hasArubaCall and
     * hasArubaSms test this list for an enum name.
     */
    private static volatile List<String> credentials = new ArrayList<>();

    public static List<String> getUsers() {
        return users;
    }

    public static void addUser(String user) {
        // Adding a user already in the list leaves it unchanged, but the listeners still run.
        users.addIfAbsent(user);
        usersListeners.forEach(Runnable::run);
    }

    public static void removeUser(String user) {
        // Listeners run even when the user was not in the list.
        users.remove(user);
        usersListeners.forEach(Runnable::run);
    }

    public static void addUsersListeners(Runnable listener) {
        usersListeners.add(listener);
    }

    public static void removeUsersListeners(Runnable listener) {
        usersListeners.remove(listener);
    }

    /**
     * Logs in, publishes a validated signer for each certificate of the account and remembers the
     * user as the selected one.
     */
    public static void login(String user, String password) throws ACPException, CapiException {
        // If this call, the token or a validation throws, the fields below are never assigned, so
        // the previous session state stays as it was.
        List<String> types = RemoteSignProvider.login(user, password);
        RemoteSignatureTokenV2 token = new RemoteSignatureTokenV2(user);
        List<RemoteSigner> signers = new ArrayList<>();
        for (String alias : token.getAliases()) {
            // Only element 0 of each alias's certificate chain is validated and wrapped in the
            // signer.
            signers.add(new RemoteSigner(CertificateValidator.validate(token.getCertificateChain(alias)[0]), token, alias));
        }
        credentials = types;
        loggedUser = user;
        loggedUserPassword = password;
        state = RemoteState.LOGGED;
        RemoteCertificateListHandler.getInstance().setSigners(signers);
        ClientProperties properties = ClientProperties.getInstance();
        // Stores the user as the selected one at USER priority. A failed save is only logged and
        // does not undo the login.
        properties.set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, user, ClientProperties.Priority.USER);
        try {
            properties.save();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void logout() {
        state = RemoteState.NOT_LOGGED;
        loggedUser = null;
        loggedUserPassword = null;
        credentials = new ArrayList<>();
        // Publishing an empty list clears the signers shown for the logged-out account.
        RemoteCertificateListHandler.getInstance().setSigners(new ArrayList<>());
    }

    public static RemoteState getState() {
        return state;
    }

    public static String getLoggedUser() {
        return loggedUser;
    }

    public static String getLoggedUserPassword() {
        return loggedUserPassword;
    }

    public static boolean hasArubaCall() {
        // Matches the exact name "CALL" against the types stored at login.
        return credentials.contains(CredentialType.CALL.name());
    }

    public static boolean hasArubaSms() {
        return credentials.contains(CredentialType.SMS.name());
    }

    /**
     * Has the service send a one-time password to the logged user; returns its answer.
     */
    public static String sendCredentials(CredentialType type) {
        // Uses the user stored by login, so it depends on a login having happened first.
        return RemoteSignProvider.sendCredential(loggedUser, type.name());
    }

    public static void changePassword(String user, String oldPassword, String newPassword) throws ACPException {
        // The user is passed in explicitly, and the password stored by login is not updated.
        RemoteSignProvider.changePassword(user, oldPassword, newPassword);
    }
}
