package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One file of a signature request, with the PDF appearances the dialog fills with the signer's
 * name, title and organization.
 */
public class FileToSign {

    private final File file;
    private final List<CapiPDFApparence> pdfAppereances = new ArrayList<>();

    public FileToSign(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public List<CapiPDFApparence> getPdfAppereances() {
        return pdfAppereances;
    }
}
