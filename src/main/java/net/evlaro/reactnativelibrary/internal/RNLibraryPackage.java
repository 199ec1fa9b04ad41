/*
 * React Native calls this package when the screen's instance is built. It passes the headers, the
 * callback manager and the theme flag into the one native module, and passes the ad loader to the
 * ad view manager only when there is one.
 */
package net.evlaro.reactnativelibrary.internal;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.evlaro.reactnativelibrary.AdCallbackManager;
import net.evlaro.reactnativelibrary.AdLoader2;

/** The app's part of the React Native screen: the RNLibrary module and the AdView / RCTImageView managers. */
public class RNLibraryPackage implements ReactPackage {
    private final HashMap<String, String> apiHeaders;
    private final AdCallbackManager callbackManager;
    private final boolean isMidnightTheme;
    private final AdLoader2 adLoader;

    /**
     * adLoader may be null; ReactViewFactory passes null when ads are off.
     */
    public RNLibraryPackage(HashMap<String, String> apiHeaders, AdCallbackManager callbackManager, boolean isMidnightTheme, AdLoader2 adLoader) {
        this.apiHeaders = apiHeaders;
        this.callbackManager = callbackManager;
        this.isMidnightTheme = isMidnightTheme;
        this.adLoader = adLoader;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // One module, given the same header map object this package holds; the list returned is
        // immutable.
        return Collections.<NativeModule>singletonList(new RNLibraryNativeModule(apiHeaders, callbackManager, isMidnightTheme));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();
        // With a null loader the ad view manager is left out, so the JS side gets no native ad
        // view.
        if (adLoader != null) {
            managers.add(new ReactViewManager(reactContext, adLoader));
        }
        // The image view manager is registered in every case.
        managers.add(new ReactImageManager(reactContext));
        return managers;
    }
}
