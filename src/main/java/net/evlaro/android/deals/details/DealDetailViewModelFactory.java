/*
 * Creates ViewModels from a map of class to provider: an exact key match first, otherwise the
 * first entry whose class is the requested class or a subclass of it. An unknown class throws
 * IllegalArgumentException, and any exception from the provider is rethrown wrapped in
 * RuntimeException.
 */
package net.evlaro.android.deals.details;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Provider;

public class DealDetailViewModelFactory implements ViewModelProvider.Factory {
    private final Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelCreators;

    public DealDetailViewModelFactory(final Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelCreators) {
        this.viewModelCreators = viewModelCreators;
    }

    @Override
    public <T extends ViewModel> T create(final Class<T> modelClass) {
        Provider<? extends ViewModel> creator = viewModelCreators.get(modelClass);
        if (creator == null) {
            // When several keys are subclasses of the requested class, the map's iteration order
            // decides which one wins.
            for (Map.Entry<Class<? extends ViewModel>, Provider<ViewModel>> entry : viewModelCreators.entrySet()) {
                if (modelClass.isAssignableFrom(entry.getKey())) {
                    creator = entry.getValue();
                    break;
                }
            }
        }
        if (creator == null) {
            throw new IllegalArgumentException("unknown model class " + modelClass);
        }
        try {
            // Unchecked cast: a provider that yields another type fails with ClassCastException at
            // the caller.
            return (T) creator.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
