// Stand-in for the desktop UI framework: a page event as seen by Java listeners.
package zalmeno.desktop;

public class Event {

    private final String key;

    /** key: the key for key events (as the browser names it, e.g. "Escape"), else null. */
    public Event(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
