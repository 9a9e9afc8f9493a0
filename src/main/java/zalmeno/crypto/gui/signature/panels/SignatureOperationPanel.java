/*
 * Builds and runs a signing window with two modes: signing with a certificate on a connected smart
 * card, or signing remotely with a saved or new account, a password and a one-time code. The
 * constructor builds every DOM element up front and hides those the current mode does not use. The
 * show methods switch which areas are visible. A background thread fills the card certificate
 * selector and registers listeners for card reloads, card certificate lists, remote signer lists
 * and the remote user list; closeInternal removes them. Pressing sign checks the chosen
 * certificate, opens its token, has the signature facade sign the request and then opens an
 * outcome panel. That work runs off the UI thread, and a PKCS#11 signing-PIN request blocks it on
 * a semaphore until the PIN panel's sign or cancel callback releases it.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.beans.RemoteCertificateListHandler;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.crypto.gui.model.signer.RemoteSigner;
import zalmeno.crypto.gui.model.signer.Signer;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.updater.UpdaterUtils;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.task.Task;
import zalmeno.tsl.AtrDbItem;
import zalmeno.validator.bean.ValidatedCertificate;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.core.msg.ValidatorMessage;
import it.actalis.ellips.capi.core.msg.ValidatorMessageEnum;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.provider.ActalisKeyStoreParameters;
import it.actalis.ellips.capi.provider.ActalisProvider;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.ellips.capi.rs.OtpCredentials;
import it.actalis.ellips.capi.rs.RemoteSignatureTokenV2;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.provider.remotesign.ACPException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State shared across the UI callbacks and the signing threads lives in the fields below. signMode
 * chooses which selector and which secret field feed the signature. operationResult keeps the last
 * facade result. The PIN fields carry a signing PIN from the PIN panel to the thread that is
 * waiting for it.
 */
