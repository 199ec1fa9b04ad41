/*
 * Stand-in for Flutter's FlutterEngine (Flutter's artifacts are not served): the Dart engine can't
 * run here, so this is a plain object that the app can create, hand around and destroy.
 */
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    private boolean destroyed;

    public FlutterEngine(Context context) {
    }

    public void destroy() {
        destroyed = true;
    }
}
