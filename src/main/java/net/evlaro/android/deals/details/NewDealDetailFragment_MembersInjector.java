/*
 * Fills the fragment's viewModelFactory field from its provider, which needs that field to be
 * reachable from this package.
 */
package net.evlaro.android.deals.details;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class NewDealDetailFragment_MembersInjector implements MembersInjector<NewDealDetailFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public NewDealDetailFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    assert viewModelFactoryProvider != null;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<NewDealDetailFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new NewDealDetailFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(NewDealDetailFragment instance) {
    // A null fragment is refused with NullPointerException before any field is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the provider again, so injecting twice may give a different factory.
    instance.viewModelFactory = viewModelFactoryProvider.get();
  }
}
