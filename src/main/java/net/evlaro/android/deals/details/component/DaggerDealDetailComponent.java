/*
 * Wires the deal detail feature's objects. The root component is made through its Builder and
 * creates lazy providers for Gson, Retrofit, the API service, a worker executor, the repository,
 * the view model and the view model factory. Its inject hands the application an injector that
 * dispatches by activity class. For NavigationPage or SearchActivity, that injector takes a
 * per-activity builder, seeds it with the activity and builds a subcomponent. The subcomponent
 * injects the shared view model factory and a fragment injector, which in turn builds a
 * NewDealDetailFragment subcomponent. Every provider is set inside the private constructor, before
 * any inject can run.
 */
package net.evlaro.android.deals.details.component;

import android.app.Activity;
import android.app.Application;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import java.util.Map;
import java.util.concurrent.Executor;

import javax.inject.Provider;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.NavigationPageMembersInjector;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.EvlaroApplicationInjector;
import net.evlaro.android.deals.details.DealDetailRepository;
import net.evlaro.android.deals.details.DealDetailViewModel;
import net.evlaro.android.deals.details.DealDetailViewModelFactory;
import net.evlaro.android.deals.details.DealDetailViewModelFactory_Factory;
import net.evlaro.android.deals.details.DealDetailViewModel_Factory;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.deals.details.NewDealDetailFragment_MembersInjector;
import net.evlaro.android.deals.details.module.ApiServicesFactory;
import net.evlaro.android.deals.details.module.DealDetailModule;
import net.evlaro.android.deals.details.module.DealDetailRepositoryFactory;
import net.evlaro.android.deals.details.module.ExecutorFactory;
import net.evlaro.android.deals.details.module.GsonFactory;
import net.evlaro.android.deals.details.module.NavigationPageModule;
import net.evlaro.android.deals.details.module.NewDealDetailFragmentModule;
import net.evlaro.android.deals.details.module.RetrofitFactory;
import net.evlaro.android.deals.details.module.SearchActivityModule;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.search.SearchActivityMembersInjector;
import net.evlaro.android.services.EvlaroApiServices;

import retrofit2.Retrofit;

/**
 * Each binding has one provider field, set once in initialize and only read after that, so one
 * component instance owns one API service, one repository and one view model factory.
 */
public final class DaggerDealDetailComponent implements DealDetailComponent {
  /**
   * Its get returns a new NavigationPage builder each time, because a builder keeps the activity
   * it was seeded with; the field below is the same provider object, typed for the activity map.
   */
  private Provider<NavigationPageModule.NavigationPageSubcomponent.NavigationPageSubcomponentBaseBuilder>
      navigationPageSubcomponentBuilderProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>>
      activityInjectorFactoryNavigationPageSubcomponentFactoryProvider;

  private Provider<SearchActivityModule.SearchActivitySubcomponent.SearchActivitySubcomponentBaseBuilder>
      searchActivitySubcomponentBuilderProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>>
      activityInjectorFactorySearchActivitySubcomponentFactoryProvider;

  /**
   * Maps each activity class to the provider of its injector factory; it has exactly two keys,
   * NavigationPage and SearchActivity, and no other activity class has an entry.
   */
  private Provider<
          Map<
              Class<? extends Activity>,
              Provider<AndroidInjector.Factory<? extends Activity>>>>
      mapOfClassOfAndProviderOfActivityInjectorFactoryOfProvider;

  private Provider<DispatchingAndroidInjector<Activity>>
      dispatchingAndroidInjectorOfActivityProvider;

  /**
   * Used by inject(EvlaroApplication) to give the application the dispatching activity injector
   * provider.
   */
  private MembersInjector<EvlaroApplication> evlaroApplicationMembersInjector;

