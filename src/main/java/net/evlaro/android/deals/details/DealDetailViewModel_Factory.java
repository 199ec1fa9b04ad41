/*
 * Dagger provider that builds a new DealDetailViewModel on each get. It takes a repository from
 * its provider for the constructor, then runs the members injector on the new object before
 * returning it.
 */
package net.evlaro.android.deals.details;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import javax.inject.Provider;

public final class DealDetailViewModel_Factory implements Factory {
  private final MembersInjector<DealDetailViewModel> membersInjector;

  private final Provider<DealDetailRepository> repositoryProvider;

  public DealDetailViewModel_Factory(
      MembersInjector<DealDetailViewModel> membersInjector,
      Provider<DealDetailRepository> repositoryProvider) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DealDetailViewModel get() {
    // The repository provider is asked on every get, so whether repositories are shared depends on
    // that provider.
    return MembersInjectors.injectMembers(
        membersInjector, new DealDetailViewModel(repositoryProvider.get()));
  }

  public static Factory<DealDetailViewModel> create(
      MembersInjector<DealDetailViewModel> membersInjector,
      Provider<DealDetailRepository> repositoryProvider) {
    return new DealDetailViewModel_Factory(membersInjector, repositoryProvider);
  }
}
