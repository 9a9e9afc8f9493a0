// Stand-in for the desktop UI framework: a page element, kept as a Java model and mirrored to the page.
package zalmeno.desktop.dom;

import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every mutator updates the model and sends the matching zd.* call (zd.js) through the view.
 */
public class DOMElement {

    private final String id;
    private final DOMElement parent;
    private final View view;
    private final Map<String, DOMElement> registry;
    private final Set<String> classes = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, String> attributes = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> styles = Collections.synchronizedMap(new HashMap<>());
    private final List<DOMElement> children = new CopyOnWriteArrayList<>();
    /** Java listeners per event, each with its async flag; read by View.fire. */
    private final Map<DOMEvent, List<Map.Entry<Listener<Event>, Boolean>>> listeners = new ConcurrentHashMap<>();
    private volatile boolean visible = true;
    private volatile String innerHTML = "";

    /** Creates the element in the page under the parent (null: the page body). */
    public DOMElement(String id, DOMElement parent, View view) {
        this.id = id;
        this.parent = parent;
        this.view = view;
        registry = registry(view);
        registry.put(id, this);
        if (parent != null) {
            parent.children.add(this);
        }
        js("add", tag(), id, parent == null ? null : parent.id);
    }

    /** The page tag of this kind of element. */
    String tag() {
        return "div";
    }

    public String getId() {
        return id;
    }

    public void addClass(String name) {
        classes.add(name);
        js("cls", id, name, true);
    }

    public void removeClass(String name) {
        classes.remove(name);
        js("cls", id, name, false);
    }

    public boolean hasClass(String name) {
        return classes.contains(name);
    }

    /** Hidden elements get display:none in the page. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        js("show", id, visible);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setInnerHTML(String html) {
        innerHTML = html;
        js("html", id, html);
    }

    public String getInnerHTML() {
        return innerHTML;
    }

    public void setStyle(String prop, String value) {
        styles.put(prop, value);
        js("style", id, prop, value);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
        js("attr", id, name, value);
    }

    public void focus() {
        js("focus", id);
    }

    public void onClick(Listener<Event> listener) {
        addJavaEventListener(DOMEvent.CLICK, listener, false);
    }

    public void onKeyPress(Listener<Event> listener) {
        addJavaEventListener(DOMEvent.KEYPRESS, listener, false);
    }

    /** The first listener of an event makes the page post that event for this element. */
    public void addJavaEventListener(DOMEvent event, Listener<Event> listener, boolean async) {
        if (listeners.putIfAbsent(event, new CopyOnWriteArrayList<>()) == null) {
            js("listen", id, event.getJsName());
        }
        listeners.get(event).add(Map.entry(listener, async));
    }

    public void removeJavaEventListener(DOMEvent event, Listener<Event> listener) {
        listeners.getOrDefault(event, new ArrayList<>()).removeIf(l -> l.getKey() == listener);
    }

    /** function: JavaScript source of a function, e.g. "function(evt){...}"; it runs in the page only. */
    public void addJavascriptEventListener(String event, String function) {
        view.execute("zd.on(" + quote(id) + "," + quote(event) + ",(" + function + "));");
    }

    /** Removes this element and its descendants from the page, the view and the parent. */
    public void remove() {
        if (parent != null) {
            parent.children.remove(this);
        }
        unregister();
        js("remove", id);
    }

    private void unregister() {
        registry.remove(id, this);
        children.forEach(DOMElement::unregister);
    }

    void disable(boolean on) {
        js("disable", id, on);
    }

    /** Sends zd.FN(args...) to the page: strings quoted, booleans and null as they are. */
    void js(String fn, Object... args) {
        StringJoiner call = new StringJoiner(",", "zd." + fn + "(", ");");
        for (Object a : args) {
            call.add(a instanceof String s ? quote(s) : String.valueOf(a));
        }
        view.execute(call.toString());
    }

    /** A JavaScript string literal of s; "<" is escaped too, so no "</script>" can appear. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** The view's element registry; the view is in another package, so it is reached by reflection. */
    @SuppressWarnings("unchecked")
    private static Map<String, DOMElement> registry(View view) {
        try {
            Field f = View.class.getDeclaredField("elements");
            f.setAccessible(true);
            return (Map<String, DOMElement>) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
