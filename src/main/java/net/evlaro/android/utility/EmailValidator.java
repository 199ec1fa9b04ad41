package net.evlaro.android.utility;

/** An email address as the sign-up forms accept it. */
public class EmailValidator {
    private final String email;

    public EmailValidator(String email) {
        this.email = email;
    }

    public boolean isValid() {
        return email != null && org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(email.trim());
    }
}
