/*
 * Supplies the API service by fetching Retrofit from its provider and asking the module to create
 * the service interface. A null result throws NullPointerException with the given message.
 */
package net.evlaro.android.deals.details.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.evlaro.android.services.EvlaroApiServices;

import retrofit2.Retrofit;

public final class ApiServicesFactory implements Factory {
  private final DealDetailModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiServicesFactory(
      DealDetailModule module,
      Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public Object get() {
    return provideApiServices();
  }

  /**
   * Nothing is cached here: each call fetches Retrofit again and asks it for a new service object.
   */
  public EvlaroApiServices provideApiServices() {
    return Preconditions.checkNotNull(
        module.provideApiServices(retrofitProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EvlaroApiServices> create(
      DealDetailModule module,
      Provider<Retrofit> retrofitProvider) {
    return new ApiServicesFactory(module, retrofitProvider);
  }
}
