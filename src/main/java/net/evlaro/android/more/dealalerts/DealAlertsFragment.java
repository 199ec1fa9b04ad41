/*
 * Shows the signed-in user's deal alerts from the server and lets them add a keyword alert, add a
 * suggested criteria alert from a list row, or open one alert in an editor activity.
 * retrieveDealAlerts is the single reload path. Swipe refresh, resume, the editor's result,
 * fade-outs and tooltip dismissal all call it, and it replaces the dealAlerts field and rebuilds
 * or updates the adapter. The mode field drives a first-launch walkthrough. onCreateView's
 * one-shot layout listener measures placeholder views and animates a tooltip in. A create tap in
 * mode 1 moves to mode 2, and the reload then moves the new alert to the top and plays the
 * follow-up tooltip sequence. Save or cancel returns to mode 0. Network callbacks check isAdded
 * before touching views, because they can arrive after the fragment has been detached.
 */
package net.evlaro.android.more.dealalerts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.DealAlerts;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;
import net.evlaro.android.widgets.BackAwareEditText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import retrofit2.Call;

/**
 * Allows editing which deals a user has notifications set for.  Displays a list of "deal alerts"
 * that a user can add and remove from their account.
 */
public class DealAlertsFragment extends DealOutclickFragment {
	private static final String TAG = DealAlertsFragment.class.getName();

	static String getLogTag () { return TAG; }

    /**
     * Every field marked with BindView is filled by ButterKnife.bind in onCreateView and stays
     * null until that call has run.
     */
    @BindView(R.id.deal_alert_label)
    TextView dealAlertLabel;
    
	@BindView(R.id.deal_alert_message_label)
    TextView dealAlertMessageLabel;
	
    @BindView(R.id.keyword_edit)
    BackAwareEditText keywordEditText;

    @BindView(R.id.create_deal)
    TextView createDealButton;

    @BindView(R.id.deal_alerts_header)
    RelativeLayout dealAlertsHeader;

    @BindView(R.id.deal_alerts_layout)
    RelativeLayout dealAlertsLayout;

    /**
     * Also assigned by findViewById in onCreateView before ButterKnife.bind, so the header view
     * can be attached to it ahead of the adapter.
     */
    @BindView(R.id.deal_alerts_list)
    ListView dealAlertsList;

    @BindView(R.id.save_alert)
    RelativeLayout saveAlertButton;

    @BindView(R.id.tooltip_arrow)
    ImageView tooltipArrow;

    @BindView(R.id.tooltip_text)
    TextView tooltipText;

    @BindView(R.id.cancel_tooltip)
    TextView cancelTooltip;

    @BindView(R.id.tooltip_overlay)
    RelativeLayout tooltipOverlay;

    @BindView(R.id.save_alert_text)
    TextView saveAlertText;

    /**
     * A placeholder field used only for measuring. After the first layout, its line count decides
     * whether keywordEditText gets the shorter hint.
     */
    @BindView(R.id.dummy_keyword_edit)
    BackAwareEditText dummyKeywordEdit;

    /**
     * A placeholder whose top is recorded as createLayoutTop in the first layout pass; it is
     * hidden straight after.
     */
    @BindView(R.id.dummy_create_layout)
    LinearLayout dummyCreateLayout;

    @BindView(R.id.create_layout)
    LinearLayout createLayout;

    /**
     * A placeholder whose top position is copied onto cancelTooltip in the first layout pass; it
     * is then hidden.
     */
    @BindView(R.id.dummy_cancel_tooltip)
    TextView dummyCancelTooltip;
    
    /**
     * Shown after a successful keyword create in mode 0, then faded out by fadeOutView.
     */
    @BindView(R.id.success_banner)
    ImageView successBanner;
    
    /**
     * Found by id rather than bound. Its pull-to-refresh reloads without the progress dialog.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Built on the first load or a forced load, and updated in place otherwise. fadeOutView locks
     * it for the length of a fade.
     */
    private DealAlertsAdapter adapter;

    /**
     * The last successful list response. cancelTooltipTap and deleteDealAlert read its first
     * entry, and openDealAlertEdit sends the whole object to the editor; it is null until the
     * first load succeeds.
     */
    private DealAlerts dealAlerts;
    /**
     * Becomes true once focusing the keyword field has shown the keyboard. It is cleared by the
     * back key and by onPause, so the next focus shows the keyboard again. It also decides whether
     * the keyboard is hidden after a create and where the overlay is placed.
     */
    private boolean keyboardShown = false;
    // 0 = normal, 1 = first-launch tooltip shown, 2 = alert created from the tooltip
    private int mode = 0;
    /**
     * The id the server returns for an alert created during the walkthrough. The reload uses it to
     * move that alert to the top, and cancelTooltipTap compares it to the first entry.
     */
    private int newAlertId;
    /**
     * Set when the created id was already present in the list held before the reload. While true,
     * Not now does not delete the top alert.
     */
    private boolean newAlertExisted = false;

