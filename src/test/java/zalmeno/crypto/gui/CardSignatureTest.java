package zalmeno.crypto.gui;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.signature.panels.SignatureOperationPanel;
import zalmeno.desktop.View;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalmeno.crypto.gui.TestSupport.*;

class CardSignatureTest {

    @Test
    void signsEachFileWithTheCardCertificate() throws Exception {
        X509Certificate cert = card("sign", "3B01", true, 3000);
        // Reloaded after card() has written the card file, so the handler reads it before the
        // dialog opens.
        CardCertificateListHandler.getInstance().reload();
        List<File> files = files();
        View view = view();
        SignatureOperationPanel panel = signWithCard(view, files);

        assertEquals(StatusLevel.OK, panel.getSignatureResult().getStatus().getLevel());
        assertTrue(shown(view, OUTCOME));
        for (File file : files) {
            // The signed output sits beside the input with ".p7m" appended; for example, a.txt
            // gives a.txt.p7m.
            CMSSignedData signed = new CMSSignedData(Files.readAllBytes(new File(file.getPath() + ".p7m").toPath()));
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            // getSignedContent is non-null only for an encapsulated signature, so this proves the
            // file is embedded unchanged.
            assertArrayEquals(Files.readAllBytes(file.toPath()), (byte[]) signed.getSignedContent().getContent());
        }
    }
}
