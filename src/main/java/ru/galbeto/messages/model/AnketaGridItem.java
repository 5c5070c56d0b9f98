/*
 * Immutable pair of strings for a profile grid, kept exactly as passed, null included.
 */
package ru.galbeto.messages.model;

/**
 * One line of a profile: its title and its text.
 */
public class AnketaGridItem {
    private String key;
    private String value;

    public AnketaGridItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
