package net.evlaro.android.profile.messages;

import android.content.Context;
import androidx.fragment.app.Fragment;

/**
 * A fragment that may claim the host's back button: it registers itself with a host that
 * implements Listener while attached, and the host asks handleBackPressed first.
 */
public abstract class BackPressHandler extends Fragment {

    public interface Listener {
        void setBackPressHandler(BackPressHandler backPressHandler);
    }

    /** True when the fragment used the back press; false lets the host go back. */
    public abstract boolean onBackPressed();

    public boolean handleBackPressed() {
        return onBackPressed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            ((Listener) context).setBackPressHandler(this);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).setBackPressHandler(null);
        }
        super.onDetach();
    }
}
