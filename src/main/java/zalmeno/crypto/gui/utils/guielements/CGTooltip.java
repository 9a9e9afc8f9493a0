package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.SpanContainer;

import java.util.function.Supplier;

/**
 * Tooltip text; the page functions showCGTooltip and hideCGTooltip place, show and hide it.
 */
public class CGTooltip extends SpanContainer {

    public CGTooltip(String id, DOMElement parent, View view, Supplier<String> text) {
        super(id, parent, view);
        addClass("cg-tooltip");
        setInnerHTML(text.get());
    }
}
