/*
 * Extends ad with a typed get that finds an entry by key with b and turns its a field into an
 * object through the loader. The entry is passed to ci.a in finally, whether or not loading
 * succeeded.
 */
package com.flurry.sdk.ads;

import com.flurry.sdk.ads.ad;
import com.flurry.sdk.ads.az;
import com.flurry.sdk.ads.bx;
import com.flurry.sdk.ads.ci;

import java.io.IOException;

public final class ObjectCache<ObjectType>
    extends ad {
  public static final String LOG_TAG = ad.class.getSimpleName();
  public final bx<ObjectType> loader;

  public ObjectCache(bx<ObjectType> loader,
                     String name,
                     long lifetime) {
    super(name, lifetime);
    this.loader = loader;
  }

  /**
   * Returns null both for a missing key and when loading throws IOException.
   */
  public final ObjectType get(String key) {
    ObjectType Object = null;
    ad.b_2 entry = null;
    try {
      entry = b(key);
      if (entry != null) {
        Object = this.loader.a(entry.a);
      }
    } catch (IOException exception) {
      az.a(3, LOG_TAG, "Exception during get for cache: " + d, exception);
    } finally {
      ci.a(entry);
    }
    return Object;
  }
}
