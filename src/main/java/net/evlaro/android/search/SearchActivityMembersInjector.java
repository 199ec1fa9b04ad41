/*
 * Fills the two injected fields of a SearchActivity, the view model factory and the fragment
 * injector, from providers given at construction. create is a static shortcut for the constructor.
 * injectMembers calls get on both providers each time it runs, so each injected activity receives
 * whatever those providers hand out at that moment.
 */
package net.evlaro.android.search;

import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class SearchActivityMembersInjector implements MembersInjector<SearchActivity> {
    private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;
    private final Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

    public SearchActivityMembersInjector(
            Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
            Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider) {
        // These null checks run only when the JVM has assertions enabled.
        assert viewModelFactoryProvider != null;
        this.viewModelFactoryProvider = viewModelFactoryProvider;
        assert fragmentInjectorProvider != null;
        this.fragmentInjectorProvider = fragmentInjectorProvider;
    }

    public static MembersInjector<SearchActivity> create(
            Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
            Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider) {
        return new SearchActivityMembersInjector(viewModelFactoryProvider, fragmentInjectorProvider);
    }

    @Override
    public void injectMembers(SearchActivity instance) {
        // A null activity is rejected before any provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.viewModelFactory = viewModelFactoryProvider.get();
        instance.fragmentInjector = fragmentInjectorProvider.get();
    }
}
