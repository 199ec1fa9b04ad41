/*
 * Produces the Retrofit client by fetching Gson from its provider and passing it to the module, on
 * every get and with no caching; a null result throws NullPointerException. In the component its
 * only reader is the cached API service provider, so it runs once per component.
 */
package net.evlaro.android.deals.details.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RetrofitFactory implements Factory {
  private final DealDetailModule module;

  private final Provider<Gson> gsonProvider;

  public RetrofitFactory(
      DealDetailModule module, 
      Provider<Gson> gsonProvider) {
    assert module != null;
    this.module = module;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Object get() {
    return provideRetrofit();
  }

  public Retrofit provideRetrofit() {
    return Preconditions.checkNotNull(
        module.provideRetrofit(gsonProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(
      DealDetailModule module, 
      Provider<Gson> gsonProvider) {
    return new RetrofitFactory(module, gsonProvider);
  }
}
