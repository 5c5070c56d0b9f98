/*
 * Immutable pair for list dialogs; both strings are kept exactly as passed, null included.
 */
package ru.galbeto.messages.model;

/**
 * One choice in a simple list dialog: the key that is sent, the value that is shown.
 */
public class AlertDialogSimpleOption {
    private String key;
    private String value;

    public AlertDialogSimpleOption(String key, String value) {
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
