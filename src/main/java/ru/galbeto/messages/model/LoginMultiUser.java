/*
 * Holds one remembered login. Thumbnail and password are never null, because null becomes an empty
 * string, while name and email are stored as passed.
 */
package ru.galbeto.messages.model;

/**
 * A saved account on the login screen.
 */
public class LoginMultiUser {
    private String thumbnail;
    private String name;
    private String email;
    private String password;

    public LoginMultiUser(String thumbnail, String name, String email, String password) {
        this.thumbnail = (thumbnail == null) ? "" : thumbnail;
        this.name = name;
        this.email = email;
        // Goes through setPassword so the constructor and later updates follow the same
        // null-to-empty rule.
        setPassword(password);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = (password == null) ? "" : password;
    }
}
