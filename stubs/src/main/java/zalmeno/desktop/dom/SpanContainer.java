// Stand-in for the desktop UI framework: a span element.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class SpanContainer extends DOMElement {

    public SpanContainer(String id, DOMElement parent, View view) {
        super(id, parent, view);
    }

    @Override
    String tag() {
        return "span";
    }
}
