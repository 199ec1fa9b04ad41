/*
 * Callback for a selected model Thread; the full name keeps it from resolving to java.lang.Thread.
 */
package net.evlaro.android.more.callbacks;

public interface ThreadListener {
	void onThreadSelected(net.evlaro.android.model.Thread thread);
}