public class SignatureOperationPanel extends ClosablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance(zalmeno.crypto.gui.signature.utils.Constants.I18N_SIGN_RESOURCE);

    /**
     * Set by the constructor and by onSignTypeChange. prepareAndSign, handleSignResult,
     * showSignatureError and the card reload callbacks read it to decide which widgets apply, so
     * it must match the combo box selection.
     */
    private SignatureMode signMode;
    private final View view;
    private final DivContainer mainContainer;
    private final CGMenuBar menuBar;
    private final DivContainer signPanel;
    private final DivContainer stepContainer;
    private DivContainer deviceNotFoundArea;
    private CGComboBox<SignatureMode> signTypeSelector;
    private CGComboBox<RemoteSigner> remoteSignerSelector;
    private DivContainer step2Number;
    private DivContainer remoteLabelTop;
    private DivContainer remoteLabelBottom;
    private DivContainer loginErrorMessage;
    private DivContainer remoteLoginArea;
    private DivContainer loggedArea;
    private DivContainer newUserArea;
    private DivContainer loggedUserName;
    private TextInput newUserInput;
    private DivContainer newUserError;
    private PasswordInput newUserPasswordInput;
    private DivContainer newUserPasswordError;
    private PasswordInput loginPasswordInput;
    private DivContainer loginOtpError;
    private CGComboBox<String> userSelector;
    private PasswordInput otpInput;
    private DivContainer otpError;
    private DivContainer smartCardArea;
    private CGComboBox<CardSigner> cardCertSelector;
    private DivContainer cardWaitAnimation;
    private PasswordInput pinInput;
    private DivContainer pinError;
    private DivContainer extAuthArea;
    private Button extAuthCallButton;
    private Button extAuthSmsButton;
    private final Button signButton;
    private CGCheckBox saveUserCheckBox;
    /**
     * Read only during construction, to pick the starting mode from the user properties. Later
     * mode changes go through signMode.
     */
    private boolean remoteMode = false;
    private final SignatureRequest signatureRequest;
    private final String ownerId;
    private final DOMElement parentElement;
    private OperationResult operationResult;

    /**
     * The listeners are kept in final fields so that closeInternal can pass the same instances it
     * registered to the matching remove calls.
     */
    private final Listener<List<CardHandler>> cardListListener = cardCerts -> updateCardSigners(cardCerts);
    private final Listener<List<RemoteSigner>> remoteListener = remoteSigners -> updateRemoteSigners(remoteSigners);
    private final Runnable usersListener = this::updateRemoteUsers;
    /**
     * Assigned inside the constructor's background thread, just before they are registered with
     * CardMonitor, and removed again in closeInternal.
     */
    private Runnable startReloadingListener;
    private Runnable endReloadingListener;
    private final DivContainer windowArea;
    /**
     * Replaced by a new zero-permit semaphore on every signing-PIN prompt. requestSigningPin
     * blocks on acquire until a PIN panel callback releases one permit.
     */
    private Semaphore pinSemaphore;
    /**
     * Static, so every instance of this panel shares it. It holds the signing PIN passed from the
     * PIN panel to the token callback. It is null after a cancel, and handleSignResult clears it
     * after each card signature.
     */
    private static final AtomicReference<String> pinValue = new AtomicReference<>(null);
    /**
     * When true, requestSigningPin returns pinValue at once without showing the PIN panel. The PIN
     * panel callbacks set it, and handleSignResult resets it.
     */
    private boolean pinProvided = false;
    private final SignatureSigningPinPanel pinPanel;

    /**
     * Puts signers with a compliant certificate ahead of the rest. It looks only at compliance, so
     * the sort keeps the given order among signers that are both compliant or both not.
     */
    private static final Comparator<Signer> signerComparator = (s1, s2) -> {
        // For example, the signers [A not compliant, B compliant, C not compliant, D compliant]
        // sort to [B, D, A, C].
        if (s1.getValidatedCertificate().getCert().isCompliant()) {
            return s2.getValidatedCertificate().getCert().isCompliant() ? 0 : -1;
        } else if (s2.getValidatedCertificate().getCert().isCompliant()) {
            return 1;
        } else {
            return 0;
        }
    };

    /**
     * Builds the whole tree while the view is buffering and picks the starting mode. It then
     * starts a thread that reads the card certificates and registers the list listeners, adds
     * time-stamp server data for any level other than BES, and hooks the Esc key. The parent,
     * request and ownerId are kept for outcome panels, signing and combo box creation.
     */
    public SignatureOperationPanel(DOMElement parent, View view, SignatureRequest signatureRequest, String ownerId, BaseController baseController) {

        this.view = view;
        this.signatureRequest = signatureRequest;
        this.ownerId = ownerId;
        this.parentElement = parent;

        // The controller is not stored here. It reaches this panel through its outer-instance
        // reference, which is how its JS functions call loginAndAddUser and startSigning.
        new SignatureOperationPanelController(baseController, view);

        // Pairs with the stopBuffering call after the starting mode is chosen, so the whole
        // synchronous build goes to the view as one batch before the background thread starts.
        view.startBuffering();

        // Passes thirteen element ids, in a fixed order, to a page-side function. closeInternal
        // calls it again with thirteen nulls. Each id must equal the id given to the matching
        // element below, so adding, renaming or reordering one means changing both calls.
        view.execute(new StringBuilder("setSignOP(")
                .append("\"").append("sign_SignatureOperationPanel_signLoginArea_errorMessage").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signNewUserArea_userInput").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signNewUserArea_passwordInput").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signUserLoginArea_passwordInput").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signLoggedArea_otpInput").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signLoggedArea_otpError").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signSmartCardArea_pinInput").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signSmartCardArea_pinError").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_remoteLoginArea_otpError").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_remoteNewUserArea_userError").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_remoteNewUserArea_passwordError").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_signLoginArea_number2").append("\",")
                .append("\"").append("sign_SignatureOperationPanel_navigationArea_signButton").append("\"")
                .append(");")
                .toString());

        mainContainer = new DivContainer("sign_SignatureOperationPanel_mainContainer", parent, view);
        mainContainer.addClass("sign_SignatureOperationPanel_mainContainer");

        DivContainer dummy = new DivContainer("sign_SignatureOperationPanel_dummy", mainContainer, view);
        dummy.addClass("dummy");

        signPanel = new DivContainer("sign_SignatureOperationPanel", mainContainer, view);
        signPanel.addClass("sign_SignatureOperationPanel");
        // stepContainer holds the loader image and serves as the loading overlay that showLoading
        // and hideLoading toggle. Every alert in this class is parented to it, so each alert
        // appears while the overlay is up, and the alert's close listener takes the overlay down.
        stepContainer = new DivContainer("sign_signature_operation_panel_stepContainer", signPanel, view);
        Image image = new Image("mainPageLoadingImage_decryptClusters", stepContainer, view);
        image.setSource(ImageHandler.retrieveBase64Image("loader_as20.gif"));
        image.addClass("loading_stepContainer_signop");
        stepContainer.addClass("sign_stepContainer");
        stepContainer.addClass("stepContainer");
        stepContainer.setVisible(false);

        //menu bar
        int fileNumber = signatureRequest.getFileToSigns().size();
        // With three files the title is title1, a space, 3, then a space and the plural text. With
        // one file it uses the singular text. A count of zero also takes the singular branch,
        // because 0 > 1 is false.
        String title = i18n.get("signature_operation_panel__title1") + " " + fileNumber;
        title = title + (fileNumber > 1 ? " " + i18n.get("signature_operation_panel__title2_plural") : " " + i18n.get("signature_operation_panel__title2_singular"));

        menuBar = CGMenuBar.getMinimalMenuBarBuilder().setAppTitle(title)
                .setParent(signPanel)
                .setView(this.view)
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setOnExitClick(e -> {
                    // Exit from the menu bar and the cancel button both end in close().
                    this.close();
                })
                .build();

        //PinPanel
        pinPanel = new SignatureSigningPinPanel(signPanel, view);

        //window area
        windowArea = new DivContainer("sign_SignatureOperationPanel_windowArea", signPanel, view);
        windowArea.addClass("sign_SignatureOperationPanel_windowArea");

        //sign type area
        String prop = ClientProperties.getInstance().get(UserProperties.DEFAULT_SIGNATURE_MODE, "last_used");
        // The default setting "last_used" reads the last mode saved by prepareAndSign. Only the
        // value "remote" selects remote, and a missing value counts as "device". Any value of prop
        // other than the three checked leaves remoteMode at its false initial value, which means
        // card mode.
        if ("last_used".equals(prop)) {
            remoteMode = "remote".equals(ClientProperties.getInstance().get(UserProperties.LAST_SIGNATURE_MODE, "device"));
        } else if ("device".equals(prop)) {
            this.remoteMode = false;
        } else if ("remote".equals(prop)) {
            this.remoteMode = true;
        }

        DivContainer signTypeArea = new DivContainer("sign_SignatureOperationPanel_signTypeArea", windowArea, view);
        signTypeArea.addClass("sign_SignatureOperationPanel_signTypeArea");

        DivContainer leftContainer = new DivContainer("sign_SignatureOperationPanel_leftContainer", signTypeArea, view);
        leftContainer.addClass("sign_SignatureOperationPanel_leftContainer");
        leftContainer.addClass("sign_SignatureOperationPanel_signTypeArea_leftContainer");

        DivContainer numberContainer = new DivContainer("sign_SignatureOperationPanel_signTypeArea_number_1", leftContainer, view);
        numberContainer.addClass("sign_SignatureOperationPanel_signTypeArea_numberContainer");
        numberContainer.addClass("sign_SignatureOperationPanel_signTypeArea_numberContainer_active");

        dummy = new DivContainer("sign_SignatureOperationPanel_dummy_1", numberContainer, view);
        dummy.addClass("dummy");

        DivContainer numberLabel = new DivContainer("sign_SignatureOperationPanel_signTypeArea_number", numberContainer, view);
        numberLabel.addClass("sign_SignatureOperationPanel_signTypeArea_number");
        numberLabel.setInnerHTML("1");

        DivContainer centerContainer = new DivContainer("sign_SignatureOperationPanel_centerContainer", signTypeArea, view);
        centerContainer.addClass("sign_SignatureOperationPanel_centerContainer");
        centerContainer.addClass("sign_SignatureOperationPanel_signTypeArea_centerContainer");

        DivContainer typeLabel = new DivContainer("sign_SignatureOperationPanel_signTypeArea_signTypeLabel", centerContainer, view);
        typeLabel.setInnerHTML(i18n.get("signature_operation_panel__signature_type_modification__label"));
        typeLabel.addClass("sign_SignatureOperationPanel_descriptionLabel");

        DivContainer rightContainer = new DivContainer("sign_SignatureOperationPanel_rightContainer", signTypeArea, view);
        rightContainer.addClass("sign_SignatureOperationPanel_rightContainer");
        rightContainer.addClass("sign_SignatureOperationPanel_signTypeArea_rightContainer");

        signTypeSelector = new CGComboBox<>("sign_SignatureOperationPanel_signTypeSelector", rightContainer, view, ownerId);
        signTypeSelector.addComboBoxClass("sign_SignatureOperationPanel_comboBox_optionsContainer");
        signTypeSelector.addComboBoxClass("sign_SignatureOperationPanel_signTypeSelector");
        signTypeSelector.addOption(SignatureMode.REMOTE, i18n.get("signature_operation_panel__select__type__remote"), "remote");
        signTypeSelector.addOption(SignatureMode.CARD, i18n.get("signature_operation_panel__select__type__card"), "card");

        // The starting selection is set before onChange is attached, so it cannot reach
        // onSignTypeChange. The matching panel is shown further down instead.
        if (remoteMode) {
            signTypeSelector.setSelected(SignatureMode.REMOTE);
        } else {
            signTypeSelector.setSelected(SignatureMode.CARD);
        }

        signTypeSelector.onChange(this::onSignTypeChange);

        // Shown only in card mode when no card certificate is known: by showSmartCard,
        // updateCardSigners, the end-of-reload callback and the thread's finally block. Every
        // remote view hides it.
        deviceNotFoundArea = new DivContainer("sign_SignatureOperationPanel_DeviceNotFoundArea", rightContainer, view);
        deviceNotFoundArea.addClass("sign_SignatureOperationPanel_DeviceNotFoundArea");
        deviceNotFoundArea.setVisible(false);

        Paragraph deviceNotFoundLabel = new Paragraph("sign_SignatureOperationPanel_DeviceNotFoundLabel", deviceNotFoundArea, view, () -> i18n.get("signature_operation_panel__device_not_found__label"));
        deviceNotFoundLabel.addClass("sign_SignatureOperationPanel_DeviceNotFoundLabel");

        DivContainer separator = new DivContainer("sign_SignatureOperationPanel_signTypeArea_separator", windowArea, view);
        separator.addClass("sign_SignatureOperationPanel_signTypeArea_separator");

        //login data area (cert + otp)
        DivContainer loginDataArea = new DivContainer("sign_SignatureOperationPanel_loginDataArea", windowArea, view);
        loginDataArea.addClass("sign_SignatureOperationPanel_loginDataArea");

        DivContainer remoteArea = new DivContainer("sign_SignatureOperationPanel_remoteArea", loginDataArea, view);
        remoteArea.addClass("sign_SignatureOperationPanel_remoteArea");

        leftContainer = new DivContainer("sign_SignatureOperationPanel_signLoginArea_leftContainer", remoteArea, view);
        leftContainer.addClass("sign_SignatureOperationPanel_leftContainer");
        leftContainer.addClass("sign_SignatureOperationPanel_remoteArea_leftContainer");

        // Starts with the inactive style. resetStepIndicator puts this style back when the user
        // changes mode or account.
        step2Number = new DivContainer("sign_SignatureOperationPanel_signLoginArea_number2", leftContainer, view);
        step2Number.addClass("sign_SignatureOperationPanel_signTypeArea_numberContainer");
        step2Number.addClass("sign_SignatureOperationPanel_signTypeArea_numberContainer_inactive");

        dummy = new DivContainer("sign_SignatureOperationPanel_dummy_2", step2Number, view);
        dummy.addClass("dummy");

        numberLabel = new DivContainer("sign_SignatureOperationPanel_signTypeArea_number_2", step2Number, view);
        numberLabel.addClass("sign_SignatureOperationPanel_signTypeArea_number");
        numberLabel.setInnerHTML("2");

        centerContainer = new DivContainer("sign_SignatureOperationPanel_signLoginArea_centerContainer", remoteArea, view);
        centerContainer.addClass("sign_SignatureOperationPanel_centerContainer");
        centerContainer.addClass("sign_SignatureOperationPanel_signLoginArea_centerContainer");

        remoteLabelTop = new DivContainer("sign_SignatureOperationPanel_signTypeArea_signLoginLabel_top", centerContainer, view);
        remoteLabelTop.addClass("sign_SignatureOperationPanel_descriptionLabel");

        remoteLabelBottom = new DivContainer("sign_SignatureOperationPanel_signTypeArea_signLoginLabel_bottom", centerContainer, view);
        remoteLabelBottom.addClass("sign_SignatureOperationPanel_descriptionLabel");

        // Hidden until remoteLogin gets the wrong-credentials error code. remoteLogin hides it at
        // the start of each attempt, and so does resetErrors.
        loginErrorMessage = new DivContainer("sign_SignatureOperationPanel_signLoginArea_errorMessage", centerContainer, view);
        loginErrorMessage.addClass("sign_SignatureOperationPanel_signLoginArea_errorMessage");
        loginErrorMessage.setInnerHTML(i18n.get("signature_operation_panel__wrong_credential_error__label"));
        loginErrorMessage.setVisible(false);

        rightContainer = new DivContainer("sign_SignatureOperationPanel_signLoginArea_rightContainer", remoteArea, view);
        rightContainer.addClass("sign_SignatureOperationPanel_rightContainer");
        rightContainer.addClass("sign_SignatureOperationPanel_signLoginArea_rightContainer");

        // Must run before resetErrors can be called, because it creates userSelector,
        // loginPasswordInput and loginOtpError, and resetErrors uses loginOtpError without a null
        // check.
        buildRemoteLoginArea(rightContainer);

        loggedArea = new DivContainer("sign_SignatureOperationPanel_signLoggedArea", rightContainer, view);
        loggedArea.addClass("sign_SignatureOperationPanel_signLoggedArea");
        loggedArea.setVisible(false);

        DivContainer userArea = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_userArea", loggedArea, view);

        DivContainer userLabelArea = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_userLabelArea", userArea, view);
        userLabelArea.addClass("sign_SignatureOperationPanel_signLoggedArea_userLabelArea");

        DivContainer usrLabel = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_userLoggedLabel", userLabelArea, view);
        usrLabel.addClass("sign_SignatureOperationPanel_signLoggedArea_userLoggedLabel");
        usrLabel.setInnerHTML(i18n.get("signature_operation_panel__logged_user__label"));

        loggedUserName = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_userNameLabel", userLabelArea, view);
        loggedUserName.addClass("sign_SignatureOperationPanel_signLoggedArea_userNameLabel");

        Button changeUserButton = new Button("sign_SignatureOperationPanel_signLoggedArea_changeUserButton", userArea, view, () -> i18n.get("signature_operation_panel__change_user__button"));
        changeUserButton.addClass("cg-button-secondary");
        changeUserButton.addClass("sign_SignatureOperationPanel_signLoggedArea_changeUserButton");
        // Ends the remote session and tells the page it is logged out. It then shows the new-user
        // form if no saved user remains, or the login form with the saved users.
        changeUserButton.onClick((Event e) -> {
            RemoteSignatureHandler.logout();
            view.execute("setRemoteLoginStatus(\"NOT_LOGGED\")");
            view.startBuffering();
            resetStepIndicator();
            if (RemoteSignatureHandler.getUsers().isEmpty()) {
                showRemoteNewUser();
            } else {
                showRemoteSignatureLogin();
            }
            view.stopBuffering();
        });

        DivContainer certArea = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_certificateArea", loggedArea, view);
        certArea.addClass("sign_SignatureOperationPanel_signLoggedArea_certificateArea");

        DivContainer remoteCertificateLabel = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_certificateLabel", certArea, view);
        remoteCertificateLabel.addClass("sign_SignatureOperationPanel_signLoggedArea_certificateLabel");
        remoteCertificateLabel.setInnerHTML(i18n.get("signature_operation_panel__certificate__label"));

        remoteSignerSelector = new CGComboBox<>("sign_SignatureOperationPanel_signLoggedArea_certificateSelector", certArea, view, ownerId);
        remoteSignerSelector.addComboBoxClass("sign_SignatureOperationPanel_comboBox_optionsContainer");
        remoteSignerSelector.addComboBoxClass("sign_SignatureOperationPanel_signLoggedArea_certificateSelector");

        DivContainer otpArea = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_otpArea", loggedArea, view);
        otpArea.addClass("sign_SignatureOperationPanel_signLoggedArea_otpArea");

        DivContainer otpLabel = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_otpLabel", otpArea, view);
        otpLabel.setInnerHTML(i18n.get("signature_operation_panel__otp__label"));

        otpInput = new PasswordInput("sign_SignatureOperationPanel_signLoggedArea_otpInput", otpArea, view);
        otpInput.addClass("cg-textInput");
        otpInput.addClass("sign_SignatureOperationPanel_signLoggedArea_otpInput");

        SpanContainer otpShowHide = new SpanContainer("otpInput_HideIcon", otpArea, view);
        otpShowHide.addClass("sign_showHideIcon");
        otpShowHide.addClass("cg-show-icon");
        otpShowHide.addJavascriptEventListener("click", "function() {sign_toggleShowHideIcon(\"otpInput_HideIcon\", \"sign_SignatureOperationPanel_signLoggedArea_otpInput\");}");

        otpInput.addJavascriptEventListener("keyup", "function(evt){otpInputKeyUp(evt);}");

        otpInput.focus();

        otpError = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_otpError", otpArea, view);
        otpError.addClass("sign_SignatureOperationPanel_signLoggedArea_otpError");
        otpError.setVisible(false);
        otpError.setInnerHTML(i18n.get("signature_operation_panel__otp_error__label"));

        extAuthArea = new DivContainer("sign_SignatureOperationPanel_signLoggedArea_extAuthArea", loggedArea, view);
        extAuthArea.addClass("sign_SignatureOperationPanel_signLoggedArea_extAuthArea");

        extAuthCallButton = new Button("sign_SignatureOperationPanel_signLoggedArea_extAuth_callButton", extAuthArea, view, () -> i18n.get("signature_operation_panel__aruba_call__button"));
        extAuthCallButton.addClass("cg-button-secondary");
        extAuthCallButton.addClass("sign_SignatureOperationPanel_signLoggedArea_extAuth_callButton");
        extAuthCallButton.onClick((Event e) -> {
            // The credential request runs synchronously inside the click handler. Its returned
            // text picks the alert: exactly "OK" gives an information alert, text ending in the
            // no-sendable-credential suffix gives a specific error alert, and anything else gives
            // a generic error alert.
            String callResult = RemoteSignatureHandler.sendCredentials(RemoteSignatureHandler.CredentialType.CALL);
            Listener alertListener = g -> hideLoading();
            CGAlert.CGAlertBuilder alertBuilder = CGAlert.builder(view)
                    .setParent(stepContainer)
                    .setCustomBodyClass("signature_operation_panel_alert")
                    .setTitle(i18n.get("signature_form__step2__arubacall"))
                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertListener))
                    .setOnClose(alertListener);
            // The overlay is raised before the alert is built. The secondary button and onClose
            // both run alertListener, which hides the overlay again.
            showLoading();
            if ("OK".equals(callResult)) {
                alertBuilder.setAlertId("alertCallOk")
                        .setBodyText(i18n.get("signature_form__error__att") + ", " + i18n.get("signature_form__step2__arubacall_ok"))
                        .setType(CGAlert.AlertType.INFORMATION);
            } else if (callResult.endsWith("KO-no sendable credential")) {
                alertBuilder.setAlertId("alertCallKoNoCred")
                        .setBodyText(i18n.get("signature_form__error__att") + ", " + i18n.get("signature_form__step2__arubacall_kono"))
                        .setType(CGAlert.AlertType.ERROR);
            } else {
                alertBuilder.setAlertId("alertCallKo")
                        .setBodyText(i18n.get("signature_form__error__att") + ", " + i18n.get("signature_form__step2__arubacall_ko"))
                        .setType(CGAlert.AlertType.ERROR);
            }
            view.startBuffering();
            alertBuilder.build();
            view.stopBuffering();
        });
        // Both external-auth buttons start hidden. showRemoteLogged shows each one only when
        // RemoteSignatureHandler reports that method as available.
        extAuthCallButton.setVisible(false);

        extAuthSmsButton = new Button("sign_SignatureOperationPanel_signLoggedArea_extAuth_smsButton", extAuthArea, view, () -> i18n.get("signature_operation_panel__aruba_sms__button"));
        extAuthSmsButton.addClass("cg-button-secondary");
        extAuthSmsButton.addClass("sign_SignatureOperationPanel_signLoggedArea_extAuth_smsButton");
        extAuthSmsButton.onClick((Event e) -> {
            String smsResult = RemoteSignatureHandler.sendCredentials(RemoteSignatureHandler.CredentialType.SMS);
            Listener alertListener = g -> hideLoading();
            CGAlert.CGAlertBuilder alertBuilder = CGAlert.builder(view)
                    .setParent(stepContainer)
                    .setCustomBodyClass("signature_operation_panel_alert")
                    .setTitle(i18n.get("signature_form__step2__arubasms"))
                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertListener))
                    .setOnClose(alertListener);
            showLoading();
            if ("OK".equals(smsResult)) {
                alertBuilder.setAlertId("alertSmsOk")
                        .setBodyText(i18n.get("signature_form__error__att") + ", " + i18n.get("signature_form__step2__sms_ok"))
                        .setType(CGAlert.AlertType.INFORMATION);
            } else if (smsResult.endsWith("KO-no sendable credential")) {
                alertBuilder.setAlertId("alertSmsKoNoCred")
                        .setBodyText(i18n.get("signature_form__error__att") + ", " + i18n.get("signature_form__step2__sms_kono"))
                        .setType(CGAlert.AlertType.ERROR);
            } else {
                alertBuilder.setAlertId("alertSmsKo")
                        .setBodyText(i18n.get("signature_form__error__att") + ", " + i18n.get("signature_form__step2__sms_ko"))
                        .setType(CGAlert.AlertType.ERROR);
            }
            view.startBuffering();
            alertBuilder.build();
            view.stopBuffering();
        });
        extAuthSmsButton.setVisible(false);

        newUserArea = new DivContainer("sign_SignatureOperationPanel_signNewUserArea", rightContainer, view);
        newUserArea.addClass("sign_SignatureOperationPanel_signLoginArea");
        newUserArea.setVisible(false);

        DivContainer userLabel = new DivContainer("sign_SignatureOperationPanel_signNewUserArea_userLabel", newUserArea, view);
        userLabel.setInnerHTML(i18n.get("signature_operation_panel__user_name__label"));

        newUserInput = new TextInput("sign_SignatureOperationPanel_signNewUserArea_userInput", newUserArea, view);
        newUserInput.addClass("cg-textInput");
        newUserInput.addClass("sign_SignatureOperationPanel_signUserLoginArea_userInput");

        newUserError = new DivContainer("sign_SignatureOperationPanel_remoteNewUserArea_userError", newUserArea, view);
        newUserError.addClass("sign_SignatureOperationPanel_signLoggedArea_otpError");
        newUserError.setInnerHTML(i18n.get("signature_operation_panel__insert_username__label"));
        newUserError.setVisible(false);

        DivContainer passwordLabel = new DivContainer("sign_loginPanel_signLoginArea_signNewUserArea_PasswordLabel", newUserArea, view);
        passwordLabel.addClass("sign_loginPanel_signLoginArea_signUserLoginArea_PasswordLabel");
        passwordLabel.setInnerHTML(i18n.get("signature_operation_panel__password__label"));

        newUserPasswordInput = new PasswordInput("sign_SignatureOperationPanel_signNewUserArea_passwordInput", newUserArea, view);
        newUserPasswordInput.addClass("cg-textInput");
        newUserPasswordInput.addClass("sign_SignatureOperationPanel_signUserLoginArea_passwordInput");

        SpanContainer pwdShowHide = new SpanContainer("newUserPasswordInput_HideIcon", newUserArea, view);
        pwdShowHide.addClass("sign_showHideIcon");
        pwdShowHide.addClass("cg-show-icon");
        pwdShowHide.addJavascriptEventListener("click", "function() {sign_toggleShowHideIcon(\"newUserPasswordInput_HideIcon\", \"sign_SignatureOperationPanel_signNewUserArea_passwordInput\");}");

        newUserPasswordError = new DivContainer("sign_SignatureOperationPanel_remoteNewUserArea_passwordError", newUserArea, view);
        newUserPasswordError.addClass("sign_SignatureOperationPanel_signLoggedArea_otpError");
        newUserPasswordError.setInnerHTML(i18n.get("signature_operation_panel__empty_password_error__label"));
        newUserPasswordError.setVisible(false);

        DivContainer loginArea = new DivContainer("sign_SignatureOperationPanel_signNewUserArea_loginArea", newUserArea, view);

        Button loginButton = new Button("sign_SignatureOperationPanel_signNewUserArea_loginButton", loginArea, view, () -> i18n.get("signature_operation_panel__button__login"));
        loginButton.addClass("cg-button");
        loginButton.addClass("sign_SignatureOperationPanel_signUserLoginArea_loginButton");

        saveUserCheckBox = new CGCheckBox("sign_SignatureOperationPanel_signNewUserArea_saveUserCB", loginArea, view, i18n.get("signature_operation_panel__save_user__check"));
        saveUserCheckBox.addClass("sign_SignatureOperationPanel_signNewUserArea_saveUserCB");

        // Both fields are checked before returning, so an empty user name and an empty password
        // show their two errors together. Login starts only when both pass, with newuser set to
        // true so the name is added to the saved users.
        loginButton.onClick((Event e) -> {
            boolean noErrors = true;
            if (newUserInput.getText().isEmpty()) {
                newUserError.setVisible(true);
                newUserInput.addClass("cg-textInput-Error");
                noErrors = false;
            }
            if (newUserPasswordInput.getText() == null || newUserPasswordInput.getText().isEmpty()) {
                newUserPasswordError.setVisible(true);
                newUserPasswordInput.addClass("cg-textInput-Error");
                noErrors = false;
            }
            if (noErrors) {
                loginAndAddUser(newUserInput.getText(), newUserPasswordInput.getText(), true);
            }
        });

        newUserInput.addJavascriptEventListener("keyup", "function(evt){newUserInputKeyUp(evt);}");
        newUserPasswordInput.addJavascriptEventListener("keyup", "function(evt){newUserPasswordInputKeyUp(evt);}");

        DivContainer newUserForgotPanel = new DivContainer("sign_SignatureOperationPanel_signNewUserArea_forgottenUserPwdArea", loginArea, view);
        newUserForgotPanel.addClass("sign_signingPinArea_remoteSignature_forgottenUserPwd");

        Paragraph newUserForgottenUserLink = new Paragraph("sign_SignatureOperationPanel_signNewUserArea_forgottenUserLink", newUserForgotPanel, view, () -> i18n.get("sign_forbidden_remote_sign_panel__forgotten_user"));
        newUserForgottenUserLink.addClass("cg-fakeLinking");
        newUserForgottenUserLink.addClass("sign_signingPinArea_forgotten_user_password_font");
        newUserForgottenUserLink.onClick((Event e) -> {
            GUIUtils.openUrl("https://account-recovery.example/recupero-username.xhtml");
        });

        Paragraph newUserForgottenPwdLink = new Paragraph("sign_SignatureOperationPanel_signNewUserArea_forgottenPasswordLink", newUserForgotPanel, view, () -> i18n.get("sign_forbidden_remote_sign_panel__forgotten_pwd"));
        newUserForgottenPwdLink.addClass("cg-fakeLinking");
        newUserForgottenPwdLink.addClass("sign_signingPinArea_forgotten_user_password_font");
        newUserForgottenPwdLink.onClick((Event e) -> {
            GUIUtils.openUrl("https://account-recovery.example/recupero-password.xhtml");
        });

        smartCardArea = new DivContainer("sign_SignatureOperationPanel_signSmartCardArea", rightContainer, view);
        smartCardArea.addClass("sign_SignatureOperationPanel_signSmartCardArea");
        smartCardArea.setVisible(false);

        DivContainer certificateLabel = new DivContainer("sign_SignatureOperationPanel_signSmartCardArea_certificateLabel", smartCardArea, view);
        certificateLabel.setInnerHTML(i18n.get("signature_operation_panel__choose_certificate__label"));

        DivContainer cardCertArea = new DivContainer("sign_SignatureOperationPanel_signSmartCardArea_certificateArea", smartCardArea, view);

        cardCertSelector = new CGComboBox<>("sign_SignatureOperationPanel_signSmartCardArea_certificateSelector", cardCertArea, view, ownerId);
        cardCertSelector.addComboBoxClass("sign_SignatureOperationPanel_comboBox_optionsContainer");
        cardCertSelector.addComboBoxClass("sign_SignatureOperationPanel_signSmartCardArea_certificateSelector");

        cardWaitAnimation = new DivContainer("sign_SignatureOperationPanel_signSmartCardArea_waitAnimation", cardCertArea, view);
        cardWaitAnimation.addClass("sign_SignatureOperationPanel_signSmartCardArea_waitAnimation");
        cardWaitAnimation.setVisible(false);

        DivContainer pinLabel = new DivContainer("sign_loginPanel_signLoginArea_signSmartCardArea_PinLabel", smartCardArea, view);
        pinLabel.addClass("sign_loginPanel_signLoginArea_signSmartCardArea_PinLabel");
        pinLabel.setInnerHTML(i18n.get("signature_operation_panel__pin__label"));

        pinInput = new PasswordInput("sign_SignatureOperationPanel_signSmartCardArea_pinInput", smartCardArea, view);
        pinInput.addClass("cg-textInput");
        pinInput.addClass("sign_SignatureOperationPanel_signSmartCardArea_pinInput");

        SpanContainer pinShowHide = new SpanContainer("pinInput_HideIcon", smartCardArea, view);
        pinShowHide.addClass("sign_showHideIcon");
        pinShowHide.addClass("cg-show-icon");
        pinShowHide.addJavascriptEventListener("click", "function() {sign_toggleShowHideIcon(\"pinInput_HideIcon\", \"sign_SignatureOperationPanel_signSmartCardArea_pinInput\");}");

        pinInput.addJavascriptEventListener("keyup", "function(evt){pinInputKeyUp(evt);}");

        pinError = new DivContainer("sign_SignatureOperationPanel_signSmartCardArea_pinError", smartCardArea, view);
        pinError.addClass("sign_SignatureOperationPanel_signSmartCardArea_pinError");
        pinError.setVisible(false);
        pinError.setInnerHTML(i18n.get("signature_operation_panel__pin_error__label"));

        Paragraph forgottenPin = new Paragraph("forgottenPin", smartCardArea, view, () -> i18n.get("signature_operation_panel__forgotten_pin_link"));
        forgottenPin.addClass("cg-fakeLinking");
        forgottenPin.addClass("sign_SignatureOperationPanel_forgotten_pin");
        forgottenPin.addClass("sign_SignatureOperationPanel_forgotten_pin_marginleft");
        // Opens the forgotten-PIN panel, giving it both containers and the outer parent so that it
        // can manage this window's visibility.
        forgottenPin.addJavaEventListener(DOMEvent.CLICK, (e) -> {
            new SignatureForgotSmartCardPINPanel(mainContainer, view, parentElement, signPanel);
        }, true);

        DivContainer navigationArea = new DivContainer("sign_SignatureOperationPanel_navigationArea", windowArea, view);
        navigationArea.addClass("sign_SignatureOperationPanel_navigationArea");

        Button cancelButton = new Button("sign_SignatureOperationPanel_navigationArea_cancelButton", navigationArea, view, () -> i18n.get("signature_operation_panel__button__undo"));
        cancelButton.addClass("cg-button-secondary");
        cancelButton.addClass("sign_SignatureOperationPanel_navigationArea_cancelButton");
        cancelButton.onClick((Event e) -> {
            this.close();
        });

        signButton = new Button("sign_SignatureOperationPanel_navigationArea_signButton", navigationArea, view, () -> i18n.get("signature_operation_panel__button__sign"));
        signButton.addClass("cg-button");
        signButton.addClass("sign_SignatureOperationPanel_navigationArea_signButton");
        // Starts disabled. onSignTypeChange enables it only when the active mode has its secret
        // filled in and, for remote mode, a session is logged in.
        signButton.setDisable(true);
        signButton.onClick((Event e) -> {
            startSigning();
        });

        // Remote mode starts on the new-user form when no users are saved, otherwise on the login
        // form. Unlike onSignTypeChange, this path does not check for an existing remote session.
        if (remoteMode) {
            view.execute("setSignPanelType(\"REMOTE\")");
            signMode = SignatureMode.REMOTE;
            if (RemoteSignatureHandler.getUsers().isEmpty()) {
                showRemoteNewUser();
            } else {
                showRemoteSignatureLogin();
            }

        } else {
            view.execute("setSignPanelType(\"CARD\")");
            signMode = SignatureMode.CARD;
            showSmartCard();
        }

        // The buffered build is flushed here, before the thread starts, so the panel appears
        // before the card certificate list has been read.
        view.stopBuffering();
        new Thread(() -> {
            try {
                // If the card monitor is already reloading, the wait animation replaces the
                // not-found notice until the end-of-reload callback or the finally block below
                // settles them.
                if (CardMonitor.isLoading()) {
                    deviceNotFoundArea.setVisible(false);
                    cardWaitAnimation.setVisible(true);
                }
                // Fills the card selector from the certificates known now. Later changes arrive
                // through cardListListener.
                updateCardSigners(CardCertificateListHandler.getInstance().getCardCerts());
                // These callbacks toggle the wait animation around each card reload. The end
                // callback shows the not-found notice only when the list is empty and the panel is
                // in card mode, so a reload during remote mode does not bring up card widgets.
                startReloadingListener = () -> {
                    cardWaitAnimation.setVisible(true);
                    deviceNotFoundArea.setVisible(false);
                };
                endReloadingListener = () -> {
                    cardWaitAnimation.setVisible(false);
                    if (CardCertificateListHandler.getInstance().getCardCerts().isEmpty() && SignatureMode.CARD.equals(signMode)) {
                        deviceNotFoundArea.setVisible(true);
                    }
                };
                CardMonitor.addOnStartReloadingListener(startReloadingListener);
                CardMonitor.addOnEndReloadingListener(endReloadingListener);
                CardCertificateListHandler.getInstance().addListener(cardListListener);
                RemoteCertificateListHandler.getInstance().addListener(remoteListener);
                RemoteSignatureHandler.addUsersListeners(usersListener);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                // Runs whether or not registration failed. When no reload is in progress it
                // settles the animation and the notice the same way the end callback does; while a
                // reload is running it leaves them to that callback.
                if (!CardMonitor.isLoading()) {
                    cardWaitAnimation.setVisible(false);
                    if (CardCertificateListHandler.getInstance().getCardCerts().isEmpty() && SignatureMode.CARD.equals(signMode)) {
                        deviceNotFoundArea.setVisible(true);
                    }
                }
            }
        }).start();

        // A null level also takes this branch, since BES.equals(null) is false. Each time-stamp
        // setting falls back to an empty string when the property is absent.
        if (!SignatureLevel.BES.equals(signatureRequest.getSignatureLevel())) {

            ClientProperties properties = ClientProperties.getInstance();
            final TSAData tsaData = new TSAData(properties.get(ServerProperties.TSA_SERVER_ADDRESS, ""),
                    properties.get(ServerProperties.TSA_ALTERNATIVE_SERVER_ADDRESS, ""), properties.get(ServerProperties.TSA_POLICY, ""),
                    properties.get(ServerProperties.TSA_ACCOUNT, ""), properties.get(ServerProperties.TSA_PASSWORD, ""),
                    properties.get(ServerProperties.TSA_ALTERNATIVE_ACCOUNT, ""), properties.get(ServerProperties.TSA_ALTERNATIVE_PASSWORD, ""));

            signatureRequest.setTsaData(tsaData);
        }
        // Comes last, so that windowArea takes focus after all other focus calls made during
        // construction.
        addCloseOnEscListener();
    }

    /**
     * Handles a change in the mode combo box. Inside one buffered batch it switches the visible
     * area, clears every error marker and resets the step marker. Once the batch is flushed, it
     * recomputes whether the sign button is enabled.
     */
    private void onSignTypeChange() {
        view.startBuffering();
        logger.debug("Select: " + signTypeSelector.getSelectedValue());
        // For remote mode, an existing logged session goes straight to the logged view. Otherwise
        // the new-user form appears when no users are saved, and the login form when some are.
        // Switching to card mode always ends the remote session first.
        switch (signTypeSelector.getSelectedValue()) {
            case REMOTE -> {
                view.execute("setSignPanelType(\"REMOTE\")");
                signMode = SignatureMode.REMOTE;
                if (RemoteSignatureHandler.RemoteState.LOGGED.equals(RemoteSignatureHandler.getState())) {
                    showRemoteLogged();
                } else if (RemoteSignatureHandler.getUsers().isEmpty()) {
                    showRemoteNewUser();
                } else {
                    showRemoteSignatureLogin();
                }
            }
            case CARD -> {
                RemoteSignatureHandler.logout();
                view.execute("setRemoteLoginStatus(\"NOT_LOGGED\")");
                view.execute("setSignPanelType(\"CARD\")");
                signMode = SignatureMode.CARD;
                showSmartCard();
            }
        }

        resetErrors();
        resetStepIndicator();
        view.stopBuffering();
        // The rule for the sign button is: in remote mode it needs both the LOGGED state and a
        // non-empty one-time code; in card mode it needs a non-empty PIN. A null text counts as
        // empty in both checks.
        if (SignatureMode.REMOTE.equals(this.signMode)) {
            if (!RemoteSignatureHandler.RemoteState.LOGGED.equals(RemoteSignatureHandler.getState()) || otpInput.getText() == null || otpInput.getText().isEmpty()) {
                signButton.setDisable(true);
            } else {
                signButton.setDisable(false);
            }
        } else {
            if (pinInput.getText() == null || pinInput.getText().isEmpty()) {
                signButton.setDisable(true);
            } else {
                signButton.setDisable(false);
            }
        }
    }

    /**
     * The tabindex makes the div focusable so that it can receive key presses.
     * removeCloseOnEscListener removes the same closeOnEsc handler.
     */
    public void addCloseOnEscListener() {
        windowArea.setAttribute("tabindex", "0");
        windowArea.focus();
        windowArea.onKeyPress(closeOnEsc);
    }

    public void removeCloseOnEscListener() {
        windowArea.removeJavaEventListener(DOMEvent.KEYPRESS, closeOnEsc);
    }

    /**
     * Builds the saved-user login form. First it merges the semicolon-separated user list property
     * into RemoteSignatureHandler's users. Then it lists those users plus a final newUser entry,
     * and selects the remembered user if present.
     */
    private void buildRemoteLoginArea(DOMElement container) {
        remoteLoginArea = new DivContainer("sign_SignatureOperationPanel_signLoginArea", container, view);
        remoteLoginArea.addClass("sign_SignatureOperationPanel_signLoginArea");
        remoteLoginArea.setVisible(false);

        DivContainer userLabel = new DivContainer("sign_SignatureOperationPanel_signUserLoginArea_userLabel", remoteLoginArea, view);
        userLabel.setInnerHTML(i18n.get("signature_operation_panel__user_name__label"));

        userSelector = new CGComboBox<>("sign_SignatureOperationPanel_signUserLoginArea_userSelection", userLabel, view, ownerId);
        userSelector.addComboBoxClass("sign_SignatureOperationPanel_comboBox_optionsContainer");

        ClientProperties properties = ClientProperties.getInstance();

        // For example, the property "a;;b" splits into "a", "" and "b". The empty entry is
        // skipped, and "a" and "b" are added unless the handler already holds them. String.split
        // drops trailing empty strings, so a trailing ";" gives nothing extra.
        if (!properties.get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "").isEmpty()) {
            String[] usersFromProperties = properties.get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "").split(";");
            List<String> users = RemoteSignatureHandler.getUsers();
            for (String s : usersFromProperties) {
                if (!s.isEmpty() && !users.contains(s)) {
                    RemoteSignatureHandler.addUser(s);
                }
            }
        }

        for (String username : RemoteSignatureHandler.getUsers()) {
            // The option id replaces space, dot, "!" and "$" with underscores. For example, "a.b
            // c" becomes the selector id followed by "a_b_c".
            String usrid = username.replace(" ", "_").replace(".", "_").replace("!", "_").replace("$", "_");
            userSelector.addOption(username, username, userSelector.getId() + usrid);
        }

        // This "newUser" option is the value the onChange handler below checks for.
        userSelector.addOption("newUser", i18n.get("signature_operation_panel__select__insert_new_user"), userSelector.getId() + "newUser");
        userSelector.addComboBoxClass("sign_SignatureOperationPanel_signUserLoginArea_userInput");
        // The remembered user is selected only when it is one of the options. Otherwise the first
        // option is selected, which is newUser when no users are saved. The onChange handler is
        // attached later, so this selection does not open the new-user form.
        if (!properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "").isEmpty() && userSelector.getValues().contains(properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, ""))) {
            userSelector.setSelected(properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, ""));
        } else {
            userSelector.selectFirst();
        }

        // Picking newUser switches to the new-user form. Picking a saved user only clears the
        // error markers and keeps the login form.
        userSelector.onChange(() -> {
            resetErrors();
            if ("newUser".equals(userSelector.getSelectedValue())) {
                showRemoteNewUser();
            }
        });

        DivContainer passwordLabel = new DivContainer("sign_loginPanel_signLoginArea_signUserLoginArea_PasswordLabel", remoteLoginArea, view);
        passwordLabel.addClass("sign_loginPanel_signLoginArea_signUserLoginArea_PasswordLabel");
        passwordLabel.setInnerHTML(i18n.get("signature_operation_panel__password__label"));

        DivContainer loginPasswordInputContainer = new DivContainer("loginPasswordInput_inputContainer", remoteLoginArea, view);
        loginPasswordInput = new PasswordInput("sign_SignatureOperationPanel_signUserLoginArea_passwordInput", loginPasswordInputContainer, view);
        loginPasswordInput.addClass("cg-textInput");
        loginPasswordInput.addClass("sign_SignatureOperationPanel_signUserLoginArea_passwordInput");

        loginPasswordInput.focus();

        SpanContainer pwdShowHide = new SpanContainer("loginPasswordInput_HideIcon", loginPasswordInputContainer, view);
        pwdShowHide.addClass("sign_showHideIcon");
        pwdShowHide.addClass("cg-show-icon");
        pwdShowHide.addJavascriptEventListener("click", "function() {sign_toggleShowHideIcon(\"loginPasswordInput_HideIcon\", \"sign_SignatureOperationPanel_signUserLoginArea_passwordInput\");}");

        loginOtpError = new DivContainer("sign_SignatureOperationPanel_remoteLoginArea_otpError", remoteLoginArea, view);
        loginOtpError.addClass("sign_SignatureOperationPanel_signLoggedArea_otpError");
        loginOtpError.setInnerHTML(i18n.get("signature_operation_panel__empty_password_error__label"));
        loginOtpError.setVisible(false);

        DivContainer loginOrForgotten = new DivContainer("sign_loginPanel_signLoginArea_signUserLoginArea_loginOrForgotten", remoteLoginArea, view);
        passwordLabel.addClass("sign_loginPanel_signLoginArea_signUserLoginArea_PasswordLabel");

        DivContainer loginButtonContainer = new DivContainer("sign_signUserLoginArea_remoteSignature_loginButtonContainer", loginOrForgotten, view);
        loginButtonContainer.addClass("sign_signUserLoginArea_remoteSignature_loginButtonContainer");

        Button loginButton = new Button("sign_SignatureOperationPanel_signUserLoginArea_loginButton", loginButtonContainer, view, () -> i18n.get("signature_operation_panel__button__login"));
        loginButton.addClass("cg-button");
        loginButton.addClass("sign_SignatureOperationPanel_signUserLoginArea_loginButton");
        // An empty or null password marks the field and shows its error without calling the
        // server. Otherwise it logs in the selected saved user with newuser false, so nothing is
        // added or saved.
        loginButton.onClick((Event e) -> {
            if (loginPasswordInput.getText() == null || loginPasswordInput.getText().isEmpty()) {
                loginPasswordInput.addClass("cg-textInput-Error");
                loginOtpError.setVisible(true);
            } else {
                loginAndAddUser(this.userSelector.getSelectedValue(), this.loginPasswordInput.getText(), false);
            }
        });

        loginPasswordInput.addJavascriptEventListener("keyup", "function(evt){loginPasswordInputKeyUp(evt);}");

        DivContainer loginForgotPanel = new DivContainer("sign_forbiddenPin_forgottenUserPwdContainer", loginOrForgotten, view);
        loginForgotPanel.addClass("sign_signingPinArea_remoteSignature_forgottenUserPwd");

        Paragraph forgottenUserLink = new Paragraph("forgottenUser", loginForgotPanel, view, () -> i18n.get("sign_forbidden_remote_sign_panel__forgotten_user"));
        forgottenUserLink.addClass("cg-fakeLinking");
        forgottenUserLink.addClass("sign_signingPinArea_forgotten_user_password_font");
        forgottenUserLink.onClick((Event e) -> {
            GUIUtils.openUrl("https://account-recovery.example/recupero-username.xhtml");
        });

        Paragraph forgottenPwdLink = new Paragraph("forgottenPassword", loginForgotPanel, view, () -> i18n.get("sign_forbidden_remote_sign_panel__forgotten_pwd"));
        forgottenPwdLink.addClass("cg-fakeLinking");
        forgottenPwdLink.addClass("sign_signingPinArea_forgotten_user_password_font");
        forgottenPwdLink.onClick((Event e) -> {
            GUIUtils.openUrl("https://account-recovery.example/recupero-password.xhtml");
        });
    }

    /**
     * Raises the overlay and runs the login in a Task whose second runnable decides whether to
     * lower it. After a successful login it records the user if new, optionally saves the user to
     * the user list property, and switches to the logged view.
     */
    private void loginAndAddUser(String username, String password, boolean newuser) {
        showLoading();
        AtomicBoolean loginSuccess = new AtomicBoolean(true);
        new Task(() -> {
            String u = username;
            // Only the part before the first "@" is used for the login and stored as the user. For
            // example, "user@host" becomes "user".
            if (username.contains("@")) {
                u = username.substring(0, username.indexOf("@"));
            }
            try {
                // A false result means the server rejected the credentials. remoteLogin has
                // already shown the inline error, and loginSuccess stays true, so the completion
                // runnable lowers the overlay.
                if (!remoteLogin(u, password)) {
                    return;
                }
            } catch (Exception e) {
                // Every other failure has already shown an alert from remoteLogin, and that alert
                // lowers the overlay when it closes. Setting the flag to false keeps the
                // completion runnable from hiding the overlay under the open alert.
                loginSuccess.set(false);
                return;
            }

            // Only logins from the new-user form add the name to RemoteSignatureHandler. The
            // checkbox decides whether the name is also written to the user list property and
            // saved to disk.
            if (newuser) {
                RemoteSignatureHandler.addUser(u);
                if (saveUserCheckBox.isChecked()) {
                    ClientProperties properties = ClientProperties.getInstance();
                    String userList = properties.get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "");
                    // A separator is added before appending, so an empty list becomes ";" and then
                    // ";user;". The name is appended and saved only when the list does not
                    // already hold it as an entry.
                    if (!userList.endsWith(";")) {
                        userList = userList + ";";
                    }
                    // The leading ";" stops partial matches. With the list "anna;" and the name
                    // "ann", ";anna;" does not contain ";ann;", so the name is appended and the
                    // list becomes "anna;ann;".
                    if (!(";" + userList).contains(";" + u + ";")) {
                        userList = userList + u + ";";
                        properties.set(ServerProperties.REMOTE_SIGNATURE_USERLIST, userList, ClientProperties.Priority.USER);
                        try {
                            properties.save();
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
            // Runs only after a successful login. It clears errors, shows the name the handler
            // reports, and swaps the form for the certificate and one-time-code view.
            resetErrors();
            this.loggedUserName.setInnerHTML(RemoteSignatureHandler.getLoggedUser());
            showRemoteLogged();
            // The name is placed between double quotes in a script call, which is why it goes
            // through escapeJsString first.
            view.execute(new StringBuilder("sign_setTitleOnOverflow(\"sign_SignatureOperationPanel_signLoggedArea_userNameLabel\", \"")
                    .append(escapeJsString(RemoteSignatureHandler.getLoggedUser())).append("\");")
                    .toString());
        }, () -> {
            // The flag is true after a success or a rejected-credentials result, and false after
            // an alert-producing failure.
            if (loginSuccess.get()) {
                hideLoading();
            }
        }).start();
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced before quotes. For a"b the first pass changes nothing and the
        // second gives a\"b. In the other order the backslash added before the quote would be
        // doubled, giving a\\"b, which ends the script string early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Shows the saved-user login form and sets the window height to 550px, the same as the other
     * remote views.
     */
    private void showRemoteSignatureLogin() {
        logger.debug("Show remote signature login");
        setRemoteLoggedView(false);
        signPanel.setStyle("height", "550px");
    }

    /**
     * Clears all five inputs, hides the card, new-user and not-found areas, and shows exactly one
     * of the logged area and the login form, depending on logged.
     */
    private void setRemoteLoggedView(boolean logged) {
        resetRemoteFields();
        smartCardArea.setVisible(false);
        loggedArea.setVisible(logged);
        newUserArea.setVisible(false);
        deviceNotFoundArea.setVisible(false);
        remoteLoginArea.setVisible(!logged);
        loginPasswordInput.focus();
    }

    /**
     * Clears the card PIN along with the remote fields, so no secret from either mode is still
     * filled in after a switch to a remote view. It also sets the step-two labels to their remote
     * texts.
     */
    private void resetRemoteFields() {
        pinInput.setText("");
        otpInput.setText("");
        newUserInput.setText("");
        newUserPasswordInput.setText("");
        loginPasswordInput.setText("");
        remoteLabelTop.setInnerHTML(i18n.get("signature_operation_panel__insert_remote_access_data__label_1"));
        remoteLabelBottom.setInnerHTML(i18n.get("signature_operation_panel__insert_remote_access_data__label_2"));
    }

    /**
     * The external-auth area is visible when at least one of the two methods is available, and
     * each button follows its own method.
     */
    private void showRemoteLogged() {
        logger.debug("Show remote signature logged");
        setRemoteLoggedView(true);
        extAuthArea.setVisible(RemoteSignatureHandler.hasArubaCall() || RemoteSignatureHandler.hasArubaSms());
        extAuthCallButton.setVisible(RemoteSignatureHandler.hasArubaCall());
        extAuthSmsButton.setVisible(RemoteSignatureHandler.hasArubaSms());
        signPanel.setStyle("height", "550px");
    }

    /**
     * Shows only the new-user form. It clears all inputs first, so a half-typed user or password
     * does not survive a switch.
     */
    private void showRemoteNewUser() {
        logger.debug("Show remote signature new user");
        resetRemoteFields();
        newUserInput.focus();
        smartCardArea.setVisible(false);
        remoteLoginArea.setVisible(false);
        loggedArea.setVisible(false);
        deviceNotFoundArea.setVisible(false);
        newUserArea.setVisible(true);
        signPanel.setStyle("height", "550px");
    }

    /**
     * Clears every input and sets the step-two labels to their card texts. It shows only the card
     * area and uses the shorter 500px height.
     */
    private void showSmartCard() {
        logger.debug("Show smart card");
        pinInput.setText("");
        otpInput.setText("");
        newUserInput.setText("");
        newUserPasswordInput.setText("");
        loginPasswordInput.setText("");
        remoteLabelTop.setInnerHTML(i18n.get("signature_operation_panel__insert_access_data__label"));
        remoteLabelBottom.setInnerHTML(i18n.get("signature_operation_panel__select_certificate__label"));
        pinInput.focus();
        remoteLoginArea.setVisible(false);
        loggedArea.setVisible(false);
        newUserArea.setVisible(false);
        smartCardArea.setVisible(true);
        // With no known certificate, it shows the notice and disables the selector and the PIN
        // field. It never re-enables them; updateCardSigners does that when certificates arrive.
        if (CardCertificateListHandler.getInstance().getCardCerts().isEmpty()) {
            deviceNotFoundArea.setVisible(true);
            cardCertSelector.setDisabled(true);
            pinInput.setDisable(true);
        }
        signPanel.setStyle("height", "500px");
    }

    /**
     * Synchronized, so calls from the constructor's thread and from the card list listener cannot
     * interleave their rebuilds of the selector. It flattens the signers of all cards, puts
     * compliant ones first, rebuilds the options and selects the first. Any Throwable is logged
     * rather than passed back to the caller.
     */
    private synchronized void updateCardSigners(List<CardHandler> cardCerts) {
        try {
            List<CardSigner> signers = new ArrayList<>();
            for (CardHandler ch : cardCerts) {
                signers.addAll(ch.getCardSigners());
            }

            // Compliant certificates go first, so selectFirst below picks a compliant one whenever
            // one exists.
            signers.sort(signerComparator);

            view.startBuffering();
            cardCertSelector.removeAllOptions();
            int i = 0;
            for (CardSigner cs : signers) {
                // The running index is part of the generated id, so each position in this rebuild
                // gets its own id.
                String csId = GUIUtils.generateIdFromKeyHandler(Integer.toString(i), cs);
                cardCertSelector.addOption(cs, cs.getValidatedCertificate().getCertName(), csId);
                i++;
            }
            // An empty list disables the selector and the PIN field, but shows the not-found
            // notice only in card mode, so it cannot appear over a remote view. A non-empty list
            // enables both controls and hides the notice.
            if (signers.isEmpty()) {
                if (SignatureMode.CARD.equals(signMode)) {
                    deviceNotFoundArea.setVisible(true);
                }
                cardCertSelector.setDisabled(true);
                pinInput.setDisable(true);
            } else {
                deviceNotFoundArea.setVisible(false);
                cardCertSelector.setDisabled(false);
                pinInput.setDisable(false);
                cardCertSelector.selectFirst();
            }
            // Focus moves to the PIN field only while the combo box shows card mode, so a list
            // update does not pull focus away from a remote form.
            if (SignatureMode.CARD.equals(this.signTypeSelector.getSelectedValue())) {
                pinInput.focus();
            }
            view.stopBuffering();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the remote certificate selector from the given list and selects the first entry.
     * The list is sorted in place, so the caller's list ends up reordered. Any failure is logged
     * rather than passed back.
     */
    private void updateRemoteSigners(List<RemoteSigner> signers) {
        try {
            signers.sort(signerComparator);
            view.startBuffering();
            remoteSignerSelector.removeAllOptions();
            for (RemoteSigner rs : signers) {
                // The option id is the certificate name with every character outside A-Z, a-z and
                // 0-9 removed. For example, "Name-01 X" becomes "Name01X".
                remoteSignerSelector.addOption(rs, rs.getValidatedCertificate().getCertName(), rs.getValidatedCertificate().getCertName().replaceAll("[^a-zA-Z0-9]", ""));
            }
            remoteSignerSelector.selectFirst();
            view.stopBuffering();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Runs when RemoteSignatureHandler's user list changes. It rebuilds the user selector, adds
     * the newUser option last and restores the remembered user with the same rule
     * buildRemoteLoginArea uses.
     */
    private void updateRemoteUsers() {
        try {
            view.startBuffering();
            userSelector.removeAllOptions();
            for (String username : RemoteSignatureHandler.getUsers()) {
                String usrid = username.replace(" ", "_").replace(".", "_").replace("!", "_").replace("$", "_");
                if (!userSelector.getOptionIDs().contains(userSelector.getId() + username)) {
                    userSelector.addOption(username, username, userSelector.getId() + usrid);
                }
            }
            // The newUser option is added again after each rebuild, because removeAllOptions also
            // cleared it.
            userSelector.addOption("newUser", i18n.get("signature_operation_panel__select__insert_new_user"), userSelector.getId() + "newUser");
            ClientProperties properties = ClientProperties.getInstance();
            if (!properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "").isEmpty() && userSelector.getValues().contains(properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, ""))) {
                userSelector.setSelected(properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, ""));
            } else {
                userSelector.selectFirst();
            }

            view.stopBuffering();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Puts the step-two marker back to its inactive style. It is safe to call repeatedly, since it
     * only adds and removes one class each.
     */
    private void resetStepIndicator() {
        step2Number.addClass("sign_SignatureOperationPanel_signTypeArea_numberContainer_inactive");
        step2Number.removeClass("sign_SignatureOperationPanel_signTypeArea_numberContainer_active");
    }

    /**
     * Returns true after a successful login and false only for the wrong-credentials code, which
     * marks the fields inline. Every other failure shows an alert or the expired-password panel
     * and then rethrows to the caller. The page's login status is updated on every path.
     */
    private boolean remoteLogin(String username, String password) throws Exception {
        boolean result = true;
        // Clears the wrong-credentials message from an earlier attempt before trying again.
        loginErrorMessage.setVisible(false);
        try {
            RemoteSignatureHandler.login(username, password);
            view.execute("setRemoteLoginStatus(\"LOGGED\")");
        } catch (ACPException e) {
            result = false;
            view.execute("setRemoteLoginStatus(\"NOT_LOGGED\")");
            // This code returns without raising the overlay, so the caller's completion runnable
            // lowers it and the inline markers stay visible.
            if ("0002".equals(e.getCode())) {
                logger.error("Wrong credentials");
                loginPasswordInput.addClass("cg-textInput-Error");
                newUserInput.addClass("cg-textInput-Error");
                newUserPasswordInput.addClass("cg-textInput-Error");
                loginErrorMessage.setVisible(true);
                return result;
            }
            // The remaining codes raise the overlay and open a dialog. In every case the alert's
            // close listener lowers the overlay again.
            Listener hideLoading = g -> hideLoading();
            switch (e.getCode()) {
                // Each case logs the exception and shows its own warning. Code 0021 opens the
                // expired-password panel with the entered username and password instead of an
                // alert.
                case "0009" -> {
                    logger.error("error in loadCertificateAS: " + e.getMessage(), e);
                    showLoading();
                    view.startBuffering();
                    CGAlert.builder(view)
                            .setAlertId("alertInvalid")
                            .setParent(stepContainer)
                            .setCustomBodyClass("signature_operation_panel_alert")
                            .setTitle(i18n.get("signature_form__step2_certificate"))
                            .setBodyText(i18n.get("signature_form__step2_alert_revocated_suspended_certificate"))
                            .setType(CGAlert.AlertType.WARNING)
                            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                            .setOnClose(hideLoading)
                            .build();
                    view.stopBuffering();
                }
                case "0021" -> {
                    logger.error("error in loadCertificateAS: " + e.getMessage(), e);
                    showLoading();
                    view.startBuffering();
                    // When the expired-password panel closes, the overlay is lowered and the
                    // new-user password field is cleared.
                    SignaturePasswordExpired expired = new SignaturePasswordExpired(stepContainer, view, username, password);
                    expired.onClose(() -> {
                        hideLoading();
                        newUserPasswordInput.setText("");
                    });
                    view.stopBuffering();
                }
                case "FFFF" -> {
                    logger.error("error in loadCertificateAS: " + e.getMessage(), e);
                    showLoading();
                    view.startBuffering();
                    CGAlert.builder(view)
                            .setAlertId("alertUnknown")
                            .setParent(stepContainer)
                            .setCustomBodyClass("signature_operation_panel_alert")
                            .setTitle(i18n.get("signature_form__step2_as_login"))
                            .setBodyText(i18n.get("signature_form__step2_alert_connection_problems"))
                            .setType(CGAlert.AlertType.WARNING)
                            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                            .setOnClose(hideLoading)
                            .build();
                    view.stopBuffering();
                }
                default -> {
                    logger.error("error in loadCertificateAS: " + e.getMessage(), e);
                    showLoading();
                    view.startBuffering();
                    CGAlert.builder(view)
                            .setAlertId("alertDefault")
                            .setParent(stepContainer)
                            .setCustomBodyClass("signature_operation_panel_alert")
                            .setTitle(i18n.get("signature_form__step2_as_login"))
                            .setBodyText(i18n.get("signature_form__step2_alert_as_login_error"))
                            .setType(CGAlert.AlertType.WARNING)
                            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                            .setOnClose(hideLoading)
                            .build();
                    view.stopBuffering();
                }
            }

            // This rethrow leaves the method directly. The following catch clause belongs to the
            // same try and does not see it, so only one dialog is shown for the failure.
            throw e;
        } catch (Exception e) {
            view.execute("setRemoteLoginStatus(\"NOT_LOGGED\")");
            logger.error(e.getMessage(), e);
            Listener hideLoading = g -> hideLoading();
            showLoading();
            view.startBuffering();
            CGAlert.builder(view)
                    .setAlertId("alertGeneric")
                    .setParent(stepContainer)
                    .setCustomBodyClass("signature_operation_panel_alert")
                    .setTitle(i18n.get("signature_form__step2__remote_sign"))
                    .setBodyText(i18n.get("signature_form__error__koloadfrcert"))
                    .setType(CGAlert.AlertType.WARNING)
                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                    .setOnClose(hideLoading)
                    .build();
            view.stopBuffering();
            throw e;
        }
        return result;
    }

    /**
     * Clears old errors and raises the overlay in one flushed batch, then runs the slow part on a
     * new thread so the UI thread is not blocked by certificate checks or token access.
     */
    private void startSigning() {
        view.startBuffering();
        resetErrors();
        showLoading();
        view.stopBuffering();
        // A new thread on each press. The sign button is not disabled here, so repeated presses
        // can start overlapping runs.
        new Thread(this::prepareAndSign).start();
    }

    /**
     * Runs on the thread started by startSigning. It picks the signer and its secret according to
     * the mode, screens the certificate, and either signs at once, shows an alert whose close
     * continues the signing on a new thread, or shows an alert that only lowers the overlay. It
     * then saves the mode as the last used one.
     */
    private void prepareAndSign() {
        final Signer signer;
        final String pin;

        if (SignatureMode.CARD.equals(signMode)) {
            signer = cardCertSelector.getSelectedValue();
            // The card's ATR is looked up in the certificate database's blacklist. Only an item
            // that exists and reports a valid signature blocks signing. In that case the overlay
            // stays up until the error alert closes, and the mode is not saved, because of the
            // early return.
            AtrDbItem alarmedAtr = UpdaterUtils.getCertDb().getBlackListAtrItem(((CardSigner) signer).getCard().getAtr().getMessage());
            if (alarmedAtr != null && alarmedAtr.isValidSignature()) {
                Listener hideLoading = g -> hideLoading();
                CGAlert.CGAlertBuilder alertBuilder = CGAlert.builder(view)
                        .setParent(stepContainer)
                        .setTitle(i18n.get("signature_operation_panel__certificate"))
                        .setCustomBodyClass("signature_operation_panel_alert")
                        .setOnClose(hideLoading);
                view.startBuffering();
                alertBuilder.setAlertId("sign_operation__invalidAtr")
                        .setBodyText(i18n.get("signature_operation_panel__atrblacklist_card"))
                        .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                        .setOnClose(hideLoading)
                        .setType(CGAlert.AlertType.ERROR)
                        .build();
                view.stopBuffering();
                return;
            }
            // In card mode the PIN field is the token password. In remote mode the one-time-code
            // field is passed instead, and openToken decides how to use it.
            pin = pinInput.getText();
        } else {
            signer = remoteSignerSelector.getSelectedValue();
            pin = otpInput.getText();
        }

        final ValidatedCertificate validatedCertificate = signer.getValidatedCertificate();

        // Opening the token with the secret either fails, which marks the active secret field as
        // wrong, or leads to preparing the appearances, signing, destroying the token and handling
        // the result. The overlay is hidden once at the end on both paths.
        final Runnable signatureExecution = () -> {
            TokenSpi token = signer.getToken();
            if (!openToken(signer.getAlias(), token, pin)) {
                showSignatureError();

            } else {

                // The token calls requestSigningPin when it needs a separate signing PIN. That
                // call runs on this signing thread and blocks it until the user answers in the PIN
                // panel.
                if (token instanceof PKCS11Token) {
                    ((PKCS11Token) token).setDsPinCallBack(this::requestSigningPin);
                }

                // set the selected name for pdf apparence
                for (FileToSign fts : signatureRequest.getFileToSigns()) {
                    // Each PDF appearance on each file gets the name, title and organization from
                    // the certificate's subject. Files without appearances are skipped.
                    if (fts.getPdfAppereances() != null) {
                        for (CapiPDFApparence pdfA : fts.getPdfAppereances()) {
                            setApparenceName(pdfA, validatedCertificate);
                            setApparenceTitle(pdfA, validatedCertificate);
                            setApparenceOrganization(pdfA, validatedCertificate);
                        }
                    }
                }
                // The result is kept in the field so that handleSignResult, showOutcome and
                // getSignatureResult can all read it.
                operationResult = SignatureFacade.sign(signatureRequest);
                destroyToken(token);
                handleSignResult(signer, pin);
            }
            hideLoading();
        };

        // Continuing from an alert starts the signing on a new thread, so the alert callback
        // returns at once and the view stays responsive.
        Listener alertProceedListener = g -> new Thread(signatureExecution).start();
        Listener hideLoading = g -> hideLoading();
        // One builder is shared by every branch below. Each branch sets its own id, text, type and
        // buttons. The onClose set here lowers the overlay unless a branch replaces it.
        CGAlert.CGAlertBuilder alertBuilder = CGAlert.builder(view)
                .setParent(stepContainer)
                .setTitle(i18n.get("signature_operation_panel__certificate"))
                .setCustomBodyClass("signature_operation_panel_alert")
                .setOnClose(hideLoading);
        try {
            if (validatedCertificate.isCertRevoked()) {
                showLoading();
                // A revoked certificate is checked for the suspended code. A suspended one gets a
                // warning whose close button or close action continues the signing. Any other
                // revocation gets a warning whose close only lowers the overlay.
                final boolean suspended = hasSuspendedMessage(validatedCertificate);
                if (suspended) {
                    view.startBuffering();
                    alertBuilder.setAlertId("sign_operation__suspendedCertAlert")
                            .setBodyText(i18n.get("signature_operation_panel__alert_suspended_certificate"))
                            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertProceedListener))
                            .setOnClose(alertProceedListener)
                            .setType(CGAlert.AlertType.WARNING)
                            .build();
                    view.stopBuffering();
                } else {
                    view.startBuffering();
                    alertBuilder.setAlertId("sign_operation__revokedCertAlert")
                            .setBodyText(i18n.get("signature_operation_panel__alert_revoked_certificate"))
                            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                            .setOnClose(hideLoading)
                            .setType(CGAlert.AlertType.WARNING)
                            .build();
                    view.stopBuffering();
                }
            } else {
                // A negative count of remaining days, for example -1, means the certificate has
                // expired. The error alert then only lowers the overlay, and nothing is signed.
                int days = validatedCertificate.getCert().getRemainingValidityDays();
                if (days < 0) {
                    showLoading();
                    view.startBuffering();
                    alertBuilder.setAlertId("sign_operation__expiredCertAlert")
                            .setBodyText(i18n.get("signature_operation_panel__expired_cert"))
                            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                            .setOnClose(hideLoading)
                            .setType(CGAlert.AlertType.ERROR)
                            .build();
                    view.stopBuffering();
                } else {
                    // The reminder window comes from a user property and defaults to 60 days. An
                    // unparseable value keeps 60.
                    int nDays = 60;
                    try {
                        nDays = Integer.parseInt(ClientProperties.getInstance()
                                .get(UserProperties.CERT_EXPIRATION_REMINDER_TIME, "60"));
                    } catch (Exception ex) {
                    }

                    // With a window of 60, 10 remaining days gives the expiring alert, which still
                    // signs when closed. Exactly 1 day uses the singular text. At 60 days the
                    // check fails, and only compliance is checked next.
                    if (days < nDays) {
                        showLoading();
                        view.startBuffering();
                        alertBuilder.setAlertId("sign_operation__expiringCertAlert")
                                .setBodyText(days == 1
                                        ? i18n.get("signature_operation_panel__expiring_date_single")
                                        : i18n.get("signature_operation_panel__expiring_date_multi", days))
                                .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertProceedListener))
                                .setOnClose(alertProceedListener)
                                .setType(CGAlert.AlertType.ERROR)
                                .build();
                        view.stopBuffering();
                    } else {
                        // A non-compliant certificate gets a yes/no question. Yes continues the
                        // signing on a new thread, and no only lowers the overlay.
                        if (!validatedCertificate.getCert().isCompliant()) {
                            showLoading();
                            view.startBuffering();
                            alertBuilder.setAlertId("sign_operation__certNotCompliantAlert")
                                    .setBodyText(i18n.get("signature_operation_panel__alert_not_compliant"))
                                    .setCustomButtonContainerClass("sign_operation__certNotCompliantAlert")
                                    .setPrimaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__yes"), false, alertProceedListener))
                                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__no"), true, hideLoading))
                                    .setOnClose(hideLoading)
                                    .setType(CGAlert.AlertType.INFORMATION)
                                    .build();
                            view.stopBuffering();
                        } else {
                            // A valid, compliant certificate with enough days left signs at once
                            // on the current thread, with no dialog.
                            signatureExecution.run();
                        }
                    }
                }
            }
        } catch (CapiException e) {
            // A failure in the certificate checks shows an error alert. That alert keeps the
            // builder's onClose, so closing it lowers the overlay.
            logger.error(e.getMessage(), e);
            view.startBuffering();
            alertBuilder.setAlertId("sign_operation__certCheckErrorAlert")
                    .setBodyText(i18n.get("signature_outcome_panel__ko"))
                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, hideLoading))
                    .setType(CGAlert.AlertType.ERROR)
                    .build();
            view.stopBuffering();
        }

        // Reached after every path except the blacklisted-ATR return, including paths whose alert
        // has not been answered yet. The mode is stored as "device" or "remote" and written to
        // disk, which is what the "last_used" startup setting reads.
        if (SignatureMode.CARD.equals(signMode)) {
            ClientProperties.getInstance().set(UserProperties.LAST_SIGNATURE_MODE, "device", ClientProperties.Priority.FILE);
        } else {
            ClientProperties.getInstance().set(UserProperties.LAST_SIGNATURE_MODE, "remote", ClientProperties.Priority.FILE);
        }
        try {
            ClientProperties.getInstance().save();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Remote signatures always go straight to the outcome panel. For card signatures the stored
     * signing PIN is cleared first, so each later token request prompts again. Two error codes get
     * special handling, and everything else goes to the outcome panel.
     */
    private void handleSignResult(Signer s, String pin) {
        if (!SignatureMode.CARD.equals(signMode)) {
            showOutcome(operationResult);
            return;
        }
        // Clearing these fields is needed because pinValue is static and pinProvided would
        // otherwise let the next token callback reuse the previous answer.
        pinValue.set(null);
        pinProvided = false;
        if (StatusLevel.ERROR.equals(operationResult.getStatus().getLevel())) {
            // Error code 2001 asks for the signing PIN again and retries. Because the retry ends
            // in this method, a repeated 2001 asks again each time.
            if (operationResult.getStatus().getErrorCode() == 2001) {
                askPinAndSign(s, pin);
                return;
            } else if (operationResult.getStatus().getErrorCode() == 10013) {
                // Error code 10013 closes the PIN panel and returns to the card form without an
                // outcome, so the user can try again.
                hidePinPanel();
                return;
            }
        }
        // Any other result, success or error, replaces this window with the outcome panel.
        showOutcome(operationResult);

    }

    /**
     * Shows the PIN panel with its error marker and the short 342px height. Pressing sign there
     * reopens the token with the original card PIN and signs again with the newly entered signing
     * PIN, then feeds the result back into handleSignResult.
     */
    private void askPinAndSign(Signer s, String pin) {
        // No signature waits for this PIN, so a cancel just returns to the card form.
        pinPanel.onCancel(this::hidePinPanel);
        // The retry gets its own thread, so the PIN panel's callback does not block the view while
        // the token is opened and the request is signed.
        pinPanel.onSign(() -> {
            showLoading();
            new Thread(() -> {
                TokenSpi token = s.getToken();
                // The token is opened again with the card PIN from the first attempt, since the
                // previous token was destroyed after signing.
                if (openToken(s.getAlias(), token, pin)) {
                    if (token instanceof PKCS11Token) {
                        ((PKCS11Token) token).setDsPinCallBack(this::requestSigningPin);
                    }
                    // The new signing PIN is stored with pinProvided set, so the token's callback
                    // takes it straight from requestSigningPin without showing the panel again.
                    pinValue.set(pinPanel.getPin());
                    pinProvided = true;
                    operationResult = SignatureFacade.sign(signatureRequest);
                    destroyToken(token);
                    hideLoading();
                    // The overlay is lowered before the result is handled, because
                    // handleSignResult may show the PIN panel or the outcome panel next.
                    handleSignResult(s, pin);
                } else {
                    // If the token cannot be reopened, the PIN panel closes and the card form
                    // comes back with the PIN error shown, all in one batch.
                    view.startBuffering();
                    pinPanel.hide();
                    windowArea.setVisible(true);
                    showSmartCard();
                    showSignatureError();
                    view.stopBuffering();
                }
            }).start();
        });
        pinPanel.setPinError();
        signPanel.setStyle("height", "342px");
        pinPanel.show();
    }

    /**
     * Closes the PIN panel, shows the main window area again and returns to the card form, whose
     * PIN field showSmartCard clears.
     */
    private void hidePinPanel() {
        view.startBuffering();
        pinPanel.hide();
        windowArea.setVisible(true);
        showSmartCard();
        view.stopBuffering();
    }

    /**
     * The token's signing-PIN callback. It runs on the signing thread. A stored answer is returned
     * at once. Otherwise it shows the PIN panel, lowers the overlay and blocks until the panel's
     * sign or cancel callback releases the semaphore, then raises the overlay again and returns
     * the PIN, or null after a cancel.
     */
    private String requestSigningPin() {
        // True after askPinAndSign stored a PIN, and after an earlier answer within the same
        // signature, so a token that asks more than once gets the same value.
        if (pinProvided) {
            return pinValue.get();
        }

        // Sets a JVM-wide system property, which every thread and token sees, before the prompt is
        // shown.
        System.setProperty("zalmeno.pkcs11.dsPinIsCnsPinSys", "false");
        logger.info("Signing pin requested");

        // Created before the callbacks are registered, so a release can never reach an older
        // semaphore.
        pinSemaphore = new Semaphore(0);

        view.startBuffering();
        signPanel.setStyle("height", "342px");
        pinPanel.show();
        // Cancel also sets pinProvided, so later requests within the same signature get null again
        // without another prompt.
        pinPanel.onCancel(() -> {
            pinValue.set(null);
            pinProvided = true;
            pinSemaphore.release();
        });

        // The PIN is stored before the release, so the waiting thread reads the new value after
        // acquire returns.
        pinPanel.onSign(() -> {
            pinValue.set(pinPanel.getPin());
            pinProvided = true;
            pinSemaphore.release();
        });
        // The main window area is hidden while the PIN panel is shown, and the loading overlay is
        // lowered so that the panel can be used.
        windowArea.setVisible(false);
        hideLoading();
        view.stopBuffering();

        try {
            // If the wait is interrupted, the exception is only logged, and whatever pinValue
            // holds at that moment is returned.
            pinSemaphore.acquire();
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }
        showLoading();
        return pinValue.get();
    }

    /**
     * Sets the subject common name as the appearance name. If reading it fails, the appearance
     * keeps its previous name.
     */
    private static void setApparenceName(CapiPDFApparence capiPDFApparence, ValidatedCertificate cert) {
        try {
            capiPDFApparence.setName(cert.getCert().getSubjectCommonName());
        } catch (CapiException ex) {
            // discard
        }
    }

    /**
     * Uses the first subject title. A missing or empty title array, or a read failure, sets the
     * title to null, so no stale title from another certificate remains.
     */
    private static void setApparenceTitle(CapiPDFApparence capiPDFApparence, ValidatedCertificate cert) {
        try {
            if (cert.getCert().getSubjectTitle() != null && cert.getCert().getSubjectTitle().length > 0) {
                capiPDFApparence.setTitle(cert.getCert().getSubjectTitle()[0]);
            } else {
                capiPDFApparence.setTitle(null);
            }
        } catch (CapiException ex) {
            capiPDFApparence.setTitle(null);
        }
    }

    /**
     * Follows the same rule as the title: the first subject organization, or null when there is
     * none or it cannot be read.
     */
    private static void setApparenceOrganization(CapiPDFApparence capiPDFApparence, ValidatedCertificate cert) {
        try {
            if (cert.getCert().getSubjectOrganization() != null && cert.getCert().getSubjectOrganization().length > 0) {
                capiPDFApparence.setOrganization(cert.getCert().getSubjectOrganization()[0]);
            } else {
                capiPDFApparence.setOrganization(null);
            }
        } catch (CapiException ex) {
            capiPDFApparence.setOrganization(null);
        }
    }

    /**
     * Marks the secret field of the active mode: the PIN field for card mode, the one-time-code
     * field for remote mode.
     */
    private void showSignatureError() {
        if (SignatureMode.CARD.equals(signMode)) {
            pinInput.addClass("cg-textInput-Error");
            pinError.setVisible(true);
        } else {
            otpInput.addClass("cg-textInput-Error");
            otpError.setVisible(true);
        }
    }

    /**
     * Opens the token and attaches a keystore built on it to the shared signature request. On any
     * listed failure the token is destroyed and false is returned. In card mode password is the
     * PIN, in remote mode the one-time code.
     */
    private boolean openToken(String alias, TokenSpi token, String password) {
        // The alias and certificate database are written to the request before opening, so they
        // are set even when opening fails.
        signatureRequest.setAlias(alias);
        signatureRequest.setCertDb(UpdaterUtils.getCertDb());
        try {
            // Only a remote V2 token that reports it needs extended auth gets the logged account
            // password from the handler plus the code wrapped as one-time credentials. Every other
            // token opens with password alone.
            if (token.requiredExtendedAuth() && token instanceof RemoteSignatureTokenV2) {
                token.openSessionWithExtendedAuth(false, RemoteSignatureHandler.getLoggedUserPassword(), new OtpCredentials(password));
            } else {
                token.openSession(false, password);
            }

            // The keystore type comes from the provider instance passed here and is loaded from
            // parameters wrapping the open token. The same password is set as the request's
            // keystore password.
            final KeyStore ks = KeyStore.getInstance("ActalisKeyStore", new ActalisProvider());
            ks.load(new ActalisKeyStoreParameters(token));
            signatureRequest.setKeyStore(ks);
            signatureRequest.setKeyStorePassword(password);
        } catch (CapiException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            // The token is destroyed before returning false, so callers need no cleanup on this
            // path.
            logger.error(e.getMessage(), e);
            destroyToken(token);
            return false;
        }
        return true;
    }

    /**
     * Any Throwable from the destroy call is logged, so cleanup never interrupts the signing flow
     * that called it.
     */
    private static void destroyToken(TokenSpi token) {
        try {
            TokenHelper.destroy(token);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Null until a signature has run. After each attempt it holds the latest facade result,
     * including results of PIN retries.
     */
    public OperationResult getSignatureResult() {
        return operationResult;
    }

    /**
     * The main container is hidden rather than removed, and the outcome panel is placed on the
     * same parent. Closing the outcome panel closes this panel.
     */
    private void showOutcome(OperationResult result) {
        mainContainer.setVisible(false);
        SignatureOutcomePanel panel = new SignatureOutcomePanel(parentElement, view, result);
        panel.onClose(this::close);
    }

    /**
     * Detaches every listener by the same instances that were registered, clears all users from
     * RemoteSignatureHandler, ends the remote session and removes this panel's elements. It also
     * resets the page-side ids with thirteen nulls to match the constructor's setSignOP call.
     */
    @Override
    protected void closeInternal() {
        // These two fields are assigned on the constructor's background thread, and closeInternal
        // passes whatever they hold at the time of the call.
        CardMonitor.removeOnStartReloadingListener(startReloadingListener);
        CardMonitor.removeOnEndReloadingListener(endReloadingListener);
        CardCertificateListHandler.getInstance().removeListener(cardListListener);
        RemoteCertificateListHandler.getInstance().removeListener(remoteListener);
        RemoteSignatureHandler.removeUsersListeners(usersListener);
        // Iterates over a copy, so removing users cannot disturb the loop. Saved users return on
        // the next panel, because buildRemoteLoginArea merges them again from the property.
        List<String> usrList = new ArrayList<>(RemoteSignatureHandler.getUsers());
        for (String s : usrList) {
            RemoteSignatureHandler.removeUser(s);
        }
        RemoteSignatureHandler.logout();
        view.execute("setRemoteLoginStatus(\"NOT_LOGGED\")");
        menuBar.close();
        signTypeSelector.remove();
        remoteSignerSelector.remove();
        userSelector.remove();
        cardCertSelector.remove();
        mainContainer.remove();
        // The thirteen nulls match the thirteen ids passed in the constructor, one for each
        // position.
        view.execute("setSignOP(null,null,null,null,null,null,null,null,null,null,null,null,null);");
    }

    /**
     * Hides every inline error and removes the error style from every input. The null checks cover
     * the fields that might not exist yet.
     */
    private void resetErrors() {
        if (loginErrorMessage != null) {
            loginErrorMessage.setVisible(false);
        }
        if (newUserInput != null) {
            newUserInput.removeClass("cg-textInput-Error");
        }
        if (newUserPasswordInput != null) {
            newUserPasswordInput.removeClass("cg-textInput-Error");
        }
        if (loginPasswordInput != null) {
            loginPasswordInput.removeClass("cg-textInput-Error");
        }
        if (otpInput != null) {
            otpInput.removeClass("cg-textInput-Error");
        }
        if (otpError != null) {
            otpError.setVisible(false);
        }
        if (pinInput != null) {
            pinInput.removeClass("cg-textInput-Error");
        }
        if (pinError != null) {
            pinError.setVisible(false);
        }
        // These three have no null check. They exist once buildRemoteLoginArea and the new-user
        // form have been built, so resetErrors must not run earlier in construction.
        loginOtpError.setVisible(false);
        newUserError.setVisible(false);
        newUserPasswordError.setVisible(false);
    }

    /**
     * Shows and hides do not nest: one hideLoading undoes any number of earlier showLoading calls.
     */
    private void showLoading() {
        stepContainer.setVisible(true);
    }

    private void hideLoading() {
        stepContainer.setVisible(false);
    }

    private enum SignatureMode {
        CARD,
        REMOTE
    }

    /**
     * Returns true when the suspended-certificate code appears on a top-level validator message or
     * on one of that message's direct notes. For example, a message with another code that carries
     * a suspended note counts. Notes of notes are not searched.
     */
    private static boolean hasSuspendedMessage(ValidatedCertificate cert) {
        for (ValidatorMessage m : cert.getMessages()) {
            if (m.getMessageCode().equals(ValidatorMessageEnum.EC0006_CERT_SUSPENDED.getCode())) {
                return true;
            }
            // The notes are checked even when the message's own code differs, so a suspended code
            // found only among the notes still returns true.
            for (ValidatorMessage n : m.getNotes()) {
                if (n.getMessageCode().equals(ValidatorMessageEnum.EC0006_CERT_SUSPENDED.getCode())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives the page's script three callable functions: saved-user login, new-user login and sign.
     * Each one calls the same panel method as the matching button.
     */
    public class SignatureOperationPanelController extends InternalController {

        private SignatureOperationPanel panel;

        public SignatureOperationPanelController(BaseController baseCtrl, View view) {
            super(baseCtrl, view);
            // Refers to the panel that created this controller in its constructor.
            this.panel = SignatureOperationPanel.this;
        }

        @JSFunction
        public void remoteSignatureLoginJS() {
            // Logs in the user selected in the combo box with the login password field and newuser
            // false, so nothing is added to the saved users.
            panel.loginAndAddUser(panel.userSelector.getSelectedValue(), panel.loginPasswordInput.getText(), false);
        }

        @JSFunction
        public void newUserremoteSignatureLoginJS() {
            // Logs in with the typed new user name and password, with newuser true, so the name is
            // added and saved if the checkbox is ticked.
            panel.loginAndAddUser(panel.newUserInput.getText(), panel.newUserPasswordInput.getText(), true);
        }

        @JSFunction
        public void signJS() {
            // Takes the same path as the sign button.
            panel.startSigning();
        }
    }
}
