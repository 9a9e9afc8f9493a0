/*
 * Shared helpers for the dialog tests. The static block runs once per JVM before any helper. It
 * makes temporary settings and data folders, publishes them as system properties, and captures
 * opened addresses from the "capi" logger. Key-store helpers write certificates and card
 * descriptions into the data folder. The view helpers open the dialog, fire events and poll
 * elements until a condition holds, because results arrive from other threads.
 */
package zalmeno.crypto.gui;

import zalmeno.crypto.gui.signature.panels.SignatureOperationPanel;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Shared setup of the dialog tests: a settings folder and a stand-in data folder of their own,
 * cards and accounts made here, the dialog opened through the start and driven through the view.
 */
public final class TestSupport {

    /**
     * Temporary folder, published as the system property "crypto.gui.home".
     */
    public static final Path HOME;
    /**
     * Temporary folder, published as "stubs.data"; it holds the "cards" and "remote" subfolders.
     */
    public static final Path DATA;
    public static final String PIN_INPUT = "sign_SignatureOperationPanel_signSmartCardArea_pinInput";
    public static final String SIGN = "sign_SignatureOperationPanel_navigationArea_signButton";
    /**
     * Tests treat this element being hidden as the end of a step.
     */
    public static final String LOADING = "sign_signature_operation_panel_stepContainer";
    public static final String CARD_CERTS = "sign_SignatureOperationPanel_signSmartCardArea_certificateSelector";
    public static final String OUTCOME = "sign_outcomePanel_mainContainer";
    /** The addresses that GUIUtils.openUrl opened, read from its log. */
    public static final List<String> OPENED = new CopyOnWriteArrayList<>();
    /**
     * Its "Opening URL: " messages fill OPENED.
     */
    private static final Logger CAPI_LOG = Logger.getLogger("capi");
    /**
     * Seeded with the current time and incremented per certificate, so every certificate made in
     * one run has its own serial, which RemoteSignatureTest's revocation line relies on.
     */
    private static long serial = System.currentTimeMillis();

    static {
        try {
            // Any IOException is rethrown unchecked, which makes initialization of this class
            // fail.
            HOME = Files.createTempDirectory("crypto-gui-home");
            DATA = Files.createTempDirectory("stubs-data");
            Files.createDirectories(DATA.resolve("cards"));
            Files.createDirectories(DATA.resolve("remote"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set during class initialization, so they are in place before any code that touches
        // TestSupport runs.
        System.setProperty("crypto.gui.home", HOME.toString());
        System.setProperty("stubs.data", DATA.toString());
        CAPI_LOG.addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith("Opening URL: ")) {
                    // "Opening URL: " is 13 characters long, so substring(13) keeps only the
                    // address.
                    OPENED.add(r.getMessage().substring(13));
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    private TestSupport() {
    }

    /**
     * A certificate for CN=cn, valid from 400 days ago for validDays more days, with
     * nonRepudiation when compliant, and its key, in a PKCS#12 file "dir/name.p12" (password "ks").
     */
    public static X509Certificate keyStore(Path dir, String name, String cn, boolean compliant, int validDays) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name("CN=" + cn + ",O=Test Org");
        // Self-signed, with subject and issuer equal. The L suffix keeps the day arithmetic in
        // long: 3000 * 86400000 = 259,200,000,000 ms, far past int's limit.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(serial++),
                new Date(now - 400 * 86400000L), new Date(now + validDays * 86400000L), subject, pair.getPublic());
        // Critical key usage: nonRepudiation when compliant, otherwise only digitalSignature.
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(compliant ? KeyUsage.nonRepudiation : KeyUsage.digitalSignature));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store, which must happen before setKeyEntry.
        ks.load(null, null);
        // Alias "signer", with the key password equal to the store password "ks".
        ks.setKeyEntry("signer", pair.getPrivate(), "ks".toCharArray(), new Certificate[]{cert});
        try (OutputStream out = Files.newOutputStream(dir.resolve(name + ".p12"))) {
            ks.store(out, "ks".toCharArray());
        }
        return cert;
    }

    /** Inserts a card: cards/name.properties beside its key store, with the extra lines given. */
    public static X509Certificate card(String name, String atr, boolean compliant, int validDays, String... lines) throws Exception {
        X509Certificate cert = keyStore(DATA.resolve("cards"), name, "Card " + name, compliant, validDays);
        // The store name and password match what keyStore just wrote. signWithCard types the PIN
        // given here.
        List<String> text = new ArrayList<>(List.of("atr=" + atr, "keystore=" + name + ".p12", "keystore.password=ks",
                "pin=1234", "puk=9999"));
        text.addAll(List.of(lines));
        // Written after the key store, so a monitor reacting to this file finds the store already
        // in place.
        Files.write(DATA.resolve("cards/" + name + ".properties"), text);
        return cert;
    }

    /** Two files to sign, with their own contents. */
    public static List<File> files() throws IOException {
        // A new temporary folder per call keeps each test's ".p7m" outputs apart.
        Path dir = Files.createTempDirectory("to-sign");
        return List.of(Files.writeString(dir.resolve("a.txt"), "first file").toFile(),
                Files.writeString(dir.resolve("b.pdf"), "second file").toFile());
    }

    public static View view() {
        return new View("zalmeno/crypto/gui/web");
    }

    /** Opens the dialog through the start, and waits for the thread that registers its card and remote listeners. */
    public static SignatureOperationPanel open(View view, List<File> files) throws InterruptedException {
        // Every thread that appears during open is joined for up to 20 s each, including unrelated
        // ones. A thread still running after that is left alone, with no failure.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SignatureOperationPanel panel = CryptoGui.open(view, files);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(20000);
            }
        }
        return panel;
    }

    /** The value selected in the combo box with that id. */
    public static Object selected(View view, String id) {
        // The id must name a CGComboBox. A missing element throws NullPointerException.
        return ((CGComboBox<?>) view.getElementById(id)).getSelectedValue();
    }

    /** Opens a dialog on the files, types the card PIN 1234, clicks Sign and waits for the result. */
    public static SignatureOperationPanel signWithCard(View view, List<File> files) throws InterruptedException {
        SignatureOperationPanel panel = open(view, files);
        // The PIN matches the "pin=1234" line that card() writes.
        await("the card certificate", () -> selected(view, CARD_CERTS) != null);
        view.setValue(PIN_INPUT, "1234");
        click(view, SIGN);
        await("the signature", () -> panel.getSignatureResult() != null);
        return panel;
    }

    public static void click(View view, String id) {
        view.fire(id, DOMEvent.CLICK, null);
    }

    public static boolean shown(View view, String id) {
        DOMElement element = view.getElementById(id);
        // A missing element counts as not shown.
        return element != null && element.isVisible();
    }

    /** Waits up to 20 s for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms; once past the deadline, the next false condition fails the test. An
        // interrupt becomes IllegalStateException.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
