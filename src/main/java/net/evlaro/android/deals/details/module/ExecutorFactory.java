/*
 * Wraps the module's executor method as a provider: every get returns a new executor from the
 * module, and a null result throws NullPointerException.
 */
package net.evlaro.android.deals.details.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

public final class ExecutorFactory implements Factory {
  private final DealDetailModule module;

  public ExecutorFactory(DealDetailModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Object get() {
    return provideExecutor();
  }

  public Executor provideExecutor() {
    return Preconditions.checkNotNull(
        module.provideExecutor(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Executor> create(DealDetailModule module) {
    return new ExecutorFactory(module);
  }
}
