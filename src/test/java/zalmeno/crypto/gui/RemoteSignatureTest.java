/*
 * Exercises remote signing in the dialog against accounts described in a properties file under
 * DATA/remote. accounts() runs once: it builds four key stores, collects their account lines,
 * marks one certificate's serial as revoked and hooks a handler onto the provider's logger to
 * capture sent OTP messages. Before each test the account file, user list and mode settings are
 * reset and a new dialog is opened. reopen closes the previous panel first, and close() closes the
 * last one. Login, errors, OTP delivery, signing, logout and mode choice are all driven through
 * element ids built from the P prefix.
 */
package zalmeno.crypto.gui;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.signer.RemoteSigner;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.signature.panels.SignatureOperationPanel;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.desktop.View;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;
import static zalmeno.crypto.gui.TestSupport.*;
import static zalmeno.crypto.gui.properties.ServerProperties.*;
import static zalmeno.crypto.gui.properties.UserProperties.*;
import static zalmeno.crypto.gui.utils.RemoteSignatureHandler.RemoteState.NOT_LOGGED;

class RemoteSignatureTest {

    /**
     * Ids are built by concatenation. N + "_loginButton" is the new-user form's button, U +
     * "userSelection" + name is a saved-user entry, and L + "_otpInput" is the logged area's OTP
     * field.
     */
    static final String P = "sign_SignatureOperationPanel_", N = P + "signNewUserArea", U = P + "signUserLoginArea_",
            L = P + "signLoggedArea", LOGIN = P + "signLoginArea", CARD = P + "signSmartCardArea", OTP = L + "_otpInput",
            SMS = L + "_extAuth_smsButton", CALL = L + "_extAuth_callButton", CHANGE = L + "_changeUserButton";
    /**
     * Rewritten from LINES before each test. serviceErrorsShowTheirAlerts briefly replaces it with
     * a directory.
     */
    static final Path ACC = DATA.resolve("remote/accounts.properties");
    /**
     * LINES is filled only in accounts(). SENT is a copy-on-write list because the log handler may
     * add to it from another thread while a test reads it.
     */
    static final List<String> LINES = new ArrayList<>(), SENT = new CopyOnWriteArrayList<>();
    /**
     * The handler added in accounts() records every message this logger publishes.
     */
    static final Logger LOG = Logger.getLogger("it.arubapec.ca.provider.remotesign.RemoteSignProvider");
    /**
     * Certificate of the first account, "ann", used to verify the OTP signatures.
     */
    static X509Certificate ann;
    View v;
    SignatureOperationPanel p;
    List<File> f;

