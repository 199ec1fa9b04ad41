/*
 * Provides Gson from the module on every get, with no caching, and throws NullPointerException if
 * the module returns null. The result is a default-configured Gson that goes to Retrofit's
 * converter.
 */
package net.evlaro.android.deals.details.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory {
  private final DealDetailModule module;

  public GsonFactory(DealDetailModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Object get() {
    return provideGson();
  }

  public Gson provideGson() {
    return Preconditions.checkNotNull(
        module.provideGson(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create(DealDetailModule module) {
    return new GsonFactory(module);
  }
}
