/*
 * Handles a click by passing it to the Embrace click hook when the token check passes, then asking
 * the owning activity to go back as if the back key were pressed.
 */
package net.evlaro.android;

import android.view.View;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

class BackClickListener implements View.OnClickListener {
   static long token = 3842163178L;

   final SpecialEventsActivity activity;

   BackClickListener(SpecialEventsActivity activity) {
      this.activity = activity;
   }

   public void onClick(View view) {
      // the Embrace hook only runs while the token is unchanged
      if (this.getToken() != token) {
         this.navigateBack(view);
      } else {
         ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
         this.navigateBack(view);
      }
   }

   public long getToken() {
      return token;
   }

   /**
    * The clicked view is not used; only the activity's back handling runs.
    */
   private void navigateBack(View view) {
      this.activity.onBackPressed();
   }
}
