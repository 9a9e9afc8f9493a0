/*
 * Builds a panel that changes an expired remote-signature password, with two password fields, an
 * error line hidden until needed, and cancel and change buttons. The user and old password given
 * to the constructor stay captured by the change handler and are passed to
 * RemoteSignatureHandler.changePassword. closeInternal removes the container.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.utils.Constants;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;

import it.arubapec.ca.provider.remotesign.ACPException;

/**
 * Tells that the remote account's password has expired and changes it: the new password is typed
 * twice. A successful change closes the panel.
 */
public class SignaturePasswordExpired extends ClosablePanel {

    private static final I18N i18n = I18N.getInstance(Constants.I18N_SIGN_RESOURCE);

    private final DivContainer mainContainer;
    /**
     * Kept as a field so showError can reach it from the click handler.
     */
    private final DivContainer error;

    public SignaturePasswordExpired(DOMElement parent, View view, String user, String oldPassword) {
        mainContainer = new DivContainer("sign_passwordExpired_mainContainer", parent, view);
        mainContainer.addClass("sign_dialog");
        DivContainer title = new DivContainer("sign_passwordExpired_title", mainContainer, view);
        title.addClass("sign_dialog_title");
        title.setInnerHTML(i18n.get("signature_password_expired__title"));
        new DivContainer("sign_passwordExpired_text", mainContainer, view)
                .setInnerHTML(i18n.get("signature_password_expired__text", user));
        PasswordInput newPassword = new PasswordInput("sign_passwordExpired_newPasswordInput", mainContainer, view);
        newPassword.addClass("cg-textInput");
        newPassword.setAttribute("placeholder", i18n.get("signature_password_expired__new"));
        PasswordInput confirmPassword = new PasswordInput("sign_passwordExpired_confirmPasswordInput", mainContainer, view);
        confirmPassword.addClass("cg-textInput");
        confirmPassword.setAttribute("placeholder", i18n.get("signature_password_expired__confirm"));
        error = new DivContainer("sign_passwordExpired_error", mainContainer, view);
        error.addClass("sign_errorMessage");
        error.setVisible(false);
        DivContainer buttons = new DivContainer("sign_passwordExpired_buttons", mainContainer, view);
        buttons.addClass("sign_buttons");
        Button cancel = new Button("sign_passwordExpired_cancelButton", buttons, view,
                () -> i18n.get("signature_operation_panel__button__undo"));
        cancel.addClass("cg-button-secondary");
        cancel.onClick(e -> close());
        Button change = new Button("sign_passwordExpired_changeButton", buttons, view,
                () -> i18n.get("signature_password_expired__change"));
        change.addClass("cg-button");
        change.onClick(e -> {
            String pw = newPassword.getText();
            // Only the new password is checked for emptiness; an empty confirmation with a filled
            // new password fails as a mismatch.
            if (pw.isEmpty()) {
                showError(i18n.get("signature_password_expired__empty"));
            } else if (!pw.equals(confirmPassword.getText())) {
                showError(i18n.get("signature_password_expired__mismatch"));
            } else {
                try {
                    // The panel closes only after changePassword returns. On ACPException it stays
                    // open with the fields untouched, so the user can retry.
                    RemoteSignatureHandler.changePassword(user, oldPassword, pw);
                    close();
                } catch (ACPException ex) {
                    // The ACPException code is the format's first argument.
                    showError(i18n.get("signature_password_expired__failed", ex.getCode()));
                }
            }
        });
        // Focus lands on the first field so typing can start at once.
        newPassword.focus();
    }

    private void showError(String message) {
        // Each error replaces the previous text, so only the latest one shows.
        error.setInnerHTML(message);
        error.setVisible(true);
    }

    @Override
    protected void closeInternal() {
        mainContainer.remove();
    }
}
