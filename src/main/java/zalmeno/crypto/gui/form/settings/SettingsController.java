/*
 * Builds a settings panel in one buffered pass: a minimal title bar named from the two categories,
 * a PIN-unlock page for the first card PKCS11Token.list reports, and a close button. The page
 * content is the same whatever main and sub are; they only shape the title. Close clicks and the
 * bar's cross run the registered runnables in registration order, while remove only detaches the
 * container.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.form.settings.category.MainCategory;
import zalmeno.crypto.gui.form.settings.category.SubCategory;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.utils.Constants;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings panel built inside the element with the given id. The card management page unlocks
 * the PIN of the inserted card with its PUK. The close button and the bar's cross run the onClose
 * runnables, which remove the panel.
 */
public class SettingsController {

    private static final I18N i18n = I18N.getInstance(Constants.I18N_SIGN_RESOURCE);

    private final DivContainer mainContainer;
    private final List<Runnable> onCloseRunnables = new CopyOnWriteArrayList<>();

    public SettingsController(String parentId, View view, Runnable onChange, MainCategory main, SubCategory sub) {
        view.startBuffering();
        mainContainer = new DivContainer("sign_settings_mainContainer", view.getElementById(parentId), view);
        mainContainer.addClass("sign_settings");
        // Keys are built from the enum names: CARD_MANAGEMENT and CARD_UNLOCK_PIN give
        // settings__card_management and settings__card_unlock_pin, and the two texts are joined
        // with " - ".
        CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(i18n.get("settings__" + main.name().toLowerCase()) + " - "
                        + i18n.get("settings__" + sub.name().toLowerCase()))
                .setParent(mainContainer).setView(view)
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setOnExitClick(e -> runOnClose()).build();
        DivContainer page = new DivContainer("sign_settings_unlockPin", mainContainer, view);
        page.addClass("sign_dialog");
        // Cards are listed once, when the panel is built. A card inserted later is not seen until
        // a new panel is made, and only cards.get(0) is unlocked.
        List<PKCS11Token> cards = PKCS11Token.list();
        DivContainer message = new DivContainer("sign_settings_unlockPin_message", page, view);
        message.setInnerHTML(i18n.get(cards.isEmpty() ? "settings__no_card" : "settings__unlock_text"));
        if (!cards.isEmpty()) {
            PasswordInput puk = input("pukInput", page, view, "settings__puk");
            PasswordInput newPin = input("newPinInput", page, view, "settings__new_pin");
            PasswordInput confirmPin = input("confirmPinInput", page, view, "settings__confirm_pin");
            Button unlock = new Button("sign_settings_unlockPin_unlockButton", page, view,
                    () -> i18n.get("settings__unlock"));
            unlock.addClass("cg-button");
            unlock.onClick(e -> {
                String error = null;
                // A blank confirmation with a filled new PIN fails as a mismatch rather than as
                // empty.
                if (puk.getText().isEmpty() || newPin.getText().isEmpty()) {
                    error = i18n.get("settings__empty");
                } else if (!newPin.getText().equals(confirmPin.getText())) {
                    error = i18n.get("settings__mismatch");
                } else {
                    try {
                        cards.get(0).unlockPin(puk.getText(), newPin.getText());
                    } catch (CapiException ex) {
                        // Code 2002 selects the wrong-PUK text; any other code gets the generic
                        // failure text with the code filled in as its first argument.
                        error = i18n.get(ex.getCode() == 2002 ? "settings__wrong_puk" : "settings__failed",
                                String.valueOf(ex.getCode()));
                    }
                }
                view.startBuffering();
                message.setInnerHTML(error == null ? i18n.get("settings__unlocked") : error);
                // The opposite state class is removed before the new one is added, so after any
                // number of attempts the message carries only one of sign_successMessage or
                // sign_errorMessage.
                message.removeClass(error == null ? "sign_errorMessage" : "sign_successMessage");
                message.addClass(error == null ? "sign_successMessage" : "sign_errorMessage");
                if (error == null) {
                    // The fields are cleared only on success, so a failed attempt can be corrected
                    // without retyping everything.
                    puk.setText("");
                    newPin.setText("");
                    confirmPin.setText("");
                }
                view.stopBuffering();
                // onChange runs only on success and only after buffering has ended, so the
                // caller's reaction starts once this panel's update is complete.
                if (error == null) {
                    onChange.run();
                }
            });
        }
        DivContainer buttons = new DivContainer("sign_settings_buttons", mainContainer, view);
        buttons.addClass("sign_buttons");
        Button close = new Button("sign_settings_closeButton", buttons, view,
                () -> i18n.get("crypto_gui__close_uppercase"));
        close.addClass("cg-button-secondary");
        close.onClick(e -> runOnClose());
        view.stopBuffering();
    }

    /**
     * Ids follow sign_settings_unlockPin_ plus the name, e.g. sign_settings_unlockPin_pukInput.
     * The placeholder text comes from the given bundle key.
     */
    private static PasswordInput input(String name, DivContainer page, View view, String placeholderKey) {
        PasswordInput input = new PasswordInput("sign_settings_unlockPin_" + name, page, view);
        input.addClass("cg-textInput");
        input.setAttribute("placeholder", i18n.get(placeholderKey));
        return input;
    }

    private void runOnClose() {
        // The CopyOnWriteArrayList lets a runnable register further runnables during this loop
        // without a ConcurrentModificationException. The loop walks the snapshot taken when it
        // started.
        for (Runnable r : onCloseRunnables) {
            r.run();
        }
    }

    public void onClose(Runnable runnable) {
        onCloseRunnables.add(runnable);
    }

    /**
     * Removes the panel from the page.
     */
    public void remove() {
        mainContainer.remove();
    }
}
