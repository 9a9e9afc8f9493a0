/*
 * Builds a hidden PIN prompt with a label, a password field, an error line and Cancel and Sign
 * buttons, and forwards each button click to whatever runnable was last given to onSign or
 * onCancel. The caller shows the panel, reads the typed PIN with getPin, may mark it wrong with
 * setPinError, and finally hides it. Only hide clears the error marking. A show that follows
 * setPinError therefore empties the field but keeps the error in view.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.utils.Constants;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;

/**
 * Asks for the signing PIN while a card signature is running. Built hidden; onSign and onCancel
 * each keep one runnable, replaced by the next call.
 */
public class SignatureSigningPinPanel {

    private static final I18N i18n = I18N.getInstance(Constants.I18N_SIGN_RESOURCE);

    private final DivContainer mainContainer;
    private final PasswordInput pinInput;
    private final DivContainer pinError;
    /**
     * These fields are read only when a button is clicked, not when the buttons are built, so a
     * later onSign or onCancel call changes what the existing buttons do.
     */
    private volatile Runnable onSign;
    private volatile Runnable onCancel;

    public SignatureSigningPinPanel(DOMElement parent, View view) {
        mainContainer = new DivContainer("sign_pinPanel_mainContainer", parent, view);
        mainContainer.addClass("sign_pinPanel");
        mainContainer.setVisible(false);
        DivContainer label = new DivContainer("sign_pinPanel_label", mainContainer, view);
        label.setInnerHTML(i18n.get("signature_signing_pin_panel__label"));
        pinInput = new PasswordInput("sign_pinPanel_pinInput", mainContainer, view);
        pinInput.addClass("cg-textInput");
        pinError = new DivContainer("sign_pinPanel_pinError", mainContainer, view);
        pinError.addClass("sign_errorMessage");
        pinError.setInnerHTML(i18n.get("signature_signing_pin_panel__error"));
        pinError.setVisible(false);
        DivContainer buttons = new DivContainer("sign_pinPanel_buttons", mainContainer, view);
        buttons.addClass("sign_buttons");
        Button cancel = new Button("sign_pinPanel_cancelButton", buttons, view,
                () -> i18n.get("signature_operation_panel__button__undo"));
        cancel.addClass("cg-button-secondary");
        // The lambda reads the field at click time, so it runs the runnable stored most recently,
        // not one captured here.
        cancel.onClick(e -> onCancel.run());
        Button sign = new Button("sign_pinPanel_signButton", buttons, view,
                () -> i18n.get("signature_operation_panel__button__sign"));
        sign.addClass("cg-button");
        sign.onClick(e -> onSign.run());
    }

    /**
     * Shows the panel with an empty PIN; an error set before stays visible.
     */
    public void show() {
        // The field is emptied on every show so that a previous attempt's PIN is never offered
        // again.
        pinInput.setText("");
        mainContainer.setVisible(true);
        pinInput.focus();
    }

    /**
     * Hides the panel and clears the error state.
     */
    public void hide() {
        mainContainer.setVisible(false);
        // Removes the class that setPinError adds, so the next show starts with an unmarked field.
        pinInput.removeClass("cg-textInput-Error");
        pinError.setVisible(false);
    }

    /**
     * Marks the field and reveals the message together; both stay until hide is called.
     */
    public void setPinError() {
        pinInput.addClass("cg-textInput-Error");
        pinError.setVisible(true);
    }

    /**
     * Returns the field's current text as typed; after show it is empty until the user types.
     */
    public String getPin() {
        return pinInput.getText();
    }

    public void onSign(Runnable onSign) {
        this.onSign = onSign;
    }

    public void onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }
}
