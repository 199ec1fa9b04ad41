package net.evlaro.android.flutter;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Ties the activity's shared Flutter engine to the activity a screen runs in, so Flutter-drawn
 * widgets of that screen have an engine and a host. Detaching lets the engine outlive the screen.
 */
public class FlutterViewEngine {
    private final FlutterEngine engine;
    private Activity activity;

    public FlutterViewEngine(FlutterEngine engine) {
        this.engine = engine;
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public void detachActivity() {
        this.activity = null;
    }

    public FlutterEngine getEngine() {
        return engine;
    }

    public Activity getActivity() {
        return activity;
    }
}
