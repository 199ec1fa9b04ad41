/*
 * Hosts an SDWebView in a fragment and loads currentUrl, or homeUrl when none is set, with a
 * screen name, optional checkout state and an optional popup bridge. When the device is offline,
 * onCreateView returns a no-content layout and creates no web view. Checkout opens
 * AuthorizationActivity with request code 500, and a result carrying Reload true reloads the page
 * from reloadUrl. The URL, screen name, checkout state and progress bar are read from fields when
 * the view is created or a page is loaded, so the setters take effect only from the next of those
 * points.
 */
package net.evlaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braintreepayments.popupbridge.PopupBridge;

import net.evlaro.android.authorization.AuthorizationActivity;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.Checkout;
import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

public class SDWebViewFragment extends BaseFragment {
  String reloadUrl;
  /**
   * Fallback page used when currentUrl is null or empty at view creation.
   */
  String homeUrl = ApiConstants.mainSiteUrl;
  String currentUrl;
  private static String DEFAULT_SCREEN_NAME = "Deals:Frontpage";
  String screenName;
  Checkout checkoutState;
  ProgressBar progressBar;
  private SwipeRefreshLayout refreshLayout = null;
  private boolean loaded = false;

  SDWebView webView;
  private static final String TAG = SDWebViewFragment.class.getName();

  private void stopRefreshing() {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
    }
  }

  /**
   * Shows a check-back-later message with retry and open-in-browser hidden, and starts the refresh
   * spinner, which showRefreshing stops after 1.5 seconds.
   */
  private void showNoDataLayout(View rootView) {
    ScrollView scrollView = rootView.findViewById(R.id.no_data_layout_scrollview);
    ViewGroup layout = rootView.findViewById(R.id.no_data_layout);
    TextView title = rootView.findViewById(R.id.no_data_title);
    TextView description = rootView.findViewById(R.id.no_data_description);
    TextView description2 = rootView.findViewById(R.id.no_data_description2);
    TextView retryButton = rootView.findViewById(R.id.retry_button);
    TextView openInBrowser = rootView.findViewById(R.id.open_in_browser);
    refreshLayout = rootView.findViewById(R.id.screen_type_refresh_layout);

    if (AppSettings.darkModeEnabled) {
      scrollView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey_22));
    }

    title.setText(getResources().getString(R.string.no_content_title));
    description.setText(getResources().getString(R.string.no_content_description));
    retryButton.setVisibility(View.GONE);
    openInBrowser.setVisibility(View.GONE);
    description2.setText(getResources().getString(R.string.check_back_later));
    description2.setVisibility(View.VISIBLE);
    layout.setVisibility(View.VISIBLE);

    showRefreshing();
  }

  public void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  /**
   * After the superclass handling, this always loads the page without the popup bridge.
   */
  @Override
  public void onResume() {
    super.onResume();
    loadPage(false);
  }

  public void setCurrentUrl(String currentUrl) {
    this.currentUrl = currentUrl;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    // Back walks the web view's history first; the default handling runs only when there is no
    // history or no web view.
    if (getWebView() != null) {
      if (getWebView().canGoBack()) {
        getWebView().goBack();
      } else {
        super.onBackPressed();
      }
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results for checkout request code 500 are handled; the result code is ignored, and a
    // reload happens only when the returned intent has Reload set to true.
    if (requestCode != 500) {
      return;
    }
    if (data != null && data.getBooleanExtra("Reload", false)) {
      setCurrentUrl(getReloadUrl());
      loadPage(false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Offline: returns the no-data layout and leaves webView null; loadPage creates one if it is
    // called later.
    if (!AppUtils.isNetworkAvailable(getContext())) {

      View root = inflater.inflate(R.layout.screen_type_layout, container, false);
      showNoDataLayout(root);
      return root;
    }

    webView = new SDWebView(getActivity());
    if (currentUrl == null || currentUrl.isEmpty()) {
      currentUrl = homeUrl;
    }

    if (screenName == null) {
      screenName = DEFAULT_SCREEN_NAME;
    }

    // A progress bar is attached only if setProgressBar ran before the view was created.
    if (progressBar != null) {
      webView.setProgressBar(progressBar);
    }

    return webView;
  }

  public void closeAndFinish() {
    // The web view is released and destroyed before the activity finishes.
    webView.cleanUp();
    webView.destroy();
    getActivity().finish();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (webView != null) {
      webView.cleanUp();
      webView.destroy();
      webView = null;
    }
  }

  public void finishWithContinue() {
    webView.cleanUp();
    webView.destroy();
    Intent intent = new Intent();
    // The caller receives RESULT_OK with continue set to true.
    intent.putExtra("continue", true);
    if (getActivity() != null) {
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();
    }
  }

  public String getReloadUrl() {
    return this.reloadUrl;
  }

  public Checkout getCheckoutState() {
    return this.checkoutState;
  }

  public SDWebView getWebView() {
    return webView;
  }

  public void loadPage(boolean loginPending) {
    // With loginPending true, PopupBridge is attached on API 19 and later, and the load is told to use it.
    if (loginPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      PopupBridge.newInstance(getActivity(), webView);
    }
    if (webView == null) {
      webView = new SDWebView(getActivity());
      if (currentUrl == null || currentUrl.isEmpty()) {
        currentUrl = homeUrl;
      }
      if (screenName == null) {
        screenName = DEFAULT_SCREEN_NAME;
      }
    }

    // Each load applies the current screen name, URL and checkout state again, so setter changes
    // show up on the next loadPage.
    webView.setActivity(getActivity()).setScreenName(screenName).setUrl(currentUrl).setFragment(this)
        .setLoginPending(loginPending).load();
  }

  public void startCheckout() {
    if (getActivity() != null) {
      // Thread id 0 is sent when no checkout state is set.
      int threadId = 0;
      if (getCheckoutState() != null) {
        threadId = getCheckoutState().getThread().getThreadId();
      }
      Intent intent = new Intent(getActivity(), AuthorizationActivity.class);
      intent.putExtra("IsCheckout", true);
      intent.putExtra("threadId", threadId);
      // Request code 500 is the code onActivityResult checks for.
      startActivityForResult(intent, 500);
    }
  }

  public void showRefreshing() {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(true);
    }

    // A Handler built without a looper uses the calling thread's looper; the spinner is cleared
    // after 1500 ms whether or not loading has finished.
    Handler handler = new Handler();
    handler.postDelayed(this::stopRefreshing, 1500L);
  }

  public void setReloadUrl(String reloadUrl) {
    this.reloadUrl = reloadUrl;
  }

  public void setCheckoutState(Checkout checkout) {
    this.checkoutState = checkout;
  }

  public void setProgressBar(ProgressBar progressBar) {
    this.progressBar = progressBar;
  }
}
