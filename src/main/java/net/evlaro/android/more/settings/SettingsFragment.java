/*
 * Shows and edits the app's settings screen, keeping each switch and the three-position alert
 * slider in step with values held in AppPreferences and AppConfig. onCreateView binds the views,
 * loads the stored values into them and then clears the initializing flag. The ButterKnife change
 * handlers check that flag, so loading values neither writes them back nor sends network requests.
 * Every change to frontpage, deal-alert or forum alerts ends in enablePushNotifications, which
 * sends the whole current alert state to the server in one request. onResume chooses, by platform
 * version, between links to the per-channel system settings and the older in-app sound, vibration
 * and light switches, and a developer path switches the API environment, rebuilds the services and
 * logs the user out.
 */
package net.evlaro.android.more.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.heapanalytics.android.internal.HeapInternal;
import com.taplytics.sdk.CodeBlockListener;
import com.taplytics.sdk.Taplytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.OnboardingWelcome;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.deals.FrontpageTabFragment;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Environment;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.notifications.PushRegistration;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.services.SlickdealServices;
import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends DealOutclickFragment {

    /**
     * Slider positions for the three frontpage alert levels. applyFiredealsSelection returns the
     * same 0, 1 and 2, and onFiredealsSliderChanged maps them back to stored modes.
     */
    private static int hottestFiredealsLevel = 0;
    private static int firedealsLevel = 1;
    private static int frontpageDealsLevel = 2;
    private static final String logTag = SettingsFragment.class.getName();
    /**
     * True from construction until the end of onCreateView. ButterKnife check-change handlers also
     * fire for setChecked calls made in code, so the handlers test this flag to keep the setup
     * pass from storing values, sending push requests or logging analytics. refreshSettings sets
     * it to true again for its own pass.
     */
    private boolean initializing = true;
    /**
     * Set only by the remote code block run in onCreateView, and read once right after it to
     * decide whether the in-app browser row is shown.
     */
    private boolean inAppBrowserEnabled = false;

    @BindView(R.id.general_settings)
    TextView generalSettingsText;

    @BindView(R.id.firedeals_only_label)
    TextView firedealsOnlyText;

    @BindView(R.id.frontpage_deals_label)
    TextView frontpageDealsText;

    @BindView(R.id.push_notification_settings)
    TextView pushNotificationSettingsText;

    @BindView(R.id.display_images_label)
    TextView displayImagesText;

    @BindView(R.id.show_expired_label)
    TextView showExpiredText;

    @BindView(R.id.midnight_theme_label)
    TextView midnightThemeText;

    @BindView(R.id.frontpage_notifications_label)
    TextView frontpageNotificationsText;

    @BindView(R.id.deal_alert_notifications_label)
    TextView dealAlertsText;

    @BindView(R.id.forum_notifications_label)
    TextView forumNotificationsText;

    @BindView(R.id.fp_preferences_label)
    TextView fpPreferencesLabel;

    @BindView(R.id.other_settings_layout)
    ConstraintLayout otherSettingsLayout;

    @BindView(R.id.email_settings_text_layout)
    ConstraintLayout emailSettingsTextLayout;

    /**
     * Loads the email management page when its row is tapped; logout clears its cache.
     */
    @BindView(R.id.email_settings_webview)
    SDWebView emailSettingsWebView;

    /**
     * Three-position slider for the frontpage alert level. The listener set in onCreateView stores
     * every position change once setup is over.
     */
    @BindView(R.id.firedeals_seekbar)
    SeekBar firedealsSeekbar;

    @BindView(R.id.combine_frontpage_label)
    TextView combineFrontpageText;

    @BindView(R.id.notifications_sound_label)
    TextView notificationSoundText;

    @BindView(R.id.notifications_vibration_label)
    TextView notificationVibrationText;

    @BindView(R.id.notifications_light_label)
    TextView notificationLightText;

    @BindView(R.id.collapsible_nav_label)
    TextView collapsibleNavText;

    @BindView(R.id.display_images_switch)
    Switch displayImagesSwitch;

    @BindView(R.id.show_expired_switch)
    Switch showExpiredDealsSwitch;

    @BindView(R.id.midnight_theme_switch)
    Switch midnightThemeSwitch;

    @BindView(R.id.frontpage_notifications_switch)
    Switch frontpageNotificationsSwitch;

    @BindView(R.id.deal_alert_notifications_switch)
    Switch dealAlertNotificationsSwitch;

    @BindView(R.id.combine_frontpage_switch)
    Switch combineFrontpageSwitch;

    @BindView(R.id.notifications_sound_switch)
    Switch notificationSoundSwitch;

    @BindView(R.id.notifications_vibration_switch)
    Switch notificationVibrationSwitch;

    @BindView(R.id.forum_notifications_switch)
    Switch forumNotificationsSwitch;

    @BindView(R.id.notifications_light_switch)
    Switch notificationLightSwitch;

    @BindView(R.id.collapsible_nav_switch)
    Switch collapsibleNavSwitch;

    @BindView(R.id.use_in_app_browser_label)
    TextView useInAppBrowserText;

    @BindView(R.id.use_inapp_browser_switch)
    Switch useInAppBrowserSwitch;

    @BindView(R.id.rate_this_app_label)
    TextView rateThisAppText;

    @BindView(R.id.give_feedback_label)
    TextView giveFeedbackText;

    @BindView(R.id.copyright_label)
    TextView copyrightText;

    @BindView(R.id.terms_of_use_label)
    TextView termsOfUseText;

    @BindView(R.id.privacy_policy_label)
    TextView privacyPolicyText;

    @BindView(R.id.legal_label)
    TextView legalText;

    @BindView(R.id.extras)
    TextView extrasText;

    @BindView(R.id.logout_label)
    TextView logoutText;

    @BindView(R.id.email_settings)
    TextView emailSettingsText;

    @BindView(R.id.email_settings_layout)
    RelativeLayout emailSettingsLayout;

    @BindView(R.id.settings_scrollview)
    ScrollView scrollView;

    @BindView(R.id.hottest_firedeals_label)
    TextView hottestFiredealsText;

    @BindView(R.id.firedeals_layout)
    ConstraintLayout firedealsLayout;

    @BindView(R.id.version_label)
    TextView versionsLabel;

    @BindView(R.id.version)
    TextView versionsText;

    /**
     * Holds the links to the system channel settings; only updateChannelSettings makes it visible.
     */
    @BindView(R.id.neo_push_settings_layout)
    ConstraintLayout neoPushSettingsLayout;

    @BindView(R.id.neo_frontpage_push_settings)
    TextView neoFrontpagePushText;

    @BindView(R.id.neo_deal_alert_push_settings)
    TextView neoDealAlertPushText;

    @BindView(R.id.neo_forum_push_settings)
    TextView neoForumPushText;

    /**
     * The dividers are recolored as a group by applyThemeColors, and some are also shown or hidden
     * along with the rows they separate.
     */
    @BindView(R.id.divider_five)
    View divider5;

    @BindView(R.id.divider_six)
    View divider6;

    @BindView(R.id.divider_seven)
    View divider7;

    @BindView(R.id.divider_eight)
    View divider8;

    @BindView(R.id.divider_nine)
    View divider9;

    @BindView(R.id.divider_ten)
    View divider10;

    @BindView(R.id.divider_eleven)
    View divider11;

    @BindView(R.id.divider_twelve)
    View divider12;

    @BindView(R.id.divider_thirteen)
    View divider13;

    @BindView(R.id.divider_fourteen)
    View divider14;

    @BindView(R.id.divider_fifteen)
    View divider15;

    @BindView(R.id.divider_sixteen)
    View divider16;

    @BindView(R.id.divider_seventeen)
    View divider17;

    @BindView(R.id.divider_eighteen)
    View divider18;

    @BindView(R.id.divider_one)
    View divider1;

    @BindView(R.id.divider_two)
    View divider2;

    @BindView(R.id.divider_three)
    View divider3;

    @BindView(R.id.divider_four)
    View divider4;

    @BindView(R.id.divider_zero)
    View divider0;

    @BindView(R.id.divider_minus_one)
    View dividerMinus1;

    @BindView(R.id.neo_frontpage_push_divider)
    View neoFrontpageDivider;

    @BindView(R.id.neo_deal_alert_divider)
    View neoDealAlertDivider;

    @BindView(R.id.neo_forum_push_divider)
    View neoForumDivider;

    /**
     * Colors for the selected and unselected alert-level labels. They are resolved in onCreate and
     * again after a theme change, so the select methods always paint with the current theme.
     */
    private int highlightColor;
    private int optionsColor;

    @OnCheckedChanged
    public void combineFrontpageTap() {
        // Stores the combined-frontpage choice straight from the switch. It has no initializing
        // check, so setChecked calls made during setup and from frontpageNotificationsTap also
        // write the value.
        Log.d(logTag, "combineFrontpageTap()...");
        AppPreferences.setBoolean("evlaro_fp_notifications_combine", combineFrontpageSwitch.isChecked());
    }

    @OnCheckedChanged
    public void midnightThemeTap() {
        Log.d(logTag, "midnightThemeTap()...");
        // Skipped during setup, where the switch only reflects the stored value. Otherwise it
        // stores the choice, sets the matching theme on the host activity and recolors this screen
        // from that theme.
        if (!initializing) {
            AppPreferences.setBoolean("evlaro_midnight_theme", midnightThemeSwitch.isChecked());
            int themeId = R.style.Theme_Evlaro;
            if (midnightThemeSwitch.isChecked()) themeId = R.style.Theme_Evlaro_Dark;
            getActivity().setTheme(themeId);
            applyThemeColors();
        }
    }

    /**
     * Re-resolves the theme attributes from the activity's current theme and applies them to the
     * background, section titles, option labels and dividers, then retints the switches and asks
     * the host to update. Each resolveAttribute call overwrites the one shared TypedValue, so each
     * color is read from data right after its own call.
     */
    private void applyThemeColors() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(R.attr.page_bg, typedValue, true);
        int color = typedValue.data;
        scrollView.setBackgroundColor(color);
        theme.resolveAttribute(R.attr.settings_section_title, typedValue, true);
        color = typedValue.data;
        generalSettingsText.setTextColor(color);
        pushNotificationSettingsText.setTextColor(color);
        extrasText.setTextColor(color);
        emailSettingsText.setTextColor(color);
        theme.resolveAttribute(R.attr.settings_options, typedValue, true);
        color = typedValue.data;
        displayImagesText.setTextColor(color);
        showExpiredText.setTextColor(color);
        midnightThemeText.setTextColor(color);
        frontpageNotificationsText.setTextColor(color);
        dealAlertsText.setTextColor(color);
        forumNotificationsText.setTextColor(color);
        combineFrontpageText.setTextColor(color);
        notificationSoundText.setTextColor(color);
        notificationVibrationText.setTextColor(color);
        notificationLightText.setTextColor(color);
        collapsibleNavText.setTextColor(color);
        neoFrontpagePushText.setTextColor(color);
        neoDealAlertPushText.setTextColor(color);
        neoForumPushText.setTextColor(color);
        useInAppBrowserText.setTextColor(color);
        rateThisAppText.setTextColor(color);
        giveFeedbackText.setTextColor(color);
        fpPreferencesLabel.setTextColor(color);
        termsOfUseText.setTextColor(color);
        privacyPolicyText.setTextColor(color);
        legalText.setTextColor(color);
        logoutText.setTextColor(color);
        hottestFiredealsText.setTextColor(color);
        firedealsOnlyText.setTextColor(color);
        frontpageDealsText.setTextColor(color);
        versionsLabel.setTextColor(color);
        versionsText.setTextColor(color);
        theme.resolveAttribute(R.attr.settings_highlight, typedValue, true);
        // Refreshes the two label colors so later select calls use the new theme. The three level
        // labels painted above keep the options color until the next select call.
        highlightColor = typedValue.data;
        theme.resolveAttribute(R.attr.settings_options, typedValue, true);
        optionsColor = typedValue.data;
        theme.resolveAttribute(R.attr.row_divider, typedValue, true);
        color = typedValue.data;
        dividerMinus1.setBackgroundColor(color);
        divider0.setBackgroundColor(color);
        divider1.setBackgroundColor(color);
        divider2.setBackgroundColor(color);
        divider3.setBackgroundColor(color);
        divider4.setBackgroundColor(color);
        divider5.setBackgroundColor(color);
        divider6.setBackgroundColor(color);
        divider7.setBackgroundColor(color);
        divider8.setBackgroundColor(color);
        divider9.setBackgroundColor(color);
        divider10.setBackgroundColor(color);
        divider11.setBackgroundColor(color);
        divider12.setBackgroundColor(color);
        divider13.setBackgroundColor(color);
        divider14.setBackgroundColor(color);
        divider15.setBackgroundColor(color);
        divider16.setBackgroundColor(color);
        divider17.setBackgroundColor(color);
        divider18.setBackgroundColor(color);
        neoFrontpageDivider.setBackgroundColor(color);
        neoDealAlertDivider.setBackgroundColor(color);
        neoForumDivider.setBackgroundColor(color);

        // tintSwitches reads the stored midnight flag, so it has to run after midnightThemeTap has
        // stored the new value. The cast that follows requires the host to be a NavigationPage.
        tintSwitches();

        // Let the activity apply the new theme as well.
        ((NavigationPage) getActivity()).applyThemeChanges();
    }

    /**
     * Colors the thumbs of every switch and the slider's bar and thumb with one tint: the blue
     * color normally, or another color when AppPreferences.midnightTheme is set. It reads that
     * stored field, not the switch, then invalidates each view so the new filter is drawn.
     */
    private void tintSwitches() {
        int tintColor = getResources().getColor(R.color.blue_sd);
        if (AppPreferences.midnightTheme) tintColor = getResources().getColor(R.color.subnav_local);

        midnightThemeSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        displayImagesSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        showExpiredDealsSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        frontpageNotificationsSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        dealAlertNotificationsSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        forumNotificationsSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        combineFrontpageSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        notificationSoundSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        notificationVibrationSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        notificationLightSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        collapsibleNavSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        useInAppBrowserSwitch.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        firedealsSeekbar.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        firedealsSeekbar.getThumb().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        midnightThemeSwitch.invalidate();
        displayImagesSwitch.invalidate();
        showExpiredDealsSwitch.invalidate();
        frontpageNotificationsSwitch.invalidate();
        dealAlertNotificationsSwitch.invalidate();
        forumNotificationsSwitch.invalidate();
        combineFrontpageSwitch.invalidate();
        notificationSoundSwitch.invalidate();
        notificationVibrationSwitch.invalidate();
        notificationLightSwitch.invalidate();
        collapsibleNavSwitch.invalidate();
        useInAppBrowserSwitch.invalidate();
        firedealsSeekbar.invalidate();
    }

    @OnCheckedChanged
    public void dealAlertNotificationsTap() {
        // After setup, both branches store the new deal-alert value and send the full alert state.
        // During setup nothing happens, because the switch was just set from the stored value.
        if (dealAlertNotificationsSwitch.isChecked()) {
            if(!initializing) {
                AppPreferences.setBoolean("evlaro_alert_notifications", true);
                enablePushNotifications(true);
            }
        } else {
            if(!initializing) {
                AppPreferences.setBoolean("evlaro_alert_notifications", false);
                enablePushNotifications(false);
            }
        }
    }

    /**
     * Greys out the level choice while frontpage alerts are off. The slider stops taking input and
     * all three labels take the unselected color, so none of them reads as chosen.
     */
    private void disableFiredealsControls() {
        firedealsSeekbar.setEnabled(false);
        hottestFiredealsText.setTextColor(optionsColor);
        firedealsOnlyText.setTextColor(optionsColor);
        frontpageDealsText.setTextColor(optionsColor);
    }

    @OnCheckedChanged
    public void displayImagesTap() {
        Log.d(logTag, "displayImagesTap()...");
        // Has no initializing check, so the setChecked in onCreateView writes the stored value
        // back unchanged.
        AppPreferences.setBoolean("evlaro_list_images", displayImagesSwitch.isChecked());
    }

    /**
     * Re-enables the slider before moving it. If the position actually changes, the slider's
     * listener calls onFiredealsSliderChanged.
     */
    private void setFiredealsProgress(int progress) {
        firedealsSeekbar.setEnabled(true);
        firedealsSeekbar.setProgress(progress);
    }

    /**
     * Sends the full alert state, not just the part that changed: deal-alert and forum flags as 1
     * or 0 and the frontpage level. Device id, push id, auth key, service URL, a timestamp token,
     * device type and version code go with them. The enable argument only picks the wording of the
     * error message. Callers store their new preference first, because the request is built from
     * the stored AppPreferences fields.
     */
    public void enablePushNotifications(boolean enable) {
        Log.d(logTag, "enablePushNotifications");

        // Without a push id the request can't be made; ask the user to retry.
        if (EvlaroUtils.nullToEmpty(AppPreferences.pushId).isEmpty()) {
            Toast.makeText(getActivity(), "Please wait a moment and set this switch again.", Toast.LENGTH_LONG).show();
        } else {
            SlickdealServices service = ServiceHelper.getService();

            int alertNotifications = AppPreferences.alertNotifications ? 1 : 0;
            int forumNotifications = AppPreferences.forumNotifications ? 1 : 0;
            int fpNotifications;

            // Frontpage alerts that are switched off are sent as none.
            if (AppPreferences.frontpageNotifications) {
                // Example: frontpage alerts on with the level at modeSecondary sends
                // modeSecondary. Frontpage alerts off sends modeNone, whatever level is stored.
                fpNotifications = AppPreferences.fireDeals;
            } else {
                fpNotifications = AppPreferences.modeNone;
            }

            String deviceType = "android";
            service.pushNotificationAuthenticated(AppPreferences.deviceId, AppPreferences.pushId, fpNotifications, alertNotifications, forumNotifications, AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                    deviceType, ServiceHelper.getVersionCode(), new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            handlePushResponse((BaseModel) o, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            // The reply may arrive after the fragment is detached; isAdded keeps
                            // getResources and getActivity from being used then.
                            if (isAdded()) {
                                // Create and display an error alert dialog.
                                String message = String.format(getResources().getString(R.string.notification_enable_error_message), "enable");
                                // The error text takes "enable" or "disable" in its format slot,
                                // matching the request that failed.
                                if (!enable) {
                                    message = String.format(getResources().getString(R.string.notification_enable_error_message), "disable");
                                }
                                EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.error), message).show();
                            }
                        }

                        // A null model or a "success" status shows nothing. An "error" status with
                        // the invalid token and key message goes to the shared auth-error
                        // handling. Any other status shows a generic authentication error dialog.
                        private void handlePushResponse(BaseModel model, Response response) {
                            if (isAdded()) {
                                if (model != null && !"success".equals(model.getStatus())) {
                                    if ("error".equals(model.getStatus()) && "Invalid auth_token and apikey".equals(model.getMessage())) {
                                        if (getActivity() != null) EvlaroUtils.showAuthError(getActivity());
                                    } else if (getActivity() != null) {
                                        // Create and display an error alert dialog.
                                        EvlaroUtils.createOkDialog(getActivity(), getActivity().getResources().getString(R.string.authentication_error), getActivity().getResources().getString(R.string.error)).show();
                                    }
                                }
                            }
                        }
                    });
        }
    }


    @OnClick
    public void firedealsTap() {
        // Only moves the slider; its listener then stores the level and sends the request. The tap
        // is ignored while frontpage alerts are off, and a tap on the current position changes
        // nothing.
        if (AppPreferences.frontpageNotifications) firedealsSeekbar.setProgress(firedealsLevel);
    }

    @OnClick
    public void frontpageDealsTap() {
        // Same rule as firedealsTap, for the frontpage-deals position.
        if (AppPreferences.frontpageNotifications) firedealsSeekbar.setProgress(frontpageDealsLevel);
    }

    @OnCheckedChanged
    public void forumNotificationsTap() {
        // Mirrors dealAlertNotificationsTap, for the stored forum flag.
        if (forumNotificationsSwitch.isChecked()) {
            if(!initializing) {
                AppPreferences.setBoolean("evlaro_forum_notifications", true);
                enablePushNotifications(true);
            }
        } else {
            if(!initializing) {
                AppPreferences.setBoolean("evlaro_forum_notifications", false);
                enablePushNotifications(false);
            }
        }
    }
    @OnCheckedChanged
    public void frontpageNotificationsTap() {
        // Turning alerts on stores the flag even during setup. applyFiredealsSelection highlights
        // the stored level and returns its position. onFiredealsSliderChanged then restores that
        // level and, after setup, sends a request, and setFiredealsProgress re-enables the slider.
        // After setup the combined switch is checked as well, which stores combine as true through
        // combineFrontpageTap, and the full state is sent.
        if (frontpageNotificationsSwitch.isChecked()) {
            AppPreferences.setBoolean("evlaro_fp_notifications", true);
            onFiredealsSliderChanged(applyFiredealsSelection());
            setFiredealsProgress(applyFiredealsSelection());
            if(!initializing) {
                combineFrontpageSwitch.setChecked(true);
                enablePushNotifications(true);
            }
        } else {
            // Turning alerts off is ignored during setup. Both flags are stored before
            // enablePushNotifications, so the request carries modeNone for frontpage; the level
            // controls are then greyed and the combined switch cleared.
            if(!initializing) {
                AppPreferences.setBoolean("evlaro_fp_notifications", false);
                AppPreferences.setBoolean("evlaro_fp_notifications_combine", false);
                enablePushNotifications(false);
                disableFiredealsControls();
                combineFrontpageSwitch.setChecked(false);
            }
        }
    }

    /**
     * Maps the stored level to a slider position and highlights its label. modeLimit gives 0,
     * modeSecondary gives 1, and every other value, modeNone included, gives 2. It stores and
     * sends nothing.
     */
    private int applyFiredealsSelection() {
        int progress;
        if (AppPreferences.fireDeals == AppPreferences.modeLimit) {
            selectHottestFiredeals();
            progress = 0;
        } else if (AppPreferences.fireDeals == AppPreferences.modeSecondary) {
            selectFiredealsOnly();
            progress = 1;
        } else {
            selectFrontpageDeals();
            progress = 2;
        }
        return progress;
    }

    @OnClick
    public void hottestFiredealsTap() {
        if (AppPreferences.frontpageNotifications) firedealsSeekbar.setProgress(hottestFiredealsLevel);
    }

    @OnClick
    public void legalTap() {
        // Opens the acceptable-use page with a view intent. If the first start throws, it retries
        // with the BROWSABLE category added; an exception from the retry is not caught.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConstants.mainSiteUrl + "corp/acceptable-use.html"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // If the email settings are shown, go back to the other settings.
        if (emailSettingsLayout.getVisibility() == View.VISIBLE) {
            // With the email view showing, returns to the main settings and brings back the bottom
            // navigation that was hidden when the email row was opened.
            showOtherSettings();
            ((NavigationPage) getActivity()).showBottomNavigation();
        } else if (otherSettingsLayout.getVisibility() == View.GONE) {
            // Main list hidden without the email view: shows it again, leaving the bottom
            // navigation as it is.
            showOtherSettings();
        } else {
            // Already on the main list: leaves this screen by popping the host's fragment back
            // stack.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolves the two label colors before super.onCreate, so they exist before onCreateView's
        // select calls. It uses getActivity, so the fragment must already be attached.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(R.attr.settings_highlight, typedValue, true);
        highlightColor = typedValue.data;
        theme.resolveAttribute(R.attr.settings_options, typedValue, true);
        optionsColor = typedValue.data;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        ButterKnife.bind(this, view);

        // The email row swaps the main list for the web view. On a NavigationPage host it hides
        // the bottom navigation and shows the up button. It then loads the email management page
        // with a fixed campaign query, scrolls to the top and flips the two layouts. onBackPressed
        // and showOtherSettings reverse the flip.
        emailSettingsTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (getActivity() instanceof NavigationPage) {
                    NavigationPage navigationPage = (NavigationPage) getActivity();
                    navigationPage.hideBottomNavigation();
                    navigationPage.setUpButtonVisible(true);
                }
                emailSettingsWebView.setActivity(getActivity()).setReferenceString("Profile:EmailManagement")
                        .setLoadUrl(ApiConstants.emailManagementUrl + "?campaignId=120100").setCheckoutListener(SettingsFragment.this).loadPage();
                scrollView.scrollTo(0, 0);
                otherSettingsLayout.setVisibility(View.GONE);
                emailSettingsLayout.setVisibility(View.VISIBLE);
            }
        });

        // Update Navigation Bar.
        if (getActivity() instanceof NavigationPage) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            navigationPage.updateNavigationBar();
        }

        // Apply the fonts.
        applyTypefaces();

        // Set the version and build numbers.
        try {
            //noinspection ConstantConditions
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Appends " (QA)" to the version when the API base URL contains the QA marker; any
            // other URL shows the plain version name. If the package lookup fails, the text keeps
            // its layout value.
            if (ApiConstants.apiBaseUrl.contains("runway8")) {
                versionsText.setText(info.versionName + " (QA)");
            } else if (ApiConstants.apiBaseUrl.contains("api-android")) {
                versionsText.setText(info.versionName);
            } else {
                versionsText.setText(info.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Apply images setting.
        displayImagesSwitch.setChecked(AppPreferences.listImages);
        //Apply expired deals
        showExpiredDealsSwitch.setChecked(AppPreferences.showExpired);
        //Apply midnight theme
        midnightThemeSwitch.setChecked(AppPreferences.midnightTheme);
        //Apply collapsible navigation
        collapsibleNavSwitch.setChecked(AppPreferences.collapsibleNav);
        //Apply inAppBrowser
        useInAppBrowserSwitch.setChecked(AppPreferences.inAppBrowser);

        //Apply forum and alert notifications
        forumNotificationsSwitch.setChecked(AppPreferences.forumNotifications);
        // Like the setChecked calls above, these run their handlers only when the state changes.
        // Because initializing is still true, the guarded handlers neither store nor send
        // anything.
        dealAlertNotificationsSwitch.setChecked(AppPreferences.alertNotifications);

        // Setup always starts on the main list, never on the email view.
        otherSettingsLayout.setVisibility(View.VISIBLE);
        emailSettingsLayout.setVisibility(View.GONE);

        //set Sound, vibration and light settings
        notificationSoundSwitch.setChecked(AppConfig.notificationSound);
        // Loaded here, and loaded again in showLegacyNotificationSettings on older platforms.
        notificationVibrationSwitch.setChecked(AppConfig.notificationVibration);
        notificationLightSwitch.setChecked(AppConfig.notificationLight);

        // Apply alert settings.
        firedealsSeekbar.setProgress(applyFiredealsSelection());
        // Attached after the first setProgress, so that initial position does not reach
        // onFiredealsSliderChanged. The listener ignores fromUser. Once setup is over, positions
        // set in code by the tap methods and by setFiredealsProgress also store the level and send
        // a request.
        firedealsSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last position seen; it is written and passed on but not read elsewhere.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
                onFiredealsSliderChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // When the app may post frontpage notifications, the switches mirror the stored flags, and
        // the slider is enabled only while frontpage alerts are on.
        if (EvlaroUtils.isFrontpageNotificationsEnabled(getActivity())) {
            if (AppPreferences.frontpageNotifications) {
                frontpageNotificationsSwitch.setChecked(true);
                combineFrontpageSwitch.setChecked(AppPreferences.frontpageNotificationsCombine);
                setFiredealsProgress(applyFiredealsSelection());
            } else {
                frontpageNotificationsSwitch.setChecked(false);
                combineFrontpageSwitch.setChecked(false);
                disableFiredealsControls();
            }

            // Do we have a push_id?
            if (EvlaroUtils.nullToEmpty(AppPreferences.pushId).isEmpty()) {
                // No push id is stored yet, and enablePushNotifications cannot send without one,
                // so a new token registration is requested while the fragment is attached.
                Log.d(logTag, "push_id is blank, getting push id again.............");
                if (isAdded())
                    PushRegistration.registerPushToken(getActivity());
            }
        } else {
            // Cleared early in this branch, so the unchecking below runs the handlers in full.
            // Each handler stores false and sends the updated state, and the frontpage one also
            // greys the slider. Afterwards every notification control is disabled.
            initializing = false;

            // Notifications are not available: uncheck the switches that were on and disable them.
            if (AppPreferences.frontpageNotifications) frontpageNotificationsSwitch.setChecked(false);
            if (AppPreferences.alertNotifications) dealAlertNotificationsSwitch.setChecked(false);
            if (AppPreferences.forumNotifications) forumNotificationsSwitch.setChecked(false);

            frontpageNotificationsSwitch.setEnabled(false);
            disableFiredealsControls();
            combineFrontpageSwitch.setEnabled(false);
            dealAlertNotificationsSwitch.setEnabled(false);
            forumNotificationsSwitch.setEnabled(false);
        }

        // Runs after both branches, so it decides the forum switch's enabled state in either case:
        // enabled only when the app may post notifications and the stored level is not modeNone.
        forumNotificationsSwitch.setEnabled(EvlaroUtils.isFrontpageNotificationsEnabled(getActivity()) && AppPreferences.fireDeals != AppPreferences.modeNone);

        // The year comes from the device calendar at the time the view is built.
        copyrightText.setText("© " + Calendar.getInstance().get(Calendar.YEAR) + " Example Company, LLC. All Rights Reserved");

        // Uses the theme the activity already has; applyThemeColors is not called during setup.
        tintSwitches();

        // From here on, every handler stores and sends its change.
        initializing = false;


        AnalyticsTracker.trackSectionPage("Settings", "Profile");

        // Taplytics decides whether the in-app browser option is shown.
        Taplytics.runCodeBlock("InAppBrowser", new CodeBlockListener() {
            @Override
            public void run() {
                // Sets the flag when the remote code block runs. The check below reads the flag
                // right after runCodeBlock returns, so the row shows only if the block has run by
                // then.
                inAppBrowserEnabled = true;
            }
        });

        // The text, the switch and the divider above them are shown or hidden together.
        if (inAppBrowserEnabled) {
            useInAppBrowserText.setVisibility(View.VISIBLE);
            useInAppBrowserSwitch.setVisibility(View.VISIBLE);
            divider4.setVisibility(View.VISIBLE);
        } else {
            useInAppBrowserText.setVisibility(View.GONE);
            useInAppBrowserSwitch.setVisibility(View.GONE);
            divider4.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item has an action, but the method returns true for every item, so every
        // selection counts as handled here.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes to the host's more screen through navigateTo.
                Log.d(logTag, "Up caret pressed");
                ((NavigationPage) getActivity()).navigateTo(NavigationPage.TAB_PROFILE, "MoreFragment");
                break;
        }
        return true;
    }

    @OnClick
    public void privacyPolicyTap() {
        // Same browser fallback as legalTap, for the privacy policy page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConstants.mainSiteUrl + "corp/privacy-policy.html"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }
    }

    @OnClick
    public void changeEnvironment() {
        // Requests the config endpoint (env.json on the site setting's host) and shows the picker
        // only on a successful reply. The reply body is not read, and a failed request does
        // nothing, so the picker appears only when that host answers. Each tap creates a new
        // RequestQueue.
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, ApiConstants.mainSiteUrl + "env.json",
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    queue.stop();
                    showEnvironmentPicker();
                }
            }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        });
        queue.add(stringRequest);
    }

    @OnClick
    public void changeAdobeConfig() {
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        // Shows the staging toggle only after the same endpoint answers; a failed request does
        // nothing.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, ApiConstants.mainSiteUrl + "env.json",
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Offers to flip the stored staging flag. The message and the button name the
                    // current target and the other one, and the positive button stores the
                    // opposite of the current value. Cancel only closes the dialog, and the toast
                    // asks the user to fully restart the app.
                    queue.stop();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    builder.setMessage("Adobe is currently pointed to " + (AppConfig.useAdobeStaging ? "Staging.\n\n" : "Production.\n\n") +
                        "Do you wish to switch to " + (!AppConfig.useAdobeStaging ? "Staging?" : "Production?"))
                        .setPositiveButton("Switch to " + (!AppConfig.useAdobeStaging ? "Staging" : "Production"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                HeapInternal.captureClick(dialog, id);
                                if (AppConfig.useAdobeStaging)
                                    AppConfig.setBoolean("use_adobe_staging", false);
                                else
                                    AppConfig.setBoolean("use_adobe_staging", true);
                                Toast.makeText(getActivity(), "Adobe config has changed to " + (AppConfig.useAdobeStaging ? "Staging" : "Production") + ". Please fully restart the app to apply change.", Toast.LENGTH_LONG).show();
                            }
                        }).setNeutralButton("Cancel", null);
                    builder.show();
                }
            }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        });


        queue.add(stringRequest);
    }

    public void showEnvironmentPicker() {
        // The adapter is filled from this list in the same order, so the index handed to the click
        // listener picks matching entries in both.
        final ArrayList<Environment> environments = new ArrayList<>();
        addEnvironments(environments);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setIcon(R.drawable.sd);
        builder.setTitle("Pick your environment");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for (Environment environment : environments) {
            adapter.add(environment.getName());
        }

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HeapInternal.captureClick(dialog, which);
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing an environment first clears the classifieds preferences and the default
                // shared preferences with commit, so both are empty before anything below runs. A
                // new random API key is then stored.
                HeapInternal.captureClick(dialog, which);
                //We need to log the user out when they change Environment.
                getActivity().getSharedPreferences("SlickClassifiedPrefs", Context.MODE_PRIVATE).edit().clear().commit();
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().clear().commit();
                AppConfig.setString("evlaro_api_key", UUID.randomUUID().toString());

                String strName = adapter.getItem(which);
                Environment environment = environments.get(which);
                boolean isProduction;
                // Production keeps the fixed main site URL while its API calls use the Production
                // entry's URL; every other entry uses its own URL for both. apiBaseUrl is always
                // the entry URL with api/3/ appended.
                if (strName.equals("Production")) {
                    ApiConstants.mainSiteUrl = "https://shop.example/";
                    isProduction = true;
                } else {
                    ApiConstants.mainSiteUrl = environment.getUrl();
                    isProduction = false;
                }
                ApiConstants.apiBaseUrl = environment.getUrl() + "api/3/";
                // Every derived site URL is built from mainSiteUrl, so these lines must follow its
                // assignment above.
                ApiConstants.emailManagementUrl = ApiConstants.mainSiteUrl + "profile/emailmanagement/";
                ApiConstants.siteUrl = ApiConstants.mainSiteUrl;
                ApiConstants.blackFridayUrl = ApiConstants.mainSiteUrl + "blackfriday/";
                ApiConstants.cyberMondayUrl = ApiConstants.mainSiteUrl + "cybermonday/";
                ApiConstants.blackFridayHomeUrl = ApiConstants.mainSiteUrl + "blackfriday/";
                ApiConstants.blackFridayStoresUrl = ApiConstants.mainSiteUrl + "blackfriday/stores/";
                ApiConstants.blackFridayCategoryUrl = ApiConstants.mainSiteUrl + "blackfriday/category/list/";
                ApiConstants.forumFrontUrl = ApiConstants.mainSiteUrl + "forums/forumdisplay.php?f=41";
                ApiConstants.blackFridayGuideUrl = ApiConstants.mainSiteUrl + "blackfriday/editors-guide/";
                ApiConstants.blackFridayShoppingListUrl = ApiConstants.mainSiteUrl + "blackfriday/shopping_list.php";
                ApiConstants.blackFridayArticlesUrl = ApiConstants.mainSiteUrl + "blackfriday/articles/";
                ApiConstants.cyberMondayHomeUrl = ApiConstants.mainSiteUrl + "cybermonday/";
                ApiConstants.cyberMondayArticlesUrl = ApiConstants.mainSiteUrl + "cybermonday/articles/";
                ApiConstants.forumDisplayUrl = ApiConstants.mainSiteUrl + "forums/forumdisplay.php?f=41";

                ApiConstants.mobileChangeEmailUrl = ApiConstants.mainSiteUrl + "forums/mobile_change_email.php";
                ApiConstants.mobileChangePasswordUrl = ApiConstants.mainSiteUrl + "forums/mobile_change_password.php";
                ApiConstants.requestUsernameUrl = ApiConstants.mainSiteUrl + "forums/profile.php?do=requestusername";

                // Runs after the constants are updated, because it stores apiBaseUrl and
                // mainSiteUrl.
                saveEnvironment(isProduction);
                Toast.makeText(getActivity(), "Pointing to " + strName + " and logging you out.", Toast.LENGTH_LONG).show();

                // Recreate the services so they use the new environment.
                ServiceHelper.reset();
                ServiceHelper.getService();
                RetrofitFactory.resetRetrofitBuilder();
                RetrofitFactory.createService(EvlaroApiServices.class);

                // Ends with the logout confirmation, which logoutTap shows only while
                // AppPreferences.authKey is set.
                logoutTap();
            }
        });

        builder.show();
    }


    /**
     * Stores the current base URL and site URL. Production stores use_persistent_environment as
     * false; every other environment stores it as true.
     */
    void saveEnvironment(boolean isProduction) {
        // Each AppConfig write reloads ApiConstants from the stored keys, so the site URL is read
        // before the first write.
        String mainSiteUrl = ApiConstants.mainSiteUrl;
        AppConfig.setString("base_url", ApiConstants.apiBaseUrl);
        AppConfig.setString("main_site_url", mainSiteUrl);
        if (isProduction) {
            AppConfig.setBoolean("use_persistent_environment", false);
        } else {
            AppConfig.setBoolean("use_persistent_environment", true);
        }
    }

    /**
     * Builds the picker's entries in display order: twenty numbered runway hosts, then Production,
     * then eight named development hosts, 29 entries in all.
     */
    private void addEnvironments(ArrayList<Environment> environments) {
        for (int i = 1; i <= 20; i++) {
            Environment environment = new Environment();
            environment.setName("Runway" + i);
            environment.setUrl("http://runway" + i + ".dev.example/");
            environments.add(environment);
        }

        Environment environmentProd = new Environment();
        environmentProd.setName("Production");
        environmentProd.setUrl("https://api-android.shop.example/");
        environments.add(environmentProd);

        Environment environmentAlice = new Environment();
        environmentAlice.setName("Alice");
        environmentAlice.setUrl("http://alice.dev.example/");
        environments.add(environmentAlice);

        Environment environmentBob = new Environment();
        environmentBob.setName("Bob");
        environmentBob.setUrl("http://bob.dev.example/");
        environments.add(environmentBob);

        Environment environmentCarol = new Environment();
        environmentCarol.setName("Carol");
        environmentCarol.setUrl("http://carol.dev.example/");
        environments.add(environmentCarol);

        Environment environmentDave = new Environment();
        environmentDave.setName("Dave");
        environmentDave.setUrl("http://dave.dev.example/");
        environments.add(environmentDave);

        Environment environmentErin = new Environment();
        environmentErin.setName("Erin");
        environmentErin.setUrl("http://erin.vm.example/");
        environments.add(environmentErin);

        Environment environmentFrank = new Environment();
        environmentFrank.setName("Frank");
        environmentFrank.setUrl("http://frank.dev.example/");
        environments.add(environmentFrank);

        Environment environmentGrace = new Environment();
        environmentGrace.setName("Grace");
        environmentGrace.setUrl("http://grace.dev.example/");
        environments.add(environmentGrace);

        Environment environmentHeidi = new Environment();
        environmentHeidi.setName("Heidi");
        environmentHeidi.setUrl("http://heidi.dev.example/");
        environments.add(environmentHeidi);
    }

    /**
     * Each select method highlights exactly one of the three level labels and paints the other two
     * with the options color.
     */
    private void selectFiredealsOnly() {
        hottestFiredealsText.setTextColor(optionsColor);
        firedealsOnlyText.setTextColor(highlightColor);
        frontpageDealsText.setTextColor(optionsColor);
    }

    private void selectFrontpageDeals() {
        hottestFiredealsText.setTextColor(optionsColor);
        firedealsOnlyText.setTextColor(optionsColor);
        frontpageDealsText.setTextColor(highlightColor);
    }

    private void selectHottestFiredeals() {
        hottestFiredealsText.setTextColor(highlightColor);
        firedealsOnlyText.setTextColor(optionsColor);
        frontpageDealsText.setTextColor(optionsColor);
    }

    /**
     * Section titles and the version text take fonts held in EvlaroApplication.Fonts.
     */
    private void applyTypefaces() {
        generalSettingsText.setTypeface(EvlaroApplication.Fonts.openSansBold);
        pushNotificationSettingsText.setTypeface(EvlaroApplication.Fonts.openSansBold);
        extrasText.setTypeface(EvlaroApplication.Fonts.openSansBold);
        versionsLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        versionsText.setTypeface(EvlaroApplication.Fonts.openSansBold);
    }

    @OnCheckedChanged
    public void showExpiredTap() {
        Log.d(logTag, "showExpiredTap()...");
        // After setup, the new value is stored and FrontpageTabFragment.resetCache is called, so
        // the cache is cleared every time this filter changes.
        if(!initializing) {
            Log.d(logTag, "showExpiredTap() - !onCreate");
            AppPreferences.setBoolean("evlaro_show_expired", showExpiredDealsSwitch.isChecked());
            FrontpageTabFragment.resetCache();
        }
    }

    @OnClick
    public void termsOfUseTap() {
        // Same browser fallback as legalTap, for the terms page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConstants.mainSiteUrl + "corp/terms-of-service.html"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }
    }

    /**
     * Highlights the label for the position and, after setup, stores the matching mode, sends the
     * full alert state and logs an analytics action. Position 0 maps to modeLimit, 1 to
     * modeSecondary, and any other value to modeDefault. Example: dragging to 1 stores
     * modeSecondary, and enablePushNotifications then sends modeSecondary as the frontpage level
     * if frontpage alerts are on.
     */
    private void onFiredealsSliderChanged(int progress) {
        if (progress == hottestFiredealsLevel) {
            selectHottestFiredeals();
            if (!initializing) {
                AppPreferences.setInt("evlaro_firedeals", AppPreferences.modeLimit);
                enablePushNotifications(true);
                AnalyticsTracker.logAction("Settings:PushSlider:Hottest Firedeals");
            }
        } else if (progress == firedealsLevel) {
            selectFiredealsOnly();
            if (!initializing) {
                AppPreferences.setInt("evlaro_firedeals", AppPreferences.modeSecondary);
                enablePushNotifications(true);
                AnalyticsTracker.logAction("Settings:PushSlider:Firedeals");
            }
        } else {
            selectFrontpageDeals();
            if (!initializing) {
                AppPreferences.setInt("evlaro_firedeals", AppPreferences.modeDefault);
                enablePushNotifications(true);
                AnalyticsTracker.logAction("Settings:PushSlider:Frontpage Deals");
            }
        }

    }

    @OnCheckedChanged
    public void collapsibleNavTap() {
        Log.d(logTag, "collapsibleNavTap()...");
        // Stores the choice only after setup.
        if(!initializing) {
            Log.d(logTag, "collapsibleNavTap() - !onCreate");
            AppPreferences.setBoolean("evlaro_collapsible_nav", collapsibleNavSwitch.isChecked());
        }
    }

    @OnCheckedChanged
    public void useInAppBrowserTap() {
        Log.d(logTag, "inAppBrowserTap()...");
        if(!initializing) {
            Log.d(logTag, "inAppBrowserTap() - !onCreate");

            // Logs enable or disable before storing the value.
            if (useInAppBrowserSwitch.isChecked()) {
                AnalyticsTracker.logAction("Settings:InAppBrowser:Enable");
            } else {
                AnalyticsTracker.logAction("Settings:InAppBrowser:Disable");
            }

            AppPreferences.setBoolean("evlaro_inapp_browser", useInAppBrowserSwitch.isChecked());
        }
    }

    @OnCheckedChanged
    public void notificationSoundTap() {
        Log.d(logTag, "notificationSoundTap()...");
        if(!initializing) {
            Log.d(logTag, "notificationSoundTap() - !onCreate");
            AppConfig.setBoolean("notification_sound", notificationSoundSwitch.isChecked());
            // Besides the switch value, every change after setup sets
            // push_indicator_settings_changed to true.
            AppConfig.setBoolean("push_indicator_settings_changed", true); //Push alerts preferences has changed

            if (notificationSoundSwitch.isChecked()) {
                AnalyticsTracker.logAction("Settings:PushSound:Enable");
            } else {
                AnalyticsTracker.logAction("Settings:PushSound:Disable");
            }
        }
    }

    @OnCheckedChanged
    public void notificationVibrationTap() {
        Log.d(logTag, "notificationVibrationTap()...");
        if(!initializing) {
            Log.d(logTag, "notificationVibrationTap() - !onCreate");
            AppConfig.setBoolean("notification_vibration", notificationVibrationSwitch.isChecked());
            // Same pattern as notificationSoundTap, for vibration.
            AppConfig.setBoolean("push_indicator_settings_changed", true); //Push alerts preferences has changed

            if (notificationVibrationSwitch.isChecked()) {
                AnalyticsTracker.logAction("Settings:PushVibration:Enable");
            } else {
                AnalyticsTracker.logAction("Settings:PushVibration:Disable");
            }
        }
    }

    @OnCheckedChanged
    public void notificationLightTap() {
        Log.d(logTag, "notificationLightTap()...");
        if(!initializing) {
            Log.d(logTag, "notificationLightTap() - !onCreate");
            AppConfig.setBoolean("notification_light", notificationLightSwitch.isChecked());
            // Same pattern as notificationSoundTap, for the notification light.
            AppConfig.setBoolean("push_indicator_settings_changed", true); //Push alerts preferences has changed

            if (notificationLightSwitch.isChecked()) {
                AnalyticsTracker.logAction("Settings:PushLight:Enable");
            } else {
                AnalyticsTracker.logAction("Settings:PushLight:Disable");
            }
        }
    }

    @OnClick
    public void rateThisAppTap() {
        // User clicked the Rate This App option, launch intent to Google Play Store.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.evlaro.android"));
        // Same browser fallback as legalTap, for the app's store page.
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }
    }

    @OnClick
    public void openPreferenceCenter() {
        FragmentTransaction ft;
        try {
            // The fragment is created by class name through reflection and has to be a
            // DealOutclickFragment: a failed cast to set its parent is not covered by the catch
            // blocks. The back stack entry is named after the simple class name, here
            // FpPreferenceCenterFragment.
            String className = "net.evlaro.android.deals.preferences.FpPreferenceCenterFragment";
            Fragment frag = (Fragment) Class.forName(className).newInstance();
            ((DealOutclickFragment) frag).setParent(this);
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.tab_fragment, frag).addToBackStack(className.substring(className.lastIndexOf('.') + 1));
            ft.commit();
            // With a NavigationPage host, the off-canvas panel is hidden and the filters cleared
            // after the transaction.
            if (getActivity() instanceof NavigationPage) {
                NavigationPage navPage = ((NavigationPage) getActivity());

                // Hide off canvas.
                navPage.hideOffCanvas();
                // Clear filters.
                navPage.clearFilters();
            }
        } catch (ClassNotFoundException e) {
            // Lookup and construction failures are only logged, and the screen stays as it is.
            Log.e(logTag, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(logTag, e.toString());
        } catch (java.lang.InstantiationException e) {
            Log.e(logTag, e.toString());
        }
    }

    @OnClick
    public void giveFeedbackTap() {
        Log.d(logTag, "favoritesTap");

        FragmentTransaction ft;
        try {
            // Same reflective pattern as openPreferenceCenter; the back stack entry is named
            // FeedbackFragment.
            String className = "net.evlaro.android.more.feedback.FeedbackFragment";
            Fragment frag = (Fragment) Class.forName(className).newInstance();
            ((DealOutclickFragment) frag).setParent(this);
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.tab_fragment, frag).addToBackStack(className.substring(className.lastIndexOf('.') + 1));
            ft.commit();
        } catch (ClassNotFoundException e) {
            Log.e(logTag, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(logTag, e.toString());
        } catch (java.lang.InstantiationException e) {
            Log.e(logTag, e.toString());
        }

    }

    @OnClick
    public void logoutTap() {
        // Does nothing when no auth key is stored. Otherwise it shows a yes-or-no confirmation
        // with green button text, and the no button only dismisses it.
        if (AppPreferences.authKey != null) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.log_out)
                    .content(R.string.confirm_logout)
                    .positiveText(R.string.yes)
                    .positiveColor(getActivity().getResources().getColor(R.color.material_design_green))
                    .negativeText(R.string.no)
                    .negativeColor(getActivity().getResources().getColor(R.color.material_design_green))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Confirming runs the logout in order: drops the email web view cache,
                            // logs out of the Button SDK, clears the stored search history, tells
                            // the host, runs the shared logout and then routes to login.
                            dialog.dismiss();
                            emailSettingsWebView.clearCache(true);

                            // Log out the user.
                            com.rallelio.sdk.Button.getButton(getActivity()).logout();

                            //clear search_history
                            AppConfig.setString("search_history_json", null);
                            if (getActivity() != null) {
                                ((NavigationPage) getActivity()).onUserLoggedOut();
                            }

                            EvlaroUtils.logout(getActivity());

                            navigateToLoginIfLoggedOut();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    public void navigateToLoginIfLoggedOut() {
        // Acts only when no auth key is stored.
        if (AppPreferences.authKey == null) {
            Intent loginIntent;
            // The onboarding route runs at most once, because the onboarding flag stored here
            // fails this check the next time. That route also finishes the host activity, while
            // the login route opens on top of it.
            if (AppPreferences.firstLaunchMenu && AppPreferences.routeToScreen != null && !AppPreferences.onboarding) {
                AppPreferences.setBoolean("onboarding", true);
                loginIntent = new Intent(getActivity(), OnboardingWelcome.class);
                getActivity().finish();
            } else {
                loginIntent = new Intent(getActivity(), LoginActivity.class);
            }
            startActivity(loginIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Activate and show the bottom navigation unless it should stay hidden.
        if (getActivity() instanceof NavigationPage) {
            NavigationPage navigationPage = (NavigationPage) getActivity();

            // The host's hidden state decides whether the bottom navigation is activated and shown
            // or kept hidden. Activating it here pairs with the deactivation in onPause.
            if (!navigationPage.isBottomNavigationHidden()) {
                navigationPage.activateBottomNavigation();
                navigationPage.showBottomNavigation();
            } else {
                navigationPage.hideBottomNavigation();
            }
        }

        // Runs on every resume, so changes made on the system channel settings screen show up when
        // the user returns. Per-channel settings exist from API level O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateChannelSettings();
        } else {
            showLegacyNotificationSettings();
        }
    }

    /**
     * Shows the in-app sound, vibration and light rows and re-checks them from AppConfig. Because
     * initializing is false by now, a switch whose state differs fires its handler, which writes
     * the value back and marks the push indicator settings as changed.
     */
    private void showLegacyNotificationSettings() {
        notificationSoundSwitch.setVisibility(View.VISIBLE);
        notificationVibrationSwitch.setVisibility(View.VISIBLE);
        notificationLightSwitch.setVisibility(View.VISIBLE);
        notificationSoundText.setVisibility(View.VISIBLE);
        notificationVibrationText.setVisibility(View.VISIBLE);
        notificationLightText.setVisibility(View.VISIBLE);
        divider9.setVisibility(View.VISIBLE);
        divider10.setVisibility(View.VISIBLE);
        divider11.setVisibility(View.VISIBLE);

        notificationSoundSwitch.setChecked(AppConfig.notificationSound);
        notificationVibrationSwitch.setChecked(AppConfig.notificationVibration);
        notificationLightSwitch.setChecked(AppConfig.notificationLight);
    }

    /**
     * Copies the frontpage channel's system state into the stored frontpage flag and shows the
     * slider section only while that channel is on. The in-app frontpage, deal-alert and forum
     * switches are always hidden here, and the channel links are shown in their place.
     */
    private void updateChannelSettings() {
        if (EvlaroUtils.isChannelEnabled(getString(R.string.notifications_channel_id_frontpage), getContext())) {
            AppPreferences.setBoolean("evlaro_fp_notifications", true);
            pushNotificationSettingsText.setVisibility(View.VISIBLE);
            firedealsSeekbar.setVisibility(View.VISIBLE);
            firedealsLayout.setVisibility(View.VISIBLE);
            combineFrontpageText.setVisibility(View.VISIBLE);
            combineFrontpageSwitch.setVisibility(View.VISIBLE);
            divider5.setVisibility(View.VISIBLE);
            divider6.setVisibility(View.VISIBLE);
        } else {
            AppPreferences.setBoolean("evlaro_fp_notifications", false);
            pushNotificationSettingsText.setVisibility(View.GONE);
            firedealsSeekbar.setVisibility(View.GONE);
            firedealsLayout.setVisibility(View.GONE);
            combineFrontpageText.setVisibility(View.GONE);
            combineFrontpageSwitch.setVisibility(View.GONE);
            divider5.setVisibility(View.GONE);
            divider6.setVisibility(View.GONE);
        }

        // The section title names frontpage push settings, since the slider section is the only
        // push control left in this layout.
        pushNotificationSettingsText.setText(R.string.frontpage_push_notification_settings);
        frontpageNotificationsText.setVisibility(View.GONE);
        frontpageNotificationsSwitch.setVisibility(View.GONE);
        dealAlertsText.setVisibility(View.GONE);
        dealAlertNotificationsSwitch.setVisibility(View.GONE);
        divider7.setVisibility(View.GONE);
        forumNotificationsText.setVisibility(View.GONE);
        forumNotificationsSwitch.setVisibility(View.GONE);
        divider8.setVisibility(View.GONE);

        neoPushSettingsLayout.setVisibility(View.VISIBLE);
    }

    @OnClick
    public void launchFrontpagePushSettings() {
        // The constant exists from API level 26; the lint suppression covers its use because these
        // links sit in the layout that only updateChannelSettings shows.
        @SuppressLint("InlinedApi") String action = android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS;
        Intent settingsIntent = new Intent(action);
        settingsIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        settingsIntent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, getString(R.string.notifications_channel_id_frontpage));
        startActivity(settingsIntent);
    }

    @OnClick
    public void launchDealAlertPushSettings() {
        // Same as launchFrontpagePushSettings, for the deal-alert channel.
        @SuppressLint("InlinedApi") String action = android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS;
        Intent settingsIntent = new Intent(action);
        settingsIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        settingsIntent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, getString(R.string.notifications_channel_id_deal_alerts));
        startActivity(settingsIntent);
    }

    @OnClick
    public void launchForumPushSettings() {
        // Same as launchFrontpagePushSettings, for the forum channel.
        @SuppressLint("InlinedApi") String action = android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS;
        Intent settingsIntent = new Intent(action);
        settingsIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        settingsIntent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, getString(R.string.notifications_channel_id_forum_notifications));
        startActivity(settingsIntent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deactivate bottom navigation.
        if (getActivity() instanceof NavigationPage) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            // Pairs with the activation in onResume, so the bottom navigation is inactive while
            // this screen is paused.
            navigationPage.deactivateBottomNavigation();
        }
    }

    /**
     * Shows the stored values again (the search bar calls it when it returns to this screen's
     * title). Like the setup pass in onCreateView, it runs with initializing set, so the guarded
     * handlers neither store nor send anything.
     */
    public void refreshSettings() {
        if (getView() == null) {
            return;
        }
        initializing = true;
        displayImagesSwitch.setChecked(AppPreferences.listImages);
        showExpiredDealsSwitch.setChecked(AppPreferences.showExpired);
        midnightThemeSwitch.setChecked(AppPreferences.midnightTheme);
        collapsibleNavSwitch.setChecked(AppPreferences.collapsibleNav);
        useInAppBrowserSwitch.setChecked(AppPreferences.inAppBrowser);
        firedealsSeekbar.setProgress(applyFiredealsSelection());
        initializing = false;
    }

    public void showOtherSettings() {
        // Restores the main list and hides the email view; the bottom navigation is left as it is.
        otherSettingsLayout.setVisibility(View.VISIBLE);
        emailSettingsLayout.setVisibility(View.GONE);
    }
}
