// Stand-in for the desktop UI framework: a button with a text.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import java.util.function.Supplier;

public class Button extends DOMElement {

    /** text: its HTML, taken once here. */
    public Button(String id, DOMElement parent, View view, Supplier<String> text) {
        super(id, parent, view);
        setInnerHTML(text.get());
    }

    @Override
    String tag() {
        return "button";
    }

    /** A disabled button gets no clicks in the page. */
    public void setDisable(boolean disable) {
        disable(disable);
    }
}
