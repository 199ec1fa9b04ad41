/*
 * Exposes a React Native module named RNLibrary. Its promise-based methods let JavaScript read the
 * ad API headers as JSON and the midnight-theme flag, and send click targets to the
 * AdCallbackManager. The theme flag is fixed when the module is constructed, while the header and
 * click calls go through the callback manager.
 */
package net.evlaro.reactnativelibrary.internal;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.google.gson.Gson;

import java.util.HashMap;

import net.evlaro.reactnativelibrary.AdCallbackManager;

class RNLibraryNativeModule extends ReactContextBaseJavaModule {


    HashMap<String, String> apiHeaders;
    AdCallbackManager callbackManager;
    boolean isMidnighttheme=false;

    public RNLibraryNativeModule(HashMap<String, String> apiHeaders, AdCallbackManager callbackManager, boolean isMidnighttheme) {
        this.apiHeaders = apiHeaders;
        this.callbackManager = callbackManager;
        this.isMidnighttheme = isMidnighttheme;
    }

    @ReactMethod
    public void getAPIHeaders(Promise promise) {

        // Serializes the API headers from AdCallbackManager to JSON
        String headers = new Gson().toJson(callbackManager.getAPIHeaders());
        // Resolves with a JSON string, not a map, so the JavaScript side must parse it before use.
        promise.resolve(headers);
    }

    @ReactMethod
    public void getMidnightTheme(Promise promise) {
        promise.resolve(isMidnighttheme);
    }

    @Override
    public String getName() {
        return "RNLibrary";
    }
    /**
     * Gives JavaScript the same name that getName() returns, so the two literals must stay equal.
     */
    @ReactMethod
    void getName(Promise promise) {
        promise.resolve("RNLibrary");
    }

    @ReactMethod
    public void openClickTarget(String clickTarget) {
        callbackManager.onDealClicked(clickTarget);
    }

}
