package net.evlaro.android.utility;

/** A username of 3 to 25 letters, digits, '_', '-', '.' or spaces, starting with a letter or digit. */
public class UsernameValidator {
    private final String username;

    public UsernameValidator(String username) {
        this.username = username;
    }

    public boolean isValid() {
        return username != null && username.trim().matches("[A-Za-z0-9][A-Za-z0-9_. -]{2,24}");
    }
}
