// Page functions called by the signature dialog and by its inputs' key listeners.
var signIdNames = ["loginErrorMessage", "newUserInput", "newUserPasswordInput", "loginPasswordInput", "otpInput",
    "otpError", "pinInput", "pinError", "loginOtpError", "newUserError", "newUserPasswordError", "step2Number", "signButton"];
var signOP = {}, signPanelType = "CARD", remoteLoginStatus = "NOT_LOGGED";

// Stores the dialog's element ids in the order of signIdNames; nulls clear them.
function setSignOP() {
    signOP = {};
    for (var i = 0; i < signIdNames.length; i++) signOP[signIdNames[i]] = arguments[i];
}

function signEl(name) {
    return signOP[name] ? document.getElementById(signOP[name]) : null;
}

function setSignPanelType(type) { signPanelType = type; updateSignButton(); }

function setRemoteLoginStatus(status) { remoteLoginStatus = status; updateSignButton(); }

// Sign is enabled when the field of the current mode is filled: the PIN, or the OTP once logged.
function updateSignButton() {
    var button = signEl("signButton");
    var field = signPanelType === "CARD" ? signEl("pinInput") : remoteLoginStatus === "LOGGED" ? signEl("otpInput") : null;
    if (button) button.disabled = !(field && field.value);
}

// Clears the field's error marks, updates the step marker and Sign; Enter submits.
function signKeyUp(evt, inputName, errorNames, submit) {
    var input = signEl(inputName), step = signEl("step2Number");
    input.classList.remove("cg-textInput-Error");
    errorNames.forEach(function (n) { if (signEl(n)) signEl(n).style.display = "none"; });
    if (step) {
        step.classList.toggle("sign_SignatureOperationPanel_signTypeArea_numberContainer_active", !!input.value);
        step.classList.toggle("sign_SignatureOperationPanel_signTypeArea_numberContainer_inactive", !input.value);
    }
    updateSignButton();
    if (evt.key === "Enter" && (submit !== "signJS" || !signEl("signButton").disabled)) window[submit]();
}

function pinInputKeyUp(evt) { signKeyUp(evt, "pinInput", ["pinError"], "signJS"); }
function otpInputKeyUp(evt) { signKeyUp(evt, "otpInput", ["otpError"], "signJS"); }
function loginPasswordInputKeyUp(evt) {
    signKeyUp(evt, "loginPasswordInput", ["loginOtpError", "loginErrorMessage"], "remoteSignatureLoginJS");
}
function newUserInputKeyUp(evt) {
    signKeyUp(evt, "newUserInput", ["newUserError", "loginErrorMessage"], "newUserremoteSignatureLoginJS");
}
function newUserPasswordInputKeyUp(evt) {
    signKeyUp(evt, "newUserPasswordInput", ["newUserPasswordError", "loginErrorMessage"], "newUserremoteSignatureLoginJS");
}

function sign_toggleShowHideIcon(iconId, inputId) {
    var input = document.getElementById(inputId), icon = document.getElementById(iconId);
    var show = input.type === "password";
    input.type = show ? "text" : "password";
    icon.classList.toggle("cg-show-icon", !show);
    icon.classList.toggle("cg-hide-icon", show);
}

function sign_setTitleOnOverflow(id, text) {
    var e = document.getElementById(id);
    if (e.scrollWidth > e.clientWidth) e.title = text; else e.removeAttribute("title");
}

function showCGTooltip(imageId, tooltipId) {
    var rect = document.getElementById(imageId).getBoundingClientRect(), t = document.getElementById(tooltipId);
    t.style.left = rect.left + "px";
    t.style.top = (rect.bottom + 4) + "px";
    t.style.display = "block";
}

function hideCGTooltip(tooltipId) { document.getElementById(tooltipId).style.display = "none"; }
