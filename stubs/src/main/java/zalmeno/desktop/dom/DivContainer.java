// Stand-in for the desktop UI framework: a div element.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class DivContainer extends DOMElement {

    public DivContainer(String id, DOMElement parent, View view) {
        super(id, parent, view);
    }
}
