/*
 * Fragment that shows a page in an SDWebView. Callers set the url, analytics state, progress bar
 * and thread info, then call load, which configures the web view and loads the page. openLogin
 * starts LoginActivity with request code 500, and a result carrying Reload set to true reloads the
 * url from setLastUrl. close and finishWithContinue destroy the web view and finish the host
 * activity; finishWithContinue also returns RESULT_OK with a continue extra.
 */
package net.evlaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.adobe.mobile.Visitor;
import com.braintreepayments.popupbridge.PopupBridge;

import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.OutclickData;
import net.evlaro.android.utility.SDWebView;

public class WebViewFragment extends DealOutclickFragment {

    String url;
    String lastUrl;
    private boolean loaded = false;
	/**
	 * Used as the web view's reference string when no analytics state was set before onCreateView.
	 */
	private static String DEFAULT_STATE = "Deals:Frontpage";
    String defaultUrl = ApiConstants.mainSiteUrl;

	String analyticsState;
	ProgressBar progressBar;
    OutclickData threadInfo;
	SDWebView webView;

	public OutclickData getThreadInfo() {
		return threadInfo;
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new SDWebView(getActivity());
	    // A null or empty url falls back to the main site url. That url is assigned directly, not
	    // passed through setUrl and Visitor.appendToURL.
	    if(url == null || url.isEmpty()) {
		    url = defaultUrl;
	    }
		if(analyticsState == null) {
			analyticsState = DEFAULT_STATE;
		}
		// A progress bar reaches the web view only if setProgressBar was called before the view is
		// created.
		if(progressBar != null) {
			webView.setProgressBar(progressBar);
		}
        return webView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (webView != null) {
			webView.unregisterEventBus();
			webView.destroy();
			// Setting the field to null makes a later load build a new SDWebView instead of using
			// a destroyed one.
			webView = null;
		}
	}

    public void load(boolean loginPending) {
	    // PopupBridge is set up only for a pending login and only on KitKat or later.
	    if (loginPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    PopupBridge.newInstance(getActivity(), webView);
	    }
	    if(webView == null) {
		    webView = new SDWebView(getActivity());
	    }
	    webView.setActivity(getActivity())
			    .setReferenceString(analyticsState)
			    .setLoadUrl(url)
			    .setCheckoutListener(this)
			    .setLoginPending(loginPending)
				.setOutLink(threadInfo)
			    .loadPage();
    }

	public SDWebView getWebView() {
		return webView;
	}

	public void setUrl(String url) {
		// The url is transformed by Visitor.appendToURL before it is stored, and that applies to
		// reloads through onActivityResult too.
		this.url = Visitor.appendToURL(url);
	}

	public String getLastUrl() {
		return lastUrl;
	}

	public void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
	}

	public void setThreadInfo(OutclickData threadInfo) {
		this.threadInfo = threadInfo;
	}

	public void setAnalyticsState(String analyticsState) {
		this.analyticsState = analyticsState;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void close() {
		webView.unregisterEventBus();
		webView.destroy();
		getActivity().finish();
	}

	public void finishWithContinue() {
		webView.unregisterEventBus();
		webView.destroy();
		Intent intent = new Intent();
		intent.putExtra("continue", true);
		if(getActivity() != null) {
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	public void openLogin() {
		if (getActivity() != null) {
			// When no thread info is set, the login screen receives thread id 0.
			int threadId = getThreadInfo() != null ? getThreadInfo().getDeal().getThreadId() : 0;
			Intent logIn = new Intent(getActivity(), LoginActivity.class);
			logIn.putExtra("IsCheckout", true);
			logIn.putExtra("threadId", threadId);
			// Request code 500 is the one onActivityResult checks to decide on a reload.
			startActivityForResult(logIn, 500);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reload needs request code 500, non-null data and a Reload extra of true. The page
		// reloads from lastUrl with loginPending false, so PopupBridge is not set up again.
		if(requestCode == 500 && data != null && data.getBooleanExtra("Reload", false)) {
			setUrl(getLastUrl());
			load(false);
		}
	}
}
