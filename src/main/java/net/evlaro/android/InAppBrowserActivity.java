/*
 * Hosts an in-app web browser for one deal thread: it reads the deal and share details from the
 * launching intent, loads the external URL in the main WebView, and tracks page views, outclicks
 * and shares through AnalyticsTracker. A custom action bar holds a store/price header that opens a
 * deal-details panel and an overflow popup menu with back/refresh/forward buttons, "open in
 * browser" and "share". The main and details panels are two layouts shown one at a time. Links
 * tapped in the details WebView are sent back to the main WebView through loadInAppUrl. Many
 * fields are set in onCreate and read later by listeners, so the order of setup steps there
 * matters.
 */
package net.evlaro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

@SuppressWarnings("deprecation")
public class InAppBrowserActivity extends AppCompatActivity {
	private String[] menuItems;
	private ImageView overflowMenu;
	private LayoutInflater inflater;
	private WebView browserWebView, detailWebView;
	private ProgressBar progressBar, detailProgressBar;
	private ListPopupWindow popupMenu;
	private RelativeLayout mainLayout, detailLayout;
	private ImageButton backArrow;
	/**
	 * lastUrl starts empty so that the first finished page always counts as new; refresh clears it
	 * again so a reload is tracked as a fresh page view.
	 */
	private String subject, shareUrl, shareText, storeName, dealPriceExtra, dealBody, dealTitle, dealPrice, dealImageUrl, lastUrl = "";
	/**
	 * pageProgress is not a live progress value: onPageFinished sets it to 100 or 0 from the
	 * hit-test type, or copies the WebView's progress when the same URL finishes again, and it
	 * gates page-view tracking.
	 */
	private int pageProgress = 0, threadId;
	/**
	 * Shared base analytics data from the intent; every outclick copies it into a new map before
	 * adding per-call keys.
	 */
	private Map<String, Object> outclickContext;
	private String browserStatus;

	/**
	 * Row 0 of the popup is a navigation row with back/refresh/forward buttons; later rows show
	 * menuItems shifted by one, so getCount rows cover the nav row plus the text rows.
	 */
	private class MenuAdapter extends BaseAdapter {
		private String[] menuItems;

		public MenuAdapter(String[] menuItems) {
			super();
			this.menuItems = menuItems;
		}

		@Override
		public int getCount() {
			return menuItems.length;
		}

		@Override
		public Object getItem(int position) {
			return menuItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are inflated once and reused through the view holder. For a text row the label is
		 * menuItems[position - 1], so position 2 shows menuItems[1] ("share"). The nav row's
		 * buttons are wired here only on first inflation.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new MenuViewHolder();
				// The nav row is wired through setupNavButtons so its icons reflect the current
				// back/forward history.
				if(position == 0) {
					convertView = inflater.inflate(R.layout.menu_top_row, null);
					setupNavButtons(convertView);
				} else {
					convertView = inflater.inflate(R.layout.listview_row, null);
				}
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.menu_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MenuViewHolder) convertView.getTag();
			}

			// titleView is only set when the inflated layout contains R.id.menu_name, so the text
			// is applied only to rows that have that view.
			if (viewHolder.titleView != null) {
				viewHolder.titleView.setText(menuItems[position - 1]);
			}