  /**
   * Unscoped: each get calls the module again and returns a new Gson.
   */
  private Provider<Gson> provideGsonProvider;
  /**
   * Unscoped, but its only reader is the cached API service provider, so one Retrofit is built per
   * component, on first use.
   */
  private Provider<Retrofit> provideRetrofitProvider;
  private Provider<EvlaroApiServices> provideEvlaroApiServiceProvider;
  /**
   * Unscoped; its only reader is the cached repository provider, so one single-thread executor is
   * created per component, when the repository is first requested.
   */
  private Provider<Executor> provideExecutorProvider;
  /**
   * Cached through DoubleCheck, so every view model built from this component shares one
   * repository.
   */
  private Provider<DealDetailRepository> provideDealDetailRepositoryProvider;
  /**
   * Unscoped: each get builds a new DealDetailViewModel around the shared repository.
   */
  private Provider<DealDetailViewModel> dealDetailViewModelProvider;
  private Provider<ViewModel> viewModelProvider;

  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>>
      mapOfClassOfAndProviderOfViewModelProvider;

  /**
   * Cached, so the root and both activity subcomponents share one view model factory instance.
   */
  private Provider<DealDetailViewModelFactory> dealDetailViewModelFactoryProvider;

  /**
   * Reached only through Builder.build, which has already checked its inputs; the assert runs only
   * when assertions are enabled.
   */
  private DaggerDealDetailComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  /**
   * Returns a new builder each time; application(...) must be called before build, or build
   * throws.
   */
  public static DealDetailComponent.DealDetailComponentBuilder builder() {
    return new Builder();
  }

  /**
   * Each provider is created after the providers it is given, because the factories keep the
   * references they receive; reordering these steps would hand them fields that are still null.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void initialize(final Builder builder) {
    // Anonymous provider whose get returns a new NavigationPageSubcomponentBuilder on every call,
    // so two activities never share a seeded builder.
    this.navigationPageSubcomponentBuilderProvider =
        new dagger.internal.Factory() {
          @Override
          public Object get() {
            return create();
          }

          public NavigationPageModule.NavigationPageSubcomponent.NavigationPageSubcomponentBaseBuilder
              create() {
            return new NavigationPageSubcomponentBuilder();
          }
        };
    // The raw cast lets the builder provider go into a map of AndroidInjector.Factory providers;
    // it holds because the base builder extends AndroidInjector.Builder, which is an
    // AndroidInjector.Factory.
    this.activityInjectorFactoryNavigationPageSubcomponentFactoryProvider =
        (Provider<AndroidInjector.Factory<? extends Activity>>)
            (Provider) navigationPageSubcomponentBuilderProvider;
    // Same pattern as the NavigationPage provider above, for SearchActivity.
    this.searchActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory() {
          @Override
          public Object get() {
            return create();
          }

          public SearchActivityModule.SearchActivitySubcomponent.SearchActivitySubcomponentBaseBuilder
              create() {
            // It must stay paired with the SearchActivity key in the map below.
            return new SearchActivitySubcomponentBuilder();
          }
        };
    this.activityInjectorFactorySearchActivitySubcomponentFactoryProvider =
        (Provider<AndroidInjector.Factory<? extends Activity>>)
            (Provider) searchActivitySubcomponentBuilderProvider;
    // Sized for the two entries put below; the dispatching injector looks up an activity's class
    // here to choose which subcomponent builder to use.
    this.mapOfClassOfAndProviderOfActivityInjectorFactoryOfProvider =
        MapProviderFactory
            .<Class<? extends Activity>, AndroidInjector.Factory<? extends Activity>>builder(2)
            .put(
                NavigationPage.class,
                activityInjectorFactoryNavigationPageSubcomponentFactoryProvider)
            .put(
                SearchActivity.class,
                activityInjectorFactorySearchActivitySubcomponentFactoryProvider)
            .build();
    // Unscoped, so each get yields a new dispatching injector over the same map.
    this.dispatchingAndroidInjectorOfActivityProvider =
        DispatchingAndroidInjector_Factory.create(
            mapOfClassOfAndProviderOfActivityInjectorFactoryOfProvider);
    this.evlaroApplicationMembersInjector =
        EvlaroApplicationInjector.create(dispatchingAndroidInjectorOfActivityProvider);
    // Every module-backed factory reads builder.dealDetailModule, which build has already filled
    // with a default when none was set.
    this.provideGsonProvider = GsonFactory.create(builder.dealDetailModule);
    this.provideRetrofitProvider =
        RetrofitFactory.create(builder.dealDetailModule, provideGsonProvider);
    // DoubleCheck caches the first result, so the API service object is created only once.
    this.provideEvlaroApiServiceProvider =
        DoubleCheck.provider(
            ApiServicesFactory.create(builder.dealDetailModule, provideRetrofitProvider));
    this.provideExecutorProvider = ExecutorFactory.create(builder.dealDetailModule);
    // Cached; its first get pulls the API service and a new executor. For example, two screens
    // served by this component receive the same repository and the same worker thread.
    this.provideDealDetailRepositoryProvider =
        DoubleCheck.provider(
            DealDetailRepositoryFactory.create(
                builder.dealDetailModule,
                provideEvlaroApiServiceProvider,
                provideExecutorProvider));
    this.dealDetailViewModelProvider =
        DealDetailViewModel_Factory.create(
            MembersInjectors.noOp(), provideDealDetailRepositoryProvider);
    // The raw cast widens the provider to Provider<ViewModel> so it fits the map; the key
    // DealDetailViewModel.class must match the type this provider really returns.
    this.viewModelProvider = (Provider<ViewModel>) (Provider) dealDetailViewModelProvider;
    // Single entry, sized 1; no other view model class has a provider in this map.
    this.mapOfClassOfAndProviderOfViewModelProvider =
        MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(1)
            .put(DealDetailViewModel.class, viewModelProvider)
            .build();
    // The factory holds the map of providers rather than built view models; the provider behind
    // the one entry is unscoped.
    this.dealDetailViewModelFactoryProvider =
        DoubleCheck.provider(
            DealDetailViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
  }

  /**
   * Passes the dispatching activity injector provider, through EvlaroApplicationInjector, into the
   * application's members.
   */
  @Override
  public void inject(EvlaroApplication evlaroApplication) {
    evlaroApplicationMembersInjector.injectMembers(evlaroApplication);
  }