    /**
     * The header's bottom edge, measured once in the first layout pass in mode 1. It is the
     * overlay's y position while the list sits at its top.
     */
    private int headerBottom;
    /**
     * Used as a negative offset when the walkthrough scrolls the list, so the header scrolls by
     * this many pixels.
     */
    private int createLayoutTop;
    /**
     * The last y value given to the overlay. The scroll-idle handler in animateTooltipSequence
     * animates from this value to the overlay's new position.
     */
    private int overlayY = 0;
    /**
     * The divider footer currently attached to the list. It is kept so it can be removed before a
     * fresh one is added, which stops footers from stacking on each reload.
     */
    private View dividerView;

    /**
     * A pending criteria id from the "dcId" argument or from setCriteriaId; 0 means none. The next
     * successful load consumes it once and opens the editor on the matching alert.
     */
    private int criteriaId = 0;

    /**
     * Inflates a new divider and overwrites dividerView. The caller removes the previous footer
     * first, otherwise the old reference is lost while still attached.
     */
    private View createDividerView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dividerView = inflater.inflate(R.layout.divider_line, null);
        return dividerView;
    }

    /**
     * Creates a keyword alert through the callback-style service, tagged with source "da_mgmt".
     * The keyword is sent as typed, without trimming. The response either shows the success banner
     * (mode 0) or stores the new id and reloads to continue the walkthrough.
     */
    private void createDealAlert(String keyword) {
		Log.d(TAG, "submitFeedback");

        String experimentNames = AnalyticsTracker.getActiveTests();

		ServiceHelper.getService().dealAlertCreate(keyword, "da_mgmt",
                AppPreferences.authKey, ServiceHelper.getServiceUrl(),
				EvlaroUtils.getTimestampToken(), "android",
				ServiceHelper.getVersionCode(), experimentNames,
				new Callback<DealAlert>() {
					@Override
					public void success(DealAlert dealAlert, Response response) {
                        handleCreateResponse(dealAlert, response);
					}

					// A null body does nothing at all, including leaving the refresh spinner as it
					// was. Each non-success branch first resets mode 2 back to mode 1 so the
					// keyword field can be edited and resubmitted.
					public void handleCreateResponse(DealAlert dealAlert, Response response) {
						if (isAdded()) {
                            if (dealAlert != null) {
                                refreshLayout.setRefreshing(false);
                                if ("success".equals(dealAlert.getStatus())) {
                                    // In mode 0, only the banner is shown and the list reload
                                    // comes from fadeOutView. In walkthrough modes, the reload
                                    // happens now, so retrieveDealAlerts can reorder the list and
                                    // start animateTooltipSequence.
                                    if (mode == 0) {
                                        successBanner.setVisibility(View.VISIBLE);
                                        // The banner stays for 1000 ms, then fades over another
                                        // 1000 ms. fadeOutView reloads the list when the fade
                                        // ends, so the new alert appears about 2000 ms after
                                        // success.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                fadeOutView(successBanner, 1000);
                                            }
                                        }, 1000);
                                    } else {
                                        newAlertId = dealAlert.getCreatedAlertId();
                                        retrieveDealAlerts(false);
                                    }

                                    // The keyboard is hidden only if this fragment showed it.
                                    // Focus is cleared from the fragment's root view.
                                    if (keyboardShown) {
                                        View currentFocus = DealAlertsFragment.this.getView();
                                        if (currentFocus != null) {
                                            currentFocus.clearFocus();
                                        }
                                        EvlaroUtils.hideKeyboard(getActivity(), currentFocus);
                                    }
                                    // The field is cleared only on success, so every failure
                                    // branch leaves the typed keyword in place for a retry.
                                    keywordEditText.setText("");
                                } else if ("error".equals(dealAlert.getStatus()) && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                                    // createDealAlertTap made the field unfocusable when it
                                    // entered mode 2. This restores focus and mode 1 so the
                                    // tooltip flow can be retried; mode 0 is left unchanged.
                                    if (mode != 0) {
                                        mode = 1;
                                        enableKeywordFocus();
                                    }
                                    if (getActivity() != null) {
                                        EvlaroUtils.showAuthError(getActivity());
                                    }
                                } else {
                                    if (mode != 0) {
                                        mode = 1;
                                        enableKeywordFocus();
                                    }
                                    if (getActivity() != null) {
                                        Toast.makeText(getContext(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// A transport failure gets the same mode rollback as a server error, plus
						// a generic error toast.
						if (isAdded()) {
							refreshLayout.setRefreshing(false);
                            if (mode != 0) {
                                mode = 1;
                                enableKeywordFocus();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                            }
						}
					}
				});

	}

    /**
     * Adds a suggested alert by its criteria id, using the newer call API with source "top". The
     * row views come from the adapter and are restyled in place on success, without waiting for
     * the reload that follows.
     */
    public void addCriteriaAlert(final int position, int criteriaId, final LinearLayout row, final ImageView checkMark, final TextView addText, final LinearLayout addButton) {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("apikey", ServiceHelper.getServiceUrl());
        parameters.put("tstoken", EvlaroUtils.getTimestampToken());
        parameters.put("appdevice", "android");
        parameters.put("appversion", ServiceHelper.getVersionCode());
        parameters.put("criteriaId", criteriaId);
        parameters.put("source", "top");
        parameters.put("auth_token", AppPreferences.authKey);

        String experimentNames = AnalyticsTracker.getActiveTests();
        // abtest is sent only when some tests are active, whereas createDealAlert always passes
        // the experiment string.
        if (!experimentNames.isEmpty()) {
            parameters.put("abtest", experimentNames);
        }

        Call<DealAlert> call = service.dealAlertCreate(parameters);
        call.enqueue(new retrofit2.Callback<DealAlert>() {
            @Override
            public void onResponse(Call<DealAlert> call, retrofit2.Response<DealAlert> response) {
                if (!isAdded()) {
                    return;
                }
                // Only HTTP success with a body reaches the status check; anything else gets the
                // generic create-error toast.
                if (response.isSuccessful() && response.body() != null) {
                    DealAlert dealAlert = response.body();
                    if ("success".equals(dealAlert.getStatus())) {
                        row.setBackgroundColor(Color.TRANSPARENT);
                        checkMark.setVisibility(View.VISIBLE);
                        addText.setTextColor(getResources().getColor(R.color.grey_66));
                        addText.setText("Added");
                        addButton.setAlpha(0.5f);
                        // Removing the click listener stops a second add request for the same row.
                        row.setOnClickListener(null);
                        adapter.markTopAlertAdded(position);
                        // The reload brings the new alert into the user's list; the suggestion row
                        // already looks added from the changes above.
                        retrieveDealAlerts(false);
                    } else if ("error".equals(dealAlert.getStatus()) && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                        if (isAdded()) {
                            EvlaroUtils.showAuthError(getActivity());
                        }
                    } else {
                        if (isAdded()) {
                            Toast.makeText(getContext(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (isAdded()) {
                        Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<DealAlert> call, Throwable t) {
                if (isAdded()) {
                    Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fades the view from fully visible to invisible over duration ms. The adapter is locked for
     * that time and the list is reloaded afterwards. Both the end listener and the posted runnable
     * set the view to GONE; the runnable also clears the animation and does the unlock.
     */
    private void fadeOutView(final ImageView view, int duration) {
        AlphaAnimation fadeMessage = new AlphaAnimation(1, 0);
        fadeMessage.setInterpolator(new AccelerateInterpolator());
        fadeMessage.setDuration(duration);
        fadeMessage.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        adapter.lock();
        view.startAnimation(fadeMessage);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                view.clearAnimation();
                view.setVisibility(View.GONE);
                adapter.unlock();

                // The reload happens only if isLocked reports false after this unlock and the
                // fragment still has an activity.
                if (!adapter.isLocked() && DealAlertsFragment.this.getActivity() != null) {
                    retrieveDealAlerts(false);
                }
            }
        }, duration);
    }

    /**
     * Ignored in mode 2, while a walkthrough create is in flight. A blank keyword such as three
     * spaces trims to length 0 and only shows a toast. In mode 1 the field is made unfocusable and
     * the mode set to 2 before the request, so repeated taps cannot send a second create.
     */
    @OnClick
    public void createDealAlertTap() {
        if (mode != 2) {
            String keyword = keywordEditText.getText().toString();
            if (keyword != null && keyword.trim().length() > 0) {
                if (mode == 1) {
                    keywordEditText.setFocusable(false);
                    keywordEditText.setFocusableInTouchMode(false);

                    mode = 2;
                }
                createDealAlert(keyword);
            } else {
                Toast.makeText(getContext(), R.string.deal_alert_no_keyword_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The button is disabled first to block a double tap. The tooltip then fades out without an
     * extra reload, and mode 0 re-enables the list and keyword field.
     */
    @OnClick
    public void saveAlertTap() {
        saveAlertButton.setClickable(false);
        hideTooltip(false, false);
        mode = 0;
        updateLayoutForMode();
    }

    /**
     * Clears the first-launch flag so the walkthrough does not return. The button is disabled
     * until the outcome, and only delete failures enable it again.
     */
    @OnClick
    public void cancelTooltipTap() {
        cancelTooltip.setClickable(false);
        AppPreferences.setBoolean("evlaro_first_deal_alert_launch", false);
        // The button reads Not now only after animateTooltipSequence has relabelled it, which
        // marks the post-create stage. The top alert is deleted only when its id equals newAlertId
        // and that id was not already in the old list. Because of short-circuiting, the first
        // entry is read only when the text check passes. The delete response then resets the mode;
        // every other case hides the tooltip at once and reloads.
        if (cancelTooltip.getText().toString().equals(getResources().getString(R.string.not_now)) && !newAlertExisted && dealAlerts.getDealAlerts().get(0).getAlertId() == newAlertId) {
            deleteDealAlert();
        } else {
            hideTooltip(true, true);
            mode = 0;
            updateLayoutForMode();
        }
    }

    /**
     * Inflated without a parent and added to the list as its header in onCreateView.
     */
    private View createHeaderView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		return inflater.inflate(R.layout.deal_alerts_header, null);
	}

    /**
     * On gaining focus, the keyboard is shown only the first time until keyboardShown is cleared
     * again, and the field switches to the light typeface. In mode 1 the overlay is repositioned
     * below the header.
     */
    @OnFocusChange
	public void keywordEditFocusChange() {
		if (keywordEditText.isFocused()) {
			if (!keyboardShown) {
				EvlaroUtils.showKeyboard(getActivity());
				keyboardShown = true;
			}
			
			if (getActivity() != null) {
				if (keywordEditText.isFocused()) {
					keywordEditText.setTypeface(EvlaroApplication.Fonts.robotoLight);
				} else {
					if (keywordEditText.getText().toString().isEmpty()) {
						keywordEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic);
					}
				}
			}	
		}
		if (mode == 1) {
            // keyboardShown has just been set if the field gained focus, so this branch runs on a
            // focus change without focus, after the back key cleared the flag. It scrolls the list
            // to the top and uses the measured headerBottom.
            if (!keyboardShown) {
                this.dealAlertsList.setSelection(0);
                tooltipOverlay.setY(headerBottom);
                overlayY = headerBottom;
            } else {
                tooltipOverlay.setY(dealAlertsHeader.getBottom());
                overlayY = dealAlertsHeader.getBottom();
            }
		}
	}

    /**
     * The keyboard's Done action or an Enter key both submit the keyword through
     * createDealAlertTap, and the event is then reported as handled.
     */
    @OnEditorAction
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
            createDealAlertTap();
            handled = true;
        }
        
        return handled;
    }
    
    /**
     * Casts the host to NavigationPage without checking, so this fragment assumes that host. It
     * restores the previously selected tab before popping itself.
     */
    @Override
    public void onBackPressed ()
    {
    	Log.d(TAG, "onBackPressed");
    	
    	((NavigationPage) getActivity()).restorePreviousTab();
    	getActivity().getSupportFragmentManager().popBackStack();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// A "dcId" argument becomes the pending criteriaId, which the first load uses to open the
		// editor on that alert.
		if (getArguments() != null) {
            if (getArguments().containsKey("dcId")) {
                criteriaId = getArguments().getInt("dcId");
            }
        }
		
		View view = inflater.inflate(R.layout.deal_alerts_fragment, container, false);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.deal_alerts_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				retrieveDealAlerts(false);
			}			
		});
			
		dealAlertsList = (ListView) view.findViewById(R.id.deal_alerts_list);
		// The header is added before any adapter is set on the list, as ListView requires on older
		// platform versions.
		dealAlertsList.addHeaderView(createHeaderView());
		
		// The walkthrough starts whenever the first-launch preference is still set. A later load
		// with more than two alerts ends it.
		if (AppPreferences.firstDealAlertLaunch) {
            mode = 1;
		} else {
            mode = 0;
		}

        ButterKnife.bind(this, view);
        applyTypefaces();

        keywordEditText.setHorizontallyScrolling(true);
        // Runs once after the first layout, when view sizes are known, and then removes itself. A
        // placeholder hint that wraps past one line switches the real field to the shorter hint.
        dummyKeywordEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (dummyKeywordEdit.getLineCount() > 1) {
                    keywordEditText.setHint(R.string.keyword_hint_truncated);
                }
                // Mode 1 locks the layout, records the header bottom and placeholder offsets,
                // places the overlay under the header and cancelTooltip at its placeholder's top,
                // then starts the tooltip animation.
                if (mode == 1) {
                    updateLayoutForMode();
                    headerBottom = dealAlertsHeader.getBottom();
                    createLayoutTop = dummyCreateLayout.getTop();
                    tooltipOverlay.setY(headerBottom);
                    overlayY = headerBottom;
                    cancelTooltip.setY(dummyCancelTooltip.getTop());
                    dummyCancelTooltip.setVisibility(View.GONE);
                    animateTooltipIn();
                } else {
                    tooltipOverlay.setVisibility(View.GONE);
                    dummyCancelTooltip.setVisibility(View.GONE);
                    cancelTooltip.setVisibility(View.GONE);
                }
                dummyCreateLayout.setVisibility(View.GONE);

                dummyKeywordEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

		setKeywordBackListener();
		// Forced load: it shows the progress dialog and always builds a new adapter.
		retrieveDealAlerts(true);
		
		if (getActivity() instanceof NavigationPage) {
			NavigationPage navPage = (NavigationPage) getActivity();
			navPage.selectDealAlertsTab();
			navPage.resetSearchState();
		}

        // The screen is reported to both the analytics tracker and Firebase under the same screen
        // name.
        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        AnalyticsTracker.trackSectionPage("DealAlertManagement", "DealAlerts");

        // Set after setKeywordBackListener on the same field. Besides clearing keyboardShown, it
        // clears the activity's focused view and restores the italic typeface when the field is
        // empty.
        keywordEditText.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onImeBack(BackAwareEditText editText) {
                keyboardShown = false;
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }

                if (keywordEditText.getText().toString().isEmpty()) {
                    keywordEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic);
                }
            }
        });

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

        // The flag is read before it is cleared, so the keyboard is hidden only if this fragment
        // showed it.
        boolean shouldHideKeyboard = keyboardShown;
		keyboardShown = false;

        // Walkthrough modes lock the screen to portrait; the lock is released while paused and
        // onResume applies it again.
        if (mode != 0 && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        if (shouldHideKeyboard) {
            EvlaroUtils.hideKeyboard(getActivity(), currentFocus);

            if (keywordEditText.getText().toString().isEmpty()) {
                keywordEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic);
            }
        }

        // Stops the spinner so it does not stay stuck if a response arrives after the pause.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

        if (mode != 0 && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// The reload flag is cleared again at the start of every retrieveDealAlerts call, which
		// writes reload_deal_alerts false.
		if (AppConfig.reloadDealAlerts) {
			retrieveDealAlerts(false);
		}
	}

    /**
     * Stores a pending criteria id and reloads; the load that follows opens the editor on the
     * matching alert, if one exists.
     */
    public void setCriteriaId(int criteriaId) {
        this.criteriaId = criteriaId;
        retrieveDealAlerts(false);
    }

	/**
	 * The up caret pops this fragment. True is returned for every item, so all menu selections are
	 * reported as handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			Log.d(TAG, "Up caret pressed");

			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the one openDealAlertEdit uses. The page view is always tracked again,
		// but the list reloads only when the editor returns RESULT_OK.
		if (requestCode == 1) {
			AnalyticsTracker.trackSectionPage("DealAlertManagement", "DealAlerts");
			
			if (resultCode == Activity.RESULT_OK) {
				retrieveDealAlerts(false);
			}
		}
	}

	/**
	 * The single path that loads the user's alerts. force shows the progress dialog and makes the
	 * success handler build a new adapter instead of updating the existing one. The response also
	 * drives the walkthrough (early exit, reordering, next animation), the footer and background,
	 * and any pending editor jump.
	 */
	private void retrieveDealAlerts(final boolean force) {
		Log.d(TAG, "retrieveDealAlerts");

		AppConfig.setBoolean("reload_deal_alerts", false);
		
		if (force) {
			// let the user know what's going on
			showLoadingProgressDialog(getResources().getString(R.string.retrieving_deal_alerts));
		}

		ServiceHelper.getService().dealAlerts(AppPreferences.authKey,
                ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", 1,
				EvlaroUtils.getDensityBucket(getActivity()),
				1, ServiceHelper.getVersionCode(),
				new Callback<DealAlerts>() {
					@Override
					public void success(DealAlerts dealAlerts, Response response) {
                        handleAlertsResponse(dealAlerts, response);
					}

					public void handleAlertsResponse(DealAlerts dealAlerts, Response response) {
						if (isAdded()) {
                            if (dealAlerts != null) {
                                // The dialog and spinner are dismissed only when a body arrives; a
                                // null body leaves both in their current state.
                                dismissProgressDialog();
                                refreshLayout.setRefreshing(false);

                                if (getActivity() != null) {
                                    if ("success".equals(dealAlerts.getStatus())) {
                                        EvlaroUtils.saveDealAlertKeywords(getContext(), dealAlerts);

                                        // A user who already has three or more alerts skips the
                                        // walkthrough. For example, a size of 3 clears the flag,
                                        // returns to mode 0 and unlocks orientation. The check is
                                        // skipped in mode 2, while an alert created from the
                                        // tooltip is being shown.
                                        if (AppPreferences.firstDealAlertLaunch && mode != 2 && dealAlerts.getDealAlerts().size() > 2) {
                                            AppPreferences.setBoolean("evlaro_first_deal_alert_launch", false);
                                            mode = 0;
                                            if (getActivity() != null) {
                                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                            }
                                        }

                                        // check whether the newly created alert was already in the previous list
                                        if (mode == 2 && DealAlertsFragment.this.dealAlerts != null) {
                                            // Runs against the previous list, so it has to come
                                            // before the field is replaced below. Finding the id
                                            // there means the create added no new row.
                                            for (int i = 0; i < DealAlertsFragment.this.dealAlerts.getDealAlerts().size(); i++) {
                                                if (newAlertId == DealAlertsFragment.this.dealAlerts.getDealAlerts().get(i).getAlertId()) {
                                                    newAlertExisted = true;
                                                    break;
                                                }
                                            }
                                        }

                                        DealAlertsFragment.this.dealAlerts = dealAlerts;

                                        // rearrange response to ensure our newly created ID appears at the top of our list
                                        if (mode == 2 && DealAlertsFragment.this.dealAlerts.getDealAlerts().size() > 0 && newAlertId != DealAlertsFragment.this.dealAlerts.getDealAlerts().get(0).getAlertId()) {
                                            for (int i = 1; i < DealAlertsFragment.this.dealAlerts.getDealAlerts().size(); i++) {
                                                if (newAlertId == DealAlertsFragment.this.dealAlerts.getDealAlerts().get(i).getAlertId()) {
                                                    DealAlert match = DealAlertsFragment.this.dealAlerts.getDealAlerts().get(i);
                                                    DealAlertsFragment.this.dealAlerts.getDealAlerts().set(i, DealAlertsFragment.this.dealAlerts.getDealAlerts().get(0));
                                                    DealAlertsFragment.this.dealAlerts.getDealAlerts().set(0, match);
                                                    break;
                                                }
                                            }
                                        }

                                        if (force || dealAlertsList.getAdapter() == null || adapter == null) {
                                            adapter = new DealAlertsAdapter(DealAlertsFragment.this, dealAlerts);
                                            dealAlertsList.setAdapter(adapter);
                                        } else {
                                            adapter.updateAlerts(dealAlerts);
                                        }

                                        // Called after both paths, so existing rows are rebound
                                        // either way.
                                        adapter.notifyDataSetChanged();
                                        // Runs after the adapter has the reordered data, because
                                        // the sequence scrolls to and points at the top row.
                                        if (mode == 2) {
                                            animateTooltipSequence();
                                        }

                                        // A non-empty list gets a white background and exactly one
                                        // divider footer: the old footer is removed, then a new
                                        // one is added. An empty list uses the grey background and
                                        // no divider.
                                        if (dealAlerts.getDealAlerts().size() > 0) {
                                            dealAlertsLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.White));
                                            if (dividerView != null) {
                                                dealAlertsList.removeFooterView(dividerView);
                                            }
                                            dealAlertsList.addFooterView(createDividerView());
                                        } else {
                                            dealAlertsLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_ec));
                                            if (dividerView != null) {
                                                try {
                                                    dealAlertsList.removeFooterView(dividerView);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }

                                        if (criteriaId != 0) {
                                            Log.d(getLogTag(), "mDealAlertCriteriaId: " + criteriaId);
                                            int pendingCriteriaId = criteriaId;
                                            // Reset before the lookup so the pending id is
                                            // consumed once, even when no alert matches, and later
                                            // reloads do not reopen the editor.
                                            criteriaId = 0;
                                            int position = getDealPosition(dealAlerts, pendingCriteriaId);
                                            Log.d(getLogTag(), "deal alert position: " + position);
                                            if (position != -1) {
                                                DealAlertsFragment.this.openDealAlertEdit(position);
                                            }
                                        }
                                    } else if ("error".equals(dealAlerts.getStatus()) && "Invalid auth_token and apikey".equals(dealAlerts.getMessage())) {
                                        // Both error branches undo a pending walkthrough create by
                                        // returning to mode 1 and making the keyword field
                                        // focusable again.
                                        if (mode != 0) {
                                            mode = 1;
                                            enableKeywordFocus();
                                        }
                                        if (getActivity() != null) {
                                            EvlaroUtils.showAuthError(getActivity());
                                        }
                                    } else {
                                        if (mode != 0) {
                                            mode = 1;
                                            enableKeywordFocus();
                                        }
                                        if (getActivity() != null) {
                                            EvlaroUtils.createOkDialog(getActivity(), getString(R.string.deal_alerts), dealAlerts.getMessage()).show();
                                        }
                                    }
                                }
                            }
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// On transport failure the dialog and spinner are always stopped, then the
						// same mode rollback applies and an error dialog is shown.
						if (isAdded()) {
							dismissProgressDialog();
							refreshLayout.setRefreshing(false);
                            if (mode != 0) {
                                mode = 1;
                                enableKeywordFocus();
                            }
                            if (getActivity() != null) {
                                EvlaroUtils.createOkDialog(getActivity(), getString(R.string.deal_alerts), getString(R.string.deal_alert_retrieve_error_message)).show();
                            }
						}
					}
				});
	}

    /**
     * A linear scan that matches on criteria id, not alert id, and returns the index of the first
     * match or -1. For example, criteria ids [4, 9, 9] searched for 9 give 1; an empty list gives
     * -1.
     */
    private int getDealPosition(DealAlerts dealAlerts, int dealAlertCriteriaId) {
        Log.d(TAG, "getDealPosition: ");

        Log.d(TAG, "searching for dealalertId: " + dealAlertCriteriaId);
        boolean found = false;
        int position = 0;

        for (DealAlert alert : dealAlerts.getDealAlerts()) {
            Log.d(TAG, "alert id: " + alert.getAlertId() + " , criteria id: " + alert.getCriteriaId());
            if (alert.getCriteriaId() == dealAlertCriteriaId) {
                found = true;
            } else {
                found = false;
            }
            if (found) {
                break;
            } else {
                position++;
            }
        }

        return (!found ? -1 : position);
    }

    /**
     * Deletes whichever alert is first in dealAlerts. During the walkthrough that is the
     * just-created alert, moved there by the reload.
     */
    private void deleteDealAlert() {
        Log.d(TAG, "deleteDealAlert");

        ServiceHelper.getService().dealAlertDelete(dealAlerts.getDealAlerts().get(0).getAlertId(),
                AppPreferences.authKey, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(),
                new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel baseModel, Response response) {
                        handleDeleteResponse(baseModel, response);
                    }

                    public void handleDeleteResponse(BaseModel baseModel, Response response) {
                        if (isAdded()) {
                            if (baseModel != null) {
                                // Success leaves the walkthrough: mode 0 re-enables the layout,
                                // then the tooltip is hidden at once and the list reloaded. Every
                                // failure only re-enables the cancel button so the user can try
                                // again.
                                if ("success".equals(baseModel.getStatus())) {
                                    mode = 0;
                                    updateLayoutForMode();
                                    hideTooltip(true, true);
                                } else if ("error".equals(baseModel.getStatus()) && "Invalid auth_token and apikey".equals(baseModel.getMessage())) {
                                    cancelTooltip.setClickable(true);
                                    if (getActivity() != null) {
                                        EvlaroUtils.showAuthError(getActivity());
                                    }
                                } else {
                                    cancelTooltip.setClickable(true);
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), baseModel.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (isAdded()) {
                            cancelTooltip.setClickable(true);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.deal_alert_delete_error_message), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

	/**
	 * Needs the bound views, so it runs after ButterKnife.bind. The keyword field starts in the
	 * italic style and changes to the light style only while focused.
	 */
	private void applyTypefaces() {
		dealAlertLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

		dealAlertMessageLabel.setTypeface(EvlaroApplication.Fonts.openSansRegular);
		
		dealAlertLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

		keywordEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic);

		createDealButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        tooltipText.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        saveAlertText.setTypeface(EvlaroApplication.Fonts.openSansBold);

        cancelTooltip.setTypeface(EvlaroApplication.Fonts.openSansRegular);
	}	

	/**
	 * The back key on the keyword field clears keyboardShown, so the next focus shows the keyboard
	 * again.
	 */
	private void setKeywordBackListener() {
        keywordEditText.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
			@Override
			public void onImeBack(BackAwareEditText editText) {
                keyboardShown = false;
			}
		});
	}

	/**
	 * Does nothing before the first successful load. The editor receives the whole list plus the
	 * index, and its result comes back to onActivityResult under request code 1.
	 */
	public void openDealAlertEdit(int position) {
		if (dealAlerts != null) {
			Intent intent = new Intent(getActivity(), DealAlertEdit.class);
			intent.putExtra("DealAlerts", dealAlerts);
			intent.putExtra("DealAlertPosition", position);
			startActivityForResult(intent, 1);
		}
	}

    public int getMode() {
        return mode;
    }

    /**
     * Any walkthrough mode locks portrait and disables the refresh gesture and the list, leaving
     * only the tooltip controls active. Mode 0 reverses this, rebinds rows when an adapter exists
     * and restores keyword focus.
     */
    private void updateLayoutForMode() {
        if (mode != 0) {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            refreshLayout.setEnabled(false);
            dealAlertsList.setEnabled(false);
        } else {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            refreshLayout.setEnabled(true);
            dealAlertsList.setEnabled(true);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            enableKeywordFocus();
        }
    }

    /**
     * Reverses the focus lock that createDealAlertTap applies when moving from mode 1 to 2.
     */
    private void enableKeywordFocus() {
        keywordEditText.setFocusable(true);
        keywordEditText.setFocusableInTouchMode(true);
    }

    /**
     * A chained entrance animation. The overlay fades in over 500 ms. When it ends, the arrow
     * rises 50 px while fading in over 300 ms, and the text rises 200 px with overshoot over 450
     * ms. When the text ends, the cancel label fades in over 1000 ms, so the sequence takes about
     * 1950 ms. Each view is made visible right after its animation starts.
     */
    private void animateTooltipIn() {
        Animation fadeInOverlay = new AlphaAnimation(0, 1);
        fadeInOverlay.setDuration(500);
        fadeInOverlay.setInterpolator(new AccelerateInterpolator());

        AnimationSet arrowSet = new AnimationSet(true);
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, 50, 0);
        arrowSet.addAnimation(slideIn);
        Animation fadeIn = new AlphaAnimation(0, 1);
        arrowSet.addAnimation(fadeIn);
        arrowSet.setDuration(300);

        AnimationSet textSet = new AnimationSet(true);
        TranslateAnimation slideInText = new TranslateAnimation(0, 0, 200, 0);
        textSet.addAnimation(slideInText);
        Animation fadeInText = new AlphaAnimation(0, 1);
        textSet.addAnimation(fadeInText);
        textSet.setInterpolator(new AnticipateOvershootInterpolator());
        textSet.setDuration(450);

        Animation fadeInCancel = new AlphaAnimation(0, 1);
        fadeInCancel.setDuration(1000);

        fadeInOverlay.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tooltipArrow.startAnimation(arrowSet);
                tooltipArrow.setVisibility(View.VISIBLE);
                tooltipText.startAnimation(textSet);
                tooltipText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cancelTooltip.startAnimation(fadeInCancel);
                cancelTooltip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        tooltipOverlay.startAnimation(fadeInOverlay);
        tooltipOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after a walkthrough create. The arrow, text and cancel label fade out over 500 ms; the
     * end of the cancel fade then relabels the text and cancel button and scrolls the list by
     * -createLayoutTop. When scrolling settles, the overlay moves to the bottom of the second
     * visible child and the arrow and text slide in again. Once the text has finished, the save
     * and cancel buttons fade in.
     */
    private void animateTooltipSequence() {
        Animation textFadeOut = new AlphaAnimation(1, 0);
        textFadeOut.setDuration(500);

        Animation saveFadeIn = new AlphaAnimation(0, 1);
        saveFadeIn.setDuration(250);

        Animation cancelFadeIn = new AlphaAnimation(0, 1);
        cancelFadeIn.setDuration(500);

        Animation cancelFadeOut = new AlphaAnimation(1,0);
        cancelFadeOut.setDuration(500);

        AnimationSet arrowSetAfterScroll = new AnimationSet(true);
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, 50, 0);
        arrowSetAfterScroll.addAnimation(slideIn);
        Animation fadeIn = new AlphaAnimation(0, 1);
        arrowSetAfterScroll.addAnimation(fadeIn);
        arrowSetAfterScroll.setDuration(300);

        AnimationSet textSetAfterScroll = new AnimationSet(true);
        TranslateAnimation slideInText = new TranslateAnimation(0, 0, 200, 0);
        textSetAfterScroll.addAnimation(slideInText);
        Animation fadeInText = new AlphaAnimation(0, 1);
        textSetAfterScroll.addAnimation(fadeInText);
        textSetAfterScroll.setInterpolator(new AnticipateOvershootInterpolator());
        textSetAfterScroll.setDuration(450);

        cancelFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tooltipText.setText(R.string.tooltip_finish);
                cancelTooltip.setText(R.string.not_now);

                DealAlertsFragment.this.dealAlertsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Handles only the first idle state, then removes itself. The overlay is
                        // placed at its new y and translated from the old one. For example,
                        // overlayY 400 and a new top of 250 give a 150 px offset that slides up
                        // over 150 ms.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            int top = DealAlertsFragment.this.dealAlertsList.getChildAt(1).getBottom();
                            int difference = overlayY - top;
                            Animation scrollOffset = new TranslateAnimation(0, 0, difference, 0);
                            scrollOffset.setDuration(150);
                            tooltipOverlay.setY(top);
                            tooltipOverlay.startAnimation(scrollOffset);
                            tooltipArrow.startAnimation(arrowSetAfterScroll);
                            tooltipText.startAnimation(textSetAfterScroll);
                            tooltipArrow.setVisibility(View.VISIBLE);
                            tooltipText.setVisibility(View.VISIBLE);
                            AppPreferences.setBoolean("evlaro_first_deal_alert_launch", false);
                            DealAlertsFragment.this.dealAlertsList.setOnScrollListener(null);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
                DealAlertsFragment.this.dealAlertsList.smoothScrollToPositionFromTop(0, -createLayoutTop);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textSetAfterScroll.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                saveAlertButton.startAnimation(saveFadeIn);
                cancelTooltip.startAnimation(cancelFadeIn);
                saveAlertButton.setVisibility(View.VISIBLE);
                cancelTooltip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        tooltipArrow.startAnimation(textFadeOut);
        tooltipText.startAnimation(textFadeOut);
        cancelTooltip.startAnimation(cancelFadeOut);

        // INVISIBLE rather than GONE keeps these views' space in the layout while they are hidden
        // between stages.
        tooltipArrow.setVisibility(View.INVISIBLE);
        tooltipText.setVisibility(View.INVISIBLE);
        cancelTooltip.setVisibility(View.INVISIBLE);
    }

    /**
     * reloadAlerts reloads the list when the overlay's 200 ms fade ends. instant fades the cancel
     * label and overlay together. Otherwise the save button (if shown), arrow, text and cancel
     * label fade first, and the overlay fade is posted 350 ms later.
     */
    private void hideTooltip(final boolean reloadAlerts, boolean instant) {
        Animation viewFadeOut = new AlphaAnimation(1, 0);
        viewFadeOut.setDuration(200);

        Animation fadeOutOverlay = new AlphaAnimation(1, 0);
        fadeOutOverlay.setDuration(200);

        fadeOutOverlay.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (reloadAlerts && getActivity() != null) {
                    retrieveDealAlerts(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (instant) {
            cancelTooltip.startAnimation(viewFadeOut);
            tooltipOverlay.startAnimation(fadeOutOverlay);
            cancelTooltip.setVisibility(View.GONE);
            tooltipOverlay.setVisibility(View.GONE);
        } else {
            Handler handler = new Handler();
            // The overlay stays on screen for the 350 ms delay while the smaller views finish
            // their 200 ms fade.
            final Runnable hideOverlay = new Runnable() {
                @Override
                public void run() {
                    tooltipOverlay.startAnimation(fadeOutOverlay);
                    tooltipOverlay.setVisibility(View.GONE);
                }
            };

            if (saveAlertButton.getVisibility() == View.VISIBLE) {
                saveAlertButton.startAnimation(viewFadeOut);
                saveAlertButton.setVisibility(View.INVISIBLE);
            }
            tooltipArrow.startAnimation(viewFadeOut);
            tooltipText.startAnimation(viewFadeOut);
            cancelTooltip.startAnimation(viewFadeOut);

            tooltipArrow.setVisibility(View.INVISIBLE);
            tooltipText.setVisibility(View.INVISIBLE);
            cancelTooltip.setVisibility(View.GONE);

            handler.postDelayed(hideOverlay, 350);
        }
    }
}
