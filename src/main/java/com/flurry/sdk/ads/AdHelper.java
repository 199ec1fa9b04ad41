/*
 * Static helpers over SDK internals: an asset map re-keyed by integer, a session timestamp and an
 * identifier string. It also declares the listener interfaces that the adapter classes in this
 * package wrap.
 */
package com.flurry.sdk.ads;

import android.annotation.SuppressLint;

import com.flurry.sdk.aq;
import com.flurry.sdk.as;
import com.flurry.sdk.ba;
import com.flurry.sdk.bk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AdHelper {

  public static final class AssetMapProvider {

    public static interface DoneListener {

      void onDone();
    }

    @SuppressLint("UseSparseArrays")
    public static Map<Integer, byte[]> getAssetMap() {

      // The loop reads a read-only view, so it cannot alter the source map. Each key's int field d
      // becomes the new key, so keys sharing a d value keep only the value put last.
      Map<ba, byte[]> _assetMap = Collections.unmodifiableMap(as.a().a);

      Map<Integer, byte[]> out = new HashMap<Integer, byte[]>(_assetMap.size());

      for (Map.Entry<ba, byte[]> ent : _assetMap.entrySet()) {
        out.put(ent.getKey().d, ent.getValue());
      }

      return out;
    }
  }

  public static final class CallbackHolder {

    public static interface ConsentListener {

      void onConsentUpdated();
    }
  }

  public static final class SessionInfo {

    public static Long getTimestamp() {

      aq.a();
      return aq.d();
    }
  }

  public static String getAdIdentifier() {

    bk flurryIdentity = bk.a();
    // Returns null instead of dereferencing when bk.a() gives no instance.
    return (flurryIdentity != null) ? flurryIdentity.b : null;
  }
}
