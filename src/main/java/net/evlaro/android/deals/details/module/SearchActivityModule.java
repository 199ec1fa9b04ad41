/*
 * Declares the SearchActivity injector type and the abstract builder that the root component
 * extends to seed and build it.
 */
package net.evlaro.android.deals.details.module;

import dagger.android.AndroidInjector;

import net.evlaro.android.search.SearchActivity;

public abstract class SearchActivityModule {

    public interface SearchActivitySubcomponent extends AndroidInjector<SearchActivity> {

        abstract class SearchActivitySubcomponentBaseBuilder extends AndroidInjector.Builder<SearchActivity> {}

    }


}
