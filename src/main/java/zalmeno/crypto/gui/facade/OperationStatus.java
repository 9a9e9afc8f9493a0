package zalmeno.crypto.gui.facade;

/**
 * Level of an operation's outcome, with the library's error code (0 when none) and a message.
 */
public class OperationStatus {

    private final StatusLevel level;
    private final int errorCode;
    private final String message;

    public OperationStatus(StatusLevel level, int errorCode, String message) {
        this.level = level;
        this.errorCode = errorCode;
        this.message = message;
    }

    public StatusLevel getLevel() {
        return level;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
