package zalmeno.crypto.gui;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.signature.panels.SignatureOperationPanel;
import zalmeno.crypto.gui.signature.utils.Constants;
import zalmeno.desktop.View;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;
import static zalmeno.crypto.gui.TestSupport.*;
import static zalmeno.crypto.gui.facade.StatusLevel.OK;

class CardDialogTest {

    static final Logger LOG = Logger.getLogger("capi");
    static final String PIN_ERR = "sign_SignatureOperationPanel_signSmartCardArea_pinError", FORM = "sign_SignatureOperationPanel",
            WINDOW = FORM + "_windowArea", PP = "sign_pinPanel_", FP = "sign_forbiddenPin_openGuide_button", S = "sign_settings_";
    View v;
    SignatureOperationPanel p;
    List<File> f;

    /** Makes the only card (revocation state given), opens a new dialog and waits for its certificate. */
    void open(String state, boolean compliant, int days, String... lines) throws Exception {
        if (p != null) {
            p.close();
        }
        String serial = card("c", "3B01", compliant, days, lines).getSerialNumber().toString(16).toUpperCase();
        Files.writeString(DATA.resolve("revoked.properties"), serial + "=" + state);
        CardCertificateListHandler.getInstance().reload();
        f = files();
        v = view();
        p = TestSupport.open(v, f);
        await("the card certificate", () -> selected(v, CARD_CERTS) != null);
    }

    void sign(String pin) {
        v.setValue(PIN_INPUT, pin);
        click(v, SIGN);
    }

    boolean written() {
        return f.stream().anyMatch(x -> new File(x + ".p7m").exists());
    }

    void signs() {
        await("the outcome", () -> shown(v, OUTCOME));
        assertEquals(OK, p.getSignatureResult().getStatus().getLevel());
        assertTrue(written());
    }

    /** Signs with PIN 1234 and closes the alert that shows with the button given; returns the files. */
    List<File> check(String state, boolean compliant, int days, String alert, String button) throws Exception {
        open(state, compliant, days);
        sign("1234");
        String id = "sign_operation__" + alert;
        await(alert, () -> shown(v, id));
        click(v, id + button);
        return f;
    }

    /** Wrong card PIN: the PIN error shows and nothing is written. */
    @Test
    void wrongPinShowsTheErrorAndWritesNothing() throws Exception {
        open("", true, 3000);
        sign("0000");
        await("the PIN error", () -> shown(v, PIN_ERR) && !shown(v, LOADING));
        assertNull(p.getSignatureResult());
        assertFalse(written());
    }

    /** Blacklisted ATR, revoked, expired and refused non-compliant stop; suspended, expiring and accepted non-compliant sign. */
    @Test
    void checksBeforeSigning() throws Exception {
        Path db = Files.writeString(HOME.resolve("certdb.properties"), "3B01=true");
        List<File> stopped = new ArrayList<>(check("", true, 3000, "invalidAtr", "_secondaryButton"));
        Files.delete(db);
        stopped.addAll(check("revoked", true, 3000, "revokedCertAlert", "_secondaryButton"));
        stopped.addAll(check("", true, -5, "expiredCertAlert", "_close"));
        stopped.addAll(check("", false, 3000, "certNotCompliantAlert", "_secondaryButton"));
        assertFalse(shown(v, LOADING));
        for (String b : new String[]{"_secondaryButton", "_close"}) {
            check("suspended", true, 3000, "suspendedCertAlert", b);
            signs();
            check("", true, 10, "expiringCertAlert", b);
            signs();
        }
        check("", false, 3000, "certNotCompliantAlert", "_primaryButton");
        signs();
        f = stopped;
        assertFalse(written());
    }

    /** Opens a dialog on a card with signing PIN 5678, signs and waits for the signing PIN panel. */
    void askDsPin() throws Exception {
        open("", true, 3000, "dspin=5678");
        ask();
    }

    void ask() {
        sign("1234");
        await("the signing PIN panel", () -> shown(v, PP + "mainContainer") && !shown(v, WINDOW));
    }

    void cancel() {
        click(v, PP + "cancelButton");
        await("the card form", () -> shown(v, WINDOW) && !shown(v, PP + "mainContainer") && !shown(v, LOADING));
        assertFalse(shown(v, OUTCOME) || written());
    }

    void dsPin(String pin) {
        v.setValue(PP + "pinInput", pin);
        click(v, PP + "signButton");
    }

    /** Signing PIN: the right one signs; a wrong one brings the panel back in error, then the right one signs; cancel (first or retry) returns to the form and the next Sign asks again. */
    @Test
    void signingPinIsAskedWhileSigning() throws Exception {
        askDsPin();
        dsPin("5678");
        signs();
        askDsPin();
        dsPin("0000");
        await("the signing PIN error", () -> shown(v, PP + "pinError") && shown(v, PP + "mainContainer"));
        assertFalse(written());
        dsPin("5678");
        signs();
        askDsPin();
        cancel();
        ask();
        dsPin("0000");
        await("the signing PIN error", () -> shown(v, PP + "pinError"));
        cancel();
        ask();
        cancel();
    }

    void forgotten() {
        click(v, "forgottenPin");
        await("the forgotten PIN panel", () -> v.getElementById(FP + "_cancelButton") != null);
        assertFalse(shown(v, FORM));
    }

    /** Forgotten PIN: guide, Close, then a new PIN set with the PUK in the settings, which the card then takes instead of the old. */
    @Test
    void forgottenPinUnlocksTheCard() throws Exception {
        List<String> log = new ArrayList<>();
        LOG.addHandler(new Handler() {
            public void publish(LogRecord r) {
                log.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        open("", true, 3000);
        forgotten();
        click(v, FP);
        assertTrue(log.contains("Opening URL: " + Constants.PUK_RECOVERY_GUIDE));
        click(v, FP + "_cancelButton");
        assertTrue(shown(v, FORM) && v.getElementById(FP) == null);
        forgotten();
        click(v, "sign_forbiddenPin_setNewPinButton");
        await("the settings", () -> v.getElementById(S + "closeButton") != null);
        v.setValue(S + "unlockPin_pukInput", "9999");
        v.setValue(S + "unlockPin_newPinInput", "4321");
        v.setValue(S + "unlockPin_confirmPinInput", "4321");
        click(v, S + "unlockPin_unlockButton");
        assertTrue(v.getElementById(S + "unlockPin_message").hasClass("sign_successMessage"));
        await("the settings closed", () -> {
            click(v, S + "closeButton");
            return v.getElementById(S + "mainContainer") == null;
        });
        assertTrue(shown(v, FORM) && v.getElementById(FP) == null);
        sign("1234");
        await("the PIN error", () -> shown(v, PIN_ERR));
        sign("4321");
        signs();
    }
}
