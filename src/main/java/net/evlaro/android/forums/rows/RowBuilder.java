/*
 * Lets each kind of list row build its own view from an inflater.
 */
package net.evlaro.android.forums.rows;

import android.view.LayoutInflater;
import android.view.View;

public interface RowBuilder {

    View createView(LayoutInflater inflater, View oldView);

}
