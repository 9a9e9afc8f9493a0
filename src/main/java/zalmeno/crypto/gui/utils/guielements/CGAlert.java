/*
 * Collects settings in a builder whose build calls the private constructor. The constructor
 * creates the children in order: the close cross, the title, the body, and a button container that
 * receives the secondary button and then the primary one. Child ids are the alert id plus the
 * suffixes _close, _title, _body, _buttons, _secondaryButton and _primaryButton. Every click
 * handler removes the whole alert before running its listener. Unset fields default to an empty
 * title and body and the INFORMATION type.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.SpanContainer;

/**
 * Alert box with a title, a body text, a close cross and one or two buttons. A button click
 * removes the alert and runs the button's listener; the cross removes it and runs onClose.
 */
public class CGAlert extends DivContainer {

    /**
     * Kind of alert; each adds its CSS class.
     */
    public enum AlertType {
        INFORMATION,
        WARNING,
        ERROR
    }

    private CGAlert(CGAlertBuilder b) {
        super(b.alertId, b.parent, b.view);
        addClass("cg-alert");
        // Derives the class from the lower-cased enum name; for example, ERROR gives
        // "cg-alert-error".
        addClass("cg-alert-" + b.type.name().toLowerCase());
        SpanContainer cross = new SpanContainer(b.alertId + "_close", this, b.view);
        cross.addClass("cg-alert-close");
        // The HTML entity renders as a multiplication sign, which serves as the close cross.
        cross.setInnerHTML("&times;");
        cross.onClick(e -> {
            // The alert is removed first; onClose is optional and skipped when null.
            remove();
            if (b.onClose != null) {
                b.onClose.handle(e);
            }
        });
        DivContainer title = new DivContainer(b.alertId + "_title", this, b.view);
        title.addClass("cg-alert-title");
        title.setInnerHTML(b.title);
        DivContainer body = new DivContainer(b.alertId + "_body", this, b.view);
        body.addClass("cg-alert-body");
        // The custom body and button-container classes are added only when the builder set them.
        if (b.bodyClass != null) {
            body.addClass(b.bodyClass);
        }
        body.setInnerHTML(b.bodyText);
        DivContainer buttons = new DivContainer(b.alertId + "_buttons", this, b.view);
        buttons.addClass("cg-alert-buttons");
        if (b.buttonContainerClass != null) {
            buttons.addClass(b.buttonContainerClass);
        }
        // The secondary button is added first, so it comes before the primary one; addButton skips
        // either one when it is null.
        addButton(b.secondary, b.alertId + "_secondaryButton", buttons, b.view);
        addButton(b.primary, b.alertId + "_primaryButton", buttons, b.view);
    }

    private void addButton(CGAlertButton ab, String id, DivContainer container, View view) {
        if (ab == null) {
            return;
        }
        // The label supplier always returns the fixed label stored in the button description.
        Button button = new Button(id, container, view, () -> ab.label);
        button.addClass(ab.secondary ? "cg-button-secondary" : "cg-button");
        button.onClick(e -> {
            // Removes the alert before the listener runs, so the listener sees it already gone.
            remove();
            ab.listener.handle(e);
        });
    }

    public static CGAlertBuilder builder(View view) {
        return new CGAlertBuilder(view);
    }

    /**
     * A button: its label, whether it has the secondary style, and what it runs.
     */
    public static class CGAlertButton {

        private final String label;
        /**
         * Selects the "cg-button-secondary" style over "cg-button", whichever slot (primary or
         * secondary) the button is put in.
         */
        private final boolean secondary;
        private final Listener<Event> listener;

        public CGAlertButton(String label, boolean secondary, Listener<Event> listener) {
            this.label = label;
            this.secondary = secondary;
            this.listener = listener;
        }
    }

    public static class CGAlertBuilder {

        private final View view;
        /**
         * Used as the prefix of every child id, so two alerts that are shown together need
         * distinct ids.
         */
        private String alertId;
        private DOMElement parent;
        private String bodyClass;
        private String buttonContainerClass;
        /**
         * Title and body default to empty strings, so setInnerHTML never receives null from these
         * fields unless a setter passes null.
         */
        private String title = "";
        private String bodyText = "";
        private AlertType type = AlertType.INFORMATION;
        private CGAlertButton primary;
        private CGAlertButton secondary;
        private Listener<Event> onClose;

        private CGAlertBuilder(View view) {
            this.view = view;
        }

        public CGAlertBuilder setAlertId(String alertId) {
            this.alertId = alertId;
            return this;
        }

        public CGAlertBuilder setParent(DOMElement parent) {
            this.parent = parent;
            return this;
        }

        public CGAlertBuilder setCustomBodyClass(String bodyClass) {
            this.bodyClass = bodyClass;
            return this;
        }

        public CGAlertBuilder setCustomButtonContainerClass(String buttonContainerClass) {
            this.buttonContainerClass = buttonContainerClass;
            return this;
        }

        public CGAlertBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CGAlertBuilder setBodyText(String bodyText) {
            this.bodyText = bodyText;
            return this;
        }

        public CGAlertBuilder setType(AlertType type) {
            this.type = type;
            return this;
        }

        public CGAlertBuilder setPrimaryButton(CGAlertButton primary) {
            this.primary = primary;
            return this;
        }

        public CGAlertBuilder setSecondaryButton(CGAlertButton secondary) {
            this.secondary = secondary;
            return this;
        }

        public CGAlertBuilder setOnClose(Listener<Event> onClose) {
            this.onClose = onClose;
            return this;
        }

        public CGAlert build() {
            return new CGAlert(this);
        }
    }
}
