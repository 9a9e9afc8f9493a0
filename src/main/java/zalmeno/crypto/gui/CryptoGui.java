/*
 * Launches the signing dialog. main starts CardMonitor and turns each argument into an absolute
 * File. open then wraps the files in a SignatureRequest at the configured level and mounts a
 * SignatureOperationPanel in a new root container. main then opens the view, and closing the panel
 * ends the process.
 */
package zalmeno.crypto.gui;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.signature.panels.SignatureOperationPanel;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;

import it.actalis.ellips.capi.signature.SignatureLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the signing dialog on the files given on the command line, in a browser tab.
 */
public class CryptoGui {

    /**
     * Builds the signature request for the files and opens the signing dialog in a root container
     * of the view.
     */
    public static SignatureOperationPanel open(View view, List<File> files) {
        List<FileToSign> fileToSigns = new ArrayList<>();
        for (File file : files) {
            fileToSigns.add(new FileToSign(file));
        }
        // The level comes from the user's signature.level setting, and is BES when that setting is
        // unset. valueOf throws IllegalArgumentException for a name that is no SignatureLevel
        // constant.
        SignatureLevel level = SignatureLevel.valueOf(ClientProperties.getInstance().get(UserProperties.SIGNATURE_LEVEL, "BES"));
        SignatureRequest request = new SignatureRequest(fileToSigns, level);
        BaseController baseController = new BaseController(view);
        DivContainer root = new DivContainer("root", null, view);
        return new SignatureOperationPanel(root, view, request, "root", baseController);
    }

    public static void main(String[] files) throws IOException {
        CardMonitor.start();
        View view = new View("zalmeno/crypto/gui/web");
        List<File> toSign = new ArrayList<>();
        for (String name : files) {
            // Absolute paths mean the signed-file paths built later from getPath are full paths.
            // For example, argument a.pdf run in /work gives /work/a.pdf.p7m.
            toSign.add(new File(name).getAbsoluteFile());
        }
        SignatureOperationPanel panel = open(view, toSign);
        // System.exit(0) runs on close whatever the signature outcome was.
        panel.onClose(() -> System.exit(0));
        view.open();
    }
}
