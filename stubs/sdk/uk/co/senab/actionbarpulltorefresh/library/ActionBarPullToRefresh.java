/* Stand-in for ActionBar-PullToRefresh's set-up wizard (chrisbanes, not served): wires a listener and view delegates to a PullToRefreshLayout. */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private final Map<Class<?>, ViewDelegate> delegates = new HashMap<>();
        private OnRefreshListener listener;

        /** Every child of the layout is pullable (the only mode this stand-in has). */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            delegates.put(viewClass, delegate);
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.listener = listener;
            layout.delegates.putAll(delegates);
        }
    }
}
