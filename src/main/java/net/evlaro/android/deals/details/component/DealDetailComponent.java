/*
 * Declares the feature's root component: its builder must receive an Application before build, and
 * the built component injects EvlaroApplication.
 */
package net.evlaro.android.deals.details.component;

import android.app.Application;

import net.evlaro.android.EvlaroApplication;

/**
 * Component for the deals detail feature
 */
public interface DealDetailComponent {

    void inject(EvlaroApplication application);

    interface DealDetailComponentBuilder {

        DealDetailComponent build();

        DealDetailComponentBuilder application(Application application);
    }
}
