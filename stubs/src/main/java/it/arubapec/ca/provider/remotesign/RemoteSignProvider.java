// Stand-in for the remote signature service: accounts in ${stubs.data}/remote/accounts.properties, OTPs, keys.
package it.arubapec.ca.provider.remotesign;

import zalmeno.validator.CertificateValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class RemoteSignProvider {

    private static final Logger LOG = Logger.getLogger(RemoteSignProvider.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    /** User -> the last OTP sent and not yet used. */
    private static final Map<String, String> SENT = new ConcurrentHashMap<>();

    private RemoteSignProvider() {
    }

    /** The account's credential types. */
    public static List<String> login(String user, String password) throws ACPException {
        Properties p = account(user, password);
        if (Boolean.parseBoolean(p.getProperty(user + ".expired"))) {
            throw new ACPException("0021", "password expired");
        }
        KeyStore ks = getKeyStore(user);
        try {
            for (String alias : Collections.list(ks.aliases())) {
                if (CertificateValidator.validate((X509Certificate) ks.getCertificate(alias)).isCertRevoked()) {
                    throw new ACPException("0009", "certificate revoked or suspended");
                }
            }
        } catch (GeneralSecurityException e) {
            throw new ACPException("FFFF", e.getMessage());
        }
        return credentials(p, user);
    }

    /** Sends a fresh one-time OTP by the given type: "OK", or KO when the account has no such type. */
    public static String sendCredential(String user, String type) {
        try {
            if (!credentials(accounts(), user).contains(type)) {
                return "KO-no sendable credential";
            }
        } catch (ACPException e) {
            return "KO-" + e.getMessage();
        }
        // The OTP only goes to this log line and is not delivered to anyone. A second send for the
        // same user replaces the first in SENT, so the earlier OTP then fails checkOtp.
        String otp = String.format("%06d", RANDOM.nextInt(1_000_000));
        SENT.put(user, otp);
        LOG.info(type + " to " + user + ": OTP " + otp);
        return "OK";
    }

    /** The password as at login; the OTP is the account's fixed one or the last one sent (used up). */
    public static boolean checkOtp(String user, String password, String otp) throws ACPException {
        // The account's fixed OTP from the properties file passes every time. A sent OTP passes
        // once, because remove drops it on a match.
        return otp.equals(account(user, password).getProperty(user + ".otp")) || SENT.remove(user, otp);
    }

    public static void changePassword(String user, String oldPassword, String newPassword) throws ACPException {
        Properties p = account(user, oldPassword);
        p.setProperty(user + ".password", newPassword);
        p.remove(user + ".expired");
        try (OutputStream out = new FileOutputStream(file())) {
            p.store(out, null);
        } catch (IOException e) {
            throw new ACPException("FFFF", e.getMessage());
        }
    }

    /** The account's certificates and keys; the keys are protected by the account's password. */
    public static KeyStore getKeyStore(String user) throws ACPException {
        Properties p = accounts();
        String file = p.getProperty(user + ".keystore");
        if (file == null) {
            throw new ACPException("0002", "unknown user");
        }
        char[] storePassword = p.getProperty(user + ".keystore.password").toCharArray();
        try (InputStream in = new FileInputStream(new File(file().getParentFile(), file))) {
            KeyStore source = KeyStore.getInstance("PKCS12");
            source.load(in, storePassword);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            for (String alias : Collections.list(source.aliases())) {
                ks.setKeyEntry(alias, source.getKey(alias, storePassword),
                        p.getProperty(user + ".password").toCharArray(), source.getCertificateChain(alias));
            }
            return ks;
        } catch (IOException | GeneralSecurityException e) {
            throw new ACPException("FFFF", e.getMessage());
        }
    }

    private static List<String> credentials(Properties p, String user) {
        String list = p.getProperty(user + ".credentials", "").trim();
        return list.isEmpty() ? List.of() : List.of(list.split("\\s*,\\s*"));
    }

    private static Properties account(String user, String password) throws ACPException {
        Properties p = accounts();
        if (!password.equals(p.getProperty(user + ".password"))) {
            throw new ACPException("0002", "unknown user or wrong password");
        }
        return p;
    }

    private static Properties accounts() throws ACPException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file())) {
            p.load(in);
        } catch (IOException e) {
            throw new ACPException("FFFF", "accounts unreadable: " + e.getMessage());
        }
        return p;
    }

    private static File file() {
        return new File(System.getProperty("stubs.data", "stubs/data"), "remote/accounts.properties");
    }
}
