/*
 * Shared string constants for the signature GUI: the i18n bundle base path passed to
 * I18N.getInstance and three web addresses, of which only PUK_RECOVERY_GUIDE is opened by the
 * panel.
 */
package zalmeno.crypto.gui.signature.utils;

public class Constants {

    public static final String I18N_SIGN_RESOURCE = "zalmeno/crypto/gui/signature/i18n/i18n";
    public static final String PUK_RECOVERY_GUIDE = "https://guide.example/firma-digitale/utilizzo/lettore-token-da-tavolo-windows/gestione-pin-puk.aspx";

    public static final String FORGOTTEN_USER = "https://selfcare.example/asmonitor/recupero-username.xhtml";

    public static final String FORGOTTEN_PASSWORD = "https://selfcare.example/asmonitor/recupero-password.xhtml";

}
