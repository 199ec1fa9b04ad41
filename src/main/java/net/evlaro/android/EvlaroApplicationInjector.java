/*
 * Dagger members injector that sets EvlaroApplication's activityInjector field from a provider.
 * create only wraps the constructor. injectMembers rejects a null target, then calls the
 * provider's get once per injection, so each call assigns whatever instance the provider returns
 * at that moment.
 */
package net.evlaro.android;

import android.app.Activity;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

/**
 * Injects the activity injector into EvlaroApplication.
 */
public final class EvlaroApplicationInjector implements MembersInjector<EvlaroApplication> {
  private final Provider<DispatchingAndroidInjector<Activity>>
      activityInjectorProvider;

  public EvlaroApplicationInjector(
      Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider) {
    // Checked only when the runtime has assertions enabled, so a null provider can otherwise get
    // through and fail later, in injectMembers.
    assert activityInjectorProvider != null;
    this.activityInjectorProvider = activityInjectorProvider;
  }

  public static MembersInjector<EvlaroApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider) {
    return new EvlaroApplicationInjector(activityInjectorProvider);
  }

  @Override
  public void injectMembers(EvlaroApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.activityInjector = activityInjectorProvider.get();
  }
}
