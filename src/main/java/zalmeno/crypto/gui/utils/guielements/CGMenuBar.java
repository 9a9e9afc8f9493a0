/*
 * A builder collects the title, parent, view and exit listener. build then creates a div whose id
 * is the parent's id plus "_menuBar", holding a title div and a cross span whose clicks go to the
 * exit listener. The parent must be set before build, because the id is read from it. The maximize
 * and minimize setters accept only false.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.SpanContainer;

/**
 * Window bar with the title and an exit cross. Its ids derive from the parent's id.
 */
public class CGMenuBar extends DivContainer {

    private CGMenuBar(Builder b) {
        // For example, parent id "sign_settings" gives "sign_settings_menuBar", with children
        // "sign_settings_menuBar_title" and "sign_settings_menuBar_exit".
        super(b.parent.getId() + "_menuBar", b.parent, b.view);
        addClass("cg-menuBar");
        DivContainer title = new DivContainer(getId() + "_title", this, b.view);
        title.addClass("cg-menuBar-title");
        title.setInnerHTML(b.title);
        SpanContainer exit = new SpanContainer(getId() + "_exit", this, b.view);
        exit.addClass("cg-menuBar-exit");
        exit.setInnerHTML("&times;");
        // The exit listener is attached as given; clicking the cross does not remove the bar by
        // itself.
        exit.onClick(b.onExit);
    }

    public static Builder getMinimalMenuBarBuilder() {
        return new Builder();
    }

    /**
     * Removes the bar from the page.
     */
    public void close() {
        // Removes only the bar element and leaves the parent in place.
        remove();
    }

    public static class Builder {

        private String title;
        private DOMElement parent;
        private View view;
        private Listener<Event> onExit;

        public Builder setAppTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setParent(DOMElement parent) {
            this.parent = parent;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        // The minimal bar has neither a maximize nor a minimize button.
        public Builder setIsMaximizable(boolean maximizable) {
            // Passing true throws an UnsupportedOperationException, while false returns without
            // changing anything.
            if (maximizable) {
                throw new UnsupportedOperationException("The minimal menu bar cannot maximize");
            }
            return this;
        }

        public Builder setIsMinimizable(boolean minimizable) {
            // Same rule as for maximizing: true throws an UnsupportedOperationException, and false
            // does nothing.
            if (minimizable) {
                throw new UnsupportedOperationException("The minimal menu bar cannot minimize");
            }
            return this;
        }

        public Builder setOnExitClick(Listener<Event> onExit) {
            this.onExit = onExit;
            return this;
        }

        public CGMenuBar build() {
            return new CGMenuBar(this);
        }
    }
}
