/*
 * Wires a SettingsFragment to the views of its inflated layout: each target field is looked up by
 * resource id under the given root and cast to its declared type, and taps or toggles are routed
 * back to target methods. Switches report through CompoundButton.OnCheckedChangeListener, which
 * first passes the button and its new state to HeapInternal.captureClick and then calls a
 * no-argument target method. Labels and row layouts use DebouncingOnClickListener instead. All
 * work happens once, in the constructor, so the layout must be fully inflated before it runs, and
 * any id missing from it stops binding with an exception.
 */
package net.evlaro.android.more.settings;

import androidx.constraintlayout.widget.ConstraintLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.heapanalytics.android.internal.HeapInternal;

import net.evlaro.android.R;
import net.evlaro.android.utility.SDWebView;

/**
 * Holds the fragment being bound and a reference to every view that received a listener; the
 * target's own fields receive the looked-up views directly.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * The anonymous listeners capture the final constructor parameter, not this field, so both point
   * at the same fragment only because the constructor assigns it first.
   */
  private SettingsFragment target;

  /**
   * Each ...View field below stores the exact view a listener was attached to, including row
   * layouts such as legalLabelLayoutView that have no matching field on the target.
   */
  private View dealAlertNotificationsSwitchView;

  private View displayImagesSwitchView;

  private View forumNotificationsSwitchView;

  private View combineFrontpageSwitchView;

  private View notificationSoundSwitchView;

  private View notificationVibrationSwitchView;

  private View notificationLightSwitchView;

  private View showExpiredSwitchView;

  private View midnightThemeSwitchView;

  private View frontpageNotificationsSwitchView;

  private View hottestFiredealsLabelView;

  private View firedealsOnlyLabelView;

  private View frontpageDealsLabelView;

  private View collapsibleNavSwitchView;

  private View neoFrontpagePushSettingsView;

  private View neoDealAlertPushSettingsView;

  private View neoForumPushSettingsView;

  private View useInAppBrowserSwitchView;

  private View copyrightLabelView;

  private View legalLabelLayoutView;

  private View privacyPolicyLayoutView;

  private View versionLayoutView;

  private View termsOfUseLayoutView;

  private View rateThisAppLayoutView;

  private View fpPreferencesLabelLayoutView;

  private View giveFeedbackLayoutView;

  private View logoutLabelLayoutView;

  /**
   * Runs every lookup in a fixed sequence with source as the root whose subtree holds all ids; a
   * failure partway leaves the target with only the fields assigned before it and listeners on
   * only the earlier views.
   */
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType finds and casts in one call; the quoted string only feeds the error
    // message, naming the field when the id is absent or the view has another type.
    target.generalSettingsText = Utils.findRequiredViewAsType(source, R.id.general_settings, "field 'generalSettingsText'", TextView.class);
    target.pushNotificationSettingsText = Utils.findRequiredViewAsType(source, R.id.push_notification_settings, "field 'pushNotificationSettingsText'", TextView.class);
    target.extrasText = Utils.findRequiredViewAsType(source, R.id.extras, "field 'extrasText'", TextView.class);
    target.emailSettingsText = Utils.findRequiredViewAsType(source, R.id.email_settings, "field 'emailSettingsText'", TextView.class);
    // Bound as a ConstraintLayout, so changing this view's type in the layout fails here at bind
    // time rather than at a later use.
    target.emailSettingsTextLayout = Utils.findRequiredViewAsType(source, R.id.email_settings_text_layout, "field 'emailSettingsTextLayout'", ConstraintLayout.class);
    // For views that have both a field and a handler, the lookup and the cast are split so the
    // same view object stays in `view` for the listener below; the description names both field
    // and method so an error points at both.
    view = Utils.findRequiredView(source, R.id.deal_alert_notifications_switch, "field 'dealAlertNotificationsSwitch' and method 'dealAlertNotificationsTap'");
    // castView checks the found view against Switch and throws IllegalStateException for any other
    // type.
    target.dealAlertNotificationsSwitch = Utils.castView(view, R.id.deal_alert_notifications_switch, "field 'dealAlertNotificationsSwitch'", Switch.class);
    // Stored before the listener is attached, so the binding holds the same instance the target
    // field points to.
    dealAlertNotificationsSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The analytics capture runs before the target handler, so the toggle is recorded even if
        // dealAlertNotificationsTap throws.
        HeapInternal.captureClick(button, isChecked);
        // The handler takes no arguments, so it must read the new state from
        // target.dealAlertNotificationsSwitch itself. The listener fires whenever the checked
        // state changes, including from setChecked in code, so restoring saved state in the
        // fragment also runs this handler.
        target.dealAlertNotificationsTap();
      }
    });
    // Same pattern as the deal alert switch: every change of display_images_switch, from the user
    // or from setChecked, reaches displayImagesTap after captureClick.
    view = Utils.findRequiredView(source, R.id.display_images_switch, "field 'displayImagesSwitch' and method 'displayImagesTap'");
    target.displayImagesSwitch = Utils.castView(view, R.id.display_images_switch, "field 'displayImagesSwitch'", Switch.class);
    displayImagesSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.displayImagesTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.forum_notifications_switch, "field 'forumNotificationsSwitch' and method 'forumNotificationsTap'");
    target.forumNotificationsSwitch = Utils.castView(view, R.id.forum_notifications_switch, "field 'forumNotificationsSwitch'", Switch.class);
    forumNotificationsSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.forumNotificationsTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.combine_frontpage_switch, "field 'combineFrontpageSwitch' and method 'combineFrontpageTap'");
    target.combineFrontpageSwitch = Utils.castView(view, R.id.combine_frontpage_switch, "field 'combineFrontpageSwitch'", Switch.class);
    combineFrontpageSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.combineFrontpageTap();
      }
    });
    // Sound, vibration and light each get their own switch, listener and handler, so toggling one
    // never calls the others' handlers.
    view = Utils.findRequiredView(source, R.id.notifications_sound_switch, "field 'notificationSoundSwitch' and method 'notificationSoundTap'");
    target.notificationSoundSwitch = Utils.castView(view, R.id.notifications_sound_switch, "field 'notificationSoundSwitch'", Switch.class);
    notificationSoundSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.notificationSoundTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.notifications_vibration_switch, "field 'notificationVibrationSwitch' and method 'notificationVibrationTap'");
    target.notificationVibrationSwitch = Utils.castView(view, R.id.notifications_vibration_switch, "field 'notificationVibrationSwitch'", Switch.class);
    notificationVibrationSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.notificationVibrationTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.notifications_light_switch, "field 'notificationLightSwitch' and method 'notificationLightTap'");
    target.notificationLightSwitch = Utils.castView(view, R.id.notifications_light_switch, "field 'notificationLightSwitch'", Switch.class);
    notificationLightSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.notificationLightTap();
      }
    });
    // The target field here is showExpiredDealsSwitch while the id and the binding field use
    // show_expired / showExpiredSwitchView, so a rename must touch each name separately.
    view = Utils.findRequiredView(source, R.id.show_expired_switch, "field 'showExpiredDealsSwitch' and method 'showExpiredTap'");
    target.showExpiredDealsSwitch = Utils.castView(view, R.id.show_expired_switch, "field 'showExpiredDealsSwitch'", Switch.class);
    showExpiredSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.showExpiredTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.midnight_theme_switch, "field 'midnightThemeSwitch' and method 'midnightThemeTap'");
    target.midnightThemeSwitch = Utils.castView(view, R.id.midnight_theme_switch, "field 'midnightThemeSwitch'", Switch.class);
    midnightThemeSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.midnightThemeTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.frontpage_notifications_switch, "field 'frontpageNotificationsSwitch' and method 'frontpageNotificationsTap'");
    target.frontpageNotificationsSwitch = Utils.castView(view, R.id.frontpage_notifications_switch, "field 'frontpageNotificationsSwitch'", Switch.class);
    frontpageNotificationsSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.frontpageNotificationsTap();
      }
    });
    // firedealsSeekbar gets a field but no listener from this binding; any progress callback for
    // it has to be set by the fragment.
    target.firedealsSeekbar = Utils.findRequiredViewAsType(source, R.id.firedeals_seekbar, "field 'firedealsSeekbar'", SeekBar.class);
    // These three TextViews are both fields and click targets, calling hottestFiredealsTap,
    // firedealsTap and frontpageDealsTap respectively.
    view = Utils.findRequiredView(source, R.id.hottest_firedeals_label, "field 'hottestFiredealsText' and method 'hottestFiredealsTap'");
    target.hottestFiredealsText = Utils.castView(view, R.id.hottest_firedeals_label, "field 'hottestFiredealsText'", TextView.class);
    hottestFiredealsLabelView = view;
    // DebouncingOnClickListener shares one enabled flag across all its instances and re-enables it
    // from a message posted to the view, so two taps landing before that message runs, even on
    // different debounced views, run only the first handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Unlike the switches, label and row clicks are not passed to HeapInternal.captureClick by
        // this binding.
        target.hottestFiredealsTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.firedeals_only_label, "field 'firedealsOnlyText' and method 'firedealsTap'");
    target.firedealsOnlyText = Utils.castView(view, R.id.firedeals_only_label, "field 'firedealsOnlyText'", TextView.class);
    firedealsOnlyLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.firedealsTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.frontpage_deals_label, "field 'frontpageDealsText' and method 'frontpageDealsTap'");
    target.frontpageDealsText = Utils.castView(view, R.id.frontpage_deals_label, "field 'frontpageDealsText'", TextView.class);
    frontpageDealsLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.frontpageDealsTap();
      }
    });
    // These labels are bound as fields only; they get no listener, so taps on them are not routed
    // anywhere by this binding.
    target.displayImagesText = Utils.findRequiredViewAsType(source, R.id.display_images_label, "field 'displayImagesText'", TextView.class);
    target.showExpiredText = Utils.findRequiredViewAsType(source, R.id.show_expired_label, "field 'showExpiredText'", TextView.class);
    target.midnightThemeText = Utils.findRequiredViewAsType(source, R.id.midnight_theme_label, "field 'midnightThemeText'", TextView.class);
    target.collapsibleNavText = Utils.findRequiredViewAsType(source, R.id.collapsible_nav_label, "field 'collapsibleNavText'", TextView.class);
    // Only the switch calls collapsibleNavTap; collapsibleNavText above is bound as text alone.
    view = Utils.findRequiredView(source, R.id.collapsible_nav_switch, "field 'collapsibleNavSwitch' and method 'collapsibleNavTap'");
    target.collapsibleNavSwitch = Utils.castView(view, R.id.collapsible_nav_switch, "field 'collapsibleNavSwitch'", Switch.class);
    collapsibleNavSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.collapsibleNavTap();
      }
    });
    // The three neo push entries are TextView fields that also call launchFrontpagePushSettings,
    // launchDealAlertPushSettings and launchForumPushSettings on a debounced click.
    view = Utils.findRequiredView(source, R.id.neo_frontpage_push_settings, "field 'neoFrontpagePushText' and method 'launchFrontpagePushSettings'");
    target.neoFrontpagePushText = Utils.castView(view, R.id.neo_frontpage_push_settings, "field 'neoFrontpagePushText'", TextView.class);
    neoFrontpagePushSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.launchFrontpagePushSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.neo_deal_alert_push_settings, "field 'neoDealAlertPushText' and method 'launchDealAlertPushSettings'");
    target.neoDealAlertPushText = Utils.castView(view, R.id.neo_deal_alert_push_settings, "field 'neoDealAlertPushText'", TextView.class);
    neoDealAlertPushSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.launchDealAlertPushSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.neo_forum_push_settings, "field 'neoForumPushText' and method 'launchForumPushSettings'");
    target.neoForumPushText = Utils.castView(view, R.id.neo_forum_push_settings, "field 'neoForumPushText'", TextView.class);
    neoForumPushSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.launchForumPushSettings();
      }
    });
    target.useInAppBrowserText = Utils.findRequiredViewAsType(source, R.id.use_in_app_browser_label, "field 'useInAppBrowserText'", TextView.class);
    // The switch id is use_inapp_browser_switch while its label is use_in_app_browser_label; each
    // must match the layout's spelling exactly or the lookup throws.
    view = Utils.findRequiredView(source, R.id.use_inapp_browser_switch, "field 'useInAppBrowserSwitch' and method 'useInAppBrowserTap'");
    target.useInAppBrowserSwitch = Utils.castView(view, R.id.use_inapp_browser_switch, "field 'useInAppBrowserSwitch'", Switch.class);
    useInAppBrowserSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        HeapInternal.captureClick(button, isChecked);
        target.useInAppBrowserTap();
      }
    });
    // These *_label views sit beside the switches bound above but receive no handler; toggling
    // happens only through the switches.
    target.dealAlertsText = Utils.findRequiredViewAsType(source, R.id.deal_alert_notifications_label, "field 'dealAlertsText'", TextView.class);
    target.frontpageNotificationsText = Utils.findRequiredViewAsType(source, R.id.frontpage_notifications_label, "field 'frontpageNotificationsText'", TextView.class);
    target.forumNotificationsText = Utils.findRequiredViewAsType(source, R.id.forum_notifications_label, "field 'forumNotificationsText'", TextView.class);
    target.combineFrontpageText = Utils.findRequiredViewAsType(source, R.id.combine_frontpage_label, "field 'combineFrontpageText'", TextView.class);
    target.notificationSoundText = Utils.findRequiredViewAsType(source, R.id.notifications_sound_label, "field 'notificationSoundText'", TextView.class);
    target.notificationVibrationText = Utils.findRequiredViewAsType(source, R.id.notifications_vibration_label, "field 'notificationVibrationText'", TextView.class);
    target.notificationLightText = Utils.findRequiredViewAsType(source, R.id.notifications_light_label, "field 'notificationLightText'", TextView.class);
    target.rateThisAppText = Utils.findRequiredViewAsType(source, R.id.rate_this_app_label, "field 'rateThisAppText'", TextView.class);
    target.giveFeedbackText = Utils.findRequiredViewAsType(source, R.id.give_feedback_label, "field 'giveFeedbackText'", TextView.class);
    target.termsOfUseText = Utils.findRequiredViewAsType(source, R.id.terms_of_use_label, "field 'termsOfUseText'", TextView.class);
    target.privacyPolicyText = Utils.findRequiredViewAsType(source, R.id.privacy_policy_label, "field 'privacyPolicyText'", TextView.class);
    target.legalText = Utils.findRequiredViewAsType(source, R.id.legal_label, "field 'legalText'", TextView.class);
    target.logoutText = Utils.findRequiredViewAsType(source, R.id.logout_label, "field 'logoutText'", TextView.class);
    target.versionsLabel = Utils.findRequiredViewAsType(source, R.id.version_label, "field 'versionsLabel'", TextView.class);
    target.versionsText = Utils.findRequiredViewAsType(source, R.id.version, "field 'versionsText'", TextView.class);
    // scrollView is typed as ScrollView, so replacing it with another scroll container in the
    // layout would fail the cast here.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.settings_scrollview, "field 'scrollView'", ScrollView.class);
    view = Utils.findRequiredView(source, R.id.copyright_label, "field 'copyrightText' and method 'changeAdobeConfig'");
    target.copyrightText = Utils.castView(view, R.id.copyright_label, "field 'copyrightText'", TextView.class);
    copyrightLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.changeAdobeConfig();
      }
    });
    target.fpPreferencesLabel = Utils.findRequiredViewAsType(source, R.id.fp_preferences_label, "field 'fpPreferencesLabel'", TextView.class);
    // Dividers are fetched with findRequiredView and no cast, so any View type satisfies them, but
    // every id from divider_minus_one through divider_eighteen plus the three neo dividers must
    // exist in the layout.
    target.dividerMinus1 = Utils.findRequiredView(source, R.id.divider_minus_one, "field 'dividerMinus1'");
    target.divider0 = Utils.findRequiredView(source, R.id.divider_zero, "field 'divider0'");
    target.divider1 = Utils.findRequiredView(source, R.id.divider_one, "field 'divider1'");
    target.divider2 = Utils.findRequiredView(source, R.id.divider_two, "field 'divider2'");
    target.divider3 = Utils.findRequiredView(source, R.id.divider_three, "field 'divider3'");
    target.divider4 = Utils.findRequiredView(source, R.id.divider_four, "field 'divider4'");
    target.divider5 = Utils.findRequiredView(source, R.id.divider_five, "field 'divider5'");
    target.divider6 = Utils.findRequiredView(source, R.id.divider_six, "field 'divider6'");
    target.divider7 = Utils.findRequiredView(source, R.id.divider_seven, "field 'divider7'");
    target.divider8 = Utils.findRequiredView(source, R.id.divider_eight, "field 'divider8'");
    target.divider9 = Utils.findRequiredView(source, R.id.divider_nine, "field 'divider9'");
    target.divider10 = Utils.findRequiredView(source, R.id.divider_ten, "field 'divider10'");
    target.divider11 = Utils.findRequiredView(source, R.id.divider_eleven, "field 'divider11'");
    target.divider12 = Utils.findRequiredView(source, R.id.divider_twelve, "field 'divider12'");
    target.divider13 = Utils.findRequiredView(source, R.id.divider_thirteen, "field 'divider13'");
    target.divider14 = Utils.findRequiredView(source, R.id.divider_fourteen, "field 'divider14'");
    target.divider15 = Utils.findRequiredView(source, R.id.divider_fifteen, "field 'divider15'");
    target.divider16 = Utils.findRequiredView(source, R.id.divider_sixteen, "field 'divider16'");
    target.divider17 = Utils.findRequiredView(source, R.id.divider_seventeen, "field 'divider17'");
    target.divider18 = Utils.findRequiredView(source, R.id.divider_eighteen, "field 'divider18'");
    target.neoFrontpageDivider = Utils.findRequiredView(source, R.id.neo_frontpage_push_divider, "field 'neoFrontpageDivider'");
    target.neoDealAlertDivider = Utils.findRequiredView(source, R.id.neo_deal_alert_divider, "field 'neoDealAlertDivider'");
    target.neoForumDivider = Utils.findRequiredView(source, R.id.neo_forum_push_divider, "field 'neoForumDivider'");
    // Container types are fixed here: other_settings_layout, neo_push_settings_layout and
    // firedeals_layout as ConstraintLayout, email_settings_layout as RelativeLayout.
    target.otherSettingsLayout = Utils.findRequiredViewAsType(source, R.id.other_settings_layout, "field 'otherSettingsLayout'", ConstraintLayout.class);
    target.emailSettingsLayout = Utils.findRequiredViewAsType(source, R.id.email_settings_layout, "field 'emailSettingsLayout'", RelativeLayout.class);
    // The view under email_settings_webview must be an SDWebView; a plain WebView in the layout
    // would fail the cast here.
    target.emailSettingsWebView = Utils.findRequiredViewAsType(source, R.id.email_settings_webview, "field 'emailSettingsWebView'", SDWebView.class);
    target.neoPushSettingsLayout = Utils.findRequiredViewAsType(source, R.id.neo_push_settings_layout, "field 'neoPushSettingsLayout'", ConstraintLayout.class);
    target.firedealsLayout = Utils.findRequiredViewAsType(source, R.id.firedeals_layout, "field 'firedealsLayout'", ConstraintLayout.class);
    // From here on, the views are row layouts bound only for their click handler, with no target
    // field, so the description names just the method.
    view = Utils.findRequiredView(source, R.id.legal_label_layout, "method 'legalTap'");
    // Only this binding keeps a reference to the row layout; the fragment cannot reach it through
    // a field.
    legalLabelLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.legalTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy_policy_layout, "method 'privacyPolicyTap'");
    privacyPolicyLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.privacyPolicyTap();
      }
    });
    // Tapping the version row calls changeEnvironment; version_label and version were bound
    // separately as plain text above.
    view = Utils.findRequiredView(source, R.id.version_layout, "method 'changeEnvironment'");
    versionLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.changeEnvironment();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms_of_use_layout, "method 'termsOfUseTap'");
    termsOfUseLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.termsOfUseTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_this_app_layout, "method 'rateThisAppTap'");
    rateThisAppLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.rateThisAppTap();
      }
    });
    // The fp_preferences row calls openPreferenceCenter, while fp_preferences_label was bound
    // earlier as text only.
    view = Utils.findRequiredView(source, R.id.fp_preferences_label_layout, "method 'openPreferenceCenter'");
    fpPreferencesLabelLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openPreferenceCenter();
      }
    });
    view = Utils.findRequiredView(source, R.id.give_feedback_layout, "method 'giveFeedbackTap'");
    giveFeedbackLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.giveFeedbackTap();
      }
    });
    // logout_label_layout is the last lookup; if it is missing, the constructor throws after every
    // field and listener above has already been set.
    view = Utils.findRequiredView(source, R.id.logout_label_layout, "method 'logoutTap'");
    logoutLabelLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Like every other row, this click runs on the main thread and is dropped if another
        // debounced click ran in the same window.
        target.logoutTap();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.generalSettingsText = null;
    target.pushNotificationSettingsText = null;
    target.extrasText = null;
    target.emailSettingsText = null;
    target.emailSettingsTextLayout = null;
    target.dealAlertNotificationsSwitch = null;
    target.displayImagesSwitch = null;
    target.forumNotificationsSwitch = null;
    target.combineFrontpageSwitch = null;
    target.notificationSoundSwitch = null;
    target.notificationVibrationSwitch = null;
    target.notificationLightSwitch = null;
    target.showExpiredDealsSwitch = null;
    target.midnightThemeSwitch = null;
    target.frontpageNotificationsSwitch = null;
    target.firedealsSeekbar = null;
    target.hottestFiredealsText = null;
    target.firedealsOnlyText = null;
    target.frontpageDealsText = null;
    target.displayImagesText = null;
    target.showExpiredText = null;
    target.midnightThemeText = null;
    target.collapsibleNavText = null;
    target.collapsibleNavSwitch = null;
    target.neoFrontpagePushText = null;
    target.neoDealAlertPushText = null;
    target.neoForumPushText = null;
    target.useInAppBrowserText = null;
    target.useInAppBrowserSwitch = null;
    target.dealAlertsText = null;
    target.frontpageNotificationsText = null;
    target.forumNotificationsText = null;
    target.combineFrontpageText = null;
    target.notificationSoundText = null;
    target.notificationVibrationText = null;
    target.notificationLightText = null;
    target.rateThisAppText = null;
    target.giveFeedbackText = null;
    target.termsOfUseText = null;
    target.privacyPolicyText = null;
    target.legalText = null;
    target.logoutText = null;
    target.versionsLabel = null;
    target.versionsText = null;
    target.scrollView = null;
    target.copyrightText = null;
    target.fpPreferencesLabel = null;
    target.dividerMinus1 = null;
    target.divider0 = null;
    target.divider1 = null;
    target.divider2 = null;
    target.divider3 = null;
    target.divider4 = null;
    target.divider5 = null;
    target.divider6 = null;
    target.divider7 = null;
    target.divider8 = null;
    target.divider9 = null;
    target.divider10 = null;
    target.divider11 = null;
    target.divider12 = null;
    target.divider13 = null;
    target.divider14 = null;
    target.divider15 = null;
    target.divider16 = null;
    target.divider17 = null;
    target.divider18 = null;
    target.neoFrontpageDivider = null;
    target.neoDealAlertDivider = null;
    target.neoForumDivider = null;
    target.otherSettingsLayout = null;
    target.emailSettingsLayout = null;
    target.emailSettingsWebView = null;
    target.neoPushSettingsLayout = null;
    target.firedealsLayout = null;

    ((CompoundButton) dealAlertNotificationsSwitchView).setOnCheckedChangeListener(null);
    dealAlertNotificationsSwitchView = null;
    ((CompoundButton) displayImagesSwitchView).setOnCheckedChangeListener(null);
    displayImagesSwitchView = null;
    ((CompoundButton) forumNotificationsSwitchView).setOnCheckedChangeListener(null);
    forumNotificationsSwitchView = null;
    ((CompoundButton) combineFrontpageSwitchView).setOnCheckedChangeListener(null);
    combineFrontpageSwitchView = null;
    ((CompoundButton) notificationSoundSwitchView).setOnCheckedChangeListener(null);
    notificationSoundSwitchView = null;
    ((CompoundButton) notificationVibrationSwitchView).setOnCheckedChangeListener(null);
    notificationVibrationSwitchView = null;
    ((CompoundButton) notificationLightSwitchView).setOnCheckedChangeListener(null);
    notificationLightSwitchView = null;
    ((CompoundButton) showExpiredSwitchView).setOnCheckedChangeListener(null);
    showExpiredSwitchView = null;
    ((CompoundButton) midnightThemeSwitchView).setOnCheckedChangeListener(null);
    midnightThemeSwitchView = null;
    ((CompoundButton) frontpageNotificationsSwitchView).setOnCheckedChangeListener(null);
    frontpageNotificationsSwitchView = null;
    hottestFiredealsLabelView.setOnClickListener(null);
    hottestFiredealsLabelView = null;
    firedealsOnlyLabelView.setOnClickListener(null);
    firedealsOnlyLabelView = null;
    frontpageDealsLabelView.setOnClickListener(null);
    frontpageDealsLabelView = null;
    ((CompoundButton) collapsibleNavSwitchView).setOnCheckedChangeListener(null);
    collapsibleNavSwitchView = null;
    neoFrontpagePushSettingsView.setOnClickListener(null);
    neoFrontpagePushSettingsView = null;
    neoDealAlertPushSettingsView.setOnClickListener(null);
    neoDealAlertPushSettingsView = null;
    neoForumPushSettingsView.setOnClickListener(null);
    neoForumPushSettingsView = null;
    ((CompoundButton) useInAppBrowserSwitchView).setOnCheckedChangeListener(null);
    useInAppBrowserSwitchView = null;
    copyrightLabelView.setOnClickListener(null);
    copyrightLabelView = null;
    legalLabelLayoutView.setOnClickListener(null);
    legalLabelLayoutView = null;
    privacyPolicyLayoutView.setOnClickListener(null);
    privacyPolicyLayoutView = null;
    versionLayoutView.setOnClickListener(null);
    versionLayoutView = null;
    termsOfUseLayoutView.setOnClickListener(null);
    termsOfUseLayoutView = null;
    rateThisAppLayoutView.setOnClickListener(null);
    rateThisAppLayoutView = null;
    fpPreferencesLabelLayoutView.setOnClickListener(null);
    fpPreferencesLabelLayoutView = null;
    giveFeedbackLayoutView.setOnClickListener(null);
    giveFeedbackLayoutView = null;
    logoutLabelLayoutView.setOnClickListener(null);
    logoutLabelLayoutView = null;
  }
}
