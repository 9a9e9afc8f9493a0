// Stand-in for the crypto library: a PKCS#11 smart card, played by a card file and a PKCS#12 key store.
package it.actalis.ellips.capi.provider.pkcs11;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.rs.OtpCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

/** A card is ${stubs.data}/cards/NAME.properties (atr, keystore, keystore.password, pin, puk, optional dspin). */
public class PKCS11Token implements TokenSpi {

    /** The card's answer to reset. */
    public static final class Atr {

        private final String hex;

        private Atr(String hex) {
            this.hex = hex;
        }

        public String getMessage() {
            return hex;
        }
    }

    private final File file;
    private final Atr atr;
    private Supplier<String> dsPinCallBack;
    /** The card's key store while a session is open. */
    private KeyStore session;

    private PKCS11Token(File file, String atr) {
        this.file = file;
        this.atr = new Atr(atr);
    }

    /** The inserted cards, sorted by file name. */
    public static List<PKCS11Token> list() {
        File[] files = new File(System.getProperty("stubs.data", "stubs/data"), "cards")
                .listFiles((dir, name) -> name.endsWith(".properties"));
        List<PKCS11Token> cards = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                try {
                    cards.add(new PKCS11Token(f, read(f).getProperty("atr")));
                } catch (CapiException e) {
                    // removed while listed: not inserted
                }
            }
        }
        return cards;
    }

    public Atr getAtr() {
        return atr;
    }

    public void setDsPinCallBack(Supplier<String> dsPinCallBack) {
        this.dsPinCallBack = dsPinCallBack;
    }

    @Override
    public boolean requiredExtendedAuth() {
        return false;
    }

    @Override
    public void openSession(boolean readOnly, String pin) throws CapiException {
        Properties p = read(file);
        if (!p.getProperty("pin").equals(pin)) {
            throw new CapiException(2001, "wrong PIN");
        }
        session = keyStore(p);
    }

    @Override
    public void openSessionWithExtendedAuth(boolean readOnly, String password, OtpCredentials otp) throws CapiException {
        throw new CapiException(2000, "a card has no extended authentication");
    }

    @Override
    public List<String> getAliases() throws CapiException {
        try {
            return Collections.list(store().aliases());
        } catch (GeneralSecurityException e) {
            throw new CapiException(2000, e.getMessage());
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) throws CapiException {
        try {
            return Arrays.stream(store().getCertificateChain(alias)).toArray(X509Certificate[]::new);
        } catch (GeneralSecurityException e) {
            throw new CapiException(2000, e.getMessage());
        }
    }

    /** Needs an open session; a card with a signing PIN asks it through the callback. */
    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        if (session == null) {
            throw new CapiException(2003, "no open session");
        }
        Properties p = read(file);
        String dsPin = p.getProperty("dspin");
        if (dsPin != null) {
            String given = dsPinCallBack == null ? null : dsPinCallBack.get();
            if (given == null) {
                throw new CapiException(10013, "cancelled by the user");
            }
            if (!dsPin.equals(given)) {
                throw new CapiException(2001, "wrong signing PIN");
            }
        }
        try {
            return (PrivateKey) session.getKey(alias, p.getProperty("keystore.password").toCharArray());
        } catch (GeneralSecurityException e) {
            throw new CapiException(2000, e.getMessage());
        }
    }

    @Override
    public void closeSession() {
        session = null;
    }

    /** Checks the PUK and writes the new PIN to the card. */
    public void unlockPin(String puk, String newPin) throws CapiException {
        Properties p = read(file);
        if (!p.getProperty("puk").equals(puk)) {
            throw new CapiException(2002, "wrong PUK");
        }
        p.setProperty("pin", newPin);
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new CapiException(2000, e.getMessage());
        }
    }

    /** The session's key store, or the card's certificates read afresh. */
    private KeyStore store() throws CapiException {
        return session != null ? session : keyStore(read(file));
    }

    private KeyStore keyStore(Properties p) throws CapiException {
        try (InputStream in = new FileInputStream(new File(file.getParentFile(), p.getProperty("keystore")))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, p.getProperty("keystore.password").toCharArray());
            return ks;
        } catch (IOException | GeneralSecurityException e) {
            throw new CapiException(2000, "card unreadable: " + e.getMessage());
        }
    }

    private static Properties read(File f) throws CapiException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            throw new CapiException(2000, "card not present: " + e.getMessage());
        }
        return p;
    }
}