  /**
   * Collects inputs for the root component: application is required, and a default module is made
   * when none was given.
   */
  private static final class Builder implements DealDetailComponent.DealDetailComponentBuilder {
    private DealDetailModule dealDetailModule;

    private Application application;

    private Builder() {}

    @Override
    public DealDetailComponent build() {
      // A missing module is not an error, because DealDetailModule needs no constructor arguments.
      if (dealDetailModule == null) {
        this.dealDetailModule = new DealDetailModule();
      }
      // For example, builder().build() without application(...) throws IllegalStateException with
      // the message "android.app.Application must be set".
      if (application == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerDealDetailComponent(this);
    }

    @Override
    public Builder application(Application application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }

  /**
   * An inner, non-static class, so the subcomponent it builds can reach the root's providers.
   * seedInstance must run before build; AndroidInjector.Builder.create calls them in that order.
   */
  private final class SearchActivitySubcomponentBuilder
      extends SearchActivityModule.SearchActivitySubcomponent.SearchActivitySubcomponentBaseBuilder {
    private SearchActivity instance;

    @Override
    public SearchActivityModule.SearchActivitySubcomponent build() {
      // Calling build without a seeded activity throws IllegalStateException naming
      // SearchActivity.
      if (instance == null) {
        throw new IllegalStateException(SearchActivity.class.getCanonicalName() + " must be set");
      }
      return new SearchActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(SearchActivity searchActivity) {
      this.instance = Preconditions.checkNotNull(searchActivity);
    }
  }

  /**
   * Same contract as the SearchActivity builder: seed it with a non-null NavigationPage, then
   * build.
   */
  private final class NavigationPageSubcomponentBuilder
      extends NavigationPageModule.NavigationPageSubcomponent.NavigationPageSubcomponentBaseBuilder {
    private NavigationPage instance;

    @Override
    public NavigationPageModule.NavigationPageSubcomponent build() {
      if (instance == null) {
        throw new IllegalStateException(NavigationPage.class.getCanonicalName() + " must be set");
      }
      return new NavigationPageSubcomponentImpl(this);
    }

    @Override
    public void seedInstance(NavigationPage navigationPage) {
      this.instance = Preconditions.checkNotNull(navigationPage);
    }
  }

  /**
   * Made by each build of a SearchActivity builder. It wires that activity with the root's view
   * model factory and with a fragment injector for NewDealDetailFragment.
   */
  private final class SearchActivitySubcomponentImpl
      implements SearchActivityModule.SearchActivitySubcomponent {
    private Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

    private Provider<
            NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent
                .NewDealDetailFragmentSubcomponentBaseBuilder>
        newDealDetailFragmentSubcomponentBuilderProvider;

    private Provider<AndroidInjector.Factory<? extends Fragment>>
        fragmentInjectorFactoryNewDealDetailFragmentProvider;

    private Provider<
            Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>>
        mapOfClassOfAndProviderOfFactoryOfProvider;

    private Provider<DispatchingAndroidInjector<Fragment>>
        dispatchingAndroidInjectorOfFragmentProvider;

    private MembersInjector<SearchActivity> searchActivityMembersInjector;

    private SearchActivitySubcomponentImpl(SearchActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void initialize(final SearchActivitySubcomponentBuilder builder) {
      // The raw cast puts the root's cached DealDetailViewModelFactory provider where a
      // ViewModelProvider.Factory provider is expected; no new factory is created.
      this.viewModelFactoryProvider =
          (Provider) DaggerDealDetailComponent.this.dealDetailViewModelFactoryProvider;
      // Gives a new fragment builder on every get, for the same reason as the activity builders: a
      // builder keeps its seeded fragment.
      this.newDealDetailFragmentSubcomponentBuilderProvider =
          new dagger.internal.Factory() {
            @Override
            public Object get() {
              return create();
            }

            public NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent
                    .NewDealDetailFragmentSubcomponentBaseBuilder
                create() {
              return new NewDealDetailFragmentSubcomponentBuilder();
            }
          };
      this.fragmentInjectorFactoryNewDealDetailFragmentProvider =
          (Provider<AndroidInjector.Factory<? extends Fragment>>)
              (Provider) newDealDetailFragmentSubcomponentBuilderProvider;
      // Only NewDealDetailFragment is registered, so this activity's fragment injector has an
      // entry for that one fragment class alone.
      this.mapOfClassOfAndProviderOfFactoryOfProvider =
          MapProviderFactory
              .<Class<? extends Fragment>, AndroidInjector.Factory<? extends Fragment>>builder(1)
              .put(NewDealDetailFragment.class, fragmentInjectorFactoryNewDealDetailFragmentProvider)
              .build();
      this.dispatchingAndroidInjectorOfFragmentProvider =
          DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);
      // The activity receives both the shared view model factory provider and the dispatching
      // fragment injector provider.
      this.searchActivityMembersInjector =
          SearchActivityMembersInjector.create(
              viewModelFactoryProvider, dispatchingAndroidInjectorOfFragmentProvider);
    }

    @Override
    public void inject(SearchActivity searchActivity) {
      searchActivityMembersInjector.injectMembers(searchActivity);
    }

    /**
     * An inner class of this activity subcomponent, so it reads the view model factory through
     * SearchActivitySubcomponentImpl.this, which is the root's cached factory.
     */
    private final class NewDealDetailFragmentSubcomponentImpl
        implements NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent {
      private MembersInjector<NewDealDetailFragment> newDealDetailFragmentMembersInjector;

      private NewDealDetailFragmentSubcomponentImpl(NewDealDetailFragmentSubcomponentBuilder builder) {
        assert builder != null;
        initialize(builder);
      }

      private void initialize(final NewDealDetailFragmentSubcomponentBuilder builder) {
        this.newDealDetailFragmentMembersInjector =
            NewDealDetailFragment_MembersInjector.create(
                SearchActivitySubcomponentImpl.this.viewModelFactoryProvider);
      }

      @Override
      public void inject(NewDealDetailFragment fragment) {
        newDealDetailFragmentMembersInjector.injectMembers(fragment);
      }
    }

    /**
     * Builder for the fragment subcomponent; seedInstance with a non-null fragment must come
     * before build.
     */
    private final class NewDealDetailFragmentSubcomponentBuilder
        extends NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent
            .NewDealDetailFragmentSubcomponentBaseBuilder {
      private NewDealDetailFragment instance;

      @Override
      public NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent build() {
        if (instance == null) {
          throw new IllegalStateException(
              NewDealDetailFragment.class.getCanonicalName() + " must be set");
        }
        return new NewDealDetailFragmentSubcomponentImpl(this);
      }

      @Override
      public void seedInstance(NewDealDetailFragment fragment) {
        this.instance = Preconditions.checkNotNull(fragment);
      }
    }
  }

  /**
   * Mirrors the SearchActivity subcomponent for NavigationPage, with the same shared factory; it
   * declares its own fragment builder and subcomponent classes.
   */
  private final class NavigationPageSubcomponentImpl
      implements NavigationPageModule.NavigationPageSubcomponent {
    private Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

    private Provider<
            NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent
                .NewDealDetailFragmentSubcomponentBaseBuilder>
        newDealDetailFragmentSubcomponentBuilderProvider;

    private Provider<AndroidInjector.Factory<? extends Fragment>>
        fragmentInjectorFactoryNewDealDetailFragmentProvider;

    private Provider<
            Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>>
        mapOfClassOfAndProviderOfFactoryOfProvider;

    private Provider<DispatchingAndroidInjector<Fragment>>
        dispatchingAndroidInjectorOfFragmentProvider;

    private MembersInjector<NavigationPage> navigationPageMembersInjector;

    private NavigationPageSubcomponentImpl(NavigationPageSubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void initialize(final NavigationPageSubcomponentBuilder builder) {
      this.viewModelFactoryProvider =
          (Provider) DaggerDealDetailComponent.this.dealDetailViewModelFactoryProvider;
      this.newDealDetailFragmentSubcomponentBuilderProvider =
          new dagger.internal.Factory() {
            @Override
            public Object get() {
              return create();
            }

            public NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent
                    .NewDealDetailFragmentSubcomponentBaseBuilder
                create() {
              return new NewDealDetailFragmentSubcomponentBuilder();
            }
          };
      this.fragmentInjectorFactoryNewDealDetailFragmentProvider =
          (Provider<AndroidInjector.Factory<? extends Fragment>>)
              (Provider) newDealDetailFragmentSubcomponentBuilderProvider;
      this.mapOfClassOfAndProviderOfFactoryOfProvider =
          MapProviderFactory
              .<Class<? extends Fragment>, AndroidInjector.Factory<? extends Fragment>>builder(1)
              .put(NewDealDetailFragment.class, fragmentInjectorFactoryNewDealDetailFragmentProvider)
              .build();
      this.dispatchingAndroidInjectorOfFragmentProvider =
          DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);
      // NavigationPage receives the same two providers as SearchActivity.
      this.navigationPageMembersInjector =
          NavigationPageMembersInjector.create(
              viewModelFactoryProvider, dispatchingAndroidInjectorOfFragmentProvider);
    }

    @Override
    public void inject(NavigationPage navigationPage) {
      navigationPageMembersInjector.injectMembers(navigationPage);
    }

    /**
     * A fragment subcomponent tied to one NavigationPage subcomponent; it injects only the view
     * model factory, read through NavigationPageSubcomponentImpl.this.
     */
    private final class NewDealDetailFragmentSubcomponentImpl
        implements NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent {
      private MembersInjector<NewDealDetailFragment> newDealDetailFragmentMembersInjector;

      private NewDealDetailFragmentSubcomponentImpl(NewDealDetailFragmentSubcomponentBuilder builder) {
        assert builder != null;
        initialize(builder);
      }

      private void initialize(final NewDealDetailFragmentSubcomponentBuilder builder) {
        this.newDealDetailFragmentMembersInjector =
            NewDealDetailFragment_MembersInjector.create(
                NavigationPageSubcomponentImpl.this.viewModelFactoryProvider);
      }

      @Override
      public void inject(NewDealDetailFragment fragment) {
        newDealDetailFragmentMembersInjector.injectMembers(fragment);
      }
    }

    /**
     * Same seed-then-build contract as the other fragment builder.
     */
    private final class NewDealDetailFragmentSubcomponentBuilder
        extends NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent
            .NewDealDetailFragmentSubcomponentBaseBuilder {
      private NewDealDetailFragment instance;

      @Override
      public NewDealDetailFragmentModule.NewDealDetailFragmentSubcomponent build() {
        if (instance == null) {
          throw new IllegalStateException(
              NewDealDetailFragment.class.getCanonicalName() + " must be set");
        }
        return new NewDealDetailFragmentSubcomponentImpl(this);
      }

      @Override
      public void seedInstance(NewDealDetailFragment fragment) {
        this.instance = Preconditions.checkNotNull(fragment);
      }
    }
  }
}
