package zalmeno.crypto.gui.utils;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A panel that can be closed once: close() runs closeInternal() and then every onClose runnable.
 * Later calls do nothing.
 */
public abstract class ClosablePanel {

    private final List<Runnable> onCloseRunnables = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Key listener that closes the panel on Escape.
     */
    protected final Listener<Event> closeOnEsc = e -> {
        if ("Escape".equals(e.getKey())) {
            close();
        }
    };

    public void close() {
        if (closed.compareAndSet(false, true)) {
            closeInternal();
            for (Runnable r : onCloseRunnables) {
                r.run();
            }
        }
    }

    public void onClose(Runnable runnable) {
        onCloseRunnables.add(runnable);
    }

    /**
     * Removes the panel from the page.
     */
    protected abstract void closeInternal();
}
