/*
 * Registers a native view that React Native renders as AdView. Each instance is inflated from a
 * fixed layout, and setting its placementID prop asks AdLoader2 to load an ad into that view. The
 * themed context captured at creation is held in one field shared by all instances.
 */
package net.evlaro.reactnativelibrary.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import net.evlaro.reactnativelibrary.AdLayoutIds;
import net.evlaro.reactnativelibrary.AdLoader2;

public class ReactViewManager extends SimpleViewManager<View> {
    ReactApplicationContext mCallerContext;
    AdLoader2 mAdLoader;
    ThemedReactContext mThemedContext;
    public static final String REACT_CLASS = "AdView";
    private View adView;

    public ReactViewManager(ReactApplicationContext reactContext, AdLoader2 adLoader) {
        mCallerContext = reactContext;
        mAdLoader = adLoader;
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        // This is overwritten on every new instance; loadAd uses the view's own context and only
        // falls back to this field when that context cannot be found.
        mThemedContext = reactContext;
        adView = LayoutInflater.from(reactContext).inflate(AdLayoutIds.adViewLayout, null);
        return adView;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "placementID")
    public void setPlacementIDProp(View view, String placementID) {
        // This runs each time JavaScript sets or changes placementID, so every change starts a new
        // load for that view.
        mAdLoader.loadAd(view, placementID, themedContextOf(view, mThemedContext));
    }

    private static ThemedReactContext themedContextOf(View view, ThemedReactContext fallback) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof ThemedReactContext) {
                return (ThemedReactContext) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return fallback;
    }

}
