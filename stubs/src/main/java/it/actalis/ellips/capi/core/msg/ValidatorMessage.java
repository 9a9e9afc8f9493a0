// Stand-in for the crypto library: a certificate validation message with its notes.
package it.actalis.ellips.capi.core.msg;

import java.util.List;

public class ValidatorMessage {

    private final String messageCode;
    private final List<ValidatorMessage> notes;

    public ValidatorMessage(String messageCode, List<ValidatorMessage> notes) {
        this.messageCode = messageCode;
        this.notes = notes;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public List<ValidatorMessage> getNotes() {
        return notes;
    }
}
