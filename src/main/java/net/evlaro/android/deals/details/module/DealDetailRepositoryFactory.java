/*
 * Builds the deal detail repository on demand. Each call pulls an API service and an executor from
 * their providers, hands both to the module, and throws NullPointerException if the module returns
 * null. Nothing is cached here, so the component wraps this factory in DoubleCheck to share one
 * repository. The constructor asserts run only when assertions are enabled.
 */
package net.evlaro.android.deals.details.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import net.evlaro.android.deals.details.DealDetailRepository;
import net.evlaro.android.services.EvlaroApiServices;

public final class DealDetailRepositoryFactory implements Factory {
  private final DealDetailModule module;

  private final Provider<EvlaroApiServices> apiServicesProvider;

  private final Provider<Executor> executorProvider;

  public DealDetailRepositoryFactory(
      DealDetailModule module,
      Provider<EvlaroApiServices> apiServicesProvider,
      Provider<Executor> executorProvider) {
    assert module != null;
    this.module = module;
    assert apiServicesProvider != null;
    this.apiServicesProvider = apiServicesProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
  }

  @Override
  public Object get() {
    return provideRepository();
  }

  /**
   * The executor provider is unscoped and the module makes a new executor each time, so two
   * uncached calls give two repositories with separate worker threads.
   */
  public DealDetailRepository provideRepository() {
    return Preconditions.checkNotNull(
        module.provideDealDetailRepository(
          apiServicesProvider.get(), 
          executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DealDetailRepository> create(
      DealDetailModule module,
      Provider<EvlaroApiServices> apiServicesProvider,
      Provider<Executor> executorProvider) {
    return new DealDetailRepositoryFactory(module, apiServicesProvider, executorProvider);
  }
}
