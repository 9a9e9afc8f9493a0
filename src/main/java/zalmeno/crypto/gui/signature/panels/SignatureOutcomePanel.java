/*
 * Builds the panel in one buffered pass. The container is styled and titled by the status level,
 * and the escaped error text appears when the level is not OK. One line follows per signed file,
 * then a close button whose click closes the panel, which closeInternal does by removing the
 * container.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.facade.OperationStatus;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.utils.Constants;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import java.io.File;

/**
 * Shows how the signature went: success, or the error message and code, and the signed files.
 */
public class SignatureOutcomePanel extends ClosablePanel {

    private static final I18N i18n = I18N.getInstance(Constants.I18N_SIGN_RESOURCE);

    private final DivContainer mainContainer;

    public SignatureOutcomePanel(DOMElement parent, View view, OperationResult result) {
        OperationStatus status = result.getStatus();
        // Any level other than OK counts as an error here.
        boolean ok = StatusLevel.OK.equals(status.getLevel());
        view.startBuffering();
        mainContainer = new DivContainer("sign_outcomePanel_mainContainer", parent, view);
        mainContainer.addClass("sign_dialog");
        mainContainer.addClass(ok ? "sign_outcomePanel_ok" : "sign_outcomePanel_error");
        DivContainer title = new DivContainer("sign_outcomePanel_title", mainContainer, view);
        title.addClass("sign_dialog_title");
        title.setInnerHTML(i18n.get(ok ? "signature_outcome_panel__ok" : "signature_outcome_panel__ko"));
        if (!ok) {
            // The error text is formatted first, with the message and the code as arguments, and
            // then the whole result is escaped. A null message shows as null.
            new DivContainer("sign_outcomePanel_message", mainContainer, view).setInnerHTML(escapeHtml(
                    i18n.get("signature_outcome_panel__error", status.getMessage(), String.valueOf(status.getErrorCode()))));
        }
        int i = 0;
        for (File f : result.getSignedFiles()) {
            // Ids run sign_outcomePanel_file_0, sign_outcomePanel_file_1 and so on, as i is used
            // and then incremented.
            new DivContainer("sign_outcomePanel_file_" + i++, mainContainer, view).setInnerHTML(escapeHtml(f.getPath()));
        }
        DivContainer buttons = new DivContainer("sign_outcomePanel_buttons", mainContainer, view);
        buttons.addClass("sign_buttons");
        Button close = new Button("sign_outcomePanel_closeButton", buttons, view,
                () -> i18n.get("crypto_gui__close_uppercase"));
        close.addClass("cg-button");
        close.onClick(e -> close());
        view.stopBuffering();
    }

    private static String escapeHtml(String s) {
        // & is replaced first so the entities added next are not escaped again: a<b&c becomes
        // a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    protected void closeInternal() {
        mainContainer.remove();
    }
}
