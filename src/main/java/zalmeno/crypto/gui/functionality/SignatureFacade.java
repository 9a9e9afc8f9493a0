/*
 * Signs each file of a request with the key and chain stored under the request's alias, producing
 * attached CMS SignedData with SHA256withRSA and the whole chain embedded. For any level but BES,
 * addTimeStamp adds an RFC 3161 token over the signature value as an unsigned attribute. sign
 * catches every Exception and returns it as an ERROR status inside the OperationResult.
 */
package zalmeno.crypto.gui.functionality;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.vol.utils.Constants;
import zalmeno.crypto.gui.facade.OperationStatus;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Signs the files of a request as CMS SignedData with the content inside (FILE.p7m beside each
 * file), time-stamped by the TSA for levels other than BES.
 */
public class SignatureFacade {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Any failure gives an ERROR status carrying the code of the first CapiException among the
     * causes (0 when there is none); files signed before the failure stay on disk.
     */
    public static OperationResult sign(SignatureRequest request) {
        try {
            KeyStore ks = request.getKeyStore();
            List<File> signedFiles = new ArrayList<>();
            for (FileToSign fts : request.getFileToSigns()) {
                // The key and chain are read again for each file. A null password makes
                // toCharArray throw inside the try, which ends as an ERROR with code 0.
                PrivateKey key = (PrivateKey) ks.getKey(request.getAlias(), request.getKeyStorePassword().toCharArray());
                Certificate[] chain = ks.getCertificateChain(request.getAlias());
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                // chain[0] is taken as the signer's certificate and must be an X509Certificate,
                // otherwise the cast fails into the catch.
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), (X509Certificate) chain[0]));
                generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
                // The whole file is read into memory. Passing true encapsulates it, so the .p7m
                // holds the content itself.
                CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(Files.readAllBytes(fts.getFile().toPath())), true);
                // Only BES skips the time-stamp, so getTsaData must be set before sign for every
                // other level.
                if (!SignatureLevel.BES.equals(request.getSignatureLevel())) {
                    signedData = addTimeStamp(signedData, request.getTsaData());
                }
                // The output sits beside the input: /work/a.pdf gives /work/a.pdf.p7m. Files.write
                // with no options creates or truncates, so an earlier .p7m is overwritten.
                File out = new File(fts.getFile().getPath() + ".p7m");
                Files.write(out.toPath(), signedData.getEncoded());
                signedFiles.add(out);
            }
            return new OperationResult(new OperationStatus(StatusLevel.OK, 0, null), signedFiles);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            Throwable cause = e;
            // Walks the cause chain to the first CapiException. An IOException wrapping one with
            // code 7 yields 7; reaching null means code 0.
            while (cause != null && !(cause instanceof CapiException)) {
                cause = cause.getCause();
            }
            int code = cause == null ? 0 : ((CapiException) cause).getCode();
            // The message is the top exception's own, not the CapiException's.
            return new OperationResult(new OperationStatus(StatusLevel.ERROR, code, e.getMessage()), new ArrayList<>());
        }
    }

    /**
     * Asks the main TSA, then on any failure the alternative one, for an RFC 3161 token over the
     * signature value, and adds it to the signer as the signature time-stamp attribute.
     */
    private static CMSSignedData addTimeStamp(CMSSignedData signedData, TSAData tsa) throws Exception {
        // Only the first signer is stamped; sign adds exactly one signer info generator.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        // An empty policy string sends no policy OID. A non-empty one must parse as an OID, and a
        // parse failure escapes before any server is tried.
        if (!tsa.getPolicy().isEmpty()) {
            generator.setReqPolicy(new ASN1ObjectIdentifier(tsa.getPolicy()));
        }
        // The imprint is the SHA-256 digest of the signature bytes, not of the file.
        TimeStampRequest tsRequest = generator.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(signer.getSignature()));
        // Rows are tried in order, main then alternative, each as address, account and password.
        // The request is built once and reused for both.
        String[][] servers = {{tsa.getServerAddress(), tsa.getAccount(), tsa.getPassword()},
            {tsa.getAlternativeServerAddress(), tsa.getAlternativeAccount(), tsa.getAlternativePassword()}};
        for (String[] server : servers) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(server[0]).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/timestamp-query");
                // An empty account sends no Authorization header. Otherwise Basic auth carries the
                // base64 of account:password in UTF-8.
                if (!server[1].isEmpty()) {
                    String auth = server[1] + ":" + server[2];
                    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(tsRequest.getEncoded());
                }
                TimeStampResponse response;
                try (InputStream in = conn.getInputStream()) {
                    response = new TimeStampResponse(in);
                }
                // validate throws when the response does not fit the request, which sends control
                // to the next server.
                response.validate(tsRequest);
                TimeStampToken token = response.getTimeStampToken();
                if (token == null) {
                    throw new IOException("Time-stamp refused: " + response.getStatusString());
                }
                Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token.toCMSSignedData().toASN1Structure()));
                // The unsigned attributes become a table holding only this attribute. The signed
                // data is rebuilt around the stamped signer rather than changed in place.
                SignerInformation stamped = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attribute));
                return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(stamped));
            } catch (Exception e) {
                logger.error("Time-stamp from " + server[0] + " failed: " + e.getMessage(), e);
            }
        }
        // This is reached only when both servers failed. sign turns it into an ERROR with code 0,
        // since it carries no cause.
        throw new IOException("No time-stamp from the TSA servers");
    }
}
