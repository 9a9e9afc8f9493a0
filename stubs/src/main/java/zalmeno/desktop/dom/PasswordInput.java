// Stand-in for the desktop UI framework: a password input field.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class PasswordInput extends TextInput {

    public PasswordInput(String id, DOMElement parent, View view) {
        super(id, parent, view);
        setAttribute("type", "password");
    }
}
