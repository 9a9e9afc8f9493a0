package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.tsa.TSAData;
import zalmeno.tsl.CertDb;

import java.security.KeyStore;
import java.util.List;

/**
 * The files to sign and the level, plus what the dialog adds before signing: the key store of the
 * opened token, its password, the signer's alias, the certificate DB and the TSA settings.
 */
public class SignatureRequest {

    private final List<FileToSign> fileToSigns;
    private final SignatureLevel signatureLevel;
    private TSAData tsaData;
    private String alias;
    private CertDb certDb;
    private KeyStore keyStore;
    private String keyStorePassword;

    public SignatureRequest(List<FileToSign> fileToSigns, SignatureLevel level) {
        this.fileToSigns = fileToSigns;
        this.signatureLevel = level;
    }

    public List<FileToSign> getFileToSigns() {
        return fileToSigns;
    }

    public SignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    public TSAData getTsaData() {
        return tsaData;
    }

    public void setTsaData(TSAData tsaData) {
        this.tsaData = tsaData;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCertDb(CertDb certDb) {
        this.certDb = certDb;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
}
