package net.evlaro.android.util;

import com.android.volley.VolleyError;

/**
 * An error reported by the API itself (a reply whose status is not success), as opposed to a
 * network failure. Subclasses decide whether the message is shown to the user.
 */
public class SlickError extends VolleyError {

    public SlickError(String message) {
        super(message);
    }

    public boolean shouldDisplayErrorMessage() {
        return true;
    }
}