    @BeforeAll
    static void accounts() throws Exception {
        for (String u : List.of("ann", "bob", "rev", "old")) {
            X509Certificate c = keyStore(DATA.resolve("remote"), u, "Remote " + u, true, 3000);
            // Keeps only the first certificate made, which is ann's because the loop starts with
            // her.
            ann = ann == null ? c : ann;
            // Each account gets three lines; for bob they are "bob.password=pw",
            // "bob.keystore=bob.p12" and "bob.keystore.password=ks", the last matching the store
            // password that keyStore uses.
            LINES.addAll(List.of(u + ".password=pw", u + ".keystore=" + u + ".p12", u + ".keystore.password=ks"));
            if (u.equals("rev")) {
                // The key is the serial in upper-case hex; for example, serial 255 gives the line
                // "FF=revoked".
                Files.writeString(DATA.resolve("revoked.properties"), c.getSerialNumber().toString(16).toUpperCase() + "=revoked");
            }
        }
        // Per-account extras: ann gets a fixed OTP, bob gets SMS and CALL delivery, and old gets
        // an expired password.
        LINES.addAll(List.of("ann.otp=111111", "bob.credentials=SMS,CALL", "old.expired=true"));
        // Records each message in SENT. smsAndCallSendOtps reads the last one to get the OTP.
        LOG.addHandler(new Handler() {
            public void publish(LogRecord r) {
                SENT.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @BeforeEach
    void open() throws Exception {
        // Recreated so every test starts from the full account lines, whatever an earlier test did
        // to the file.
        Files.deleteIfExists(ACC);
        Files.write(ACC, LINES);
        set(REMOTE_SIGNATURE_USERLIST, "");
        set(REMOTE_SIGNATURE_SELECTED_USER, "");
        set(DEFAULT_SIGNATURE_MODE, "last_used");
        set(LAST_SIGNATURE_MODE, "device");
        reopen();
    }

    @AfterEach
    void close() {
        p.close();
    }

    /**
     * Closes the current panel, if any, before making a new view and dialog. f is reassigned so
     * the checks use the files of the latest dialog.
     */
    void reopen() throws Exception {
        if (p != null) {
            p.close();
        }
        v = view();
        p = TestSupport.open(v, f = files());
    }

    static void set(String key, String value) {
        // LAST_SIGNATURE_MODE is stored at FILE priority and every other key at USER priority.
        ClientProperties.getInstance().set(key, value, key.equals(LAST_SIGNATURE_MODE)
                ? ClientProperties.Priority.FILE : ClientProperties.Priority.USER);
    }

    static String get(String key) {
        // A missing key reads as "".
        return ClientProperties.getInstance().get(key, "");
    }

    void login(String user, String pw) {
        // An empty user selects the saved-user form U, whose ids have no underscore after the
        // prefix. Any other user goes through the new-user form, N + "_". The new-user user field
        // is set in both cases.
        String form = user.isEmpty() ? U : N + "_";
        v.setValue(N + "_userInput", user);
        v.setValue(form + "passwordInput", pw);
        click(v, form + "loginButton");
    }

    void logged() {
        // Logged in means the logged area is shown and the loading layer is gone.
        await("the logged area", () -> shown(v, L) && !shown(v, LOADING));
    }

    void sign(String otp) {
        v.setValue(OTP, otp);
        click(v, SIGN);
    }

    void signed() {
        // Waits for any result, then requires it to be OK with the outcome panel shown.
        await("the signature", () -> p.getSignatureResult() != null);
        assertEquals(StatusLevel.OK, p.getSignatureResult().getStatus().getLevel());
        assertTrue(shown(v, OUTCOME));
    }

    void closeAlert(String button) {
        await(button, () -> shown(v, button));
        // Checked without waiting: the loading layer must stay up while the alert shows and be
        // hidden right after the button is clicked.
        assertTrue(shown(v, LOADING));
        click(v, button);
        assertFalse(shown(v, LOADING));
    }

    /** New user: empty fields, wrong password, login as user@domain with "save user", offered next time. */
    @Test
    void newUserLogsInAndIsSaved() throws Exception {
        set(REMOTE_SIGNATURE_USERLIST, ";joanne;");
        reopen();
        click(v, "remote");
        click(v, U + "userSelectionnewUser");
        assertTrue(shown(v, N));
        click(v, N + "_loginButton");
        // Clicking login with both fields empty shows both field errors.
        assertTrue(shown(v, P + "remoteNewUserArea_userError") && shown(v, P + "remoteNewUserArea_passwordError"));
        login("ann", "bad");
        await("the credentials error", () -> shown(v, LOGIN + "_errorMessage") && !shown(v, LOADING));
        // "Save user" is ticked before the successful login so that the name enters the saved
        // list.
        click(v, N + "_saveUserCB");
        // The domain is dropped: the label shows "ann" and ";joanne;" becomes ";joanne;ann;".
        login("ann@example.org", "pw");
        logged();
        assertEquals("ann", v.getElementById(L + "_userNameLabel").getInnerHTML());
        assertEquals("Remote ann", ((RemoteSigner) selected(v, L + "_certificateSelector")).getValidatedCertificate().getCertName());
        assertEquals(";joanne;ann;", get(REMOTE_SIGNATURE_USERLIST));
        // On the next dialog the login area opens with ann preselected.
        reopen();
        click(v, "remote");
        assertTrue(shown(v, LOGIN));
        assertEquals("ann", selected(v, U + "userSelection"));
    }

    /** Saved user: chosen in the selector and logged in; the "new user" option shows the new-user form. */
    @Test
    void savedUserLogsIn() throws Exception {
        set(REMOTE_SIGNATURE_USERLIST, ";ann;bob;");
        reopen();
        click(v, "remote");
        // With saved users, remote mode opens the login area instead of the new-user form.
        assertTrue(shown(v, LOGIN) && !shown(v, N));
        click(v, U + "userSelectionbob");
        // The empty user makes login use the saved-user form with bob selected.
        login("", "pw");
        logged();
        assertEquals("bob", v.getElementById(L + "_userNameLabel").getInnerHTML());
        click(v, CHANGE);
        click(v, U + "userSelectionnewUser");
        assertTrue(shown(v, N) && !shown(v, LOGIN));
    }

    /** Revoked certificate, unreadable service data and expired password show their alerts; each closes the loading layer. */
    @Test
    void serviceErrorsShowTheirAlerts() throws Exception {
        click(v, "remote");
        login("rev", "pw");
        closeAlert("alertInvalid_close");
        // A directory in place of the account file makes the service data unreadable. An account
        // that would otherwise log in then gets the unknown-error alert.
        Files.delete(ACC);
        Files.createDirectory(ACC);
        login("ann", "pw");
        closeAlert("alertUnknown_secondaryButton");
        // The file is restored before the expired-password step.
        Files.delete(ACC);
        Files.write(ACC, LINES);
        login("old", "pw");
        await("the password change", () -> shown(v, "sign_passwordExpired_mainContainer"));
        v.setValue("sign_passwordExpired_newPasswordInput", "new");
        v.setValue("sign_passwordExpired_confirmPasswordInput", "new");
        closeAlert("sign_passwordExpired_changeButton");
        // After the change, old logs in with the new password.
        login("old", "new");
        logged();
    }

    /** OTP signature: a wrong OTP shows its error, the right one signs each file; the next dialog opens remote. */
    @Test
    void otpSignsTheFiles() throws Exception {
        click(v, "remote");
        login("ann", "pw");
        logged();
        await("the certificate", () -> selected(v, L + "_certificateSelector") != null);
        // Any OTP other than ann's "111111" from accounts() is rejected.
        sign("000000");
        await("the OTP error", () -> shown(v, L + "_otpError") && !shown(v, LOADING));
        sign("111111");
        signed();
        for (File file : f) {
            CMSSignedData s = new CMSSignedData(Files.readAllBytes(Path.of(file + ".p7m")));
            assertTrue(s.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(ann)));
            assertArrayEquals(Files.readAllBytes(file.toPath()), (byte[]) s.getSignedContent().getContent());
        }
        // With DEFAULT_SIGNATURE_MODE "last_used" from open() and the user list emptied there, the
        // next dialog opens on the remote new-user form.
        assertEquals("remote", get(LAST_SIGNATURE_MODE));
        reopen();
        assertTrue(shown(v, N) && !shown(v, CARD));
    }

    /** SMS and call buttons show only for an account that has them; each alerts and its OTP signs. */
    @Test
    void smsAndCallSendOtps() throws Exception {
        // The ids come from t: "Sms" gives L + "_extAuth_smsButton" and
        // "alertSmsOk_secondaryButton". The logged message starts "SMS to bob: OTP ", and its last
        // six characters are the OTP.
        for (String t : List.of("Sms", "Call")) {
            click(v, "remote");
            login("bob", "pw");
            logged();
            assertTrue(shown(v, SMS) && shown(v, CALL));
            click(v, L + "_extAuth_" + t.toLowerCase() + "Button");
            closeAlert("alert" + t + "Ok_secondaryButton");
            String m = SENT.get(SENT.size() - 1);
            assertTrue(m.startsWith(t.toUpperCase() + " to bob: OTP "), m);
            sign(m.substring(m.length() - 6));
            signed();
            // Each round starts from a new dialog.
            reopen();
        }
        click(v, "remote");
        login("bob", "pw");
        logged();
        click(v, CHANGE);
        click(v, U + "userSelectionnewUser");
        login("ann", "pw");
        logged();
        // Ann's account has no credentials line, so neither button shows for her.
        assertFalse(shown(v, SMS) || shown(v, CALL));
    }

    /** Change user and card mode log out; DEFAULT_SIGNATURE_MODE device / remote picks the opening mode. */
    @Test
    void logoutsAndModes() throws Exception {
        // "last_used" with LAST_SIGNATURE_MODE "device" opens the card area.
        assertTrue(shown(v, CARD));
        click(v, "remote");
        login("ann", "pw");
        logged();
        click(v, CHANGE);
        assertTrue(shown(v, LOGIN) && !shown(v, L));
        assertEquals(NOT_LOGGED, RemoteSignatureHandler.getState());
        login("", "pw");
        logged();
        // Switching to card mode also logs out and hides the logged area.
        click(v, "card");
        assertEquals(NOT_LOGGED, RemoteSignatureHandler.getState());
        assertTrue(shown(v, CARD) && !shown(v, L));
        click(v, "remote");
        assertTrue(shown(v, LOGIN));
        set(DEFAULT_SIGNATURE_MODE, "remote");
        reopen();
        // "remote" as default opens the new-user form whatever the last mode was, and "device"
        // opens the card area even when the last mode is remote.
        assertTrue(shown(v, N) && !shown(v, CARD));
        set(DEFAULT_SIGNATURE_MODE, "device");
        set(LAST_SIGNATURE_MODE, "remote");
        reopen();
        assertTrue(shown(v, CARD));
    }
}
