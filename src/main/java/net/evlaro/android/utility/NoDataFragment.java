/*
 * Shows an empty-results page described by a NoData object from getObjectValue, filling an icon,
 * title and message into ButterKnife-bound views. When the NoData carries search keywords not
 * already among the locally saved deal alerts, a button sends a deal-alert create request through
 * ServiceHelper. A successful response adds the keyword to the saved alert map, sets a reload flag
 * and switches the button to an added state. Back navigation depends on state set in onCreateView:
 * a tab indicator reopens that tab through NavigationPage, a restore flag calls swapNoData, and
 * otherwise the back stack is popped.
 */
package net.evlaro.android.utility;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.heapanalytics.android.internal.HeapInternal;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.NoData;
import net.evlaro.android.services.ServiceHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NoDataFragment extends DealOutclickFragment {
    private static final String TAG = NoDataFragment.class.getName();

    private NoData noData;
    /**
     * Set only in onCreateView, when NoData has a tab indicator of 0 or more. Both onBackPressed
     * and the home menu item read it.
     */
    private boolean hasTabIndicator = false;

    @BindView(R.id.no_data_icon) ImageView titleIcon;
    @BindView(R.id.no_data_title) TextView titleText;
    @BindView(R.id.no_data_message) TextView messageText;
    @BindView(R.id.add_alert_button) LinearLayout addAlertButton;
    @BindView(R.id.add_alert_button_image) ImageView addAlertButtonImage;
    @BindView(R.id.add_alert_button_text_beginning) TextView addAlertButtonTextBeginning;
    @BindView(R.id.add_alert_button_text_middle) TextView
            addAlertButtonTextMiddle;
    @BindView(R.id.add_alert_button_text_end) TextView addAlertButtonTextEnd;

    @Override
    public void onBackPressed() {
        // The checks run in priority order, so a tab indicator wins even when the restore flag is
        // also set. Every branch reads noData, which onCreateView assigns.
        if(hasTabIndicator)
        {
            ((NavigationPage)getActivity()).instantiateFragment(noData.getTabIndicator(), noData.getTabName());
        }
        else if(noData != null && noData.isRestoreFragment()){
            // If swapNoData fails, it clears the restore flag on this same NoData, so the next
            // back press falls through to popping the back stack.
            swapNoData(this, this.noData);
        }
        else{
            (getActivity()).getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.no_data_layout, parent, false);
        ButterKnife.bind(this, view);

        // The page is filled only when a NoData object is supplied. With null, the inflated layout
        // is returned as is.
        noData = (NoData)getObjectValue();
        if(noData != null)
        {
            // A negative value means no tab. For 0 or more, the action bar becomes a back-style
            // header, and the options menu is enabled so the home button reaches
            // onOptionsItemSelected.
            if(noData.getTabIndicator()>=0)
            {
                hasTabIndicator = true;
                if (getActivity().getActionBar() != null) {
                    ActionBar actionBar = getActivity().getActionBar();
                    actionBar.setTitle(noData.getTabTitle());
                    actionBar.setLogo(R.drawable.actionbar_back_arrow_right_white);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    setHasOptionsMenu(true);
                }
            }

            // The cast is guarded here, unlike in onBackPressed and onOptionsItemSelected, which
            // assume a NavigationPage.
            if(getActivity() instanceof NavigationPage)
            {
                ((NavigationPage)getActivity()).dismissSearchPanel();
            }

            // The icon is a drawable resource id. A value of 0 or less hides the image view
            // entirely.
            if(noData.getIcon() > 0)
            {
                titleIcon.setVisibility(View.VISIBLE);
                Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), noData.getIcon());
                titleIcon.setImageDrawable(iconDrawable);
            }
            else
            {
                titleIcon.setVisibility(View.GONE);
            }

            titleText.setText(noData.getTitle());
            titleText.setTypeface(EvlaroApplication.Fonts.openSansBold);
            messageText.setText(noData.getMessage());
            messageText.setTypeface(EvlaroApplication.Fonts.robotoLight);

            //check if deal alert has already been created for this search keyword
            Map<Integer, String> dealAlertMap = EvlaroUtils.loadDealAlerts(getContext());
            // A missing store is treated as an empty map, so the containsValue check below works
            // either way.
            if(dealAlertMap == null) dealAlertMap = new HashMap<>();

            // The keywords are lowercased before being compared with the stored alert values. When
            // the keywords are empty or already saved, the button keeps its layout default
            // visibility and gets no listener.
            if(!TextUtils.isEmpty(noData.getSearchKeywords()) && !dealAlertMap.containsValue(noData.getSearchKeywords().toLowerCase())) {
                addAlertButtonTextBeginning.setTypeface(EvlaroApplication.Fonts.openSansRegular);
                addAlertButtonTextMiddle.setTypeface(EvlaroApplication.Fonts.openSansBold);
                addAlertButtonTextEnd.setTypeface(EvlaroApplication.Fonts.openSansRegular);
                // The button text and the request both use AppPreferences.searchString, not
                // noData's keywords.
                addAlertButtonTextMiddle.setText(AppPreferences.searchString);
                addAlertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        //disable the button while the request is running
                        addAlertButton.setClickable(false);

                        String isTestBucket = AnalyticsTracker.getActiveTests();

                        // The callback may arrive after the fragment has been detached, which is
                        // why the response paths check isAdded before touching views.
                        ServiceHelper.getService().dealAlertCreate(AppPreferences.searchString, "search_results_page", AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), isTestBucket, new Callback<DealAlert>() {
                            @Override
                            public void success(DealAlert dealAlert, Response response) {
                                handleResponse(dealAlert, response);
                            }

                            public void handleResponse(DealAlert dealAlert, Response response) {
                                // A detached fragment or a null body ends here, and the button
                                // stays unclickable.
                                if (!isAdded() || dealAlert == null) return;
                                if ("success".equals(dealAlert.getStatus())) {
                                    Map<Integer, String> dealAlertMap = EvlaroUtils.loadDealAlerts(getContext());

                                    if(dealAlertMap == null){
                                        dealAlertMap = new HashMap<>();
                                    }

                                    // The map is reloaded rather than reusing the one from
                                    // onCreateView. The new key is the current size: with keys 0,
                                    // 1 and 2 stored, the new alert gets key 3.
                                    int alertCount = dealAlertMap.size();
                                    dealAlertMap.put(alertCount, AppPreferences.searchString.toLowerCase());
                                    //save deal alerts
                                    EvlaroUtils.saveDealAlerts(getContext(), dealAlertMap);

                                    //flag the deal alerts for reloading
                                    AppConfig.setFlag("reload_deal_alerts", true);

                                    //hide textview header for dealalert notification and show dealalert check image
                                    addAlertButtonTextMiddle.setVisibility(View.GONE);
                                    addAlertButtonTextEnd.setVisibility(View.GONE);
                                    // After success the button is never made clickable again. The
                                    // added state is shown through the background, the text and
                                    // the check image.
                                    addAlertButton.setBackgroundResource(R.drawable.btn_added);
                                    addAlertButtonTextBeginning.setText("Deal Alert Added");
                                    addAlertButtonImage.setVisibility(View.VISIBLE);
                                } else if ("error".equals(dealAlert.getStatus())
                                        && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                                    // Reached only when both the status and the message match
                                    // exactly. The button is not re-enabled in this branch.
                                    if (getActivity() != null) {
                                        EvlaroUtils.showAuthError(getActivity());
                                    }
                                } else if (isAdded()) {
                                    //if user was unsuccessful with creating a deal alert, make button clickable again
                                    addAlertButton.setClickable(true);
                                    //show toast with error message
                                    Toast.makeText(getContext(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A request or conversion failure re-enables the button and shows
                                // a generic message, but only while the fragment is attached.
                                if (isAdded()) {
                                    //if there was an error in sending the request, make button clickable again
                                    addAlertButton.setClickable(true);
                                    Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                addAlertButton.setVisibility(View.VISIBLE);
            }

            //consume all touches on the page
            view.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning true marks every event as handled, so none is passed on to views
                    // behind this page.
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is acted on only when there is a tab indicator. Every item, home or not, is
        // reported as consumed.
        if (item.getItemId() == android.R.id.home) {
            if(hasTabIndicator)
            ((NavigationPage)getActivity()).instantiateFragment(noData.getTabIndicator(), noData.getTabName());
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores noData under the key "NoData", which requires NoData to be Serializable.
        outState.putSerializable("NoData", noData);
    }

    protected void swapNoData(DealOutclickFragment fragment , NoData noData)
    {
        Log.d(TAG, "swapNoData");
        // Any exception while building or committing the transaction is caught here instead of
        // reaching onBackPressed.
        try {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.tab_fragment, getParent()).commit();
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.toString());
            // Clearing the flag makes onBackPressed pop the back stack next time instead of
            // retrying the swap.
            noData.setRestoreFragment(false);
        }
    }
}
