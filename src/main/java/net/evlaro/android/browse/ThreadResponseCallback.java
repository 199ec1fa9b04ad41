/*
 * Handles the result of the thread lookup that OfferClickListener starts, and reaches the hosting
 * activity through the listener's fragment. A "success" status hides the loading indicator and
 * opens the thread in a NavigationPage or SearchActivity host. The exact invalid-auth error goes
 * to DisplayUtils. Other statuses and transport failures record an analytics error and may show an
 * alert. Every path ends with Analytics.isLoadingThread cleared, and a null body does this by
 * going through onFailure.
 */
package net.evlaro.android.browse;

import android.app.Activity;

import net.evlaro.android.Analytics;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.model.Thread;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.utility.DisplayUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ThreadResponseCallback implements Callback<Thread> {

    final OfferClickListener listener;

    ThreadResponseCallback(OfferClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<Thread> call, Response<Thread> response) {
        Thread thread = response.body();
        // A null body, for example from an HTTP error, is handled like a failed call.
        if (thread == null) {
            // If the fragment is detached, getActivity() gives null, neither instanceof test
            // matches, and the indicator is left alone.
            Activity activity = listener.fragment.getActivity();
            if (activity instanceof NavigationPage) {
                ((NavigationPage) activity).showLoading(false);
            } else if (activity instanceof SearchActivity) {
                ((SearchActivity) activity).showLoading(false);
            }
            // The status code is wrapped in a Throwable so that the same tracking, alert and flag
            // reset as a transport failure run.
            onFailure(call, new Throwable("HTTP " + response.code()));
            return;
        }
        // After the early return above, thread is non-null from here on.
        if (thread != null) {
            if ("success".equals(thread.getStatus())) {
                Analytics.threadSource = "Store Page Best Deals";
                if (listener.fragment.getActivity() instanceof NavigationPage) {
                    NavigationPage navActivity = (NavigationPage)listener.fragment.getActivity();
                    if (navActivity != null) {
                        navActivity.showLoading(false);
                        navActivity.openThread(thread, null, -1, "StoreTopDeals", false, false, null);
                    }
                }

                if (listener.fragment.getActivity() instanceof SearchActivity) {
                    SearchActivity searchActivity = (SearchActivity) listener.fragment.getActivity();
                    if (searchActivity != null) {
                        searchActivity.showLoading(false);
                        searchActivity.openThread(thread, null, -1, "StoreTopDeals", null);
                    }
                }

                // Runs whichever host matched, and also when neither did.
                DisplayUtils.onThreadOpened(thread, listener.fragment.getActivity());
            } else if ("error".equals(thread.getStatus()) &&
                    "Invalid auth_token and apikey".equals(thread.getMessage())) {
                // Only this exact status and message pair counts as an auth failure. Any other
                // error text falls through to the generic alert.
                DisplayUtils.handleInvalidAuth(listener.fragment.getActivity());
            } else {

                Analytics.trackEvent("Frontpage", Analytics.errorAction, Analytics.errorLabel);

                // Shown only while the fragment is still attached.
                if (listener.fragment.getActivity() != null) {
                    DisplayUtils.createAlertDialog(listener.fragment.getActivity(),
                            listener.fragment.getActivity().getResources().getString(R.string.error),
                            listener.fragment.getActivity().getResources().getString(R.string.thread_retrieve_error_message)).show();
                }
            }
            // Reached for success, auth and generic error outcomes alike.
            Analytics.isLoadingThread = false;
        }

    }

    @Override
    public void onFailure(Call<Thread> call, Throwable t) {
        Analytics.trackEvent("Frontpage", Analytics.errorAction, Analytics.errorLabel);

        // The alert also needs window focus, so a failure arriving while the app is in the
        // background is only tracked.
        if (listener.fragment.getActivity() != null && listener.fragment.getActivity().hasWindowFocus()) {
            DisplayUtils.createAlertDialog(listener.fragment.getActivity(),
                    listener.fragment.getActivity().getResources().getString(R.string.error),
                    listener.fragment.getActivity().getResources().getString(R.string.thread_retrieve_error_message)).show();
        }

        Analytics.isLoadingThread = false;
    }
}
