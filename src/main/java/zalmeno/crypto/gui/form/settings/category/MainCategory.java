/*
 * Sections of the settings panel. SettingsController lowercases the name into a title key, such as
 * settings__card_management.
 */
package zalmeno.crypto.gui.form.settings.category;

/**
 * Settings sections.
 */
public enum MainCategory {
    CARD_MANAGEMENT
}
