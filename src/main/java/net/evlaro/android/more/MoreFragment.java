/*
 * Profile tab screen for the host NavigationPage: onCreateView inflates and binds the layout, sets
 * up the action bar and fonts, and onResume picks one of three paths from static AppPreferences
 * state. A signed-out user is sent to onboarding or login once per fragment instance, a
 * just-registered user is moved to the deals tab, and otherwise the header is filled with avatar,
 * name, reputation and badge. Row taps open favorites, feedback or settings by loading the
 * fragment class by name and pushing it onto the back stack. Logout asks for confirmation, tells
 * the server, clears stored account preferences, unregisters push and then reruns loginTap.
 */
package net.evlaro.android.more;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.squareup.picasso.Picasso;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.BaseFragment;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.OnboardingWelcome;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.User;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MoreFragment extends DealOutclickFragment {

  private static final String TAG = MoreFragment.class.getName();

  @BindView(R.id.badge_layout)
  RelativeLayout badgeLayout;

  @BindView(R.id.login)
  TextView loginText;

  @BindView(R.id.logout)
  TextView logoutText;

  @BindView(R.id.logout_row)
  LinearLayout logoutRow;

  @BindView(R.id.reputation)
  TextView reputationText;

  @BindView(R.id.favorites)
  TextView favoritesText;

  @BindView(R.id.login_image)
  ImageView loginImage;

  @BindView(R.id.badge)
  TextView badgeText;

  @BindView(R.id.settings)
  TextView settingsText;

  @BindView(R.id.rate_app)
  TextView rateAppText;

  @BindView(R.id.feedback)
  TextView feedbackText;

  /** Set once login has been opened for this screen, so a return from it does not open it again. */
  private boolean loginOpened = false;

  /**
   * Loads the screen class by name at run time, so a missing or non-instantiable class only logs
   * an error; the instance must extend BaseFragment for the cast before it.
   */
  @OnClick(R.id.favorites_row)
  public void favoritesTap() {

    Log.d(TAG, "favoritesTap");

    try {
      Class<?> forName = Class.forName("net.evlaro.android.more.favorites.FavoritesListFragment");

      final Fragment fragment = (Fragment) forName.newInstance();
      ((BaseFragment) fragment).setParent(this);

      FragmentTransaction fragmentTransaction = getActivity()
              .getSupportFragmentManager().beginTransaction();
      // Replacing the tab_fragment container and adding to the back stack lets the back button
      // return to this screen.
      fragmentTransaction.replace(R.id.tab_fragment, fragment)
              .addToBackStack("FavoritesListFragment");
      fragmentTransaction.commit();
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.toString());
    } catch (IllegalAccessException e) {
      Log.e(TAG, e.toString());
    } catch (java.lang.InstantiationException e) {
      Log.e(TAG, e.toString());
    }
  }

  /**
   * Same reflective pattern as favoritesTap; the created fragment must be a DealOutclickFragment.
   */
  @OnClick(R.id.feedback_row)
  public void feedbackTap() {

    Log.d(TAG, "favoritesTap");

    try {
      Class<?> forName = Class.forName("net.evlaro.android.more.feedback.FeedbackFragment");

      final Fragment fragment = (Fragment) forName.newInstance();
      ((DealOutclickFragment) fragment).setParent(this);

      FragmentTransaction fragmentTransaction = getActivity()
              .getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.tab_fragment, fragment)
              .addToBackStack("FeedbackFragment");
      fragmentTransaction.commit();

    } catch (Exception ex) {

    }
  }

  /**
   * A null AppPreferences.authKey is what marks the user as signed out here and in onResume.
   */
  @OnClick(R.id.login_row)
  public void loginTap() {

    if (AppPreferences.authKey == null) {

      this.logoutRow.setVisibility(View.GONE);

      Intent intent = null;
      // Onboarding is shown instead of login only on the first menu launch with a pending route,
      // and only while onboarding has not been recorded; the preference is set before leaving so
      // the next pass takes the LoginActivity branch.
      if (AppPreferences.firstLaunchMenu && AppPreferences.routeToScreen != null && !AppPreferences.onboarding) {
        AppPreferences.setBoolean("onboarding", true);
        intent = new Intent(getActivity(), OnboardingWelcome.class);

        // Finishing the host activity lets onboarding replace it rather than sit on top of it.
        getActivity().finish();

      } else {

        intent = new Intent(getActivity(), LoginActivity.class);
      }

      loginOpened = true;
      this.startActivity(intent);

    } else {

      // Signed in: the tap only reveals the logout row.
      this.logoutRow.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Does nothing when already signed out; otherwise the sign-out steps run only after the user
   * confirms.
   */
  @OnClick(R.id.logout_row)
  public void logoutTap() {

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
                  dialog.dismiss();

                  // logoutFromService reads AppPreferences.authKey when it is called, so it runs
                  // before the stored account entries are cleared below.
                  logoutFromService();

                  // The dialog can be answered after the fragment has left its activity, so the
                  // cache is cleared only while an activity is attached.
                  if (getActivity() != null) {
                    ((NavigationPage) getActivity()).clearCache();
                  }

                  LoginManager.getInstance().logOut();

                  AppPreferences.setObject("evlaro_account_user", null, User.class);
                  AppPreferences.setString("evlaro_account_authkey", null);
                  AppPreferences.setString("analytics_auth_state", "anonymous");
                  AppPreferences.setString("analytics_auth_method", "unknown");
                  AppPreferences.setBoolean("registrationComplete", false);
                  AppPreferences.setDouble("evlaro_account_user_latitude", -1.0);
                  AppPreferences.setDouble("evlaro_account_user_longitude", -1.0);

                  unregisterPush();

                  AnalyticsTracker.eventCount = 2;

                  // Rerunning loginTap opens onboarding or login if AppPreferences.authKey is null
                  // by now, and otherwise just shows the logout row again.
                  loginTap();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                  dialog.dismiss();
                }

              })
              .show();
    }
  }

  /**
   * The server's answer is not used: both callbacks do nothing, and logoutTap goes on with the
   * local sign-out without waiting for the call.
   */
  private void logoutFromService() {

    Log.d(TAG, "logUserOutOfService");

    ServiceHelper.getService().logout(AppPreferences.authKey
            , ServiceHelper.getApiKey()
            , EvlaroUtils.getAppVersion()
            , "android"
            , ServiceHelper.getApiVersion()
            , new Callback() {

              @Override
              public void success(Object o, Response response) {

                handleResponse((BaseModel) o, response);
              }

              public void handleResponse(BaseModel model, Response response) {

              }

              @Override
              public void failure(RetrofitError error) {

              }
            });
  }

  /**
   * The previous tab is restored before the back stack is popped, so the tab bar matches the
   * screen that reappears.
   */
  @Override
  public void onBackPressed() {

    ((NavigationPage) getActivity()).restorePreviousTab();
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /**
   * Menu items come from the host; like the rest of this class, this assumes the activity is a
   * NavigationPage.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    super.onCreateOptionsMenu(menu, inflater);
    ((NavigationPage) getActivity()).onCreateOptionsMenu(menu);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");

    if (!this.isAdded()) {
      Log.d(TAG, "this fragment was already added before");
    }

  }

  /**
   * Binding must happen before applyTypefaces and before onResume touches the bound views, because
   * the fields stay null until then.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    Log.d(TAG, "onCreateView");

    View view = inflater.inflate(R.layout.more_fragment, container, false);

    ButterKnife.bind(this, view);

    // The framework action bar can be absent, so it is only styled when present.
    if (getActivity().getActionBar() != null) {
      getActivity().getActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
      getActivity().getActionBar().setDisplayShowTitleEnabled(false);
    }

    // Marks the profile tab as selected and clears any search state left from another tab.
    NavigationPage navigationPage = ((NavigationPage) getActivity());
    navigationPage.selectProfileTab();
    navigationPage.resetSearchState();
    setHasOptionsMenu(true);

    applyTypefaces();

    if (EvlaroUtils.needsPrompt(view) == true) {
      EvlaroUtils.showPrompt(getActivity());
    }

    return view;
  }

  @Override
  public void onResume() {

    super.onResume();

    // Signed out: falls through to loginTap, which sends the user to login the first time this
    // tab is resumed; coming back from login without signing in leaves the tab as it is.
    if (AppPreferences.authKey != null) {

      // The flag is cleared first, so the jump to the deals tab happens only once after
      // registration.
      if (AppPreferences.registrationComplete) {
        AppPreferences.setBoolean("registrationComplete", false);
        AnalyticsTracker.eventCount = 1;
        ((NavigationPage) getActivity()).dealsTabTap();
      } else {

        // When no full user is stored, a User is assembled from the separate account fields kept
        // in AppPreferences.
        User user = AppPreferences.user;

        if (user == null) {
          user = new User();
          user.setName(AppPreferences.accountUsername);
          user.setAvatar(AppPreferences.accountAvatarUrl);
          user.setAvatarHeight(AppPreferences.accountAvatarHeight);
          user.setAvatarWidth(AppPreferences.accountAvatarWidth);
          user.setReputation(AppPreferences.accountReputation);
        }

        if (user.getAvatar() != null && user.getAvatar().getUrl() != null) {

          // centerCrop needs a target size, so it is only applied in this branch, where both
          // dimensions are positive and the image can be resized to them.
          if (user.getAvatarHeight() > 0 && user.getAvatarWidth() > 0) {

            Picasso.with(getActivity())
                    .load(user.getAvatar().getUrl())
                    .resize(user.getAvatarWidth(), user.getAvatarHeight())
                    .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar)
                    .error(R.drawable.ic_avatar)
                    .into(loginImage);
          } else {

            Picasso.with(getActivity())
                    .load(user.getAvatar().getUrl())
                    .placeholder(R.drawable.ic_avatar)
                    .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                    .error(R.drawable.ic_avatar)
                    .into(loginImage);
          }
        } else {
          // No avatar URL: the default avatar drawable is shown.
          loginImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar));
        }

        loginText.setText(user.getName());
        if (AppPreferences.midnightTheme) {
          loginText.setTextColor(getResources().getColor(R.color.White));
        } else {
          loginText.setTextColor(getResources().getColor(R.color.Black));
        }

        // Reputation is shown in parentheses; the number is formatted by
        // EvlaroUtils.formatCount.
        reputationText.setText("(" + EvlaroUtils.formatCount(user.getReputation()) + ")");
        reputationText.setVisibility(View.VISIBLE);
        reputationText.setTextColor(getResources().getColor(R.color.grey_a7));

        // badgeLayout is hidden when showBadge is false.
        if (user.isShowBadge()) {

          badgeLayout.setVisibility(View.VISIBLE);
          badgeText.setText(user.getBadgeText());

          try {
            // Badge colors are stored without the hash sign, so "ff0000" becomes "#ff0000" before
            // parsing; a value Color.parseColor rejects makes it fall back to White.
            badgeText.setTextColor(Color.parseColor("#" + user.getBadgeColor()));
          } catch (Exception ex) {
            badgeText.setTextColor(getResources().getColor(R.color.White));
          }

          try {
            // Same parsing for the background, falling back to LtGray.
            badgeText.setBackgroundColor(Color.parseColor("#" + user.getBadgeBackgroundColor()));
          } catch (Exception ex) {
            badgeText.setBackgroundColor(getResources().getColor(R.color.LtGray));
          }
        } else {
          badgeLayout.setVisibility(View.GONE);
        }

        // Reaching this line means the user is signed in, so the logout row is offered.
        logoutRow.setVisibility(View.VISIBLE);
       }
    } else if (!loginOpened) {
      loginTap();
    }
  }

  /**
   * Home-as-up is turned off each time the screen starts, since it is a top-level tab.
   */
  @Override
  public void onStart() {

    super.onStart();

    if (getActivity().getActionBar() != null) {
      getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    Log.d(TAG, "onStart");
  }

  /**
   * Opens the app's store listing with ACTION_VIEW; if starting it throws, it tries again with
   * CATEGORY_BROWSABLE added.
   */
  @OnClick(R.id.rate_app_row)
  public void rateAppTap() {

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.evlaro.android"));

    try {
      startActivity(intent);
    } catch (Exception e) {
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
    }
  }

  /**
   * Applies custom fonts to TextViews
   */
  private void applyTypefaces() {

    // Needs the views bound first, which onCreateView does before calling it.
    loginText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    favoritesText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    settingsText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    rateAppText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    feedbackText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    logoutText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
  }

  /**
   * Same reflective pattern as feedbackTap, except that any failure is reported to Crashlytics.
   */
  @OnClick(R.id.settings_row)
  public void settingsTap() {

    Log.d(TAG, "favoritesTap");

    try {
      Class<?> forName = Class.forName("net.evlaro.android.more.settings.SettingsFragment");

      final Fragment fragment = (Fragment) forName.newInstance();
      ((DealOutclickFragment) fragment).setParent(this);

      FragmentTransaction fragmentTransaction = getActivity()
              .getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.tab_fragment, fragment)
              .addToBackStack("SettingsFragment");
      fragmentTransaction.commit();

    } catch (Exception ex) {

      Crashlytics.logException(ex);
    }
  }

  private void unregisterPush() {

    Log.d(TAG, "unregisterPush");

    // Unregisters push only when a push id exists (none is stored until push registration ran).
    if (!EvlaroUtils.nullToEmpty(AppPreferences.pushId).isEmpty()) {
      // The server is given the device id and push id along with the current auth key; both
      // callbacks ignore the result.
      ServiceHelper.getService().pushNotificationUnregister(
              AppPreferences.deviceId,
              AppPreferences.pushId,
              AppPreferences.authKey,
              ServiceHelper.getApiKey(),
              EvlaroUtils.getAppVersion(),
              "android",
              ServiceHelper.getApiVersion(),
              new Callback() {
                @Override
                public void success(Object o, Response response) {
                  handleResponse((BaseModel) o, response);
                }

                public void handleResponse(BaseModel model, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {

                }
              });

    }
  }
}
