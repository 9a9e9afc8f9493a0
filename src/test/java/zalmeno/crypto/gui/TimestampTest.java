/*
 * Checks that level T signing falls back to the alternative time-stamp server. A local TSA runs on
 * a free port, while the primary address points at a port that was bound and released, so nothing
 * listens there. After card signing, the first file's signature must carry a token that validates
 * against the TSA's certificate. The token's message imprint must be the SHA-256 of the signature
 * value.
 */
package zalmeno.crypto.gui;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.signature.panels.SignatureOperationPanel;
import zalmeno.desktop.View;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import stubs.tsa.TsaServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static zalmeno.crypto.gui.TestSupport.*;

class TimestampTest {

    /** Level T: the first TSA is unreachable, the alternative one time-stamps each signature. */
    @Test
    void levelTSignatureHoldsATimeStampFromTheAlternativeServer() throws Exception {
        TsaServer tsa = new TsaServer();
        // Port 0 lets the system choose; the port actually bound is returned.
        int port = tsa.start(0);
        int closed;
        // Binding port 0 and closing at once leaves a port with no listener, so connections to the
        // first address fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ClientProperties properties = ClientProperties.getInstance();
        properties.set(UserProperties.SIGNATURE_LEVEL, "T", ClientProperties.Priority.USER);
        properties.set(ServerProperties.TSA_SERVER_ADDRESS, "http://127.0.0.1:" + closed + "/", ClientProperties.Priority.USER);
        properties.set(ServerProperties.TSA_ALTERNATIVE_SERVER_ADDRESS, "http://127.0.0.1:" + port + "/", ClientProperties.Priority.USER);
        card("tsa", "3B03", true, 3000);
        CardCertificateListHandler.getInstance().reload();
        List<File> files = files();
        View view = view();
        SignatureOperationPanel panel = signWithCard(view, files);
        tsa.stop();

        assertEquals(StatusLevel.OK, panel.getSignatureResult().getStatus().getLevel());
        CMSSignedData signed = new CMSSignedData(Files.readAllBytes(new File(files.get(0).getPath() + ".p7m").toPath()));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The token is the first value of the signer's unsigned signatureTimeStampToken attribute.
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
        // A signature time-stamp covers the signer's signature bytes, not the file, so the imprint
        // must equal their SHA-256 digest.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
    }
}
