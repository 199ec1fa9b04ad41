/*
 * Integer resource ids for the slide-in and slide-out tile ad animations.
 */
package com.flurry.android.resources;

public final class AdResourceIds {
   public static final class AnimationIds {

      public static final int tile_ad_slide_in_anim = 2130772005;
      public static final int tile_ad_slide_out_anim = 2130772006;
   }
}
