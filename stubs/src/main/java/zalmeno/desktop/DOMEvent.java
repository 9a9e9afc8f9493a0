// Stand-in for the desktop UI framework: the page events Java listeners can receive.
package zalmeno.desktop;

public enum DOMEvent {
    CLICK("click"),
    /** Listened as keydown in the page, so that Escape arrives. */
    KEYPRESS("keydown");

    private final String jsName;

    DOMEvent(String jsName) {
        this.jsName = jsName;
    }

    public String getJsName() {
        return jsName;
    }
}
