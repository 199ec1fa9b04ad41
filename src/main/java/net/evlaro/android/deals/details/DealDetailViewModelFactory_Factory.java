/*
 * Dagger provider for DealDetailViewModelFactory that reads the class-to-provider map on each get,
 * so each call builds a new factory.
 */
package net.evlaro.android.deals.details;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import java.util.Map;
import javax.inject.Provider;

public final class DealDetailViewModelFactory_Factory implements Factory {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider;

  public DealDetailViewModelFactory_Factory(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    // Checked only when Java assertions are enabled; otherwise a null provider goes unnoticed
    // until get.
    assert creatorsProvider != null;
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public DealDetailViewModelFactory get() {
    return new DealDetailViewModelFactory(creatorsProvider.get());
  }

  public static Factory<DealDetailViewModelFactory> create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    return new DealDetailViewModelFactory_Factory(creatorsProvider);
  }
}
