/*
 * Keeps its state only in the checked field, which each click flips while adding or removing the
 * checked CSS class to match; it starts unchecked, and no setter is shown.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.SpanContainer;

/**
 * Check box with a label; a click toggles it and the class cg-checkBox-checked.
 */
public class CGCheckBox extends DivContainer {

    private volatile boolean checked = false;

    public CGCheckBox(String id, DOMElement parent, View view, String label) {
        super(id, parent, view);
        addClass("cg-checkBox");
        new SpanContainer(id + "_box", this, view).addClass("cg-checkBox-box");
        new SpanContainer(id + "_label", this, view).setInnerHTML(label);
        onClick(e -> {
            // The field is flipped first and the class is then synced from it, so the two stay in
            // agreement after every click.
            checked = !checked;
            if (checked) {
                addClass("cg-checkBox-checked");
            } else {
                removeClass("cg-checkBox-checked");
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }
}
