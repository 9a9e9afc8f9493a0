// Stand-in for the desktop UI framework: a text input field.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import java.util.concurrent.atomic.AtomicReference;

public class TextInput extends DOMElement {

    /** The field's value; View.setValue stores here what the page posts. */
    private final AtomicReference<String> text = new AtomicReference<>("");

    public TextInput(String id, DOMElement parent, View view) {
        super(id, parent, view);
        setAttribute("type", "text");
    }

    @Override
    String tag() {
        return "input";
    }

    /** The value last typed in the page or set here; never null. */
    public String getText() {
        return text.get();
    }

    public void setText(String value) {
        text.set(value == null ? "" : value);
        js("val", getId(), text.get());
    }

    public void setDisable(boolean disable) {
        disable(disable);
    }
}
