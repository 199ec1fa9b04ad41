/*
 * Collects a message, an action label and a duration choice through setters. Each show() call then
 * builds and shows a new Snackbar from the current values, so later setter calls do not affect a
 * snackbar already returned.
 */
package net.evlaro.android.utility;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/** A snackbar over the activity's content with one action (e.g. "View Post") that runs the listener. */
public class ActionSnackbar {
    private final Activity activity;
    private final View.OnClickListener actionListener;
    private boolean persistent;
    /**
     * Empty until set, so show() never passes a null message.
     */
    private CharSequence message = "";
    private CharSequence actionText = "";

    public ActionSnackbar(Activity activity, View.OnClickListener actionListener) {
        this.activity = activity;
        this.actionListener = actionListener;
    }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setMessage(CharSequence message) { this.message = message; }
    public void setActionText(CharSequence actionText) { this.actionText = actionText; }

    public Snackbar show() {
        View root = activity.findViewById(android.R.id.content);
        // A persistent snackbar stays until dismissed or until its action is tapped. Otherwise it
        // uses the long timeout.
        Snackbar snackbar = Snackbar.make(root, message, persistent ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        // Material hides the action button when the text is empty or the listener is null.
        snackbar.setAction(actionText, actionListener);
        snackbar.show();
        return snackbar;
    }
}
