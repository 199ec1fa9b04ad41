/*
 * Declares the NewDealDetailFragment injector type and the abstract builder that each activity
 * subcomponent extends to seed and build it.
 */
package net.evlaro.android.deals.details.module;

import dagger.android.AndroidInjector;

import net.evlaro.android.deals.details.NewDealDetailFragment;

public abstract class NewDealDetailFragmentModule {

    public interface NewDealDetailFragmentSubcomponent extends AndroidInjector<NewDealDetailFragment> {

        abstract class NewDealDetailFragmentSubcomponentBaseBuilder extends AndroidInjector.Builder<NewDealDetailFragment> {}

    }

}
