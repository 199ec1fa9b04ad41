/*
 * Handles a click by passing it to the Embrace click hook when the token check passes, then
 * finishing the owning activity, which closes its screen.
 */
package net.evlaro.android;

import android.view.View;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

class FinishClickListener implements View.OnClickListener {
   static long token = 2081132624L;

   final SpecialEventsActivity activity;

   FinishClickListener(SpecialEventsActivity activity) {
      this.activity = activity;
   }

   public void onClick(View view) {
      // the Embrace hook only runs while the token is unchanged
      if (this.getToken() != token) {
         this.finishActivity(view);
      } else {
         ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
         this.finishActivity(view);
      }
   }

   public long getToken() {
      return token;
   }

   /**
    * The view argument is ignored; finish() closes the whole activity, not only the clicked view.
    */
   private void finishActivity(View view) {
      this.activity.finish();
   }
}
