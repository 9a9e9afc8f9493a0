// Stand-in for the desktop UI framework: an image element.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class Image extends DOMElement {

    public Image(String id, DOMElement parent, View view) {
        super(id, parent, view);
    }

    @Override
    String tag() {
        return "img";
    }

    /** src: an address or a data URI. */
    public void setSource(String src) {
        setAttribute("src", src);
    }
}
