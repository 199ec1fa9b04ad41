package net.evlaro.reactnativelibrary

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.common.LifecycleState
import net.evlaro.reactnativelibrary.internal.RNLibraryPackage

/**
 * Builds the React Native screen: a root view running the bundled JS app "RNLibrary" with the
 * app's native module (headers, theme, deal clicks) and view managers (ad slots, images). With
 * showAds false the screen gets no ad slot manager.
 */
object ReactViewFactory {
    const val COMPONENT_NAME = "RNLibrary"
    const val BUNDLE_ASSET = "index.android.bundle"

    @JvmStatic
    fun createReactView(
        activity: Activity,
        showAds: Boolean,
        apiHeaders: HashMap<String?, String?>,
        adLoader: AdLoader2,
        callbackManager: AdCallbackManager,
        isMidnightTheme: Boolean,
    ): View {
        val manager: ReactInstanceManager = ReactInstanceManager.builder()
            .setApplication(activity.application)
            .setCurrentActivity(activity)
            .setBundleAssetName(BUNDLE_ASSET)
            .setJSMainModulePath("index")
            .addPackage(RNLibraryPackage(apiHeaders, callbackManager, isMidnightTheme, if (showAds) adLoader else null))
            .setUseDeveloperSupport(false)
            .setInitialLifecycleState(LifecycleState.RESUMED)
            .build()
        val rootView = ReactRootView(activity)
        rootView.startReactApplication(manager, COMPONENT_NAME, Bundle())
        return rootView
    }
}
