/*
 * Turns the interface's init into onModuleInit and adds destroy, which calls onModuleDestroy, so
 * subclasses supply just the two hooks.
 */
package com.flurry.sdk.ads;

import android.content.Context;

import com.flurry.sdk.ce;
import com.flurry.sdk.dd;

/**
 * Base class for modules.
 */
public abstract class BaseModule implements ce {
   @Override
   public void init(Context context) throws dd {
      onModuleInit(context);
   }

   public void destroy() {
      onModuleDestroy();
   }

   public abstract void onModuleInit(Context context);

   public abstract void onModuleDestroy();
}
