package net.evlaro.android.utility;

/** The password rules the sign-up screen lists: 8+ characters, a letter, a number, a symbol. */
public class PasswordValidator {
    private final String password;

    public PasswordValidator(String password) {
        this.password = password != null ? password : "";
    }

    public boolean meetsLengthRule() { return password.length() >= 8; }
    public boolean meetsLetterRule() { return password.matches(".*[A-Za-z].*"); }
    public boolean meetsNumberRule() { return password.matches(".*[0-9].*"); }
    public boolean meetsSymbolRule() { return password.matches(".*[^A-Za-z0-9].*"); }

    public boolean isValid() {
        return meetsLengthRule() && meetsLetterRule() && meetsNumberRule() && meetsSymbolRule();
    }
}
