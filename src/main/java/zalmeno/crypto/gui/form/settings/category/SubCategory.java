package zalmeno.crypto.gui.form.settings.category;

/**
 * Pages inside a settings section.
 */
public enum SubCategory {
    CARD_UNLOCK_PIN
}
