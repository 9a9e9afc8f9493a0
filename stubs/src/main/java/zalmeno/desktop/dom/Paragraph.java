// Stand-in for the desktop UI framework: a paragraph with a text.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import java.util.function.Supplier;

public class Paragraph extends DOMElement {

    /** text: its HTML, taken once here. */
    public Paragraph(String id, DOMElement parent, View view, Supplier<String> text) {
        super(id, parent, view);
        setInnerHTML(text.get());
    }

    @Override
    String tag() {
        return "p";
    }
}
