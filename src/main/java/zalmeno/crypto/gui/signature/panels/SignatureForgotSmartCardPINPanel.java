/*
 * Shows a "forgotten smart card PIN" panel in place of a parent container: the constructor hides
 * that container and builds, under the anchor element, a menu bar, two explanatory paragraphs (one
 * with an info tooltip) and three buttons. The new-PIN button opens a card-management settings
 * page on a background thread. When that page closes, its handler removes both the settings page
 * and this panel and shows the parent again. The guide button opens the recovery guide, and Close
 * or the menu bar's exit go through close(), whose override removes the panel and restores the
 * parent.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.form.settings.SettingsController;
import zalmeno.crypto.gui.form.settings.category.MainCategory;
import zalmeno.crypto.gui.form.settings.category.SubCategory;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.utils.Constants;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.SpanContainer;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

public class SignatureForgotSmartCardPINPanel extends ClosablePanel {

    private static final I18N i18n = I18N.getInstance(Constants.I18N_SIGN_RESOURCE);

    private static final EllipsLogger logger =
            EllipsLoggerFactory.getLogger(it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME);

    /**
     * Every DOM change made by this panel sits between startBuffering and stopBuffering calls on
     * this view.
     */
    private final View view;
    private final DOMElement parentWindow;
    /**
     * Root of everything this panel builds, so removing it tears down the whole panel at once.
     */
    private final DivContainer mainContainer;
    /**
     * Hidden while this panel is shown and made visible again by closeInternal or by the settings
     * page's onClose handler.
     */
    private final DivContainer parentContainer;

    public SignatureForgotSmartCardPINPanel(DOMElement anchorElement, View view, DOMElement parentWindow, DivContainer parentContainer) {
        this.view = view;
        this.parentWindow = parentWindow;
        this.parentContainer = parentContainer;
        // Opens a buffering window that the stopBuffering call at the end of the constructor
        // closes, so the whole build happens inside one start/stop pair.
        this.view.startBuffering();
        parentContainer.setVisible(false);
        mainContainer = new DivContainer("sign_forbiddenPinPanel_mainContainer", anchorElement, view);
        mainContainer.addClass("sign_mainSigningPinArea_pinRecover");

        // The menu bar's exit routes to close(), the same path as the Close button at the bottom
        // of the panel.
        CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(i18n.get("signature_forgotten_pin__title"))
                .setParent(mainContainer).setView(view)
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setOnExitClick(e -> close()).build();

        DivContainer windowArea = new DivContainer("sign_forbiddenPin_windowArea", mainContainer, view);
        windowArea.addClass("sign_signingPinArea_pinRecover_internal");
        Paragraph knownPukLabel = new Paragraph("sign_forbiddenPin_knownPuk_Paragraph",
                windowArea, view, () -> i18n.get("sign_forbidden_smartcard_pin_panel__known_puk"));
        knownPukLabel.addClass("sign_SignatureOperationPanel_forgotten_pin_last_area");

        final DivContainer tooltipImageContainer = new DivContainer("sign_forbiddenPin_tooltip_image_container",
                windowArea, view);
        tooltipImageContainer.addClass("sign_signatureTypes_tooltip_image_container");
        final Image image = new Image("sign_forbiddenPin_tooltip_image", tooltipImageContainer, view);
        image.setSource(ImageHandler.retrieveBase64Image("info.svg"));
        image.addClass("sign_signatureTypes_tooltip_image");
        final SpanContainer container = new SpanContainer(
                "sign_forbiddenPin_tooltip_container", tooltipImageContainer, view);
        final CGTooltip tooltip = new CGTooltip("sign_forbiddenPin_tooltip", container, view,
                () -> i18n.get("signature_forgotten_pin__tooltip"));
        tooltip.addClass("info_tooltip");
        tooltip.addClass("sign_signatureTypes_tooltip");
        // The JavaScript handlers are built from the generated element ids, so they address this
        // specific image and tooltip pair by id.
        image.addJavascriptEventListener("mouseover",
                "function() {showCGTooltip(\"" + image.getId() + "\", \"" + tooltip.getId() + "\");}");
        image.addJavascriptEventListener("mouseleave",
                "function() {hideCGTooltip(\"" + tooltip.getId() + "\");}");
        // Runs the show and hide functions once at build time for this image and tooltip pair,
        // leaving the tooltip hidden until the first mouseover.
        view.execute("showCGTooltip(\"" + image.getId() + "\", \"" + tooltip.getId() + "\");");
        view.execute("hideCGTooltip(\"" + tooltip.getId() + "\");");

        DivContainer newPinButtonContainer = new DivContainer("sign_forbiddenPin_newPinButtonContainer", mainContainer, view);
        newPinButtonContainer.addClass("sign_signingPinArea_pinRecover_internal");
        newPinButtonContainer.addClass("sign_signingPinArea_pinRecover_closeButton_container");
        Button setNewPin = new Button("sign_forbiddenPin_setNewPinButton", newPinButtonContainer, view,
                () -> i18n.get("sign_forbidden_smartcard_pin_panel__button__new_pin"));
        setNewPin.addClass("cg-button");
        setNewPin.addClass("sign_signingPinArea_pinRecover_buttons");
        setNewPin.onClick(e -> {
            // The settings page is created off the click callback, on its own thread named
            // OpenSettingsPanel.
            new Thread(() -> {
                // Each click makes its own controller; the onClose handler below removes that one.
                final SettingsController settingsController = new SettingsController(parentWindow.getId(), view, () -> {
                },
                        MainCategory.CARD_MANAGEMENT,
                        SubCategory.CARD_UNLOCK_PIN);
                try {
                    // Unlike closeInternal, this handler also removes the settings controller. It
                    // does not call close(); it removes mainContainer and restores the parent
                    // directly.
                    settingsController.onClose(() -> {
                        view.startBuffering();
                        settingsController.remove();
                        mainContainer.remove();
                        parentContainer.setVisible(true);
                        view.stopBuffering();
                    });
                } catch (final Exception ex) {
                    // A failure while registering the close handler is only logged; the thread
                    // then ends and the settings page gets no onClose handler.
                    logger.error(ex.getMessage(), ex);
                }
            }, "OpenSettingsPanel").start();
        });

        DivContainer unknownPukArea = new DivContainer("sign_forbiddenPin_unknownPukArea", mainContainer, view);
        unknownPukArea.addClass("sign_signingPinArea_pinRecover_internal");
        Paragraph unknownPukLabel = new Paragraph("sign_forbiddenPin_unKnownPuk_Paragraph",
                unknownPukArea, view, () -> i18n.get("sign_forbidden_smartcard_panel__unknown_puk"));
        unknownPukLabel.addClass("sign_SignatureOperationPanel_forgotten_pin_last_area");

        DivContainer openGuideButtonContainer = new DivContainer("sign_forbiddenPin_openGuideButtonButtonContainer",
                mainContainer, view);
        openGuideButtonContainer.addClass("sign_signingPinArea_pinRecover_internal");
        Button openGuide = new Button("sign_forbiddenPin_openGuide_button", openGuideButtonContainer, view,
                () -> i18n.get("sign_forbidden_smartcard_pin_panel__button__read_guide"));
        openGuide.addClass("cg-button");
        openGuide.addClass("sign_signingPinArea_pinRecover_buttons");
        openGuide.onClick(e -> {
            // Hands the PUK recovery guide address from Constants to GUIUtils.openUrl.
            GUIUtils.openUrl(Constants.PUK_RECOVERY_GUIDE);
        });

        DivContainer closeButtonContainer = new DivContainer("sign_forbiddenPinPanel_close", mainContainer, view);
        closeButtonContainer.addClass("sign_signingPinArea_pinRecover_internal");
        // This button's id reuses the openGuide prefix even though it is the Close button.
        Button close = new Button("sign_forbiddenPin_openGuide_button_cancelButton", closeButtonContainer, view,
                () -> i18n.get("crypto_gui__close_uppercase"));
        close.addClass("cg-button-secondary");
        close.addClass("sign_signingPinArea_pinRecover_closeButton");
        close.onClick(e -> {
            close();
        });
        view.stopBuffering();
    }

    @Override
    protected void closeInternal() {
        // Undoes what the constructor did, inside its own buffering window: it drops the panel's
        // DOM tree and shows the hidden parent container again.
        view.startBuffering();
        mainContainer.remove();
        parentContainer.setVisible(true);
        view.stopBuffering();
    }
}
