/*
 * Converts a Flurry native ad into one of two mediated ad objects. The app-install form is chosen
 * when any value exists under "appCategory", and the content form is used otherwise. Both builders
 * read the same asset keys and turn image assets into objects that either decode through a
 * ContentResolver or only carry a URI. Both fail with IllegalStateException when the first image
 * is unusable. Each built ad is an anonymous subclass whose trackView and untrackView hand the
 * view to the Flurry ad and add or remove a small logo icon in the view's last FrameLayout child,
 * so trackView must run first for the icon to be removed.
 */
package com.google.ads.mediation.flurry.impl;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.a.g;
import com.google.android.gms.ads.mediation.f;
import com.google.android.gms.ads.mediation.h;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class FlurryNativeAdMapper {

  /**
   * Pixel size of the logo icon: 20 density-independent units times the system display density,
   * truncated. At density 1.5 it is 30 px, and at 2.0 it is 40 px. It is computed once when the
   * class loads, from system metrics rather than any activity's.
   */
  private static final int iconSizePx =
          (int) (20 * Resources.getSystem().getDisplayMetrics().density);

  public static f buildNativeAd(final com.flurry.android.a.f flurryAd,
                                        ContentResolver contentResolver,
                                        com.google.android.gms.ads.formats.c adContext) {
    f mappedAd;

    // The branch uses the same test as isAppInstallAd, and any IllegalStateException from a
    // builder passes straight out before extras are set.
    if (isAppInstallAd(flurryAd)) {
      mappedAd = buildAppInstallAd(flurryAd, contentResolver, adContext);
    } else {
      mappedAd = buildContentAd(flurryAd, contentResolver, adContext);
    }

    // Extract Flurry specific attributes and add them to the mediated ad's extras bundle
    g appCategory = flurryAd.a("appCategory");

    // The bundle gets the "appcategory" entry only when the key that chose the app-install branch
    // gave a value, so content ads get an empty bundle.
    Bundle nonSerializableExtras = new Bundle(2);

    if (appCategory != null) {
      nonSerializableExtras.putString("appcategory", appCategory.b());
    }

    mappedAd.setExtras(nonSerializableExtras);
    // Both overrides are set to true, which leaves click and impression reporting to the Flurry ad
    // that receives the view in trackView.
    mappedAd.setOverrideClickHandling(true);
    mappedAd.setOverrideImpressionRecording(true);

    return mappedAd;
  }

  public static boolean isAppInstallAd(final com.flurry.android.a.f flurryAd) {
    // The presence of any value under "appCategory", not its content, decides the format;
    // buildNativeAd repeats this lookup for the extras.
    return flurryAd.a("appCategory") != null;
  }

  private static f buildAppInstallAd(
          final com.flurry.android.a.f flurryAd, final ContentResolver contentResolver,
          com.google.android.gms.ads.formats.c adContext) {
    // True when no context is given or when its a() returns false. For every image, it picks
    // whether a decoding asset or a URI-only asset is built.
    final boolean loadImages = canLoadImages(adContext);

    g headline = flurryAd.a("headline");
    final g secImage = flurryAd.a("secImage");
    g secHqImage = flurryAd.a("secHqImage");
    g secOrigImg = flurryAd.a("secOrigImg");
    g summary = flurryAd.a("summary");
    g appRating = flurryAd.a("appRating");
    g callToAction = flurryAd.a("callToAction");

    // Captured by the anonymous class so that trackView can apply it to a new icon each time a
    // view is tracked.
    final g brandingLogo = flurryAd.a("secHqBrandingLogo");

    com.google.android.gms.ads.mediation.g mappedAd = new com.google.android.gms.ads.mediation.g() {

      // Holds the icon from the latest trackView so untrackView can remove that same view. It
      // stays null until trackView has run, which detachImage tolerates.
      private ImageView imageView;

      @Override
      public void trackView(View view) {
        // Register the view with Flurry for impression and click tracking.
        flurryAd.a(view);

        // Add the branding logo as an AdChoices icon.
        imageView = new ImageView(view.getContext());

        attachImage(view, imageView, brandingLogo, adContext);
      }

      @Override
      public void untrackView(View view) {
        // Remove Flurry tracking from the view.
        flurryAd.c();

        detachImage(view, imageView);
      }
    };

    if (headline != null) {
      mappedAd.setHeadline(headline.b());
    }

    if (callToAction != null) {
      mappedAd.setCallToAction(callToAction.b());
    }

    // The icon is optional and never checked, so with loading enabled, a null b() or a null
    // ContentResolver leaves a null icon.
    if (secImage != null) {
      if (loadImages) {
        mappedAd.setIcon(toImageAssetFromUri(secImage, contentResolver));
      } else {
        mappedAd.setIcon(toImageAsset(secImage));
      }
    }

    // Order matters here: secHqImage goes first when present and is the one hasValidImages checks.
    // Without it, secOrigImg becomes the first entry and must pass instead.
    List<com.google.android.gms.ads.formats.b_2.b_3> images =
            new ArrayList<com.google.android.gms.ads.formats.b_2.b_3>(2);

    if (secHqImage != null) {
      if (loadImages) {
        images.add(toImageAssetFromUri(secHqImage, contentResolver));
      } else {
        images.add(toImageAsset(secHqImage));
      }
    }

    if (secOrigImg != null) {
      if (loadImages) {
        images.add(toImageAssetFromUri(secOrigImg, contentResolver));

      } else {
        images.add(toImageAsset(secOrigImg));
      }
    }

    // Only the first image decides validity; a null first entry from toImageAssetFromUri is
    // rejected with the state exception.
    if (hasValidImages(images, loadImages)) {
      mappedAd.setImages(images);
    } else {
      throw new IllegalStateException("Flurry image assets could not be loaded");
    }

    if (summary != null) {
      mappedAd.setBody(summary.b());
    }

    // A rating such as "3/4" becomes 3.75 on a five-star scale; unparsable text leaves the rating
    // unset.
    if (appRating != null) {
      Double starRating = parseStarRating(appRating.b());
      if (starRating != null) {
        mappedAd.setStarRating(starRating);
      }
    }

    return mappedAd;
  }

  private static f buildContentAd(
          final com.flurry.android.a.f flurryAd, final ContentResolver contentResolver,
          com.google.android.gms.ads.formats.c adContext) {
    final boolean loadImages = canLoadImages(adContext);

    g headline = flurryAd.a("headline");
    final g secImage = flurryAd.a("secImage");
    g secHqImage = flurryAd.a("secHqImage");
    g secOrigImg = flurryAd.a("secOrigImg");
    g summary = flurryAd.a("summary");
    g source = flurryAd.a("source");
    g callToAction = flurryAd.a("callToAction");

    final g brandingLogo = flurryAd.a("secHqBrandingLogo");

    // Uses the same view handling as the app-install ad, but has no star rating; its values go
    // through the one-letter setters below.
    h mappedAd = new h() {

      private ImageView imageView;

      @Override
      public void trackView(View view) {
        // Register the view with Flurry for impression and click tracking.
        flurryAd.a(view);

        // Add the branding logo as an AdChoices icon.
        imageView = new ImageView(view.getContext());

        attachImage(view, imageView, brandingLogo, adContext);
      }

      @Override
      public void untrackView(View view) {
        // Remove Flurry tracking from the view.
        flurryAd.c();

        detachImage(view, imageView);
      }
    };

    if (headline != null) {
      mappedAd.a(headline.b());
    }

    if (summary != null) {
      mappedAd.b(summary.b());
    }

    // Uses the same image ordering and first-entry validation as the app-install builder. The
    // check runs before source, call to action and secImage are read, so a failure stops the build
    // before them.
    List<com.google.android.gms.ads.formats.b_2.b_3> images =
            new ArrayList<com.google.android.gms.ads.formats.b_2.b_3>(2);

    if (secHqImage != null) {
      if (loadImages) {
        images.add(toImageAssetFromUri(secHqImage, contentResolver));
      } else {
        images.add(toImageAsset(secHqImage));
      }
    }

    if (secOrigImg != null) {
      if (loadImages) {
        images.add(toImageAssetFromUri(secOrigImg, contentResolver));
      } else {
        images.add(toImageAsset(secOrigImg));
      }
    }

    if (hasValidImages(images, loadImages)) {
      mappedAd.a(images);
    } else {
      throw new IllegalStateException("Flurry image assets could not be loaded");
    }

    if (source != null) {
      mappedAd.d(source.b());
    }

    if (callToAction != null) {
      mappedAd.c(callToAction.b());
    }

    // secImage is applied last and, as in the app-install ad, is not validated.
    if (secImage != null) {
      if (loadImages) {
        mappedAd.a(toImageAssetFromUri(secImage, contentResolver));
      } else {
        mappedAd.a(toImageAsset(secImage));
      }
    }

    return mappedAd;
  }

  private static com.google.android.gms.ads.formats.b_2.b_3 toImageAsset(
          final g asset) {
    // URI-only asset used when image loading is off: getDrawable is always null, the scale is 1,
    // and the URI is parsed again on each call.
    return new com.google.android.gms.ads.formats.b_2.b_3() {
      @Override
      public Drawable getDrawable() {
        return null;
      }

      @Override
      public Uri getUri() {
        return Uri.parse(asset.b());
      }

      @Override
      public double getScale() {
        return 1;
      }
    };
  }

  private static com.google.android.gms.ads.formats.b_2.b_3 toImageAssetFromUri(
          final g asset, final ContentResolver contentResolver) {
    // Returns null instead of an asset when b() gives null or no ContentResolver is passed.
    // hasValidImages rejects a null first image, but later list entries and the icon may stay
    // null.
    if (asset.b() != null && contentResolver != null) {
      return new com.google.android.gms.ads.formats.b_2.b_3() {
        @Override
        public Drawable getDrawable() {
          // Decoding is lazy: each getDrawable call opens and reads the content again, and
          // hasValidImages triggers one such read for the first image.
          return loadDrawable(asset.b(), contentResolver);
        }

        @Override
        public Uri getUri() {
          return Uri.parse(asset.b());
        }

        @Override
        public double getScale() {
          return 1;
        }
      };
    } else {
      return null;
    }
  }

  /**
   * Opens the URI through the ContentResolver and decodes it. A FileNotFoundException yields null,
   * which hasValidImages treats as an unusable first image. The finally block closes the stream
   * whether or not decoding succeeded.
   */
  private static Drawable loadDrawable(String uri, ContentResolver contentResolver) {
    Drawable d = null;
    InputStream in = null;

    try {
      in = contentResolver.openInputStream(Uri.parse(uri));
      d = Drawable.createFromStream(in, Uri.parse(uri).toString());
    } catch (FileNotFoundException e) {
      //swallow
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          //swallow
        }
      }
    }

    return d;
  }

  @SuppressLint("RtlHardcoded")
  private static void attachImage(View view, ImageView imageView, g brandingLogo,
                                  com.google.android.gms.ads.formats.c adContext) {
    // Acts only when the tracked view is a ViewGroup whose last child is a FrameLayout; otherwise
    // nothing is added. With no children, getChildAt(-1) returns null and the instanceof test
    // fails.
    if (view instanceof ViewGroup) {
      ViewGroup primaryViewGroup = (ViewGroup) view;

      // assuming AdChoices view is the last child
      View adChoicesContainer = primaryViewGroup.getChildAt(primaryViewGroup.getChildCount() - 1);

      if (adChoicesContainer instanceof FrameLayout) {
        if (brandingLogo != null) {
          // Applied before the icon is added, so a missing logo still adds an empty icon-sized
          // view.
          brandingLogo.a(imageView);
        }

        ((ViewGroup) adChoicesContainer).addView(imageView);

        // Give the icon a fixed size of 20dp
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.height = iconSizePx;
        layoutParams.width = iconSizePx;

        if (adContext != null) {
          // Corner mapping of d(): 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left;
          // any other value, or no context, falls back to top-right.
          switch (adContext.d()) {
            case 0:
              layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
              break;
            case 1:
              layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
              break;
            case 2:
              layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
              break;
            case 3:
              layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
              break;
            default:
              layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
          }
        } else {
          layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        // Re-lays out the outer group so the new size and gravity take effect.
        primaryViewGroup.requestLayout();
      }
    }
  }

  private static void detachImage(View view, ImageView imageView) {
    if (view instanceof ViewGroup) {
      ViewGroup primaryViewGroup = (ViewGroup) view;

      // Uses the same last-child rule as attachImage; removeView does nothing if the icon is not a
      // child of that container.
      View adChoicesContainer = primaryViewGroup.getChildAt(primaryViewGroup.getChildCount() - 1);

      if (adChoicesContainer instanceof FrameLayout && imageView != null) {
        ((FrameLayout) adChoicesContainer).removeView(imageView);
      }
    }
  }

  private static Double parseStarRating(String value) {
    Double starRating = null;

    if (value != null) {
      // Needs exactly one slash. For example, "4/5" gives 4 / 5 * 5.0 = 4.0, while "4", "1/2/3" or
      // "x/5" return null. The float cast keeps fractions, so "7/10" gives 3.5.
      String[] pieces = value.split("/");

      if (pieces.length == 2) {
        try {
          starRating = (float) Integer.valueOf(pieces[0]) / Integer.valueOf(pieces[1]) * 5.0;
        } catch (NumberFormatException e) {
          //swallow
        }
      }
    }

    return starRating;
  }

  private static boolean hasValidImages(
          List<com.google.android.gms.ads.formats.b_2.b_3> images, boolean loadImages) {
    // Only the first entry counts. The drawable is requested only when loading is on, so URI-only
    // lists never decode anything here.
    return !images.isEmpty() && images.get(0) != null && images.get(0).getUri() != null &&
            (!loadImages || images.get(0).getDrawable() != null);
  }

  private static boolean canLoadImages(com.google.android.gms.ads.formats.c adContext) {
    return adContext == null || !adContext.a();
  }

  /**
   * Package-private constructor; every member of the class is static.
   */
  FlurryNativeAdMapper() {
  }

}
