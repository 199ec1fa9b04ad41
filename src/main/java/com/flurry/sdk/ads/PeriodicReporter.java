/*
 * Posts an AdEvent on the event bus every intervalMillis from the module's background handler
 * while started. start and stop are idempotent and share one lock with the task's reschedule
 * check.
 */
package com.flurry.sdk.ads;

import com.flurry.android.FlurryAdModule;

public final class PeriodicReporter {
   // Delay between reports, in milliseconds
   long intervalMillis = 1000;
   boolean repeating = true;

   boolean running = false;
   TimedTask task = new TimedTask() {
      @Override
      public final void safeRun() {
         AdEvent adEvent = new AdEvent();
         EventBus.getInstance().post(adEvent);
         synchronized (PeriodicReporter.this) {
            // Checking under the same lock as stop means a run that finishes after stop will not
            // reschedule. With repeating false, one event is posted, and start does nothing again
            // until stop resets running.
            if (repeating && running) {
               FlurryAdModule.getInstance().postOnBackgroundHandlerDelayed(task, intervalMillis);
            }
         }
      }
   };

   public final synchronized void start() {
      if (!running) {
         FlurryAdModule.getInstance().postOnBackgroundHandlerDelayed(task, intervalMillis);
         running = true;
      }
   }

   public final synchronized void stop() {
      if (running) {
         FlurryAdModule.getInstance().removeFromBackgroundHandler(task);
         running = false;
      }
   }
}
