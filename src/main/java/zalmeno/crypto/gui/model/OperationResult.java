/*
 * Pairs the status of SignatureFacade.sign with the .p7m files it wrote, in request order. On
 * ERROR the list is empty even when some files were already written.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.facade.OperationStatus;

import java.io.File;
import java.util.List;

/**
 * Outcome of a signature: the status and the signed files written.
 */
public class OperationResult {

    private final OperationStatus status;
    private final List<File> signedFiles;

    public OperationResult(OperationStatus status, List<File> signedFiles) {
        this.status = status;
        this.signedFiles = signedFiles;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public List<File> getSignedFiles() {
        return signedFiles;
    }
}
