/*
 * Implements the module interface by passing a label and version string to a static call, then
 * loading two module classes by fully qualified name through reflection. A missing class therefore
 * does not stop init.
 */
package com.flurry.android.bridge;

import android.content.Context;

import com.flurry.sdk.cd;
import com.flurry.sdk.ce;
import com.flurry.sdk.dm;

public class FlurryModuleBridge implements ce {

   private static final String LOG_TAG = FlurryModuleBridge.class.getSimpleName();

   private ce flurryModule = null;
   private ce yahooModule = null;

   @Override
   public void init(Context context) {

      // Initialize Bridge
      dm.a("flurryBridge", "11.3.0");

      // Create and register Flurry module
      flurryModule = loadModule("com.flurry.android.FlurryAdModule");
      // Create and register Yahoo module
      yahooModule = loadModule("com.flurry.android.ymadlite.YahooAdModule");
   }

   /**
    * Looks the class up by name, creates it with its no-argument constructor and hands the
    * instance to cd.a. A missing class or dependency, or an inaccessible or abstract class, is
    * caught, so init carries on to the next module.
    */
   private static ce loadModule(final String module) {
      ce modA = null;
      try {
         Class c = Class.forName(module);
         if (c != null) {
            cd.a((ce) c.newInstance());
         }
      } catch (NoClassDefFoundError | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
         com.flurry.sdk.cb.a(3, LOG_TAG, "Cant create register module " + module);
      }
      return modA;
   }
}
