/*
 * Declares the NavigationPage injector type and the abstract builder that the root component
 * extends to seed and build it.
 */
package net.evlaro.android.deals.details.module;

import dagger.android.AndroidInjector;

import net.evlaro.android.NavigationPage;

public abstract class NavigationPageModule {

    public interface NavigationPageSubcomponent extends AndroidInjector<NavigationPage> {

        abstract class NavigationPageSubcomponentBaseBuilder extends AndroidInjector.Builder<NavigationPage> {}

    }


}
