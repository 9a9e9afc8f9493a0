/*
 * Keeps three parallel lists of values, labels and option elements. addOption appends to all
 * three, and removeAllOptions clears all three, so index i in each list describes the same option.
 * The selected field is an index into these lists, with -1 meaning none. select moves the
 * highlight class and rewrites the header text. An option's click handler selects the option by
 * its current position, hides the list and runs onChange. The methods that touch the lists
 * synchronize on the combo box.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list: a header showing the selected label, which opens the list of options. Only a
 * click on an option fires onChange; setSelected and selectFirst do not.
 */
public class CGComboBox<T> extends DivContainer {

    private final View view;
    private final DivContainer header;
    private final DivContainer optionsContainer;
    /**
     * Invariant: values, labels and options always have the same size and order.
     */
    private final List<T> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<DivContainer> options = new ArrayList<>();
    /**
     * Holds -1 when nothing is selected; otherwise it is a valid index into the three lists.
     */
    private int selected = -1;
    private volatile boolean disabled = false;
    private volatile Runnable onChange;

    public CGComboBox(String id, DOMElement parent, View view, String ownerId) {
        super(id, parent, view);
        this.view = view;
        addClass("cg-comboBox");
        header = new DivContainer(id + "_header", this, view);
        header.addClass("cg-comboBox-header");
        optionsContainer = new DivContainer(id + "_options", this, view);
        optionsContainer.addClass("cg-comboBox-options");
        optionsContainer.setVisible(false);
        // A header click toggles the list only while the box is enabled; while it is disabled, the
        // click always hides the list.
        header.onClick(e -> optionsContainer.setVisible(!disabled && !optionsContainer.isVisible()));
    }

    public void addComboBoxClass(String cssClass) {
        addClass(cssClass);
    }

    public synchronized void addOption(T value, String label, String optionId) {
        DivContainer option = new DivContainer(optionId, optionsContainer, view);
        option.addClass("cg-comboBox-option");
        option.setInnerHTML(label);
        option.onClick(e -> {
            synchronized (this) {
                // The position is looked up at click time with indexOf rather than captured when
                // the option is added, so it matches the current list.
                select(options.indexOf(option));
            }
            optionsContainer.setVisible(false);
            // The field is read once into a local, and the runnable runs outside the lock; a null
            // onChange is skipped.
            Runnable r = onChange;
            if (r != null) {
                r.run();
            }
        });
        values.add(value);
        labels.add(label);
        options.add(option);
    }

    private void select(int index) {
        // The bounds check covers removeAllOptions, which empties the lists before select(-1). For
        // example, with selected 2 and size 0, no class removal is attempted.
        if (selected >= 0 && selected < options.size()) {
            options.get(selected).removeClass("cg-comboBox-option-selected");
        }
        selected = index;
        if (index >= 0) {
            options.get(index).addClass("cg-comboBox-option-selected");
        }
        // The header shows an empty string when the index is -1.
        header.setInnerHTML(index >= 0 ? labels.get(index) : "");
    }

    public synchronized void setSelected(T value) {
        // A value not in the list gives -1 and clears the selection. Matching uses equals, so with
        // duplicate values the first one wins.
        select(values.indexOf(value));
    }

    public synchronized void selectFirst() {
        select(values.isEmpty() ? -1 : 0);
    }

    public synchronized T getSelectedValue() {
        return selected >= 0 ? values.get(selected) : null;
    }

    public synchronized List<T> getValues() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(values);
    }

    public synchronized List<String> getOptionIDs() {
        return options.stream().map(DivContainer::getId).toList();
    }

    public synchronized void removeAllOptions() {
        for (DivContainer option : options) {
            option.remove();
        }
        values.clear();
        labels.clear();
        options.clear();
        // select(-1) runs after the lists are cleared, which resets selected and empties the
        // header.
        select(-1);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            addClass("cg-comboBox-disabled");
            // Disabling also closes the list if it is open.
            optionsContainer.setVisible(false);
        } else {
            removeClass("cg-comboBox-disabled");
        }
    }

    public void onChange(Runnable onChange) {
        this.onChange = onChange;
    }
}