			return convertView;
		}

		private class MenuViewHolder {
			TextView titleView;
		}
	}

	/**
	 * When true, the price area in the action bar is hidden and the header does not open the
	 * deal-details panel.
	 */
	private boolean isCoupon = false;
	private static String tag = InAppBrowserActivity.class.getName();
	static String getLogTag() { return tag; }
	public static String externalUrlKey = "externalUrl";
	public static String storeNameKey = "storeName";
	public static String isCouponKey = "isCoupon";
	public static String dealBodyKey = "dealBody";
	public static String dealTitleKey = "dealTitle";
	public static String dealPriceExtraKey = "dealPriceExtra";
	public static String dealPriceKey = "dealPrice";
	public static String dealImageKey = "dealImage";
	public static String shareLinkKey = "shareLink";
    public static String browserStatusKey = "inAppBrowserStatus";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_browser);

		// The third entry is empty; with the nav row at position 0, getCount covers rows 0 to 2,
		// so it is never shown as text.
		menuItems = new String[] {
			getString(R.string.action_open_in_browser),
			getString(R.string.action_share),
			""
		};

		subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		shareUrl = getIntent().getStringExtra(shareLinkKey);
		shareText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		storeName = getIntent().getStringExtra(storeNameKey);
		dealPriceExtra = getIntent().getStringExtra(dealPriceExtraKey);
		dealBody = getIntent().getStringExtra(dealBodyKey);
		dealPrice = getIntent().getStringExtra(dealPriceKey);
		dealTitle = getIntent().getStringExtra(dealTitleKey);
		dealImageUrl = getIntent().getStringExtra(dealImageKey);
		isCoupon = getIntent().getBooleanExtra(isCouponKey, false);

		// The thread id and the values below are read once here and reused by every analytics call
		// and by the share intent.
		threadId = getIntent().getIntExtra("omn.threadId", 0);

		browserStatus = getIntent().getStringExtra(browserStatusKey);
		// The launching intent must supply this map; the two puts below overwrite any "origin" and
		// outclick target it carried.
		outclickContext = (Map<String, Object>) getIntent().getSerializableExtra("In App Browser Outclick Context Data");
		outclickContext.put("origin", "unknown");
		outclickContext.put("omn.outclickTarget", "External Browser");

		setupActionBar();

		// Item positions count the nav row as 0, so 1 is "open in browser" and 2 is "share"; a tap
		// on row 0 does nothing here.
		popupMenu = new ListPopupWindow(this);
		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HeapInternal.captureClick(view);
				switch (position) {
					case 1:
						popupMenu.dismiss();
						// The stored click count is raised by one up to 3. Only when it equals 2,
						// i.e. on the third tap, the browser-preference prompt is shown, and its
						// OK button opens the browser; at 3 or above the browser opens directly.
						if (AppConfig.openInBrowserClickCount == 2) {
							AppConfig.setInt("open_in_browser_click_count", AppConfig.openInBrowserClickCount + 1);
							showBrowserPrompt();
						} else {
							if (AppConfig.openInBrowserClickCount < 2)
								AppConfig.setInt("open_in_browser_click_count", AppConfig.openInBrowserClickCount + 1);
							openInExternalBrowser(null);
						}
						break;

					case 2:
						popupMenu.dismiss();
						shareDeal();
						break;
				}
			}
		});
		popupMenu.setAnimationStyle(R.style.Animation);
		popupMenu.setBackgroundDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.popup_background));
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final MenuAdapter menuAdapter = new MenuAdapter(menuItems);

		// setupOverflowMenu needs overflowMenu, which setupActionBar assigned just above, so these
		// calls must stay in this order.
		setupOverflowMenu();
		// Deferred with post so it runs after onCreate returns; it anchors the popup to a view
		// inside the action bar's custom view and sizes it from dp resources.
		findViewById(R.id.root).post(new Runnable() {
			@Override public void run() {
				popupMenu.setAnchorView(getSupportActionBar().getCustomView().findViewById(R.id.abc));
				popupMenu.setAdapter(menuAdapter);
				popupMenu.setWidth(dpToPx(getResources().getInteger(R.integer.popup_width)));
				popupMenu.setHeight(dpToPx(getResources().getInteger(R.integer.popup_height)));
				popupMenu.setDropDownGravity(Gravity.END);
			}
		});

		mainLayout = (RelativeLayout) findViewById(R.id.inapp_main_layout);
		detailLayout = (RelativeLayout) findViewById(R.id.inapp_detail_layout);
		browserWebView = (WebView) findViewById(R.id.inapp_browser_webview);
		detailWebView = (WebView) findViewById(R.id.inapp_detail_browser_webview);
		backArrow = (ImageButton) findViewById(R.id.back_arrow_details);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		detailProgressBar = (ProgressBar) findViewById(R.id.progress_bar_detail);

		// The arrow in the details panel only switches back to the main panel, because
		// loadInAppUrl(null) skips loading.
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				HeapInternal.captureClick(v);
				loadInAppUrl(null);
			}
		});

		// Both WebViews share the same JavaScript, storage, cache and layer settings.
		configureWebView(browserWebView);
		configureWebView(detailWebView);

		browserWebView.setWebChromeClient(new WebChromeClient() {});
		browserWebView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(getLogTag(), "shouldOverrideUrlLoading " + url);
				// For this sign-in host the WebView is not navigated; instead the page currently
				// shown (view.getUrl(), not the requested URL) is opened in an external app, and
				// true stops the WebView from loading it.
				if(url.startsWith("https://accounts.google.com")) {
					openUrlInBrowser(view.getUrl());
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				Log.d(getLogTag(), "shouldOverrideUrlLoading " + url);
				if(url.startsWith("https://accounts.google.com")) {
					openUrlInBrowser(view.getUrl());
					return true;
				}

				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);

				// Tracking only happens when the URL differs from the last tracked one. For a
				// first load: pageProgress is 0 (< 100), so a page view is sent and lastUrl
				// becomes the URL; then pageProgress becomes 100 if the hit-test type is
				// UNKNOWN_TYPE, else 0. A repeated finish of the same URL only copies the
				// WebView's progress.
				if(!lastUrl.equals(url)) {
					if(pageProgress < 100 || view.getHitTestResult().getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
						String pageName = "App:ThreadDetails:" + dealTitle;

						AnalyticsTracker.trackThreadAction(threadId, pageName,
								"omn.inApp.pageViewEvent", "In App Browser Page View");

						lastUrl = url;
					}

					if(view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE)
						pageProgress = 100;
					else
						pageProgress = 0;
				} else {
					pageProgress = view.getProgress();
				}
			}
		});

		// Every link followed inside the details panel is taken over: the panel closes and the URL
		// is loaded in the main WebView via loadInAppUrl, so the details WebView never navigates
		// away from its generated page.
		detailWebView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(getLogTag(), "shouldOverrideUrlLoading (deprecated) " + System.currentTimeMillis() + "===" + url);
				detailProgressBar.setVisibility(View.GONE);
				loadInAppUrl(url);
				return true;
			}

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				Log.d(getLogTag(), "onPageStarted " + System.currentTimeMillis() + "===" + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(getLogTag(), "onPageFinished " + System.currentTimeMillis() + "===" + url);
				detailProgressBar.setVisibility(View.GONE);
			}
		});

		// Without an external URL there is nothing to show, so the activity closes at once.
		String externalUrl = getIntent().getStringExtra(externalUrlKey);
		if (externalUrl != null) {
			SDWebView.setupWebView(this, browserWebView);
			browserWebView.loadUrl(externalUrl);
		} else {
			finish();
		}
	}

	/**
	 * Opens the outclick URL returned by AnalyticsTracker.trackOutclick in an outside app. The
	 * shared context is copied so per-call keys such as originalURL do not stay in
	 * outclickContext. If startActivity throws, the intent gets BROWSABLE and DEFAULT categories
	 * and is retried only when the package manager lists a matching activity; otherwise, or on a
	 * second failure, a "no browser found" dialog is shown.
	 */
	private void openInExternalBrowser(String originalUrl) {
		Map<String, Object> contextData = new HashMap<String, Object>(outclickContext);

		if (originalUrl != null)
			contextData.put("originalURL", originalUrl);

		if (AnalyticsTracker.currentPage == "search")
			contextData.put("omn.search.method", AnalyticsTracker.searchMethod);

		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(AnalyticsTracker.trackOutclick(
				contextData, this, browserStatus, null)));
		try {
			startActivity(browse);
		} catch (Exception e) {
			try {
				browse.addCategory(Intent.CATEGORY_BROWSABLE);
				browse.addCategory(Intent.CATEGORY_DEFAULT);

				final List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(browse, 0);
				if (resInfos.size() > 0)
					startActivity(browse);
				else
					EvlaroUtils.createOkDialog(this,
							getResources().getString(R.string.no_browser_found_error),
							getResources().getString(R.string.no_browser_found_message)).show();
			} catch (Exception ex) {
				EvlaroUtils.createOkDialog(this, getResources().getString(R.string.no_browser_found_error),
						getResources().getString(R.string.no_browser_found_message)).show();
			}
		}
	}

	/**
	 * A pending app restart is carried out on the next touch or key in this screen, before the
	 * normal handling.
	 */
	@Override
	public void onUserInteraction() {
		if (EvlaroUtils.restartPending)
			EvlaroUtils.restartApp(this);

		super.onUserInteraction();
	}

	/**
	 * Sends the thread's subject and share link as plain text through the system chooser, after
	 * tracking that a share started.
	 */
	private void shareDeal() {
		String pageName = "App:ThreadDetails:" + dealTitle;

		AnalyticsTracker.trackThreadAction(threadId, pageName,
				"omn.inApp.shareStartedEvent", "In App Browser Share Started");

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);

		// From API 22 the chooser takes an IntentSender; the broadcast it fires carries the thread
		// id and page name to IntentCallbackReceiver, which reports the chosen app.
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Intent receiverIntent = new Intent(this, IntentCallbackReceiver.class);
			receiverIntent.putExtra("omn.threadId", threadId);
			receiverIntent.putExtra("omn.pageName", pageName);

			// From Android 12 (API 31) a PendingIntent must say whether it is mutable; the chooser
			// fills the chosen app into it, so it must be mutable.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					this, 0, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT
							| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

			Intent chooser = Intent.createChooser(shareIntent, null, pendingIntent.getIntentSender());
			startActivity(chooser);
		} else {
			startActivity(Intent.createChooser(shareIntent, null));
		}
	}

	/**
	 * Back first closes the details panel, then walks back through the main WebView's history, and
	 * only when neither applies closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (detailLayout.getVisibility() == View.VISIBLE)
			hideDealDetails();
        else if (browserWebView.canGoBack())
			browserWebView.goBack();
		else
			finish();
	}

	/**
	 * Replaces the default action bar with a custom view and wires its header; it must run before
	 * setupOverflowMenu and before the posted popup setup, which both look up views inside this
	 * custom view.
	 */
	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.inapp_browser_header_background));
		getSupportActionBar().setCustomView(R.layout.custom_action_bar_inapp_browser);
		overflowMenu = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.overflow_menu);

		TextView storeNameText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.store_name_text);
		TextView dealPriceText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.deal_price_text);
		ImageButton backArrowActionBar = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.back_arrow);
		LinearLayout priceLayout = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.price_layout);
		LinearLayout infoLayout = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.info_layout);

		storeNameText.setTypeface(EvlaroApplication.Fonts.openSansBold);

		storeNameText.setText(storeName);
		dealPriceText.setText(dealPriceExtra);

		backArrowActionBar.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				HeapInternal.captureClick(v);
				finish();
			}
		});

		// Coupons show no price and get no header click, so the details panel can only be opened
		// for non-coupon deals.
		if(isCoupon) {
			priceLayout.setVisibility(View.GONE);
        } else {
			infoLayout.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					HeapInternal.captureClick(v);

					String pageName = "App:ThreadDetails:" + dealTitle;

					AnalyticsTracker.trackThreadAction(threadId, pageName,
							"omn.inApp.dealInfoClickEvent", "In App Browser Deal Info Click");

					showDealDetails();
				}
			});
		}
	}

	/**
	 * Each time the menu opens, the rows slide in by layout animation, and the nav row is re-wired
	 * after the list is laid out so the back/forward icons match the current history.
	 */
	private void setupOverflowMenu() {
		overflowMenu.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				HeapInternal.captureClick(v);
				popupMenu.show();

				Animation animation = AnimationUtils.loadAnimation(InAppBrowserActivity.this, R.anim.translate_from_top);
				LayoutAnimationController lac = new LayoutAnimationController(animation, 0.3f);
				popupMenu.getListView().setLayoutAnimation(lac);

				popupMenu.getListView().post(new Runnable() {
					@Override public void run() {

						// Child 0 of the list view is taken to be the nav row, which holds while
						// the popup shows its first row at the top.
						LinearLayout firstRow = (LinearLayout) popupMenu.getListView().getChildAt(0).findViewById(R.id.first_root);
						setupNavButtons(firstRow);

						Animation animation = AnimationUtils.loadAnimation(InAppBrowserActivity.this, R.anim.first_row_animation);
						LayoutAnimationController lac = new LayoutAnimationController(animation, 0.3f);
						firstRow.setLayoutAnimation(lac);
					}
				});
			}
		});
	}

	/**
	 * Converts density-independent pixels to pixels with rounding; for example 200 dp at density
	 * 2.75 gives 550 px.
	 */
	public int dpToPx(int dp) {
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round((float) dp * density);
	}

	/**
	 * Sets the back/forward icons from the main WebView's history and attaches the click actions;
	 * the popup is dismissed only when a navigation actually happens, and refresh always dismisses
	 * it.
	 */
	private void setupNavButtons(View v) {
		ImageView backArrow = (ImageView) v.findViewById(R.id.back_button);
		ImageView refresh = (ImageView) v.findViewById(R.id.refresh_button);
		ImageView forwardArrow = (ImageView) v.findViewById(R.id.forward_button);

		updateBackButton(backArrow);
		updateForwardButton(forwardArrow);

		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				HeapInternal.captureClick(v);
				// The icon is updated before navigating, so it reflects the history state at the
				// moment of the tap.
				updateBackButton((ImageView) v);
				if (browserWebView.canGoBack()) {
					browserWebView.goBack();
					popupMenu.dismiss();
				}
			}
		});

		refresh.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				HeapInternal.captureClick(v);
				// Clearing lastUrl makes onPageFinished treat the reloaded page as new and track
				// it again.
				lastUrl = "";
				browserWebView.reload();
				popupMenu.dismiss();
			}
		});

		forwardArrow.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override public void onClick(View v) {
				HeapInternal.captureClick(v);
				updateForwardButton((ImageView) v);
				if (browserWebView.canGoForward()) {
					browserWebView.goForward();
					popupMenu.dismiss();
				}
			}
		});
	}

	/**
	 * Shows the enabled or disabled back icon depending on whether the main WebView can go back.
	 */
	private void updateBackButton(ImageView v) {
		if (browserWebView.canGoBack())
			v.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icn_back));
		else
			v.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icn_back_disabled));
	}

	private void updateForwardButton(ImageView v) {
		if (browserWebView.canGoForward())
			v.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icn_forward));
		else
			v.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icn_forward_disabled));
	}

	/**
	 * Fills the details panel from the intent values: title, price, "at <store>", image, and the
	 * HTML body rendered in the details WebView.
	 */
	private void populateDealDetails() {
		TextView dealTitleText = (TextView) findViewById(R.id.deal_details_title);
		TextView dealPriceText = (TextView) findViewById(R.id.deal_details_price);
		TextView dealAtText = (TextView) findViewById(R.id.deal_details_at_store);
		ImageView dealImage = (ImageView) findViewById(R.id.deal_details_image);

		dealTitleText.setText(dealTitle);
		dealPriceText.setText(dealPrice);
		dealAtText.setText(" " + "at" + " " + storeName);

		dealTitleText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
		dealPriceText.setTypeface(EvlaroApplication.Fonts.openSansBold);
		dealAtText.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);

		// Any exception from starting the image load is ignored so the rest of the details still
		// show.
		try {
			Picasso.with(getApplicationContext()).load( dealImageUrl)
					.transform(EvlaroUtils.noOpTransformation).into(dealImage);
		} catch (Exception e) {}

		if(dealBody != null && !dealBody.equals("")) {
			// data is expecting base64 encoded
			String html = "<html><head>" +
					"<script src=\"" + ApiConstants.mainSiteUrl + "scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script>" +
					"<link rel=\"stylesheet\" type=\"text/css\" href=\"" + ApiConstants.mainSiteUrl + "min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\">" +
					"<style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + dealBody + "</body></html>";
			// The HTML is Base64-encoded and passed to loadData with "base64" as the encoding, so
			// characters such as '#' or '%' in the body are not read as URL syntax.
			byte[] data = Base64.encodeToString(html.getBytes(), Base64.DEFAULT).getBytes();
			SDWebView.setupWebView(this, detailWebView);
			detailWebView.loadData(new String(data), "text/html; charset=utf-8", "base64");
		}
	}

	/**
	 * JavaScript and DOM storage are on for page scripts; LOAD_CACHE_ELSE_NETWORK serves any
	 * cached copy before going to the network, even a stale one.
	 */
	private void configureWebView(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setAppCacheEnabled(true);

		// Hardware layers are used from KitKat on, software layers on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * With a null URL only the panel switch below happens. Otherwise the URL is either handed to
	 * an outside app or wrapped by trackOutclick and loaded in the main WebView, and in both cases
	 * the main panel is then shown.
	 */
	private void loadInAppUrl(String url) {
		if (url != null) {
			// URLs carrying this query marker are not loaded in-app but opened outside, with the
			// URL recorded as originalURL.
			if(url.contains("sdfib=1")) {
				openInExternalBrowser(url);
				return;
			}

			// Copied so that originalURL and the "In-App Browser" target stay in this call's data
			// only.
			Map<String, Object> contextData = new HashMap<String, Object>(outclickContext);
			contextData.put("originalURL", url);
			contextData.put("omn.outclickTarget", "In-App Browser");

			progressBar.setVisibility(View.VISIBLE);
			SDWebView.setupWebView(this, browserWebView);

			if (AnalyticsTracker.currentPage == "search")
				contextData.put("omn.search.method", AnalyticsTracker.searchMethod);

			browserWebView.loadUrl(AnalyticsTracker.trackOutclick(
					contextData, this, browserStatus, null));
		}

		// Runs for every call that did not return early, restoring the action bar and main panel
		// hidden by showDealDetails.
		getSupportActionBar().show();
		mainLayout.setVisibility(View.VISIBLE);
		detailLayout.setVisibility(View.GONE);
	}

	/**
	 * The progress bar is shown before the panel is filled; the details WebView's onPageFinished
	 * hides it again.
	 */
	private void showDealDetails() {
		AnalyticsTracker.trackSectionPage("InAppBrowserDetails", "ThreadDetails");
		detailProgressBar.setVisibility(View.VISIBLE);
		populateDealDetails();
		getSupportActionBar().hide();
		mainLayout.setVisibility(View.GONE);
		detailLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses showDealDetails without loading anything.
	 */
	private void hideDealDetails() {
		getSupportActionBar().show();
		mainLayout.setVisibility(View.VISIBLE);
		detailLayout.setVisibility(View.GONE);
	}

	/**
	 * Opens a URL in an outside app with the same fallback as openInExternalBrowser but without
	 * outclick tracking.
	 */
	private void openUrlInBrowser(String url) {
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(browse);
		} catch (Exception e) {
			try {
				browse.addCategory(Intent.CATEGORY_BROWSABLE);
				browse.addCategory(Intent.CATEGORY_DEFAULT);

				final List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(browse, 0);
				if (resInfos.size() > 0)
					startActivity(browse);
				else
					EvlaroUtils.createOkDialog(this,
							getResources().getString(R.string.no_browser_found_error),
							getResources().getString(R.string.no_browser_found_message)).show();
			} catch (Exception ex) {
				EvlaroUtils.createOkDialog(this, getResources().getString(R.string.no_browser_found_error),
						getResources().getString(R.string.no_browser_found_message)).show();
			}
		}
	}

	/**
	 * Shown once, when the open-in-browser count reaches 2. Only the OK button goes on to open the
	 * external browser.
	 */
	public void showBrowserPrompt() {
		AnalyticsTracker.logAction("Settings:InAppBrowser:Prompt");

		final AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AppPreferences.midnightTheme ? R.style.DarkAppCompatDialog: R.style.AppCompatDialog);

		builder.setTitle(getResources().getString(R.string.change_browser_preferences_title))
				.setMessage(getResources().getString(R.string.change_browser_preferences_message))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								HeapInternal.captureClick(dialog, id);
								dialog.cancel();
								openInExternalBrowser(null);
							}
						});

		final AlertDialog alert = builder.create();

		// Returning true consumes every key; Back closes the dialog without opening the browser.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					alert.dismiss();
				return true;
			}
		});

		// Although setCancelable(false) was set on the builder, a tap outside still closes the
		// dialog here.
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Lifecycle data collection is started here and paused in onPause, so the two calls stay
	 * paired with the activity's foreground time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.collectLifecycle(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Config.pauseCollectingLifecycleData();
	}
}
