/*
 * Checks that an open dialog's card certificate selector follows the card files in the data
 * folder. With no file, the device-not-found area shows. Each new card file adds a certificate,
 * and deleting both files empties the selector again. Every step polls the view through await,
 * because the monitor and the dialog react on their own threads.
 */
package zalmeno.crypto.gui;

import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.desktop.View;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static zalmeno.crypto.gui.TestSupport.*;

class CardMonitorTest {

    /** Cards inserted or removed while the dialog is open update its certificates; with none, "device not found". */
    @Test
    void certificatesFollowTheCards() throws Exception {
        View v = view();
        // The monitor is running before the dialog opens, and the awaits below depend on it
        // noticing files written or deleted later.
        CardMonitor.start();
        open(v, files());
        String none = "sign_SignatureOperationPanel_DeviceNotFoundArea";
        await("device not found", () -> shown(v, none));
        card("a", "3B0A", true, 3000);
        await("the first card", () -> selected(v, CARD_CERTS) != null && !shown(v, none));
        card("b", "3B0B", true, 3000);
        // The selector holds two values only once both the "a" and "b" card files exist.
        await("two certificates", () -> ((CGComboBox<?>) v.getElementById(CARD_CERTS)).getValues().size() == 2);
        // Deleting the properties files counts as removing the cards. The key stores beside them
        // stay on disk.
        Files.delete(DATA.resolve("cards/a.properties"));
        Files.delete(DATA.resolve("cards/b.properties"));
        await("no certificate", () -> selected(v, CARD_CERTS) == null && shown(v, none));
    }
}
