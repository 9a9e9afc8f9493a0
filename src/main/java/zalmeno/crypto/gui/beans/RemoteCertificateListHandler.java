package zalmeno.crypto.gui.beans;

import zalmeno.crypto.gui.model.signer.RemoteSigner;
import zalmeno.desktop.Listener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the signers of the logged remote account to its listeners, each its own copy, as the
 * dialog sorts what it receives.
 */
public class RemoteCertificateListHandler {

    private static final RemoteCertificateListHandler instance = new RemoteCertificateListHandler();

    private final List<Listener<List<RemoteSigner>>> listeners = new CopyOnWriteArrayList<>();

    public static RemoteCertificateListHandler getInstance() {
        return instance;
    }

    public void setSigners(List<RemoteSigner> signers) {
        for (Listener<List<RemoteSigner>> listener : listeners) {
            listener.handle(new ArrayList<>(signers));
        }
    }

    public void addListener(Listener<List<RemoteSigner>> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<List<RemoteSigner>> listener) {
        listeners.remove(listener);
    }
}
