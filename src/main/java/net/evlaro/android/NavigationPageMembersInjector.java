/*
 * Fills a NavigationPage's viewModelFactory and fragmentInjector from two Dagger providers. The
 * constructor and create only store the providers, and each injectMembers call asks both providers
 * again. Whether a page gets a shared object or a new one therefore depends on how each provider
 * is scoped.
 */
package net.evlaro.android;

import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class NavigationPageMembersInjector implements MembersInjector<NavigationPage> {
    private final Provider<ViewModelProvider.Factory> viewModelFactory;
    private final Provider<DispatchingAndroidInjector<Fragment>> childFragmentInjector;

    public NavigationPageMembersInjector(Provider<ViewModelProvider.Factory> viewModelFactory, Provider<DispatchingAndroidInjector<Fragment>> childFragmentInjector) {
        // These asserts run only when Java assertions are enabled. Otherwise a null provider is
        // stored and fails with a NullPointerException when injectMembers calls get.
        assert viewModelFactory != null;
        this.viewModelFactory = viewModelFactory;
        assert childFragmentInjector != null;
        this.childFragmentInjector = childFragmentInjector;
    }

    public static MembersInjector<NavigationPage> create(Provider<ViewModelProvider.Factory> viewModelFactory, Provider<DispatchingAndroidInjector<Fragment>> childFragmentInjector) {
        return new NavigationPageMembersInjector(viewModelFactory, childFragmentInjector);
    }

    @Override
    public void injectMembers(NavigationPage instance) {
        // A null page fails at once, before either provider is asked.
        if(instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.viewModelFactory = this.viewModelFactory.get();
            instance.fragmentInjector = this.childFragmentInjector.get();
        }
    }
}
