package zalmeno.crypto.gui.facade;

/**
 * Whether an operation succeeded.
 */
public enum StatusLevel {
    OK,
    ERROR
}
