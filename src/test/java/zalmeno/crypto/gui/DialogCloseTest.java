/*
 * Drives the dialog's recovery links and its closing paths. The first test clicks the
 * forgotten-user and forgotten-password links of both remote forms and compares the captured
 * addresses, in click order. The second test opens a fresh dialog for each closing gesture: cancel
 * button, menu exit and the Escape key. After each close it checks that the dialog's elements are
 * gone and that later card and remote-user changes no longer reach the view. It also checks that
 * the remote user list and login state are reset.
 */
package zalmeno.crypto.gui;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalmeno.crypto.gui.TestSupport.*;

class DialogCloseTest {

    /** The forgotten user and password links of both remote forms open the recovery addresses. */
    @Test
    void forgottenLinksOpenTheRecoveryAddresses() throws Exception {
        View view = view();
        open(view, files());
        for (String id : List.of("forgottenUser", "forgottenPassword", "sign_SignatureOperationPanel_signNewUserArea_forgottenUserLink",
                "sign_SignatureOperationPanel_signNewUserArea_forgottenPasswordLink")) {
            click(view, id);
        }
        String user = "https://account-recovery.example/recupero-username.xhtml";
        String password = "https://account-recovery.example/recupero-password.xhtml";
        // OPENED is filled in click order by the log handler in TestSupport's static block, so the
        // sequence is user, password, user, password.
        assertEquals(List.of(user, password, user, password), OPENED);
    }

    /** Cancel, the title bar's cross and Esc close the dialog, its listeners, users and session. */
    @Test
    void cancelCrossAndEscapeCloseTheDialog() throws Exception {
        card("close", "3B02", true, 3000);
        // The list is stored with a semicolon around each name, so ";saved;" yields exactly
        // ["saved"] from getUsers below.
        ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_USERLIST, ";saved;", ClientProperties.Priority.USER);
        List<Consumer<View>> ways = List.of(v -> click(v, "sign_SignatureOperationPanel_navigationArea_cancelButton"),
                v -> click(v, "sign_SignatureOperationPanel_menuBar_exit"),
                v -> v.fire("sign_SignatureOperationPanel_windowArea", DOMEvent.KEYPRESS, "Escape"));
        for (Consumer<View> way : ways) {
            // The card file is written once, so each new dialog starts from a freshly reloaded
            // certificate list.
            CardCertificateListHandler.getInstance().reload();
            View view = view();
            open(view, files());
            await("the card certificate", () -> selected(view, CARD_CERTS) != null);
            assertEquals(List.of("saved"), RemoteSignatureHandler.getUsers());
            // A key other than Escape must leave the dialog open. The element whose id carries the
            // card name "close" is still there afterwards.
            view.fire("sign_SignatureOperationPanel_windowArea", DOMEvent.KEYPRESS, "a");
            assertNotNull(view.getElementById("0_Card_close"));

            way.accept(view);
            // Reloading after the close shows whether card changes still reach the closed dialog.
            // The card element must not reappear.
            CardCertificateListHandler.getInstance().reload();
            assertNull(view.getElementById("sign_SignatureOperationPanel_mainContainer"));
            assertNull(view.getElementById("0_Card_close"));
            // A user added after closing must create no selection entry in the view. Once "later"
            // is removed the list must be empty, which shows the close also dropped "saved".
            RemoteSignatureHandler.addUser("later");
            assertNull(view.getElementById("sign_SignatureOperationPanel_signUserLoginArea_userSelectionlater"));
            RemoteSignatureHandler.removeUser("later");
            assertTrue(RemoteSignatureHandler.getUsers().isEmpty());
            assertEquals(RemoteSignatureHandler.RemoteState.NOT_LOGGED, RemoteSignatureHandler.getState());
        }
    }
}
